/*
 * Closes the loading dialog and stops the loader, fills the player's track fields from item alone
 * with artist, album, year and comment blanked, then prepares and shows the track info dialog.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

final class Audioplayer_1613947480_213194ac7c_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1613947480_213194ac7c player;
	final AudioItem item;

	Audioplayer_1613947480_213194ac7c_NoTrackInfoRunnable(Audioplayer_1613947480_213194ac7c player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(AudioPlayerActivity.DIALOG_LOADING);
		player.stopTrackInfoLoader();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackComment = "";
		player.trackDescription = item.description;
		player.updateTrackInfo();
		player.trackInfoShown = true;
		player.prepareTrackInfoDialog();
		player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
