package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map, registers it under that name and
 * answers with a LOADED, FILE_NOT_FOUND, ERROR or CANCELLED local broadcast carrying the request
 * extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.CANCELLED");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.ERROR";
        if (!file.exists()) {
            action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.readFrom(file);
                AudioCacheService.registerCache(filename, map);
                action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        sendResult(action, intent);
    }
}
