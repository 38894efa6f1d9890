/*
 * Keeps a rolling JSON array of timestamped events in a private preferences file. record appends
 * and trims the array, and read returns its newest entries first. Every instance opens the same
 * file, so reads and writes lock on the class rather than the instance.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** Events of the device classes, kept in an app-private file, at most 200 entries. */
final class DeviceDebugLog {
    private static final int MAX_ENTRIES = 200;
    private final SharedPreferences preferences;

    private DeviceDebugLog(Context context) {
        preferences = context.getSharedPreferences("device-debug-log", Context.MODE_PRIVATE);
    }

    static DeviceDebugLog forContext(Context context) {
        return new DeviceDebugLog(context.getApplicationContext());
    }

    /** The newest entries first, at most maxEntries of them (1 to 200). */
    JSONArray read(int maxEntries) throws Exception {
        // Clamps the request: 0 gives 1 entry and 500 gives 200.
        int count = Math.max(1, Math.min(MAX_ENTRIES, maxEntries));
        JSONArray entries;
        synchronized (DeviceDebugLog.class) {
            entries = new JSONArray(preferences.getString("entries", "[]"));
        }
        JSONArray result = new JSONArray();
        // Walks back from the end of the array, where record appends, so the result is newest
        // first.
        for (int index = entries.length() - 1; index >= 0 && result.length() < count; index--) {
            result.put(entries.get(index));
        }
        return result;
    }

    /** A failed write loses the entry; logging never stops the caller. */
    void record(String event, String message) {
        // Read, append, trim and commit run under one lock, so two threads never drop each other's
        // entry.
        synchronized (DeviceDebugLog.class) {
            try {
                JSONArray entries = new JSONArray(preferences.getString("entries", "[]"));
                // Appends at the end, then removes from index 0 until 200 remain, so the 201st
                // record drops the oldest one.
                entries.put(new JSONObject().put("at", Instant.now().toString()).put("event", event)
                        .put("message", message == null ? "" : message));
                while (entries.length() > MAX_ENTRIES) entries.remove(0);
                preferences.edit().putString("entries", entries.toString()).commit();
            } catch (Exception ignored) {
            }
        }
    }
}
