package ru.quavoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shared steps of the Robolectric tests: device set-up, waiting for jobs, finding views by text. */
final class TestSupport {
    private TestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device an ANDROID_ID, as a real device has. */
    static void device() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4c60");
    }

    /** Enables OrderService in the accessibility manager, as the system settings do. */
    static void grantAccess() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(context(), OrderService.class));
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = context().getPackageName();
        resolve.serviceInfo.name = OrderService.class.getName();
        org.robolectric.util.ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf(context().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(List.of(info));
    }

    /** Starts the HTTPS stand-in server for the outside hosts (once per JVM). */
    static void server() {
        standin.StandInServer.start();
    }

    /** Runs the main looper until done holds, letting background threads post back; fails after 20 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts under root, in layout order. */
    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result, null);
        return result;
    }

    /** The first visible TextView under root whose text starts with text, or null. */
    static TextView find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> {
            if (found.isEmpty() && view.getText().toString().startsWith(text)) found.add(view);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the view showing text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view under root whose content description is description. */
    static void press(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item in the latest popup menu. */
    static void pick(String item) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(item)) ((MenuItemImpl) menu.getItem(i)).invoke();
        }
    }

    /** The first view of type under view, or null. */
    static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts, java.util.function.Consumer<TextView> each) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            texts.add(text.getText().toString());
            if (each != null) each.accept(text);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, each);
        }
    }
}
