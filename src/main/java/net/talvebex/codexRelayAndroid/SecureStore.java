/*
 * Stores one JSON object as a string under a fixed key in a private preferences file.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** One JSON object kept in the app-private preferences file of the given name. */
final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    JSONObject load() throws Exception {
        String value = preferences.getString("value", null);
        // null when nothing has been saved; a stored string that is not valid JSON throws.
        return value == null ? null : new JSONObject(value);
    }

    void save(JSONObject value) {
        // commit is synchronous, so a failed write reaches the caller as an exception.
        if (!preferences.edit().putString("value", value.toString()).commit()) {
            throw new IllegalStateException("无法保存本地数据，请重试");
        }
    }

    void clear() {
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException("无法清除本地数据，请重试");
        }
    }
}
