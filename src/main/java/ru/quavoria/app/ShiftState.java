/*
 * Tracks a 24-hour trial and a server-confirmed subscription for this device, both kept in the
 * shift preferences along with the chosen city. Each record stores a salted SHA-256 hash of the
 * Android ID and counts only when it matches the current device; with no ID, nothing can start and
 * nothing remains. Time left is measured against both the wall clock and elapsedRealtime, so
 * setting the clock back does not add time.
 */
package ru.quavoria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Device-bound duration state for shift access. */
final class ShiftState {
    static final long LENGTH = 24L * 60L * 60L * 1_000L;
    private final SharedPreferences data;
    private final String device;

    ShiftState(Context context) {
        data = context.getSharedPreferences("shift", Context.MODE_PRIVATE);
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null device makes both trial and subscription report zero and blocks starting a trial.
        device = id == null || id.isEmpty() ? null : digest(id);
    }

    String cityId() {
        return data.getString("city", "");
    }

    void selectCity(String id) {
        data.edit().putString("city", id).apply();
    }

    boolean canStartTrial() {
        // A trial can start only once per preference store, whatever device wrote it.
        return device != null && !data.contains("trial_device");
    }

    void listen(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        data.registerOnSharedPreferenceChangeListener(listener);
    }

    void unlisten(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        data.unregisterOnSharedPreferenceChangeListener(listener);
    }

    long remaining() {
        return Math.max(trialRemaining(), subscriptionRemaining());
    }

    long subscriptionRemaining() {
        // Now is taken as the later of the wall clock and the verification time plus the uptime
        // since then. For example, verified at wall 1000 and uptime 500, a clock set back to 800
        // at uptime 700 still gives 1200. After a reboot the uptime difference goes negative and
        // is clamped to 0.
        if (device == null || !device.equals(data.getString("subscription_device", ""))) return 0L;
        long wallNow = System.currentTimeMillis();
        long verifiedWall = data.getLong("subscription_wall", 0L);
        long uptimeSinceVerification = Math.max(0L,
                SystemClock.elapsedRealtime() - data.getLong("subscription_uptime", 0L));
        long effectiveNow = Math.max(wallNow, verifiedWall + uptimeSinceVerification);
        return Math.max(0L, data.getLong("subscription_until", 0L) - effectiveNow);
    }

    void verifySubscriptionUntil(long serverUntil) {
        if (device == null) return;
        // An expiry already in the past clears every subscription key instead of storing it.
        if (serverUntil <= System.currentTimeMillis()) {
            data.edit().remove("subscription_device").remove("subscription_until")
                    .remove("subscription_wall").remove("subscription_uptime").apply();
            return;
        }
        data.edit().putString("subscription_device", device)
                .putLong("subscription_until", serverUntil)
                .putLong("subscription_wall", System.currentTimeMillis())
                .putLong("subscription_uptime", SystemClock.elapsedRealtime()).apply();
    }

    private long trialRemaining() {
        if (device == null || !device.equals(data.getString("trial_device", ""))) return 0L;
        long wallStart = data.getLong("start_wall", 0L);
        long uptimeStart = data.getLong("start_uptime", 0L);
        long wallElapsed = System.currentTimeMillis() - wallStart;
        // A wall clock earlier than the start ends the trial.
        if (wallElapsed < 0L) return 0L;
        long uptimeElapsed = SystemClock.elapsedRealtime() - uptimeStart;
        // The larger elapsed time counts: 10 hours by wall clock and 3 by uptime leaves 14 hours.
        // After a reboot the uptime difference is negative and the wall clock decides.
        long elapsed = Math.max(wallElapsed, uptimeElapsed);
        return Math.max(0L, LENGTH - elapsed);
    }

    /**
     * Synchronized, with commit, so that for calls on this instance the check and the write happen
     * together, and the result reports whether the write was saved.
     */
    synchronized boolean startTrial() {
        return canStartTrial() && data.edit()
                .putString("trial_device", device)
                .putLong("start_wall", System.currentTimeMillis())
                .putLong("start_uptime", SystemClock.elapsedRealtime()).commit();
    }

    private static String digest(String value) {
        try {
            // The fixed prefix salts the hash, and the 32-byte result becomes 64 lowercase hex
            // digits, high nibble first.
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(("ru.quavoria.app/shift/" + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(bytes.length * 2);
            for (byte part : bytes) {
                text.append(Character.forDigit((part >>> 4) & 0xF, 16))
                        .append(Character.forDigit(part & 0xF, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException shouldNotHappen) {
            throw new IllegalStateException(shouldNotHappen);
        }
    }
}
