/*
 * Runs OrderService as an accessibility service against fake driver-app windows built from
 * AccessibilityNodeInfo trees, and checks the quote overlay it adds to the WindowManager. The
 * overlay appears for a readable order card during an active shift and disappears when the card
 * changes or is gone. It is not shown once the trial has run out. A card showing only its buttons
 * goes to the OCR page in a WebView, and the recognized text produces the same quote. Dragging the
 * overlay is stored as the widget's position.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OrderServiceTest {
    /** Robolectric's screenshot buffer holds no pixels to wrap; here it reads as a blank bitmap of its size. */
    @Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
    public static class Screen extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            // Returns an ARGB_8888 bitmap of the buffer's width and height, so screenshot code
            // gets an image of the right size.
            return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Tariff, origin, destination, multiplier and the two controls, in the order the driver app's
     * card shows them.
     */
    private static final String[] CARD = {"Комфорт", "проспект Нариманова, 1", "Московское шоссе, 81", "×1,2", "Принять", "Пропустить"};
    private OrderService service;

    /** Ulyanovsk selected with its map downloaded, the service bound as Android binds it, and the free shift started. */
    private void bind() throws Exception {
        TestSupport.device();
        // Access is granted before the service is created. The map is downloaded and the service
        // connected before the trial starts, so the first card already falls inside an active
        // shift.
        TestSupport.grantAccess();
        TestSupport.server();
        new ShiftState(TestSupport.context()).selectCity("ulyanovsk");
        CityStore store = new CityStore(TestSupport.context());
        store.download(store.findCity("ulyanovsk"), status -> {});
        service = Robolectric.buildService(OrderService.class).create().get();
        service.onServiceConnected();
        new ShiftState(TestSupport.context()).startTrial();
    }

    /** The driver app's window now shows these texts; controls sit at y 2000. */
    private void card(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : texts) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(text);
            node.setBoundsInScreen(new Rect(0, 2000, 500, 2100));
            shadowOf(root).addChild(node);
        }
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The event carries the driver app's package name. The main looper is idled afterwards so
        // posted overlay changes take effect before the caller checks them.
        event.setPackageName(Pricing.DRIVER_PACKAGE);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QuoteView overlay() {
        // Searches the views added through the service's WindowManager and returns the first
        // QuoteView, or null when no overlay is attached.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view instanceof QuoteView quote) return quote;
        }
        return null;
    }

    private void shown() {
        TestSupport.await(() -> overlay() != null);
        // Comfort of both services for 9.7 km by road in 24 min, ×1.2.
        assertNotNull(TestSupport.texts(overlay()).toString(), TestSupport.find(overlay(), "≈ 430–580 ₽"));
    }

    @Test
    public void cardDuringShiftGetsQuoteUntilItGoes() throws Exception {
        bind();
        card(CARD);
        shown();
        // Another card that can't be read while the OCR page is not ready: the old quote goes too.
        card("Принять", "Пропустить");
        assertNull(overlay());
        card(CARD);
        shown();
        card("Заказов пока нет");
        assertNull(overlay());
        // A day later the trial is over: the same card gets no quote.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        card(CARD);
        ((ExecutorService) ReflectionHelpers.getField(service, "io")).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
    }

    @Test
    @Config(shadows = Screen.class)
    public void cardTextOnlyOnScreenIsRecognised() throws Exception {
        bind();
        // Reaches the WebView through the service's private "text" field and that object's "view"
        // field.
        WebView page = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "text"), "view");
        Object ocr = shadowOf(page).getJavascriptInterface("VilkaOcr");
        // Calls the page interface's ready callback, so later unreadable cards are sent for
        // recognition.
        ReflectionHelpers.callInstanceMethod(ocr, "ready");
        shadowOf(Looper.getMainLooper()).idle();
        card("Принять", "Пропустить");
        // The screenshot is sent to the page as a JPEG data URL under request id 1. No quote is
        // shown while recognition is pending.
        TestSupport.await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("recognize(1,'data:image/jpeg"));
        assertNull(overlay());
        // Completing request 1 with the card's lines joined by newlines gives the same quote as
        // reading them from the window.
        ReflectionHelpers.callInstanceMethod(ocr, "complete",
                ReflectionHelpers.ClassParameter.from(long.class, 1L),
                ReflectionHelpers.ClassParameter.from(String.class, String.join("\n", CARD)));
        shown();
    }

    @Test
    public void draggingTheQuoteStoresItsPlace() throws Exception {
        bind();
        card(CARD);
        shown();
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}}) {
            // All three events use x 100. The finger goes down at y 300, moves to 500 and lifts
            // there.
            overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
            // The window is laid out again after each move, as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The stored position is read back through a new WidgetSettings, so it was persisted and
        // not only held by the overlay.
        WidgetSettings.Position moved = new WidgetSettings(service).position();
        // Moved 200 px down from 19 % of the free room.
        assertTrue(moved.toString(), moved.y() > .5f);
    }
}
