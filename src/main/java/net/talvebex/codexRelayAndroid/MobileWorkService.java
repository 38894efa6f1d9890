/*
 * Keeps a foreground service alive while it drains queued file transfers for the signed-in session
 * scope and, when asked to watch a project, polls that project's task list every 15 seconds to
 * notify when a task finishes. onStartCommand loads the session, resets the watch state on WATCH,
 * enters the foreground and starts both the drain loop and the poll chain on a two-thread pool.
 * Each worker reports back through a main-thread handler to finishIfIdle, which restarts draining
 * if more transfers are queued, or stops the service once nothing is draining or watched. The
 * static watch flag, project and scope let other classes ask isWatching.
 */
package net.talvebex.codexRelayAndroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileWorkService extends Service {
    private static final String CHANNEL = "mobile-work";
    private static final String DONE = "mobile-results";
    /**
     * Cleared when a poll finds no active task, after three consecutive errors, on expired login,
     * or by stopWork.
     */
    static volatile boolean watching;
    private static volatile String notificationProject = "", notificationScope = "";

    /**
     * A watch only starts with a non-empty project, so this is true only for the exact scope and
     * project of a live watch.
     */
    static boolean isWatching(String scope, String project) {
        return watching && notificationScope.equals(scope) && notificationProject.equals(project);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Compare-and-set guards so at most one drain loop and one poll run on the pool at a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean(), polling = new AtomicBoolean();
    private volatile String watchedProject = "", scope = "";
    private int errors;
    private long watchStarted;
    /**
     * Maps "kind:id" to "done" or "active"; its monitor also orders watch resets against poll
     * updates.
     */
    private final Map<String, String> observed = new HashMap<>();
    private volatile boolean stopped;
    /**
     * Bumped on every WATCH; a poll that started under an older value drops its results and its
     * error handling.
     */
    private volatile int watchGeneration;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (stopped || !watching) return;
            final int generation = watchGeneration;
            // If the previous poll is still running, skip; that poll's finally block schedules the
            // next one.
            if (!polling.compareAndSet(false, true)) return;
            workers.execute(() -> {
                try {
                    final MobileSession session = MobileSession.load(MobileWorkService.this);
                    // A missing or switched session and a watch older than 7,200,000 ms (two
                    // hours) both count as an ordinary poll error.
                    if (session == null || !session.scope.equals(scope)) throw new IllegalStateException();
                    if (System.currentTimeMillis() - watchStarted > 7_200_000L) throw new IllegalStateException();
                    final JSONArray tasks = session.tasks(watchedProject);
                    boolean active = false;
                    synchronized (observed) {
                        if (generation != watchGeneration || stopped) return;
                        for (int i = 0; i < tasks.length(); i++) {
                            final JSONObject task = tasks.getJSONObject(i);
                            final String status = task.optString("status");
                            final String key = task.optString("kind") + ":" + task.optString("id");
                            // One unavailable task fails the whole poll, even after earlier tasks
                            // were recorded.
                            if (status.equals("unavailable")) throw new IllegalStateException();
                            if (task.optString("id").isEmpty()) continue;
                            final boolean terminal = Arrays.asList(
                                "succeeded", "failed", "cancelled", "interrupted", "expired").contains(status);
                            // A succeeded video counts as finished only once archived; e.g. a
                            // video with status succeeded and deliveryStatus pending stays active.
                            final boolean imported = !task.optString("kind").equals("video") || !status.equals("succeeded")
                                || task.optString("deliveryStatus").equals("archived");
                            final boolean finished = terminal && imported;
                            // Notifies only on an active-to-done change, so tasks already finished
                            // on a watch's first poll (previous null) are recorded silently, and
                            // later polls never notify twice.
                            final String previous = observed.put(key, finished ? "done" : "active");
                            if (finished && "active".equals(previous)) completed(MobileWorkService.this,
                                status.equals("succeeded") ? "创作任务已完成" : "任务状态已更新",
                                task.optString("message", "点击查看结果"), scope);
                            if (!finished) active = true;
                        }
                    }
                    // Errors counts consecutive failures; a clean poll resets it.
                    errors = 0;
                    // With no task still active, the finally block sees watching false and moves
                    // on to finishIfIdle instead of rescheduling. A newer watch keeps its flag.
                    if (!active) {
                        synchronized (observed) {
                            // Only the generation that ran this poll may clear the flag, so a
                            // watch started meanwhile keeps running.
                            if (generation == watchGeneration) watching = false;
                        }
                    }
                } catch (MobileSession.AuthRequiredException expired) {
                    try {
                        // Invalidation failure is ignored so the watch still stops and the user is
                        // told to sign in again.
                        MobileSession.invalidate(MobileWorkService.this, expired);
                    } catch (Exception ignored) {
                    }
                    if (generation != watchGeneration) return;
                    watching = false;
                    completed(MobileWorkService.this, "请重新登录", "登录已失效，手机任务跟踪已暂停", scope);
                } catch (Exception ignored) {
                    if (generation != watchGeneration) return;
                    // Three failures in a row, about 15 seconds apart, end the watch with a notice
                    // to refresh by hand.
                    if (++errors >= 3) {
                        watching = false;
                        completed(MobileWorkService.this, "任务跟踪已暂停", "连接暂不可用，请打开任务页手动刷新", scope);
                    }
                } finally {
                    polling.set(false);
                    // The reschedule decision runs on the main thread after the worker has updated
                    // watching, and falls to finishIfIdle once the watch is off.
                    handler.post(() -> {
                        if (watching && !stopped) handler.postDelayed(poll, 15_000L);
                        else finishIfIdle();
                    });
                }
            });
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        channels(this);
    }

    /**
     * Called before every completion notice as well, so notices can be posted even from code that
     * never created this service.
     */
    static void channels(Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "传输与任务跟踪", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(DONE, "任务完成", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static void completed(Context context, String title, String text, String scope) {
        channels(context);
        final Intent open = new Intent(context, MobileActivity.class)
            .putExtra("page", "tasks").putExtra("scope", scope)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The low 30 bits of nanoTime give a non-negative id used as both request code and
        // notification id, so a new notice normally does not replace an earlier one.
        final int code = (int) (System.nanoTime() & 0x3fff_ffffL);
        final PendingIntent intent = PendingIntent.getActivity(context, code, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Notification note = new Notification.Builder(context, DONE)
            .setSmallIcon(R.drawable.ic_relay).setContentTitle(title).setContentText(text)
            .setContentIntent(intent).setAutoCancel(true).build();
        // A SecurityException from notify is dropped so the calling poll or drain carries on.
        try {
            context.getSystemService(NotificationManager.class).notify(code, note);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * The text reflects watching when built, and is only rebuilt on each onStartCommand.
     */
    private Notification notice() {
        // The STOP action comes back through onStartCommand, which calls stopWork.
        final PendingIntent stop = PendingIntent.getService(this, 203,
            new Intent(this, MobileWorkService.class).setAction("STOP"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent open = PendingIntent.getActivity(this, 202,
            new Intent(this, MobileActivity.class).putExtra("page", "tasks")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_relay).setContentTitle("CoArtDex · 任务进行中")
            .setContentText(watching ? "正在传输或跟踪任务，完成后通知你" : "正在传输文件，可在任务页查看进度")
            .setOngoing(true).setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "暂停传输与跟踪", stop).build()).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as from a system restart, is handled like STOP.
        if (intent == null || "STOP".equals(intent.getAction())) {
            stopWork();
            return START_NOT_STICKY;
        }
        MobileSession session;
        try {
            session = MobileSession.load(this);
            if (session == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // A start for a different scope than the one held stops all work instead of switching.
            if (!scope.isEmpty() && !scope.equals(session.scope)) {
                stopWork();
                return START_NOT_STICKY;
            }
            scope = session.scope;
            // Lets a fresh start re-arm loops stopped by an earlier finishIfIdle.
            stopped = false;
            if ("WATCH".equals(intent.getAction())) {
                // Resetting under the observed lock means an in-flight poll either finishes its
                // update first or sees the new generation and returns.
                synchronized (observed) {
                    watchGeneration++;
                    watchedProject = intent.getStringExtra("project");
                    if (watchedProject == null) watchedProject = "";
                    notificationProject = watchedProject;
                    notificationScope = scope;
                    observed.clear();
                    errors = 0;
                    watchStarted = System.currentTimeMillis();
                    watching = !watchedProject.isEmpty();
                }
            }
            // On API 34+ with a watch the type is DATA_SYNC plus SPECIAL_USE; on API 29 to 33 only
            // DATA_SYNC; older versions use the overload without a type.
            final int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0)
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && watching
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(201, notice(), type);
            else startForeground(201, notice());
            drain(session);
            // Removing any pending poll before posting keeps repeated starts from running two poll
            // chains.
            handler.removeCallbacks(poll);
            if (watching) handler.post(poll);
        } catch (Exception ignored) {
            stopWork();
        }
        return START_NOT_STICKY;
    }

    /**
     * Takes queued transfers for the session's scope one at a time until none remain or the
     * service stops; any exception ends the loop with a paused-transfer notice.
     */
    private void drain(MobileSession session) {
        if (!draining.compareAndSet(false, true)) return;
        workers.execute(() -> {
            try {
                final MobileTransfers transfers = MobileTransfers.get(this);
                for (;;) {
                    if (stopped) return;
                    final JSONObject task = transfers.next(session.scope);
                    if (task == null) return;
                    transfers.run(task, session);
                }
            } catch (Exception ignored) {
                completed(this, "文件传输已暂停", "请打开任务页查看并手动继续", scope);
            } finally {
                draining.set(false);
                handler.post(this::finishIfIdle);
            }
        });
    }

    /**
     * Rechecks the queue because transfers may be added after the drain loop saw it empty; the
     * service stops only when no drain runs and no watch is active.
     */
    private void finishIfIdle() {
        if (stopped) return;
        try {
            final MobileSession session = MobileSession.load(this);
            if (session != null && session.scope.equals(scope)
                && MobileTransfers.get(this).next(scope) != null) {
                drain(session);
                return;
            }
        } catch (Exception ignored) {
        }
        if (!draining.get() && !watching) {
            stopped = true;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Cancels every handler callback, including the poll chain, and asks transfers to stop;
     * running workers exit when they next check stopped.
     */
    private void stopWork() {
        stopped = true;
        watching = false;
        handler.removeCallbacksAndMessages(null);
        try {
            MobileTransfers.get(this).stopAll();
        } catch (Exception ignored) {
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Called when the system ends the foreground time allowance; all work stops the same way as
     * the STOP action.
     */
    @Override public void onTimeout(int id, int type) {
        stopWork();
    }

    @Override public void onDestroy() {
        stopWork();
        // Interrupts any drain or poll still running on the pool.
        workers.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
