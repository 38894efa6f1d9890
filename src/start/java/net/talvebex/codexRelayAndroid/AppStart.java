/*
 * Runs the app as one Robolectric test, started from main, and drives it from standard input one
 * line at a time through a Phone. The first word of each line picks the action: share, click,
 * type, back, open, accessibility or wait. Any other word is sent as a bridge request type, with
 * the rest of the line as its JSON payload. After each step the phone is pumped and the top
 * screen's texts are printed, and an error is printed without ending the loop. The consent and
 * dialog callbacks read from the same reader, so a prompt raised by a step takes the next input
 * line as its answer.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, its host here, and plays the page and the system for a person
 * at the terminal: one line a step, read from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, CaptureShadow.class, CaptureShadow.Projection.class})
public final class AppStart {
    // The one reader shared by the command loop and the prompt answers in consent and dialog.
    private BufferedReader input;

    public static void main(String[] args) {
        // The exit status is 0 only when the run test passes, so an exception outside the loop's
        // catch, such as one from the Phone constructor, gives 1.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Phone phone = new Phone(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        phone.events = line -> System.out.println("· " + line);
        phone.dialogs = this::dialog;
        phone.consent = this::consent;
        System.out.println("应用已启动：" + phone.page().getLastLoadedUrl());
        System.out.println("每行一步：TYPE {json} | share 文本 | share 文件… | click 文字 | type 文字 | back | open tasks | accessibility 包名|off | wait 秒 | quit");
        // The loop ends at end of input or at a line that is exactly quit once trimmed.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a script fed on standard input
            // can carry its own notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The line is split only at its first run of whitespace, so the rest keeps its inner
            // spaces: "share a.txt b.txt" gives the command "share" and the rest "a.txt b.txt".
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    // A share reaches the already running main activity as a new intent, not as a
                    // fresh launch.
                    case "share": phone.main.newIntent(share(rest)); phone.pump(); break;
                    case "click": phone.click(rest); break;
                    case "type": phone.type(rest); break;
                    // Back closes the top screen Phone opened; only when there is none does the
                    // main activity handle it.
                    case "back": if (phone.screen() != null) phone.close(); else phone.main.get().onBackPressed(); break;
                    case "open": phone.open(rest); break;
                    case "accessibility": phone.accessibility(rest.equals("off") ? null : rest); break;
                    // The wait is given in seconds and may be fractional: "wait 1.5" pumps for
                    // 1500 ms, and a non-number ends up in the catch below.
                    case "wait": phone.await((long) (Double.parseDouble(rest) * 1000)); break;
                    default:
                        // Example: "ping" alone sends request("ping", "{}"); "ping {\"a\":1}"
                        // sends that object text as the payload.
                        JSONObject answer = phone.request(parts[0], rest.isEmpty() ? "{}" : rest);
                        System.out.println(answer);
                }
                // A further pump lets work posted by the step run before the screen is printed.
                phone.pump();
                if (phone.screen() != null) System.out.println("屏幕 " + phone.screen().getClass().getSimpleName() + "：" + phone.texts());
            } catch (Exception e) {
                // Only the message is printed and the next line is read.
                System.out.println("错误：" + e.getMessage());
            }
        }
    }

    /** Local files become a multiple share; anything else is shared as text. */
    static Intent share(String rest) {
        // Every word must name an existing file for a file share: "share a.txt b.txt" gives two
        // content URIs, while "share hello" is sent as text unless a file named hello exists.
        List<File> files = files(rest);
        if (files == null) return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(LocalFiles.uri(file));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The same URIs also go in as clip data, one item per file.
        intent.setClipData(LocalFiles.clip(files));
        return intent;
    }

    /** The named local files, or null when a name is not an existing file. */
    private static List<File> files(String names) {
        List<File> files = new ArrayList<>();
        // A blank input splits into one empty name, so it returns null rather than an empty list,
        // and a non-null result always holds at least one file.
        for (String name : names.trim().split("\\s+")) {
            File file = new File(name).getAbsoluteFile();
            if (name.isEmpty() || !file.isFile()) return null;
            files.add(file);
        }
        return files;
    }

    /** The screen-capture consent prompt asks the person for "allow" or "cancel". */
    private boolean consent(Intent intent) {
        // Only "allow", after trimming, grants; any other line, end of input or a read error
        // denies.
        System.out.println("· 屏幕采集授权：输入 allow 或 cancel");
        try {
            String line = input.readLine();
            System.out.println("> " + line);
            return line != null && line.trim().equals("allow");
        } catch (Exception e) {
            return false;
        }
    }

    /** The file picker and the save dialog ask the person for local files, or "cancel". */
    private List<File> dialog(Intent intent) {
        // A CREATE_DOCUMENT intent is the save dialog; any other intent is treated as the file
        // picker.
        boolean save = Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction());
        System.out.println(save
                ? "· 保存窗口（" + intent.getStringExtra(Intent.EXTRA_TITLE) + "）：输入要写入的本地文件路径，或 cancel"
                : "· 文件选择器：输入一个或多个本地文件路径，或 cancel");
        try {
            String line = input.readLine();
            System.out.println("> " + line);
            if (line == null || line.trim().equals("cancel")) return null;
            // The save target is the whole trimmed line, spaces included, and it need not exist
            // yet.
            if (save) return List.of(new File(line.trim()).getAbsoluteFile());
            // A single missing file cancels the whole pick, because files then returns null.
            List<File> files = files(line);
            if (files == null) System.out.println("· 找不到文件，已取消");
            return files;
        } catch (Exception e) {
            return null;
        }
    }
}
