/*
 * Robolectric tests of the order-widget preview opened from MainActivity: the compact mode must be
 * saved and shorten the badge text, and the badge must save a new position after a drag, fold and
 * unfold, and go back to the default position on reset. Each test builds its own activity and
 * reads saved state through a fresh WidgetSettings, so it checks what was stored, not only what is
 * drawn.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreviewTest {
    /**
     * Coordinates are relative to the view; the down time and the event time are both the current
     * uptime, and meta state 0 means no modifier keys.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void modeIsSavedAndChangesTheBadge() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        TestSupport.click(screen, "Виджет заказа");
        assertNotNull(TestSupport.find(screen, "6,4 км · около 15 мин"));
        TestSupport.click(screen, "Компактный");
        assertEquals(WidgetSettings.Mode.COMPACT, new WidgetSettings(activity).mode());
        // The full badge showed distance and time; compact keeps only the approximate time, so the
        // distance text must be gone.
        assertNotNull(TestSupport.find(screen, "≈ 15 мин"));
        assertNull(TestSupport.find(screen, "6,4 км"));
    }

    @Test
    public void badgeDragsFoldsAndResets() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        TestSupport.click(screen, "Виджет заказа");
        QuoteView badge = TestSupport.first(screen, QuoteView.class);
        WidgetSettings settings = new WidgetSettings(activity);

        // A drag of 100 px left and 60 px down; the stored position must differ from the default
        // and stay within the fractions asserted below, with y above 0.19.
        touch(badge, MotionEvent.ACTION_DOWN, 300, 300);
        touch(badge, MotionEvent.ACTION_MOVE, 200, 360);
        touch(badge, MotionEvent.ACTION_UP, 200, 360);
        WidgetSettings.Position moved = settings.position();
        assertNotEquals(WidgetSettings.Position.DEFAULT, moved);
        assertTrue(moved.x() >= 0 && moved.x() < 1 && moved.y() > .19f && moved.y() <= 1);

        TestSupport.click(badge, "−");
        assertNull(TestSupport.find(badge, "≈"));
        assertEquals("Развернуть оценку заказа", badge.getContentDescription());
        // A down and an up at the same point with no move between them should act as a tap that
        // unfolds the badge and shows the price range again.
        touch(badge, MotionEvent.ACTION_DOWN, 10, 10);
        touch(badge, MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(TestSupport.find(badge, "≈ 620–760 ₽"));

        TestSupport.click(screen, "Сбросить положение");
        assertEquals(WidgetSettings.Position.DEFAULT, settings.position());
    }
}
