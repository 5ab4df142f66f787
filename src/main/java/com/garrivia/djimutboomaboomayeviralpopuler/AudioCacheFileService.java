package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the saver, loader and updater of AudioCacheService's cache files share: each answers its
 * request with a local broadcast carrying the request extras, and with its CANCELLED broadcast
 * instead when it was destroyed before its work was done.
 */
abstract class AudioCacheFileService extends IntentService {

    private final String cancelledAction;
    private volatile boolean cancelled;

    AudioCacheFileService(String name, String cancelledAction) {
        super(name);
        this.cancelledAction = cancelledAction;
    }

    /**
     * For a service started with startForegroundService, which must go foreground promptly: a
     * notification on the channel that AudioCacheService creates.
     */
    final void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    /**
     * Work still running reports CANCELLED when it ends.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends action, or CANCELLED once destroyed, with the extras of the request.
     */
    final void sendResult(String action, Intent requestIntent) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(cancelled ? cancelledAction : action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = requestIntent.getExtras();
        if (extras != null)
            sendIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
