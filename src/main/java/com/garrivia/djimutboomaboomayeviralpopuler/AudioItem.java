package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * One track of a {@link Playlist}: its path is the entry of the files array, its type the entry
 * of the track types array.
 */
class AudioItem {
	String title;
	String description;
	String path;
	String type;

	AudioItem(String title, String description, String path, String type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}
}
