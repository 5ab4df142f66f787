/*
 * Takes the loaded TrackInfo, closes the loading dialog, stops the loader, fills the player's
 * track fields from it and from item, then prepares and shows the track info dialog.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

final class Audioplayer_1613947480_213194ac7c_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audioplayer_1613947480_213194ac7c player;
	final AudioItem item;

	Audioplayer_1613947480_213194ac7c_TrackInfoLoadCallback(Audioplayer_1613947480_213194ac7c player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(AudioPlayerActivity.DIALOG_LOADING);
		player.stopTrackInfoLoader();
		player.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year instead, giving the same fields as
		// NoTrackInfoRunnable.
		if (trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackYear = trackInfo.year;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		player.updateTrackInfo();
		player.trackInfoShown = true;
		player.prepareTrackInfoDialog();
		player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
