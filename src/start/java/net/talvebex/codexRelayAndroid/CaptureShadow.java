package net.talvebex.codexRelayAndroid;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the system's screen-capture grant, which Robolectric has no shadow for: the
 * consent prompt's "allow" (answered by Phone) hands the app a projection, and stopping that
 * projection runs its callbacks as the system does.
 */
@Implements(MediaProjectionManager.class)
public class CaptureShadow {
    /** Marks the consent prompt's result when the person allowed the capture. */
    static final String GRANT = "net.talvebex.codexRelayAndroid.SCREEN_CAPTURE_GRANT";

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null || !resultData.getBooleanExtra(GRANT, false)) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.put(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            callbacks.remove(callback);
        }

        /** A stopped projection tells each callback once, on its handler. */
        @Implementation
        protected void stop() {
            callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
            callbacks.clear();
        }
    }
}
