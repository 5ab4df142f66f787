/*
 * Tests three playlist manager IntentServices, each addressed by its own action prefix, through
 * expand, save, load and cancel intents that use one shared set of extra names. handle runs an
 * intent on the test thread, and broadcasts turns the local broadcasts received since its last
 * call into strings of action, status and playlist id, compared in order. Each manager keeps a
 * current playlist that is set and read through static methods, and expanding also sets
 * AudioService.playlist. Saved playlists are files in the app's private files directory, read back
 * by name. expandSaveLoad runs expand with save and then load, and checks the loaded tracks
 * against the resource arrays.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each manager supplies its prefix through its own static getter; actions are prefix +
	 * "action.NAME" and broadcasts are prefix + "broadcast.NAME".
	 */
	private static final String P1 = Audioplayer_1613945201_b1bd31abb5_PlaylistManager.getActionPrefix();
	private static final String P2 = Audioplayer_1613947480_213194ac7c_PlaylistManager.getPrefix();
	private static final String P3 = Audioplayer_1613986988_d543fc2bb7_PlaylistManager.getActionPrefix();
	/**
	 * Extra names are the same for all three managers, unlike the action prefixes.
	 */
	private static final String EXTRA = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.";
	private static final long DAY = 86400000L;
	/**
	 * Order matters: expand passes indexes 0 to 3 as the files, titles, descriptions and track
	 * types extras, and expandSaveLoad joins them as title|description|path|type. ARRAYS_A serves
	 * two managers and ARRAYS_B the third.
	 */
	private static final int[] ARRAYS_A = {R.array.Audioplayer_1613947480_213194ac7c_files,
			R.array.Audioplayer_1613947480_213194ac7c_titles, R.array.Audioplayer_1613947480_213194ac7c_descriptions,
			R.array.Audioplayer_1613947480_213194ac7c_track_types};
	private static final int[] ARRAYS_B = {R.array.Audioplayer_1613986988_d543fc2bb7_files,
			R.array.Audioplayer_1613986988_d543fc2bb7_titles, R.array.Audioplayer_1613986988_d543fc2bb7_descriptions,
			R.array.Audioplayer_1613986988_d543fc2bb7_track_types};

	/**
	 * Filled on the main looper by the receiver and drained by broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application context;

	@Before
	public void listen() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers five broadcast names under each of the three prefixes, fifteen actions in all,
		// so broadcasts from any manager are caught.
		for (String prefix : new String[] {P1, P2, P3}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void manager1613945201ExpandsSavesAndLoadsPlaylist() {
		// Besides id, title and tracks, this manager must keep image URL, artist, description and
		// extra through the file.
		Playlist loaded = expandSaveLoad(Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class, P1, ARRAYS_A,
				Audioplayer_1613945201_b1bd31abb5_PlaylistManager.createLoadIntent(context, "p1.json"),
				Audioplayer_1613945201_b1bd31abb5_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1613945201_b1bd31abb5_PlaylistManager::getCurrentPlaylist);
		assertEquals(asList("cover.png", "Artist", "About", "extra"),
				asList(loaded.imageUrl, loaded.artist, loaded.description, loaded.extra));
		// After loading a file that was just saved, the status read through the context must be
		// FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1613945201_b1bd31abb5_PlaylistManager.readStatus(context));
	}

	@Test
	public void manager1613947480ExpandsSavesAndLoadsPlaylist() {
		Playlist loaded = expandSaveLoad(Audioplayer_1613947480_213194ac7c_PlaylistManager.class, P2, ARRAYS_A,
				Audioplayer_1613947480_213194ac7c_PlaylistManager.createLoadIntent(context, "p1.json"),
				Audioplayer_1613947480_213194ac7c_PlaylistManager::setLastPlaylist,
				Audioplayer_1613947480_213194ac7c_PlaylistManager::getLastPlaylist);
		// This manager must keep the playback fields: index 2, position 1500, repeat mode 1 and
		// shuffle on.
		assertEquals(asList(2, 1500, 1, true),
				asList(loaded.currentIndex, loaded.currentPosition, loaded.repeatMode, loaded.shuffle));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1613947480_213194ac7c_PlaylistManager.readStatus(context));
	}

	@Test
	public void manager1613986988ExpandsSavesAndLoadsPlaylist() {
		Playlist loaded = expandSaveLoad(Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class, P3, ARRAYS_B,
				Audioplayer_1613986988_d543fc2bb7_PlaylistManager.createLoadIntent(context, "p1.json"),
				Audioplayer_1613986988_d543fc2bb7_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1613986988_d543fc2bb7_PlaylistManager::getCurrentPlaylist);
		// This manager must keep the minimum duration and audio format fields set on the source
		// playlist.
		assertEquals(asList(30000, 44100, 2, 2),
				asList(loaded.minDurationMilliSecs, loaded.audioSampleRate, loaded.audioFormat, loaded.audioBytesPerSample));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1613986988_d543fc2bb7_PlaylistManager.readStatus(context));
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		// A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND and no playlist id.
		assertEquals(asList(P1 + "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"),
				handle(Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class,
						Audioplayer_1613945201_b1bd31abb5_PlaylistManager.createLoadIntent(context, "missing.json")));
	}

	@Test
	public void loadOfFileHoldingNoPlaylistIsErrorLoading() throws Exception {
		// The file holds valid JSON but no playlist; openFileOutput puts it in the same private
		// files directory the load looks up by FILENAME.
		try (java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{}".getBytes());
		}
		List<Class<? extends IntentService>> managers = asList(Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class,
				Audioplayer_1613947480_213194ac7c_PlaylistManager.class, Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class);
		String[] prefixes = {P1, P2, P3};
		for (int i = 0; i < 3; i++) {
			// The load intent is built by hand for every manager, so the same action suffix and
			// extra names must work for each.
			assertEquals(asList(prefixes[i] + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"),
					handle(managers.get(i), new Intent(prefixes[i] + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json")));
		}
	}

	@Test
	public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
		// Saves through Playlist.PlaylistLoader, then moves the file's time two days back;
		// setLastModified returns false when it cannot change the time, which the assert catches.
		new Playlist.PlaylistLoader(new Playlist("p1", "Mix")).save(context, "old.json");
		assertTrue(context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
		// A MAX_AGE_MILLISECS of one day is shorter than the file's two-day age, so the load must
		// report STALE instead of loading.
		Intent load = new Intent(P2 + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
		assertEquals(asList(P2 + "broadcast.PLAYLIST_NOT_LOADED STALE"),
				handle(Audioplayer_1613947480_213194ac7c_PlaylistManager.class, load));
	}

	@Test
	public void loadWithEmptyFileNameIsErrorLoading() {
		// An empty file name is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED.
		assertEquals(asList(P3 + "broadcast.ERROR ERROR_LOADING"),
				handle(Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class,
						Audioplayer_1613986988_d543fc2bb7_PlaylistManager.createLoadIntent(context, "")));
	}

	@Test
	public void expandWithoutCurrentPlaylistIsErrorExpanding() {
		// With no current playlist there is nothing to expand, so the manager must report
		// ERROR_EXPANDING.
		Audioplayer_1613945201_b1bd31abb5_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList(P1 + "broadcast.ERROR ERROR_EXPANDING"),
				handle(Audioplayer_1613945201_b1bd31abb5_PlaylistManager.class, expand(P1, ARRAYS_A)));
	}

	@Test
	public void saveWithoutFileNameIsErrorSaving() {
		// The SAVE intent carries no FILENAME extra while a current playlist is present, and must
		// give ERROR_SAVING.
		Audioplayer_1613947480_213194ac7c_PlaylistManager.setLastPlaylist(new Playlist("p1", "Mix"));
		assertEquals(asList(P2 + "broadcast.ERROR ERROR_SAVING"),
				handle(Audioplayer_1613947480_213194ac7c_PlaylistManager.class, new Intent(P2 + "action.SAVE")));
	}

	@Test
	public void cancelBeforeExpandIsHandledIsCancelledExpanding() {
		Audioplayer_1613986988_d543fc2bb7_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mix"));
		Intent cancel = new Intent(P3 + "action.CANCEL");
		// Built with create() only, so nothing is handled until the test drives the service
		// itself.
		Audioplayer_1613986988_d543fc2bb7_PlaylistManager manager = Robolectric
				.buildIntentService(Audioplayer_1613986988_d543fc2bb7_PlaylistManager.class, cancel).create().get();
		// As Android does, onStartCommand runs on the main thread; it also queues the cancel for the
		// worker thread, which is let finish it before the expand is handled.
		manager.onStartCommand(cancel, 0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		// The expand is handled directly after the cancel and must broadcast CANCELLED_EXPANDING
		// with the playlist id and write no p1.json, even though SAVE_AFTER_EXPANDING is set.
		manager.onHandleIntent(expand(P3, ARRAYS_B));
		assertEquals(asList(P3 + "broadcast.ERROR CANCELLED_EXPANDING p1"), broadcasts());
		assertFalse(context.getFileStreamPath("p1.json").exists());
	}

	/**
	 * Expands a source playlist with the arrays and saves it, then clears the current playlist and
	 * loads the file; gives the playlist loaded, checked for id, title and tracks.
	 */
	private Playlist expandSaveLoad(Class<? extends IntentService> manager, String prefix, int[] arrays, Intent load,
			Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
		// Every optional field is set here so that each manager test can check the ones its file
		// keeps.
		Playlist source = new Playlist("p1", "Mix");
		source.imageUrl = "cover.png";
		source.artist = "Artist";
		source.description = "About";
		source.extra = "extra";
		source.currentIndex = 2;
		source.currentPosition = 1500;
		source.repeatMode = 1;
		source.shuffle = true;
		source.minDurationMilliSecs = 30000;
		source.audioSampleRate = 44100;
		source.audioFormat = 2;
		source.audioBytesPerSample = 2;
		setCurrent.accept(source);
		// Expanding with SAVE_AFTER_EXPANDING must broadcast PLAYLIST_EXPANDED with the id and
		// then PLAYLIST_SAVED, in that order.
		assertEquals(asList(prefix + "broadcast.PLAYLIST_EXPANDED p1", prefix + "broadcast.PLAYLIST_SAVED"),
				handle(manager, expand(prefix, arrays)));
		// The expanded playlist must be the same object the manager hands to AudioService, not an
		// equal one.
		assertSame(current.get(), AudioService.playlist);
		// Clearing the current playlist means the following load can only pass by reading the
		// playlist from p1.json.
		setCurrent.accept(null);
		assertEquals(asList(prefix + "broadcast.PLAYLIST_LOADED p1"), handle(manager, load));
		Playlist loaded = current.get();
		assertEquals(asList("p1", "Mix"), asList(loaded.id, loaded.title));
		// Rebuilds the expected tracks from the same arrays: row i becomes
		// titles[i]|descriptions[i]|files[i]|track_types[i], in array order, so a loaded list with
		// a different count or order fails.
		String[][] entries = new String[4][];
		for (int k = 0; k < 4; k++) entries[k] = context.getResources().getStringArray(arrays[k]);
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < entries[0].length; i++) {
			expected.add(entries[1][i] + "|" + entries[2][i] + "|" + entries[0][i] + "|" + entries[3][i]);
		}
		List<String> tracks = new ArrayList<>();
		for (AudioItem item : loaded.tracks) tracks.add(item.title + "|" + item.description + "|" + item.path + "|" + item.type);
		assertEquals(expected, tracks);
		return loaded;
	}

	private static Intent expand(String prefix, int[] arrays) {
		// Always saves to p1.json, the same name the round-trip tests pass to createLoadIntent.
		return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(EXTRA + "FILENAME", "p1.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Creates the manager as Android does and has it handle the intent on this thread.
	 */
	private <T extends IntentService> List<String> handle(Class<T> manager, Intent intent) {
		// create() followed by handleIntent() runs onHandleIntent on the test thread, so the
		// manager has finished before broadcasts collects its results.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		return broadcasts();
	}

	/**
	 * The broadcasts delivered since the last call: action, then status and playlist id if given.
	 */
	private List<String> broadcasts() {
		// Local broadcasts are delivered on the main looper, so it is idled first; a status-only
		// broadcast reads as "ACTION NOT_FOUND" and an id-only one as "ACTION p1".
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			result.add(intent.getAction() + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
		}
		// Clearing the list makes the next call report only broadcasts sent after this one.
		received.clear();
		return result;
	}
}
