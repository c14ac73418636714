/*
 * Runs real downloads against a loopback HttpServer serving three 64 KiB random bodies. Each
 * response sends half of what is asked for, waits on gate, then sends the rest. A test that swaps
 * in a closed latch before adding therefore freezes its downloads at exactly 50 percent. Each test
 * builds XTOL through Robolectric to get the manager, and waitFor runs the main looper so that
 * task messages reach the models. requests logs each path with its Range header, which the tests
 * use to prove that a download resumed rather than restarted.
 */
package com.dx.download.multiplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dx.xtol.DK.XTOL;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Downloads through XTOL's DownloadManager, from a loopback server that honours Range. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * 65536 bytes, so the first half is 32768, which shows up as "update 50".
     */
    private static final int SIZE = 64 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While closed, each response stops halfway. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<XTOL> controller;
    private DownloadManager manager;

    static class Recorder implements IDownloadListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onDownloadWait(int percentNum) { events.add("wait " + percentNum); }
        public void onDownloadPause(int percentNum) { events.add("pause " + percentNum); }
        public void onDownloadUpdate(int percentNum) { events.add("update " + percentNum); }
        public void onDownloadError(String errorMsg, int percentNum, int code) { events.add("error"); }
        public void onDownloadModelDelete(boolean deleted) { events.add("delete " + deleted); }
        public void onDownloadFinish(String filePath) { events.add("finish " + filePath); }
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request gets its own thread, so a response blocked on gate does not hold up the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestURI().getPath() + " " + range);
            // "bytes=32768-" with non-digits stripped gives 32768; no header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Half of what is left: from 0 this gives 32768, from 32768 it gives 49152.
            int half = from + (body.length - from) / 2;
            // Any Range gets a 206 with the remaining length, e.g. 65536 - 32768 = 32768.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, half - from);
                out.flush();
                // After 10 seconds the rest is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        for (String name : new String[]{"a", "b", "c"}) {
            byte[] body = new byte[SIZE];
            // Seeding from the name keeps each body the same from run to run.
            new Random(name.hashCode()).nextBytes(body);
            served.put("/" + name, body);
        }
        controller = Robolectric.buildActivity(XTOL.class).setup();
        manager = XTOL.getDownloadManager();
    }

    @After
    public void end() {
        // Opening the gate lets blocked server threads finish before the server stops.
        gate.countDown();
        // Some tests destroy the activity themselves.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        server.stop(0);
    }

    private Recorder add(int id, String name, long size) {
        Recorder recorder = new Recorder();
        manager.addDonwloadTask(id, url(name), saved(name).getPath(), name + ".tmp", size, "md5", (byte) 0, recorder);
        return recorder;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private File saved(String name) {
        return new File(folder.getRoot(), name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Robolectric's main looper runs posted messages only when idled, so no task report
            // would be handled without this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private void waitForFinish(Recorder recorder, String name) throws Exception {
        waitFor(() -> recorder.events.contains("finish " + saved(name).getPath()));
        // The saved file must match the served body byte for byte.
        assertArrayEquals(served.get("/" + name), Files.readAllBytes(saved(name).toPath()));
    }

    @Test
    public void twoRunAtATimeAndTheThirdWaitsForAFreeTask() throws Exception {
        Recorder a = add(1, "a", SIZE);
        Recorder b = add(2, "b", SIZE);
        Recorder c = add(3, "c", SIZE);
        // The manager hands out two tasks here, so the first two run at once and the third gets a
        // single "wait 0".
        assertTrue(manager.getAllTasks().get(0).isRun());
        assertTrue(manager.getAllTasks().get(1).isRun());
        assertEquals(Collections.singletonList("wait 0"), c.events);

        waitForFinish(a, "a");
        waitForFinish(b, "b");
        waitForFinish(c, "c");
        assertTrue(c.events.contains("update 100"));
        assertTrue(manager.getAllTasks().isEmpty());
        // Finished downloads leave no row, and their temporary files are renamed away.
        assertTrue(manager.getProvider().selectAll().isEmpty());
        assertFalse(new File(folder.getRoot(), "a.tmp").exists());
    }

    @Test
    public void aPausedDownloadGoesOnFromWhereItStopped() throws Exception {
        gate = new CountDownLatch(1);
        Recorder a = add(1, "a", SIZE);
        waitFor(() -> a.events.contains("update 50"));

        // Returns true for a known id.
        assertTrue(manager.stopDownload(1));
        assertTrue(manager.isDownloadPause(1));
        Recorder asker = new Recorder();
        assertTrue(manager.requestDownloadState(1, asker));
        // A paused model answers a new listener with its pause event and current percent.
        assertEquals(Collections.singletonList("pause 50"), asker.events);
        // Lets the cancelled first response finish so that its server thread ends.
        gate.countDown();

        manager.downloadingNextAction(1);
        waitForFinish(asker, "a");
        // The resumed request asked only for bytes from 32768 on.
        assertTrue(requests.contains("/a bytes=" + SIZE / 2 + "-"));
        assertFalse(manager.stopDownload(99));
        assertFalse(manager.requestDownloadState(99, asker));
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() throws Exception {
        gate = new CountDownLatch(1);
        Recorder a = add(1, "a", SIZE);
        waitFor(() -> a.events.contains("update 50"));

        manager.deleteDownloadFile(1, a);
        assertTrue(a.events.contains("delete true"));
        assertFalse(new File(folder.getRoot(), "a.tmp").exists());
        assertTrue(manager.getAllTasks().isEmpty());
        assertTrue(manager.getProvider().selectAll().isEmpty());

        Recorder unknown = new Recorder();
        manager.deleteDownloadFile(99, unknown);
        // An unknown id reports "delete false".
        assertEquals(Collections.singletonList("delete false"), unknown.events);
    }

    @Test
    public void aDownloadStoppedAtTheEndOfXTOLFinishesAfterARestart() throws Exception {
        gate = new CountDownLatch(1);
        Recorder a = add(1, "a", SIZE);
        waitFor(() -> a.events.contains("update 50"));

        controller.destroy();
        // Destroying XTOL mid-download clears the provider.
        assertNull(manager.getProvider());
        // Reopens the same database to read the row the destroy left behind.
        DownloadModelProvider saved = new DownloadModelProvider(XTOL.getActivity(), "download", null, 1);
        assertEquals(DownloadModel.STATE_STOPPED, saved.selectAll().get(0).getState());
        saved.close();
        // The old response is let through, and the new latch holds the resumed response at its
        // half.
        gate.countDown();
        gate = new CountDownLatch(1);

        controller = Robolectric.buildActivity(XTOL.class).setup();
        manager = XTOL.getDownloadManager();
        Recorder asker = new Recorder();
        // For a stopped model restored from the database, this call starts it again, and the
        // download then finishes.
        assertTrue(manager.requestDownloadState(1, asker));
        gate.countDown();
        waitForFinish(asker, "a");
        assertTrue(requests.contains("/a bytes=" + SIZE / 2 + "-"));
    }

    @Test
    public void aFileOfAnotherSizeIsAnError() throws Exception {
        // The expected size is one byte more than served, so checkSize fails and nothing is saved.
        Recorder a = add(1, "a", SIZE + 1);
        waitFor(() -> a.events.contains("error"));

        assertTrue(manager.getAllTasks().get(0).isError());
        Recorder asker = new Recorder();
        assertTrue(manager.requestDownloadState(1, asker));
        assertEquals(Collections.singletonList("error"), asker.events);
        assertFalse(saved("a").exists());
    }

    @Test
    public void theSameIdWithANewUrlDropsTheOldDownload() throws Exception {
        gate = new CountDownLatch(1);
        Recorder a = add(1, "a", SIZE);
        waitFor(() -> a.events.contains("update 50"));

        Recorder b = new Recorder();
        // Same id and paths with b's URL; the old model is replaced, not joined by a second one.
        manager.addDonwloadTask(1, url("b"), saved("a").getPath(), "a.tmp", SIZE, "md5", (byte) 0, b);
        assertEquals(1, manager.getAllTasks().size());
        gate.countDown();
        waitFor(() -> b.events.contains("finish " + saved("a").getPath()));
        assertArrayEquals(served.get("/b"), Files.readAllBytes(saved("a").toPath()));
        assertFalse(a.events.contains("finish " + saved("a").getPath()));
    }

    @Test
    public void storageIsEnoughOnlyForWhatIsLeftToDownloadAndOneSpareMegabyte() throws Exception {
        // 2000 blocks in all, 1000 free and 1000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
        long free = 1000L * ShadowStatFs.BLOCK_SIZE;
        add(1, "a", SIZE);
        // The looper is not idled, so no progress is handled and the full 65536 bytes still count
        // as left.
        manager.stopDownload(1);

        // Passes exactly when the asked amount plus 65536 left plus 1 MiB equals the free space;
        // one byte more fails.
        assertTrue(manager.hasEnoughStorage(free - SIZE - 1024 * 1024));
        assertFalse(manager.hasEnoughStorage(free - SIZE - 1024 * 1024 + 1));
    }

    @Test
    public void pauseAndResumeRestartsRunningAndWaitingTasksAfterTheDelay() throws Exception {
        gate = new CountDownLatch(1);
        Recorder a = add(1, "a", SIZE);
        Recorder b = add(2, "b", SIZE);
        Recorder c = add(3, "c", SIZE);
        waitFor(() -> a.events.contains("update 50") && b.events.contains("update 50"));

        // Every model, running or waiting, goes to STATE_STOPPED at once.
        manager.pauseAndResume();
        for (DownloadModel model : manager.getAllTasks()) {
            assertEquals(DownloadModel.STATE_STOPPED, model.getState());
        }
        gate.countDown();
        // Idling without moving the clock leaves them stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadModel.STATE_STOPPED, manager.getAllTasks().get(0).getState());

        // Moving the clock on 500 ms restarts them, and a resumes from its half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForFinish(a, "a");
        waitForFinish(b, "b");
        waitForFinish(c, "c");
        assertTrue(requests.contains("/a bytes=" + SIZE / 2 + "-"));
    }
}
