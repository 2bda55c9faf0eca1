/*
 * Robolectric tests of SpikeUidtService running upload jobs against a local JDK HttpServer. start
 * brings the server up on a free port, points the event sink at a list and builds a seeded
 * 500,000-byte file; job writes that file to a temp file and builds JobParameters with job id 4097
 * whose extras describe the upload. onStartJob runs the upload on an UploadThread kept in
 * SpikeUidtService.jobs, and finishThread joins it and idles the main looper so the posted events
 * reach the list. The server holds its reply until respond is counted down, which lets one test
 * stop the job in the middle of a request.
 */
package com.example.takvot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import app.insets.EventChannelHandler;
import app.insets.UploadThread;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import storage.JobStore;

@RunWith(RobolectricTestRunner.class)
public class SpikeUidtServiceTest {
    /**
     * Events in arrival order, filled on the main looper when it is idled.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    /**
     * Counted down as soon as a request reaches the handler, before its body is read.
     */
    private final CountDownLatch requestArrived = new CountDownLatch(1);
    /**
     * Holds back the server's reply; the handler waits up to 10 s for it.
     */
    private final CountDownLatch respond = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The last request's method, headers and body, written on the server's thread and read only
     * after the upload thread has been joined.
     */
    private String method;
    private Headers requestHeaders;
    private byte[] body;
    private SpikeUidtService service;
    /**
     * Seeded with Random(1) so every run uploads the same bytes.
     */
    private byte[] file;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port; job reads the real one from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            method = exchange.getRequestMethod();
            requestHeaders = exchange.getRequestHeaders();
            requestArrived.countDown();
            // The whole body is read before waiting, so the upload can finish sending; the reply
            // then carries Upload-Offset 401000 (1000 + 400,000) with status 204 and no body.
            body = exchange.getRequestBody().readAllBytes();
            try {
                // A timeout or an interrupt still falls through to the reply.
                respond.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
            }
            exchange.getResponseHeaders().add("Upload-Offset", "401000");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The sink stores each event map; stop clears it so no later test keeps it.
        EventChannelHandler.sink = event -> events.add((Map<?, ?>) event);
        service = Robolectric.setupService(SpikeUidtService.class);
        file = new byte[500_000];
        new Random(1).nextBytes(file);
    }

    @After
    public void stop() {
        // Releases a handler that is still waiting before the server stops.
        respond.countDown();
        server.stop(0);
        EventChannelHandler.sink = null;
        // jobs is static, so each test's entries are cleared here.
        SpikeUidtService.jobs.clear();
    }

    /**
     * With withUrl false the url extra is left out, which onStartJob has to reject.
     */
    private JobParameters job(boolean withUrl) throws Exception {
        File upload = File.createTempFile("upload", ".bin");
        Files.write(upload.toPath(), file);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("taskId", "task-1");
        extras.putString("filePath", upload.getPath());
        // Offset 1000 and length 400,000 select bytes [1000, 401000) of the 500,000-byte file.
        extras.putLong("fileOffset", 1000);
        extras.putLong("byteLength", 400_000);
        if (withUrl) extras.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        extras.putString("method", "PATCH");
        // Header names and values are parallel arrays; index 0 pairs Tus-Resumable with 1.0.0.
        extras.putStringArray("headerNames", new String[] {"Tus-Resumable", "Upload-Offset"});
        extras.putStringArray("headerValues", new String[] {"1.0.0", "1000"});
        // JobParameters is built by reflection with job id 4097 and these extras; the remaining
        // arguments are null, zero or fixed flags.
        return ReflectionHelpers.callConstructor(JobParameters.class,
            from(IBinder.class, null), from(String.class, null), from(int.class, 4097),
            from(PersistableBundle.class, extras), from(Bundle.class, null), from(ClipData.class, null),
            from(int.class, 0), from(boolean.class, false), from(boolean.class, false), from(boolean.class, true),
            from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
    }

    /** Waits for the job's thread, then delivers its events on the main looper. */
    private void finishThread(UploadThread thread) throws Exception {
        // Waits at most 10 s; idling then runs the event posts the thread left on the main looper.
        thread.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadStreamsTheByteRangeAndReportsCompletion() throws Exception {
        // Stored state with two jobs; completion should remove task-1 and keep task-2.
        JSONObject state = new JSONObject().put("jobs", new JSONObject().put("task-1", 1).put("task-2", 2));
        JobStore.writeJobs(service, state);
        JobParameters params = job(true);
        // Released at once so the server replies right after reading the body.
        respond.countDown();

        assertTrue(service.onStartJob(params));
        // Starting the job created the spike_uidt notification channel.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("spike_uidt"));
        finishThread(SpikeUidtService.jobs.get(4097));

        // The PATCH goes out as a POST with the method in X-HTTP-Method-Override, and the given
        // headers are passed on.
        assertEquals("POST", method);
        assertEquals("PATCH", requestHeaders.getFirst("X-HTTP-Method-Override"));
        assertEquals("1.0.0", requestHeaders.getFirst("Tus-Resumable"));
        // The body is exactly bytes 1000 through 400,999 of the file.
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 1000, 401_000), body);
        assertEquals(2, events.size());
        assertEquals("progress", events.get(0).get("type"));
        // Exactly two events: one progress event at 262,144 bytes (256 KiB), then completion at
        // 400,000.
        assertEquals(262_144L, events.get(0).get("bytesSent"));
        Map<?, ?> completed = events.get(1);
        assertEquals("completed", completed.get("type"));
        assertEquals(400_000L, completed.get("bytesSent"));
        assertEquals(204, completed.get("httpStatus"));
        // Response header names come back in lower case.
        assertEquals(Map.of("upload-offset", "401000"), completed.get("headers"));
        // task-1 is removed from the stored jobs and task-2 is kept.
        assertEquals("{\"task-2\":2}", JobStore.readJobs(service).getJSONObject("jobs").toString());
        // jobFinished was called for the completed upload.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void missingExtrasEndTheJobAtOnce() throws Exception {
        // Without a url the job is refused: onStartJob returns false and no thread is registered.
        assertFalse(service.onStartJob(job(false)));
        assertTrue(SpikeUidtService.jobs.isEmpty());
    }

    @Test
    public void stopDuringUploadFailsWithTheStopReasonAndIsNotReportedFinished() throws Exception {
        JobParameters params = job(true);
        assertTrue(service.onStartJob(params));
        UploadThread thread = SpikeUidtService.jobs.get(4097);
        // Waits until the request reaches the server; respond is not counted down before stop, so
        // the upload is held in the middle of the request.
        assertTrue(requestArrived.await(10, TimeUnit.SECONDS));
        // setStopReason is called by reflection to give the parameters the user stop reason before
        // onStopJob.
        ReflectionHelpers.callInstanceMethod(params, "setStopReason",
            from(int.class, JobParameters.STOP_REASON_USER), from(int.class, 0), from(String.class, "test"));

        // onStopJob returns false, so no reschedule is asked for.
        assertFalse(service.onStopJob(params));
        finishThread(thread);

        Map<?, ?> last = events.get(events.size() - 1);
        // The last event is a failure whose reason is "job_stopped:" followed by the stop reason's
        // value.
        assertEquals("failed", last.get("type"));
        assertEquals("job_stopped:" + JobParameters.STOP_REASON_USER, last.get("reason"));
        // A stopped job is not reported through jobFinished.
        assertFalse(shadowOf(service).getIsJobFinished());
    }
}
