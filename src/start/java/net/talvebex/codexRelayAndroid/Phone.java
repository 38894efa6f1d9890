/*
 * Drives the app under Robolectric by playing the page, the system and the person. The constructor
 * resets the app's static state, registers LocalFiles, installs a second launchable app and starts
 * the main activity. From then on each action ends in pump, which advances the main looper by real
 * elapsed time and drains the page's scripts, turning bridge replies into answers and the rest
 * into events. pump then starts and stops services, answers dialogs and consent, opens or closes
 * screens, and reports new notifications. Screens the app opens sit on a stack above the main
 * activity, which stays paused while any are shown.
 */
package net.talvebex.codexRelayAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the host's part around the app under Robolectric, and no more: the page's bridge calls,
 * the services and screens the app starts, the system's file dialogs and notifications. The start
 * driver and the tests both run the app through it.
 */
public final class Phone {
    /**
     * Bridge replies start with this prefix; pump strips it and the final ")" to parse the JSON
     * reply.
     */
    private static final String RECEIVE = "window.CoArtDex&&window.CoArtDex.receive(";
    /** A second launchable app on the phone, beside this one. */
    public static final String OTHER_APP = "com.example.notes";
    /**
     * Static, so a service left by an earlier Phone is still reachable and fresh can tear it down.
     */
    private static ServiceController<RelayAccessibilityService> accessibility;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MobileActivity> main;
    /** Answers a file picker or save dialog with the chosen local files, or null to cancel. */
    public Function<Intent, List<File>> dialogs = intent -> null;
    /** Answers the screen-capture consent prompt: true allows. */
    public Predicate<Intent> consent = intent -> false;
    /** Told of page refreshes, screens and notifications. */
    public Consumer<String> events = line -> { };
    /**
     * One controller per service class, in first-start order; a repeated start reuses the existing
     * controller.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Screens above the main activity, with the top screen first.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Bridge replies keyed by request id, held until request takes them.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Notifications already reported, so each one is told to events only once.
     */
    private final Set<Notification> notified = new HashSet<>();
    /**
     * Counter for request ids: r1, r2, and so on, per Phone.
     */
    private int next;
    /**
     * Start ids handed to onStartCommand, rising across all services.
     */
    private int starts;
    /**
     * The real time the looper was last advanced to.
     */
    private long clock = System.currentTimeMillis();

    public Phone(Intent launch) throws Exception {
        // State is reset before the activity is built, so the new activity sees the statics a new
        // process would.
        fresh();
        Robolectric.setupContentProvider(LocalFiles.class, LocalFiles.AUTHORITY);
        install();
        main = Robolectric.buildActivity(MobileActivity.class, launch).setup();
        pump();
    }

    /** A new process: the app's static state starts over. */
    private static void fresh() throws Exception {
        PageShadow.SCRIPTS.clear();
        // Clears the private static instance by reflection, since nothing shown here resets it
        // otherwise.
        Field instance = MobileTransfers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ControlService.revokeImmediately();
        MobileWorkService.watching = false;
        MainActivity.BINDING.set(false);
        ScreenCapture.stop();
        accessibilityOff();
    }

    private static void accessibilityOff() {
        // The service is unbound before it is destroyed.
        if (accessibility != null) accessibility.unbind().destroy();
        accessibility = null;
    }

    /**
     * Adds OTHER_APP with a label and a MAIN/LAUNCHER activity, so lookups for launchable apps
     * find it.
     */
    private void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER_APP;
        info.applicationInfo.nonLocalizedLabel = "便签";
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(OTHER_APP, OTHER_APP + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * As the system does when the person turns the accessibility service on and then opens the
     * given app; null turns the service off again.
     */
    public void accessibility(String packageName) throws Exception {
        if (packageName == null) {
            accessibilityOff();
        } else {
            // The service is created, bound and connected only once; later calls only send the
            // window event.
            if (accessibility == null) {
                accessibility = Robolectric.buildService(RelayAccessibilityService.class).create().bind();
                accessibility.get().onServiceConnected();
            }
            // A window-state change carrying the package name stands for the person bringing that
            // app to the front.
            AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(packageName);
            accessibility.get().onAccessibilityEvent(event);
        }
        pump();
    }

    public PageShadow page() {
        ViewGroup content = main.get().findViewById(android.R.id.content);
        // The page must be the first child of the activity's content view.
        return Shadow.extract(content.getChildAt(0));
    }

    /** Sends one bridge request as the page does and waits for the activity's answer. */
    public JSONObject request(String type, Object payload) throws Exception {
        String id = "r" + ++next;
        ((MobileActivity.Host) page().getJavascriptInterface("CoArtDexHost")).request(id, type, payload.toString());
        // Waits for at least 3001 pumps, each sleeping 20 ms, so roughly a minute passes before it
        // fails.
        for (int round = 0; !answers.containsKey(id); round++) {
            if (round > 3000) throw new AssertionError("no answer to " + type);
            pump();
        }
        // The reply is removed so that answers only holds replies not yet taken.
        return answers.remove(id);
    }

    /** Lets the main looper, services, screens and dialogs run for a moment. */
    public void pump() throws Exception {
        // A short real sleep lets other threads make progress between pumps.
        Thread.sleep(20);
        // The looper's clock follows the real one, so delayed work (a 15 s poll) comes on time.
        long now = System.currentTimeMillis();
        // Math.max keeps the step from going negative if the wall clock moves back; 20 ms since
        // the last pump idles the looper for 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        for (String script; (script = PageShadow.SCRIPTS.poll()) != null; ) {
            if (script.startsWith(RECEIVE)) {
                // The JSON sits between the prefix and the last character, the call's closing
                // parenthesis.
                JSONObject value = new JSONObject(script.substring(RECEIVE.length(), script.length() - 1));
                answers.put(value.getString("id"), value);
            } else events.accept("页面：" + script.replace("window.CoArtDex&&", ""));
        }
        // Services are handled first, then dialogs, then screens, so a screen started by a service
        // in this pump opens in the same pump.
        services();
        dialogs();
        screens();
        for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // add returns false for a notification already told, so each is reported once.
            if (notified.add(note)) events.accept("通知：" + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Pumps for the given time. */
    public void await(long millis) throws Exception {
        // A wait of zero or less does no pump at all.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) pump();
    }

    private void services() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The intent must name a component: the class is loaded from its class name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            // The service is built with the first intent that starts it and created once.
            if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
            // Every start gets a new, higher start id, even across different services.
            controller.withIntent(intent).startCommand(0, ++starts);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service this map does not hold is ignored.
            ServiceController<? extends Service> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) controller.destroy();
        }
        // Services that called stopSelf are destroyed and dropped from the map.
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }

    private void dialogs() {
        // Robolectric keeps one list of prompts for every screen. The page's activity opens the
        // document dialogs; the consent prompt comes from the screen in front, the device settings.
        ShadowActivity shadow = shadowOf(main.get());
        for (ShadowActivity.IntentForResult asked; (asked = shadow.getNextStartedActivityForResult()) != null; ) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a fresh capture intent is enough to recognise the prompt.
            if (asked.intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
                boolean allowed = consent.test(asked.intent);
                // The result goes to the top screen if there is one, otherwise to the main
                // activity; on allow, the GRANT extra is what CaptureShadow checks before handing
                // out a projection.
                shadowOf(screen() == null ? main.get() : screen()).receiveResult(asked.intent,
                        allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        allowed ? new Intent().putExtra(CaptureShadow.GRANT, true) : null);
                continue;
            }
            // Other prompts stay unanswered.
            if (!Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction())
                    && !Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction())) continue;
            List<File> files = dialogs.apply(asked.intent);
            Intent data = null;
            // A null or empty answer gives RESULT_CANCELED with no data; otherwise the first file
            // is the data URI and all the files make up the clip.
            if (files != null && !files.isEmpty()) {
                data = new Intent().setData(LocalFiles.uri(files.get(0)));
                data.setClipData(LocalFiles.clip(files));
            }
            shadow.receiveResult(asked.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
    }

    private void screens() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An intent without a component gets an empty name, matches neither branch and is
            // dropped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(MobileActivity.class.getName())) {
                while (!screens.isEmpty()) close();
                main.newIntent(intent);
            } else if (name.startsWith(MobileActivity.class.getPackage().getName() + ".")) {
                // The main activity is paused only when the first screen opens over it.
                if (screens.isEmpty()) main.pause();
                screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
                events.accept("打开：" + name.substring(name.lastIndexOf('.') + 1) + " " + texts());
            }
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) close();
    }

    /** Closes the screen on top, as the back key does. */
    public void close() {
        // pop throws when no screen is open, so callers check screen() first.
        ActivityController<? extends Activity> screen = screens.pop();
        screen.pause().stop().destroy();
        events.accept("关闭：" + screen.get().getClass().getSimpleName());
        // The main activity resumes when the last screen closes, matching the pause in screens.
        if (screens.isEmpty()) main.resume();
    }

    public Activity screen() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** The texts of the screen on top, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Empty when no screen is open; the main activity itself is not searched.
        if (screen() != null) collect(screen().getWindow().getDecorView(), texts, null);
        return texts;
    }

    public void click(String text) throws Exception {
        List<View> found = new ArrayList<>();
        // A screen must be open; the first TextView in tree order, parent before children, whose
        // text equals the given text exactly is clicked.
        collect(screen().getWindow().getDecorView(), new ArrayList<>(), found);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("没有这个按钮：" + text);
    }

    public void type(String text) throws Exception {
        List<View> found = new ArrayList<>();
        collect(screen().getWindow().getDecorView(), new ArrayList<>(), found);
        for (View view : found) {
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("没有输入框");
    }

    /**
     * Walks the tree depth first, parent before children; with views null only the texts are
     * gathered.
     */
    private static void collect(View view, List<String> texts, List<View> views) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), texts, views);
            }
        }
    }

    /** Taps the newest notification that opens the given page. */
    public void open(String page) throws Exception {
        List<Notification> notes = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Notifications are walked from the end of the list backwards, and the first whose content
        // intent has a matching "page" extra wins.
        for (int index = notes.size() - 1; index >= 0; index--) {
            Intent intent = shadowOf(notes.get(index).contentIntent).getSavedIntent();
            if (page.equals(intent.getStringExtra("page"))) {
                while (!screens.isEmpty()) close();
                main.newIntent(intent);
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("没有打开该页面的通知");
    }
}
