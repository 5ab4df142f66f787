/*
 * Tests the FileDownloader service against a JDK HttpServer on a loopback port. The server returns
 * the same 300 KiB of seeded random bytes for every path, except that /missing gets a 404 and
 * /slow pauses after 64 KiB. Requests go in through ServiceHost.deliver as intents carrying
 * FROM_URI, TO_PATH and optional extras. The service's local broadcasts are collected in
 * broadcasts and compared by the last segment of their action. The handler records the request
 * count and the Accept header for assertions, and two latches let the cancel test stop a download
 * while its body is still arriving.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.garrivia.djimutboomaboomayeviralpopuler.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = new byte[300 * 1024];
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * slowStarted opens once the /slow handler has flushed its first 64 KiB; slowRelease holds
     * that handler until the test lets it send the rest, for at most 10 s.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it keeps
     * only the latest request's header.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same song bytes on every run, so a content mismatch is
        // repeatable.
        new Random(7).nextBytes(song);
        // Port 0 binds a free ephemeral port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before any path check, so a 404 request is counted too; the
            // keep-existing-file test relies on the count staying 0.
            requests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are labelled text/html so a download can be refused by MIME
            // type; all others are sent as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path flushes 64 KiB so the client is already reading, signals the test,
                // then waits for release before writing the remaining 236 KiB (300 − 64).
                if (path.startsWith("/slow")) {
                    out.write(song, 0, 64 * 1024);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(song, 64 * 1024, song.length - 64 * 1024);
                } else {
                    out.write(song);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        dir = new File(app.getCacheDir(), "downloads");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        // Five broadcast actions, each named P + "FileDownloader.broadcast." + the action.
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // A filter category only widens the match, so intents sent with or without the DEFAULT
        // category are both received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so broadcasts fills only when that
        // looper runs; the tests read it after ServiceHost.runAll or an explicit idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a /slow handler still waiting return at once instead of
        // sitting in await for up to 10 s after the test.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String from, String to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", from)
                .putExtra(P + "extra.TO_PATH", to);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix, so P + "FileDownloader.broadcast.PROGRESS" becomes
            // "PROGRESS".
            actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing was broadcast, which fails the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsAndReportsProgress() throws IOException {
        File dest = new File(dir, "a.mp3");
        // The ACCEPT_HEADER extra must reach the server unchanged as the Accept request header.
        ServiceHost.deliver(request(url("/song.mp3"), dest.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*"));
        ServiceHost.runAll();
        List<String> actions = actions();
        // DOWNLOADING first, at least one PROGRESS, and DOWNLOADED last; the final broadcast's
        // TO_PATH is the absolute form of the requested path.
        assertEquals("DOWNLOADING", actions.get(0));
        assertTrue(actions.contains("PROGRESS"));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        assertEquals(dest.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(dest.toPath()));
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void directoryTargetIsNamedAfterTheUri() {
        // TO_PATH names an existing directory, so the file is expected inside it under the URI's
        // last path segment, song.mp3.
        ServiceHost.deliver(request(url("/music/song.mp3"), dir.getPath()));
        ServiceHost.runAll();
        File dest = new File(dir, "song.mp3");
        assertEquals(dest.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));
        assertEquals(song.length, dest.length());
    }

    @Test
    public void badRequestsAndResponsesReportErrorsAndLeaveNoFile() {
        // A null FROM_URI must be reported on the ERROR broadcast with the
        // error_invalid_parameters text.
        ServiceHost.deliver(request(null, new File(dir, "x.mp3").getPath()));
        ServiceHost.runAll();
        assertEquals(P + "FileDownloader.broadcast.ERROR", last().getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(P + "extra.ERROR_MESSAGE"));

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        File page = new File(dir, "page.mp3");
        // text/html is listed as unacceptable and /page.html is served as text/html, so the
        // download must fail and leave no page.mp3 behind.
        ServiceHost.deliver(request(url("/page.html"), page.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        ServiceHost.runAll();
        assertEquals(P + "FileDownloader.broadcast.ERROR", last().getAction());
        assertFalse(page.exists());

        File missing = new File(dir, "missing.mp3");
        ServiceHost.deliver(request(url("/missing.mp3"), missing.getPath()));
        ServiceHost.runAll();
        assertEquals(P + "FileDownloader.broadcast.ERROR", last().getAction());
        // The 404 status must appear in the error message, and no partial file may remain.
        assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws IOException {
        File dest = new File(dir, "kept.mp3");
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(1);
        }
        // With OVERWRITE false and a one-byte file already at TO_PATH, the service must report
        // DOWNLOADED without contacting the server, and the single byte stays.
        ServiceHost.deliver(request(url("/song.mp3"), dest.getPath()).putExtra(P + "extra.OVERWRITE", false));
        ServiceHost.runAll();
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", last().getAction());
        assertEquals(0, requests.get());
        assertEquals(1, dest.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // a cancel that matches no running download changes nothing
        ServiceHost.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/queued.mp3")));
        ServiceHost.runAll();
        assertEquals(new ArrayList<String>(), actions());

        File dest = new File(dir, "slow.mp3");
        // deliver returns the service instance; its IntentService worker looper is read by field
        // name so the test can later wait on the worker thread.
        Service service = ServiceHost.deliver(request(url("/slow.mp3"), dest.getPath()));
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // Waits until the server has flushed the first 64 KiB, so the download is running on the
        // worker thread when the cancel arrives.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        ServiceHost.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3")));
        // The rest of the body is released only after the cancel is delivered, so the cancel is
        // seen before the download could finish.
        slowRelease.countDown();
        // Waits up to 10 s for the worker thread, then idles the main looper to deliver the
        // broadcasts that thread queued.
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download must broadcast CANCELLED, not DOWNLOADED, and leave no file at the
        // target path.
        assertTrue(actions().contains("CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(dest.exists());
    }
}
