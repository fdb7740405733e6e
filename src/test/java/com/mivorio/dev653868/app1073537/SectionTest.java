/*
 * Robolectric tests that drive the Audio626218 section screen from the launcher through playback,
 * its context menu, track-info dialogs and the alarm-sound flow. setUp builds AudioService and
 * AudioCacheService by hand and registers their binders, so every bind from the screen reaches the
 * same instances the tests inspect. setUp also starts a local HTTP server that serves the tone and
 * a stream server's page; the hold latch and the page field let a test delay the tone or change
 * the page. Tests idle the main looper and run queued service starts through runServices, polling
 * with waitFor. tearDown destroys everything a test made, and streamInfo drives ShoutcastInfoTask
 * against a server of its own.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio626218 opened from the launcher, with the services it starts run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionTest {
    /**
     * Package prefix for building the action and extra names the app's intents use.
     */
    private static final String P = "com.mivorio.dev653868.app1073537.";
    /**
     * Address of the remote track; its port matches the server setUp binds.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/tone.ogg";
    /**
     * Keyed by class name; runServices reuses an entry, so each service class has one instance per
     * test.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every screen a test opens, so tearDown can end all of them.
     */
    private final List<ActivityController<Audio626218>> screens = new ArrayList<>();
    private Application app;
    private AudioService audioService;
    private HttpServer server;
    /** While set, the server holds its answer to the tone after the headers. */
    private CountDownLatch hold;
    /** The stream server's 7.html page, and how often it was asked for. */
    private String page = "";
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 1000 ms duration with no preparation delay, so seeking to
        // 500 lands halfway through a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        audioService = audio.get();
        // Binding AudioService returns the binder of the instance already created, so the screen
        // and the tests share audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        // The section binds the cache service with its START intent; the playback bind keeps the default.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        // If the port is taken, server stays null: tests run without it, and tearDown skips
        // stopping it.
        try {
            // The section's remote track lives on this port (stubs/ serves the same tone by hand).
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            byte[] tone = Files.readAllBytes(Paths.get("stubs/tone.ogg"));
            server.createContext("/tone.ogg", exchange -> {
                // The full length goes out before any wait, so the client sees the transfer begin
                // while the body is held.
                exchange.sendResponseHeaders(200, tone.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (hold != null) {
                        // The result of the timed wait is ignored, so after 10 seconds the tone is
                        // written anyway.
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    out.write(tone);
                } catch (InterruptedException e) {
                    // Wrapped because IOException is the only checked exception the handler may
                    // throw.
                    throw new IOException(e);
                }
            });
            // The section's live stream lives there too: its server's page.
            server.createContext("/7.html", exchange -> {
                pageRequests.incrementAndGet();
                // Read on each request, so a test can set page before it opens the screen.
                byte[] bytes = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        } catch (BindException e) {
            server = null;
        }
    }

    @After
    public void tearDown() {
        // Screens and services hold static registrations (local broadcast receivers, the playing
        // service, the caches): end them.
        for (ActivityController<Audio626218> c : screens) {
            c.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        if (server != null) {
            if (hold != null) {
                // Releases a handler still parked on the latch before the server stops.
                hold.countDown();
            }
            server.stop(0);
        }
    }

    /** Runs every service the app started, one instance per class, until none is left. */
    private void runServices() {
        // Idles first, so services started by posted work are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one start, so the loop also handles services started while earlier ones
        // ran.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            // A class not built in setUp is created on its first start and kept for later starts.
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, c);
            }
            // Each start is delivered with flags 0 and start id 1.
            c.withIntent(next).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds, running services each round; a condition
        // true on the third round returns after about 60 ms.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            runServices();
        }
        // Fails the test when the rounds run out with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the launcher and chooses the section, as a user would; waits for its tracks. */
    private Audio626218 open() throws InterruptedException {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(R.id.launcher_list);
        int position = 0;
        // Finds the row whose adapter item equals the section title, as a user would pick it.
        while (!app.getString(R.string.Audio626218_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // The click only records the launch intent; the test builds the screen from it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio626218> controller = Robolectric.buildActivity(Audio626218.class, intent).setup();
        screens.add(controller);
        Audio626218 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The playlist arrives after setup, so the test waits for all four rows.
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        // Without a measure and layout the layout manager creates no row views, and
        // findViewByPosition would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return activity;
    }

    private String rowTitle(Audio626218 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Works only for rows that open has laid out.
        return ((TextView) recycler.getLayoutManager().findViewByPosition(index).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensFromLauncherShowsTracksAndPlaysOne() throws InterruptedException {
        Audio626218 activity = open();
        assertEquals("A tone", rowTitle(activity, 0));
        assertEquals("E tone", rowTitle(activity, 1));
        assertEquals("Remote tone", rowTitle(activity, 2));
        // Expanded from the resources, then saved for the next open.
        waitFor(() -> app.getFileStreamPath("Audio626218_playlist.json").exists());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Row 1 is E tone; a click on it starts playback.
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        waitFor(() -> audioService.isPlaying());
        assertEquals("E tone", audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user-driven change to 500 of the 1000 ms duration asks the service to seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        waitFor(() -> audioService.getPosition() >= 500);
        activity.findViewById(R.id.pause).performClick();
        waitFor(() -> audioService.isPaused());
        // From paused E tone, next moves to Remote tone and plays it; prev then returns to E tone.
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> "Remote tone".equals(audioService.getCurrentItem().title) && audioService.isPlaying());
        activity.findViewById(R.id.prev).performClick();
        waitFor(() -> "E tone".equals(audioService.getCurrentItem().title) && audioService.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Even with E tone playing, this menu item reports no_current_track here.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenDoesNotPlayItsAutoPlayTrackAgain() throws InterruptedException {
        // Index 1 picks E tone to play once the screen opens.
        Intent intent = new Intent(app, Audio626218.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio626218> controller = Robolectric.buildActivity(Audio626218.class, intent).setup();
        screens.add(controller);
        waitFor(() -> audioService.isPlaying());
        assertEquals("E tone", audioService.getCurrentItem().title);
        // Stopped from the notification, then rotated: the launching intent still holds the track.
        app.startService(new Intent(audioService.getStopAction(), null, app, AudioService.class));
        waitFor(() -> audioService.isStopped());
        controller.recreate();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        // The recreated screen gets the same intent yet leaves the service stopped.
        assertTrue(audioService.isStopped());
    }

    /**
     * Left for another app before its playlist has loaded, then back: it shows the playlist that
     * loaded meanwhile.
     */
    @Test
    public void aPlaylistLoadedWhileTheScreenIsAwayIsShownOnItsReturn() throws InterruptedException {
        ActivityController<Audio626218> controller = Robolectric.buildActivity(Audio626218.class).setup();
        screens.add(controller);
        // Sent to the background right after setup, before the rows are in.
        controller.pause().stop();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        // Coming back must keep the four rows loaded while away.
        controller.start().resume();
        assertEquals(4, recycler.getAdapter().getItemCount());
    }

    @Test
    public void shareTextNamesTheTrackAndARemoteTracksAddress() throws InterruptedException {
        Audio626218 activity = open();
        contextMenu(activity, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to A tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(activity, 2, R.string.audio_context_menu_share);
        // Unlike the local tone, the remote track's share text ends with its address.
        assertEquals("Listening to Remote tone " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoDialogShowsTitleAndDescription() throws InterruptedException {
        Audio626218 activity = open();
        // Row 0 is the local A tone and row 2 the remote tone.
        for (int index : new int[]{0, 2}) {
            contextMenu(activity, index, R.string.audio_context_menu_track_info);
            waitFor(() -> activity.showingTrackInfo);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(index == 0 ? "A tone" : "Remote tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(index == 0 ? "440 Hz, one second" : "660 Hz, one second, downloaded", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            // Neither item supplies an artist, so the artist line is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancelling the dialog clears the flag.
            assertFalse(activity.showingTrackInfo);
            // Robolectric prepares a managed dialog only when it creates it: drop it for the next.
            activity.removeDialog(2);
        }
    }

    @Test
    public void liveStreamTrackInfoShowsItsServersPage() throws Exception {
        // Served at /7.html, the page the live stream's info is read from.
        page = new String(Files.readAllBytes(Paths.get("stubs/7.html")), "UTF-8");
        Audio626218 activity = open();
        assertEquals("Live stream", rowTitle(activity, 3));
        contextMenu(activity, 3, R.string.audio_context_menu_track_info);
        waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Test Tone - Soundboard Stub"));
        String stream = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stream text is passed as the failure message, so a mismatch shows what was built.
        assertTrue(stream, stream.startsWith("Stream is online") && stream.contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void aPageThatIsNotServerInformationIsNotFetchedAgain() throws Exception {
        page = "<html><body>Not a stream server</body></html>";
        Audio626218 activity = open();
        for (int i = 0; i < 2; i++) {
            contextMenu(activity, 3, R.string.audio_context_menu_track_info);
            waitFor(() -> activity.showingTrackInfo);
            assertEquals("Live stream", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            activity.removeDialog(2);
        }
        // Two dialogs but one fetch: the second reuses the result of the first.
        assertEquals(1, pageRequests.get());
    }

    /** Long-presses a row and picks the context menu entry showing text. */
    private void contextMenu(Audio626218 activity, int row, int text) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A long press opens an AlertDialog listing the entries; idling lets it appear.
        recycler.getLayoutManager().findViewByPosition(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(text).equals(items.getAdapter().getItem(i).toString())) {
                // A click on the matching list row chooses that entry; idling runs its action.
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry shows the text.
        throw new AssertionError("no context menu entry " + activity.getString(text));
    }

    @Test
    public void contextMenuDownloadsThenDeletesTheRemoteTrack() throws InterruptedException {
        Audio626218 activity = open();
        RecyclerView.LayoutManager rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        contextMenu(activity, 2, R.string.audio_context_menu_download);
        // Through the section's own bind: kept in the cache AudioService reads, and saved.
        waitFor(() -> cache().isItemCached(REMOTE) && app.getFileStreamPath("audio_cache.dat").exists());
        // Row 0 first and then row 2, so Remote tone starts anew and reads the cache.
        rows.findViewByPosition(0).performClick();
        rows.findViewByPosition(2).performClick();
        waitFor(() -> "Remote tone".equals(audioService.getCurrentItem().title) && audioService.isPlaying());
        // Not streaming means the track played from the cached file.
        assertFalse(audioService.isStreaming());
        contextMenu(activity, 2, R.string.audio_context_menu_delete_download);
        waitFor(() -> !cache().isItemCached(REMOTE));
        rows.findViewByPosition(0).performClick();
        rows.findViewByPosition(2).performClick();
        // With the download deleted, the same track is streamed again.
        waitFor(() -> audioService.isStreaming() && audioService.isPlaying());
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws InterruptedException {
        // Holds the tone's body, so the download stays in progress.
        hold = new CountDownLatch(1);
        Audio626218 activity = open();
        contextMenu(activity, 2, R.string.audio_context_menu_queue_download);
        File part = new File(cache().getItemTempPath(REMOTE));
        // The part file appears while the body is held, which shows the transfer has started.
        waitFor(part::exists);
        contextMenu(activity, 2, R.string.audio_context_menu_cancel_download);
        // The cancel is checked before the tone is released.
        waitFor(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        // The tone arrives now: the stopped transfer drops it instead of keeping the file.
        hold.countDown();
        waitFor(() -> !part.exists());
        // Neither the part file nor a finished file may remain.
        assertFalse(new File(cache().getItemFilePath(REMOTE)).exists());
        assertFalse(cache().isItemCached(REMOTE));
    }

    private AudioCacheService cache() {
        // The same instance whose binder setUp registered.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    private Intent startedService(Class<?> service) {
        // Each call pops started intents until one matches; non-matching intents are dropped, and
        // null means none matched.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void alarmSoundAsksForSettingsThenStorageAndStartsOnlyWhenGranted() throws InterruptedException {
        Audio626218 activity = open();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access denied, so the alarm-sound flow has to ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from the settings screen with the permission: the storage permission is asked next.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 is the storage request that follows the settings step.
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Denied, so no SetRingtoneService start is queued.
        assertNull(startedService(SetRingtoneService.class));

        // A new screen (one permission request at a time), this time granted.
        Audio626218 again = open();
        contextMenu(again, 0, R.string.audio_context_menu_alarm_sound);
        request = shadowOf(again).getLastRequestedPermission();
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = startedService(SetRingtoneService.class);
        // The start intent carries type 4, the chosen item and the folder holding its file.
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("A tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio626218/playlist_0", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuAreKeptOnTheNextOpen() throws InterruptedException {
        Audio626218 first = open();
        shadowOf(first).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
        // Finishing the first screen shows the choices outlive it.
        first.finish();
        Audio626218 second = open();
        // The service keeps shuffle for the next screen.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        Menu menu = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu();
        // The checked states are only set when the menu is prepared.
        second.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void streamInfoIsReadFromTheServersPage() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler read a body the test changes later.
        String[] body = {"<html><body>3,1,5,100,2,128,Band - Song, live</body></html>"};
        page.createContext("/7.html", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        page.start();
        String stream = "http://127.0.0.1:" + page.getAddress().getPort() + "/stream";
        try {
            // The fields map in order: 3 current listeners, status 1, 5 peak, 100 max, 2 unique,
            // bitrate 128, and the remaining text, comma included, as the song title.
            TrackInfo2 info = streamInfo(stream);
            assertTrue(info.displayed);
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(5, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, live", info.getSongTitle());

            body[0] = "<html><body>Not a stream server</body></html>";
            info = streamInfo(stream);
            assertFalse(info.displayed);
            // A page that is not server info is not displayed, and sourceHtml holds the stream
            // address.
            assertEquals(stream, info.sourceHtml);
        } finally {
            page.stop(0);
        }
        // With the server stopped, the task delivers null.
        assertNull(streamInfo(stream));
    }

    private TrackInfo2 streamInfo(String stream) throws InterruptedException {
        // Arrays let the anonymous callback hand its result back to this method.
        TrackInfo2[] result = new TrackInfo2[1];
        boolean[] ready = new boolean[1];
        new ShoutcastInfoTask(new MetadataTask.Callbacks() {
            @Override
            public void onTrackInfoReady(TrackInfo2 trackInfo) {
                result[0] = trackInfo;
                ready[0] = true;
            }

            @Override
            public void onTrackInfoCancelled(TrackInfo2 trackInfo) {
            }
        }).execute(stream);
        // Polls through waitFor until the task reports, at most about 5 seconds.
        waitFor(() -> ready[0]);
        return result[0];
    }
}
