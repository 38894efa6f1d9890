/*
 * Keeps this phone's relay binding in a SecureStore, matched to a login by its scope field. bind
 * registers the phone with the relay and saves the binding. stored and publicState read it back,
 * and publicState joins it with ControlService's static state so the page sees bound and connected
 * together.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.os.Build;

import java.time.Instant;

import org.json.JSONObject;

/** Binds this phone to the relay account that is logged in, one binding at a time. */
final class DeviceBinding {
    private static final String STORE = "secure-device-binding";

    private DeviceBinding() {
    }

    /** The stored binding when it belongs to this login, else null. */
    static JSONObject stored(Context context, MobileSession session) throws Exception {
        if (session == null) return null;
        JSONObject binding = new SecureStore(context, STORE).load();
        // A binding saved under another scope counts as none, so switching accounts shows the
        // phone unbound without deleting the stored binding.
        return binding != null && session.scope.equals(binding.optString("scope")) ? binding : null;
    }

    static JSONObject publicState(Context context, MobileSession session) throws Exception {
        JSONObject binding = stored(context, session);
        String deviceId = binding == null ? "" : binding.getString("deviceId");
        // connected is true only when a running loop serves this exact deviceId.
        return new JSONObject().put("bound", binding != null)
                .put("connected", binding != null && ControlService.active
                        && deviceId.equals(ControlService.device))
                .put("deviceId", deviceId)
                .put("name", binding == null ? "" : binding.optString("name"));
    }

    static JSONObject bind(Context context, MobileSession session) throws Exception {
        // Rebinding while a loop runs is refused, since that loop serves the old deviceId.
        if (ControlService.active) throw new IllegalStateException("请先断开设备连接，再重新绑定");
        // The flag lets only one bind run at a time, and the finally clears it even when binding
        // fails.
        if (!MainActivity.BINDING.compareAndSet(false, true)) {
            throw new IllegalStateException("设备绑定正在进行，请稍候");
        }
        try {
            String name = Build.MANUFACTURER + " " + Build.MODEL;
            JSONObject device = session.json("POST", "/api/android-devices", new JSONObject()
                    .put("name", name).put("sdk", Build.VERSION.SDK_INT)
                    .put("appVersion", BuildConfig.VERSION_NAME)).getJSONObject("device");
            JSONObject binding = new JSONObject().put("scope", session.scope)
                    .put("deviceId", device.getString("id")).put("name", device.optString("name", name))
                    .put("boundAt", Instant.now().toString());
            // Saved under the class lock only while the login is unchanged, as dailyProject does.
            synchronized (MobileSession.class) {
                // The relay call may outlast a logout or an account switch; the binding is saved
                // only if the login is still the same, otherwise nothing is stored and the caller
                // is asked to retry.
                if (!session.sameLogin(MobileSession.load(context))) {
                    throw new IllegalStateException("登录已切换，请重试");
                }
                new SecureStore(context, STORE).save(binding);
            }
            DeviceDebugLog.forContext(context).record("bind", "已绑定设备 " + binding.getString("deviceId"));
            return publicState(context, session);
        } finally {
            MainActivity.BINDING.set(false);
        }
    }
}
