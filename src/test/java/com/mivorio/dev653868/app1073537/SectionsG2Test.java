package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio627262's track info for a file: its own rule (626218 shows an empty dialog for a file it
 * cannot read, this section a toast).
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsG2Test {
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ActivityController<Audio627262> screen;

    @Before
    public void setUp() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.get().onBind(new Intent()));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(cache);
        // The section binds the cache service with its START intent; the playback bind keeps the default.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services) {
            c.destroy();
        }
        DataSource.reset();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                try {
                    services.add(Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the section and picks Track info in the first row's context menu. */
    private Audio627262 trackInfoOfFirstRow() throws InterruptedException {
        screen = Robolectric.buildActivity(Audio627262.class).setup();
        Audio627262 activity = screen.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getLayoutManager().findViewByPosition(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, 0);
            }
        }
        return activity;
    }

    @Test
    public void readableFileShowsItsTitleAndDescription() throws InterruptedException {
        Audio627262 activity = trackInfoOfFirstRow();
        waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A tone 880", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("880 Hz, one second", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void unreadableFileShowsAToastInsteadOfTheDialog() throws InterruptedException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        Audio627262 activity = trackInfoOfFirstRow();
        String message = activity.getString(R.string.error_unable_to_find_track_info);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.showingTrackInfo);
    }
}
