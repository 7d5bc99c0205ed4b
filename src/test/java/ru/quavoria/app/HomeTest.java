/*
 * Checks MainActivity's home screen under Robolectric: tab switching and the hand-off to
 * RadarActivity and back. It also checks the order of checks before a free shift: city, then
 * offline map, then accessibility access. The last test covers opening the driver app or reporting
 * that it is missing. Persisted state set through ShiftState or TestSupport before an activity is
 * built shapes what that activity shows.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String title(AlertDialog dialog) {
        // Reads the title through the dialog's shadow and returns it as a String for comparison.
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void launchShowsHomeAndTabsSwitch() {
        TestSupport.device();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = TestSupport.texts(screen(activity));
        // The whole list of screen texts is the failure message, so a missing label is easy to
        // spot.
        assertTrue(texts.toString(), texts.containsAll(List.of("Доступ к смене", "Первая смена бесплатно",
                "Подготовка к смене", "Город работы", "Офлайн-карта", "Доступ к заказам", "Виджет заказа")));
        TestSupport.click(screen(activity), "Профиль");
        assertNotNull(TestSupport.find(screen(activity), "Тема оформления"));
        TestSupport.click(screen(activity), "Главная");
        assertNotNull(TestSupport.find(screen(activity), "Подготовка к смене"));
        TestSupport.click(screen(activity), "Карта");
        // The Map tab starts RadarActivity instead of switching inside MainActivity. That started
        // intent is then used to build the map activity.
        Intent radar = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(RadarActivity.class, radar).setup().get();
        TestSupport.click(screen(map), "Профиль");
        Intent back = shadowOf(map).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Going back to the profile opens MainActivity with the "profile" extra, and the map
        // activity finishes itself.
        assertTrue(back.getBooleanExtra("profile", false));
        assertTrue(map.isFinishing());
    }

    @Test
    public void freeShiftChecksCityMapAndAccessBeforeTheTrial() {
        TestSupport.device();
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No city is selected yet, so the first check stops at the city picker.
        TestSupport.click(screen(activity), "Начать бесплатную смену");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выберите город", title(picker));
        picker.dismiss();

        new ShiftState(activity).selectCity("ulyanovsk");
        // A fresh activity is built so it reads the city saved through ShiftState.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(screen(activity), "Начать бесплатную смену");
        View home = screen(activity);
        // With a city but no map, the click starts the download. The test waits until the map
        // shows as downloaded.
        TestSupport.await(() -> TestSupport.find(home, "Скачана") != null);

        TestSupport.click(home, "Начать бесплатную смену");
        AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступ к карточке Яндекс Про", title(access));
        access.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the button click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // With access granted the third click passes every check. It starts the 24-hour trial and
        // reports access as allowed.
        TestSupport.grantAccess();
        TestSupport.click(screen(activity), "Начать бесплатную смену");
        assertNotNull(TestSupport.find(screen(activity), "Смена активна"));
        assertNotNull(TestSupport.find(screen(activity), "Осталось 24 ч"));
        assertNotNull(TestSupport.find(screen(activity), "Разрешён"));
    }

    @Test
    public void openDriverStartsItsLauncherOrSaysItIsMissing() {
        TestSupport.device();
        assertTrue(new ShiftState(TestSupport.context()).startTrial());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // first click therefore takes the path where the driver app is missing.
        shadowOf(activity.getApplication()).checkActivities(true);
        TestSupport.click(screen(activity), "Открыть Яндекс Про");
        assertNotNull(TestSupport.find(screen(activity), "Откройте Яндекс Про на телефоне"));

        ResolveInfo driver = new ResolveInfo();
        driver.activityInfo = new ActivityInfo();
        driver.activityInfo.packageName = Pricing.DRIVER_PACKAGE;
        driver.activityInfo.name = "ru.yandex.taximeter.Main";
        // Registers a launcher activity for the driver package, so the same click can now resolve
        // and start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Pricing.DRIVER_PACKAGE), driver);
        TestSupport.click(screen(activity), "Открыть Яндекс Про");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Pricing.DRIVER_PACKAGE, started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Exactly one activity was started by the second click.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
