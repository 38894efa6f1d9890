/*
 * Records command ids with expiry times so each id is accepted once until it expires, even across
 * process restarts. The constructor loads still-valid entries from storage. `reserve` then prunes
 * expired ids, rejects duplicates, adds the new id and rewrites the whole list. If that write
 * fails, it rolls back the in-memory entry. Capacity is 2048 live ids.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable ledger preventing a captured command from being replayed after process restart. */
final class CommandLedger {
    /**
     * Maps command id to expiry millis in insertion order; after construction it is touched only
     * inside synchronized `reserve`.
     */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    private final Storage storage;
    private final LongSupplier clock;

    /**
     * Persistence is a single string. `write` returns false on failure instead of throwing, and
     * the injectable clock lets expiry be tested.
     */
    interface Storage {
        String read();
        boolean write(String value);
    }

    CommandLedger(Storage storage, LongSupplier clock) throws Exception {
        this.storage = storage;
        this.clock = clock;
        // The stored text must be a JSON array of {id, expiresAt} objects. Malformed data, or more
        // than 2048 entries, makes construction throw.
        var array = new JSONArray(storage.read());
        if (array.length() > 2048) {
            throw new IllegalStateException("命令防重放记录无效");
        }
        for (int i = 0; i < array.length(); i++) {
            var item = array.getJSONObject(i);
            // Expired entries are not loaded, so the ledger shrinks at startup.
            if (item.getLong("expiresAt") > clock.getAsLong()) {
                seen.put(item.getString("id"), item.getLong("expiresAt"));
            }
        }
    }

    /**
     * In production, the ledger lives in private preferences; a missing key reads as "[]", an
     * empty ledger.
     */
    CommandLedger(Context context) throws Exception {
        this(new Storage() {
            private final SharedPreferences preferences =
                context.getSharedPreferences("command-ledger", Context.MODE_PRIVATE);

            @Override
            public String read() {
                return preferences.getString("seen", "[]");
            }

            @Override
            public boolean write(String value) {
                // `commit` writes synchronously and reports success, which `reserve` needs for its
                // rollback.
                return preferences.edit().putString("seen", value).commit();
            }
        }, System::currentTimeMillis);
    }

    /**
     * Returns true when the id is newly reserved and false when it is already live.
     */
    synchronized boolean reserve(String commandId, long expiresAtMillis) throws Exception {
        long now = clock.getAsLong();
        // Expiry must lie in the future and at most five minutes ahead. For example, now=1000 with
        // expiry 301001 gives a gap of 300001 > 300000, which throws.
        if (expiresAtMillis <= now || expiresAtMillis - now > 5 * 60_000) {
            throw new IllegalArgumentException("命令期限无效");
        }
        // Pruning runs before the duplicate and capacity checks, so expired ids free slots and may
        // be reused.
        seen.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (seen.containsKey(commandId)) return false;
        if (seen.size() >= 2048) {
            throw new IllegalStateException("命令防重放记录已满，请稍后重试");
        }
        seen.put(commandId, expiresAtMillis);
        var array = new JSONArray();
        for (var entry : seen.entrySet()) {
            array.put(new JSONObject()
                .put("id", entry.getKey())
                .put("expiresAt", entry.getValue()));
        }
        // The full ledger is rewritten each time. On failure, the id is removed so memory matches
        // storage and the caller can retry.
        if (!storage.write(array.toString())) {
            seen.remove(commandId);
            throw new IllegalStateException("无法保存命令防重放记录");
        }
        return true;
    }
}
