package ru.quavoria.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * The app's palette, theme choice and shared chrome: header, buttons and the bottom tab bar.
 */
final class AppStyle {
    enum Mode {
        SYSTEM("Как в системе"), LIGHT("Светлая"), DARK("Тёмная");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    enum Tab { HOME, MAP, PROFILE }

    private static final String[] TAB_LABELS = {"Главная", "Карта", "Профиль"};
    private final boolean dark;

    private AppStyle(boolean dark) {
        this.dark = dark;
    }

    static AppStyle resolve(Context context) {
        Mode mode = mode(context);
        // "System" follows the configuration's night mode.
        boolean night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return new AppStyle(mode == Mode.DARK || mode == Mode.SYSTEM && night);
    }

    static Mode mode(Context context) {
        String stored = context.getSharedPreferences("style", Context.MODE_PRIVATE)
                .getString("mode", Mode.SYSTEM.name());
        for (Mode mode : Mode.values()) if (mode.name().equals(stored)) return mode;
        return Mode.SYSTEM;
    }

    static void setMode(Context context, Mode mode) {
        context.getSharedPreferences("style", Context.MODE_PRIVATE).edit()
                .putString("mode", mode.name()).apply();
    }

    boolean dark() { return dark; }
    int ink() { return dark ? 0xFFF2F4F0 : 0xFF1B2320; }
    int soft() { return dark ? 0xFFA3ADA7 : 0xFF5C6862; }
    int paper() { return dark ? 0xFF1F262B : 0xFFFFFFFF; }
    int line() { return dark ? 0xFF343E44 : 0xFFDDE2DC; }
    int background() { return dark ? 0xFF161B1F : 0xFFF2F4F0; }
    int green() { return dark ? 0xFF9BDA5A : 0xFF2E7D32; }
    int greenPaper() { return dark ? 0xFF26381F : 0xFFE2F2DA; }
    int error() { return dark ? 0xFFFF8A7A : 0xFFC62828; }
    int route() { return dark ? 0xFF5AAEFF : 0xFF1565C0; }

    int androidTheme() {
        return dark ? R.style.AppTheme : R.style.VilkaLightTheme;
    }

    /**
     * Shows page above the bottom tab bar. A tap on a tab other than current goes to listener.
     */
    void mount(Activity activity, LinearLayout page, Tab current, Consumer<Tab> listener) {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(background());
        screen.addView(page, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(paper());
        for (Tab tab : Tab.values()) {
            boolean selected = tab == current;
            TextView item = QuoteView.text(activity, TAB_LABELS[tab.ordinal()], 13,
                    selected ? green() : soft(), selected);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(QuoteView.dp(activity, 56));
            item.setSelected(selected);
            item.setOnClickListener(v -> {
                if (!selected) listener.accept(tab);
            });
            bar.addView(item, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        screen.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
    }

    /** The app's mark and name. */
    View header(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.vilka_launcher);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                QuoteView.dp(context, 30), QuoteView.dp(context, 30));
        size.setMarginEnd(QuoteView.dp(context, 9));
        row.addView(mark, size);
        row.addView(QuoteView.text(context, context.getString(R.string.app_name), 22, ink(), true));
        return row;
    }

    /** A screen title with an optional detail line under it. */
    View header(Context context, String title, String detail) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(QuoteView.text(context, title, 22, ink(), true));
        if (detail != null) column.addView(QuoteView.text(context, detail, 12, soft(), false));
        return column;
    }

    TextView button(Context context, String label, boolean primary, Runnable action) {
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        TextView view = QuoteView.text(context, label, 15, 0, true);
        view.setTextColor(new ColorStateList(states, new int[]{soft(), primary ? paper() : ink()}));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(QuoteView.dp(context, 48));
        view.setPadding(QuoteView.dp(context, 14), QuoteView.dp(context, 10),
                QuoteView.dp(context, 14), QuoteView.dp(context, 10));
        GradientDrawable shape = QuoteView.round(context, 0, 14, primary ? 0 : line());
        shape.setColor(new ColorStateList(states,
                new int[]{line(), primary ? green() : paper()}));
        view.setBackground(shape);
        view.setOnClickListener(v -> action.run());
        QuoteView.pressFeedback(view);
        return view;
    }
}
