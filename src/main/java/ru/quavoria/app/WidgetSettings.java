/*
 * Keeps the widget's display mode and screen position in the widget preferences, falling back to
 * defaults for anything not stored.
 */
package ru.quavoria.app;

import android.content.Context;
import android.content.SharedPreferences;

/** User-visible widget preferences. */
final class WidgetSettings {
    private final SharedPreferences preferences;

    WidgetSettings(Context context) {
        preferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    Mode mode() {
        // The mode is stored as a compact flag, and an absent flag means DETAILED.
        return preferences.getBoolean("compact", false) ? Mode.COMPACT : Mode.DETAILED;
    }

    void setMode(Mode mode) {
        preferences.edit().putBoolean("compact", mode == Mode.COMPACT).apply();
    }

    Position position() {
        // Each coordinate falls back on its own, so a store holding only x still uses the default
        // y.
        return new Position(preferences.getFloat("x", Position.DEFAULT.x()),
                preferences.getFloat("y", Position.DEFAULT.y()));
    }

    void setPosition(Position position) {
        preferences.edit().putFloat("x", position.x()).putFloat("y", position.y()).apply();
    }

    void resetPosition() {
        // Removing both keys makes position() return DEFAULT again.
        preferences.edit().remove("x").remove("y").apply();
    }

    enum Mode {
        /**
         * label and description are the text shown when choosing a mode.
         */
        DETAILED("Подробный", "Цена, маршрут и разбивка по сервисам"),
        COMPACT("Компактный", "Цена и время поездки");

        final String label;
        final String description;

        Mode(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }

    record Position(float x, float y) {
        static final Position DEFAULT = new Position(1.00f, .19f);
    }
}
