/*
 * Builds JSON reports about apps on the device for the relay client. `list` enumerates packages
 * that expose a launcher activity. `inspect` validates one package name, then reports its version,
 * SDK levels, flags, requested permissions with grant status, and a best-effort running state. For
 * that state it combines the client's own package name with the foreground package seen by
 * `RelayAccessibilityService`. Both methods are static and share no state, and fixed caps bound
 * how large either report can get.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.time.Instant;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppDiagnostics {
    /**
     * `inspect` emits at most this many permission entries and sets `permissionsTruncated` when
     * the app requests more.
     */
    static final int MAX_PERMISSIONS_PER_APP = 128;
    /**
     * Caps how many distinct packages `list` returns.
     */
    private static final int MAX_PACKAGES = 512;

    /**
     * Only activities answering MAIN/LAUNCHER are queried, so apps without a launcher entry never
     * appear. A package with several launcher activities is reported once, with the label of the
     * first one returned.
     */
    static JSONObject list(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER);
        var launchers = packageManager.queryIntentActivities(launcherIntent, 0);
        JSONArray apps = new JSONArray();
        var seen = new HashSet<String>();
        for (var launcher : launchers) {
            // The cap is checked before anything is added, so the loop stops as soon as 512
            // distinct packages have been collected.
            if (apps.length() >= MAX_PACKAGES) break;
            String packageName = launcher.activityInfo.packageName;
            // `add` returns false for a package already recorded, which skips its extra launcher
            // activities.
            if (seen.add(packageName)) {
                apps.put(new JSONObject()
                    .put("packageName", packageName)
                    .put(
                        "name",
                        launcher.loadLabel(context.getPackageManager()).toString()
                    ));
            }
        }
        // `truncated` is true only when some launcher's package never reached `seen`, which can
        // only happen after the break. Duplicates do not count: for example, 600 launchers spread
        // over 520 packages yields 512 apps and true, but 600 launchers over 300 packages yields
        // false.
        return new JSONObject()
            .put("apps", apps)
            .put("scope", "launcher-apps")
            .put("truncated", launchers.stream()
                .anyMatch(launcher -> !seen.contains(launcher.activityInfo.packageName)));
    }

    /**
     * The name is checked before `PackageManager` is touched. A lookup failure becomes
     * `IllegalArgumentException`, whether the app is absent or not visible to this client.
     */
    static JSONObject inspect(Context context, String packageName) throws Exception {
        if (!Safety.packageName(packageName)) {
            throw new IllegalArgumentException("应用包名无效");
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalArgumentException("未安装此应用，或系统未允许客户端查看该应用");
        }
        ApplicationInfo application = info.applicationInfo;
        JSONArray permissions = new JSONArray();
        // `requestedPermissions` is null when the app requests none, which leaves an empty array.
        if (info.requestedPermissions != null) {
            for (int index = 0;
                 index < Math.min(MAX_PERMISSIONS_PER_APP, info.requestedPermissions.length);
                 index++) {
                // The grant state comes from the parallel flags array at the same index; a missing
                // or shorter flags array counts as not granted.
                boolean granted = info.requestedPermissionsFlags != null
                    && index < info.requestedPermissionsFlags.length
                    && (info.requestedPermissionsFlags[index]
                        & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                permissions.put(new JSONObject()
                    .put("name", info.requestedPermissions[index])
                    .put("granted", granted));
            }
        }
        // Process metrics are only available when the inspected package is this client itself.
        boolean clientProcess = packageName.equals(context.getPackageName());
        // An empty result means no foreground package is known, which is reported as `null` rather
        // than false.
        String foreground = RelayAccessibilityService.foregroundPackage();
        return new JSONObject()
            .put("checkedAt", Instant.now().toString())
            .put("packageName", packageName)
            .put("name", application.loadLabel(packageManager).toString())
            .put("versionName", info.versionName == null ? "" : info.versionName)
            .put(
                "versionCode",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode
            )
            .put("minimumSdk", application.minSdkVersion)
            .put("targetSdk", application.targetSdkVersion)
            .put("enabled", application.enabled)
            .put("debuggable", (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            .put("launchable", packageManager.getLaunchIntentForPackage(packageName) != null)
            .put("firstInstallTime", info.firstInstallTime)
            .put("lastUpdateTime", info.lastUpdateTime)
            .put("permissions", permissions)
            .put(
                "permissionsTruncated",
                info.requestedPermissions != null
                    && info.requestedPermissions.length > MAX_PERMISSIONS_PER_APP
            )
            .put("foreground", foreground.isEmpty() ? JSONObject.NULL : packageName.equals(foreground))
            .put("runningState", clientProcess
                ? "client-process-running"
                : packageName.equals(foreground)
                    ? "foreground-observed"
                    : "unknown")
            .put("processMetricsAvailable", clientProcess)
            .put("systemLogcatAvailable", false)
            .put(
                "processPssBytes",
                clientProcess ? Debug.getPss() * 1024L : JSONObject.NULL
            )
            .put("scope", "package-manager-visible-app");
    }
}
