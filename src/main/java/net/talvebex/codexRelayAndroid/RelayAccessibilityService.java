package net.talvebex.codexRelayAndroid;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** Keeps the package of the latest window-state change while the user has it enabled. */
public final class RelayAccessibilityService extends AccessibilityService {
    private static volatile boolean connected;
    private static volatile String foreground = "";

    /** "" when the service is not connected or has seen no window yet. */
    static String foregroundPackage() {
        return connected ? foreground : "";
    }

    static boolean connected() {
        return connected;
    }

    @Override protected void onServiceConnected() {
        connected = true;
        ControlService.capabilitiesChanged();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            foreground = event.getPackageName().toString();
        }
    }

    @Override public void onInterrupt() {
    }

    @Override public boolean onUnbind(Intent intent) {
        connected = false;
        foreground = "";
        ControlService.capabilitiesChanged();
        return super.onUnbind(intent);
    }
}
