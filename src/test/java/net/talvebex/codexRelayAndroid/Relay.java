/*
 * Runs python3 with stubs/relay.py as a child process on port 0, with a temp root, a fixed token
 * and 3-second tasks. The first line of its output supplies the base URL. call sends JSON straight
 * to that base with a Bearer header, using the app's HTTP client.
 */
package net.talvebex.codexRelayAndroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** The relay stand-in of stubs/, started on a free loopback port. */
final class Relay {
    static final String TOKEN = "test-token-0123456789";
    final File root;
    final String base;
    private final Process process;

    Relay() throws Exception {
        // Canonical, so the paths built from it match the canonical paths the app returns.
        root = Files.createTempDirectory("relay").toFile().getCanonicalFile();
        process = new ProcessBuilder("python3", "stubs/relay.py", "--port", "0", "--root", root.getPath(),
                "--token", TOKEN, "--task-seconds", "3").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        base = line.substring(line.indexOf("http://"));
    }

    /** Calls the relay as its own side would, with the given login token. */
    JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(base + path).header("Authorization", "Bearer " + token)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        try (Response response = MobileSession.HTTP.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    void stop() {
        process.destroy();
    }
}
