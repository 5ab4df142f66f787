/*
 * Robolectric tests of how AudioCacheService saves its cache maps to named files and reads them
 * back. They use a loopback AudioServer for downloads and the broadcast record from
 * AudioCacheServiceTest to see SAVED, LOADED and ERROR. Maps live in a static registry keyed by
 * name. So a test empties an entry to stand for a fresh process, and tearDown empties every name
 * used here so no test sees another's map.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheServiceTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    final Application app = RuntimeEnvironment.getApplication();
    List<String> events;
    AudioCacheServiceTest.AudioServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    String uri;

    @Before
    public void setUp() throws IOException {
        // Recording starts before the service is created, on a fresh broadcast manager.
        events = AudioCacheServiceTest.recordBroadcasts();
        server = new AudioCacheServiceTest.AudioServer();
        uri = server.uri("song.mp3");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.http.stop(0);
        for (String name : new String[]{"saved", "a", "b", "old", "cur"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Empties the registry for name, as a new process would, and switches back to it.
     */
    private void reload(String name) {
        AudioCacheService.registerCache(name, null);
        service.switchFile(name);
        ServiceHost.runAll();
        // The LOADED broadcast shows that the map came from the file and not from the registry.
        assertTrue(events.contains("LOADED " + name));
    }

    private void storeItem(String key) {
        // Marks an item as stored and downloaded without any download, so these tests need no
        // server round trip.
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        service.download(uri);
        ServiceHost.runAll();
        String path = service.getItemPath(uri);
        String tempPath = service.getItemTempPath(uri);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved"), 0, 1);
        ServiceHost.runAll();
        assertTrue(events.contains("SAVED saved"));

        // A new service instance must find the item only through the file saved above, with its
        // status and both paths intact.
        controller.destroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        reload("saved");
        assertTrue(service.isItemStored(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(path, service.getItemPath(uri));
        assertEquals(tempPath, service.getItemTempPath(uri));
    }

    @Test
    public void loadingANameNeverSavedIsAnError() {
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "never"), 0, 1);
        ServiceHost.runAll();
        // A missing file yields a single ERROR whose recorded extra is empty, and no LOADED.
        assertEquals(List.of("ERROR "), events);
    }

    @Test
    public void switchFileSavesTheOldMapAndMakesTheNewOneCurrent() {
        service.switchFile("a");
        ServiceHost.runAll();
        storeItem(uri);
        service.switchFile("b");
        ServiceHost.runAll();
        assertTrue(events.contains("SAVED a"));
        // After the switch the current map is "b", which has never held the item.
        assertFalse(service.isItemLoaded(uri));

        reload("a");
        assertTrue(service.isItemStored(uri));
    }

    @Test
    public void requestLoadMergesASavedFileOnceAndDeletesIt() {
        service.switchFile("old");
        ServiceHost.runAll();
        storeItem(uri);
        service.switchFile("cur");
        ServiceHost.runAll();
        String other = server.uri("other.mp3");
        // An item that exists only in the current map, to show that the merge keeps what was
        // already there.
        service.setItemStatus(other, CacheItem.CacheItemStatus.ERROR);

        service.requestLoad("old");
        ServiceHost.runAll();
        assertTrue(events.contains("LOADED old"));
        assertTrue(service.isItemStored(uri));
        assertTrue(service.isItemLoaded(other));
        assertFalse(service.getFileStreamPath("old").exists());

        service.requestLoad("old");
        // The second request for the same name starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() {
        service.switchFile("a");
        ServiceHost.runAll();
        service.download(uri);
        // The switch comes before the download runs, so the result arrives while "b" is current.
        service.switchFile("b");
        ServiceHost.runAll();
        assertTrue(events.contains("DOWNLOADED " + uri));
        assertFalse(service.isItemLoaded(uri));

        reload("a");
        // The outcome was written into "a", the map the download was started under, not into "b".
        assertTrue(service.isItemStored(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
    }
}
