/*
 * Drives `AudioService`, `SoundboardService` and `SetRingtoneService` directly through
 * `onStartCommand` or `handleIntent`, then checks their getters, the players they hold and the
 * local broadcasts they send. `setUp` makes every source last one second and registers a receiver
 * that keeps each matching broadcast in order, so tests compare whole sequences of states, tracks
 * and errors. The main looper is idled after each command so posted work has run before any
 * assertion. The shared playlist holds two asset tones and one remote address.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset folder of the tones. It is also handed to `SetRingtoneService` and used to read the
     * expected ringtone bytes.
     */
    private static final String FOLDER = "Audio626218/playlist_0";
    /**
     * Play action string. Other tests ask the service for its actions through `getPlayAction` and
     * the like.
     */
    private static final String PLAY = "com.mivorio.dev653868.app1073537.audio.action.PLAY";

    private Application app;
    /**
     * Every matching local broadcast in the order sent. JUnit makes a new test instance per test,
     * so the list starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source prepares at once and lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // The four actions share the broadcast prefix; the two ringtone actions come from the
        // service's constants.
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev653868.app1073537.broadcast." + action);
        }
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Two asset tones of Audio626218 and a remote track. */
    private static Playlist playlist() {
        // Indexes 0, 1 and 2 are `tone_a`, `tone_e` and the remote track, with titles in the same
        // order and types matched by position.
        return new Playlist.PlaylistExpander("PlaybackTest", FOLDER)
                .expand(new String[] {"tone_a.ogg", "tone_e.ogg", "http://127.0.0.1:9/remote.ogg"},
                        new String[] {"A tone", "E tone", "Remote"}, null,
                        new String[] {"asset", "asset", "remote"})
                .build();
    }

    private <T extends AudioService> T startWith(Class<T> serviceClass, Playlist playlist) {
        // `create` runs the service's `onCreate`. Autoplay is off, so nothing plays until a
        // command arrives.
        T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        return service;
    }

    private static void idle() {
        // Runs messages already due without moving the clock, so time-based endings do not happen
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A negative index leaves out the `TRACK_INDEX` extra. Every call uses start id 1 and idles
     * afterwards.
     */
    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Values of one extra across the recorded broadcasts with the given action, made into strings
     * with `String.valueOf`. An int 1 shows as "1" and a missing extra as "null".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.mivorio.dev653868.app1073537.broadcast." + action)) {
                values.add(String.valueOf(intent.getExtras().get("com.mivorio.dev653868.app1073537.extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playStartsTheAskedAssetTrackAndBroadcastsStateAndTrack() {
        AudioService service = startWith(AudioService.class, playlist());
        // Index 1 is the `tone_e` asset.
        send(service, PLAY, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals("tone_e.ogg", service.getCurrentItem().uri);
        assertEquals("E tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.playbackCommand.player.isPlaying());
        // Exactly one track change and one Preparing to Playing pair, since sources prepare with
        // no delay.
        assertEquals(List.of("1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(List.of("E tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // In the foreground, with the track's title in its notification.
        assertEquals("E tone", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void pauseResumeNextAndStop() {
        AudioService service = startWith(AudioService.class, playlist());
        // Index 0, `tone_a`, plays first.
        send(service, service.getPlayAction(), 0);
        MediaPlayer first = service.playbackCommand.player;

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertFalse(first.isPlaying());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, "com.mivorio.dev653868.app1073537.audio.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // Resuming reuses the same player, so no Preparing state appears between Paused and
        // Playing in the sequence below.
        assertSame(first, service.playbackCommand.player);

        // A skip moves from index 0 to 1 and prepares a new source.
        send(service, service.getSkipAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("tone_e.ogg", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Play gives Preparing and Playing, pause gives Paused, resume gives Playing, skip gives
        // Preparing and Playing again, and stop gives Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aPlayForAMissingTrackIsAnError() {
        AudioService service = startWith(AudioService.class, playlist());
        // Index 7 is past the three tracks: the service stays stopped and sends one error with the
        // no-track message.
        send(service, PLAY, 7);
        assertTrue(service.isStopped());
        assertEquals(List.of(app.getString(R.string.audio_error_no_track)), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Playlist playlist = playlist();
        AudioService service = startWith(AudioService.class, playlist);

        // OFF: the last track ends the playback.
        send(service, PLAY, 2);
        assertTrue(service.isStreaming());
        // 1100 ms passes the one-second length, so the track completes. With repeat OFF,
        // completing the last index stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        // ONE_TRACK: the track plays again when it ends; a skip moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, PLAY, 0);
        // With ONE_TRACK the ended track starts over and the index stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        // A skip still moves on under ONE_TRACK.
        send(service, service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: after the last track comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        send(service, PLAY, 2);
        // Index 2 ends, and ALL_TRACKS wraps round to index 0, `tone_a`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying());
        assertEquals("tone_a.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void shuffledNextPlaysEveryTrackOnceAndRewindGoesBack() {
        Playlist playlist = playlist();
        // Shuffle and repeat are set on the playlist before the service gets it; the service
        // reports the playlist's modes.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioService service = startWith(AudioService.class, playlist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        send(service, PLAY, 0);
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().uri);
        String before = null;
        // `before` ends up holding the track current before the last skip.
        for (int i = 0; i < 2; i++) {
            before = service.getCurrentItem().uri;
            send(service, service.getSkipAction(), -1);
            played.add(service.getCurrentItem().uri);
        }
        // Play plus two skips gave three different tracks, so each of the three was played once.
        assertEquals(3, played.size());
        // Rewind goes back to the track before the last skip and keeps playing.
        send(service, service.getRewindAction(), -1);
        assertEquals(before, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayAfterADownloadWaitsForItsPlaylistManager() throws Exception {
        // The playlist is saved under the file name that the load intent tells the manager to
        // read.
        new Playlist.PlaylistLoader(playlist()).save(app, "Audio626218_playlist.json");
        Intent load = Audio626218_PlaylistManager.createLoadIntent(app, "Audio626218_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(PLAY);
        play.putExtra("com.mivorio.dev653868.app1073537.extra.TRACK_INDEX", 1);
        play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_ID", "PlaybackTest");
        // The pending intent lets the service start the manager itself. No playlist is set, so the
        // service stays stopped until one arrives.
        play.putExtra("com.mivorio.dev653868.app1073537.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isStopped());

        // The manager loads the playlist and hands it over; the asked track plays.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getComponent(), sent.getComponent());
        Robolectric.buildIntentService(Audio626218_PlaylistManager.class, sent).create().handleIntent();
        idle();
        // The loaded playlist's index 1, as asked by the play intent, is now playing.
        assertTrue(service.isPlaying());
        assertEquals("tone_e.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusReturns() {
        AudioService service = startWith(AudioService.class, playlist());
        send(service, PLAY, 0);
        // A transient loss pauses and a regain resumes.
        service.focusController.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusController.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a permanent loss, regaining focus leaves playback paused.
        service.focusController.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusController.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardPlayRestartsThePlayingSound() {
        SoundboardService service = startWith(SoundboardService.class, playlist());
        send(service, service.getPlayAction(), 0);
        MediaPlayer player = service.playbackCommand.player;
        // Half the one-second sound has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getPosition() >= 500);

        // Playing the index already playing restarts it from 0 on the same player.
        send(service, "com.mivorio.dev653868.app1073537.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertSame(player, service.playbackCommand.player);
        assertEquals(0, service.getPosition());

        // Another sound replaces it.
        send(service, "com.mivorio.dev653868.app1073537.soundboard.action.PLAY", 1);
        assertEquals("tone_e.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, "com.mivorio.dev653868.app1073537.soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
        // A null intent after stop returns `START_NOT_STICKY`, so the system would not recreate
        // the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
    }

    /**
     * Item, asset folder and ringtone type extras, as `SetRingtoneService` reads them.
     */
    private Intent ringtoneIntent(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        return intent;
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        IntentServiceController<SetRingtoneService> controller = Robolectric.buildIntentService(
                SetRingtoneService.class, ringtoneIntent(playlist().getItem(0), RingtoneManager.TYPE_RINGTONE));
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // The uri the media store insert is expected to produce. Bytes written to it are captured
        // in `written`.
        Uri expected = Uri.parse("content://media/external/audio/media/1");
        resolver.registerOutputStream(expected, written);

        controller.handleIntent();
        idle();

        // The default ringtone now points at the inserted uri.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Exactly one broadcast, `RINGTONE_SET`, with no error.
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
        try (InputStream asset = app.getAssets().open(FOLDER + "/tone_a.ogg")) {
            // The written bytes equal the asset file.
            assertArrayEquals(asset.readAllBytes(), written.toByteArray());
        }
        // The insert's values flag the entry as a ringtone.
        assertEquals(Boolean.TRUE, resolver.getInsertStatements().get(0).getContentValues().getAsBoolean("is_ringtone"));
        // Setting the ringtone leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefused() {
        AudioItem stream = new AudioItem(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1:9/live", "Live", "");
        Robolectric.buildIntentService(SetRingtoneService.class, ringtoneIntent(stream, RingtoneManager.TYPE_ALARM))
                .handleIntent();
        idle();

        // The refusal is the first and only broadcast recorded.
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        // The message names the sound type, here the alarm label for `TYPE_ALARM`.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                broadcasts.get(0).getStringExtra("com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE"));
        // The refused stream leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
