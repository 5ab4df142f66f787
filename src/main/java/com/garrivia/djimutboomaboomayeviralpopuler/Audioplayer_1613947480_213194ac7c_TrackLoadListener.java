package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * Forwards results of loading track info for one item to the player.
 */
final class Audioplayer_1613947480_213194ac7c_TrackLoadListener implements LoadTrackInfoTask.LoadListener {
	final Audioplayer_1613947480_213194ac7c player;
	final AudioItem item;

	Audioplayer_1613947480_213194ac7c_TrackLoadListener(Audioplayer_1613947480_213194ac7c audioplayer, AudioItem item2) {
		player = audioplayer;
		item = item2;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		player.onTrackInfoLoaded(item, result);
		return;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// only error codes -3 and -1 keep their message
		if (errorCode == -3 || errorCode == -1) {
			// Any other code leaves the previous trackInfoError unchanged and does nothing else.
			player.trackInfoError = error;
		}
		return;
	}
}
