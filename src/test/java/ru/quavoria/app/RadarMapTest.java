/*
 * Robolectric tests of the radar map's drawing and tap handling, with Moscow selected. Set-up
 * opens the main screen, clicks the map tab and builds RadarActivity from the intent that click
 * started. It then waits until the status line shows a point count, so readings are loaded before
 * any test runs. Helpers turn a latitude and longitude into a screen pixel, shifted by the panX
 * and panY fields. Pixel checks draw the view into an offscreen bitmap and compare exact ARGB
 * values.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;


import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * At mdpi one dp is one pixel, so the view is 400 by 700 pixels less any system decor, and spot()
 * can work in pixels with no density factor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class RadarMapTest {
    /**
     * Compared to pixels exactly, with all four bytes; the overview test expects this value to
     * cover more than half the view once tiles load.
     */
    private static final int TILE = 0xFFF2EFE9;
    /**
     * Absent at the city zoom and present after six zoom-ins, so its pixel count shows which
     * detail level is drawn.
     */
    private static final int WATER = 0xFF31566C;
    private Activity radar;
    private RadarMapView map;
    private AppStyle style;
    /**
     * Screen offset added by spot(); after a drag the test must set these to the drag distance,
     * and zero them after returning to the city, or later taps miss their targets.
     */
    private float panX;
    private float panY;

    /** Opens the Map tab with Moscow selected and waits for the city feed's district readings. */
    @Before
    public void openMoscow() {
        TestSupport.device();
        TestSupport.server();
        new ShiftState(TestSupport.context()).selectCity("moscow");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(main.getWindow().getDecorView(), "Карта");
        // Robolectric does not start the next activity by itself, so the radar is built from the
        // intent the tab click recorded, keeping whatever extras the main screen put in it.
        radar = Robolectric.buildActivity(RadarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        map = TestSupport.first(radar.getWindow().getDecorView(), RadarMapView.class);
        style = AppStyle.resolve(radar);
        // The regex needs a leading number, so the wait ends only once a load has produced a
        // count, not on the opening text.
        TestSupport.await(() -> status().matches("\\d+ точ.+"));
    }

    @Test
    public void markersFollowDemoAndTariffAndOpenTheirReadings() {
        // A tap inside the central district, away from its marker, gives the reading at its anchor.
        assertTrue(texts(tap(55.77, 37.5875)).containsAll(List.of("Эконом", "×1,6", "Старый замер")));

        // Demo mode replaces the city feed; from here the status and marker checks depend on the
        // five demo points.
        menu("Посмотреть демо");
        assertEquals("Демо · 5 точек", status());
        Bitmap drawn = drawn();
        assertEquals(style.green(), marker(drawn, 55.7767, 37.5817));
        assertEquals(style.paper(), marker(drawn, 55.7575, 37.659));
        // Seen 70 minutes ago: faded over whatever lies under it.
        int stale = marker(drawn, 55.8263, 37.6377);
        // Zero (fully transparent) is excluded as well, so a faded marker must blend into a colour
        // distinct from the plain marker, the tile background and an empty pixel.
        assertFalse(Set.of(style.green(), TILE, 0).contains(stale));

        assertTrue(texts(tap(55.7767, 37.5817)).containsAll(List.of("Эконом", "+100 ₽", "8 мин назад · Демо")));
        // Two readings share this spot, so the dialog lists items instead of a message; comparing
        // them as a set leaves their order free.
        AlertDialog shared = tap(55.752, 37.6175);
        assertEquals(Set.of("×1,6 · 3 мин назад", "+120 ₽ · 6 мин назад"),
                Set.copyOf(Stream.of(shadowOf(shared).getItems()).map(String::valueOf).toList()));

        // The tariff is switched by clicking the view that shows the current tariff and picking
        // from its popup; only two demo points have Comfort readings.
        TestSupport.click(radar.getWindow().getDecorView(), "Эконом");
        TestSupport.pick("Комфорт");
        assertEquals("Демо · 2 точки", status());
        assertTrue(texts(tap(55.752, 37.6175)).containsAll(List.of("Комфорт", "×1,3")));

        // Far from the last tap, so the drag is no double-tap zoom.
        touch(MotionEvent.ACTION_DOWN, 40, 450);
        // The drag runs from (40, 450) to (100, 490), so the map moves 60 px right and 40 px down,
        // which is what panX and panY are set to.
        touch(MotionEvent.ACTION_MOVE, 100, 490);
        touch(MotionEvent.ACTION_UP, 100, 490);
        panX = 60;
        panY = 40;
        assertTrue(texts(tap(55.7158, 37.5537)).contains("×1,8"));
        // Returning to the city also clears the pan, so the offsets go back to zero before the
        // next tap.
        button("Вернуться к городу");
        panX = 0;
        panY = 0;
        assertTrue(texts(tap(55.752, 37.6175)).contains("×1,3"));
    }

    @Test
    public void tilesOutlinesDetailAndOverviewDrawAsTheMapZooms() {
        // Tiles arrive asynchronously, so this polls until the background colour fills over half
        // of width × height rather than asserting once.
        TestSupport.await(() -> count(drawn(), TILE) > map.getWidth() * map.getHeight() / 2);
        // Rivers are the only layer in the route colour at the city's zoom.
        TestSupport.await(() -> count(drawn(), style.route()) > 0);
        assertEquals(0, count(drawn(), WATER));
        for (int i = 0; i < 6; i++) button("Приблизить карту");
        TestSupport.await(() -> count(drawn(), WATER) > 0);
        button("Вернуться к городу");
        assertEquals(0, count(drawn(), WATER));
        // Two steps out from the city zoom reach the overview, where the route colour must be gone
        // and the soft colour present.
        button("Отдалить карту");
        button("Отдалить карту");
        Bitmap overview = drawn();
        assertEquals(0, count(overview, style.route()));
        assertTrue(count(overview, style.soft()) > 0);
    }

    /** Taps where lat, lon shows at the city's zoom, moved by the pan, and returns the dialog that opens. */
    private AlertDialog tap(double lat, double lon) {
        // Down and up at the same point with nothing in between make a tap rather than a drag.
        float[] at = spot(lat, lon);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Each dialog is dismissed before returning, so the isShowing check stops a dialog left
        // over from an earlier tap from passing.
        assertTrue("no dialog for " + lat + ", " + lon, dialog != null && dialog.isShowing());
        dialog.dismiss();
        return dialog;
    }

    /** Web Mercator at the city's zoom with 256-pixel tiles (mdpi), centred on Moscow of demo-points.json. */
    private float[] spot(double lat, double lon) {
        // Width of the whole world in pixels at the city zoom: for zoom 11 it is 256 × 2048 =
        // 524,288 px, so 1° of longitude spans about 1,456 px.
        double world = 256 * Math.pow(2, RadarMapView.CITY_ZOOM);
        return new float[]{(float) (map.getWidth() / 2.0 + (lon - 37.6176) / 360 * world) + panX,
                (float) (map.getHeight() / 2.0 + (mercator(lat) - mercator(55.7558)) * world) + panY};
    }

    private static double mercator(double lat) {
        // Returns y as a fraction of the world, negative to the north because screen y grows
        // downward; at latitude 0, tan(π/4) = 1 and the log is 0, so y is 0.
        return -Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
    }

    /** The colour inside a marker's pill, below its text. */
    private int marker(Bitmap drawn, double lat, double lon) {
        float[] at = spot(lat, lon);
        // Sampling 10 px below the marker's centre lands on the pill's fill instead of its text
        // glyphs.
        return drawn.getPixel(Math.round(at[0]), Math.round(at[1]) + 10);
    }

    private void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        // Idling the main looper runs what the touch posted, such as opening a dialog, before the
        // caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap drawn() {
        // ARGB_8888 keeps full 32-bit colours, so getPixel values compare exactly with the int
        // constants and style colours.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int found = 0;
        // Only exact matches count, so anti-aliased edge pixels are left out of every total.
        for (int pixel : pixels) if (pixel == color) found++;
        return found;
    }

    private String status() {
        // The status line is the last text above the tab bar.
        List<String> texts = TestSupport.texts(radar.getWindow().getDecorView());
        // Relies on exactly three visible texts after the status line; adding a label below it
        // shifts this index.
        return texts.get(texts.size() - 4);
    }

    private static List<String> texts(AlertDialog dialog) {
        return TestSupport.texts(dialog.getWindow().getDecorView());
    }

    private void button(String description) {
        TestSupport.press(radar.getWindow().getDecorView(), description);
    }

    /**
     * Every map action goes through the settings button's popup menu, picked by its exact title.
     */
    private void menu(String item) {
        button("Настройки карты");
        TestSupport.pick(item);
    }
}
