/*
 * Checks the offline route estimate in the order widget preview, reached from MainActivity's
 * "Виджет заказа". In the first test the check appears only once the Ulyanovsk map is downloaded,
 * and the route is then priced on the device. In the second, a package whose address index lacks
 * the sample origin gives no estimate.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQuoteTest {
    private static View preview() {
        // Builds a fresh MainActivity and opens the widget preview, returning the root view for
        // text lookups.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        TestSupport.click(screen, "Виджет заказа");
        return screen;
    }

    @Test
    public void ulyanovskRouteIsPricedOnTheDevice() {
        TestSupport.server();
        new ShiftState(TestSupport.context()).selectCity("ulyanovsk");
        View screen = preview();
        // Before the map is downloaded the offline check is not offered at all.
        assertNull(TestSupport.find(screen, "Проверить офлайн на маршруте"));
        TestSupport.click(screen, "‹ Главная");
        TestSupport.click(screen, "Скачать карту");
        TestSupport.await(() -> TestSupport.find(screen, "Скачана") != null);
        TestSupport.click(screen, "Виджет заказа");
        TestSupport.click(screen, "Проверить офлайн на маршруте");
        TestSupport.await(() -> TestSupport.find(screen, "Маршрут Ульяновска рассчитан на устройстве") != null);
        // 5.66 km apart, 7.36 km by road in 18.4 min: go econom 119 + 5.36 × 11 + (15.6…24.8 − 3) × 5 + 20.
        assertNotNull(TestSupport.texts(screen).toString(), TestSupport.find(screen, "≈ 260–310 ₽"));
    }

    @Test
    public void addressMissingFromTheIndexGivesNoEstimate() throws Exception {
        TestSupport.server();
        // Ulyanovsk installed from a package whose addresses lack the sample order's origin.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            ByteArrayOutputStream addresses = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(addresses)) {
                // Both rows fall inside the passport bounds of 48.22–48.72 longitude and
                // 54.20–54.42 latitude.
                gz.write("улица Пушкарёва\t74\t54292800\t48339800\nулица Кирова\t4\t54320300\t48395800\n".getBytes(StandardCharsets.UTF_8));
            }
            // Entries are written in Map.of's unspecified order, so the import must not depend on
            // entry order.
            for (Map.Entry<String, byte[]> file : Map.of(
                    "city.tsv", "ulyanovsk\tУльяновск\t48.22\t54.20\t48.72\t54.42\n".getBytes(StandardCharsets.UTF_8),
                    "addresses.tsv.gz", addresses.toByteArray(),
                    "tariffs.tsv", "ulyanovsk\tgo\teconom\t119\t2\t3\t11\t5\t2999-12-31\tтест\n".getBytes(StandardCharsets.UTF_8)).entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        CityStore store = new CityStore(TestSupport.context());
        CityStore.City city = store.importCity(new ByteArrayInputStream(zip.toByteArray()));
        // The map is downloaded through CityStore before any activity exists, so the preview opens
        // with the map in place.
        store.download(city, status -> {});
        new ShiftState(TestSupport.context()).selectCity("ulyanovsk");
        View screen = preview();
        TestSupport.click(screen, "Проверить офлайн на маршруте");
        TestSupport.await(() -> TestSupport.find(screen, "Маршрут примера пока не рассчитан") != null);
        // Neither the route result nor any partial estimate appears.
        assertNull(TestSupport.find(screen, "Маршрут Ульяновска"));
    }
}
