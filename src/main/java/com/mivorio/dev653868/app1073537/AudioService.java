package com.mivorio.dev653868.app1073537;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the playback service: only what the playlist managers call. [playback] replaces
 * this file.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static volatile Playlist loadedPlaylist;
	private static volatile Playlist expandedPlaylist;

	/** A playlist manager read this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** A playlist manager expanded this base playlist. */
	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
