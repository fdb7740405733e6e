package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * A section's list of tracks with its play position and modes. A section builds it from its
 * four track arrays through a PlaylistExpander, and its playlist manager saves and loads it as a
 * JSON file in the app's files folder through a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's skip, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** How the playlist came about: built by the app from the section's arrays. */
	public enum PlaylistKind { AUTOMATIC }

	private static final int HISTORY_SIZE = 100;
	/** Items left by advance in shuffle mode, newest first, so previous() can go back to them. */
	private static final Deque<AudioItem> history = new ArrayDeque<>();
	private static final Random random = new Random();

	/** The owner's class name: playlists of the same section share it. */
	public String id;
	/** The folder in the app's assets that holds the asset tracks. */
	public String folder;
	public PlaylistKind kind;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description;
	public String imageUrl;
	public String author;
	public String link;

	private final List<AudioItem> items;
	/** The shuffled play order: item indexes. */
	private int[] order;
	private int currentIndex;

	Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = new ArrayList<>(items);
		this.order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/**
	 * Whether the section's tracks need the playlist manager: any track that is not a bundled
	 * asset is expanded there and kept in the playlist file.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources res = context.getResources();
		for (String type : res.getStringArray(trackTypesResId)) {
			if (AudioItem.Type.fromKey(type) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		for (String file : res.getStringArray(trackFilesResId)) {
			if (file.contains("://")) {
				return true;
			}
		}
		return false;
	}

	/** Forgets the tracks left in shuffle mode, when another playlist takes over playback. */
	public static void prepare() {
		synchronized (history) {
			history.clear();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index) || index == -1) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a new play order that starts at the current track; the list order the screen shows
	 * stays.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes, random);
		if (currentIndex != -1) {
			Collections.swap(indexes, 0, indexes.indexOf(currentIndex));
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track in the play order and tells whether there is one. A finished track
	 * repeats under ONE_TRACK; a user's skip moves on. The end wraps around under ALL_TRACKS only.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
				return false;
			}
			position = 0;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && currentIndex != -1) {
			synchronized (history) {
				history.push(items.get(currentIndex));
				if (history.size() > HISTORY_SIZE) {
					history.removeLast();
				}
			}
		}
		currentIndex = playOrder(position);
		return true;
	}

	/**
	 * Moves to the track before the current one: in shuffle mode the one played before, else the
	 * one above in the list (wrapping around). Tells whether it moved.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			synchronized (history) {
				while (!history.isEmpty()) {
					int index = indexOf(history.pop());
					if (index != -1) {
						currentIndex = index;
						return true;
					}
				}
			}
		}
		int position = positionOf(currentIndex) - 1;
		currentIndex = playOrder(position < 0 ? order.length - 1 : position);
		return true;
	}

	/** The same section's playlist: same id and folder. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	/** The same tracks in the same list and play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** This very playlist object. */
	public boolean matches(Object other) {
		return other == this;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int playOrder(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.putOpt("folder", folder);
		json.putOpt("kind", kind != null ? kind.name() : null);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.putOpt("description", description);
		json.putOpt("imageUrl", imageUrl);
		json.putOpt("author", author);
		json.putOpt("link", link);
		json.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		json.put("tracks", tracks);
		JSONArray playOrder = new JSONArray();
		for (int index : order) {
			playOrder.put(index);
		}
		json.put("order", playOrder);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		Playlist playlist = new Playlist(json.getString("id"), json.optString("folder", null), items);
		String kind = json.optString("kind", null);
		playlist.kind = kind != null ? PlaylistKind.valueOf(kind) : null;
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.author = json.optString("author", null);
		playlist.link = json.optString("link", null);
		JSONArray playOrder = json.optJSONArray("order");
		if (playOrder != null && playOrder.length() == items.size()) {
			for (int i = 0; i < playlist.order.length; i++) {
				playlist.order[i] = playOrder.getInt(i);
			}
		}
		playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
		return playlist;
	}

	/**
	 * Reads and writes a playlist file in the app's files folder. load reads the file and its
	 * time, getPlaylist then makes the playlist of it; save writes a playlist. Setting state to
	 * CANCELLED from another thread stops it at its next step.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** The file's time of last change, in milliseconds, once load has found it. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, an unreadable one
		 * IOException; a file that holds no playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			File file = new File(context.getFilesDir(), filename);
			if (!file.isFile()) {
				state = LoaderState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			String text;
			try (InputStream in = new FileInputStream(file)) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The playlist that load read, or null when it read none or was cancelled. */
		public Playlist getPlaylist(Context context) {
			if (json == null || isCancelled()) {
				return null;
			}
			try {
				Playlist result = fromJson(json);
				if (isCancelled()) {
					return null;
				}
				state = LoaderState.LOADED;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				return null;
			}
		}

		/** Writes the playlist through a temporary file, so a failed save keeps the old file. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			File file = new File(context.getFilesDir(), filename);
			File temp = new File(file.getPath() + ".tmp");
			try {
				byte[] data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = new FileOutputStream(temp)) {
					out.write(data);
				}
				if (isCancelled()) {
					throw new IOException("Saving " + filename + " was cancelled");
				}
				if (!temp.renameTo(file)) {
					throw new IOException("Cannot write " + file);
				}
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				temp.delete();
				if (state == LoaderState.SAVING) {
					state = LoaderState.FAILED;
				}
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist from a section's track arrays: file names (asset file names or URLs),
	 * titles, descriptions and track types ("asset", "remote", "stream").
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		private volatile State state = State.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		public String id;
		/** The asset folder of the tracks, such as "Audio626218/playlist_0". */
		public String name;
		public PlaylistKind kind;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String imageUrl;
		public String author;
		public String link;

		/** An expander for this owner: the id is its class name until set otherwise. */
		public PlaylistExpander(Context owner) {
			this(owner.getClass().getName(), null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four array resources. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file name; a missing title is the file name, a missing description
		 * empty, a missing type an asset. Stops when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (state == State.CANCELLED) {
					return this;
				}
				String file = files[i].trim();
				if (file.isEmpty()) {
					continue;
				}
				AudioItem.Type type = AudioItem.Type.fromKey(at(trackTypes, i, null));
				items.add(new AudioItem(type, file, at(titles, i, file), at(descriptions, i, "")));
			}
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, name, items);
			playlist.kind = kind;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private static String at(String[] values, int index, String fallback) {
			return values != null && index < values.length && values[index] != null ? values[index] : fallback;
		}
	}
}
