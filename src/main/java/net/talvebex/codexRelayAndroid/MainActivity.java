/*
 * Shows the device settings screen and drives ControlService from it. The connect button starts or
 * revokes the control loop, and the capture button asks the system for screen-capture consent and
 * hands the result to the service. Because the loop runs on its own thread, the screen reads the
 * shared static state again every second while it is resumed. visible and the capabilitiesChanged
 * calls keep the relay's view of the app current, and screen is shared with WorkbenchActivity to
 * build a themed root.
 */
package net.talvebex.codexRelayAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Device settings: the binding, the device connection and the screen-capture consent. */
public final class MainActivity extends Activity {
    /** True while one of the app's screens is in front. */
    static volatile boolean visible;
    /** True while DeviceBinding.bind runs. */
    static final AtomicBoolean BINDING = new AtomicBoolean();
    private TextView status;
    private TextView message;
    private Button connect;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The connection changes on ControlService's thread, so the screen reads it again each second. */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refresh();
            // Reschedules itself; onPause removes it, so it runs only while the activity is in
            // front.
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = screen(this, this);
        TextView title = text(root, "设备设置");
        title.setTextSize(22);
        status = text(root, "");
        connect = new Button(this);
        connect.setOnClickListener(view -> toggle());
        root.addView(connect);
        Button capture = new Button(this);
        capture.setText("允许屏幕采集");
        capture.setOnClickListener(view -> askCapture());
        root.addView(capture);
        message = text(root, "");
        message.setTextColor(MobileTheme.focus(this));
        setContentView(root);
    }

    /** The vertical root of a screen built in code, in the colours of theme. */
    static LinearLayout screen(Activity activity, Context theme) {
        // theme may differ from activity: WorkbenchActivity passes a context with a forced night
        // mode, so colours follow it while the views still belong to activity.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setPadding(48, 48, 48, 48);
        root.setBackgroundColor(MobileTheme.background(theme));
        activity.getWindow().setStatusBarColor(MobileTheme.background(theme));
        return root;
    }

    private TextView text(LinearLayout root, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(MobileTheme.text(this));
        view.setPadding(0, 16, 0, 16);
        root.addView(view);
        return view;
    }

    private void refresh() {
        String binding;
        try {
            // A failure to load the session or the binding is shown as a read error instead of
            // being thrown.
            JSONObject device = DeviceBinding.publicState(this, MobileSession.load(this));
            binding = device.getBoolean("bound") ? "已绑定：" + device.getString("name") : "未绑定当前账号";
        } catch (Exception e) {
            binding = "无法读取绑定状态";
        }
        status.setText("绑定：" + binding + "\n连接：" + ControlService.state
                + "\n屏幕采集：" + (ScreenCapture.held() ? "已授权" : "未授权"));
        connect.setText(ControlService.active ? "断开连接" : "开启连接");
    }

    private void toggle() {
        message.setText("");
        if (ControlService.active) {
            // Revokes first so no command runs after the tap, then stops the service, whose
            // onDestroy revokes again.
            ControlService.revokeImmediately();
            stopService(new Intent(this, ControlService.class));
        } else {
            try {
                // Without a binding for this login the service would stop itself at once, so the
                // user is sent to bind first.
                if (!DeviceBinding.publicState(this, MobileSession.load(this)).getBoolean("bound")) {
                    // The page's device view is where the phone is bound to the current login.
                    startActivity(new Intent(this, MobileActivity.class).putExtra("page", "account")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else {
                    // The service has to call startForeground soon after this, which
                    // ControlService.onStartCommand does before anything else.
                    startForegroundService(new Intent(this, ControlService.class));
                    message.setText("正在开启连接");
                }
            } catch (Exception e) {
                message.setText(e.getMessage());
            }
        }
        refresh();
    }

    private void askCapture() {
        if (!ControlService.active) {
            message.setText("请先开启连接，再允许屏幕采集");
            return;
        }
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 1) return;
        if (result != RESULT_OK || data == null) {
            message.setText("未获得屏幕采集授权");
        } else if (!ControlService.active) {
            // Checked again because the connection may have stopped while the consent dialog was
            // open.
            message.setText("请先开启连接，再允许屏幕采集");
        } else {
            // ControlService takes the consent, since it runs as a media-projection service.
            startService(new Intent(this, ControlService.class).setAction("CAPTURE")
                    .putExtra("code", result).putExtra("data", data));
            message.setText("已提交屏幕采集授权");
        }
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Wakes the loop so the relay learns at once that the app is visible.
        ControlService.capabilitiesChanged();
        ticker.run();
    }

    @Override protected void onPause() {
        visible = false;
        // Removing the ticker stops the once-a-second refresh until onResume starts it again.
        handler.removeCallbacks(ticker);
        ControlService.capabilitiesChanged();
        super.onPause();
    }
}
