package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * The app's player service is not part of this source; these are the members the playlist
 * managers call. They record the playlist the player is to work with.
 */
class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
