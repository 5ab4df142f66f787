/*
 * Robolectric tests of AudioCacheService against a real HTTP server on the loopback address. They
 * cover downloads, answers from the cache, a missing network, cancelling, deleting, calls through
 * the local binder and eviction from a full map. Each test records the service's local broadcasts
 * as short "ACTION extra" strings and compares them in order, so the order of status changes is
 * part of what is checked. AudioServer and recordBroadcasts are static so AudioCacheFilesTest can
 * reuse them.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses.
     */
    static final String P = "com.garrivia.djimutboomaboomayeviralpopuler.";
    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    /**
     * Serves AUDIO at every path of the loopback address and counts the requests; while gate is
     * set, each answer waits until it opens.
     */
    static final class AudioServer {
        final HttpServer http;
        final AtomicInteger requests = new AtomicInteger();
        /**
         * Opens on the first request, so a test knows the download has reached the server.
         */
        final CountDownLatch arrived = new CountDownLatch(1);
        /**
         * Written by the test thread and read by the server's handler thread, hence volatile.
         */
        volatile CountDownLatch gate;

        AudioServer() throws IOException {
            // Port 0 lets the system pick a free port; uri reads it back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                arrived.countDown();
                try {
                    // The wait gives up after ten seconds, and the answer is then sent anyway.
                    if (gate != null) gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO);
                }
            });
            http.start();
        }

        String uri(String name) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
        }
    }

    /**
     * A fresh LocalBroadcastManager for this test's application, deletes run at once, and a
     * record of the AudioCache broadcasts as "ACTION extra".
     */
    static List<String> recordBroadcasts() {
        // Clearing the singleton drops receivers that earlier tests registered, so their events
        // cannot reach this list.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks now run on the calling thread at execute, so their work is done when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is the first non-null of STATUS, FROM_URI, FILENAME and FILE, so a
                // status change records its status and a download records its URI.
                String extra = intent.getStringExtra(P + "extra.STATUS");
                for (String name : asList("FROM_URI", "FILENAME", "FILE")) {
                    if (extra == null) extra = intent.getStringExtra(P + "extra." + name);
                }
                // The 21 characters skipped after P are "AudioCache.broadcast.", so an action
                // ending in "AudioCache.broadcast.SAVED" with FILENAME "a" is recorded as "SAVED
                // a".
                events.add(intent.getAction().substring(P.length() + 21) + " " + extra);
            }
        }, filter);
        return events;
    }

    final Application app = RuntimeEnvironment.getApplication();
    List<String> events;
    AudioServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        events = recordBroadcasts();
        server = new AudioServer();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndLaterAnswersFromTheCache() throws IOException {
        String uri = server.uri("song.mp3");
        assertTrue(service.download(uri));
        ServiceHost.runAll();
        // One download yields three status changes plus one DOWNLOADING and one DOWNLOADED
        // broadcast, in this order.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + uri,
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + uri), events);
        File file = new File(service.getItemPath(uri));
        // The stored file is named after the URI's last path segment, inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemStored(uri));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        ServiceHost.runAll();
        // A second request for a stored URI is answered from the cache: READY, then
        // ALREADY_IN_CACHE, with no new request to the server.
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + uri), events);
        assertEquals(1, server.requests.get());

        assertTrue(file.delete());
        // With the file gone from disk, the same URI is fetched again even though the map still
        // lists it.
        assertTrue(service.download(uri));
        ServiceHost.runAll();
        assertEquals(2, server.requests.get());
        assertTrue(file.exists());
        // the answer from the cache left no foreground download open
        assertTrue(shadowOf(service).isForegroundStopped());

        // This enqueueDownload call reaches the server a third time although the file is present.
        assertTrue(service.enqueueDownload(uri, true, false, null));
        ServiceHost.runAll();
        assertEquals(3, server.requests.get());
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as present but disconnected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(service.download(server.uri("song.mp3")));
        // Nothing is queued and no foreground notification is shown, so the refusal comes before
        // any service start.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        String uri = server.uri("slow.mp3");
        // The server holds its answer until the gate opens, which keeps the download in progress.
        server.gate = new CountDownLatch(1);
        service.download(uri);
        // Delivering the download intent by hand gives access to the service's worker looper,
        // whose thread is joined below.
        Looper worker = ReflectionHelpers.getField(ServiceHost.deliver(shadowOf(app).getNextStartedService()), "mServiceLooper");
        // Waiting until the request arrives makes the cancel land mid-download rather than before
        // it starts.
        assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        ServiceHost.deliver(shadowOf(app).getNextStartedService());
        // Releasing the server lets the blocked download go on, so the worker thread can end.
        server.gate.countDown();
        worker.getThread().join(10000);
        ServiceHost.runAll();
        // The item ends cancelled, with no DOWNLOADED broadcast and no partial file left at its
        // path.
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(events.contains("DOWNLOADED " + uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesAStoredFileOnly() {
        String uri = server.uri("song.mp3");
        service.download(uri);
        ServiceHost.runAll();
        String path = service.getItemPath(uri);
        events.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        ServiceHost.runAll();
        assertFalse(new File(path).exists());
        assertFalse(service.isItemStored(uri));
        // The delete broadcasts a status change back to READY, then DELETED with the URI.
        assertEquals(asList("STATUS_CHANGE READY", "DELETED " + uri), events);

        // With nothing stored, deleteItem returns false and broadcasts nothing more, so the record
        // stays at two.
        assertFalse(service.deleteItem(uri));
        ServiceHost.runAll();
        assertEquals(2, events.size());
    }

    @Test
    public void controllerCallsThroughTheBinderReachTheMap() {
        // onBind returns a LocalBinder whose service is the AudioCacheService itself, used here
        // through the AudioCacheController type.
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String uri = server.uri("song.mp3");
        controller.setItemStatusWithSize(uri, 42, CacheItem.CacheItemStatus.DOWNLOADING);
        controller.setItemFlag(uri, true);
        controller.setItemSize(uri, 43);
        controller.setItemStatus(uri, CacheItem.CacheItemStatus.ERROR);
        // Idling the main looper delivers the broadcasts the calls queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two status calls broadcast; setting the flag or the size alone broadcasts
        // nothing.
        assertEquals(asList("STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE ERROR"), events);
        CacheItem item = service.getItem(uri);
        // The 43 set later replaced the 42 given with the DOWNLOADING status.
        assertEquals(43, item.size);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheItemStatus.ERROR, item.status);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() {
        // A map registered under "small" that, as the test shows, holds two items before a third
        // forces one out.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchFile("small");
        String first = server.uri("first.mp3");
        String second = server.uri("second.mp3");
        service.download(first);
        service.download(second);
        ServiceHost.runAll();
        String path = new File(service.getCacheDirectory(), "first.mp3").getPath();
        assertTrue(new File(path).exists());

        // The third download evicts "first", the item used least recently, deletes its file and
        // broadcasts DELETED.
        service.download(server.uri("third.mp3"));
        ServiceHost.runAll();
        assertFalse(new File(path).exists());
        assertFalse(service.isItemLoaded(first));
        assertTrue(service.isItemStored(second));
        assertTrue(events.contains("DELETED " + first));
        // The registration is cleared so that later tests do not get this small map.
        AudioCacheService.registerCache("small", null);
    }
}
