package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the URI in KEY is
 * marked stored and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, else in the map
 * read from that file, and the map is saved to the file. Answers with a SAVED, ERROR or CANCELLED
 * local broadcast carrying the request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.CANCELLED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground promptly.
        startForeground(2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.KEY");
        String action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    map.readFrom(file);
            }
            map.setItemStored(key, true);
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.writeTo(file);
            action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        sendResult(action, intent);
    }
}
