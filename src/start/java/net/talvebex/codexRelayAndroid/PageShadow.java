/*
 * Records every script the page's WebView evaluates in a queue, after Robolectric's own handling
 * has run, so that Phone can drain all of them in order.
 */
package net.talvebex.codexRelayAndroid;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; the page's part needs every one. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Static, so it outlives each Phone; Phone.fresh clears it at the start.
     */
    static final LinkedBlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }
}
