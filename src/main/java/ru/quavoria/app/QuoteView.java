/*
 * Shows a floating, draggable card with a fare estimate in one of three layouts: a collapsed tile
 * showing only a logo, a compact price-and-minutes summary, or a full breakdown with one row per
 * service and notes on pickup, skip penalty and rates. The constructor and each state change go
 * through render, which discards every child view and rebuilds the card from the estimate, the
 * mode and the collapsed flag. After a state change, setMode and toggle call drag.resize so the
 * host can resize its window. Touches on the card go to trackTouch, which turns movement past the
 * touch slop into incremental drag.move offsets and lets a tap expand the collapsed tile. The
 * static helpers for text, rounded shapes, dp conversion, press feedback and reveal animation can
 * be used elsewhere in the package.
 */
package ru.quavoria.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class QuoteView extends LinearLayout {
    /**
     * Host callbacks: move gets raw screen-pixel deltas since the last reported move, finish ends
     * a drag gesture, and resize follows a content rebuild.
     */
    interface Drag {
        void move(int dx, int dy);
        void finish();
        void resize();
    }

    /**
     * The km value is formatted with this locale, so the decimal separator is a comma, as in "5,2
     * км".
     */
    static final Locale RU = Locale.forLanguageTag("ru-RU");
    private final Pricing.Estimate estimate;
    private final Drag drag;
    private final AppStyle style;
    private final int touchSlop;
    private WidgetSettings.Mode mode;
    /**
     * Last raw screen position of the touch, moved forward on each forwarded move so deltas stay
     * incremental.
     */
    private int touchX, touchY;
    private boolean collapsed;
    private boolean dragging;

    QuoteView(Context c, Pricing.Estimate estimate, WidgetSettings.Mode mode,
              Drag drag) {
        super(c);
        this.estimate = estimate;
        this.mode = mode;
        this.drag = drag;
        style = AppStyle.resolve(c);
        touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
        setOrientation(VERTICAL);
        setElevation(dp(c, 4));
        setOnTouchListener(this::trackTouch);
        render();
    }

    void setMode(WidgetSettings.Mode mode) {
        this.mode = mode;
        // Resets the collapsed flag, so changing the mode always shows expanded content.
        collapsed = false;
        render();
        drag.resize();
    }

    private void toggle() {
        collapsed = !collapsed;
        render();
        drag.resize();
    }

    private void render() {
        Context c = getContext();
        // render rebuilds from scratch; without clearing, each call would add a second set of
        // views.
        removeAllViews();
        // The whole card is clickable only while collapsed; the click arrives through performClick
        // in trackTouch, because the touch listener consumes every event it handles.
        setOnClickListener(collapsed ? v -> toggle() : null);
        setClickable(collapsed);
        setFocusable(collapsed);
        setContentDescription(collapsed
                ? "Развернуть оценку заказа" : null);
        setClipToOutline(collapsed);
        // round skips the stroke when it gets 0, so the collapsed tile is a fixed lime shape with
        // radius 24 and no border.
        setBackground(round(c, collapsed ? 0xFFE3F59C : style.paper(),
                collapsed ? 24 : 18, collapsed ? 0 : style.line()));
        if (collapsed) {
            setPadding(0, 0, 0, 0);
            setGravity(Gravity.CENTER);
            ImageView mark = new ImageView(c);
            mark.setImageResource(R.drawable.vilka_launcher);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(mark, new LayoutParams(dp(c, 48), dp(c, 48)));
            return;
        }
        boolean compact = mode == WidgetSettings.Mode.COMPACT;
        setGravity(Gravity.NO_GRAVITY);
        setPadding(dp(c, 14), dp(c, compact ? 6 : 9), dp(c, 7),
                dp(c, compact ? 6 : 12));
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout prices = new LinearLayout(c);
        prices.setOrientation(VERTICAL);
        // For example, lower 300 and upper 450 give "≈ 300–450 ₽".
        TextView price = text(c, "≈ " + estimate.lower() + "–"
                + estimate.upper() + " ₽", compact ? 21 : 26, style.ink(),
                true);
        price.setContentDescription("Оценка стоимости от " + estimate.lower()
                + " до " + estimate.upper() + " рублей");
        prices.addView(price);
        // Compact shows "≈ 12 мин"; the full layout formats km 5.24 and 12 minutes as "5,2 км ·
        // около 12 мин".
        prices.addView(text(c, compact ? "≈ " + estimate.minutes() + " мин"
                        : String.format(RU, "%.1f км · около %d мин",
                        estimate.km(), estimate.minutes()),
                compact ? 12 : 14, style.ink(), !compact));
        top.addView(prices);

        // If style.background() returns 0, control adds no inset background.
        TextView fold = control("−", style.ink(), style.background());
        fold.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_YES);
        fold.setContentDescription("Свернуть оценку заказа");
        fold.setOnClickListener(v -> toggle());
        // Must come after control sets the background, because pressFeedback wraps the existing
        // background in the ripple.
        pressFeedback(fold);
        // 48dp square keeps the minus sign at a usable touch-target size.
        LayoutParams fp = new LayoutParams(dp(c, 48), dp(c, 48));
        fp.setMarginStart(dp(c, 6));
        top.addView(fold, fp);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // The compact layout ends after the top row; the only extra line is the old-rates note.
        if (compact) {
            if (estimate.oldRates())
                addView(text(c, "Старые ставки", 11, style.soft(),
                        false));
            return;
        }

        for (Pricing.ServiceRange service : estimate.services()) {
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Only the exact provider "go" gets the first logo and label; any other value gets the
            // second pair.
            boolean go = service.provider().equals("go");
            ImageView logo = new ImageView(c);
            logo.setImageResource(go ? R.drawable.provider_go
                    : R.drawable.provider_fasten);
            logo.setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(logo, new LayoutParams(dp(c, 18), dp(c, 18)));
            TextView name = text(c, go ? "Яндекс Go" : "Fasten", 12,
                    style.ink(), true);
            // Weight 1 lets the name take the spare width, which pushes the price range to the
            // right edge.
            LayoutParams np = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            np.setMarginStart(dp(c, 6));
            np.setMarginEnd(dp(c, 10));
            row.addView(name, np);
            row.addView(text(c, service.lower() + "–"
                    + service.upper() + " ₽", 12, style.ink(), true));
            LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(c, 5);
            rp.setMarginEnd(dp(c, 7));
            addView(row, rp);
        }
        // Pickup 5 with penalty 40 gives "Подача 5 мин · пропуск −40"; penalty alone gives
        // "пропуск −40", with no separator.
        if (estimate.pickupMinutes() > 0 || estimate.skipPenalty() > 0) {
            String extra = "";
            if (estimate.pickupMinutes() > 0)
                extra += "Подача " + estimate.pickupMinutes() + " мин";
            if (estimate.skipPenalty() > 0)
                extra += (extra.isEmpty() ? "" : " · ")
                        + "пропуск −" + estimate.skipPenalty();
            LayoutParams ep = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            ep.topMargin = dp(c, 7);
            addView(text(c, extra, 12, style.soft(), false),
                    ep);
        }
        if (estimate.limited())
            addView(text(c, "Оценка по доступному тарифу", 11,
                    style.soft(), false));
        addView(text(c, estimate.oldRates()
                        ? "Старые ставки · без живых пробок"
                        : "Без живых пробок", 11,
                style.soft(), false));
    }

    private TextView control(String label, int ink, int background) {
        Context c = getContext();
        TextView view = text(c, label, 22, ink, true);
        view.setGravity(Gravity.CENTER);
        view.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A background of 0 means the control is plain text with no shape.
        if (background != 0) {
            view.setBackground(new InsetDrawable(round(c, background, 14, 0),
                    dp(c, 6)));
        }
        return view;
    }

    private boolean trackTouch(View v, MotionEvent event) {
        int x = Math.round(event.getRawX());
        int y = Math.round(event.getRawY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent layouts from intercepting the gesture, so every move reaches this
                // listener.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchX = x;
                touchY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = x - touchX;
                int dy = y - touchY;
                // The slop check applies only until a drag starts, and after that every move is
                // forwarded. With a slop of 16, a 10px move is ignored. A later 20px move starts
                // the drag with dx 20, which includes the distance already travelled.
                if (dragging || Math.max(Math.abs(dx), Math.abs(dy))
                        > touchSlop) {
                    dragging = true;
                    drag.move(dx, dy);
                    touchX = x;
                    touchY = y;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag ends with finish and never counts as a click. A cancel never clicks. A
                // plain tap expands the card only while it is collapsed.
                if (dragging)
                    drag.finish();
                else if (collapsed
                        && event.getActionMasked() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
    }

    static TextView text(Context c, String value, float size, int ink,
                         boolean medium) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setIncludeFontPadding(false);
        // Adds 2dp of extra spacing to each line, with no multiplier.
        view.setLineSpacing(dp(c, 2), 1f);
        if (medium)
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    static GradientDrawable round(Context c, int color, int radius,
                                  int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(c, radius));
        if (stroke != 0)
            shape.setStroke(dp(c, 1), stroke);
        return shape;
    }

    static int dp(Context c, float value) {
        // Math.round rounds the scaled value, so at density 2.75, 14dp becomes 38.5 and then 39px.
        return Math.round(c.getResources().getDisplayMetrics().density * value);
    }

    static void pressFeedback(View button) {
        // Translucent ripple drawn over the button's current background; the ripple has no mask.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x46667D67), button.getBackground(), null));
        StateListAnimator motion = new StateListAnimator();
        // Shrinks to 97.6% in 85ms while the button is pressed and enabled; the empty state set
        // matches every other state, which scales it back to full size in 145ms.
        motion.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, scale(button, 0.976f, 85));
        motion.addState(new int[0], scale(button, 1f, 145));
        button.setStateListAnimator(motion);
    }

    private static ObjectAnimator scale(View button, float value, long ms) {
        ObjectAnimator motion = ObjectAnimator.ofPropertyValuesHolder(button,
                PropertyValuesHolder.ofFloat(View.SCALE_X, value),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, value));
        motion.setDuration(ms);
        return motion;
    }

    static void reveal(View body) {
        // Skipped when system animations are turned off, which leaves the view at its normal
        // position and alpha.
        if (!ValueAnimator.areAnimatorsEnabled())
            return;
        // Starts 7dp lower at half opacity, then slides up and fades in over 195ms.
        body.setTranslationY(dp(body.getContext(), 7));
        body.setAlpha(0.5f);
        body.animate().translationY(0).alpha(1)
                .setDuration(195).start();
    }
}
