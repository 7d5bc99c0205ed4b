/*
 * Builds every screen of the main activity in code, rebuilding the whole view tree on each
 * redraw() from a few fields: profile, preview, busy, progress and error. There are three screens.
 * Home shows the shift access card, the city, offline map and order-access setup, and the widget
 * row. Profile shows the subscription card, the theme toggle and the documents. The preview shows
 * a draggable QuoteView over a drawn route. City import, map download and the demo route
 * calculation run one at a time on a single-thread executor. Each posts back through
 * runOnUiThread, which clears busy and redraws, and the busy checks stop a second job from
 * starting while one runs.
 */
package ru.quavoria.app;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Serves both as the intent extra that picks the profile tab and as the saved-state key that
     * keeps it across recreation.
     */
    private static final String PROFILE = "profile";

    /**
     * Request code for the ZIP document picker; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int IMPORT = 11;
    /**
     * A single worker thread means import, download and demo jobs run strictly in submission order
     * and never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private CityStore store;
    private ShiftState shift;
    private WidgetSettings widget;
    private RuStoreIntegration ruStore;
    private AppStyle style;
    /**
     * busy is true while a background job runs, and most actions return early while it is set.
     * preview and profile choose the screen. showingPreview records which screen was drawn last,
     * so the reveal animation plays only when that changes.
     */
    private boolean busy, profile, preview, showingPreview;
    /**
     * progress is shown under the offline map row only while busy. An empty error means no error
     * line is drawn.
     */
    private String progress = "", error = "";
    /**
     * Result of the last on-device demo calculation. While it is null the preview shows a fixed
     * sample, and choosing a new city resets it to null.
     */
    private Pricing.Estimate demoQuote;

    @Override
    public void onCreate(Bundle saved) {
        // The style is resolved and its theme set before super.onCreate, so the window is created
        // with that theme.
        style = AppStyle.resolve(this);
        setTheme(style.androidTheme());
        super.onCreate(saved);
        // On a fresh launch the tab comes from the intent extra. After recreation, for example
        // from the theme toggle's recreate(), the saved bundle wins.
        profile = saved == null
                ? getIntent().getBooleanExtra(PROFILE, false) : saved.getBoolean(PROFILE);
        store = new CityStore(this);
        shift = new ShiftState(this);
        widget = new WidgetSettings(this);
        // redraw is passed as the callback, so RuStoreIntegration can repaint the screen when its
        // payment state changes.
        ruStore = new RuStoreIntegration(this, shift, this::redraw);
        redraw();
        // A payment link in the launching intent is handled only on first creation, so a recreated
        // activity does not handle it a second time.
        if (saved == null) ruStore.handlePaymentLink(getIntent());
    }

    /**
     * Opens this activity on the home or profile tab and finishes the caller. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance, which then receives the intent in onNewIntent.
     */
    static void show(Activity source, AppStyle.Tab tab) {
        source.startActivity(new Intent(source, MainActivity.class)
                .putExtra(PROFILE, tab == AppStyle.Tab.PROFILE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        source.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When ruStore consumes the intent as a payment link, the current intent and screen are
        // left as they are.
        if (ruStore.handlePaymentLink(intent)) return;
        setIntent(intent);
        profile = intent.getBooleanExtra(PROFILE, false);
        preview = false;
        redraw();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean(PROFILE, profile);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The redraw re-reads accessEnabled, so returning from the system accessibility settings
        // updates the order-access row.
        if (store != null) {
            redraw();
            ruStore.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from preview or profile to home, and only leaves the activity from
        // home.
        if (preview || profile) {
            preview = false;
            profile = false;
            redraw();
        } else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still finish. Their UI callbacks call redraw, which returns at its
        // first check once the activity is finishing or destroyed.
        io.shutdown();
    }

    private void redraw() {
        // Prevents building views for an activity that is finishing or already destroyed, for
        // example when a background job completes late.
        if (isFinishing() || isDestroyed()) return;
        // Nothing is reused between calls. Every redraw builds a new tree whose listeners capture
        // the current field values.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = column();
        root.setPadding(QuoteView.dp(this, 16), QuoteView.dp(this, 9), QuoteView.dp(this, 16),
                QuoteView.dp(this, 16));
        scroll.addView(root);
        LinearLayout view = column();
        // Zero height with weight 1 lets the scroll view take the column's free height.
        view.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Tab taps: MAP starts RadarActivity and changes no fields, while the other tabs pick home
        // or profile, always leave preview and redraw.
        style.mount(this, view, profile ? AppStyle.Tab.PROFILE : AppStyle.Tab.HOME, tab -> {
            if (tab == AppStyle.Tab.MAP) startActivity(new Intent(this, RadarActivity.class));
            else {
                profile = tab == AppStyle.Tab.PROFILE;
                preview = false;
                redraw();
            }
        });
        // The reveal animation runs only when switching into or out of the preview, not on
        // ordinary redraws of the same screen.
        if (preview != showingPreview) QuoteView.reveal(root);
        showingPreview = preview;
        if (preview) {
            drawPreview(root);
            return;
        }
        // The header is drawn on home and profile but not in the preview, which returns just
        // above.
        add(root, style.header(this), 0);
        if (profile) {
            drawProfile(root);
            return;
        }

        CityStore.City city = currentCity();
        // ready needs both a selected city and store.ready for it. access is recomputed from the
        // system service on every redraw.
        boolean ready = city != null && store.ready(city), access = accessEnabled();
        // Milliseconds of paid or trial time left; any value above zero counts as an active shift.
        long paidLeft = shift.remaining();
        LinearLayout accessCard = card();
        accessCard.addView(leadingLabel(R.drawable.vilka_launcher, "Доступ к смене", 16));
        // Headline priority: an active shift first, then an available trial, otherwise the
        // per-shift price.
        String price = paidLeft > 0 ? "Смена активна"
                : shift.canStartTrial() ? "Первая смена бесплатно" : "29 ₽ за смену";
        add(accessCard, QuoteView.text(this, price, 33, style.ink(), true), 5);
        // Remaining time is shown rounded up to whole hours
        String status = paidLeft > 0
                ? "Осталось " + ((paidLeft + 3_599_999) / 3_600_000) + " ч · откройте Яндекс Про"
                : shift.canStartTrial() ? "24 часа бесплатно. Затем можно оформить подписку."
                : ruStore.paymentConfigured()
                ? "Стартовое предложение 1 ₽ · далее 29 ₽ за 24 часа"
                : "Подписка пока недоступна в этой сборке";
        // Example of the status hour count: paidLeft 5 400 000 ms (1.5 h) gives (5 400 000 + 3 599
        // 999) / 3 600 000 = 2 h, while exactly 3 600 000 gives 1 h.
        add(accessCard, QuoteView.text(this, status, 13, style.soft(), false), 7);
        // The divider and action button appear only when there is something to do; otherwise the
        // card ends with the status text.
        if (paidLeft > 0 || shift.canStartTrial() || ruStore.paymentConfigured()) {
            divider(accessCard);
            if (paidLeft > 0) add(accessCard, button("Открыть Яндекс Про", true, this::openDriver), 10);
            else if (shift.canStartTrial()) {
                add(accessCard, button("Начать бесплатную смену", true, this::start), 10);
            } else {
                // While a payment is in progress the button is relabelled and disabled, and it
                // stays that way until a later redraw sees paymentInProgress return false.
                TextView pay = button(ruStore.paymentInProgress()
                        ? "Загрузка тарифа…" : "Оформить подписку", true, ruStore::subscribe);
                pay.setEnabled(!ruStore.paymentInProgress());
                add(accessCard, pay, 10);
            }
        }
        add(root, accessCard, 12);

        add(root, QuoteView.text(this, "Подготовка к смене", 17, style.ink(), true), 18);
        LinearLayout setup = card();
        LinearLayout cityRow = twoColumns();
        LinearLayout label = column();
        label.addView(QuoteView.text(this, "Город работы", 12, style.soft(), false));
        add(label, QuoteView.text(this, city == null ? "Выбрать город" : city.name(),
                21, style.ink(), true), 2);
        cityRow.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = QuoteView.text(this, "⌄", 18, style.soft(), true);
        chevron.setGravity(Gravity.CENTER);
        chevron.setBackground(QuoteView.round(this, style.background(), 9, 0));
        cityRow.addView(chevron, new LinearLayout.LayoutParams(QuoteView.dp(this, 32), QuoteView.dp(this, 32)));
        // The whole row, not only the chevron, opens the city chooser.
        cityRow.setOnClickListener(v -> chooseCity());
        QuoteView.pressFeedback(cityRow);
        setup.addView(cityRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        divider(setup);
        // The badge turns green only when ready. "Loading" shows for any busy job, including
        // import and demo, not only a map download.
        add(setup, statusRow("Офлайн-карта",
                ready ? "Скачана" : busy ? "Загрузка" : "Нужна загрузка", ready), 10);
        // One line follows the map row: progress while busy, a hint when ready, or a download
        // button when a city is chosen but not ready. With no city there is none.
        if (busy) {
            add(setup, QuoteView.text(this, progress, 13, style.soft(), false), 6);
        } else if (ready) {
            add(setup, QuoteView.text(this,
                    "Можно считать маршруты без интернета", 13, style.soft(), false), 6);
        } else if (city != null) {
            add(setup, button("Скачать карту", false, () -> prepare(city)), 8);
        }
        // Errors from any job appear here, inside the setup card.
        if (!error.isEmpty()) add(setup, QuoteView.text(this, error, 13, style.error(), true), 6);
        divider(setup);
        add(setup, statusRow("Доступ к заказам",
                access ? "Разрешён" : "Нужно разрешение", access), 10);
        // Without access a button explains the permission before it sends the user to system
        // settings.
        if (!access) add(setup, button("Разрешить доступ к заказам", false, this::explainAccess), 8);
        LinearLayout providers = twoColumns();
        providers.addView(leadingLabel(R.drawable.provider_go, "Яндекс Go", 23),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        providers.addView(leadingLabel(R.drawable.provider_fasten, "Fasten", 23),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add(setup, providers, 14);
        add(root, setup, 9);
        // The row opens the widget preview. A null status leaves out the third text line.
        add(root, row("Виджет заказа", widget.mode().label, null,
                () -> {
                    preview = true;
                    redraw();
                }), 12);
    }


    /**
     * Builds the profile screen below the header: a title row with the city name, the subscription
     * card, the theme toggle, a history placeholder, documents and review.
     */
    private void drawProfile(LinearLayout root) {
        LinearLayout top = twoColumns();
        top.addView(QuoteView.text(this, "Профиль", 26, style.ink(), true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        CityStore.City city = currentCity();
        if (city != null) {
            top.addView(QuoteView.text(this, city.name(), 13, style.soft(), false));
        }
        add(root, top, 15);

        LinearLayout subscriptionCard = card();
        subscriptionCard.addView(leadingLabel(R.drawable.vilka_launcher, "Подписка", 16));
        boolean active = shift.remaining() > 0;
        // subscribed tracks the subscription period separately from the running shift, and the
        // headline prefers it over active.
        boolean subscribed = shift.subscriptionRemaining() > 0;
        // A subscription is reported even when no shift is running at the moment.
        add(subscriptionCard, QuoteView.text(this,
                subscribed ? "Подписка активна"
                : active ? "Смена активна" : "Не подключена",
                31, style.ink(), true), 6);
        // Uses the same round-up-to-hours arithmetic as the home screen, but applies it only to
        // the running shift.
        String details = active
                ? "До конца смены " + ((shift.remaining() + 3_599_999) / 3_600_000) + " ч"
                : shift.canStartTrial()
                ? "Первую смену можно начать бесплатно на главной."
                : "29 ₽ за смену";
        add(subscriptionCard, QuoteView.text(this, details, 13, style.soft(), false), 6);
        // The auto-renew cancel button appears when a subscription is active or payment is
        // configured. The note that access lasts to the period's end appears only when subscribed.
        if (subscribed || ruStore.paymentConfigured()) {
            add(subscriptionCard, button(
                    "Отключить автопродление", false, ruStore::openSubscriptions), 10);
            if (subscribed) add(subscriptionCard, QuoteView.text(this,
                    "Оплаченный доступ сохранится до конца периода.",
                    12, style.soft(), false), 5);
        }
        add(root, subscriptionCard, 12);

        LinearLayout theme = card();
        theme.addView(QuoteView.text(this, "Тема оформления", 15, style.ink(), true));
        LinearLayout toggle = twoColumns();
        toggle.setPadding(QuoteView.dp(this, 3), QuoteView.dp(this, 3), QuoteView.dp(this, 3),
                QuoteView.dp(this, 3));
        toggle.setBackground(QuoteView.round(this, style.background(), 12, 0));
        // One equal-width segment per AppStyle.Mode. Choosing one stores it and calls recreate(),
        // so onCreate resolves the new style and theme. The profile tab survives through saved
        // state.
        for (AppStyle.Mode option : AppStyle.Mode.values()) {
            boolean selected = option == AppStyle.mode(this);
            TextView item = QuoteView.text(this, option.label, 13,
                    selected ? style.ink() : style.soft(), true);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(QuoteView.dp(this, 44));
            item.setSelected(selected);
            item.setBackground(QuoteView.round(this, selected ? style.paper() : 0, 9,
                    selected ? style.line() : 0));
            item.setOnClickListener(v -> {
                // Tapping the segment that is already selected does nothing, so the activity is
                // not recreated needlessly.
                if (selected) return;
                AppStyle.setMode(this, option);
                recreate();
            });
            QuoteView.pressFeedback(item);
            toggle.addView(item, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        add(theme, toggle, 9);
        add(root, theme, 12);

        add(root, QuoteView.text(this, "История заказов", 17, style.ink(), true), 18);
        LinearLayout empty = card();
        empty.addView(QuoteView.text(this,
                "История пока недоступна в этой сборке", 14, style.soft(), false));
        add(root, empty, 9);

        add(root, button("Документы и информация", false, this::showInfo), 12);

        add(root, button("Оставить отзыв", false, ruStore::review), 8);
    }


    private void showInfo() {
        String[] documents = {"Конфиденциальность", "Условия использования", "Картографические данные"};
        new AlertDialog.Builder(this)
                .setTitle("Документы и информация")
                .setItems(documents, (dialog, which) -> {
                    if (which == 2) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.openstreetmap.org/copyright")));
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return;
                    }
                    String text = which == 0
                            ? "Адреса и кадры карточки обрабатываются на телефоне. "
                            + "Если включён учёт спроса, передаются выбранный город "
                            + "и случайный код дня."
                            : "Приложение оценивает стоимость и время поездки. "
                            + "Итоговую сумму определяет сервис заказа. "
                            + "Метки в деморежиме тестовые.";
                    new AlertDialog.Builder(this)
                            .setTitle(which == 0 ? "Конфиденциальность" : "Условия использования")
                            .setMessage(text)
                            .setPositiveButton("Закрыть", null)
                            .show();
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Icon of size dp followed by a bold name. Icons larger than 18 dp get 13 sp text, others 12
     * sp: 23 gives 13 and 16 gives 12.
     */
    private LinearLayout leadingLabel(int drawable, String name, int size) {
        LinearLayout row = twoColumns();
        ImageView logo = new ImageView(this);
        logo.setImageResource(drawable);
        // A rounded background plus clipToOutline clips the bitmap's corners to a 5 dp radius.
        logo.setBackground(QuoteView.round(this, 0, 5, 0));
        logo.setClipToOutline(true);
        // The icon is decorative; the name text beside it carries the meaning.
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(QuoteView.dp(this, size),
                QuoteView.dp(this, size));
        image.setMarginEnd(QuoteView.dp(this, 5));
        row.addView(logo, image);
        row.addView(QuoteView.text(this, name, size > 18 ? 13 : 12, style.ink(), true));
        return row;
    }


    /**
     * Padded vertical container with a rounded paper background and a line-colored border, used
     * for every card.
     */
    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(QuoteView.dp(this, 14), QuoteView.dp(this, 13), QuoteView.dp(this, 14),
                QuoteView.dp(this, 13));
        layout.setBackground(QuoteView.round(this, style.paper(), 20, style.line()));
        return layout;
    }

    /**
     * A horizontal LinearLayout (the default orientation) with children centered vertically.
     * Callers give children weight 1 to split the width.
     */
    private LinearLayout twoColumns() {
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        return line;
    }

    /**
     * The name takes the remaining width and a padded badge sits at the end, green when ready.
     */
    private View statusRow(String name, String value, boolean ready) {
        LinearLayout row = twoColumns();
        row.addView(QuoteView.text(this, name, 14, style.ink(), true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = QuoteView.text(this, value, 11,
                ready ? style.green() : style.soft(), true);
        badge.setPadding(QuoteView.dp(this, 7), QuoteView.dp(this, 5), QuoteView.dp(this, 7),
                QuoteView.dp(this, 5));
        badge.setBackground(QuoteView.round(this, ready ? style.greenPaper() : style.background(), 6, 0));
        row.addView(badge);
        return row;
    }

    /**
     * A 1 dp line in the style's line color with 11 dp of space above it.
     */
    private void divider(LinearLayout root) {
        View line = new View(this);
        line.setBackgroundColor(style.line());
        add(root, line, 11, 1);
    }

    /**
     * Preview screen, top to bottom: back button, title, mode radio list, a 230 dp canvas with the
     * route drawing and a draggable badge, a hint, reset, and the demo button when available.
     */
    private void drawPreview(LinearLayout root) {
        add(root, button("‹ Главная", false, () -> {
            preview = false;
            redraw();
        }), 0);
        add(root, QuoteView.text(this, "Виджет заказа", 29, style.ink(), true), 19);
        FrameLayout canvas = new FrameLayout(this);
        canvas.setBackground(QuoteView.round(this, style.paper(), 24, style.line()));
        canvas.addView(new RouteDrawing(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Without a demo result a fixed sample Estimate with two ServiceRange entries is shown, so
        // the badge always has content.
        Pricing.Estimate example = demoQuote != null
                ? demoQuote
                : new Pricing.Estimate(620, 760, 6.4, 15, 4, 4,
                        false, false, List.of(
                                new Pricing.ServiceRange("go", 660, 760),
                                new Pricing.ServiceRange("fasten", 620, 700)));
        // The placement and the badge refer to each other. The placement is created first and
        // passed to QuoteView as its Drag, and its badge field is set straight after, before any
        // layout callback can call place().
        WidgetPreview placement = new WidgetPreview(canvas);
        QuoteView badge = new QuoteView(this, example, widget.mode(), placement);
        placement.badge = badge;
        canvas.addView(badge, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
        // Both listeners call place() again after any size change, because place() scales the
        // stored position by the current widths and heights.
        canvas.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> placement.place());
        badge.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> placement.place());
        RadioGroup mode = new RadioGroup(this);
        mode.setOrientation(RadioGroup.VERTICAL);
        for (WidgetSettings.Mode option : WidgetSettings.Mode.values()) {
            RadioButton radio = new RadioButton(this);
            // A generated id is needed so that RadioGroup.check can mark the stored mode as
            // selected.
            radio.setId(View.generateViewId());
            radio.setText(option.label + "\n" + option.description);
            radio.setTextColor(style.ink());
            radio.setTextSize(15);
            radio.setMinHeight(QuoteView.dp(this, 54));
            radio.setButtonTintList(ColorStateList.valueOf(style.green()));
            radio.setPadding(QuoteView.dp(this, 6), QuoteView.dp(this, 4), QuoteView.dp(this, 8),
                    QuoteView.dp(this, 4));
            mode.addView(radio);
            if (option == widget.mode()) mode.check(radio.getId());
            // A click saves the mode and updates the badge in place; no redraw is needed.
            radio.setOnClickListener(v -> {
                widget.setMode(option);
                badge.setMode(option);
            });
        }
        add(root, mode, 9);
        add(root, canvas, 12, 230);
        // The hint changes once an on-device demo result has replaced the sample.
        add(root, QuoteView.text(this, demoQuote == null
                ? "Перетащите виджет. «−» сворачивает его, нажатие на значок возвращает."
                : "Маршрут Ульяновска рассчитан на устройстве", 13, style.soft(), false), 10);
        add(root, button("Сбросить положение", false, () -> {
            // place() right after the reset moves the badge to the new stored position without a
            // redraw.
            widget.resetPosition();
            placement.place();
        }), 10);
        CityStore.City city = currentCity();
        // The demo button appears only for the city with id "ulyanovsk" and only once its offline
        // map is ready.
        if (city != null && city.id().equals("ulyanovsk") && store.ready(city)) {
            add(root, button(busy ? "Считаем…" : "Проверить офлайн на маршруте",
                    true, this::runDemo), 13);
        }
        if (!error.isEmpty()) add(root, QuoteView.text(this, error, 14, style.error(), true), 11);
    }

    /**
     * Guarded by busy and by a ready map. It calculates a fixed order on the worker thread with
     * OfflineQuote.calculate. Any exception leaves the result null, which sets the error text.
     * demoQuote is replaced even on failure, so the sample comes back.
     */
    private void runDemo() {
        if (busy) return;
        CityStore.City city = currentCity();
        if (city == null || !store.ready(city)) return;
        busy = true;
        error = "";
        redraw();
        io.execute(() -> {
            Pricing.Estimate result = null;
            try {
                result = OfflineQuote.calculate(store, city,
                        new Pricing.Order("улица Александра Невского, 2И",
                                "улица Пушкарёва, 74, подъезд 2",
                                "econom", "go", 1.0, 20, 8, 5));
            } catch (Exception ignored) {
            }
            // An effectively final copy is required so the UI-thread lambda can capture the
            // result.
            Pricing.Estimate finalResult = result;
            runOnUiThread(() -> {
                busy = false;
                demoQuote = finalResult;
                if (finalResult == null) {
                    error = "Маршрут примера пока не рассчитан";
                }
                redraw();
            });
        });
    }

    /**
     * Converts between the stored widget position and the badge's pixel translation. Position x
     * and y scale the free travel room, so with width 300 px, badge 100 px and an 8 px margin the
     * room is 184, and x 0.5 gives 8 + 92 = 100 px.
     */
    private final class WidgetPreview implements QuoteView.Drag {
        private final FrameLayout area;
        private QuoteView badge;
        private final int margin = QuoteView.dp(MainActivity.this, 8);

        WidgetPreview(FrameLayout area) { this.area = area; }

        /**
         * Free travel along one axis after both margins. It is clamped at 0 when the badge plus
         * margins do not fit, so the badge then stays at the margin.
         */
        private int room(int outer, int inner) {
            return Math.max(0, outer - inner - margin * 2);
        }

        void place() {
            WidgetSettings.Position value = widget.position();
            badge.setTranslationX(margin
                    + value.x() * room(area.getWidth(), badge.getWidth()));
            badge.setTranslationY(margin
                    + value.y() * room(area.getHeight(), badge.getHeight()));
        }

        /**
         * Each drag step is clamped to the range from margin to margin plus room, so the badge
         * cannot leave the canvas.
         */
        @Override
        public void move(int deltaX, int deltaY) {
            badge.setTranslationX(Math.max(margin, Math.min(margin + room(
                    area.getWidth(), badge.getWidth()),
                    badge.getTranslationX() + deltaX)));
            badge.setTranslationY(Math.max(margin, Math.min(margin + room(
                    area.getHeight(), badge.getHeight()),
                    badge.getTranslationY() + deltaY)));
        }

        /**
         * Stores the final translation as a fraction of the room. An axis with zero room keeps its
         * previous value, which avoids dividing by zero.
         */
        @Override
        public void finish() {
            int spaceX = room(area.getWidth(), badge.getWidth());
            int spaceY = room(area.getHeight(), badge.getHeight());
            WidgetSettings.Position current = widget.position();
            widget.setPosition(new WidgetSettings.Position(
                    spaceX == 0 ? current.x() : (badge.getTranslationX() - margin) / spaceX,
                    spaceY == 0 ? current.y() : (badge.getTranslationY() - margin) / spaceY));
        }

        @Override
        public void resize() { area.requestLayout(); }
    }

    /**
     * A catalog read failure is treated the same as having no city selected.
     */
    private CityStore.City currentCity() {
        try {
            return store.findCity(shift.cityId());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Shows a searchable city list sorted with a Russian collator, with an import-ZIP button.
     * visible and the adapter are filled in the same order, so a list index maps directly to a
     * city.
     */
    private void chooseCity() {
        if (busy) return;
        try {
            List<CityStore.City> all = store.cities();
            Collator collator = Collator.getInstance(QuoteView.RU);
            all.sort((left, right) -> collator.compare(left.name(), right.name()));
            // A separate list, so filtering can clear and refill it while all keeps the full
            // sorted catalog.
            List<CityStore.City> visible = new java.util.ArrayList<>(all);
            LinearLayout panel = column();
            panel.setPadding(QuoteView.dp(this, 16), 0, QuoteView.dp(this, 16), 0);
            EditText search = new EditText(this);
            search.setSingleLine(true);
            search.setHint("Найти город");
            panel.addView(search);

            ListView list = new ListView(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, new java.util.ArrayList<>());
            for (CityStore.City city : visible) adapter.add(city.name());
            list.setAdapter(adapter);
            panel.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, QuoteView.dp(this, 340)));

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Выберите город")
                    .setView(panel)
                    .setNeutralButton("Импорт ZIP", (picked, which) -> {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip");
                        startActivityForResult(intent, IMPORT);
                    })
                    .create();

            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence text, int a, int b, int c) {
                    // Query and names are both lowercased and ё is replaced by е, so either
                    // spelling matches. An empty query matches every city because contains("") is
                    // true.
                    String query = text.toString().toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
                    visible.clear();
                    adapter.clear();
                    for (CityStore.City city : all) {
                        String name = city.name().toLowerCase(Locale.ROOT).replace('ё', 'е');
                        if (name.contains(query)) {
                            visible.add(city);
                            adapter.add(city.name());
                        }
                    }
                }
                @Override public void afterTextChanged(Editable text) {}
            });
            list.setOnItemClickListener((parent, view, index, id) -> {
                // Valid because the adapter and visible are refilled together in the same order on
                // each text change.
                CityStore.City chosen = visible.get(index);
                dialog.dismiss();
                shift.selectCity(chosen.id());
                error = "";
                demoQuote = null;
                redraw();
                // Choosing a city whose map is not ready starts its download immediately. busy was
                // checked on entry to chooseCity, so prepare's own guard passes.
                if (!store.ready(chosen)) prepare(chosen);
            });
            // Keeps the keyboard hidden when the dialog opens, so the list stays visible until the
            // user taps the search field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
        } catch (IOException missingCatalog) {
            error = "Каталог городов недоступен";
            redraw();
        }
    }

    /**
     * Handles the picked ZIP: it is imported on the worker thread, and on success the city is
     * selected and its map prepared. Cancelling or a missing URI changes nothing.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != IMPORT || result != RESULT_OK || data == null
                || data.getData() == null) return;
        busy = true;
        error = "";
        progress = "Подготовка пакета";
        redraw();
        io.execute(() -> {
            CityStore.City imported = null;
            String failure = null;
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                // openInputStream can return null, and that case goes through the same IOException
                // path as a read failure.
                if (input == null) throw new IOException("Файл недоступен");
                imported = store.importCity(input);
            } catch (IOException rejected) {
                failure = rejected.getMessage();
            }
            CityStore.City selected = imported;
            String message = failure;
            runOnUiThread(() -> {
                busy = false;
                if (selected == null) {
                    // A failure without a message falls back to a generic error text.
                    error = message == null ? "Не удалось прочитать пакет" : message;
                    redraw();
                    return;
                }
                // busy was cleared at the top of this callback, so prepare's busy check does not
                // reject this call.
                shift.selectCity(selected.id());
                prepare(selected);
            });
        });
    }

    /**
     * Downloads the city's map on the worker thread. Each status string is posted to the UI thread
     * and redrawn. A failure stores its message or a fallback text, and success leaves error
     * empty.
     */
    private void prepare(CityStore.City city) {
        if (busy) return;
        busy = true;
        progress = "Подготовка офлайн-карты";
        error = "";
        redraw();
        io.execute(() -> {
            String failure = null;
            try {
                store.download(city, status -> runOnUiThread(() -> {
                    progress = status;
                    redraw();
                }));
            } catch (Exception rejected) {
                failure = rejected.getMessage() == null
                        ? "Повторите загрузку дорог" : rejected.getMessage();
            }
            String message = failure;
            runOnUiThread(() -> {
                busy = false;
                error = message == null ? "" : message;
                redraw();
            });
        });
    }

    /**
     * Looks through every enabled accessibility service of any feedback type. It matches either
     * the flattened OrderService component name or any service from this package.
     */
    private boolean accessEnabled() {
        AccessibilityManager manager = getSystemService(AccessibilityManager.class);
        if (manager == null) return false;
        String expected = new ComponentName(this, OrderService.class).flattenToString();
        for (AccessibilityServiceInfo service : manager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (expected.equals(service.getId())
                    || getPackageName().equals(service.getResolveInfo().serviceInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while a job is busy. Otherwise it explains the access and offers to open the
     * system accessibility settings; onResume then redraws with the new state.
     */
    private void explainAccess() {
        if (busy) return;
        new AlertDialog.Builder(this)
                .setTitle("Доступ к карточке Яндекс Про")
                .setMessage("Вилка читает видимые адреса, тариф и надбавку во время активной смены. "
                        + "Адреса остаются на телефоне. Доступ можно отключить в настройках Android.")
                .setPositiveButton("Открыть настройки",
                        (dialog, which) -> startActivity(
                                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .setNegativeButton("Позже", null)
                .show();
    }

    /**
     * Checks the preconditions in order: a chosen city, a ready map, order access, and only then
     * startTrial. The first one missing opens its own flow and stops. The screen is redrawn only
     * when startTrial returns true.
     */
    private void start() {
        if (busy) return;
        CityStore.City city = currentCity();
        if (city == null) {
            chooseCity();
            return;
        }
        if (!store.ready(city)) {
            prepare(city);
            return;
        }
        if (!accessEnabled()) {
            explainAccess();
            return;
        }
        if (shift.startTrial()) {
            error = "";
            redraw();
        }
    }

    /**
     * A launcher intent limited to Pricing.DRIVER_PACKAGE; if that app is not installed, an error
     * line is shown.
     */
    private void openDriver() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Pricing.DRIVER_PACKAGE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            error = "Откройте Яндекс Про на телефоне";
            redraw();
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Tappable card with a small title, a bold value with a chevron, and an optional status line.
     */
    private View row(String title, String detail, String status, Runnable action) {
        LinearLayout row = column();
        row.setPadding(QuoteView.dp(this, 15), QuoteView.dp(this, 12), QuoteView.dp(this, 14),
                QuoteView.dp(this, 12));
        row.setBackground(QuoteView.round(this, style.paper(), 17, style.line()));
        row.addView(QuoteView.text(this, title, 12, style.soft(), false));
        LinearLayout value = new LinearLayout(this);
        value.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = QuoteView.text(this, detail, 17, style.ink(), true);
        value.addView(name, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        value.addView(QuoteView.text(this, "›", 22, style.soft(), true));
        add(row, value, 4);
        if (status != null) add(row, QuoteView.text(this, status, 12, style.soft(), false), 4);
        row.setOnClickListener(v -> action.run());
        QuoteView.pressFeedback(row);
        return row;
    }

    private TextView button(String label, boolean primary, Runnable action) {
        return style.button(this, label, primary, action);
    }

    private void add(LinearLayout root, View view, int top) {
        add(root, view, top, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Negative heights such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass through unchanged, and
     * other values are taken as dp: 230 becomes dp(230). The width is always MATCH_PARENT.
     */
    private void add(LinearLayout root, View view, int top, int height) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height < 0 ? height : QuoteView.dp(this, height));
        layout.topMargin = QuoteView.dp(this, top);
        root.addView(view, layout);
    }

    /**
     * Decorative map backdrop for the preview: a rounded fill, slanted street lines clipped to the
     * corners, and a route with a start dot and a ring at the end.
     */
    private static final class RouteDrawing extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final AppStyle style;
        RouteDrawing(android.content.Context context) {
            super(context);
            style = AppStyle.resolve(context);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth();
            float h = getHeight();
            // The fill and line colors change with the style's dark flag.
            p.setColor(style.dark() ? 0xff242a30 : 0xfff0eee5);
            p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(0, 0, w, h, QuoteView.dp(getContext(), 23),
                    QuoteView.dp(getContext(), 23), p);
            p.setColor(style.dark() ? 0xff3c454b : 0xffd8dbcf);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(QuoteView.dp(getContext(), 1.6f));
            // save, clipPath and restore keep the street lines inside the rounded corners and
            // remove the clip before the next draw.
            c.save();
            android.graphics.Path clip = new android.graphics.Path();
            clip.addRoundRect(0, 0, w, h, QuoteView.dp(getContext(), 23),
                    QuoteView.dp(getContext(), 23), android.graphics.Path.Direction.CW);
            c.clipPath(clip);
            // Nine slanted lines. Starting offsets from -2w/6 make them cover the left edge; for
            // example i = 0 starts at x = -w/3 and ends at x = -w/3 + 0.4w at the bottom.
            for (int i = 0; i < 9; i++) {
                float x = (i - 2) * w / 6f;
                c.drawLine(x, 0, x + w * .4f, h, p);
            }
            // Six lines, each falling one sixth of the height from left to right, crossing the
            // slanted ones into a grid.
            for (int i = 1; i < 7; i++) {
                c.drawLine(0, h * i / 6f, w, h * (i - 1) / 6f, p);
            }
            // All route points are fractions of the view size, so the route scales with the
            // canvas.
            android.graphics.Path route = new android.graphics.Path();
            route.moveTo(w * .13f, h * .76f);
            route.lineTo(w * .29f, h * .52f);
            route.quadTo(w * .35f, h * .40f, w * .44f, h * .49f);
            route.lineTo(w * .57f, h * .62f);
            route.quadTo(w * .64f, h * .69f, w * .72f, h * .58f);
            route.lineTo(w * .86f, h * .26f);
            p.setColor(style.route());
            p.setStrokeWidth(QuoteView.dp(getContext(), 4.5f));
            p.setStrokeCap(Paint.Cap.ROUND);
            c.drawPath(route, p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(w * .13f, h * .76f, QuoteView.dp(getContext(), 6), p);
            c.drawCircle(w * .86f, h * .26f, QuoteView.dp(getContext(), 7), p);
            // A small paper-colored circle drawn over the end dot turns it into a ring.
            p.setColor(style.paper());
            c.drawCircle(w * .86f, h * .26f, QuoteView.dp(getContext(), 3), p);
            c.restore();
        }
    }
}
