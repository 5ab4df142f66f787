package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the fields the playlist managers copy when expanding, and its
 * tracks in order. It is saved as JSON in the app's private files.
 */
class Playlist {
	String id;
	String title;
	String imageUrl;
	String artist;
	String description;
	String extra;
	int currentIndex;
	int currentPosition;
	int repeatMode;
	boolean shuffle;
	int minDurationMilliSecs;
	int audioSampleRate;
	int audioFormat;
	int audioBytesPerSample;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private JSONObject toJson() throws JSONException {
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks) {
			items.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("path", item.path).put("type", item.type));
		}
		return new JSONObject().put("id", id).put("title", title).put("imageUrl", imageUrl)
				.put("artist", artist).put("description", description).put("extra", extra)
				.put("currentIndex", currentIndex).put("currentPosition", currentPosition)
				.put("repeatMode", repeatMode).put("shuffle", shuffle)
				.put("minDurationMilliSecs", minDurationMilliSecs).put("audioSampleRate", audioSampleRate)
				.put("audioFormat", audioFormat).put("audioBytesPerSample", audioBytesPerSample)
				.put("tracks", items);
	}

	/**
	 * Throws JSONException when the object is no playlist: no id or no tracks array.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.artist = json.optString("artist", null);
		playlist.description = json.optString("description", null);
		playlist.extra = json.optString("extra", null);
		playlist.currentIndex = json.optInt("currentIndex");
		playlist.currentPosition = json.optInt("currentPosition");
		playlist.repeatMode = json.optInt("repeatMode");
		playlist.shuffle = json.optBoolean("shuffle");
		playlist.minDurationMilliSecs = json.optInt("minDurationMilliSecs");
		playlist.audioSampleRate = json.optInt("audioSampleRate");
		playlist.audioFormat = json.optInt("audioFormat");
		playlist.audioBytesPerSample = json.optInt("audioBytesPerSample");
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			playlist.tracks.add(new AudioItem(item.optString("title", null), item.optString("description", null),
					item.optString("path", null), item.optString("type", null)));
		}
		return playlist;
	}

	/**
	 * Loads a playlist from, or saves one to, a file in the app's private files. A manager may set
	 * state to CANCELLED from another thread; the work stops at its next step and the state stays
	 * CANCELLED.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the loaded file was last written, in milliseconds since the epoch.
		 */
		long lastModifiedMillis;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it can't
		 * be read. A file that holds no playlist leaves the loader FAILED without an exception.
		 */
		void load(Context context, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
				if (isCancelled()) return;
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				// no playlist: FAILED below
			} finally {
				end(LoaderState.FAILED);
			}
		}

		void save(Context context, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			try {
				byte[] text = playlist.toJson().toString().getBytes("UTF-8");
				if (isCancelled()) return;
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				end(LoaderState.FAILED);
			}
		}

		/**
		 * The playlist that load() read.
		 */
		Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Ends running work with the given state; a cancelled state stays.
		 */
		private void end(LoaderState result) {
			if (isRunning()) state = result;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist of the given id and title from the entries of four string arrays. It is
	 * itself that playlist, so the fields the manager copies from the source playlist are set on
	 * it directly.
	 */
	static class PlaylistExpander extends Playlist {
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		/**
		 * Adds a track per entry of files, stopping once cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			if (!isCancelled()) state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		Playlist build() {
			return this;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}
