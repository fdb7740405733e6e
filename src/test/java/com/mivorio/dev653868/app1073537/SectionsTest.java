/*
 * Robolectric tests that drive each section listed on the launcher the way a user would.
 * EverySection runs once per section name read from the launcher_entries array in build.xml. It
 * opens that section through MainActivity's list, binds AudioService and AudioCacheService
 * instances built by the test, and waits for the playlist rows before checking playback, the track
 * info dialog, a recreate and a stop during loading. Audio627262TrackInfo opens that activity
 * directly and checks its track info for a readable and an unreadable file. Both classes poll with
 * a waitFor loop that idles the main looper and starts any service the app asked for, because
 * loading and lookups answer later.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The sections on the launcher (each activity is its own copy): every one of them, then a
 * section's own rules. SectionTest does more for Audio626218.
 */
@RunWith(Enclosed.class)
public class SectionsTest {
    /**
     * Every section on the launcher (each activity is its own copy): chosen from the launcher, it
     * shows its tracks and plays the one tapped. SectionTest does this and more for Audio626218.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EverySection {
        /**
         * The section name for this run, e.g. "Audio627220"; it prefixes the _track_titles and
         * _activity_title resource names and is the assertion message.
         */
        private final String section;
        /**
         * Keyed by class name, so runServices reuses the bound AudioService and AudioCacheService
         * instead of building a second copy when the app starts them, and tearDown destroys each
         * of them once.
         */
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Set by openFromLauncher; it stays null if a test fails before opening the section, which
         * tearDown checks.
         */
        private ActivityController<? extends Activity> screen;
        private Application app;

        public EverySection(String section) {
            this.section = section;
        }

        /**
         * Reads the resource XML as plain text and cuts from the "launcher_entries" name to the
         * first closing string-array tag after it. Each item that is Audio followed by digits
         * becomes one run, and the negative lookahead drops Audio626218. Items of any other form
         * are skipped. The name "{0}" labels each run with its section.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> sections() throws IOException {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/build.xml")), StandardCharsets.UTF_8);
            String entries = xml.substring(xml.indexOf("\"launcher_entries\""));
            Matcher item = Pattern.compile("<item>(Audio(?!626218)\\d+)</item>").matcher(entries.substring(0, entries.indexOf("</string-array>")));
            List<Object[]> sections = new ArrayList<>();
            while (item.find()) {
                sections.add(new Object[] {item.group(1)});
            }
            return sections;
        }

        @After
        public void tearDown() {
            // Runs after every test, whatever its result: the screen is paused, stopped and
            // destroyed first, then every service built by openFromLauncher or runServices.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            for (ServiceController<? extends Service> c : services.values()) {
                c.destroy();
            }
            // Clears the descriptor transform that several tests set, so it does not carry into
            // the next run.
            DataSource.reset();
        }

        @Test
        public void opensFromLauncherShowsTracksAndPlaysOne() throws Exception {
            // Every row i must contain titles[i] among its TextViews. Row 0 is then tapped, and
            // the test waits until AudioService plays that same track.
            ServiceController<AudioService> audio = openFromLauncher(false);
            Resources res = app.getResources();
            String[] titles = res.getStringArray(res.getIdentifier(section + "_track_titles", "array", app.getPackageName()));
            RecyclerView recycler = screen.get().findViewById(R.id.recycler);
            for (int i = 0; i < titles.length; i++) {
                assertTrue(section + " row " + i, texts(recycler.getLayoutManager().findViewByPosition(i)).contains(titles[i]));
            }

            recycler.getLayoutManager().findViewByPosition(0).performClick();
            waitFor(() -> audio.get().isPlaying());
            assertEquals(titles[0], audio.get().getCurrentItem().title);

            // Track info of that row, from its context menu, shows the track's title (from the
            // playlist, or from the file's title tag where a section shows the file's tags).
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            // Because every descriptor maps to the single key "asset", this one addMetadata call
            // answers for whatever asset file the first track opens, with no need to know its
            // offset.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
            trackInfoOfFirstRow();
            // startsWith rather than equals, so text after the title in the same view does not
            // fail the check.
            waitFor(() -> {
                TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                return shown != null && shown.getText().toString().startsWith(titles[0]);
            });
        }

        /** The sections whose track info leaves out the tags of an asset's file. */
        private static final List<String> FILE_TAGS_LEFT_OUT = Arrays.asList("Audio627220", "Audio627222",
                "Audio627225", "Audio627226", "Audio627240", "Audio627244", "Audio627249", "Audio627252",
                "Audio627256", "Audio627259", "Audio627262", "Audio627264", "Audio627313", "Audio627314",
                "Audio627315", "Audio627317", "Audio627318", "Audio627319", "Audio627320", "Audio627322",
                "Audio627325", "Audio627327", "Audio627330", "Audio627334", "Audio627340", "Audio627342",
                "Audio627344", "Audio627345");

        /**
         * Track info of an asset track whose file is tagged with an artist shows that artist, unless
         * the section leaves file tags out.
         */
        @Test
        public void trackInfoOfATaggedAssetShowsItsArtistUnlessTheSectionLeavesTagsOut() throws Exception {
            openFromLauncher(false);
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            // Only the artist tag is registered for the asset; the title stays unset.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
            trackInfoOfFirstRow();
            // The title view appearing marks the info dialog as shown before artist_text is read.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
            // Both sides are booleans. For a section in FILE_TAGS_LEFT_OUT the expected value is
            // false, so the artist view must be hidden or show other text. For any other section
            // it must be visible and read exactly "Tagged artist".
            assertEquals(section, !FILE_TAGS_LEFT_OUT.contains(section),
                    artist.getVisibility() == View.VISIBLE && artist.getText().toString().equals("Tagged artist"));
        }

        /**
         * Turned while it looks up an asset track's info, before the new screen's playlist has
         * loaded: the new screen shows the lookup's dialog again, then the same info as without
         * the turn.
         */
        @Test
        public void trackInfoOfAnAssetSurvivesATurnBeforeThePlaylistLoads() throws Exception {
            openFromLauncher(false);
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            trackInfoOfFirstRow();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            // The first lookup's text is the reference that the recreated screen must match.
            // button1 is the dialog's positive button, clicked to close the dialog before the
            // second lookup.
            String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

            // No waitFor follows this call, so the lookup has not answered and the last dialog
            // shown through showDialog is still its progress dialog.
            trackInfoOfFirstRow();
            int progressId = shadowOf(screen.get()).getLastShownDialogId();
            Dialog progress = shadowOf(screen.get()).getDialogById(progressId);
            // The id from getLastShownDialogId must lead to a ProgressDialog that is still
            // showing; otherwise there is nothing to carry across the turn.
            assertTrue(section, progress instanceof ProgressDialog && progress.isShowing());
            // Robolectric's showDialog keeps its dialogs apart from the activity's own, so the
            // shown dialog goes into the saved state here as Android's saveManagedDialogs puts it;
            // the new screen restores it (onCreateDialog, onPrepareDialog) as Android does.
            Application.ActivityLifecycleCallbacks savesDialog = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // The same keys that Activity uses for managed dialogs: the id list under
                    // android:savedDialogIds and each dialog's state under android:dialog_ plus
                    // its id, all inside android:savedDialogs. This is the only callback that does
                    // anything.
                    Bundle dialogs = new Bundle();
                    dialogs.putIntArray("android:savedDialogIds", new int[] {progressId});
                    dialogs.putBundle("android:dialog_" + progressId, progress.onSaveInstanceState());
                    outState.putBundle("android:savedDialogs", dialogs);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            // Turned before the looper runs: the lookup has not answered, and the new screen's
            // playlist loads only in waitFor.
            app.registerActivityLifecycleCallbacks(savesDialog);
            // recreate saves the state, with savesDialog adding the dialog, destroys the screen
            // and builds a new one. The callback is removed right after so that no later screen is
            // handed the dialog again.
            screen.recreate();
            app.unregisterActivityLifecycleCallbacks(savesDialog);
            // Passes only when the recreated screen shows exactly the title text from before the
            // turn; the services and looper run by waitFor are what let the new screen finish.
            waitFor(() -> {
                TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                return shown != null && shown.getText().toString().equals(info);
            });
        }

        /**
         * Left for another app before its playlist has loaded, then back: it shows the playlist that
         * loaded meanwhile.
         */
        @Test
        public void aPlaylistLoadedWhileTheScreenIsAwayIsShownOnItsReturn() throws Exception {
            // With true, the screen is paused and stopped right after setup, so openFromLauncher's
            // wait loads the playlist while the screen is stopped.
            openFromLauncher(true);
            // openFromLauncher already waited for the full row count, so this checks that the
            // count still holds once the screen is started and resumed, with no further waiting.
            screen.start().resume();
            Resources res = app.getResources();
            String[] titles = res.getStringArray(res.getIdentifier(section + "_track_titles", "array", app.getPackageName()));
            RecyclerView recycler = screen.get().findViewById(R.id.recycler);
            assertEquals(section, titles.length, recycler.getAdapter().getItemCount());
        }

        /**
         * Opens the section from the launcher and waits for its rows (stopped first, before its
         * playlist loads, where asked); returns the playback service.
         */
        private ServiceController<AudioService> openFromLauncher(boolean stoppedWhileLoading) throws Exception {
            app = RuntimeEnvironment.getApplication();
            Resources res = app.getResources();
            // Every media source reports a duration of 1000 ms and no preparation delay, so the
            // shadow player can prepare any track the service plays.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            services.put(AudioService.class.getName(), audio);
            // A bind to AudioService receives this instance's binder, so the test's audio handle
            // and the section use the same service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
            ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
            services.put(AudioCacheService.class.getName(), cache);
            // The section binds the cache service with its START intent; the playback bind keeps the default.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev653868.app1073537.AudioCache.action.START", null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));

            // setupActivity takes the launcher through create, start and resume.
            MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
            ListView list = launcher.findViewById(R.id.launcher_list);
            String title = res.getString(res.getIdentifier(section + "_activity_title", "string", app.getPackageName()));
            // There is no end check, so the section's activity title must appear among the list's
            // items for this loop to stop on a row.
            int position = 0;
            while (!title.equals(list.getAdapter().getItem(position))) {
                position++;
            }
            shadowOf(list).performItemClick(position);
            // Robolectric only records the started intent; the test builds the named activity
            // class itself with that intent.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            if (stoppedWhileLoading) {
                screen.pause().stop();
            }

            String[] titles = res.getStringArray(res.getIdentifier(section + "_track_titles", "array", app.getPackageName()));
            RecyclerView recycler = screen.get().findViewById(R.id.recycler);
            // Expects as many rows as the section's title array, e.g. three titles require an item
            // count of 3.
            waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == titles.length);
            // Laying the recycler out at a fixed 480 by 800 gives the layout manager its child
            // views, which findViewByPosition needs to return row 0 and later rows.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            return audio;
        }

        /** Picks Track info in the first row's context menu (nothing else runs yet). */
        private void trackInfoOfFirstRow() {
            RecyclerView recycler = screen.get().findViewById(R.id.recycler);
            // The long click opens the row's context menu. Idling the looper lets it become the
            // latest dialog, whose list is read as an AlertDialog's.
            recycler.getLayoutManager().findViewByPosition(0).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            String trackInfo = app.getString(R.string.audio_context_menu_track_info);
            // Clicks any item whose text equals the Track info string. If no item matches, nothing
            // is clicked and the caller's waitFor fails.
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (trackInfo.equals(items.getAdapter().getItem(i).toString())) {
                    items.performItemClick(null, i, 0);
                }
            }
        }

        /**
         * Collects the text of every TextView in the view's tree, depth first and in child order.
         * A null view, or a tree without any TextView, gives an empty list.
         */
        private static List<String> texts(View view) {
            List<String> texts = new ArrayList<>();
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
            return texts;
        }

        /** Runs every service the app started, one instance per class, as the system would. */
        private void runServices() throws ClassNotFoundException {
            // Idles first so that start requests posted on the main thread are recorded before the
            // queue is drained. Each intent then runs with flags 0 and start id 1, and the looper
            // is idled after each one so the work it posts runs before the next intent. A service
            // class not seen before is built, created and stored for tearDown.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    services.put(name, c);
                }
                // withIntent also applies to a reused controller, so the bound instance receives
                // this start intent.
                c.withIntent(next).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        private void waitFor(BooleanSupplier condition) throws Exception {
            // Up to 250 rounds of a 20 ms sleep, about five seconds in all; each round also runs
            // services and the looper. The sleep gives background work time, and the final
            // assertion fails with the section name if the condition never holds.
            for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
                Thread.sleep(20);
                runServices();
            }
            assertTrue(section, condition.getAsBoolean());
        }
    }

    /**
     * Audio627262's track info for a file: its own rule (626218 shows an empty dialog for a file it
     * cannot read, this section a toast).
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Audio627262TrackInfo {
        /**
         * Every service built in setUp or waitFor, so tearDown can destroy each one.
         */
        private final List<ServiceController<? extends Service>> services = new ArrayList<>();
        /**
         * Set by trackInfoOfFirstRow, which each test calls before tearDown uses it.
         */
        private ActivityController<Audio627262> screen;

        @Before
        public void setUp() {
            // The same bindings as openFromLauncher: the playback bind keeps the default intent,
            // and the cache bind matches the START intent.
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

        /**
         * Unlike EverySection's version, this builds a new service instance for each started
         * intent, even for a class already bound, and keeps every one for tearDown. A class that
         * cannot be found becomes an AssertionError because the method declares only
         * InterruptedException.
         */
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
            // Built directly, without a launcher intent.
            screen = Robolectric.buildActivity(Audio627262.class).setup();
            Audio627262 activity = screen.get();
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // This section's playlist is expected to have exactly three rows.
            waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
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
            // showingTrackInfo is read straight from the activity to know the dialog's content has
            // been set.
            waitFor(() -> activity.showingTrackInfo);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Both expected texts belong to the first track of this section's playlist.
            assertEquals("A tone 880", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("880 Hz, one second", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        }

        @Test
        public void unreadableFileShowsAToastInsteadOfTheDialog() throws InterruptedException {
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            // Every asset descriptor maps to "asset", and the retriever throws
            // IllegalArgumentException for it, so reading the first track's metadata fails.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
            Audio627262 activity = trackInfoOfFirstRow();
            String message = activity.getString(R.string.error_unable_to_find_track_info);
            // The error string must come up as the latest toast, and showingTrackInfo must stay
            // false, so no info dialog is shown.
            waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.showingTrackInfo);
        }
    }
}
