/*
 * Forwards a finished load result, together with item, to the player's onTrackInfoLoaded; an error
 * only records a message and neither closes dialogs nor calls the player back.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

final class Audioplayer_1613947480_213194ac7c_TrackLoadListener implements LoadTrackInfoTask.LoadListener {
	final Audioplayer_1613947480_213194ac7c player;
	final AudioItem item;

	Audioplayer_1613947480_213194ac7c_TrackLoadListener(Audioplayer_1613947480_213194ac7c player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		player.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// only reading and source errors keep their message
		if (errorCode == LoadTrackInfoTask.ERROR_READING || errorCode == LoadTrackInfoTask.ERROR_SOURCE) {
			// Other codes leave any earlier trackInfoError as it was.
			player.trackInfoError = error;
		}
	}
}
