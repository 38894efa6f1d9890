/*
 * Holds one signed-in relay session and makes the authenticated JSON calls the app needs with it.
 * A session is built from a JSON record (base URL, token, auth kind, user). login produces that
 * record either by posting credentials or by checking a token against /api/auth/me, then saves it
 * in SecureStore, and load rebuilds the session from that store. Requests are built through
 * request(path), which adds the bearer token, and replies go through parse, which turns HTTP 401
 * into AuthRequiredException. invalidate clears the stored session and stops the device services,
 * but only when the failure came from the session still on record.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileSession {
    /**
     * Keeps the request that got the 401, so a handler can tell whether the failure belongs to the
     * session still stored or to one that has since been replaced.
     */
    static final class AuthRequiredException extends IllegalStateException {
        private final Request request;

        AuthRequiredException(Request request) {
            super("登录已失效，请重新登录（HTTP 401）");
            this.request = request;
        }

        /**
         * True only when the failed request carried this session's exact bearer header and went to
         * an /api/ URL under its base; if a login changed the token or base meanwhile, this is
         * false and invalidate leaves the newer session alone.
         */
        boolean matches(MobileSession active) {
            return active != null
                    && ("Bearer " + active.token).equals(request.header("Authorization"))
                    && request.url().toString().startsWith(active.base + "/api/");
        }
    }

    /**
     * Client shared by the session calls; a 3xx reply comes back as is instead of being followed,
     * and a failed connection is not retried.
     */
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    final String base;
    final String token;
    /**
     * Either "account" or "token"; the constructor rejects anything else.
     */
    final String authKind;
    final JSONObject user;
    /**
     * The user id for account logins; for token logins "token:" plus the SHA-256 hex of the token,
     * giving each token a stable identity without a user object.
     */
    final String account;
    /**
     * SHA-256 hex of base, a newline and account, so there is one value per relay and identity;
     * publicState exposes it and invalidate returns it.
     */
    final String scope;

    /**
     * Validates while reading: base goes through Safety.relayUrl, the token through accessToken,
     * and a missing required key makes the JSONObject getters throw.
     */
    MobileSession(JSONObject data) throws Exception {
        base = Safety.relayUrl(data.getString("base"));
        token = accessToken(data.getString("token"));
        authKind = data.optString("authKind", "account");
        if (!authKind.equals("account") && !authKind.equals("token")) {
            throw new IllegalArgumentException("登录状态无效");
        }
        // Token logins have no user, so an empty object keeps user non-null for publicState.
        user = authKind.equals("token") ? new JSONObject() : data.getJSONObject("user");
        account = authKind.equals("token")
                ? "token:" + digest(token.getBytes(StandardCharsets.UTF_8))
                : user.getString("id");
        scope = digest((base + "\n" + account).getBytes(StandardCharsets.UTF_8));
        // Account tokens under 16 characters are rejected, while token logins only need
        // accessToken's checks; account can only be empty here from an empty user id, because the
        // token branch always adds a prefix.
        if (account.isEmpty() || authKind.equals("account") && token.length() < 16) {
            throw new IllegalArgumentException("登录状态无效");
        }
    }

    /**
     * Returns null when nothing is stored; it shares the class lock with the save in login and the
     * clear in invalidate, so these store operations do not interleave.
     */
    static synchronized MobileSession load(Context context) throws Exception {
        JSONObject data = new SecureStore(context, "secure-mobile-session").load();
        return data == null ? null : new MobileSession(data);
    }

    static MobileSession login(Context context, JSONObject credentials) throws Exception {
        // Both checks run before any network call, so a refused switch leaves the stored session
        // untouched.
        if (ControlService.active) {
            throw new IllegalStateException("请先停止设备控制，再登录或切换账号");
        }
        if (MainActivity.BINDING.get()) {
            throw new IllegalStateException("请等待设备绑定完成，再登录或切换账号");
        }
        String base = Safety.relayUrl(credentials.getString("base"));
        String method = credentials.optString("method", "account");
        JSONObject data;
        // The relay decides the identity, so a valid token may still come back with authKind
        // "account" and a user.
        if (method.equals("token")) {
            if (credentials.optBoolean("register")) {
                throw new IllegalArgumentException("Token 登录不能用于注册账号");
            }
            data = authenticateToken(base, credentials.getString("token"), HTTP);
        } else if (method.equals("account")) {
            JSONObject body = new JSONObject()
                    .put("identifier", credentials.getString("identifier"))
                    .put("password", credentials.getString("password"));
            String path = "/api/auth/login";
            // Registration uses the register route and sends the identifier again as email, plus a
            // username, on top of the login fields.
            if (credentials.optBoolean("register")) {
                path = "/api/auth/register";
                body.put("email", credentials.getString("identifier"))
                        .put("username", credentials.getString("username"));
            }
            // Any exception from RelayApi.post propagates before anything is stored.
            JSONObject response = RelayApi.post(base, path, body, null);
            // The stored session keeps only the needed fields of the server reply.
            data = new JSONObject().put("base", base).put("authKind", "account")
                    .put("token", response.getString("token"))
                    .put("user", response.getJSONObject("user"));
        } else {
            throw new IllegalArgumentException("请选择有效的登录方式");
        }
        // Building the session first validates the record, so a bad server reply throws before the
        // store or preferences change.
        MobileSession session = new MobileSession(data);
        synchronized (MobileSession.class) {
            new SecureStore(context, "secure-mobile-session").save(data);
            // commit writes synchronously, so the base is saved and the loginRequired flag that
            // invalidate sets is cleared before the session is returned.
            context.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit()
                    .putString("base", base)
                    .remove("loginRequired")
                    .commit();
            return session;
        }
    }

    /**
     * Trims, then requires 1 to 4096 characters, all in the printable ASCII range from ! to ~; for
     * example " abc\n" becomes "abc" and passes, while "a b" fails on the space.
     */
    static String accessToken(String value) {
        String token = value.trim();
        if (token.isEmpty() || token.length() > 4096 || !token.matches("[!-~]+")) {
            throw new IllegalArgumentException("请输入有效的访问 Token（不含空格或换行）");
        }
        return token;
    }

    /**
     * Checks a token by calling /api/auth/me with it and returns a record in the shape the
     * constructor reads; the client is passed in rather than fixed to HTTP.
     */
    static JSONObject authenticateToken(String base, String value, OkHttpClient client)
            throws Exception {
        base = Safety.relayUrl(base);
        String authToken = accessToken(value);
        Request request = new Request.Builder()
                .url(base + "/api/auth/me")
                .header("Authorization", "Bearer " + authToken)
                .header("Cache-Control", "no-store")
                .build();
        Call call = client.newCall(request);
        // Limits the whole call to 15 seconds, on top of the client's per-phase timeouts.
        call.timeout().timeout(15, TimeUnit.SECONDS);
        try (Response response = call.execute()) {
            // 401 and 403 are reported as a bad token here, before parse could turn a 401 into
            // AuthRequiredException.
            if (response.code() == 401 || response.code() == 403) {
                throw new IllegalStateException("访问 Token 无效或已失效，请检查后重新输入");
            }
            JSONObject object;
            try {
                object = parse(response);
            } catch (Exception e) {
                throw new IllegalStateException(
                        "无法验证 Token（HTTP " + response.code() + "），请检查主站地址或稍后重试");
            }
            String authKind = object.optString("authKind");
            // The reply must have ok true and an authKind of "token" or "account".
            if (!object.optBoolean("ok") || !authKind.equals("token") && !authKind.equals("account")) {
                throw new IllegalStateException("主站未返回有效的登录身份");
            }
            JSONObject user = authKind.equals("account") ? object.optJSONObject("user") : null;
            if (authKind.equals("account") && (user == null || user.optString("id").isEmpty())) {
                throw new IllegalStateException("主站未返回有效的账号信息");
            }
            // A token-kind record stores JSONObject.NULL as user, which the constructor ignores
            // for token logins.
            return new JSONObject().put("base", base).put("token", authToken)
                    .put("authKind", authKind).put("user", user == null ? JSONObject.NULL : user);
        } catch (IOException e) {
            throw new IllegalStateException("无法连接主站，请检查服务地址和网络后重试");
        }
    }

    /**
     * Lowercase hex SHA-256: each byte is masked to 0–255 and printed as two digits, so the result
     * is always 64 characters.
     */
    static String digest(byte[] value) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Form-encodes a query value as UTF-8, so a space becomes +; the catch only wraps the checked
     * exception from URLEncoder.encode.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps every authenticated request under base + "/api/", which is the same prefix
     * AuthRequiredException.matches checks.
     */
    Request.Builder request(String path) {
        if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n")) {
            throw new IllegalArgumentException("请求地址无效");
        }
        return new Request.Builder().url(base + path).header("Authorization", "Bearer " + token);
    }

    /**
     * Sends the request with a 15-second call timeout and returns parse's result; a non-GET method
     * with a null body is sent without a body.
     */
    JSONObject json(String method, String path, JSONObject body) throws Exception {
        Request.Builder builder = request(path);
        // OkHttp rejects a body on GET, so GET keeps the builder's default method.
        if (!method.equals("GET")) {
            builder.method(method, body == null ? null : RequestBody.create(
                    body.toString(), MediaType.get("application/json; charset=utf-8")));
        }
        Call call = HTTP.newCall(builder.build());
        call.timeout().timeout(15, TimeUnit.SECONDS);
        try (Response response = call.execute()) {
            return parse(response);
        }
    }

    /**
     * Returns "" without changing anything when the failure does not match the stored session,
     * including when none is stored; otherwise it clears the session, sets loginRequired, stops
     * transfers, work, control and screen capture, and returns the old scope.
     */
    static synchronized String invalidate(Context context, AuthRequiredException failure)
            throws Exception {
        MobileSession active = load(context);
        if (!failure.matches(active)) {
            return "";
        }
        new SecureStore(context, "secure-mobile-session").clear();
        context.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit()
                .putBoolean("loginRequired", true).commit();
        try {
            // An error while stopping transfers is ignored so the services below are still
            // stopped.
            MobileTransfers.get(context).stopAll();
        } catch (Exception ignored) {}
        context.stopService(new Intent(context, MobileWorkService.class));
        // Control is revoked directly before its service is asked to stop.
        ControlService.revokeImmediately();
        context.stopService(new Intent(context, ControlService.class));
        ScreenCapture.stop();
        return active.scope;
    }

    static JSONObject parse(Response response) throws Exception {
        // 401 is checked before the body is read, so every call that uses parse reports expired
        // authentication as AuthRequiredException.
        if (response.code() == 401) {
            throw new AuthRequiredException(response.request());
        }
        if (response.body() == null) {
            throw new IllegalStateException("主站响应为空");
        }
        // Reads at most 2 MiB plus one byte; receiving that extra byte means the body was larger
        // than 2 MiB, e.g. 2,097,153 bytes fails the check below.
        byte[] bytes = FileAccess.readBounded(response.body().byteStream(), 2 * 1024 * 1024 + 1);
        if (bytes.length > 2 * 1024 * 1024) {
            throw new IllegalStateException("主站响应过大");
        }
        JSONObject object;
        try {
            object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("主站接口暂不可用（HTTP " + response.code()
                    + "），请确认已手动重启主站加载新版接口");
        }
        // A reply without an ok field counts as ok, and the server's error text is used when it
        // has one.
        if (!response.isSuccessful() || !object.optBoolean("ok", true)) {
            throw new IllegalStateException(object.optString("error", "请求失败")
                    + "（HTTP " + response.code() + "）");
        }
        return object;
    }

    JSONObject publicState() throws Exception {
        // The token is not part of the public state.
        return new JSONObject().put("base", base).put("authKind", authKind)
                .put("user", user).put("scope", scope);
    }

    /**
     * Compares base, token and scope; scope already combines base and account.
     */
    boolean sameLogin(MobileSession other) {
        return other != null && base.equals(other.base) && token.equals(other.token)
                && scope.equals(other.scope);
    }

    String dailyProject() throws Exception {
        return dailyProject(HTTP);
    }

    /**
     * Uses its own call logic instead of json because 404 and 405 need a specific message before
     * parse runs; the returned workdir must be a non-blank string of at most 4096 characters with
     * no character below 32.
     */
    String dailyProject(OkHttpClient client) throws Exception {
        Call call = client.newCall(request("/api/projects/daily")
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build());
        call.timeout().timeout(15, TimeUnit.SECONDS);
        try (Response response = call.execute()) {
            if (response.code() == 404 || response.code() == 405) {
                throw new IllegalStateException("主站尚未启用日常任务，请更新并手动重启主站后重试；也可切换已有项目。");
            }
            Object value = parse(response).opt("workdir");
            if (!(value instanceof String)
                    || ((String) value).trim().isEmpty()
                    || ((String) value).length() > 4096
                    || ((String) value).chars().anyMatch(c -> c < 32)) {
                throw new IllegalStateException("日常项目返回无效，请重试");
            }
            return (String) value;
        }
    }

    JSONArray projects() throws Exception {
        return projectChoices(json("GET", "/api/workdirs", null));
    }

    /**
     * Builds the project list from the children of each directory that is not itself a shared
     * workdir, then every shared workdir; the LinkedHashSet drops duplicates and keeps
     * first-insertion order.
     */
    static JSONArray projectChoices(JSONObject response) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray directories = response.optJSONArray("directories");
        JSONArray profiles = response.optJSONArray("profiles");
        JSONArray shares = response.optJSONArray("sharedProjects");
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        if (directories != null) {
            for (int index = 0; index < directories.length(); index += 1) {
                JSONObject directory = directories.getJSONObject(index);
                boolean sharedRoot = false;
                if (shares != null) {
                    for (int shareIndex = 0; shareIndex < shares.length(); shareIndex += 1) {
                        if (shares.getJSONObject(shareIndex).optString("workdir")
                                .equals(directory.optString("path"))) {
                            sharedRoot = true;
                        }
                    }
                }
                // A directory that is also a shared workdir adds none of its children, and its own
                // path comes in through the shares loop below.
                if (sharedRoot) {
                    continue;
                }
                JSONArray children = directory.optJSONArray("children");
                if (children != null) {
                    for (int childIndex = 0; childIndex < children.length(); childIndex += 1) {
                        paths.add(children.getString(childIndex));
                    }
                }
            }
        }
        if (shares != null) {
            for (int index = 0; index < shares.length(); index += 1) {
                paths.add(shares.getJSONObject(index).getString("workdir"));
            }
        }
        for (String path : paths) {
            // The default name is the last path segment after backslashes become slashes, e.g.
            // C:\work\app gives app.
            String name = path.replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1);
            if (profiles != null) {
                for (int index = 0; index < profiles.length(); index += 1) {
                    JSONObject profile = profiles.getJSONObject(index);
                    // Profile keys match while ignoring case and slash direction, and the last
                    // matching profile with a non-empty name wins.
                    if (path.replace('\\', '/').equalsIgnoreCase(
                            profile.optString("workdirKey").replace('\\', '/'))
                            && !profile.optString("name").isEmpty()) {
                        name = profile.getString("name");
                    }
                }
            }
            boolean viewOnly = false;
            if (shares != null) {
                for (int index = 0; index < shares.length(); index += 1) {
                    JSONObject share = shares.getJSONObject(index);
                    // Exact path match; if several shares list the same workdir, the last one
                    // decides readOnly.
                    if (path.equals(share.optString("workdir"))) {
                        viewOnly = share.optString("permission").equals("view");
                    }
                }
            }
            result.put(new JSONObject().put("path", path).put("name", name)
                    .put("readOnly", viewOnly));
        }
        return result;
    }

    static String taskRoute(String kind) {
        switch (kind) {
            case "image":
                return "/api/cloud-image-tasks";
            case "video":
                return "/api/cloud-video-tasks";
            case "local":
                return "/api/local-model-tasks";
            default:
                throw new IllegalArgumentException("任务类型无效");
        }
    }

    /**
     * Queries the image, video and local routes in that order and merges their tasks, tagging each
     * with its kind; a route that fails adds an "unavailable" entry with its message instead.
     */
    JSONArray tasks(String workdir) throws Exception {
        JSONArray result = new JSONArray();
        String[] kinds = {"image", "video", "local"};
        int successful = 0;
        String firstFailure = "";
        for (String kind : kinds) {
            try {
                JSONObject response = json(
                        "GET", taskRoute(kind) + "?workdir=" + encode(workdir), null);
                successful += 1;
                JSONArray source = response.optJSONArray("tasks");
                if (source != null) {
                    for (int index = 0; index < source.length(); index += 1) {
                        JSONObject task = source.getJSONObject(index);
                        task.put("kind", kind);
                        result.put(task);
                    }
                }
            } catch (AuthRequiredException failure) {
                // Authentication failures are propagated instead of being reported per route.
                throw failure;
            } catch (Exception e) {
                if (firstFailure.isEmpty()) firstFailure = e.getMessage();
                result.put(new JSONObject().put("kind", kind).put("status", "unavailable")
                        .put("message", e.getMessage()));
            }
        }
        // Only when all three routes fail is the first error thrown.
        if (successful == 0) {
            throw new IllegalStateException(firstFailure);
        }
        return result;
    }
}
