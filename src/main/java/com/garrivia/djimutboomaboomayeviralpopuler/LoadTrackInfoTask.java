package com.garrivia.djimutboomaboomayeviralpopuler;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one track on a thread of its own and reports to its listener on the main
 * thread: a failure with onError and then onLoadResult, anything else with onLoadResult alone.
 */
final class LoadTrackInfoTask implements Runnable {
    interface LoadListener {
        void onLoadResult(LoadResult result);

        void onError(String error, int errorCode);
    }

    /**
     * The track's path was rejected as a source.
     */
    static final int ERROR_SOURCE = -1;
    /**
     * The source was accepted but could not be read.
     */
    static final int ERROR_READING = -3;

    private final String path;
    private final LoadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread and checked there before reporting, so a cancelled task reports
     * nothing.
     */
    private volatile boolean cancelled;

    LoadTrackInfoTask(String path, LoadListener listener) {
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "LoadTrackInfoTask").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form takes both local paths and the http(s) URLs of the track arrays.
            retriever.setDataSource(path, new HashMap<String, String>());
            TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            report(null, 0, new LoadResult(info.hasTags() ? info : null, false));
        } catch (IllegalArgumentException e) {
            report(e.getMessage(), ERROR_SOURCE, new LoadResult(null, true));
        } catch (RuntimeException e) {
            report(e.getMessage(), ERROR_READING, new LoadResult(null, true));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    private void report(final String error, final int errorCode, final LoadResult result) {
        mainHandler.post(() -> {
            if (!cancelled) {
                if (result.failed) {
                    listener.onError(error, errorCode);
                }
                listener.onLoadResult(result);
            }
        });
    }
}
