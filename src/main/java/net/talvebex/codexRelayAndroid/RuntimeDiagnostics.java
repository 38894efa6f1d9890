/*
 * Builds the report that ControlService returns for the diagnostics command from build data,
 * system services and the static state of the control, capture and accessibility classes, and
 * keeps the latest copy in private preferences.
 */
package net.talvebex.codexRelayAndroid;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.time.Instant;

import org.json.JSONObject;

/** A report of the app's own state; the token is never part of it. */
final class RuntimeDiagnostics {
    private RuntimeDiagnostics() {
    }

    static JSONObject check(Context context) throws Exception {
        MobileSession session = MobileSession.load(context);
        // relay is JSON null when no login is stored; of the session, only its base address goes
        // into the report.
        return new JSONObject().put("checkedAt", Instant.now().toString())
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("notificationsEnabled",
                        context.getSystemService(NotificationManager.class).areNotificationsEnabled())
                .put("accessibility", RelayAccessibilityService.connected())
                .put("screenCapture", ScreenCapture.held())
                .put("deviceActive", ControlService.active)
                .put("deviceStatus", ControlService.state)
                .put("relay", session == null ? JSONObject.NULL : session.base)
                .put("freeStorageBytes", context.getFilesDir().getUsableSpace());
    }

    /** Keeps the report as the latest one and returns it. */
    static JSONObject save(Context context, JSONObject report) {
        // commit writes synchronously and reports failure, which becomes an exception here, so the
        // command's answer says ok:false.
        if (!context.getSharedPreferences("runtime-diagnostics", Context.MODE_PRIVATE).edit()
                .putString("latest", report.toString()).commit()) {
            throw new IllegalStateException("无法保存检查报告");
        }
        DeviceDebugLog.forContext(context).record("diagnostics", "已完成运行检查");
        return report;
    }
}
