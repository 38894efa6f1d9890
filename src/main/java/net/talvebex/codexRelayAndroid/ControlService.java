/*
 * Runs the phone's device-control loop as a foreground service. onStartCommand loads the login and
 * its stored binding, then starts one worker thread. That thread polls the relay's device route,
 * answers each command through the ledger and run, and waits up to five seconds or until woken.
 * Static fields shared with MainActivity, DeviceBinding and RuntimeDiagnostics expose whether a
 * loop runs, for which device and in what state, and WAKE guards the worker and wake fields. The
 * same service receives screen-capture consent through a CAPTURE intent and accepts it only while
 * control is active.
 */
package net.talvebex.codexRelayAndroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device control: polls the relay for this phone's commands and answers them with the same
 * diagnostics the page shows, so the workbench's android work target can use them.
 */
public final class ControlService extends Service {
    private static final String CHANNEL = "device-control";
    private static final long POLL_MILLIS = 5_000L;
    /**
     * Lock and monitor for worker and wake; the loop waits on it between polls, and both
     * capabilitiesChanged and revokeImmediately notify it.
     */
    private static final Object WAKE = new Object();
    static volatile boolean active;
    static volatile String state = "未连接";
    /** The device id the running loop serves; "" when none runs. */
    static volatile String device = "";
    /**
     * The thread that owns the loop; a loop keeps running only while this still points at it, so
     * setting it to null or to another thread ends the old loop after its current step.
     */
    private static volatile Thread worker;
    /**
     * Set when a wake-up arrives, so a change that comes while the loop is mid-poll still skips
     * the next wait instead of being lost; read and written only under WAKE.
     */
    private static boolean wake;

    /** Makes a running loop poll at once, so the relay learns the new capabilities. */
    static void capabilitiesChanged() {
        synchronized (WAKE) {
            wake = true;
            WAKE.notifyAll();
        }
    }

    /** Stops the loop at once: no command runs after this returns. */
    static void revokeImmediately() {
        Thread thread;
        synchronized (WAKE) {
            thread = worker;
            // Clearing worker under the lock is what stops the loop: every worker == self check in
            // loop and answer now fails.
            idle();
            WAKE.notifyAll();
        }
        // Interrupting outside the lock breaks the loop out of WAKE.wait or a blocking request
        // right away.
        if (thread != null) thread.interrupt();
    }

    /** The state of no running loop; called under WAKE. */
    private static void idle() {
        worker = null;
        active = false;
        device = "";
        state = "未连接";
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "CAPTURE".equals(intent.getAction())) {
            capture(intent);
            return START_NOT_STICKY;
        }
        try {
            MobileSession session = MobileSession.load(this);
            JSONObject binding = DeviceBinding.stored(this, session);
            // No login, or no binding for the current login, leaves nothing to serve, so the
            // service ends.
            if (binding == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Runs before the worker check so every start through startForegroundService calls
            // startForeground, even when a loop already runs.
            foreground(false);
            synchronized (WAKE) {
                // Only one loop at a time: a second start while a worker lives changes nothing.
                if (worker != null) return START_NOT_STICKY;
                String deviceId = binding.getString("deviceId");
                device = deviceId;
                active = true;
                state = "正在连接";
                worker = new Thread(() -> loop(session, deviceId), "device-control");
                worker.start();
            }
        } catch (Exception e) {
            // A failure to load the session or read deviceId is logged and ends the service
            // without starting a loop.
            DeviceDebugLog.forContext(this).record("error", e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void foreground(boolean capture) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "设备控制", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 301, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_relay).setContentTitle("CoArtDex · 设备控制")
                .setContentText("设备连接已开启").setOngoing(true).setContentIntent(open).build();
        // A media projection needs a running foreground service of that type (Android 14+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(301, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    | (capture ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0));
        } else startForeground(301, note);
    }

    /** Takes the screen-capture consent that MainActivity got, while control runs. */
    private void capture(Intent intent) {
        DeviceDebugLog log = DeviceDebugLog.forContext(this);
        try {
            // Consent is refused when no loop runs, and the catch then stops the service this
            // intent started.
            if (!active) throw new IllegalStateException("请先开启连接，再允许屏幕采集");
            // Promotes the service to the media-projection type before getMediaProjection is
            // called.
            foreground(true);
            MediaProjection projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            if (projection == null) throw new IllegalStateException("未获得屏幕采集授权");
            ScreenCapture.hold(projection);
            log.record("capture", "已获得屏幕采集授权");
            // Wakes the loop so its next poll reports screenCapture as true.
            capabilitiesChanged();
        } catch (Exception e) {
            log.record("capture", e.getMessage());
            if (!active) stopSelf();
        }
    }

    private void loop(MobileSession session, String deviceId) {
        Thread self = Thread.currentThread();
        DeviceDebugLog log = DeviceDebugLog.forContext(this);
        String route = "/api/android-devices/" + MobileSession.encode(deviceId);
        log.record("control", "设备控制已开启");
        try {
            CommandLedger ledger = new CommandLedger(this);
            // One poll per pass, until revokeImmediately or a newer start replaces worker, or a
            // login change or expired auth breaks out.
            while (worker == self) {
                try {
                    // Stops when the stored login differs from the one this loop started with, so
                    // commands are never served under another account.
                    if (!session.sameLogin(MobileSession.load(this))) {
                        log.record("control", "登录已改变，设备控制已停止");
                        break;
                    }
                    // Sent on every poll, so the relay sees the current visibility, accessibility
                    // and capture state.
                    JSONObject capabilities = new JSONObject().put("appVisible", MainActivity.visible)
                            .put("accessibility", RelayAccessibilityService.connected())
                            .put("screenCapture", ScreenCapture.held());
                    JSONArray commands = session.json("POST", route + "/poll",
                            new JSONObject().put("capabilities", capabilities)).optJSONArray("commands");
                    // Guarded so a revoked loop does not overwrite the idle state that
                    // revokeImmediately set.
                    if (worker == self) state = "已连接";
                    // Commands run one by one, and a revoke between them skips the rest of the
                    // batch.
                    for (int index = 0; commands != null && index < commands.length() && worker == self; index++) {
                        answer(session, route, ledger, commands.getJSONObject(index), self, log);
                    }
                } catch (MobileSession.AuthRequiredException expired) {
                    // Expired auth ends the loop once MobileSession.invalidate has handled the
                    // stored login.
                    MobileSession.invalidate(this, expired);
                    break;
                } catch (Exception e) {
                    // An error that comes after a revoke, such as from the interrupt, ends the
                    // loop quietly; any other error is logged and the loop retries after the wait.
                    if (worker != self) break;
                    state = "连接中断，正在重试";
                    log.record("error", e.getMessage());
                }
                synchronized (WAKE) {
                    // Waits POLL_MILLIS (5 s) unless woken or revoked; a wake that came earlier
                    // skips the wait, and wake is reset either way, so one wake gives one early
                    // poll.
                    if (worker == self && !wake) WAKE.wait(POLL_MILLIS);
                    wake = false;
                }
            }
        } catch (Exception e) {
            // An InterruptedException here is the normal result of revokeImmediately and is not
            // logged.
            if (!(e instanceof InterruptedException)) log.record("error", e.getMessage());
        } finally {
            // Clears the interrupt flag so the cleanup below runs without it set.
            Thread.interrupted();
            synchronized (WAKE) {
                // Only the current owner resets the shared state, so a loop started after a revoke
                // keeps its device and active flag.
                if (worker == self) idle();
            }
            log.record("control", "设备控制已停止");
            // stopSelf is posted to the main thread and runs only if no new worker has started by
            // then.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (worker == null) stopSelf();
            });
        }
    }

    /** A command id is reserved before it runs, so a replayed id never runs twice. */
    private void answer(MobileSession session, String route, CommandLedger ledger, JSONObject command,
                        Thread self, DeviceDebugLog log) throws Exception {
        // A command without an id throws out to loop's catch, which logs it and retries after the
        // wait.
        String id = command.getString("id");
        JSONObject answer;
        try {
            // reserve gets the id and its expiresAt, which is 0 when the field is absent; a false
            // result skips the command without sending an answer.
            if (!ledger.reserve(id, command.optLong("expiresAt"))) {
                log.record("replay", "已跳过重复命令 " + id);
                return;
            }
            // Rechecked after reserving, so a revoke that came meanwhile runs no command.
            if (worker != self) return;
            answer = new JSONObject().put("ok", true)
                    .put("result", run(command.getString("type"), command.optJSONObject("payload")));
        } catch (Exception e) {
            answer = new JSONObject().put("ok", false)
                    .put("error", e.getMessage() == null ? "命令执行失败" : e.getMessage());
        }
        // The answer is posted whatever the outcome; if this request fails, its exception goes to
        // loop's catch.
        session.json("POST", route + "/commands/" + MobileSession.encode(id), answer);
        log.record("command", command.optString("type") + " " + id
                + (answer.getBoolean("ok") ? " 已完成" : " 失败"));
    }

    private Object run(String type, JSONObject payload) throws Exception {
        JSONObject values = payload == null ? new JSONObject() : payload;
        // For example clientLogs with payload {"maxEntries":500} returns the newest 200 entries,
        // since read clamps to 1..200; without a payload it asks for 50.
        switch (type) {
            case "deviceApps": return AppDiagnostics.list(this);
            case "inspectApp": return AppDiagnostics.inspect(this, values.getString("packageName"));
            // diagnostics stores the report as the latest one before returning it.
            case "diagnostics": return RuntimeDiagnostics.save(this, RuntimeDiagnostics.check(this));
            case "clientLogs": return DeviceDebugLog.forContext(this).read(values.optInt("maxEntries", 50));
            default: throw new IllegalArgumentException("不支持的设备命令");
        }
    }

    @Override public void onDestroy() {
        // Stops the loop whenever the system or stopService destroys the service.
        revokeImmediately();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
