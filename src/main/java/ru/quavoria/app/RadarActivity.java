/*
 * Shows a city's taxi surge readings on a map, with a tariff filter, a status line, a demo mode
 * and a choice of data source. Setup builds the UI, then loads map data on a background worker;
 * once geometry arrives, the stored snapshot is restored and a network refresh starts. A
 * minute-by-minute tick runs while the screen is visible: it reports city demand, redraws relative
 * ages and refreshes the feed every five minutes. Fetched or imported JSON goes through a shared
 * loader that parses it, keeps or rejects it against the saved snapshot, and stores it in
 * city-scoped preferences. All mutable fields are touched on the main thread.
 */
package ru.quavoria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadarActivity extends Activity {
    /**
     * Request code that ties the document picker result back to importSnapshot in
     * onActivityResult.
     */
    private static final int IMPORT = 31;
    private static final String RADAR_SERVER = "https://radar.example";
    private static final String CITY_FEED = RADAR_SERVER + "/radar/cities/";
    private static final String MOSCOW_DEMO = RADAR_SERVER + "/radar/demo/moscow.json";
    private static final int DEMO_ACCENT = 0xffc9b5fc;
    /**
     * Five minutes; it gates both feed refreshes and demand reports.
     */
    private static final long REFRESH_MS = 300_000L;
    /**
     * Timestamps older than an hour are shown as day, month and time in the Moscow zone, whatever
     * the device zone is.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern(
            "dd.MM · HH:mm 'МСК'", QuoteView.RU).withZone(ZoneId.of("Europe/Moscow"));

    /**
     * A single thread, so the startup loads, snapshot loads and demand reports run one at a time
     * in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 60 seconds whatever happens, until onStop or onDestroy removes it.
     * It refreshes only once the stored snapshot has been restored, a feed is configured and at
     * least REFRESH_MS of wall-clock time has passed since the last request.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (map != null) {
                reportDemand();
                update();
                if (snapshotReady && !feed().isEmpty()
                        && System.currentTimeMillis() - lastRequest >= REFRESH_MS) refresh();
            }
            main.postDelayed(this, 60_000L);
        }
    };

    private AppStyle style;
    private SharedPreferences settings;
    private RadarMapView map;
    private RadarGeometry geometry;
    private LinearLayout page;
    private TextView status;
    private TextView tariffLabel;
    private CityStore.City city;
    /**
     * Last accepted real snapshot; it stays EMPTY until a restore or load finds readings.
     */
    private RadarSnapshot saved = RadarSnapshot.EMPTY;
    /**
     * Demo snapshot shown instead of saved while non-null.
     */
    private RadarSnapshot example;
    private RadarSnapshot.Tariff tariff = RadarSnapshot.Tariff.ECONOM;
    /**
     * True while loadSnapshot has work in flight; blocks further refreshes and imports.
     */
    private boolean busy;
    /**
     * Set after the startup geometry load finishes or fails; refresh does nothing before that.
     */
    private boolean snapshotReady;
    /**
     * Once the user picks a tariff, chooseAvailableTariff stops switching it automatically.
     */
    private boolean tariffChosen;
    /**
     * Starts at minus REFRESH_MS, so with elapsedRealtime at zero or more the first demand report
     * passes the interval check at once.
     */
    private long lastDemand = -REFRESH_MS;
    private boolean reportingDemand;
    /**
     * Wall-clock time of the last refresh request; zero means none has started yet.
     */
    private long lastRequest;
    /**
     * Error text for the status line; an empty string means no problem.
     */
    private String problem = "";

    @Override protected void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate so that the views built afterwards pick it
        // up.
        style = AppStyle.resolve(this);
        setTheme(style.androidTheme());
        super.onCreate(state);
        settings = getSharedPreferences("radar", MODE_PRIVATE);
        try {
            // An unreadable city list leaves city null, which the rest of the screen treats as "no
            // city chosen".
            city = new CityStore(this).findCity(
                    getSharedPreferences("shift", MODE_PRIVATE).getString("city", ""));
        } catch (IOException ignored) {
            city = null;
        }
        // Runs before any feed() call so that legacy unscoped settings are already moved to
        // city-scoped keys.
        migrateSource();
        page = column();
        showMap();
        style.mount(this, page, AppStyle.Tab.MAP,
                tab -> MainActivity.show(this, tab));
        // The overview, geometry and detail loads run in order on the worker. Each result is
        // applied on the UI thread, and only if the activity is still alive.
        worker.execute(() -> {
            try {
                RadarOverview overview = RadarOverview.load(this);
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) map.setOverview(overview);
                });
            } catch (IOException ignored) {
                // The radar keeps working without the overview.
            }
            try {
                // District ids from the geometry are needed to parse snapshots, so the restore
                // waits for this load.
                RadarGeometry loaded = RadarGeometry.load(this);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    geometry = loaded;
                    restoreSnapshot();
                    snapshotReady = true;
                    if (!feed().isEmpty()) refresh();
                });
                // If this load fails after geometry succeeded, the catch path still runs. It
                // restores again, but skips refresh because the first refresh already set
                // lastRequest.
                RadarDetail detail = RadarDetail.load(this);
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) map.setMoscowDetail(loaded, detail);
                });
            } catch (IOException caught) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) {
                        // Without geometry, the snapshot is restored with an empty district set.
                        restoreSnapshot();
                        snapshotReady = true;
                        if (!feed().isEmpty() && lastRequest == 0) refresh();
                        update();
                    }
                });
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        map.setActive(true);
        // The tick runs at once on every start, so ages and freshness are brought up to date
        // straight away.
        main.post(tick);
    }

    @Override protected void onStop() {
        main.removeCallbacks(tick);
        map.setActive(false);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Drops the pending tick and any posted flag resets. shutdownNow interrupts the worker,
        // and queued UI callbacks check isDestroyed.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        map.close();
        super.onDestroy();
    }

    /**
     * Reloads saved from preferences for the current feed. Official city feeds use a shared
     * per-city key; other sources use the per-city manual key.
     */
    private void restoreSnapshot() {
        saved = RadarSnapshot.EMPTY;
        String endpoint = feed();
        String raw = settings.getString(snapshotKey(endpoint), "");
        String cachedEndpoint = settings.getString(cityKey("cached_endpoint"), "");
        // A manual snapshot is used only if it was fetched from the endpoint that is configured
        // now, so data from a replaced URL is not shown. After an import, the cached endpoint and
        // the feed are both empty, which matches.
        if (officialCity(endpoint).isEmpty() && !endpoint.equals(cachedEndpoint)) raw = "";
        if (!raw.isEmpty()) {
            try {
                RadarSnapshot restored = RadarSnapshot.parse(
                        raw, districtIds(), Instant.now()).forCity(city);
                // A stored snapshot with no readings for this city leaves saved as EMPTY.
                if (restored.hasReadings()) saved = restored;
                // The tariff is adjusted only when no demo is shown, because the demo picks its
                // own.
                if (example == null) chooseAvailableTariff(saved);
            } catch (IOException caughtStoredSnapshot) {
                problem = "Сохранённый срез недоступен";
            }
        }
        update();
    }

    private Set<String> districtIds() {
        // Empty until geometry has loaded, or if it failed.
        return geometry == null ? Set.of() : geometry.ids;
    }

    /**
     * Builds the header, then the map frame with its overlaid tariff filter, zoom buttons and
     * credit, then the status line. update needs map, tariffLabel and status, which all exist once
     * this returns.
     */
    private void showMap() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(QuoteView.dp(this, 16), QuoteView.dp(this, 7),
                QuoteView.dp(this, 16), QuoteView.dp(this, 8));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleLayout.setMarginEnd(QuoteView.dp(this, 8));
        header.addView(style.header(this,
                city == null ? "Карта" : city.name(), null), titleLayout);
        header.addView(new MapButton(Symbol.OPTIONS, "Настройки карты",
                this::showOptions), controlSize());
        page.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(QuoteView.round(this, style.paper(), 19, style.line()));
        frame.setClipToOutline(true);
        // Tapping readings on the map calls showReading with every reading at that spot.
        map = new RadarMapView(this, this::showReading);
        centerOnCity();
        frame.addView(map, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout filter = new LinearLayout(this);
        filter.setGravity(Gravity.CENTER_VERTICAL);
        filter.setMinimumHeight(QuoteView.dp(this, 44));
        filter.setElevation(QuoteView.dp(this, 3));
        filter.setPadding(QuoteView.dp(this, 14), 0,
                QuoteView.dp(this, 12), 0);
        filter.setBackground(QuoteView.round(this, style.paper(), 11, style.line()));
        tariffLabel = QuoteView.text(this, "", 14, style.ink(), true);
        // The label is hidden from accessibility because its parent row carries the content
        // description that update sets.
        tariffLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        filter.addView(tariffLabel);
        // A null description makes the caret a decorative, non-clickable icon; the whole filter
        // row handles taps.
        MapButton caret = new MapButton(Symbol.DOWN, null, null);
        LinearLayout.LayoutParams caretLayout = new LinearLayout.LayoutParams(
                QuoteView.dp(this, 16), QuoteView.dp(this, 22));
        caretLayout.setMarginStart(QuoteView.dp(this, 8));
        filter.addView(caret, caretLayout);
        filter.setOnClickListener(this::showTariffs);
        QuoteView.pressFeedback(filter);
        FrameLayout.LayoutParams filterLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        filterLayout.setMargins(QuoteView.dp(this, 12), QuoteView.dp(this, 12),
                QuoteView.dp(this, 12), 0);
        frame.addView(filter, filterLayout);

        LinearLayout zoom = column();
        zoom.addView(new MapButton(Symbol.PLUS, "Приблизить карту",
                click -> map.zoom(1.5)), controlSize());
        LinearLayout.LayoutParams minusLayout = controlSize();
        minusLayout.topMargin = QuoteView.dp(this, 4);
        zoom.addView(new MapButton(Symbol.MINUS, "Отдалить карту",
                click -> map.zoom(1 / 1.5)), minusLayout);
        LinearLayout.LayoutParams centerLayout = controlSize();
        centerLayout.topMargin = QuoteView.dp(this, 10);
        zoom.addView(new MapButton(Symbol.CENTER, "Вернуться к городу",
                click -> centerOnCity()), centerLayout);
        FrameLayout.LayoutParams zoomLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        zoomLayout.setMargins(0, 0, QuoteView.dp(this, 12),
                QuoteView.dp(this, 34));
        frame.addView(zoom, zoomLayout);

        TextView credit = QuoteView.text(this, "© OpenStreetMap contributors",
                10, style.soft(), false);
        credit.setPadding(QuoteView.dp(this, 6), QuoteView.dp(this, 4),
                QuoteView.dp(this, 6), QuoteView.dp(this, 4));
        credit.setBackground(QuoteView.round(this, style.paper(), 6, Color.TRANSPARENT));
        credit.setOnClickListener(click -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.openstreetmap.org/copyright")));
            } catch (ActivityNotFoundException ignored) {
                // No app can open the page.
            }
        });
        FrameLayout.LayoutParams creditLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        creditLayout.setMargins(QuoteView.dp(this, 7), 0, 0,
                QuoteView.dp(this, 6));
        frame.addView(credit, creditLayout);

        // Zero height with weight 1 lets the map take whatever the header and status line leave.
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        mapLayout.setMarginStart(QuoteView.dp(this, 14));
        mapLayout.setMarginEnd(QuoteView.dp(this, 14));
        page.addView(frame, mapLayout);

        status = QuoteView.text(this, "", 12, style.soft(), false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(QuoteView.dp(this, 16), QuoteView.dp(this, 10),
                QuoteView.dp(this, 16), QuoteView.dp(this, 10));
        status.setMinHeight(QuoteView.dp(this, 38));
        status.setCompoundDrawablePadding(QuoteView.dp(this, 8));
        page.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        update();
    }

    /**
     * Pushes the shown snapshot to the map and chooses the status text. The checks run in priority
     * order: demo, no city, busy, error, no data, no points for the tariff, and finally count and
     * age.
     */
    private void update() {
        // status is null until showMap has built the views.
        if (status == null) return;
        RadarSnapshot shown = example == null ? saved : example;
        map.update(shown.points(tariff, geometry));
        tariffLabel.setText(tariff.label);
        ((View) tariffLabel.getParent()).setContentDescription("Тариф: " + tariff.label);

        String text;
        int dot = style.soft();
        long points = shown.count(tariff);
        if (shown.demo) {
            text = points == 0 ? "Демо · для тарифа нет точек"
                    : "Демо · " + pointCount(points);
            // The demo uses its own accent dot, with a lighter shade in the dark style.
            dot = style.dark() ? DEMO_ACCENT : 0xff744bbd;
        } else if (city == null && shown.publishedAt == null) {
            text = "Выберите город на главной";
        } else if (busy) {
            text = "Обновляем кэфы…";
        } else if (!problem.isEmpty()) {
            text = problem;
        } else if (shown.publishedAt == null) {
            text = "Свежих замеров пока нет";
        } else if (shown.count(tariff) == 0) {
            text = "Для тарифа пока нет замеров";
        } else {
            text = pointCount(points) + " · " + readingAge(shown.publishedAt);
            // The dot turns green only if the snapshot is under 45 minutes old; older data keeps
            // the soft colour.
            if (!shown.publishedAt.isBefore(Instant.now().minusSeconds(45 * 60))) {
                dot = style.green();
            }
        }
        status.setText(text);
        GradientDrawable marker = QuoteView.round(this, dot, 4, Color.TRANSPARENT);
        marker.setBounds(0, 0, QuoteView.dp(this, 7), QuoteView.dp(this, 7));
        status.setCompoundDrawablesRelative(marker, null, null, null);
    }

    /**
     * Picks the Russian plural of the noun for a count. For 112, the last two digits are 12, so it
     * takes the genitive plural. For 21, the last digit is 1, so singular. For 23, the last digit
     * is 3, so the paucal form. For 25, the genitive plural.
     */
    private String pointCount(long points) {
        long tens = points % 100;
        long units = points % 10;
        if (tens >= 11 && tens <= 14) return points + " точек";
        if (units == 1) return points + " точка";
        return points + (units >= 2 && units <= 4 ? " точки" : " точек");
    }

    private void showTariffs(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        RadarSnapshot.Tariff[] options = RadarSnapshot.Tariff.values();
        for (RadarSnapshot.Tariff option : options) {
            // Item ids are enum ordinals, so the click handler can index values() directly.
            menu.getMenu().add(1, option.ordinal(), option.ordinal(), option.label);
        }
        // A single-choice group, so one check mark shows the current tariff.
        menu.getMenu().setGroupCheckable(1, true, true);
        menu.getMenu().findItem(tariff.ordinal()).setChecked(true);
        menu.setOnMenuItemClickListener(item -> {
            tariff = options[item.getItemId()];
            tariffChosen = true;
            update();
            return true;
        });
        menu.show();
    }

    private void showOptions(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.END);
        // The refresh entry is disabled while a load is running, so it cannot start a second one.
        menu.getMenu().add(busy ? "Обновляем кэфы…" : "Обновить кэфы")
                .setEnabled(!busy)
                .setOnMenuItemClickListener(item -> {
                    refresh(); return true;
                });
        menu.getMenu().add(example == null ? "Посмотреть демо" : "Закрыть демо")
                .setOnMenuItemClickListener(item -> { toggleDemo(); return true; });
        menu.getMenu().add("Источник данных")
                .setOnMenuItemClickListener(item -> { sourceDialog(); return true; });
        menu.show();
    }

    /**
     * Switches between the saved snapshot and a demo filtered to the current city, then fits the
     * tariff to whichever is now shown. If the demo fails to load, example keeps its value and
     * only the error text changes.
     */
    private void toggleDemo() {
        try {
            example = example == null ? RadarSnapshot.demo(this, Instant.now()).forCity(city)
                    : null;
            chooseAvailableTariff(example == null ? saved : example);
        } catch (IOException caught) {
            problem = "Не удалось открыть демо";
        }
        update();
    }

    private void chooseAvailableTariff(RadarSnapshot snapshot) {
        // The current tariff is kept if the user chose it or it has points. Otherwise the first
        // tariff in declaration order with any points is used. If none has points, nothing
        // changes.
        if (tariffChosen || snapshot.count(tariff) > 0) return;
        for (RadarSnapshot.Tariff option : RadarSnapshot.Tariff.values()) {
            if (snapshot.count(option) != 0) {
                tariff = option;
                return;
            }
        }
    }

    /**
     * Expects at least one reading. Several readings at one spot open a list, and picking an entry
     * calls this again with that single reading.
     */
    private void showReading(List<RadarSnapshot.Reading> readings) {
        if (readings.size() > 1) {
            String[] labels = readings.stream()
                    .map(item -> item.label() + " · " + readingAge(item.observedAt()))
                    .toArray(String[]::new);
            new AlertDialog.Builder(this)
                    .setTitle("Замеры · " + tariff.label)
                    .setItems(labels, (dialog, index) ->
                            showReading(List.of(readings.get(index))))
                    .setNegativeButton("Закрыть", null)
                    .show();
            return;
        }
        RadarSnapshot.Reading reading = readings.get(0);
        LinearLayout body = column();
        body.setPadding(QuoteView.dp(this, 20), QuoteView.dp(this, 17),
                QuoteView.dp(this, 20), QuoteView.dp(this, 14));
        body.addView(QuoteView.text(this, tariff.label, 14, style.soft(), true));
        TextView value = QuoteView.text(this, reading.label(), 34, style.ink(), true);
        value.setPadding(0, QuoteView.dp(this, 7), 0, QuoteView.dp(this, 10));
        body.addView(value);
        body.addView(QuoteView.text(this,
                readingAge(reading.observedAt()) + " · " + reading.source(),
                14, style.soft(), false));
        // Adds a note when the reading is no longer fresh at the current time.
        if (!reading.fresh(Instant.now())) {
            TextView old = QuoteView.text(this, "Старый замер", 13, style.soft(), false);
            old.setPadding(0, QuoteView.dp(this, 5), 0, 0);
            body.addView(old);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(body)
                .setPositiveButton("Закрыть", null)
                .create();
        dialog.show();
        // The window background can only be replaced after show, once the dialog has a window.
        dialog.getWindow().setBackgroundDrawable(QuoteView.round(
                this, style.paper(), 20, style.line()));
    }

    /**
     * Future timestamps clamp to zero and read as "just now". For example, 59 minutes gives a
     * relative "59 min ago", and 60 minutes or more gives the Moscow clock format.
     */
    private String readingAge(Instant observedAt) {
        Instant now = Instant.now();
        long minutes = Math.max(0, Duration.between(observedAt, now).toMinutes());
        if (minutes == 0) return "только что";
        if (minutes < 60) return minutes + " мин назад";
        return CLOCK.format(observedAt);
    }

    private void centerOnCity() {
        if (city == null) {
            // With no city, the map opens on central Moscow.
            map.goTo(55.7558, 37.6176);
            return;
        }
        // Each row in the asset's cities array holds the city id at index 0 and the latitude and
        // longitude at indexes 2 and 3.
        try (InputStream input = getAssets().open("radar/demo-points.json")) {
            JSONArray cities = new JSONObject(RadarSnapshot.readText(input))
                    .getJSONArray("cities");
            for (int index = 0; index < cities.length(); index++) {
                JSONArray row = cities.getJSONArray(index);
                if (row.getString(0).equals(city.id())) {
                    map.goTo(row.getDouble(2), row.getDouble(3));
                    return;
                }
            }
        } catch (IOException | JSONException ignored) {
            // Fall back to the centre of the city bounds.
        }
        // Handles boxes that cross the antimeridian. For west 170 and east -170, east becomes 190,
        // and the centre longitude is (170 + 190) / 2 = 180.
        double east = city.east() < city.west() ? city.east() + 360 : city.east();
        map.goTo((city.south() + city.north()) / 2,
                (city.west() + east) / 2);
    }

    /**
     * Edits the city's feed override and the demand opt-in. Import is offered as the neutral
     * button.
     */
    private void sourceDialog() {
        LinearLayout body = column();
        body.setPadding(QuoteView.dp(this, 18), 0, QuoteView.dp(this, 18), 0);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://…/radar.json");
        input.setText(settings.getString(cityKey("feed"), ""));
        body.addView(input);
        CheckBox reportDemand = new CheckBox(this);
        reportDemand.setText("Учитывать мой город при выборе зон для замеров");
        reportDemand.setChecked(settings.getBoolean("report_demand", true));
        body.addView(reportDemand);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Источник карты")
                .setMessage("Пустое поле включает срез выбранного города. Для учёта спроса передаются "
                        + "город и случайный код дня.")
                .setView(body)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Импорт JSON", (click, choice) -> importSnapshot())
                .setPositiveButton("Сохранить", null)
                .create();
        dialog.show();
        // The positive listener is attached after show so that a validation error keeps the dialog
        // open instead of letting it close by default.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            String endpoint = input.getText().toString().trim();
            // An empty field is allowed and falls back to the city's official feed.
            if (!endpoint.isEmpty() && !validEndpoint(endpoint)) {
                input.setError("Введите действительный HTTPS-адрес");
                return;
            }
            String sourceCity = sourceCity(endpoint);
            // A recognised source for another city is rejected; unrecognised URLs pass whatever
            // city is chosen.
            if (!cityId().isEmpty() && !sourceCity.isEmpty()
                    && !cityId().equals(sourceCity)) {
                input.setError("Этот источник относится к другому городу");
                return;
            }
            String previously = feed();
            settings.edit()
                    .putString(cityKey("feed"), endpoint)
                    .putBoolean(cityKey("use_city_feed"), true)
                    .putBoolean("report_demand", reportDemand.isChecked())
                    .apply();
            problem = "";
            dialog.dismiss();
            // The stored snapshot is reloaded only when the effective feed changed.
            if (!previously.equals(feed())) restoreSnapshot();
            reportDemand();
            refreshIfConfigured();
            update();
        });
    }

    private String cityId() { return city == null ? "" : city.id(); }
    /**
     * Scopes a preference key to the current city, for example "feed@kazan". With no city the
     * suffix is empty.
     */
    private String cityKey(String base) { return base + "@" + cityId(); }
    /**
     * Returns the city id for official feed URLs and "" for any other URL. For example, a file
     * name of "kazan.json" gives "kazan". A one-letter name such as "a.json" fails the pattern,
     * which needs 2 to 46 characters before ".json".
     */
    private String officialCity(String endpoint) {
        if (!endpoint.startsWith(CITY_FEED)) return "";
        String file = endpoint.substring(CITY_FEED.length());
        return file.matches("[a-z][a-z0-9_-]{1,45}\\.json")
                ? file.substring(0, file.length() - 5) : "";
    }
    private String sourceCity(String endpoint) {
        // The two fixed Moscow URLs count as Moscow sources even though they are not city feed
        // files.
        if (endpoint.equals(MOSCOW_DEMO) || endpoint.equals(RADAR_SERVER + "/radar.json")) {
            return "moscow";
        }
        return officialCity(endpoint);
    }

    /**
     * Moves the unscoped "feed", "snapshot" and "use_city_feed" keys into keys for one city. It
     * removes them afterwards, so later launches return early.
     */
    private void migrateSource() {
        if (!settings.contains("feed") && !settings.contains("snapshot")
                && !settings.contains("use_city_feed")) return;
        String oldFeed = settings.getString("feed", "");
        String oldSnapshot = settings.getString("snapshot", "");
        // The city is taken from the old feed URL, then from the old snapshot's "city" field, and
        // finally from the current city.
        String city = sourceCity(oldFeed);
        if (city.isEmpty() && !oldSnapshot.isEmpty()) {
            try {
                if ("moscow".equals(new JSONObject(oldSnapshot).optString("city"))) {
                    city = "moscow";
                }
            } catch (JSONException ignored) {
                // An unreadable old snapshot is left to the current city.
            }
        }
        if (city.isEmpty()) city = cityId();
        SharedPreferences.Editor editor = settings.edit();
        // Existing scoped settings for that city win; the legacy values are then only deleted.
        if (!settings.contains("feed@" + city)) {
            editor.putString("feed@" + city, oldFeed)
                    .putBoolean("use_city_feed@" + city,
                            settings.getBoolean("use_city_feed", oldSnapshot.isEmpty()));
            if (!oldSnapshot.isEmpty()) {
                editor.putString("snapshot_manual@" + city, oldSnapshot)
                        .putString("cached_endpoint@" + city, oldFeed);
            }
        }
        editor.remove("feed").remove("snapshot").remove("use_city_feed").apply();
    }

    /**
     * Returns the user's override if set. Otherwise it returns the city's official feed URL,
     * unless there is no city or the city feed was switched off, in which case it returns "".
     */
    private String feed() {
        String override = settings.getString(cityKey("feed"), "");
        if (!override.isEmpty()) return override;
        String id = cityId();
        return id.isEmpty() || !settings.getBoolean(cityKey("use_city_feed"), true)
                ? "" : CITY_FEED + id + ".json";
    }

    private String snapshotKey(String endpoint) {
        String city = officialCity(endpoint);
        return city.isEmpty() ? cityKey("snapshot_manual") : "snapshot_city_" + city;
    }

    /**
     * Posts the city and a day-scoped random session id at most once per REFRESH_MS. It skips when
     * a report is in flight, the user opted out or no city is chosen.
     */
    private void reportDemand() {
        long now = SystemClock.elapsedRealtime();
        if (reportingDemand || now - lastDemand < REFRESH_MS
                || !settings.getBoolean("report_demand", true)) return;
        String id = cityId();
        if (id.isEmpty()) return;
        // Whole days since the epoch in UTC, so the session id changes once per UTC day.
        long rotationDay = System.currentTimeMillis() / 86_400_000L;
        String session = settings.getString("presence_session", "");
        if (session.isEmpty() || settings.getLong("presence_day", -1) != rotationDay) {
            session = UUID.randomUUID().toString();
            settings.edit()
                    .putString("presence_session", session)
                    .putLong("presence_day", rotationDay)
                    .apply();
        }
        String payload = "{\"city\":\"" + id + "\",\"session\":\"" + session + "\"}";
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        reportingDemand = true;
        worker.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) URI
                        .create(RADAR_SERVER + "/radar/demand").toURL().openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(2_000);
                    connection.setReadTimeout(2_000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(data.length);
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(data);
                    }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        // The interval restarts only after a 204 reply. Any other reply or a
                        // failure leaves lastDemand unchanged, so the next tick, a minute later,
                        // tries again.
                        main.post(() -> lastDemand = now);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ignored) {
                // Network failures are ignored; the next tick retries.
            } finally {
                // The flags are written back through the main handler, so they are only touched on
                // the main thread.
                main.post(() -> reportingDemand = false);
            }
        });
    }

    /**
     * Accepts only HTTPS URLs with a host, no user info and no fragment, up to 2048 characters.
     * URI.create throws IllegalArgumentException on malformed input.
     */
    private boolean validEndpoint(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getFragment() == null
                    && value.length() <= 2048;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private void refresh() {
        // The tick and setup reach this on their own, so the guards make extra calls harmless.
        if (busy || map == null || !snapshotReady) return;
        String endpoint = feed();
        if (endpoint.isEmpty()) {
            // With no feed configured, a manual refresh opens the source dialog instead.
            sourceDialog();
            return;
        }
        if (!validEndpoint(endpoint)) {
            problem = "Адрес источника недействителен";
            update();
            return;
        }
        // Set before the request starts, so a slow or failed fetch still delays the tick's next
        // automatic refresh by REFRESH_MS.
        lastRequest = System.currentTimeMillis();
        loadSnapshot(() -> {
            HttpURLConnection connection = (HttpURLConnection) URI.create(endpoint)
                    .toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(7_000);
                connection.setRequestProperty("Accept", "application/json");
                int statusCode = connection.getResponseCode();
                // A 503 from an official city feed means it has no observations yet, which gets
                // its own message instead of a generic failure.
                if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE
                        && endpoint.startsWith(CITY_FEED)) {
                    throw new NoObservations();
                }
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Источник недоступен");
                }
                try (InputStream stream = connection.getInputStream()) {
                    return RadarSnapshot.readText(stream);
                }
            } finally {
                connection.disconnect();
            }
        }, endpoint);
    }

    private void importSnapshot() {
        if (busy) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/json", "application/octet-stream"});
        startActivityForResult(picker, IMPORT);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other requests, cancelled picks, empty data, or any that arrive while a load
        // is running are ignored.
        if (request != IMPORT || result != Activity.RESULT_OK || data == null
                || data.getData() == null || busy) return;
        Uri uri = data.getData();
        loadSnapshot(() -> {
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                if (stream == null) throw new IOException("Файл недоступен");
                return RadarSnapshot.readText(stream);
            }
        }, null);
    }

    /**
     * Runs source on the worker, parses the text for this city, and on the UI thread decides
     * whether to keep it. A non-null endpoint means a fetch from that URL; null means an import.
     */
    private void loadSnapshot(SnapshotInput source, String endpoint) {
        busy = true;
        problem = "";
        update();
        worker.execute(() -> {
            try {
                String raw = source.read();
                RadarSnapshot parsed = RadarSnapshot.parse(
                        raw, districtIds(), Instant.now()).forCity(city);
                // Parsed data with no readings for this city is treated like a missing feed, so it
                // takes the same no-observations path.
                if (!parsed.hasReadings()) throw new NoObservations();
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    busy = false;
                    // If the feed changed while this was loading, the result is dropped and the
                    // new feed is requested instead.
                    if (endpoint != null && !endpoint.equals(feed())) {
                        refreshIfConfigured();
                        return;
                    }
                    // A demo reply never replaces a real saved snapshot, and a fetched reply older
                    // than saved is rejected too. In both cases saved and its stored text stay.
                    if (endpoint != null && parsed.demo && !saved.demo
                            && saved.publishedAt != null) {
                        problem = "Источник вернул демо. Сохранён предыдущий срез";
                    } else if (endpoint != null && saved.publishedAt != null
                            && saved.publishedAt.isAfter(parsed.publishedAt)
                            && !saved.demo) {
                        problem = "Ответ старее сохранённого среза";
                    } else {
                        if (endpoint == null) {
                            // An import becomes the manual snapshot and switches the city to
                            // manual mode. The feed becomes "", which matches the cleared cached
                            // endpoint, so restoreSnapshot accepts it next launch.
                            settings.edit()
                                    .putString(snapshotKey(""), raw)
                                    .putString(cityKey("cached_endpoint"), "")
                                    .putString(cityKey("feed"), "")
                                    .putBoolean(cityKey("use_city_feed"), false)
                                    .apply();
                        } else {
                            SharedPreferences.Editor editor = settings.edit()
                                    .putString(snapshotKey(endpoint), raw);
                            if (officialCity(endpoint).isEmpty()) {
                                // Official feeds are stored per city and need no endpoint match;
                                // manual URLs record which URL the snapshot came from.
                                editor.putString(cityKey("cached_endpoint"), endpoint);
                            }
                            editor.apply();
                        }
                        saved = parsed;
                        // Accepting real data closes the demo.
                        example = null;
                        chooseAvailableTariff(parsed);
                    }
                    update();
                });
            } catch (Exception caught) {
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    busy = false;
                    if (endpoint != null && !endpoint.equals(feed())) {
                        refreshIfConfigured();
                        return;
                    }
                    if (caught instanceof NoObservations) {
                        // The message depends on whether this was an import and whether older data
                        // is still shown.
                        problem = endpoint == null
                                ? "В файле нет замеров этого города"
                                : saved.publishedAt == null
                                        ? "Свежих замеров пока нет"
                                        : "Нет новых замеров · показываем сохранённые";
                    } else if (endpoint == null) {
                        problem = "Не удалось импортировать: " + caught.getMessage();
                    } else {
                        problem = saved.publishedAt == null
                                ? "Не удалось загрузить кэфы"
                                : "Кэфы не обновились";
                    }
                    update();
                });
            }
        });
    }

    private interface SnapshotInput {
        String read() throws IOException;
    }

    /**
     * An IOException subtype, so the readers can throw it through SnapshotInput while the loader
     * still tells it apart from other failures.
     */
    private static final class NoObservations extends IOException {
    }

    /**
     * Fetches the feed if one is configured; otherwise it just redraws the status.
     */
    private void refreshIfConfigured() {
        if (!feed().isEmpty()) refresh();
        else update();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams controlSize() {
        return new LinearLayout.LayoutParams(
                QuoteView.dp(this, 44), QuoteView.dp(this, 44));
    }

    private enum Symbol { OPTIONS, PLUS, MINUS, CENTER, DOWN }

    /**
     * A round map control that draws its icon with vector strokes. A null description makes it a
     * decorative, non-clickable icon with no background.
     */
    private final class MapButton extends View {
        private final Symbol symbol;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapButton(Symbol symbol, String description, OnClickListener click) {
            super(RadarActivity.this);
            this.symbol = symbol;
            if (description == null) {
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else {
                setContentDescription(description);
                setFocusable(true);
                setBackground(QuoteView.round(RadarActivity.this,
                        style.paper(), 11, style.line()));
                setElevation(QuoteView.dp(RadarActivity.this, 2));
                setOnClickListener(click);
                QuoteView.pressFeedback(this);
            }
            // The caret uses the soft colour; the other icons use the main ink colour.
            ink.setColor(symbol == Symbol.DOWN ? style.soft() : style.ink());
            ink.setStrokeWidth(1.75F);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStyle(Paint.Style.STROKE);
        }

        @Override public CharSequence getAccessibilityClassName() {
            // Reported to accessibility services as a Button so screen readers announce it as one.
            return "android.widget.Button";
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Moves the origin to the centre and scales by display density, so the icon
            // coordinates below are in dp around the middle of the view; the stroke width scales
            // with them.
            canvas.translate(getWidth() / 2F, getHeight() / 2F);
            float scale = getResources().getDisplayMetrics().density;
            canvas.scale(scale, scale);
            switch (symbol) {
                case OPTIONS:
                    canvas.drawLine(-8, -4, -3, -4, ink);
                    canvas.drawLine(0, -4, 8, -4, ink);
                    canvas.drawLine(-8, 4, 2, 4, ink);
                    canvas.drawLine(5, 4, 8, 4, ink);
                    canvas.drawRoundRect(-3, -8, 0, 0, 1.5F, 1.5F, ink);
                    canvas.drawRoundRect(2, 0, 5, 8, 1.5F, 1.5F, ink);
                    break;
                case PLUS:
                    canvas.drawLine(-7, 0, 7, 0, ink);
                    canvas.drawLine(0, -7, 0, 7, ink);
                    break;
                case MINUS:
                    canvas.drawLine(-7, 0, 7, 0, ink);
                    break;
                case CENTER:
                    canvas.drawCircle(0, 0, 6.5F, ink);
                    canvas.drawCircle(0, 0, 1.25F, ink);
                    canvas.drawLine(0, -9.5F, 0, -6.5F, ink);
                    canvas.drawLine(0, 6.5F, 0, 9.5F, ink);
                    canvas.drawLine(-9.5F, 0, -6.5F, 0, ink);
                    canvas.drawLine(6.5F, 0, 9.5F, 0, ink);
                    break;
                case DOWN:
                    canvas.drawLine(-4, -1.5F, 0, 2.5F, ink);
                    canvas.drawLine(0, 2.5F, 4, -1.5F, ink);
                    break;
            }
            canvas.restore();
        }
    }
}
