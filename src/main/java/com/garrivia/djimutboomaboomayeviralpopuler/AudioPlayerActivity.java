package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * What the two audio player screens share: the list of their playlist's tracks, the playlist
 * asked of their own PlaylistManager, and the info dialog of a tapped track. Each screen gives
 * its manager, its track arrays and the helpers that carry the loaded info to it.
 */
abstract class AudioPlayerActivity extends Activity {
	/** The info dialog. */
	static final int DIALOG_TRACK_INFO = 2;
	/** The progress dialog shown while a track's info loads. */
	static final int DIALOG_LOADING = 3;

	/** Columns meant for the reference width; ColumnGridLayoutManager adds more to wider lists. */
	private static final int DEFAULT_COLUMNS = 2;
	/** The prefix of the extras that the PlaylistManagers read. */
	private static final String EXTRA_PREFIX = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.";

	private final Class<? extends Service> managerClass;
	private final String managerPrefix;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int trackTypesResId;

	// The info of the track the info dialog shows; each screen adds its own fields.
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	/** The info dialog's text, made from the track fields by updateTrackInfo. */
	String trackInfoText;

	private LoadTrackInfoTask trackInfoLoader;
	private DetachingRecyclerView trackList;
	/** Set once the arrays' playlist is asked for, so that a later error does not ask again. */
	private boolean expandRequested;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				trackList.setAdapter(new TrackAdapter(getPlaylist().tracks));
			} else if (!expandRequested) {
				// No saved playlist: a new one from the screen's arrays, saved for the next start.
				expandRequested = true;
				setPlaylist(new Playlist(playlistFileName(), getTitle().toString()));
				Intent expand = new Intent(managerPrefix + "action.EXPAND", null, AudioPlayerActivity.this, managerClass);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName());
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			}
		}
	};

	AudioPlayerActivity(Class<? extends Service> managerClass, String managerPrefix, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		this.managerClass = managerClass;
		this.managerPrefix = managerPrefix;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
	}

	/** @return the manager's intent that loads the saved playlist of the given file */
	abstract Intent createLoadIntent(String filename);

	/** @return the manager's current playlist */
	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract LoadTrackInfoTask.LoadListener createLoadListener(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	abstract Runnable createNoTrackInfoRunnable(AudioItem item);

	abstract Runnable createErrorRunnable();

	/** Makes trackInfoText from the screen's track fields. */
	abstract void updateTrackInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));

		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR" }) {
			filter.addAction(managerPrefix + "broadcast." + broadcast);
		}
		// The managers' broadcasts carry this category, which a filter without it rejects.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFileName()));
	}

	@Override
	protected void onDestroy() {
		stopTrackInfoLoader();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private String playlistFileName() {
		return getClass().getSimpleName() + "_playlist";
	}

	/** Shows the progress dialog and loads the item's info, dropping any load still running. */
	private void showTrackInfo(AudioItem item) {
		stopTrackInfoLoader();
		showDialog(DIALOG_LOADING);
		trackInfoLoader = new LoadTrackInfoTask(item.path, createLoadListener(item));
		trackInfoLoader.start();
	}

	/** Stops the running track-info load, if any; its result is then dropped. */
	void stopTrackInfoLoader() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel();
			trackInfoLoader = null;
		}
	}

	/** Shows what the loader got for the item: its tags, or its own fields alone, or the error. */
	void onTrackInfoLoaded(AudioItem item, LoadResult result) {
		if (result.failed) {
			runOnUiThread(createErrorRunnable());
		} else if (result.trackInfo != null) {
			createTrackInfoCallback(item).onTrackInfo(result.trackInfo);
		} else {
			runOnUiThread(createNoTrackInfoRunnable(item));
		}
	}

	/** Drops the info dialog of an earlier track, so showDialog builds it with the current text. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** @return one line of the info dialog; a missing value is blank */
	String infoLine(int labelResId, String value) {
		return getString(labelResId) + ": " + (value != null ? value : "") + "\n";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		case DIALOG_LOADING:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			progress.setOnCancelListener(dialog -> stopTrackInfoLoader());
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.audio_player_track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.item = tracks.get(position);
			holder.title.setText(holder.item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view;
			view.setOnClickListener(v -> showTrackInfo(item));
		}
	}
}
