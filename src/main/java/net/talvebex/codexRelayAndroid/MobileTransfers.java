/*
 * Keeps a ledger of upload and download jobs for each account scope, stored as a JSON array in an
 * AtomicFile under the app's files directory, and runs each job over HTTP. Callers create jobs
 * with upload or download, take the oldest queued job for a scope with next, then call run, which
 * hands off to uploadFile or downloadFile. While those loops run, stop, resume and remove change
 * the record, and the loops notice through check between buffers. The job map, the live-call map
 * and the executing set are guarded by the instance monitor, and status changes are written back
 * through save.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent client-side transfer records and the state of running transfers. */
final class MobileTransfers {
    /**
     * Client-side cap of 1 GiB (1024^3 = 1,073,741,824 bytes) for both directions; uploads also
     * take the smaller of this and the server's maxBytes.
     */
    static final long MAX_BYTES = 1024L * 1024 * 1024;
    /**
     * Free space that space() leaves untouched: writing n bytes needs at least n + 64 MiB usable
     * in root.
     */
    static final long RESERVE = 64L * 1024 * 1024;
    /**
     * Process-wide singleton, created lazily by get under the class lock.
     */
    private static MobileTransfers instance;
    private final Context context;
    private final File root;
    private final AtomicFile ledger;
    /**
     * Jobs keyed by id in insertion order, so next returns the oldest queued job and list, after
     * reversing, shows the newest first.
     */
    private final LinkedHashMap<String, JSONObject> jobs = new LinkedHashMap<>();
    /**
     * Live HTTP call per job id, registered by execute so stop can cancel a blocking request; the
     * entry is removed when the request finishes.
     */
    private final Map<String, Call> calls = new HashMap<>();
    /**
     * Ids whose run has not yet returned; resume and remove refuse these even when the status
     * already says paused or cancelled, because the worker has not unwound yet.
     */
    private final Set<String> executing = new HashSet<>();

    static synchronized MobileTransfers get(Context context) throws Exception {
        if (instance == null) instance = new MobileTransfers(context);
        return instance;
    }

    /**
     * Only the application context is kept. On load, records whose id is not in UUID form are
     * dropped, and a job still marked active by an earlier process becomes paused, so it does not
     * restart without a user action. This change is not saved here; it reaches disk on the next
     * save.
     */
    private MobileTransfers(Context context) throws Exception {
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "mobile-transfers");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建传输目录");
        ledger = new AtomicFile(new File(root, "jobs.json"));
        // No ledger file yet means an empty job list.
        if (!ledger.getBaseFile().exists()) return;
        JSONArray array = new JSONArray(new String(ledger.readFully(), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject job = array.getJSONObject(i);
            if (!validId(job.optString("id"))) continue;
            if (active(job.optString("status"))) {
                job.put("status", "paused").put("message", "传输已暂停，点击继续；不会自动重试");
            }
            jobs.put(job.getString("id"), job);
        }
    }

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout that UUID.randomUUID().toString()
     * produces; the id is also used as a cache file name.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /**
     * Statuses that count as in progress; failed, paused, cancelled and succeeded do not, and
     * check aborts a worker once the status leaves this set.
     */
    static boolean active(String status) {
        return Arrays.asList("queued", "copying", "uploading", "downloading", "verifying").contains(status);
    }

    /**
     * Rewrites the whole ledger each time; AtomicFile swaps the new file in on finishWrite, and
     * failWrite leaves the previous copy in place if writing throws.
     */
    private synchronized void save() throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject job : jobs.values()) array.put(job);
        FileOutputStream stream = null;
        try {
            stream = ledger.startWrite();
            stream.write(array.toString().getBytes(StandardCharsets.UTF_8));
            ledger.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) ledger.failWrite(stream);
            throw error;
        }
    }

    /**
     * Jobs of another scope get the same not-found error as unknown ids. Returns the live object,
     * not a copy, so callers see later status changes.
     */
    synchronized JSONObject job(String id, String scope) throws Exception {
        JSONObject job = jobs.get(id);
        if (job == null || !job.getString("scope").equals(scope)) {
            throw new IllegalArgumentException("找不到当前账号的传输");
        }
        return job;
    }

    /**
     * Returns detached copies without uri, etag and uploadId, so a caller editing the result
     * cannot change the ledger.
     */
    synchronized JSONArray list(String scope) throws Exception {
        JSONArray array = new JSONArray();
        ArrayList<JSONObject> ordered = new ArrayList<>(jobs.values());
        Collections.reverse(ordered);
        for (JSONObject job : ordered) {
            if (job.getString("scope").equals(scope)) {
                JSONObject copy = new JSONObject(job.toString());
                copy.remove("uri");
                copy.remove("etag");
                copy.remove("uploadId");
                array.put(copy);
            }
        }
        return array;
    }

    /**
     * Worker progress writes are ignored once the user paused or cancelled the job, so a running
     * loop cannot overwrite that choice with uploading, failed or succeeded.
     */
    private synchronized void update(JSONObject job, String status, String message, long done) throws Exception {
        if (job.optString("status").equals("cancelled") || job.optString("status").equals("paused")) return;
        job.put("status", status).put("message", message).put("done", done);
        save();
    }

    /**
     * Called between every buffer and chunk. The status test holds the lock; the session reload
     * does not. It fails when the job is no longer active, or when the stored session is gone or
     * its scope or token differs from the one the job runs with.
     */
    private void check(JSONObject job, MobileSession session) throws Exception {
        synchronized (this) {
            if (!active(job.getString("status"))) throw new IOException("传输已停止");
        }
        MobileSession current = MobileSession.load(context);
        if (current == null || !current.scope.equals(session.scope) || !current.token.equals(session.token)) {
            throw new IOException("登录已改变，传输已停止");
        }
    }

    /**
     * Cache files are named after the job id plus a suffix inside root.
     */
    private File file(JSONObject job, String suffix) throws Exception {
        return Safety.child(root, job.getString("id") + suffix, false);
    }

    /**
     * Caller must hold the lock and save afterwards, as upload and download do. The limit of 100
     * counts all scopes and finished records, so old records must be removed before more can be
     * added.
     */
    private synchronized JSONObject add(MobileSession session, String workdir, String direction, String name) throws Exception {
        if (jobs.size() >= 100) throw new IllegalStateException("传输记录已满，请先移除不再需要的已结束记录");
        if (workdir.isEmpty() || workdir.length() > 4096) throw new IllegalArgumentException("请先选择项目");
        JSONObject job = new JSONObject().put("id", UUID.randomUUID().toString()).put("scope", session.scope)
                .put("project", workdir).put("direction", direction).put("name", name).put("status", "queued")
                .put("message", "等待传输").put("done", 0).put("size", 0).put("createdAt", Instant.now().toString());
        jobs.put(job.getString("id"), job);
        return job;
    }

    /**
     * Only content URIs are accepted. The display name falls back to a default when the provider
     * returns no row. The uri is stored so copying can happen later in run, and uploadId is fixed
     * now so resuming continues the same server upload.
     */
    synchronized String upload(MobileSession session, String workdir, Uri source) throws Exception {
        if (!"content".equals(source.getScheme())) throw new IllegalArgumentException("请选择系统提供的文件");
        String name = "分享文件";
        try (Cursor cursor = context.getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        JSONObject job = add(session, workdir, "upload", safeName(name));
        job.put("uri", source.toString()).put("uploadId", UUID.randomUUID().toString());
        save();
        return job.getString("id");
    }

    /**
     * Replaces backslashes, slashes and control characters with underscores, trims, and keeps at
     * most 180 characters. Example: "a/b\tc " becomes "a_b_c". Null or blank input yields the
     * default name.
     */
    static String safeName(String value) {
        String name = (value == null ? "文件" : value).replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        return name.isEmpty() ? "文件" : name.substring(0, Math.min(180, name.length()));
    }

    /**
     * If Safety.relativePath throws, no record is added.
     */
    synchronized String download(MobileSession session, String workdir, String path, String name) throws Exception {
        Safety.relativePath(path, false);
        JSONObject job = add(session, workdir, "download", safeName(name));
        job.put("path", path);
        save();
        return job.getString("id");
    }

    /**
     * Only failed, paused or cancelled jobs can continue, and only after the worker has dropped
     * its call and executing entries. A cancelled job gets a fresh uploadId, so the server sees a
     * new upload while the local .source cache is reused. The job becomes queued and runs when
     * next returns it.
     */
    synchronized void resume(String id, MobileSession session) throws Exception {
        JSONObject job = job(id, session.scope);
        if (!Arrays.asList("failed", "paused", "cancelled").contains(job.optString("status"))) {
            throw new IllegalStateException("任务不可继续");
        }
        if (calls.containsKey(id) || executing.contains(id)) throw new IllegalStateException("正在停止传输，请稍候");
        if (job.getString("status").equals("cancelled")) {
            job.put("uploadId", UUID.randomUUID().toString());
        }
        job.put("status", "queued").put("message", "等待手动继续");
        save();
    }

    /** Stopping only changes local state and cancels the running call; cached data is kept for resuming. */
    synchronized void stop(String id, String scope, boolean cancelled) throws Exception {
        JSONObject job = job(id, scope);
        // A finished job keeps its succeeded status.
        if (job.optString("status").equals("succeeded")) return;
        job.put("status", cancelled ? "cancelled" : "paused")
                .put("message", cancelled ? "已取消；保留缓存，可手动继续" : "已暂停，可手动继续");
        // Cancelling the call makes the blocked request or body read throw, so the worker reaches
        // run's catch, where update keeps the paused or cancelled status.
        Call call = calls.get(id);
        if (call != null) call.cancel();
        save();
    }

    /**
     * Pauses every active job of every scope; stop re-enters the same monitor, and it changes only
     * job objects, not the map being iterated.
     */
    synchronized void stopAll() throws Exception {
        for (JSONObject job : jobs.values()) {
            if (active(job.optString("status"))) stop(job.getString("id"), job.getString("scope"), false);
        }
    }

    /**
     * Needs a non-active job with no live worker. Cache files are deleted first, and a failed
     * delete keeps the record so removal can be tried again.
     */
    synchronized void remove(String id, String scope) throws Exception {
        JSONObject job = job(id, scope);
        if (active(job.getString("status")) || calls.containsKey(id) || executing.contains(id)) {
            throw new IllegalStateException("请先停止传输");
        }
        for (String suffix : new String[]{".source", ".source.part", ".download"}) {
            File file = file(job, suffix);
            if (file.exists() && !file.delete()) throw new IOException("无法清理缓存");
        }
        jobs.remove(id);
        save();
    }

    /**
     * Does not change the status, so calling it twice returns the same job until run moves it on.
     */
    synchronized JSONObject next(String scope) {
        for (JSONObject job : jobs.values()) {
            if (job.optString("scope").equals(scope) && job.optString("status").equals("queued")) return job;
        }
        return null;
    }

    /**
     * True while any job of the scope is queued or in progress.
     */
    synchronized boolean busy(String scope) {
        for (JSONObject job : jobs.values()) {
            if (job.optString("scope").equals(scope) && active(job.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The status test and the registration share one lock with stop: either stop finds the call
     * and cancels it, or this sees the stopped status and never starts the request. The caller
     * must remove the entry afterwards, as request and downloadFile do in finally.
     */
    private Response execute(JSONObject job, Request request) throws Exception {
        Call call = MobileSession.HTTP.newCall(request);
        synchronized (this) {
            if (!active(job.optString("status"))) throw new IOException("传输已停止");
            calls.put(job.getString("id"), call);
        }
        return call.execute();
    }

    /**
     * Closes the response after parsing and drops the call entry even when the request or parsing
     * throws.
     */
    private JSONObject request(JSONObject job, Request request) throws Exception {
        try (Response response = execute(job, request)) {
            return MobileSession.parse(response);
        } finally {
            synchronized (this) {
                calls.remove(job.getString("id"));
            }
        }
    }

    /**
     * Example: writing a 128 KiB buffer needs at least 64 MiB + 128 KiB usable, otherwise the job
     * fails and waits for the user.
     */
    private void space(long needed) throws IOException {
        if (root.getUsableSpace() < needed + RESERVE) {
            throw new IOException("手机存储空间不足，请释放空间后手动继续");
        }
    }

    /**
     * Worker entry point for a job returned by next; the id stays in executing for the whole run.
     * The second check catches a stop or login change during the last step before success is
     * recorded. Because update skips paused and cancelled jobs, the status is read again before
     * the completion notice is sent.
     */
    void run(JSONObject job, MobileSession session) {
        synchronized (this) {
            executing.add(job.optString("id"));
        }
        try {
            check(job, session);
            if (job.getString("direction").equals("upload")) uploadFile(job, session);
            else downloadFile(job, session);
            check(job, session);
            update(job, "succeeded", "传输完成", job.optLong("size"));
            if (job.optString("status").equals("succeeded")) {
                MobileWorkService.completed(context, job.getString("name"), "文件传输完成，点击查看结果", job.getString("scope"));
            }
        } catch (Exception error) {
            // On an auth error the job is marked failed before the session is invalidated; errors
            // while recording are swallowed so the cleanup below still runs.
            boolean logout = error instanceof MobileSession.AuthRequiredException;
            try {
                update(job, "failed", error.getMessage() == null ? "传输失败，请手动重试" : error.getMessage(), job.optLong("done"));
                if (logout) {
                    MobileSession.invalidate(context, (MobileSession.AuthRequiredException) error);
                }
            } catch (Exception ignored) {
            }
        } finally {
            // This cleanup is what lets resume and remove accept the job afterwards.
            synchronized (this) {
                calls.remove(job.optString("id"));
                executing.remove(job.optString("id"));
            }
        }
    }

    /**
     * A capability request gives the server limit. The content is then copied once into the
     * .source cache through a .part file, hashing it along the way; the file is renamed only after
     * a full sync, so a half-copied file is never taken as the cache. Finally the upload is
     * created or reopened under uploadId and chunks are sent from the offset the server reports.
     */
    private void uploadFile(JSONObject job, MobileSession session) throws Exception {
        String workdir = MobileSession.encode(job.getString("project"));
        JSONObject capabilities = request(job, session.request("/api/mobile-transfers?workdir=" + workdir).build());
        long serverMax = Math.min(MAX_BYTES, capabilities.getLong("maxBytes"));
        File source = file(job, ".source");
        if (!source.isFile()) {
            update(job, "copying", "正在读取所选文件", 0);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File temporary = file(job, ".source.part");
            long total = 0;
            try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(job.getString("uri")));
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("无法读取文件，请重新选择");
                byte[] buffer = new byte[128 * 1024];
                long lastSave = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(job, session);
                    total += read;
                    // The limit is tested before writing, so copying stops at the first buffer
                    // that crosses it.
                    if (total > serverMax) throw new IOException("文件超过主站上限：" + serverMax / 1024 / 1024 + " MiB");
                    space(read);
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Progress is saved about once per MiB to limit ledger rewrites.
                    if (total - lastSave >= 1024 * 1024) {
                        update(job, "copying", "正在读取所选文件", total);
                        lastSave = total;
                    }
                }
                output.getFD().sync();
            }
            check(job, session);
            if (!temporary.renameTo(source)) throw new IOException("无法保存文件缓存");
            StringBuilder hex = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits; byte -1
            // becomes "ff".
            for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            synchronized (this) {
                job.put("size", total).put("sha256", hex.toString());
                save();
            }
        }
        // Checked again because a cache from an earlier run skips the copy loop, and the server
        // limit may have changed since.
        if (source.length() > serverMax) throw new IOException("文件超过主站上传上限");
        String digest = job.optString("sha256");
        // The cache can exist without a saved digest when the process stopped between the rename
        // and the save; the file is then hashed again.
        if (digest.isEmpty()) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(source)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(job, session);
                    sha.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte item : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            digest = hex.toString();
            synchronized (this) {
                job.put("sha256", digest).put("size", source.length());
                save();
            }
        }
        String uploadId = job.getString("uploadId");
        String path = "/api/mobile-transfers/" + uploadId;
        JSONObject create = new JSONObject().put("id", uploadId).put("name", job.getString("name"))
                .put("size", source.length()).put("sha256", digest);
        // Posting the same id again makes the server report where this upload stands instead of
        // starting over.
        JSONObject transfer = request(job, session.request("/api/mobile-transfers?workdir=" + workdir)
                .post(RequestBody.create(create.toString(), MediaType.get("application/json"))).build())
                .getJSONObject("transfer");
        if (transfer.optString("status").equals("cancelled")) {
            throw new IOException("云端上传已取消，请取消本次任务后手动重新上传");
        }
        long offset = transfer.getLong("offset");
        // Server chunk size capped at 1 MiB: a server value of 4 MiB gives 1 MiB chunks, 100 KiB
        // stays 100 KiB.
        int chunkBytes = Math.min(1024 * 1024, transfer.getInt("chunkBytes"));
        if (offset < 0 || offset > source.length() || chunkBytes < 1) {
            throw new IOException("主站返回了无效的传输进度");
        }
        update(job, "uploading", "正在上传", offset);
        try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
        while (offset < source.length()) {
            check(job, session);
            input.seek(offset);
            // Example: a 2.5 MiB file at offset 2 MiB with 1 MiB chunks sends a last chunk of 0.5
            // MiB.
            int length = (int) Math.min(chunkBytes, source.length() - offset);
            byte[] chunk = new byte[length];
            input.readFully(chunk);
            JSONObject response = request(job, session.request(path + "?workdir=" + workdir)
                    .put(RequestBody.create(chunk, MediaType.get("application/octet-stream")))
                    .header("Upload-Offset", Long.toString(offset))
                    .header("Upload-Checksum", MobileSession.digest(chunk))
                    .build()).getJSONObject("transfer");
            long accepted = response.getLong("offset");
            // The server must accept exactly this chunk; any other offset stops the job rather
            // than guessing where to continue.
            if (accepted != offset + length) throw new IOException("上传位置不一致，请手动继续");
            offset = accepted;
            update(job, "uploading", "正在上传", offset);
        }
        }
        update(job, "verifying", "正在校验完整文件", offset);
        // The file record returned on completion is stored on the job for later display.
        JSONObject completed = request(job, session.request(path + "/complete?workdir=" + workdir)
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build())
                .getJSONObject("transfer");
        synchronized (this) {
            job.put("file", completed.getJSONObject("file"));
            save();
        }
    }

    /**
     * Resumes only when a partial file shorter than the recorded size exists and an ETag was
     * saved. With If-Range, a server whose file changed answers 200 with the whole file, and the
     * code then restarts from offset 0.
     */
    private void downloadFile(JSONObject job, MobileSession session) throws Exception {
        File target = file(job, ".download");
        long offset = target.isFile() ? target.length() : 0;
        Request.Builder builder = session.request("/api/files/download?workdir=" + MobileSession.encode(job.getString("project"))
                + "&path=" + MobileSession.encode(job.getString("path")));
        if (offset > 0 && offset < job.optLong("size") && !job.optString("etag").isEmpty()) {
            builder.header("Range", "bytes=" + offset + "-").header("If-Range", job.getString("etag"));
        } else offset = 0;
        update(job, "downloading", "正在下载", offset);
        try (Response response = execute(job, builder.build())) {
            if (response.code() == 401) throw new MobileSession.AuthRequiredException(response.request());
            if (response.code() != 200 && response.code() != 206) {
                throw new IOException("下载失败（HTTP " + response.code() + "），请手动重试");
            }
            if (response.code() == 200) offset = 0;
            // contentLength is -1 when unknown. Expected total is offset plus remaining: offset 10
            // MiB with 5 MiB remaining gives 15 MiB.
            long remaining = response.body() == null ? -1 : response.body().contentLength();
            long expected = remaining >= 0 ? offset + remaining : -1;
            if (expected < 0 || expected > MAX_BYTES) {
                throw new IOException("文件大小未知或超过手机端 1 GiB 上限");
            }
            if (response.code() == 206) {
                String range = response.header("Content-Range");
                // Must match exactly; offset 100 with expected 300 requires "bytes 100-299/300".
                if (!Objects.equals(range, "bytes " + offset + "-" + (expected - 1) + "/" + expected)) {
                    throw new IOException("下载续传范围无效");
                }
            }
            // Space for the whole remainder is checked up front, and each buffer is checked again
            // below.
            space(remaining);
            synchronized (this) {
                // Size and ETag are saved before any data so a later resume can send If-Range; a
                // missing ETag is stored as empty, which turns off range resume next time.
                job.put("size", expected).put("etag", response.header("ETag", ""));
                save();
            }
            try (RandomAccessFile output = new RandomAccessFile(target, "rw");
                 InputStream input = response.body().byteStream()) {
                // Drops bytes past offset, including stale data when a 200 reply restarted the
                // download.
                output.setLength(offset);
                output.seek(offset);
                byte[] buffer = new byte[128 * 1024];
                long done = offset;
                long lastSave = offset;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(job, session);
                    done += read;
                    if (done > expected) throw new IOException("文件大小发生变化，请重新下载");
                    space(read);
                    output.write(buffer, 0, read);
                    if (done - lastSave >= 1024 * 1024) {
                        lastSave = done;
                        update(job, "downloading", "正在下载", done);
                    }
                }
                output.getFD().sync();
                // A short body fails the job but leaves the partial file for a later resume.
                if (done != expected) throw new IOException("下载中断，请手动继续");
            }
        } finally {
            // execute registered this call, so it must be removed here even on failure.
            synchronized (this) {
                calls.remove(job.getString("id"));
            }
        }
    }

    /**
     * Unlike most public methods this one is not synchronized; job() takes the lock only for the
     * lookup. Mode "wt" truncates the destination before copying, and the local cache file is kept
     * afterwards.
     */
    void export(String id, String scope, Uri destination) throws Exception {
        JSONObject job = job(id, scope);
        if (!job.getString("direction").equals("download") || !job.getString("status").equals("succeeded")) {
            throw new IllegalArgumentException("文件尚未下载完成");
        }
        try (InputStream input = new FileInputStream(file(job, ".download"));
             OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("无法保存到所选位置");
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }
}
