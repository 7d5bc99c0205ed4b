/*
 * Opens MainActivity straight on its profile tab through the "profile" extra. It checks the
 * subscription text, the documents dialog, and that a dark theme choice is stored and applied
 * again after the activity is recreated.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static ActivityController<MainActivity> profile() {
        // setup runs the activity to resumed with the profile extra set, as the map screen's
        // Profile tab sends it.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(TestSupport.context(), MainActivity.class).putExtra("profile", true)).setup();
    }

    @Test
    public void profileShowsSubscriptionStateAndDocuments() {
        TestSupport.device();
        View screen = profile().get().getWindow().getDecorView();
        assertNotNull(TestSupport.find(screen, "Не подключена"));
        assertNotNull(TestSupport.find(screen, "Первую смену можно начать бесплатно на главной."));
        TestSupport.click(screen, "Документы и информация");
        // Items are read from the latest dialog's shadow and compared as plain strings.
        List<CharSequence> items = List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals(List.of("Конфиденциальность", "Условия использования", "Картографические данные"),
                items.stream().map(CharSequence::toString).toList());
    }

    @Test
    public void themeChoicePersistsAcrossTheRecreate() {
        ActivityController<MainActivity> controller = profile();
        Activity light = controller.get();
        // With no theme chosen yet, the resolved style is light.
        assertTrue(!AppStyle.resolve(light).dark());
        TestSupport.click(light.getWindow().getDecorView(), "Тёмная");
        assertEquals(AppStyle.Mode.DARK, AppStyle.mode(light));
        // Recreating goes through the same controller and intent, so the profile tab opens again,
        // now in the stored dark mode.
        Activity dark = controller.recreate().get();
        assertTrue(AppStyle.resolve(dark).dark());
        View screen = dark.getWindow().getDecorView();
        assertNotNull(TestSupport.find(screen, "Тема оформления"));
        // The "Тёмная" option shows as selected after the recreate.
        assertTrue(TestSupport.find(screen, "Тёмная").isSelected());
    }
}
