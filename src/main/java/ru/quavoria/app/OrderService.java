package ru.quavoria.app;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the driver app's order card during an active shift and floats the offline quote over it.
 */
public final class OrderService extends AccessibilityService {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CityStore store;
    private ShiftState shift;
    /** Held in a field because SharedPreferences keeps its listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (data, key) -> {
        if ("city".equals(key) || shift.remaining() <= 0) drop();
    };
    private WidgetSettings widget;
    private ScreenText text;
    private WindowManager windows;
    /** The order being computed or shown; null when there is none. */
    private Pricing.Order current;
    private QuoteView overlay;
    private WindowManager.LayoutParams layout;

    @Override
    protected void onServiceConnected() {
        store = new CityStore(this);
        shift = new ShiftState(this);
        widget = new WidgetSettings(this);
        windows = getSystemService(WindowManager.class);
        text = new ScreenText(this);
        shift.listen(changed);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (shift == null || !Pricing.DRIVER_PACKAGE.equals(String.valueOf(event.getPackageName()))) return;
        if (shift.remaining() <= 0) {
            drop();
            return;
        }
        List<String> lines = new ArrayList<>();
        int[] controls = {0, Integer.MAX_VALUE};
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) read(root, lines, controls);
        // Both controls must be there to count as an order card's.
        boolean found = controls[0] == 2;
        Pricing.Order order = Pricing.parse(lines, found);
        if (order != null) show(order);
        // The card is drawn without text nodes: its text is read from a screenshot.
        else if (found && text.available()) screenshot(controls[1]);
        else drop();
    }

    /** Collects texts in order; controls holds the number of Принять/Пропустить controls and their top. */
    private static void read(AccessibilityNodeInfo node, List<String> lines, int[] controls) {
        CharSequence value = node.getText() != null ? node.getText() : node.getContentDescription();
        if (value != null) {
            String line = value.toString().trim();
            lines.add(line);
            if (line.equalsIgnoreCase("Принять") || line.equalsIgnoreCase("Пропустить")) {
                Rect bounds = new Rect();
                node.getBoundsInScreen(bounds);
                controls[0]++;
                controls[1] = Math.min(controls[1], bounds.top);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) read(child, lines, controls);
        }
    }

    private void screenshot(int controlTop) {
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                // A hardware bitmap cannot be drawn on ScreenText's software canvas, so it is copied.
                Bitmap shot = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
                Bitmap copy = shot == null ? null : shot.copy(Bitmap.Config.ARGB_8888, false);
                result.getHardwareBuffer().close();
                if (copy == null) return;
                text.recognize(copy, controlTop, recognised -> {
                    Pricing.Order order = Pricing.parse(Arrays.asList(recognised.split("\\R")), true);
                    if (order != null && shift.remaining() > 0) show(order);
                });
            }

            @Override
            public void onFailure(int error) {}
        });
    }

    private void show(Pricing.Order order) {
        // The same card fires many events; its order is computed once.
        if (order.equals(current)) return;
        drop();
        current = order;
        String cityId = shift.cityId();
        io.execute(() -> {
            Pricing.Estimate estimate = null;
            try {
                CityStore.City city = store.findCity(cityId);
                if (city != null) estimate = OfflineQuote.calculate(store, city, order);
            } catch (Exception ignored) {
            }
            Pricing.Estimate result = estimate;
            main.post(() -> {
                // The card may have gone or changed while the route was computed.
                if (result != null && order.equals(current) && overlay == null) attach(result);
            });
        });
    }

    private void attach(Pricing.Estimate estimate) {
        layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        Overlay placement = new Overlay();
        overlay = new QuoteView(this, estimate, widget.mode(), placement);
        // Re-placed only when its size changes, so the stored fractions map onto the new room.
        overlay.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> { if (c - a != g - e || d - b != h - f) placement.place(); });
        placement.place();
        windows.addView(overlay, layout);
    }

    private void drop() {
        current = null;
        if (overlay != null) windows.removeView(overlay);
        overlay = null;
    }

    @Override
    public void onInterrupt() {
        drop();
    }

    @Override
    public void onDestroy() {
        if (shift != null) {
            drop();
            text.close();
            shift.unlisten(changed);
        }
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Keeps the overlay's position as fractions of the free room on the screen, as the widget
     * preview does for its badge.
     */
    private final class Overlay implements QuoteView.Drag {
        private final int margin = QuoteView.dp(OrderService.this, 8);

        private int room(int outer, int inner) {
            return Math.max(0, outer - inner - margin * 2);
        }

        private Rect screen() {
            return windows.getCurrentWindowMetrics().getBounds();
        }

        void place() {
            WidgetSettings.Position value = widget.position();
            Rect screen = screen();
            update(Math.round(margin + value.x() * room(screen.width(), overlay.getWidth())),
                    Math.round(margin + value.y() * room(screen.height(), overlay.getHeight())));
        }

        private void update(int x, int y) {
            // Moving the window lays it out again; only a real change is applied, so this ends.
            if (layout.x == x && layout.y == y) return;
            layout.x = x;
            layout.y = y;
            if (overlay.isAttachedToWindow()) windows.updateViewLayout(overlay, layout);
        }

        @Override
        public void move(int dx, int dy) {
            Rect screen = screen();
            update(Math.max(margin, Math.min(margin + room(screen.width(), overlay.getWidth()), layout.x + dx)),
                    Math.max(margin, Math.min(margin + room(screen.height(), overlay.getHeight()), layout.y + dy)));
        }

        @Override
        public void finish() {
            Rect screen = screen();
            int spaceX = room(screen.width(), overlay.getWidth());
            int spaceY = room(screen.height(), overlay.getHeight());
            WidgetSettings.Position current = widget.position();
            widget.setPosition(new WidgetSettings.Position(
                    spaceX == 0 ? current.x() : (float) (layout.x - margin) / spaceX,
                    spaceY == 0 ? current.y() : (float) (layout.y - margin) / spaceY));
        }

        @Override
        public void resize() {
            overlay.requestLayout();
        }
    }
}
