/*
 * Tests the MobileTransfers job rules against a MockWebServer. setUp resets the singleton, stores
 * an account session pointing at the server, and loads it back before fetching the transfers. Jobs
 * are looked up by id and session scope. The tests edit the returned JSON in place and expect run
 * and resume to see the change, so job returns the live record. run performs one job synchronously
 * on the test thread.
 */
package net.talvebex.codexRelayAndroid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileTransfersTest {
    final MockWebServer server = new MockWebServer();
    Context context;
    MobileSession session;
    MobileTransfers transfers;

    @Before public void setUp() throws Exception {
        // Clears the singleton through reflection, so get builds a fresh instance for each test
        // instead of reusing one left by an earlier test.
        Field instance = MobileTransfers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        server.start();
        String base = server.url("/").toString();
        // The base drops the server URL's trailing slash, and the token has the 16 or more
        // characters an account login requires.
        new SecureStore(context, "secure-mobile-session").save(new JSONObject()
                .put("base", base.substring(0, base.length() - 1)).put("token", "token-0123456789ab")
                .put("authKind", "account").put("user", new JSONObject().put("id", "u1")));
        session = MobileSession.load(context);
        transfers = MobileTransfers.get(context);
    }

    @After public void tearDown() throws Exception { server.shutdown(); }

    JSONObject job(String id) throws Exception { return transfers.job(id, session.scope); }

    String download() throws Exception { return transfers.download(session, "/w", "a.txt", "a.txt"); }

    @Test public void stoppedJobIsNotRevivedByLateUpdate() throws Exception {
        // The dispatcher pauses the job while its request is in flight. A late success must not
        // turn it back into succeeded.
        String paused = download();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    transfers.stop(paused, session.scope, false);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return new MockResponse().setBody("hello");
            }
        });
        transfers.run(job(paused), session);
        assertEquals("paused", job(paused).getString("status"));
        // A job cancelled before run sends no request, so the server records exactly one request
        // in total.
        String cancelled = download();
        transfers.stop(cancelled, session.scope, true);
        transfers.run(job(cancelled), session);
        assertEquals("cancelled", job(cancelled).getString("status"));
        assertEquals(1, server.getRequestCount());
    }

    @Test public void resumeRules() throws Exception {
        String id = download();
        // Resuming is refused while a job is queued, downloading or already succeeded.
        for (String status : new String[]{"queued", "downloading", "succeeded"}) {
            job(id).put("status", status);
            Exception error = assertThrows(IllegalStateException.class, () -> transfers.resume(id, session));
            assertEquals("任务不可继续", error.getMessage());
        }
        String upload = transfers.upload(session, "/w", Uri.parse("content://test.files/doc/1"));
        String uploadId = job(upload).getString("uploadId");
        // After a pause, resume keeps the uploadId, so the same upload continues. After a cancel
        // it gets a new one and starts over.
        transfers.stop(upload, session.scope, false);
        transfers.resume(upload, session);
        assertEquals("queued", job(upload).getString("status"));
        assertEquals(uploadId, job(upload).getString("uploadId"));
        transfers.stop(upload, session.scope, true);
        transfers.resume(upload, session);
        assertEquals("queued", job(upload).getString("status"));
        assertNotEquals(uploadId, job(upload).getString("uploadId"));
    }

    /**
     * Mimics a half-done download: the job claims 10 bytes and an etag, and the .download file
     * holds the first 5.
     */
    File partial(String id, String etag) throws Exception {
        job(id).put("size", 10).put("etag", etag);
        File file = new File(context.getFilesDir(), "mobile-transfers/" + id + ".download");
        Files.write(file.toPath(), "01234".getBytes(UTF_8));
        return file;
    }

    String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), UTF_8); }

    @Test public void wrongContentRangeIsRefused() throws Exception {
        String id = download();
        File file = partial(id, "\"v1\"");
        // The 206 range starts at 0, not at the 5 bytes already held, so the job fails and the
        // partial file is left unchanged.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 0-4/10").setBody("56789"));
        transfers.run(job(id), session);
        assertEquals("failed", job(id).getString("status"));
        assertEquals("下载续传范围无效", job(id).getString("message"));
        assertEquals("01234", read(file));
    }

    @Test public void downloadResumesWithRangeAndIfRange() throws Exception {
        String id = download();
        File file = partial(id, "\"v1\"");
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "\"v1\"")
                .setHeader("Content-Range", "bytes 5-9/10").setBody("56789"));
        transfers.run(job(id), session);
        RecordedRequest request = server.takeRequest();
        // The workdir is URL-encoded. Range starts at the partial file's length, 5, and If-Range
        // sends the stored etag.
        assertEquals("/api/files/download?workdir=%2Fw&path=a.txt", request.getPath());
        assertEquals("bytes=5-", request.getHeader("Range"));
        assertEquals("\"v1\"", request.getHeader("If-Range"));
        assertEquals("succeeded", job(id).getString("status"));
        assertEquals("0123456789", read(file));

        String changed = download();
        File other = partial(changed, "\"v1\"");
        // A plain 200 with a new etag replaces the partial file, and the job takes the new size
        // and etag: 3 bytes and "v2".
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\"").setBody("xyz"));
        transfers.run(job(changed), session);
        assertEquals("succeeded", job(changed).getString("status"));
        assertEquals("xyz", read(other));
        assertEquals(3, job(changed).getLong("size"));
        assertEquals("\"v2\"", job(changed).getString("etag"));
    }
}
