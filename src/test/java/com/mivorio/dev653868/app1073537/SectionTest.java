package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio626218 opened from the launcher, with the services it starts run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionTest {
    private static final String P = "com.mivorio.dev653868.app1073537.";
    private static final String REMOTE = "http://127.0.0.1:8765/tone.ogg";
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private AudioService audioService;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        try {
            // The section's remote track lives on this port (stubs/ serves the same tone by hand).
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            byte[] tone = Files.readAllBytes(Paths.get("stubs/tone.ogg"));
            server.createContext("/tone.ogg", exchange -> {
                exchange.sendResponseHeaders(200, tone.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(tone);
                }
            });
            server.start();
        } catch (BindException e) {
            server = null;
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs every service the app started, one instance per class, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, c);
            }
            c.withIntent(next).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the launcher and chooses the section, as a user would; waits for its tracks. */
    private Audio626218 open() throws InterruptedException {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(R.id.launcher_list);
        int position = 0;
        while (!app.getString(R.string.Audio626218_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio626218> controller = Robolectric.buildActivity(Audio626218.class, intent).setup();
        Audio626218 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return activity;
    }

    private String rowTitle(Audio626218 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return ((TextView) recycler.getLayoutManager().findViewByPosition(index).findViewById(R.id.title)).getText().toString();
    }

    private static RoboMenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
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
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        waitFor(() -> audioService.isPlaying());
        assertEquals("E tone", audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        waitFor(() -> audioService.isPaused());
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> "Remote tone".equals(audioService.getCurrentItem().title) || audioService.isStopped());
    }

    @Test
    public void shareTextNamesTheTrackAndARemoteTracksAddress() throws InterruptedException {
        Audio626218 activity = open();
        activity.onContextItemSelected(contextItem(4, 0));
        assertEquals("Listening to A tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Remote tone " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoDialogShowsTitleAndDescription() throws InterruptedException {
        Audio626218 activity = open();
        for (int index : new int[]{0, 2}) {
            activity.onContextItemSelected(contextItem(6, index));
            waitFor(() -> activity.showingTrackInfo);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(index == 0 ? "A tone" : "Remote tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(index == 0 ? "440 Hz, one second" : "660 Hz, one second, downloaded", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.showingTrackInfo);
            // Robolectric prepares a managed dialog only when it creates it: drop it for the next.
            activity.removeDialog(2);
        }
    }
}
