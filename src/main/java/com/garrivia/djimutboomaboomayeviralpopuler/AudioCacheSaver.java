package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and answers
 * with a SAVED, ERROR or CANCELLED local broadcast carrying the request extras.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.CANCELLED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground promptly.
        startForeground(1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        sendResult(action, intent);
    }
}
