/*
 * Binds the shared audio player screen to its own playlist manager, track arrays and track-info
 * helpers, and adds genre and path to the info dialog. The manager's current playlist is read and
 * replaced through its static getter and setter, which the shared receiver uses when a playlist
 * arrives or a new one is built from the arrays.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Intent;

/**
 * Audio player screen whose info dialog shows a track's title, artist, album, genre, comment and
 * path.
 */
public class Audioplayer_1613986988_d543fc2bb7 extends AudioPlayerActivity {
	String trackGenre;
	String trackPath;
	/** Set once the info dialog is given a track's info. */
	boolean trackInfoReady;
	/** The message of the last failed load whose message is worth keeping. */
	String loadErrorMessage;

	public Audioplayer_1613986988_d543fc2bb7() {
		// getActionPrefix supplies the prefix from which the shared screen builds the action names
		// it sends to and filters from this manager.
		super(Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class,
				Audioplayer_1613986988_d543fc2bb7_PlaylistManager.getActionPrefix(),
				R.array.Audioplayer_1613986988_d543fc2bb7_files,
				R.array.Audioplayer_1613986988_d543fc2bb7_titles,
				R.array.Audioplayer_1613986988_d543fc2bb7_descriptions,
				R.array.Audioplayer_1613986988_d543fc2bb7_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1613986988_d543fc2bb7_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1613986988_d543fc2bb7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1613986988_d543fc2bb7_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	LoadTrackInfoTask.LoadListener createLoadListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new TrackInfoLoadCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfoRunnable(AudioItem item) {
		return new NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	void updateTrackInfo() {
		// Same line format as the other screen, but genre and path take the place of year and
		// description; null fields print as blank values.
		trackInfoText = infoLine(R.string.track_title, trackTitle) + infoLine(R.string.track_artist, trackArtist)
				+ infoLine(R.string.track_album, trackAlbum) + infoLine(R.string.track_genre, trackGenre)
				+ infoLine(R.string.track_comment, trackComment) + infoLine(R.string.track_path, trackPath);
	}
}
