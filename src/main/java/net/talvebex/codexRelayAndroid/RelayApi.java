/*
 * Sends one JSON POST to the relay through the shared MobileSession client, with or without a
 * bearer token, and returns the body as MobileSession.parse reads it.
 */
package net.talvebex.codexRelayAndroid;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RelayApi {
    private RelayApi() {
    }

    /** POSTs JSON to base + path; the bearer header is sent only for a non-null token. */
    static JSONObject post(String base, String path, JSONObject body, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(base + path).post(RequestBody.create(
                body.toString(), MediaType.get("application/json; charset=utf-8")));
        if (token != null) builder.header("Authorization", "Bearer " + token);
        Call call = MobileSession.HTTP.newCall(builder.build());
        // Caps the whole call, from connecting to reading the body, at 15 seconds;
        // try-with-resources closes the response once it is parsed.
        call.timeout().timeout(15, TimeUnit.SECONDS);
        try (Response response = call.execute()) {
            return MobileSession.parse(response);
        }
    }
}
