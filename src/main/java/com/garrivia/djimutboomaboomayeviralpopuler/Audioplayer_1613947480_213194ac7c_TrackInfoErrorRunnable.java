/*
 * Closes the player's loading dialog and shows a long toast with unable_to_get_track_info;
 * Toast.makeText takes player as its Context.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.widget.Toast;

final class Audioplayer_1613947480_213194ac7c_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1613947480_213194ac7c player;

	Audioplayer_1613947480_213194ac7c_TrackInfoErrorRunnable(Audioplayer_1613947480_213194ac7c player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(AudioPlayerActivity.DIALOG_LOADING);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
