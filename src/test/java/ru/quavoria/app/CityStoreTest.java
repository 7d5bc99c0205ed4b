/*
 * Drives MainActivity under Robolectric through the city picker, the map download and ZIP import,
 * and checks CityStore directly on address matching, tariff rows, region bounds and tile names.
 * City packages are built in memory as ZIPs holding city.tsv, a gzip-compressed addresses.tsv.gz
 * and tariffs.tsv. Each package is handed either straight to CityStore.importCity or to the
 * activity as a document picker result. Background work started from the screen is waited out by
 * polling until no "Загрузка" text is left. Tests that download maps call TestSupport.server
 * before the activity is built.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2-4 of MainActivity (city picker, map download, ZIP import) and the CityStore rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CityStoreTest {
    /**
     * Id, name, then bounds as west longitude, south latitude, east longitude, north latitude.
     * tileNames passes the same four values to City in this order, so 37.3, 55.5 there give tile
     * E35_N55.
     */
    private static final String TULA = "tula\tТула\t37.45\t54.10\t37.75\t54.30";
    /**
     * Street, house, then latitude and longitude in millionths of a degree, which point()
     * converts. For example, 54190000 becomes 54.19. The row ends with a newline so more rows can
     * be appended.
     */
    private static final String TULA_ADDRESSES = "улица Ленина\t5 корпус 2\t54190000\t37610000\n";
    /**
     * After the city id the columns match Pricing.Rate as PricingTest traces them: provider,
     * tariff, base price, included km, included minutes, price per km, price per minute, an expiry
     * date and a text column.
     */
    private static final String TULA_TARIFF = "tula\tgo\teconom\t120\t2\t5\t11\t6\t2027-12-31\tтест\n";

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream through try-with-resources writes the gzip trailer, and
        // this must happen before toByteArray reads the buffer.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        return bytes.toByteArray();
    }

    /** Names and contents alternating; text is written as UTF-8. */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are read in pairs, so an odd count fails with ArrayIndexOutOfBoundsException
            // on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // A byte[] is written unchanged. Any other value is cast to String and encoded, so
                // any other type throws ClassCastException.
                out.write(entries[i + 1] instanceof byte[] b ? b : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] cityPackage(String city, String addresses, String tariffs) throws IOException {
        // Only the addresses are compressed. The city line gets a trailing newline, while tariffs
        // are passed exactly as given.
        return zip("city.tsv", city + "\n", "addresses.tsv.gz", gzip(addresses), "tariffs.tsv", tariffs);
    }

    private static CityStore.Point point(int lat, int lon) {
        return new CityStore.Point(lat * 1e-6, lon * 1e-6);
    }

    /**
     * Searches depth-first in child order, including the view itself, and returns null when
     * nothing matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = first(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the full city list, so the result shows the picker's current
        // filter. The cast assumes every item is a String.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** Opens the city picker and returns its list. */
    private static ListView picker(View screen) {
        TestSupport.click(screen, "Город работы");
        // The dialog that just opened is the latest one, and the first ListView in its decor view
        // is the city list.
        return first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
    }

    private static void idle(View screen) {
        TestSupport.await(() -> TestSupport.find(screen, "Загрузка") == null);
    }

    /** Through the picker's "Импорт ZIP" and the document picker's answer. */
    private static void importZip(Activity activity, byte[] zip) {
        View screen = activity.getWindow().getDecorView();
        picker(screen);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Импорт ZIP");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The document path ends in the package's byte count. The two imports in
        // badPackagesShowWhy differ in size, so each registers its own document.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/" + zip.length);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(zip));
        // Answers the ACTION_OPEN_DOCUMENT request as if the user had picked that document, then
        // waits until the import's loading text is gone.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        idle(screen);
    }

    private static Activity launch() {
        TestSupport.device();
        TestSupport.server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickerListsCitiesInRussianOrderFiltersAndDownloadsThePickedOne() {
        View screen = launch().getWindow().getDecorView();
        ListView list = picker(screen);
        // Cities come in Russian alphabetical order of their names, not in order of their ids.
        assertEquals(List.of("Казань", "Москва", "Орёл", "Ульяновск"), names(list));
        // A lowercase query with е in place of ё still matches Орёл.
        first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("орел");
        assertEquals(List.of("Орёл"), names(list));

        // Picking the only row left stores its id and shows its name. The map preparation text
        // appears at once, before the download finishes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("orel", new ShiftState(TestSupport.context()).cityId());
        assertNotNull(TestSupport.find(screen, "Орёл"));
        assertNotNull(TestSupport.find(screen, "Подготовка офлайн-карты"));
        idle(screen);
        assertNotNull(TestSupport.find(screen, "Скачана"));
    }

    @Test
    public void failedDownloadShowsWhyAndOffersItAgain() throws IOException {
        // Anapa's tile, E35_N40, is one the segments server does not have.
        new CityStore(TestSupport.context()).importCity(new ByteArrayInputStream(cityPackage(
                "anapa\tАнапа\t37.25\t44.85\t37.40\t44.95", "улица Горького\t1\t44890000\t37310000\n",
                "anapa\tgo\teconom\t99\t2\t5\t10\t5\t2027-12-31\tтест\n")));
        // The city is selected before launch, so the activity opens with Anapa and offers its map
        // download.
        new ShiftState(TestSupport.context()).selectCity("anapa");
        View screen = launch().getWindow().getDecorView();
        TestSupport.find(screen, "Скачать карту").performClick();
        assertNotNull(TestSupport.find(screen, "Подготовка офлайн-карты"));
        idle(screen);
        assertNotNull(TestSupport.find(screen, "Сервер карты не ответил"));
        // After the error the download button is shown again, so the download can be retried.
        assertNotNull(TestSupport.find(screen, "Скачать карту"));
    }

    @Test
    public void importedPackageIsListedSelectedAndPrepared() throws IOException {
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        importZip(activity, cityPackage(TULA, TULA_ADDRESSES, TULA_TARIFF));
        assertEquals("tula", new ShiftState(activity).cityId());
        assertNotNull(TestSupport.find(screen, "Тула"));
        assertNotNull(TestSupport.find(screen, "Скачана"));
        // The imported city joins the picker list in alphabetical order, between Орёл and
        // Ульяновск.
        assertEquals(List.of("Казань", "Москва", "Орёл", "Тула", "Ульяновск"), names(picker(screen)));
    }

    @Test
    public void badPackagesShowWhy() throws IOException {
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        // The three required entries are the same as in a valid package. The extra readme.txt
        // alone is what makes the package rejected.
        importZip(activity, zip("city.tsv", TULA, "addresses.tsv.gz", gzip(TULA_ADDRESSES),
                "tariffs.tsv", TULA_TARIFF, "readme.txt", "?"));
        assertNotNull(TestSupport.find(screen, "Неизвестный формат пакета"));

        // The UI import above was rejected, so this direct import is the first to succeed.
        // Repeating the same package through the UI then hits the duplicate check.
        new CityStore(activity).importCity(new ByteArrayInputStream(cityPackage(TULA, TULA_ADDRESSES, TULA_TARIFF)));
        importZip(activity, cityPackage(TULA, TULA_ADDRESSES, TULA_TARIFF));
        assertNotNull(TestSupport.find(screen, "Этот пакет уже импортирован"));
    }

    @Test
    public void addressKeysAmbiguousPointsAndTariffRows() throws IOException {
        CityStore store = new CityStore(TestSupport.context());
        CityStore.City city = store.importCity(new ByteArrayInputStream(cityPackage(TULA, TULA_ADDRESSES
                + "Мира проспект\t12a\t54191000\t37611000\n" + "Садовая\t3 строение 1\t54192000\t37612000\n"
                + "улица Пушкарёва\t74\t54195000\t37615000\n" + "улица 8 Марта\t10\t54197000\t37617000\n"
                + "Кирова\t7\t54193000\t37613000\n" + "Кирова\t7\t54193500\t37613000\n"
                + "Гончарова\t10\t54194000\t37614000\n" + "Гончарова\t10\t54196000\t37614000\n"
                + "Гончарова\t10\t54194000\t37614000\n" + "Тульская\t1\t60000000\t37614000\n",
                TULA_TARIFF + "tula\tgo\tcomfort\t120\t2\t5\t10001\t6\t2027-12-31\tтест\n"
                + "tula\tfasten\teconom\t-1\t2\t5\t11\t6\t2027-12-31\tтест\n"
                + "tula\tfasten\tcomfort\tNaN\t2\t5\t11\t6\t2027-12-31\tтест\n"
                + "tula\tfasten\tbusiness\t10000\t2\t5\t11\t6\t2027-12-31\tтест\n")));
        // The rows added here exercise matching across spellings, duplicate addresses, and tariff
        // rows that the index should drop.
        CityStore.Index index = store.index(city);
        // Street kinds, корпус/строение, Latin look-alikes and ё.
        assertEquals(point(54190000, 37610000), index.find("Ленина ул 5 корп. 2"));
        assertEquals(point(54191000, 37611000), index.find("пр-кт Мира, 12А"));
        assertEquals(point(54192000, 37612000), index.find("Садовая ул., 3 стр. 1"));
        assertEquals(point(54195000, 37615000), index.find("Пушкарева 74"));
        assertEquals(point(54197000, 37617000), index.find("ул. 8 Марта, 10"));
        // 55 m apart keeps the first point; 222 m apart drops the address for good; outside the bounds is left out.
        assertEquals(point(54193000, 37613000), index.find("Кирова 7"));
        assertNull(index.find("Гончарова 10"));
        assertNull(index.find("Тульская 1"));

        // Only two rates survive. Comfort with 10001 per km is dropped, as are fasten econom with
        // base -1 and fasten comfort with base NaN. Fasten business with base 10000 is kept.
        List<String> rates = new ArrayList<>();
        for (Pricing.Rate rate : index.rates()) rates.add(rate.provider() + " " + rate.tariff());
        assertEquals(List.of("go econom", "fasten business"), rates);
    }

    @Test
    public void cityBoundsRules() {
        CityStore store = new CityStore(TestSupport.context());
        // Against Tula each case changes one thing: a width of 3.5°, latitudes from -1 to 0.5,
        // latitudes 84 to 85, west and east swapped, or an id starting with a capital letter.
        for (String city : List.of("wide\tШирокий\t30\t50\t33.5\t51", "south\tЮг\t30\t-1\t31\t0.5",
                "polar\tПолюс\t30\t84\t31\t85", "flipped\tНаоборот\t31\t50\t30\t51", "T" + TULA.substring(1))) {
            IOException rejected = assertThrows(IOException.class, () -> store.importCity(
                    new ByteArrayInputStream(cityPackage(city, TULA_ADDRESSES, TULA_TARIFF))));
            // The rejected passport is the assertion message, so a failure names the case.
            assertEquals(city, "Неверный паспорт региона", rejected.getMessage());
        }
    }

    @Test
    public void tileNames() {
        // Tiles are 5° squares named by their south-west corner. Longitude 37.3 floors to 35 and
        // latitude 55.5 floors to 55.
        assertEquals(List.of("E35_N55.rd5"), new CityStore.City("m", "М", 37.3, 55.5, 38.1, 56.0, null).tiles());
        // Longitude -0.5 floors to -5 and gives W5, while 0.5 gives E0. Tiles are listed from west
        // to east.
        assertEquals(List.of("W5_N50.rd5", "E0_N50.rd5"), new CityStore.City("g", "Г", -0.5, 51, 0.5, 52, null).tiles());
        // Longitudes 44 to 46 cover 40 and 45, and latitudes 54 to 56 cover 50 and 55. The list is
        // ordered by longitude, then latitude.
        assertEquals(List.of("E40_N50.rd5", "E40_N55.rd5", "E45_N50.rd5", "E45_N55.rd5"),
                new CityStore.City("k", "К", 44, 54, 46, 56, null).tiles());
    }
}
