/*
 * Binds the shared audio player screen to its own playlist manager, track arrays and track-info
 * helpers, and adds year and description to the info dialog. Each factory method hands this screen
 * and the tapped item to a helper, which fills the track fields and calls updateTrackInfo before
 * the dialog is shown.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Intent;

/**
 * Audio player screen whose info dialog shows a track's title, artist, album, year, comment and
 * description.
 */
public class Audioplayer_1613947480_213194ac7c extends AudioPlayerActivity {
	String trackYear;
	String trackDescription;
	/** Set once the info dialog is given a track's info. */
	boolean trackInfoShown;
	/** The message of the last failed load whose message is worth keeping. */
	String trackInfoError;

	public Audioplayer_1613947480_213194ac7c() {
		// The shared screen filters broadcasts and names the EXPAND action by prefixing them with
		// this manager prefix.
		super(Audioplayer_1613947480_213194ac7c_PlaylistManager.class,
				Audioplayer_1613947480_213194ac7c_PlaylistManager.getPrefix(),
				R.array.Audioplayer_1613947480_213194ac7c_files,
				R.array.Audioplayer_1613947480_213194ac7c_titles,
				R.array.Audioplayer_1613947480_213194ac7c_descriptions,
				R.array.Audioplayer_1613947480_213194ac7c_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1613947480_213194ac7c_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1613947480_213194ac7c_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1613947480_213194ac7c_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	LoadTrackInfoTask.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1613947480_213194ac7c_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613947480_213194ac7c_TrackInfoLoadCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613947480_213194ac7c_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1613947480_213194ac7c_TrackInfoErrorRunnable(this);
	}

	@Override
	void updateTrackInfo() {
		// Six lines in a fixed order; a null field, such as trackYear before any load, prints its
		// label with nothing after the colon.
		trackInfoText = infoLine(R.string.track_title, trackTitle) + infoLine(R.string.track_artist, trackArtist)
				+ infoLine(R.string.track_album, trackAlbum) + infoLine(R.string.track_year, trackYear)
				+ infoLine(R.string.track_comment, trackComment)
				+ infoLine(R.string.track_description, trackDescription);
	}
}
