/*
 * Robolectric tests of the radar's feed loading, source settings, file import, demand reporting
 * and RadarSnapshot.parse rules. Each activity test opens the radar for a city through the main
 * screen's map tab. It then polls the visible texts with a regex until the expected status
 * appears, because loading runs off the main thread and posts back. Saved state is checked in the
 * "radar" SharedPreferences under per-city keys such as feed@moscow. Report counts come from
 * StandInServer, whose totals persist across tests in the JVM, so each test compares against a
 * count taken first.
 */
package ru.quavoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadarReadingsTest {
    /**
     * Matches a number, the stem followed by one of three plural endings, the separator and any
     * source text, for example "4 точки · …".
     */
    private static final String POINTS = "\\d+ точ(ка|ки|ек) · .+";
    /**
     * The status the radar keeps when its load brings no readings, which the Kazan, Orel and
     * refresh checks rely on.
     */
    private static final String NONE = "Свежих замеров пока нет";

    @Before
    public void setUp() {
        TestSupport.device();
        TestSupport.server();
    }

    @Test
    public void refreshShowsTheCityFeed() {
        // Two cities in a row show a separate count is loaded per city; Moscow's answer is then
        // saved under its own snapshot key.
        awaitStatus(radar("ulyanovsk"), POINTS);
        awaitStatus(radar("moscow"), POINTS);
        assertFalse(settings().getString("snapshot_city_moscow", "").isEmpty());
        // Taken before the radar opens, so the wait below sees a new report whatever earlier tests
        // sent.
        int reports = StandInServer.demandReports("kazan");
        Activity kazan = radar("kazan");
        // The report follows the radar's set-up on its one worker, so by then the load is under way
        // or posted; the 503 answer then leaves the text the radar opened with.
        TestSupport.await(() -> StandInServer.demandReports("kazan") > reports);
        awaitStatus(kazan, NONE);
    }

    @Test
    public void sourceDialogChecksAndKeepsTheSource() {
        Activity radar = radar("moscow");
        awaitStatus(radar, POINTS);
        AlertDialog dialog = sourceDialog(radar);
        EditText input = TestSupport.first(dialog.getWindow().getDecorView(), EditText.class);
        // One address without HTTPS and one whose path names another city; each should set an
        // error on the input and leave the source unchanged.
        String[][] refused = {{"http://radar.example/radar.json", "Введите действительный HTTPS-адрес"},
                {"https://radar.example/radar/cities/ulyanovsk.json", "Этот источник относится к другому городу"}};
        for (String[] address : refused) {
            input.setText(address[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(address[1], String.valueOf(input.getError()));
        }
        // An accepted HTTPS address closes the check, loads four points and is saved under
        // Moscow's endpoint key.
        input.setText("https://radar.example/radar.json");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus(radar, "4 точки · .+");
        assertEquals("https://radar.example/radar.json", settings().getString("cached_endpoint@moscow", ""));
    }

    @Test
    public void importedFileBecomesTheCitySource() throws IOException {
        Activity radar = radar("moscow");
        awaitStatus(radar, POINTS);
        // Unterminated JSON must fail the import and show the error status instead of replacing
        // the data.
        importFile(radar, "{\"version\":2");
        awaitStatus(radar, "Не удалось импортировать: .+");
        Instant now = Instant.now();
        importFile(radar, snapshot("observed", now, row("a", "econom", 55.75, 37.62, now, "\"multiplier\":1.4"),
                row("b", "econom", 55.70, 37.50, now, "\"surchargeRub\":150")));
        awaitStatus(radar, "2 точки · .+");
        // The default is null, so an empty string here proves the feed key was written blank, not
        // left unset.
        assertEquals("", settings().getString("feed@moscow", null));
        assertFalse(settings().getBoolean("use_city_feed@moscow", true));
        // Without a feed the next radar loads nothing: what it shows is the kept snapshot.
        awaitStatus(radar("moscow"), "2 точки · .+");
    }

    @Test
    public void demandIsReportedEveryFiveMinutesWhileAllowed() {
        int reports = StandInServer.demandReports("orel");
        Activity radar = radar("orel");
        // Opening the radar sends exactly one report, counted against the total taken just before.
        TestSupport.await(() -> StandInServer.demandReports("orel") == reports + 1);
        awaitStatus(radar, NONE);
        String session = settings().getString("presence_session", "");
        assertFalse(session.isEmpty());
        // Days since the epoch, from 86,400,000 ms per day; at 1,700,000,000,000 ms that is day
        // 19,675.
        assertEquals(System.currentTimeMillis() / 86_400_000L, settings().getLong("presence_day", -1));
        // Four minutes of looper time is less than the five-minute interval, so a refresh then
        // must not add a report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        refreshed(radar);
        assertEquals(reports + 1, StandInServer.demandReports("orel"));
        // One more minute completes five, which should bring the second report under the same
        // session id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestSupport.await(() -> StandInServer.demandReports("orel") == reports + 2);
        assertEquals(session, settings().getString("presence_session", ""));

        AlertDialog dialog = sourceDialog(radar);
        // Unchecking the box and confirming turns reporting off; six further minutes and a refresh
        // must leave the count unchanged.
        TestSupport.first(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(settings().getBoolean("report_demand", true));
        awaitStatus(radar, NONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        refreshed(radar);
        assertEquals(reports + 2, StandInServer.demandReports("orel"));
    }

    @Test
    public void olderAndDemoAnswersKeepTheSavedSnapshot() {
        Instant now = Instant.now();
        String newer = snapshot("observed", now, row("a", "econom", 55.75, 37.62, now, "\"multiplier\":1.4"));
        // An answer older than the kept snapshot and a demo answer; both must leave the saved
        // snapshot in place.
        String[][] answers = {{"https://radar.example/radar.json", "Ответ старее сохранённого среза"},
                {"https://radar.example/radar/demo/moscow.json", "Источник вернул демо. Сохранён предыдущий срез"}};
        for (String[] answer : answers) {
            // A source and its newer snapshot as an earlier version of the app kept them.
            settings().edit().clear().putString("feed", answer[0]).putString("snapshot", newer).commit();
            awaitStatus(radar("moscow"), answer[1]);
            // The snapshot under the old key ends up unchanged under Moscow's manual-snapshot key.
            assertEquals(newer, settings().getString("snapshot_manual@moscow", ""));
        }
    }

    @Test
    public void parseKeepsOnlyValidLatestReadings() throws IOException {
        Instant now = Instant.now();
        Instant earlier = now.minusSeconds(600);
        String kremlin = row("k", "econom", 55.75, 37.62, earlier, "\"multiplier\":1.5");
        // Version 1 form, which names a district instead of coordinates; parse() only accepts
        // district ids from its given set, here "cao".
        String district = "{\"version\":1,\"city\":\"%s\",\"mode\":\"observed\",\"publishedAt\":\"" + now
                + "\",\"observations\":[{\"district\":\"cao\",\"tariff\":\"econom\",\"observedAt\":\"" + now
                + "\",\"multiplier\":1.2,\"count\":3,\"source\":\"s\"}]}";
        RadarSnapshot byDistrict = parse(String.format(district, "moscow"));
        // Labels use a comma decimal, so a 1.2 multiplier shows as "×1,2".
        assertEquals("×1,2", byDistrict.get("cao", RadarSnapshot.Tariff.ECONOM).label());
        rejects(String.format(district, "kazan"));
        // An unknown version, a row with both a multiplier and a surcharge, a row with neither,
        // and two rows with the same id and time but different values must all throw IOException.
        rejects(snapshot("observed", now, kremlin).replace("\"version\":2", "\"version\":3"));
        rejects(snapshot("observed", now, kremlin.replace("1.5", "1.5,\"surchargeRub\":100")));
        rejects(snapshot("observed", now, kremlin.replace("\"multiplier\":1.5", "\"count\":2")));
        rejects(snapshot("observed", now, kremlin, kremlin.replace("1.5", "2")));
        // An exact duplicate row is accepted and counted once.
        assertEquals(1, parse(snapshot("observed", now, kremlin, kremlin)).count(RadarSnapshot.Tariff.ECONOM));

        // Two "k" rows: the newer one with a surcharge wins over the older multiplier, so its
        // label is "+200 ₽".
        RadarSnapshot both = parse(snapshot("observed", now, row("k", "econom", 55.75, 37.62, now, "\"surchargeRub\":200"),
                kremlin, row("u", "econom", 54.31, 48.40, earlier, "\"multiplier\":1.2")));
        assertEquals("+200 ₽", both.get("k", RadarSnapshot.Tariff.ECONOM).label());
        // The reading at 54.31, 48.40 falls within the given bounds and the Kremlin point does
        // not, so one reading is left.
        RadarSnapshot ulyanovsk = both.forCity(new CityStore.City("ulyanovsk", "Ульяновск", 48.22, 54.20, 48.72, 54.42, null));
        assertEquals(1, ulyanovsk.count(RadarSnapshot.Tariff.ECONOM));
        assertNull(ulyanovsk.get("k", RadarSnapshot.Tariff.ECONOM));
        // The filtered snapshot takes its time from the reading it keeps, not from the feed's
        // publishedAt.
        assertEquals(earlier, ulyanovsk.publishedAt);
        assertFalse(byDistrict.forCity(new CityStore.City("kazan", "Казань", 48.82, 55.65, 49.38, 55.93, null)).hasReadings());
    }

    private static RadarSnapshot parse(String json) throws IOException {
        // The known-district set and the current time are fixed here, so every parse test uses the
        // same rules.
        return RadarSnapshot.parse(json, Set.of("cao"), Instant.now());
    }

    private static void rejects(String json) {
        assertThrows(IOException.class, () -> parse(json));
    }

    private static String snapshot(String mode, Instant at, String... rows) {
        // Instant.toString gives ISO-8601 text, as the observedAt and publishedAt fields expect.
        return "{\"version\":2,\"city\":\"moscow\",\"mode\":\"" + mode + "\",\"publishedAt\":\"" + at
                + "\",\"observations\":[" + String.join(",", rows) + "]}";
    }

    /**
     * value is a raw JSON fragment spliced in as-is, so a test can give a multiplier, a surcharge,
     * or neither.
     */
    private static String row(String id, String tariff, double lat, double lon, Instant at, String value) {
        return "{\"id\":\"" + id + "\",\"tariff\":\"" + tariff + "\",\"lat\":" + lat + ",\"lon\":" + lon
                + ",\"observedAt\":\"" + at + "\",\"source\":\"test\"," + value + "}";
    }

    private static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE.
        return TestSupport.context().getSharedPreferences("radar", 0);
    }

    /** Opens the radar from the Map tab with city selected. */
    private static Activity radar(String city) {
        new ShiftState(TestSupport.context()).selectCity(city);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(main.getWindow().getDecorView(), "Карта");
        return Robolectric.buildActivity(RadarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void awaitStatus(Activity radar, String pattern) {
        // String.matches needs the whole text to match, so each pattern must cover the full status
        // line.
        TestSupport.await(() -> TestSupport.texts(radar.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.matches(pattern)));
    }

    private static void menu(Activity radar, String item) {
        TestSupport.press(radar.getWindow().getDecorView(), "Настройки карты");
        TestSupport.pick(item);
    }

    /** Refreshes by hand and waits for the answer; it queues behind any report on the radar's worker. */
    private static void refreshed(Activity radar) {
        menu(radar, "Обновить кэфы");
        // Waiting for the no-readings status means the refresh answer has arrived, and any report
        // queued ahead of it has been sent.
        awaitStatus(radar, NONE);
    }

    private static AlertDialog sourceDialog(Activity radar) {
        menu(radar, "Источник данных");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void importFile(Activity radar, String text) throws IOException {
        File file = File.createTempFile("radar", ".json");
        Files.writeString(file.toPath(), text);
        // The neutral button opens the file picker; idling lets the start request be recorded.
        sourceDialog(radar).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(radar).getNextStartedActivityForResult().intent;
        // Answers the recorded picker intent with the temp file's URI, as a document picker would.
        shadowOf(radar).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
