/*
 * Takes a loaded TrackInfo, closes the loading dialog and stops the loader, then copies title and
 * path from the item and artist, album and genre from the track before refreshing and showing the
 * track-info dialog.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1613986988_d543fc2bb7 outer;
	TrackInfoLoadCallback(final Audioplayer_1613986988_d543fc2bb7 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo track) {
		outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING); outer.stopTrackInfoLoader();
		outer.trackTitle = item.title;
		// A null track sets artist, album and genre to empty strings rather than throwing.
		if (track != null) {
			outer.trackArtist = track.artist; outer.trackAlbum = track.album; outer.trackGenre = track.genre; } 
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;

		outer.updateTrackInfo();
		// Set before showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO), after all track fields are filled.
		outer.trackInfoReady = true; outer.prepareTrackInfoDialog();
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);

	}
}
