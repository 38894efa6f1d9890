/*
 * Checks AppDiagnostics under Robolectric against launcher entries and installed packages that the
 * tests register themselves. The list test checks that several activities of one package count
 * once and that the result is cut at 512 apps with a truncated flag. The inspect tests check the
 * 128-entry cap on requested permissions and that granted flags are read by index. They also check
 * that a malformed package name is refused before any package lookup, and that a missing one is
 * refused with its own message.
 */
package net.talvebex.codexRelayAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDiagnosticsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final PackageManager pm = context.getPackageManager();

    /**
     * Registers a launcher activity for the MAIN/LAUNCHER intent, labelled "Label <package>" so a
     * test can tell which entry kept its name.
     */
    void launcher(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + "." + activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = "Label " + packageName;
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test public void listIsCappedAndDeduplicated() throws Exception {
        // Two activities of the same package must come out as one app.
        launcher("dup.app", "One");
        launcher("dup.app", "Two");
        // With dup.app that makes 514 distinct packages, two over the 512 cap, so the list must be
        // cut and flagged.
        for (int i = 0; i < 513; i++) launcher("app.n" + i, "Main");
        JSONObject result = AppDiagnostics.list(context);
        JSONArray apps = result.getJSONArray("apps");
        assertEquals(512, apps.length());
        assertTrue(result.getBoolean("truncated"));
        HashSet<String> names = new HashSet<>();
        // add fails on a repeated package name, so each app must appear exactly once.
        for (int i = 0; i < apps.length(); i++) assertTrue(names.add(apps.getJSONObject(i).getString("packageName")));
        assertTrue(names.contains("dup.app"));
        // dup.app was registered first, so it must come first and carry its label.
        assertEquals("Label dup.app", apps.getJSONObject(0).getString("name"));
    }

    @Test public void inspectCapsPermissions() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.target";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // 130 permissions against only 100 flags: indexes beyond the flags array must read as not
        // granted instead of failing, and 130 is over the 128 cap.
        info.requestedPermissions = new String[130];
        for (int i = 0; i < 130; i++) info.requestedPermissions[i] = "perm." + i;
        info.requestedPermissionsFlags = new int[100];
        info.requestedPermissionsFlags[0] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        shadowOf(pm).installPackage(info);
        JSONObject result = AppDiagnostics.inspect(context, "com.example.target");
        JSONArray permissions = result.getJSONArray("permissions");
        assertEquals(128, permissions.length());
        assertTrue(result.getBoolean("permissionsTruncated"));
        assertTrue(permissions.getJSONObject(0).getBoolean("granted"));
        assertFalse(permissions.getJSONObject(1).getBoolean("granted"));
        // The last kept entry is perm.127, so the first 128 are kept in order; index 127 is past
        // the 100 flags, so it reads as not granted.
        assertEquals("perm.127", permissions.getJSONObject(127).getString("name"));
        assertFalse(permissions.getJSONObject(127).getBoolean("granted"));
        // Nothing in this setup gives a foreground value for the package, so the field is JSON
        // null.
        assertSame(JSONObject.NULL, result.get("foreground"));
    }

    @Test public void inspectRefusesBadOrMissingPackage() {
        // This context throws on any package manager use, which proves a malformed name is refused
        // before any lookup.
        Context noLookup = new ContextWrapper(context) {
            @Override public PackageManager getPackageManager() { throw new AssertionError("lookup"); }
        };
        // "1bad" starts with a digit and must be rejected as invalid.
        Exception bad = assertThrows(IllegalArgumentException.class, () -> AppDiagnostics.inspect(noLookup, "1bad"));
        assertEquals("应用包名无效", bad.getMessage());
        // A well-formed name that is not installed gets a different message.
        Exception missing = assertThrows(IllegalArgumentException.class,
                () -> AppDiagnostics.inspect(context, "com.example.missing"));
        assertEquals("未安装此应用，或系统未允许客户端查看该应用", missing.getMessage());
    }
}
