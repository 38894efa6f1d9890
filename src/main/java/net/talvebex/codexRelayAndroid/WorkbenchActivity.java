/*
 * Opens from the page with the project, work target, task kind, draft, references and theme as
 * extras, lets the user edit the draft, and posts it to the relay as a task. The network call runs
 * on a single background thread. On success the screen returns to the page's tasks view and
 * closes; on failure it shows the error and allows another try.
 */
package net.talvebex.codexRelayAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends the page's draft as a task of the chosen kind for the current project. */
public final class WorkbenchActivity extends Activity {
    /**
     * A single thread, so sends run in order and never on the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MobileSession session;
    private EditText draft;
    private Button send;
    private TextView message;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        try {
            session = MobileSession.load(this);
        } catch (Exception e) {
            session = null;
        }
        // Opened for one login only: any other stored login closes the screen.
        if (session == null || !session.scope.equals(intent.getStringExtra("scope"))) {
            finish();
            return;
        }
        Configuration configuration = new Configuration(getResources().getConfiguration());
        // Replaces only the night bits of uiMode: a theme extra of dark forces night mode, and
        // anything else forces day.
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | ("dark".equals(intent.getStringExtra("theme"))
                    ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        // Colours are read from this context, so the screen follows the page's theme rather than
        // the system setting.
        Context theme = createConfigurationContext(configuration);
        LinearLayout root = MainActivity.screen(this, theme);
        TextView header = new TextView(this);
        header.setText("项目：" + intent.getStringExtra("project") + "\n工作端：" + intent.getStringExtra("workTarget"));
        header.setTextColor(MobileTheme.text(theme));
        root.addView(header);
        draft = new EditText(this);
        draft.setText(intent.getStringExtra("draft"));
        draft.setTextColor(MobileTheme.text(theme));
        draft.setBackgroundColor(MobileTheme.surface(theme));
        draft.setMinLines(4);
        root.addView(draft);
        TextView references = new TextView(this);
        // Only the count is shown here; references() reads the same list again when the task is
        // sent.
        references.setText("引用文件：" + references().length() + " 个");
        references.setTextColor(MobileTheme.muted(theme));
        root.addView(references);
        send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(view -> send());
        root.addView(send);
        message = new TextView(this);
        message.setTextColor(MobileTheme.focus(theme));
        root.addView(message);
        setContentView(root);
    }

    private JSONArray references() {
        try {
            // A missing or unparsable extra gives an empty array, so the count shows 0 and the
            // task carries no references.
            return new JSONArray(getIntent().getStringExtra("references"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void send() {
        String prompt = draft.getText().toString().trim();
        if (prompt.isEmpty()) {
            message.setText("请输入要发送的内容");
            return;
        }
        Intent intent = getIntent();
        String project = intent.getStringExtra("project");
        String kind = intent.getStringExtra("taskKind");
        // Stays disabled until the request ends, so one tap sends one task.
        send.setEnabled(false);
        message.setText("正在发送");
        worker.execute(() -> {
            try {
                // A missing or empty taskKind falls back to local; the project goes both into the
                // encoded workdir query and into the body.
                session.json("POST", MobileSession.taskRoute(kind == null || kind.isEmpty() ? "local" : kind)
                        + "?workdir=" + MobileSession.encode(project), new JSONObject()
                        .put("workdir", project).put("prompt", prompt).put("references", references())
                        .put("workTarget", intent.getStringExtra("workTarget")));
                // UI work goes back to the main thread, and the flags reuse the existing page
                // instead of stacking a new one.
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MobileActivity.class).putExtra("page", "tasks")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    message.setText(e.getMessage());
                    send.setEnabled(true);
                });
            }
        });
    }

    @Override protected void onDestroy() {
        // Stops taking new sends; one already queued still runs.
        worker.shutdown();
        super.onDestroy();
    }
}
