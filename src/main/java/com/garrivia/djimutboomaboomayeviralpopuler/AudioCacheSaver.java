package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and answers
 * with a SAVED, ERROR or CANCELLED local broadcast carrying the request extras.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Foreground notification of the saver and the updater, on the channel that AudioCacheService
     * creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Sends action with the extras of the request.
     */
    static void sendResult(Context context, String action, Intent requestIntent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = requestIntent.getExtras();
        if (extras != null)
            sendIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground promptly.
        startForeground(1, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save still running reports CANCELLED when it ends.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
        if (cancelled)
            action = "com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.CANCELLED";
        sendResult(this, action, intent);
    }
}
