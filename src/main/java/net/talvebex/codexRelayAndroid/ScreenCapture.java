/*
 * Owns at most one MediaProjection at a time, which ControlService.capture hands in and the poll
 * reads through held; all access locks on the class.
 */
package net.talvebex.codexRelayAndroid;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

/** Holds the screen-capture grant that the user gave in the device settings. */
final class ScreenCapture {
    private static MediaProjection projection;

    private ScreenCapture() {
    }

    static synchronized void hold(MediaProjection value) {
        // A new grant stops the old one first.
        stop();
        projection = value;
        value.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                synchronized (ScreenCapture.class) {
                    // Clears the field only if it still holds this projection, so the stop of a
                    // replaced grant leaves the newer one in place; either way the loop is woken
                    // to report the change.
                    if (projection == value) projection = null;
                }
                ControlService.capabilitiesChanged();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    static synchronized boolean held() {
        return projection != null;
    }

    static synchronized void stop() {
        MediaProjection current = projection;
        projection = null;
        if (current != null) current.stop();
    }
}
