/*
 * Drives the engine downloader through the app host against a local EngineServer, checking ranged
 * resumes, retries, fallback to the whole file, hash failure, DownloadManager parts, restart,
 * cancel, freeing space and the parsing of stored part attempts. Each test edits config,
 * server.statuses or server.holds before calling start, which boots an AppHost on that config.
 * Requests then go through request, and events are read with host.await. A fresh server is built
 * before each test and closed after it, so statuses and holds set in one test do not carry into
 * the next.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.StatFs;

import androidx.activity.DispatchTask;

import host.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    EngineServer server;
    /**
     * EngineServer.bytes gives the engine body that every test checks against; the progress total
     * and the installed size are both asserted as 2500.
     */
    byte[] data = EngineServer.bytes(2500, 1);
    JSONObject config;
    AppHost host;
    EngineDownloader downloader;

    @Before
    public void serve() throws Exception {
        server = new EngineServer();
        // The speech engine is served as speech.bin with 1000 as its part length, so its 2500
        // bytes split into parts of 1000, 1000 and 500, as the partLength assertions below show.
        // The previous entry names a 10-byte older file, which two tests write to disk.
        config = new JSONObject().put("speech", server.engine("speech.bin", data, 1000)
                .put("previous", new JSONObject().put("file", "speech-old.bin").put("bytes", 10)));
    }

    @After
    public void stop() {
        server.close();
    }

    void start() throws Exception {
        // The engine config is written to a file and named by the host.engines property only while
        // the host is built; clearing it in finally keeps a failed construction from leaving the
        // property set for later tests.
        File file = File.createTempFile("engines", ".json");
        Files.write(file.toPath(), config.toString().getBytes());
        System.setProperty("host.engines", file.getPath());
        try {
            host = new AppHost(null);
        } finally {
            System.clearProperty("host.engines");
        }
        // The ready round trip is completed before the test picks up the activity's downloader.
        host.request(0, "ready", "{}");
        host.reply(0);
        downloader = host.activity.downloader;
    }

    JSONObject request(int id, String op, String args) throws Exception {
        host.request(id, op, args);
        return new JSONObject(host.reply(id));
    }

    /**
     * Marks the speech engine for direct fetching in the kt-engines preferences. Tests that call
     * this see each part's ranged request in server.requests, and the others see DownloadManager
     * requests instead.
     */
    void fetchDirectly() {
        host.activity.getSharedPreferences("kt-engines", 0).edit().putBoolean("fetch.speech", true).commit();
    }

    /**
     * Statuses are queued in order for one path; in the first test a single 503 yields exactly one
     * repeated request for part 2.
     */
    static ConcurrentLinkedQueue<Integer> answers(Integer... statuses) {
        return new ConcurrentLinkedQueue<>(Arrays.asList(statuses));
    }

    File file(String name) {
        return new File(downloader.engineDir, name);
    }

    @Test
    public void fetchResumesRetriesFallsBackVerifiesAndReports() throws Exception {
        // Part 2 first answers 503 and part 3 answers 404, so part 2 is expected twice and part 3
        // is expected to be replaced by a range of the whole file.
        server.statuses.put("/speech.bin.2", answers(503));
        server.statuses.put("/speech.bin.3", answers(404));
        start();
        fetchDirectly();
        // A 400-byte partial of part 1 makes the first request resume at bytes=400-999 instead of
        // starting again.
        Files.write(file("speech-p1.bin.part").toPath(), Arrays.copyOf(data, 400));
        assertTrue(request(1, "engineDownload", "{\"which\":\"speech\"}").getBoolean("ok"));
        JSONObject progress = NotesTest.event(host.await("\"progress\""));
        assertEquals(2500, progress.getLong("total"));
        host.await("\"verifying\"");
        JSONObject done = NotesTest.event(host.await("\"done\""));
        assertEquals(file("speech.bin").getPath(), done.getString("path"));
        assertArrayEquals(data, Files.readAllBytes(file("speech.bin").toPath()));
        // Worked trace: part 1 resumes at 400-999. Part 2 gets 503 and is asked again whole at
        // 0-999. Part 3, 500 bytes long, gets 404, so its range 2000-2499 is asked of /speech.bin
        // itself.
        assertEquals(Arrays.asList("/speech.bin.1 bytes=400-999", "/speech.bin.2 bytes=0-999", "/speech.bin.2 bytes=0-999",
                "/speech.bin.3 bytes=0-499", "/speech.bin bytes=2000-2499"), server.requests);
        // After verification the parts are joined and every part file is gone, leaving speech.bin
        // alone in the directory.
        assertEquals(Arrays.asList("speech.bin"), Arrays.asList(downloader.engineDir.list()));
        JSONObject speech = request(2, "engines", "{}").getJSONObject("speech");
        assertTrue(speech.getBoolean("installed"));
        assertEquals(2500, speech.getLong("bytes"));
    }

    @Test
    public void aWrongHashEndsInError() throws Exception {
        // The expected hash is that of no bytes, which the 2500-byte body cannot match, so
        // verification must fail.
        config.getJSONObject("speech").put("sha256", EngineServer.sha256(new byte[0]));
        start();
        fetchDirectly();
        request(1, "engineDownload", "{\"which\":\"speech\"}");
        // The awaited prefix matches the speech event whose state begins with e, and the state is
        // then checked to be error; neither the final file nor a .partial file may remain.
        assertEquals("error", NotesTest.event(host.await("\"which\":\"speech\",\"state\":\"e")).getString("state"));
        assertFalse(file("speech.bin").exists());
        assertFalse(file("speech.bin.partial").exists());
    }

    /** Holds the answers to the part requests until the latch is counted down. */
    CountDownLatch holdParts() {
        // One latch serves all three parts, so a single countDown frees every held answer at once.
        CountDownLatch hold = new CountDownLatch(1);
        for (int part = 1; part <= 3; part++) {
            server.holds.put("/speech.bin." + part, hold);
        }
        return hold;
    }

    @Test
    public void downloadManagerPartsAreWatchedUntilDoneAndCancelRemovesThem() throws Exception {
        CountDownLatch hold = holdParts();
        start();
        DownloadManager manager = host.activity.getSystemService(DownloadManager.class);
        request(1, "engineDownload", "{\"which\":\"speech\"}");
        // Without fetchDirectly, each of the three parts is queued with DownloadManager.
        assertEquals(3, shadowOf(manager).getRequestCount());
        JSONObject speech = request(2, "engines", "{}").getJSONObject("speech");
        assertTrue(speech.getBoolean("downloading"));
        assertEquals(2500, speech.getLong("total"));
        request(3, "engineCancel", "{\"which\":\"speech\"}");
        assertEquals("cancelled", NotesTest.event(host.await("\"cancelled\"")).getString("state"));
        // Cancelling removes every queued DownloadManager request and every file in the engine
        // directory.
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals(0, downloader.engineDir.list().length);

        // A part the manager fails is fetched by the app itself.
        server.holds.clear();
        // Holds are cleared before the latch is released, so the new download's requests are not
        // held; counting down frees server answers still waiting from the cancelled attempt.
        hold.countDown();
        server.statuses.put("/speech.bin.2", answers(404));
        request(4, "engineDownload", "{\"which\":\"speech\"}");
        host.await("\"verifying\"");
        assertEquals(file("speech.bin").getPath(), NotesTest.event(host.await("\"done\"")).getString("path"));
        assertArrayEquals(data, Files.readAllBytes(file("speech.bin").toPath()));
    }

    @Test
    public void aRestartWatchesThePartsAPreviousProcessQueued() throws Exception {
        CountDownLatch hold = holdParts();
        start();
        request(1, "engineDownload", "{\"which\":\"speech\"}");
        host.await("\"progress\"");
        // Dropping the downloader's pending handler messages stops the first host's polling before
        // its activity is destroyed, so only the restarted host can see the parts finish.
        downloader.handler.removeCallbacksAndMessages(null);
        host.controller.pause().stop().destroy();
        // The second start builds a fresh host that must pick up the three parts the first one
        // queued; the latch is released only once it is running.
        start();
        hold.countDown();
        host.await("\"verifying\"");
        host.await("\"done\"");
    }

    @Test
    public void installedEnginesPreviousOnesAndFree() throws Exception {
        start();
        // A 10-byte speech-old.bin matches the previous entry, so the engine counts as installed
        // through the old file and an upgrade is offered.
        Files.write(file("speech-old.bin").toPath(), new byte[10]);
        JSONObject speech = request(1, "engines", "{}").getJSONObject("speech");
        assertTrue(speech.getBoolean("installed"));
        assertTrue(speech.getBoolean("upgrade"));
        assertEquals(file("speech-old.bin").getPath(), speech.getString("path"));
        // With the full body already at speech.bin, the download finishes without any server
        // request.
        Files.write(file("speech.bin").toPath(), data);
        request(2, "engineDownload", "{\"which\":\"speech\"}");
        assertEquals(file("speech.bin").getPath(), NotesTest.event(host.await("\"done\"")).getString("path"));
        assertTrue(server.requests.isEmpty());

        // engineFree takes what: previous deletes the old file and speech deletes the current one.
        // An unknown name and a second free of speech both return ok false.
        assertTrue(request(3, "engineFree", "{\"what\":\"previous\"}").getBoolean("ok"));
        assertFalse(file("speech-old.bin").exists());
        assertTrue(request(4, "engineFree", "{\"what\":\"speech\"}").getBoolean("ok"));
        assertFalse(file("speech.bin").exists());
        assertFalse(request(5, "engines", "{}").getJSONObject("speech").getBoolean("installed"));
        assertFalse(request(6, "engineFree", "{\"what\":\"translate\"}").getBoolean("ok"));
        assertFalse(request(7, "engineFree", "{\"what\":\"speech\"}").getBoolean("ok"));
    }

    @Test
    public void tooLittleSpaceQueuesNothing() throws Exception {
        start();
        Files.write(file("speech-old.bin").toPath(), new byte[10]);
        // Registers 1000 blocks with one free and one available; ShadowStatFs uses 4096-byte
        // blocks, which is why the reported free space is 4096.
        ShadowStatFs.registerStats(downloader.engineDir, 1000, 1, 1);
        request(1, "engineDownload", "{\"which\":\"speech\"}");
        JSONObject error = NotesTest.event(host.await("\"error\""));
        assertEquals("space", error.getString("reason"));
        assertEquals(4096, error.getLong("free"));
        // The error reports bytesNeeded for the speech manifest and offers the 10-byte previous
        // file to free, and no DownloadManager request is queued.
        assertEquals(downloader.bytesNeeded((DownloadManifest) downloader.engines.get("speech")), error.getLong("needed"));
        assertEquals("{\"what\":\"previous\",\"bytes\":10}", error.getJSONArray("canFree").get(0).toString());
        assertEquals(0, shadowOf(host.activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void cancelStopsTheFetchAndDeletesPartialFiles() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        server.holds.put("/speech.bin.2", hold);
        start();
        fetchDirectly();
        // A 100-byte partial of part 2 makes its request resume at bytes=100-999.
        Files.write(file("speech-p2.bin.part").toPath(), new byte[100]);
        request(1, "engineDownload", "{\"which\":\"speech\"}");
        // Polls for up to ten seconds until part 2's request, held by the latch, has reached the
        // server.
        for (long end = System.currentTimeMillis() + 10000; server.requests.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals("/speech.bin.2 bytes=100-999", server.requests.get(1));
        // Freeing speech fails while it is downloading.
        assertFalse(request(2, "engineFree", "{\"what\":\"speech\"}").getBoolean("ok"));
        request(3, "engineCancel", "{\"which\":\"speech\"}");
        host.await("\"cancelled\"");
        // Cancel keeps part 1, finished as speech-p1.bin, and deletes the partial of part 2; the
        // latch is then released so the held answer can end.
        assertEquals(Arrays.asList("speech-p1.bin"), Arrays.asList(downloader.engineDir.list()));
        hold.countDown();
    }

    @Test
    public void partsLengthsSpaceAndStaleAttempts() throws Exception {
        List<Object> events = new ArrayList<>();
        // Builds a downloader straight from the application and config, with events collected in a
        // list instead of sent to a page.
        EngineDownloader engines = new EngineDownloader(RuntimeEnvironment.getApplication(), config.toString());
        engines.eventSink = events::add;
        DownloadManifest speech = (DownloadManifest) engines.engines.get("speech");
        // Stored attempts are comma-separated, and of these entries only 17:0:a, 19:1 and -3:2
        // survive parsing. An entry without a third field gets speech-p<index+1>.bin as its name,
        // so 19:1 becomes 19:1:speech-p2.bin and -3:2 becomes -3:2:speech-p3.bin.
        engines.prefs.edit().putString("speech", "17:0:a,x:1,18:9,19:1,:2,20,-3:2").commit();
        List parts = engines.parseParts("speech");
        assertEquals(3, parts.size());
        assertEquals("17:0:a", DownloadFunction.partKey.invoke(parts.get(0)));
        assertEquals("19:1:speech-p2.bin", DownloadFunction.partKey.invoke(parts.get(1)));
        assertEquals("-3:2:speech-p3.bin", DownloadFunction.partKey.invoke(parts.get(2)));
        assertEquals(Arrays.asList(1000L, 1000L, 500L),
                Arrays.asList(speech.partLength(0), speech.partLength(1), speech.partLength(2)));

        Files.write(engines.finalPartFile(speech, 0).toPath(), new byte[1000]);
        Files.write(engines.partFile(speech, 1).toPath(), new byte[300]);
        // The safety buffer is one twentieth of the volume's total size, capped at 500 MiB.
        long buffer = Math.min(new StatFs(engines.engineDir.getPath()).getTotalBytes() / 20, 500L * 1024 * 1024);
        // Part 0 is already final and part 1 holds 300 of its 1000 bytes, so the sum is 700 still
        // to fetch for part 1, 500 for part 2 and 1000 more, plus the buffer.
        assertEquals(700 + 500 + 1000 + buffer, engines.bytesNeeded(speech));

        // Out-of-space is recognised from ENOSPC in the message or from a cause whose message
        // mentions space in any case; an exception with no message does not count.
        assertTrue(EngineDownloader.isOutOfSpace(new IOException("write failed: ENOSPC")));
        assertTrue(EngineDownloader.isOutOfSpace(new IOException("x", new IOException("no SPACE left"))));
        assertFalse(EngineDownloader.isOutOfSpace(new IOException((String) null)));

        // Running a dispatch for part 1 with no stored attempt sends no request and emits no
        // event.
        new DispatchTask(engines, speech, 1).run();
        assertTrue(server.requests.isEmpty());
        assertTrue(events.isEmpty());
        // An unknown engine name has no file.
        assertNull(engines.engineFile("nothing"));
    }
}
