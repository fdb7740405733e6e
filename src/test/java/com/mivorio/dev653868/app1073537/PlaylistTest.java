/*
 * Runs the playlist jobs through every section's manager copy by reflection and checks the
 * play-order rules of Playlist. Managers is parameterized by section id, and each copy has its own
 * action prefix, preferences file and playlist file name. Its static getters and setters are found
 * by signature because their names differ. Jobs run by calling onHandleIntent directly, and
 * assertBroadcasts drains the main looper before comparing the exact ordered list of broadcasts.
 * PlayOrder builds a three-track playlist and walks advance and previous under each repeat and
 * shuffle mode.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Enclosed runs each nested class with its own runner, so the parameterized and the plain
 * Robolectric suites live in one file.
 */
@RunWith(Enclosed.class)
public class PlaylistTest {

/**
 * Each section's playlist manager is its own copy, so the jobs and the load rules run through
 * every one of them, with the intents a section sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public static class Managers {

	private static final String PACKAGE = "com.mivorio.dev653868.app1073537";
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> sections() {
		List<Object[]> sections = new ArrayList<>();
		for (String section : new String[] { "626218", "627220", "627221", "627222", "627224", "627225", "627226",
				"627227", "627228", "627229", "627231", "627236", "627238", "627240", "627242", "627244", "627248",
				"627249", "627250", "627251", "627252", "627253", "627254", "627255", "627256", "627257", "627258",
				"627259", "627260", "627262", "627263", "627264", "627265", "627266", "627267", "627313", "627314",
				"627315", "627316", "627317", "627318", "627319", "627320", "627321", "627322", "627323", "627324",
				"627325", "627326", "627327", "627328", "627330", "627334", "627335", "627336", "627337", "627339",
				"627340", "627341", "627342", "627344", "627345", "627346" }) {
			sections.add(new Object[] { section });
		}
		return sections;
	}

	private final String section;
	private final String prefix;
	private final String filename;
	private Application app;
	private Class<?> managerClass;
	private final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * prefix forms action and broadcast names such as prefix plus action.LOAD. filename is the
	 * playlist file each copy saves and loads, Audio plus the section id plus _playlist.json.
	 */
	public Managers(String section) {
		this.section = section;
		this.prefix = PACKAGE + ".Audio" + section + ".PlaylistManager.";
		this.filename = "Audio" + section + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each section's manager is the class Audio plus the section id plus _PlaylistManager,
		// loaded by name.
		managerClass = Class.forName(PACKAGE + ".Audio" + section + "_PlaylistManager");
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded, so assertBroadcasts sees nothing else the
		// manager sends.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Expands an automatic playlist with saving on, saves it again with a moved index, then loads
	 * it back into an empty current playlist. Each step must send exactly the expected broadcasts
	 * and leave the status shown.
	 */
	@Test
	public void expandSaveAndLoadThroughTheManagersIntents() throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(PACKAGE + ".Audio" + section, "Audio" + section + "/playlist_0");
		base.kind = Playlist.PlaylistKind.AUTOMATIC;
		// setCurrentPlaylist sets the copy's static current playlist, which the expansion then
		// reads.
		setCurrentPlaylist(base.build());
		handle(expandIntent());
		assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PACKAGE + ".Audio" + section, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(filename, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("SAVED", storedStatus());
		Playlist expanded = currentPlaylist();
		assertTracks(expanded);
		assertEquals("Audio" + section + "/playlist_0", expanded.folder);
		assertTrue(new File(app.getFilesDir(), filename).isFile());

		// Index 2 is set so the load below can show that the current index travels through the
		// saved file.
		expanded.setCurrentIndex(2);
		setCurrentPlaylist(expanded);
		broadcasts.clear();
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", filename);
		handle(save);
		assertBroadcasts("PLAYLIST_SAVED");
		assertEquals("SAVED", storedStatus());

		setCurrentPlaylist(null);
		broadcasts.clear();
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", filename);
		// A max age of 60000 ms accepts the file just written.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		handle(load);
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("FRESH", storedStatus());
		Playlist loaded = currentPlaylist();
		assertTracks(loaded);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PACKAGE + ".Audio" + section, loaded.id);
	}

	/**
	 * A file dated two days back, loaded with no MAX_AGE_MILLISECS extra, is reported STALE.
	 */
	@Test
	public void aFileOlderThanTheMaxAgeIsStaleAndNotLoaded() throws Exception {
		File file = writePlaylistFile();
		// 2 * 86400000 ms is two days.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", filename);
		handle(load);
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", storedStatus());

		// A max age of 0, as the notification's load intent sends, takes a file of any age.
		broadcasts.clear();
		// The copy's static Intent factory taking a Context and a file name is found by its
		// signature and called with this file.
		handle((Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, app, filename));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals("FRESH", storedStatus());
	}

	/**
	 * A load whose file is absent is reported NOT_FOUND, and one whose file holds text that is not
	 * a playlist is reported ERROR_LOADING. Both send PLAYLIST_NOT_LOADED.
	 */
	@Test
	public void aMissingFileIsNotFoundAndAFileWithoutAPlaylistIsALoadingError() throws Exception {
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", "missing.json");
		handle(load);
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", storedStatus());

		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), filename))) {
			out.write("no playlist".getBytes(StandardCharsets.UTF_8));
		}
		broadcasts.clear();
		// The same intent is reused, with only its file name replaced.
		load.putExtra(EXTRA + "FILENAME", filename);
		handle(load);
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", storedStatus());
	}

	/**
	 * An empty file name is not treated as a missing file: it sends ERROR rather than
	 * PLAYLIST_NOT_LOADED, with the status ERROR_LOADING.
	 */
	@Test
	public void anEmptyFileNameIsALoadingError() throws Exception {
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", "");
		handle(load);
		assertBroadcasts("ERROR");
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", storedStatus());
	}

	@Test
	public void aCancelReachesTheRunningLoad() throws Exception {
		writePlaylistFile();
		IntentService manager = manager();
		// The cancel goes through onStartCommand on this instance, and the load is then handled on
		// the same instance, so the load sees the cancel.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", filename);
		handle(manager, load);
		assertBroadcasts("ERROR");
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", storedStatus());
	}

	/**
	 * A cancel before expansion ends it as CANCELLED_EXPANDING. Without a current playlist,
	 * expansion ends in ERROR_EXPANDING and a save ends in ERROR_SAVING, each sending ERROR.
	 */
	@Test
	public void aCancelReachesTheExpansionAndAMissingBaseOrPlaylistIsAnError() throws Exception {
		setCurrentPlaylist(new Playlist.PlaylistExpander(PACKAGE + ".Audio" + section, "Audio" + section + "/playlist_0").build());
		IntentService manager = manager();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle(manager, expandIntent());
		// The cancelled expansion is reported once, as cancelled.
		assertBroadcasts("ERROR");
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", storedStatus());

		setCurrentPlaylist(null);
		broadcasts.clear();
		handle(expandIntent());
		assertBroadcasts("ERROR");
		assertEquals("ERROR_EXPANDING", storedStatus());

		broadcasts.clear();
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", filename);
		handle(save);
		assertBroadcasts("ERROR");
		assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * An AudioService asked to play this section's playlist, with a load intent attached, receives
	 * the expanded playlist once the expansion ends.
	 */
	@Test
	public void anExpansionHandsTheExpandedPlaylistToTheAudioServiceWaitingForIt() throws Exception {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent play = new Intent(service.getPlayAction());
		play.putExtra(PACKAGE + ".extra.PLAYLIST_ID", PACKAGE + ".Audio" + section);
		play.putExtra(PACKAGE + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		setCurrentPlaylist(new Playlist.PlaylistExpander(PACKAGE + ".Audio" + section, "Audio" + section + "/playlist_0").build());
		handle(expandIntent());
		// The handoff to the service is checked only after the main looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(service.getPlaylist());
		assertTracks(service.getPlaylist());
	}

	/** Whatever a copy calls its three status queries: expanding counts as loading and as saving. */
	@Test
	public void theStatusQueriesReadTheStoredStatus() throws Exception {
		// The three status queries are the static boolean methods taking only a ContextWrapper;
		// their names vary between copies.
		List<Method> queries = new ArrayList<>();
		for (Method method : managerClass.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class
					&& Arrays.equals(method.getParameterTypes(), new Class<?>[] { ContextWrapper.class })) {
				method.setAccessible(true);
				queries.add(method);
			}
		}
		assertEquals(3, queries.size());
		List<Method> loading = answering(queries, "LOADING");
		List<Method> saving = answering(queries, "SAVING");
		assertEquals(1, loading.size());
		assertEquals(1, saving.size());
		// Comparing the two one-element lists shows that the loading query and the saving query
		// are different methods.
		assertFalse(loading.equals(saving));
		assertEquals(3, answering(queries, "EXPANDING").size());
		assertEquals(0, answering(queries, "SAVED").size());
	}

	private List<Method> answering(List<Method> queries, String status) throws Exception {
		// Writes status under the key STATUS in the copy's preferences, committing synchronously,
		// then keeps the queries that answer true for it.
		app.getSharedPreferences(PACKAGE + ".Audio" + section + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
		List<Method> answering = new ArrayList<>();
		for (Method query : queries) {
			if ((Boolean) query.invoke(null, app)) {
				answering.add(query);
			}
		}
		return answering;
	}

	/**
	 * Every section's expansion reads the same Audio626218 resource arrays, so the expected tracks
	 * are the same for every copy. The expanded playlist is saved to this copy's file.
	 */
	private Intent expandIntent() {
		Intent expand = intent("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626218_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626218_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626218_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626218_track_types);
		expand.putExtra(EXTRA + "FILENAME", filename);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	/**
	 * Writes a playlist built from those arrays as JSON into the copy's file, for tests that load
	 * without expanding first.
	 */
	private File writePlaylistFile() throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(PACKAGE + ".Audio" + section, "Audio" + section + "/playlist_0")
				.addTracks(app, R.array.Audio626218_track_files, R.array.Audio626218_track_titles,
						R.array.Audio626218_track_descriptions, R.array.Audio626218_track_types)
				.build();
		File file = new File(app.getFilesDir(), filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Checks the four tracks expanded from the shared arrays. The first is an asset, the second
	 * keeps a bare file name as its URI, and the third is a remote file.
	 */
	private void assertTracks(Playlist playlist) {
		assertNotNull(playlist);
		assertEquals(4, playlist.size());
		assertEquals(Arrays.asList("A tone", "E tone", "Remote tone"),
				Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(2).title));
		assertEquals("tone_e.ogg", playlist.getItemUri(1));
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("http://127.0.0.1:8765/tone.ogg", playlist.getItemUri(2));
		assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(2).type);
		assertEquals("330 Hz, one second", playlist.getItem(1).description);
	}

	private void assertBroadcasts(String... names) {
		// Drains the main looper so local broadcasts are delivered, then requires exactly these
		// broadcasts in this order, no more and no fewer.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		List<String> expected = new ArrayList<>();
		for (String name : names) {
			expected.add(prefix + "broadcast." + name);
		}
		assertEquals(expected, actions);
	}

	private Intent intent(String action) {
		// Explicit intent for this copy's manager class, carrying the prefixed action.
		return new Intent(prefix + "action." + action, null, app, managerClass);
	}

	private IntentService manager() {
		// Creates a new manager each call, so a cancel reaches a job only when the test passes one
		// instance to both.
		return (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
	}

	private void handle(Intent intent) throws Exception {
		handle(manager(), intent);
	}

	private static void handle(IntentService manager, Intent intent) throws Exception {
		// onHandleIntent is protected on IntentService, so it is reached by reflection and runs
		// synchronously on the test thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
	}

	private String storedStatus() {
		// Returns the last status the manager stored under STATUS, or null when none was stored.
		return app.getSharedPreferences(PACKAGE + ".Audio" + section + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	/** The manager's static methods by their types: the copies name them differently. */
	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	private Playlist currentPlaylist() throws Exception {
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private Method staticMethod(Class<?> returnType, Class<?>... parameters) {
		// Returns a static method with exactly this return type and parameter list; if two match,
		// the first one getDeclaredMethods lists is used. No match fails the test.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("No static " + returnType + " method in " + managerClass);
	}
}

/** The play order: the rules a player moves through a playlist by. */
@RunWith(RobolectricTestRunner.class)
public static class PlayOrder {

	private Playlist playlist(Playlist.RepeatMode repeatMode) {
		// Three tracks, a, b and c, at indices 0 to 2, with the given repeat mode; the test below
		// relies on the current index starting at 0.
		Playlist playlist = new Playlist.PlaylistExpander("owner", "Audio626218/playlist_0")
				.expand(new String[] { "a.ogg", "b.ogg", "c.ogg" }, null, null, null).build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	/**
	 * Under ONE_TRACK a completed track stays at index 0, while a manual advance still moves to 1.
	 * Under OFF the last track does not advance past 2. Under ALL_TRACKS it wraps to 0, and
	 * previous from 0 goes back to 2.
	 */
	@Test
	public void aFinishedTrackRepeatsOnlyUnderOneTrackAndTheEndWrapsOnlyUnderAllTracks() {
		Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK);
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	/**
	 * With index 1 current, shuffling keeps 1 as the first track. Advance then visits all three
	 * indices once before returning false, and previous walks back along the same path.
	 */
	@Test
	public void shuffledPlayStartsAtTheCurrentTrackVisitsEachOnceAndPreviousRetracesIt() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Playlist.prepare();
		List<Integer> path = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			path.add(playlist.getCurrentIndex());
		}
		assertEquals(1, (int) path.get(0));
		assertEquals(3, new java.util.HashSet<>(path).size());
		assertEquals(3, path.size());
		assertTrue(playlist.previous());
		assertEquals((int) path.get(1), playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}
}
}
