/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome as a local broadcast whose action
 * starts with getActionPrefix(). Each step records a PlaylistStatus both in the status field and
 * in shared preferences, so readStatus and the static isLoading, isExpanding and isSaving checks
 * can see progress from other components. The last successfully loaded or expanded playlist is
 * kept in the static currentPlaylist; an expand request builds from it and a save request writes
 * it. A cancel intent is caught in onStartCommand before it is queued, and marks the current
 * loader and expander as cancelled so the running request reports CANCELLED_LOADING or
 * CANCELLED_EXPANDING.
 */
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
 * An {@link IntentService} subclass for loading and saving playlists.
 */
public class Audioplayer_1613945201_b1bd31abb5_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status under PREF_STATUS; setStatus is the only writer
	 * here, and readStatus can read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Request actions dispatched by onHandleIntent; ACTION_CANCEL is also caught earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager.action.CANCEL";

	// appended to getActionPrefix()
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Extra keys used both on incoming requests and on the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the chosen playlist outlives this service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers; broadcastLoaded and broadcastExpanded set
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy reaches whichever one is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel and not reset here; a later load or expand on this instance then reports
	 * cancelled, while a save does not check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1613945201_b1bd31abb5_PlaylistManager() {
		super(Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class.getSimpleName());
		// UNKNOWN is only the in-memory start; the stored preference keeps its last value until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
	 * failing is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true during the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails before any loader is created; for null the error
				// broadcast has no filename extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// If a cancel arrived or either worker reports cancelled, the result is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// With no cancel, a null result means loadPlaylist left NOT_FOUND, STALE or
					// ERROR_LOADING, which broadcastNotLoaded forwards.
					if (playlist != null) broadcastLoaded(playlist, filename);
					else broadcastNotLoaded(filename);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist; with none there is nothing to
				// expand.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts still name the playlist when no expanded one is
				// produced.
				String playlistId = source.id;
				// Each extra is a string-array resource id; a missing one defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test and is then refused by savePlaylist with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				// A cancel that arrived before this request started stops it before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the source's id and title, and the lines below copy
						// its image, artist, description and extra, so only the tracks come from
						// the resource arrays.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.imageUrl = source.imageUrl;
							expander.artist = source.artist;
							expander.description = source.description;
							expander.extra = source.extra;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// An expander cancelled during expand() is reported as cancelled, not as a
				// failure.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the expanded playlist, before broadcastExpanded makes it the
					// current one.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					// The save runs after the expanded playlist has been broadcast and made
					// current, and its SAVED or ERROR_SAVING status replaces EXPANDED.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Writes whatever playlist is current now; if none, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			// cancelling is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) return;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Made here so the broadcast helpers can use it once onHandleIntent starts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the saver and is left alone; otherwise a pending or running
		// load is marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled in every status, saving included.
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can stop work
			// onHandleIntent is busy with; the cancel intent itself is still queued and later
			// ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Kept in the field so a cancel or onDestroy can reach it while load() runs.
		loader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled loader leaves the status at LOADING here; onHandleIntent then reports
			// the cancel.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// "now" is taken before load(). Example: max age 86400000 and lastModifiedMillis
				// 172800000 ms before now gives age 172800000, which is too old, so STALE.
				long age = now - loader.lastModifiedMillis;
				// a positive max age rejects playlists that are too old or dated in the future
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					// Only a fresh playlist is built, stored as FRESH and handed to AudioService;
					// a stale one returns null.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				// a file that holds no playlist fails without an exception
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is told apart from other read errors so listeners receive NOT_FOUND.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// The status is set once here, so the catch blocks only choose it.
		if (errorStatus != null) setStatus(errorStatus);
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input fails with ERROR_SAVING and an error broadcast before any loader is made.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load field, so a later cancel targets this save's loader; onDestroy skips
		// it while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every change is written through with commit(), which writes synchronously, so other
	 * components read the new value at once.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Only a successful load reaches here, and it makes that playlist the base for later expand
	 * and save requests.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, so receivers can tell NOT_FOUND, STALE and
		// ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Either name may be null and is then left out; EXTRA_STATUS always carries the status set
	 * just before the call.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Quietly does nothing if preferences or an editor cannot be had.
	 */
	private void saveStatus(String statusField, PlaylistStatus statusValue) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString(statusField, statusValue.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusStr = preferences.contains(PREF_STATUS)? preferences.getString(PREF_STATUS, statusValue.name()) : null;
			if (statusStr != null) statusValue = PlaylistStatus.valueOf(statusStr);
		}
		return statusValue;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Example: a successful load is broadcast with this prefix followed by
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613945201_b1bd31abb5.PlaylistManager.";
	}
}
