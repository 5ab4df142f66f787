package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles onHandleIntent requests one at a time on a worker thread. Each state
 * change is mirrored to shared preferences so any activity can read it through readStatus.
 */
public class Audioplayer_1613986988_d543fc2bb7_PlaylistManager extends IntentService {
    /**
     * volatile because onStartCommand and onDestroy mark these cancelled from the main thread
     * while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * the currently loaded playlist, updated as necessary
     */
    private static Playlist currentPlaylist;
    /**
     * a local broadcast manager to broadcast intents to whoever is interested
     * in what's going on with the playlist. Activities can dynamically register/
     * unregister to listen to intents
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * current status of the playlist. Everytime our code changes state, it
     * saves the state in shared preferences using the key STATUS. This allows
     * all running activities to query the state of the playlist and update
     * themselves regardless of what activity started the playlist load/update
     * or save process.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Playlist actions
     */
    private static final String ACTION_LOAD = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.action.CANCEL";

    /**
     * Create an intent that loads the given playlist file regardless of its age
     *
     * @return
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // load the playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Intent extras
     */
    private static final String EXTRA_FILENAME = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constructor
     */
    public Audioplayer_1613986988_d543fc2bb7_PlaylistManager() {
        super(Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * read current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN until the first setStatus writes the key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preference file name as saveStatusToPrefs. If the two differ, readers only
        // ever see UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand replaces the current playlist
     * and may save it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Perform work on a worker thread
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the extras are read, so observers see LOADING even
                // when the request fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a maximum age of one day. createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails without creating a loader. With a null name, the
                // error broadcast carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // if someone cancelled us or the loader is cancelled, then
                    // broadcast a message to cancel loading
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {

                        // if a valid playlist was loaded, then tell anyone
                        // listening that we've loaded it and send its id
                        // in the intent extra
                        if (playlist != null) {
                            Intent statusIntent = new Intent();

                            statusIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, fileName);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        Intent statusIntent = new Intent();

                        statusIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status name so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                // The uid is captured up front because currentPlaylist is replaced later in this
                // branch, and the error broadcasts still need the original id.
                String uid = originalPlaylist != null ? originalPlaylist.id : null;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Callers must pass all four array ids. A missing id becomes 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // expand the original playlist with a new expander.
                    // it can be cancelled at any time if needed
                    // DO NOT save it automatically during expansion!
                    Playlist expandedPlaylist = null;

                    // cancelled?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new expander is made per request. Keeping it in the field lets
                            // onStartCommand and onDestroy cancel it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);

                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                // The expander takes its duration and audio settings from the
                                // original playlist.
                                expander.minDurationMilliSecs = originalPlaylist.minDurationMilliSecs;
                                expander.audioSampleRate = originalPlaylist.audioSampleRate;
                                expander.audioFormat = originalPlaylist.audioFormat;
                                expander.audioBytesPerSample = originalPlaylist.audioBytesPerSample;
                                expandedPlaylist = expander.expand(fileNames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if someone cancelled us or the expander is cancelled, then
                    // broadcast a message to cancel loading
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // if a valid playlist was expanded, then tell anyone
                        // listening that we've expanded it and send its id
                        // in the intent extra
                        if (expandedPlaylist != null) {
                            Intent statusIntent = new Intent();

                            statusIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }

                        // A failed save moves the status from EXPANDED to ERROR_SAVING after
                        // listeners have already heard PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, uid);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever is current when the request runs, so a SAVE queued behind an
                // EXPAND saves the expanded result.
                final Playlist playList = getCurrentPlaylist();

                // save the current playlist
                savePlaylist(playList, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Load a playlist from a file, unless it is older than the given max age
     *
     * @param fileName
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so a cancel or onDestroy can mark it CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();

        // see if the loader is ok
        if (loader != null) {
            // The age is now minus the file's last-modified time. A future timestamp gives a
            // negative age and also counts as stale. Example: with a maximum age of 86400000, a
            // file modified 90000000 ms ago is STALE.
            try {
                // get the time now
                final long now = System.currentTimeMillis();

                // read the playlist file
                loader
                        .load(this, fileName);

                // if the loader was cancelled or we failed to load it, then just return
                if (loader.isCancelled() || loader.hasFailed()) {
                    // a file that holds no playlist fails without an exception
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // decide if the playlist should be loaded based on its age
                    final long age = now - loader.lastModifiedMillis;

                    // if the playlist is older than the specified max age,
                    // invalidate it and report it as stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;

                        // set the status
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // parse & return the playlist
                        playlist = loader
                                .createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException exception) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers can tell a
                // missing file from a read failure.
                playlist = null;

                // set the status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                playlist = null;

                // set the status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null for cancelled, failed, stale, missing or unreadable files. On cancel no
        // status is set here; the caller reports CANCELLED_LOADING.
        return playlist;
    }

    /**
     * save the given playlist under the given filename
     */
    private void savePlaylist(final Playlist playList, final String fileName) {
        // Fails before any file access when nothing is loaded or no name is given.
        if (playList == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel during a save reaches this loader.
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playList);

            // see if the loader is ok
            if (loader == null) {
                // take no action
            } else {
                boolean saved = false;

                try {
                    loader
                            .save(this, fileName);
                    // Becomes true only after save returns. Any IOException leaves it false, which
                    // leads to ERROR_SAVING.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast a playlist saved message
                    broadcastPlaylistSaved(fileName);
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * handle cancel requests right away instead of queueing them behind
     * the work in progress
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each request arrives, before it joins the worker queue,
        // so a cancel takes effect while earlier work runs. The cancel intent still reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop. onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get the local broadcast manager singleton reference
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is marked cancelled, but not while the status is SAVING, so a save in
     * progress is not cancelled.
     */
    @Override
    public void onDestroy() {
        // if we're about to forcefully die, then let's cancel any existing playlist
        // work, as best we can.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * update the status of the manager & store it persistently as well
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store the status in preferences
        saveStatusToPrefs("STATUS", status);
    }

    /**
     * Broadcast a message saying a playlist was saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent statusIntent = new Intent();

        statusIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Save a status value under the given key in our preference store.
     */
    private void saveStatusToPrefs(String keyName, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(
                "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(keyName, playlistStatus.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * broadcast an error message given a filename (optional extra) and
     * playlist id (optional extra)
     *
     * @param fileName
     * @param playlistId
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent statusIntent = new Intent();

        statusIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus before broadcastError. Every
        // caller here does.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            statusIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }
}
