/*
 * Drives the mobile app end to end under Robolectric. Each test builds a fresh Phone around the
 * main activity, sends requests through its bridge the way the page does, and checks the JSON
 * answers, the page state and the files on disk. One relay process is shared by the whole class.
 * The helpers wrap the bridge: result asserts success and unwraps the result, error asserts
 * failure and returns the message, and register signs in a new account. Background work such as
 * transfers, polling, dialogs and screens only moves on when phone.pump() is called, so the tests
 * pump in capped loops until a condition holds.
 */
package net.talvebex.codexRelayAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One test a job, each driven through the activity's bridge as the page drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, CaptureShadow.class, CaptureShadow.Projection.class})
public class JobsTest {
    // Started once in relay() and stopped in stop(), so every test in the class talks to the same
    // process and the same root folder.
    private static Relay relay;
    // Static because the relay keeps its accounts across tests; counting up keeps each registered
    // name unique for the whole run, e.g. user1, then user2.
    private static int users;
    private Phone phone;
    // JUnit makes a new instance for each test, so this list starts empty every time; start()
    // points the phone's event hook at it.
    private final List<String> events = new ArrayList<>();

    @BeforeClass public static void relay() throws Exception {
        relay = new Relay();
    }

    @AfterClass public static void stop() {
        relay.stop();
    }

    @Before public void start() throws Exception {
        phone = new Phone(new Intent(Intent.ACTION_MAIN));
        phone.events = events::add;
    }

    // Fails with the full answer text when ok is false, so a broken request shows its error in the
    // assertion message.
    private Object result(String type, Object payload) throws Exception {
        JSONObject answer = phone.request(type, payload);
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        return answer.get("result");
    }

    private String error(String type, Object payload) throws Exception {
        JSONObject answer = phone.request(type, payload);
        assertFalse(answer.getBoolean("ok"));
        return answer.getString("error");
    }

    private JSONObject state() throws Exception {
        return (JSONObject) result("state", "{}");
    }

    // Writes the relay base into the caller's credentials object before sending it, so callers
    // never pass the base themselves.
    private JSONObject login(JSONObject credentials) throws Exception {
        return (JSONObject) result("login", credentials.put("base", relay.base));
    }

    private String register() throws Exception {
        // Pre-increment, so the first call yields user1; the password is derived from the name so
        // a test can sign in again later with "secret-" + name.
        String name = "user" + ++users;
        login(new JSONObject().put("register", true).put("identifier", name + "@example.com")
                .put("username", name).put("password", "secret-" + name));
        return name;
    }

    // The path the app returns is used directly as a local directory, because the relay root sits
    // on the same disk as the test.
    private File daily() throws Exception {
        return new File(((JSONObject) result("dailyProject", "{}")).getString("project"));
    }

    // Reads the token the app has stored for its current session, so the test can call the relay
    // as the same signed-in user.
    private String token() throws Exception {
        return MobileSession.load(phone.app).token;
    }

    // Only looks at the first transfer in state, so callers must have just one job or the one they
    // want must be first. It gives up after 1000 pumps.
    private JSONObject finished() throws Exception {
        for (int round = 0; round < 1000; round++) {
            JSONObject job = state().getJSONArray("transfers").getJSONObject(0);
            if (!MobileTransfers.active(job.getString("status"))) return job;
            phone.pump();
        }
        throw new AssertionError("transfer did not finish");
    }

    // Each call gets its own temp folder, so equal names never clash. Seeding Random with the size
    // makes the content repeatable for a given size.
    private static File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("local").toFile(), name);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // A bare GET with no headers that is not for the main frame. It is enough to call
    // shouldInterceptRequest directly without a real page load.
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Each of the four assets must come back byte for byte as stored under src/main/assets/mobile.
    // An unknown name on the app origin gets 403, and so does a known name on another host.
    @Test public void startServesThePageAndAnswersState() throws Exception {
        assertEquals(MobileActivity.ORIGIN + "/mobile/index.html", phone.page().getLastLoadedUrl());
        WebViewClient client = phone.page().getWebViewClient();
        for (String name : new String[]{"index.html", "app.js", "style.css", "mark.svg"}) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/mobile", name)), client
                    .shouldInterceptRequest(null, get(MobileActivity.ORIGIN + "/mobile/" + name)).getData().readAllBytes());
        }
        assertEquals(403, client.shouldInterceptRequest(null, get(MobileActivity.ORIGIN + "/mobile/x.js")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(null, get("https://elsewhere.test/mobile/app.js")).getStatusCode());
        JSONObject state = state();
        assertEquals("home", state.getString("page"));
        assertFalse(state.has("session"));
    }

    // The steps cover register, logout, a wrong password that must fail with 403 in the message,
    // then account and token logins checked by authKind. The last part revokes the session on the
    // relay side with the app's own token, so the app still believes it is signed in until its
    // next request comes back as AUTH_REQUIRED. That answer must set loginRequired and drop the
    // session.
    @Test public void signInLogoutAndExpiredLogin() throws Exception {
        String name = register();
        assertEquals(name, state().getJSONObject("session").getJSONObject("user").getString("username"));
        result("logout", "{}");
        assertFalse(state().has("session"));
        assertTrue(error("login", new JSONObject().put("base", relay.base).put("identifier", name)
                .put("password", "wrong")).contains("403"));
        JSONObject account = login(new JSONObject().put("identifier", name).put("password", "secret-" + name));
        assertEquals("account", account.getJSONObject("session").getString("authKind"));
        result("logout", "{}");
        JSONObject token = login(new JSONObject().put("method", "token").put("token", Relay.TOKEN));
        assertEquals("token", token.getJSONObject("session").getString("authKind"));
        result("logout", "{}");
        login(new JSONObject().put("identifier", name).put("password", "secret-" + name));
        relay.call("POST", "/api/auth/logout", token(), new JSONObject());
        JSONObject expired = phone.request("projects", "{}");
        assertEquals("AUTH_REQUIRED", expired.getString("errorCode"));
        assertTrue(state().getBoolean("loginRequired"));
        assertFalse(state().has("session"));
    }

    @Test public void projectsSelectAndDaily() throws Exception {
        register();
        // A folder made straight under the relay root must appear in the projects list returned to
        // the app.
        File alpha = new File(relay.root, "alpha");
        assertTrue(alpha.mkdirs());
        JSONArray projects = (JSONArray) result("projects", "{}");
        assertTrue(projects.toString(), projects.toString().contains("\"name\":\"alpha\""));
        assertEquals(alpha.getPath(), ((JSONObject) result("selectProject",
                new JSONObject().put("path", alpha.getPath()))).getString("project"));
        // A path that is not among the listed projects is refused with the app's message.
        assertEquals("请选择可访问的项目", error("selectProject", new JSONObject().put("path", "/elsewhere")));
        File daily = daily();
        assertEquals(daily.getPath(), state().getString("dailyProject"));
        assertTrue(daily.isDirectory());
    }

    @Test public void filesListAProjectFolder() throws Exception {
        register();
        File folder = new File(daily(), "notes");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes());
        // An empty path lists the project root, where the only entry is the notes folder.
        JSONArray root = ((JSONObject) result("files", new JSONObject().put("path", ""))).getJSONArray("entries");
        assertEquals("directory", root.getJSONObject(0).getString("type"));
        JSONObject entry = ((JSONObject) result("files", new JSONObject().put("path", "notes")))
                .getJSONArray("entries").getJSONObject(0);
        // Nested entries carry their path relative to the project root, and their size in bytes: 5
        // for "hello".
        assertEquals("notes/a.txt", entry.getString("path"));
        assertEquals(5, entry.getInt("size"));
    }

    @Test public void shareAndPickBecomeSources() throws Exception {
        // Two file paths are shared before login and become two sources, a first. After register,
        // the file dialog returns c and a. The count of three rather than four shows that a is not
        // added twice.
        File a = file("a.bin", 10), b = file("b.bin", 20), c = file("c.bin", 30);
        phone.main.newIntent(AppStart.share(a + " " + b));
        phone.pump();
        JSONArray sources = state().getJSONArray("sources");
        assertEquals("a.bin", sources.getJSONObject(0).getString("name"));
        assertEquals(2, sources.length());
        register();
        phone.dialogs = intent -> List.of(c, a);
        assertEquals(3, ((JSONArray) result("chooseFiles", "{}")).length());
        // Removing the first source, a, leaves b at the head of the list.
        result("removeSource", new JSONObject().put("id", sources.getJSONObject(0).getString("id")));
        assertEquals("b.bin", state().getJSONArray("sources").getJSONObject(0).getString("name"));
        // A share of plain text fills sharedText instead of adding sources, and consumeShare
        // empties it again.
        phone.main.newIntent(AppStart.share("一段分享的文字"));
        phone.pump();
        assertEquals("一段分享的文字", state().getString("sharedText"));
        result("consumeShare", "{}");
        assertEquals("", state().getString("sharedText"));
    }

    @Test public void uploadPutsTheFileIntoTheProject() throws Exception {
        register();
        File project = daily();
        // A 600,000-byte file goes in through a share intent. Uploading its one source id yields
        // one job, and the file must then sit byte-identical in the daily project.
        File local = file("photo.bin", 600_000);
        phone.main.newIntent(AppStart.share(local.getPath()));
        phone.pump();
        String source = state().getJSONArray("sources").getJSONObject(0).getString("id");
        assertEquals(1, ((JSONArray) result("upload", new JSONObject().put("ids", new JSONArray().put(source)))).length());
        assertEquals("succeeded", finished().getString("status"));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(project, "photo.bin").toPath()));
    }

    @Test public void downloadAndSave() throws Exception {
        register();
        File remote = file("clip.bin", 300_000);
        // The file is placed straight into the project on disk, so the relay can serve it back to
        // the app as a download.
        Files.copy(remote.toPath(), new File(daily(), "clip.bin").toPath());
        String id = (String) result("download", new JSONObject().put("path", "clip.bin").put("name", "clip.bin"));
        assertEquals("succeeded", finished().getString("status"));
        File saved = new File(remote.getParentFile(), "saved.bin");
        phone.dialogs = intent -> List.of(saved);
        // After the download succeeds, saveFile copies it to whatever file the save dialog
        // returns.
        assertEquals(true, result("saveFile", new JSONObject().put("id", id)));
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test public void transfersCancelResumeRemove() throws Exception {
        register();
        daily();
        // Downloading a name that does not exist must end failed. Cancelling that job marks it
        // cancelled, and resuming runs it again to the same HTTP 404 failure. Removing it leaves
        // the list empty.
        String id = (String) result("download", new JSONObject().put("path", "missing.txt").put("name", "missing.txt"));
        assertEquals("failed", finished().getString("status"));
        result("cancelTransfer", new JSONObject().put("id", id));
        assertEquals("cancelled", state().getJSONArray("transfers").getJSONObject(0).getString("status"));
        result("resumeTransfer", new JSONObject().put("id", id));
        assertTrue(finished().getString("message").contains("HTTP 404"));
        result("removeTransfer", new JSONObject().put("id", id));
        assertEquals(0, state().getJSONArray("transfers").length());
    }

    // Creates a task of the given kind directly on the relay with the app's token. The workdir
    // goes in both the query and the body, and the prompt is simply the kind.
    private JSONObject task(String kind, File project) throws Exception {
        return relay.call("POST", MobileSession.taskRoute(kind) + "?workdir=" + MobileSession.encode(project.getPath()),
                token(), new JSONObject().put("workdir", project.getPath()).put("prompt", kind)).getJSONObject("task");
    }

    // Tasks come back in creation order, so the video task is at index 1. Cancelling needs both
    // its id and its kind, and the cancelled status must also show in a fresh list.
    @Test public void tasksListAllKindsAndCancel() throws Exception {
        register();
        File project = daily();
        for (String kind : new String[]{"image", "video", "local"}) task(kind, project);
        JSONArray tasks = (JSONArray) result("tasks", "{}");
        assertEquals(3, tasks.length());
        assertEquals("video", tasks.getJSONObject(1).getString("kind"));
        JSONObject cancelled = (JSONObject) result("cancelTask", new JSONObject()
                .put("id", tasks.getJSONObject(1).getString("id")).put("kind", "video"));
        assertEquals("cancelled", cancelled.getJSONObject("task").getString("status"));
        assertEquals("cancelled", ((JSONArray) result("tasks", "{}")).getJSONObject(1).getString("status"));
    }

    @Test public void watchNotifiesWhenATaskFinishes() throws Exception {
        register();
        File project = daily();
        // Read straight from the relay to learn when the task is archived. The relay runs tasks
        // for 3 seconds of real time, so pumping alone reaches that point.
        String route = MobileSession.taskRoute("video") + "?workdir=" + MobileSession.encode(project.getPath());
        task("video", project);
        result("watch", "{}");
        assertTrue(state().getBoolean("watching"));
        // The next poll comes 15 s later on the looper's clock: jump there once the relay has finished.
        while (!relay.call("GET", route, token(), null).toString().contains("archived")) phone.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Capped at 500 pumps, waiting for the completion notice to reach the events list.
        for (int round = 0; events.stream().noneMatch(line -> line.contains("创作任务已完成")) && round < 500; round++) {
            phone.pump();
        }
        assertTrue(events.toString(), events.contains("通知：创作任务已完成 · 已完成（替身任务，未生成内容）"));
        // A second watch with a new task still running keeps watching on, and stopWork turns it
        // off.
        task("image", project);
        result("watch", "{}");
        assertTrue(state().getBoolean("watching"));
        result("stopWork", "{}");
        assertFalse(state().getBoolean("watching"));
    }

    @Test public void workbenchSendsTheDraftAsATask() throws Exception {
        register();
        daily();
        // Aiming at android before any device is bound must be refused with the binding message.
        // The cloud target with an image kind opens WorkbenchActivity instead.
        assertEquals("请先使用当前账号绑定手机并在设备设置中开启连接",
                error("chat", new JSONObject().put("draft", "x").put("workTarget", "android")));
        result("chat", new JSONObject().put("draft", "画一只猫").put("workTarget", "cloud").put("taskKind", "image"));
        phone.pump();
        assertTrue(phone.screen() instanceof WorkbenchActivity);
        phone.click("发送");
        // Pumps until the workbench screen closes. The page must then show tasks, with the draft
        // sent as the prompt of an image task.
        for (int round = 0; phone.screen() != null && round < 500; round++) phone.pump();
        assertEquals("tasks", state().getString("page"));
        JSONObject task = ((JSONArray) result("tasks", "{}")).getJSONObject(0);
        assertEquals("画一只猫", task.getString("prompt"));
        assertEquals("image", task.getString("kind"));
    }

    @Test public void deviceAnswersRelayCommandsOnce() throws Exception {
        register();
        result("device", "{}");
        phone.pump();
        // Not bound yet: 开启连接 takes the person to the page's device view.
        phone.click("开启连接");
        phone.pump();
        assertTrue(phone.screen() == null && events.contains("页面：window.CoArtDex.openAccount()"));
        // Binding returns the device id that names this phone's command queue on the relay.
        String device = ((JSONObject) result("bindDevice", "{}")).getString("deviceId");
        String route = "/api/android-devices/" + device + "/commands";
        // Two commands are queued: deviceApps should be answered, while clientLogs is marked as
        // already seen in the ledger below.
        JSONObject apps = relay.call("POST", route, token(), new JSONObject().put("type", "deviceApps")).getJSONObject("command");
        JSONObject replay = relay.call("POST", route, token(), new JSONObject().put("type", "clientLogs")).getJSONObject("command");
        // The ledger already holds this id, as after a run before a restart: it must not run again.
        assertTrue(new CommandLedger(phone.app).reserve(replay.getString("id"), replay.getLong("expiresAt")));
        result("device", "{}");
        phone.pump();
        phone.click("开启连接");
        // Re-reads the command from the relay after each pump, for up to 500 rounds, until it
        // carries an answer. The answer must list the app's own package.
        JSONObject answered = apps;
        for (int round = 0; answered.isNull("answer") && round < 500; round++) {
            phone.pump();
            answered = relay.call("GET", route + "/" + apps.getString("id"), token(), null).getJSONObject("command");
        }
        assertTrue(answered.toString().contains("\"packageName\":\"net.talvebex.codexRelayAndroid\""));
        assertTrue(state().getJSONObject("androidDevice").getBoolean("connected"));
        // The screen reads the connection again each second.
        for (int round = 0; !phone.texts().contains("断开连接") && round < 500; round++) phone.pump();
        // The command already in the ledger must never be run, so it stays pending on the relay.
        assertEquals("pending", relay.call("GET", route + "/" + replay.getString("id"), token(), null)
                .getJSONObject("command").getString("status"));
        // The consent hook accepts the capture prompt.
        phone.consent = intent -> true;
        phone.click("允许屏幕采集");
        // The next poll tells the relay of the grant.
        String record = "/api/android-devices/" + device, granted = "\"screenCapture\":true";
        for (int round = 0; !relay.call("GET", record, token(), null).toString().contains(granted) && round < 500; round++) phone.pump();
        assertTrue(relay.call("GET", record, token(), null).toString().contains(granted));
        // Disconnecting must stop ControlService, and logging out must release the screen capture.
        phone.click("断开连接");
        assertFalse(ControlService.active);
        result("logout", "{}");
        assertFalse(ScreenCapture.held());
    }

    @Test public void diagnosticsReportsAndExport() throws Exception {
        register();
        String own = "net.talvebex.codexRelayAndroid";
        // The installed apps must include this app's own package, which inspectApp reports as a
        // running client process.
        assertTrue(result("deviceApps", "{}").toString().contains(own));
        assertEquals("client-process-running", ((JSONObject) result("inspectApp",
                new JSONObject().put("packageName", own))).getString("runningState"));
        // After Phone.accessibility reports the other package, inspectApp describes it as
        // foreground-observed.
        phone.accessibility(Phone.OTHER_APP);
        assertEquals("foreground-observed", ((JSONObject) result("inspectApp",
                new JSONObject().put("packageName", Phone.OTHER_APP))).getString("runningState"));
        JSONObject report = (JSONObject) result("diagnostics", "{}");
        assertEquals(relay.base, report.getString("relay"));
        // The diagnostics report names the relay base but must not contain the session token.
        assertFalse(report.toString().contains(token()));
        File saved = new File(Files.createTempDirectory("export").toFile(), "report.json");
        phone.dialogs = intent -> List.of(saved);
        // The export goes to the file the dialog returns, and holds the inspected package under
        // application.
        assertEquals(true, result("exportDiagnostics", new JSONObject().put("packageName", own)));
        JSONObject exported = new JSONObject(Files.readString(saved.toPath()));
        assertEquals(own, exported.getJSONObject("application").getString("packageName"));
        // With maxEntries 1, only the newest log entry comes back, and it is the diagnostics event
        // just logged.
        JSONArray logs = (JSONArray) result("clientLogs", new JSONObject().put("maxEntries", 1));
        assertEquals("diagnostics", logs.getJSONObject(0).getString("event"));
        assertEquals(1, logs.length());
    }

    @Test public void themeBackAndBackground() throws Exception {
        // Dark mode must set the page background to the expected colour value and clear every
        // system UI visibility flag.
        result("theme", new JSONObject().put("dark", true));
        phone.pump();
        assertEquals(0xFF17191C, phone.page().getBackgroundColor());
        assertEquals(0, phone.main.get().getWindow().getDecorView().getSystemUiVisibility());
        // Back is handed to the page as a back() script instead of closing the activity.
        phone.main.get().onBackPressed();
        phone.pump();
        assertTrue(events.contains("页面：window.CoArtDex.back()"));
        // The background request must move the activity's task to the back.
        result("background", "{}");
        phone.pump();
        assertTrue(shadowOf(phone.main.get()).isTaskMovedToBack());
    }

    @Test public void bridgeRefusals() throws Exception {
        // Calls the bridge object directly, passing an id of the wrong form and a payload of more
        // than 70,000 characters. The sleep and idle give any reply time to reach the main looper.
        // An empty script list means neither call got an answer.
        MobileActivity.Host host = (MobileActivity.Host) phone.page().getJavascriptInterface("CoArtDexHost");
        host.request("Bad-Id", "state", "{}");
        host.request("long", "state", "\"" + "x".repeat(70_000) + "\"");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageShadow.SCRIPTS.isEmpty());
        // Before login, projects is refused with the sign-in message. After login, an unknown
        // request type is refused as unsupported.
        assertEquals("请先登录账号", error("projects", "{}"));
        register();
        assertEquals("不支持的客户端操作", error("teleport", "{}"));
    }
}
