/*
 * Drives the app under Robolectric like a scripted user. `run` opens the main activity, can pick a
 * launcher entry, then applies each control in turn, and ends by printing what the top screen
 * shows and saving a PNG of it. The `stack` field holds the open activities as controllers, with
 * the top one last. After every step, `settle` advances the main looper, reports new toasts,
 * pushes activities the app started and pops finished ones. Intents for other apps are kept in
 * `outside` for the printout. `ServiceHost` replaces the context shadow so the app's own services
 * are really created, started and bound. Lookups by id or text search a showing dialog before the
 * activity.
 */
package com.mivorio.dev653868.app1073537;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.content.pm.PackageManager;
import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import android.os.Environment;
import android.media.RingtoneManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric (see README), e.g.
 * {@code mvn -q test -Dtest=AppRunner -Dapp.open=Audio626218 -Dapp.press=play,menu:shuffle_mode}.
 *
 * <p>Opens the launcher, chooses the entry app.open names (class name or title), presses the controls
 * app.press lists (comma-separated: a view id name, menu:ID, text:TEXT, long:ID, long:text:TEXT, grant or deny (the latest permission request), up or back), letting
 * app.wait ms pass after each step, then prints what the screen shows and writes a screenshot to
 * app.screen (target/screen.png). Services of the app run for real. The pom leaves this class out of a
 * plain {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppRunner.ServiceHost.class)
public class AppRunner {
    /**
     * Application context used for resource lookups and for the shadow queries about started
     * activities and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the open activities in the order they were started. The last entry is the
     * screen in front, and `settle` and `followStartedActivities` push and pop entries to match.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Time `settle` lets pass after each step, from the `app.wait` system property with 1000 ms as
     * default. It is spent in 100 ms slices, so 250 gives three slices (0, 100 and 200 are all
     * below 250).
     */
    private final long waitMs = Long.getLong("app.wait", 1000);
    /**
     * Started intents with no component or another package's component. They are never opened,
     * only listed by `print`.
     */
    private final List<Intent> outside = new ArrayList<>();
    /**
     * Latest toast already reported, compared by identity, so `settle` prints each new toast once.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        // Every player source reports 3000 ms of length and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A device's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The map is static and outlives a single run in the same JVM. Clearing it makes the
        // services of this run get created anew.
        ServiceHost.running.clear();
        // `start` takes `MainActivity` through its full setup. The `settle` call after it runs
        // whatever that posted.
        start(new Intent(app, MainActivity.class));
        settle();
        // An empty value leaves the launcher on screen.
        final String entry = System.getProperty("app.open", "");
        if (!entry.isEmpty()) {
            choose(entry);
        }
        // Splitting an empty property gives one empty string, which the blank check skips. Spaces
        // around each control are trimmed, so "play, back" works.
        for (String control : System.getProperty("app.press", "").split(",")) {
            if (!control.trim().isEmpty()) {
                press(control.trim());
            }
        }
        // Both steps read the top activity, so they throw the no-activity error if the presses
        // closed the app.
        print();
        screenshot(System.getProperty("app.screen", "target/screen.png"));
    }

    /**
     * Fails with a readable message instead of an index error once the last activity has finished
     * and been popped.
     */
    private Activity top() {
        if (stack.isEmpty()) {
            throw new AssertionError("no activity is open: the app has closed");
        }
        return stack.get(stack.size() - 1).get();
    }

    /**
     * An entry matches by its exact array name, by a qualified name ending in "." plus that name,
     * or by the adapter's shown item text ignoring case. Adapter item i must be array entry i. The
     * first match is clicked.
     */
    private void choose(final String entry) {
        final ListView list = top().findViewById(R.id.launcher_list);
        final String[] names = app.getResources().getStringArray(R.array.launcher_entries);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(entry) || entry.endsWith("." + names[i]) || list.getAdapter().getItem(i).toString().equalsIgnoreCase(entry)) {
                System.out.println("> open " + names[i]);
                // The shadow click goes through the list's item-click listener as a tap would; the
                // following settle then opens whatever it started.
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        // Lists every valid name so a misspelt entry is easy to correct.
        throw new AssertionError("the launcher has no entry " + entry + "; it has " + String.join(", ", names));
    }

    /**
     * Order of the tests matters: "long:text:" is checked before "long:", since "long:" also
     * matches it. Anything unrecognised is taken as a view id to click. Every press ends in
     * settle.
     */
    private void press(final String control) {
        System.out.println("> press " + control);
        final Activity activity = top();
        if (control.equals("back")) {
            // A finishing activity stays on the stack until settle sees `isFinishing` and pops it.
            activity.onBackPressed();
        } else if (control.equals("up")) {
            // Up is the `home` menu id, which the toolbar does not list, so `clickMenuItem`
            // reaches it through its fallback.
            clickMenuItem(activity, android.R.id.home);
        } else if (control.equals("grant") || control.equals("deny")) {
            // Answers the latest permission request as the user would.
            final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // One result per requested permission, all set to the same answer.
            final int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, control.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (control.equals("grant")) {
                // On grant the application shadow also holds the permissions, so later permission
                // checks agree with the result delivered.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // Delivered straight to the activity with the request's own code, as the system does
            // once the user answers.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (control.startsWith("menu:")) {
            clickMenuItem(activity, id(control.substring(5)));
        } else if (control.startsWith("long:text:")) {
            // The nearest long-clickable view around the text (a list row).
            View view = withText(control.substring(10));
            // Climbs from the text view until a long-clickable ancestor or the top of the tree, so
            // a label inside a row triggers the row.
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        } else if (control.startsWith("long:")) {
            // Only a shown view with the id is taken, dialog first.
            view(id(control.substring(5))).performLongClick();
        } else if (control.startsWith("text:")) {
            // The row of a list, else the nearest clickable view around the text.
            View view = withText(control.substring(5));
            // Stops at a direct child of an `AdapterView` even when it is not clickable, since
            // list rows take taps through the list.
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            // A row is clicked with its position and item id, so the list's item-click listener
            // runs. A plain `performClick` on the row view would not reach it.
            if (view.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) view.getParent();
                final int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else {
            // For example "play" clicks the shown view whose id is named "play", in the app or
            // else in android.
            view(id(control)).performClick();
        }
        settle();
    }

    /** An id name of the app (or its libraries), else of android; android:NAME is android's. */
    private int id(final String name) {
        // The "android:" prefix skips the app lookup, so "android:button1" is android's `button1`
        // even if the app has its own.
        if (name.startsWith("android:")) {
            return id(name.substring(8), "android");
        }
        // `getIdentifier` gives 0 for an unknown name, which falls back to android's ids. Only
        // when both lack it does the other overload throw.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : id(name, "android");
    }

    private int id(final String name, final String pkg) {
        final int id = app.getResources().getIdentifier(name, "id", pkg);
        // The message names the id as written, without its package.
        if (id == 0) {
            throw new AssertionError("no id named " + name);
        }
        return id;
    }

    /** The shown dialog's window first, then the activity's. */
    private List<View> roots() {
        // The dialog comes first so its buttons win over views with the same id behind it.
        final List<View> roots = new ArrayList<>();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /**
     * Returns the first match that is shown, meaning it and all its ancestors are visible. A
     * hidden match in the dialog lets the activity's one be used.
     */
    private View view(final int id) {
        for (View root : roots()) {
            final View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no view shows the id " + app.getResources().getResourceEntryName(id));
    }

    private View withText(final String text) {
        for (View root : roots()) {
            for (View view : shown(root)) {
                // `contentEquals` needs the whole text to match, case included, so "Play" does not
                // match "Play all".
                if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                    return view;
                }
            }
        }
        throw new AssertionError("no view shows the text " + text);
    }

    private void clickMenuItem(final Activity activity, final int id) {
        // Only the activity's toolbars are searched, not a dialog's. The first shown toolbar whose
        // menu holds the id performs it as a tap on the item would.
        for (View view : shown(activity.getWindow().getDecorView())) {
            if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null) {
                ((Toolbar) view).getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        // Items that the action bar does not list, such as home (Up).
        shadowOf(activity).clickMenuItem(id);
    }

    /** Lets app.wait ms pass (posted work, animations, background tasks), and follows what was started. */
    private void settle() {
        // Runs ceil(waitMs / 100) slices. A wait of 0 or less runs none, so nothing posted after
        // the step runs and nothing is followed.
        for (long waited = 0; waited < waitMs; waited += 100) {
            // Moves the paused main looper's clock 100 ms ahead, running delayed messages and
            // animation frames that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Real sleep gives background threads wall-clock time to finish and post their
                // results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Runs what those threads posted, without moving the clock further.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Followed in every slice, so an activity started early in the wait is already on the
            // stack for the later slices.
            followStartedActivities();
            // Only the top activity is checked, once per slice. Several activities finishing
            // together take several slices to pop.
            if (!stack.isEmpty() && top().isFinishing()) {
                final ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                // Pause, stop, destroy is the platform's order when an activity goes away.
                finished.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // The activity that comes back to front gets restart and then resume, running
                    // `onRestart`, `onStart` and `onResume`.
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
    }

    private void followStartedActivities() {
        final List<Intent> started = new ArrayList<>();
        // Drains every pending start first. The shadow hands out the latest start first, so the
        // list is reversed to handle starts in the order they were made.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        Collections.reverse(started);
        for (Intent intent : started) {
            final ComponentName component = intent.getComponent();
            // Implicit intents (no component) and other apps' activities are recorded for the
            // printout instead of being opened.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            System.out.println("> start " + component.getShortClassName());
            // The loop does not break, so the highest stack entry of that class wins.
            int open = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(component.getClassName())) {
                    open = i;
                }
            }
            // With `FLAG_ACTIVITY_CLEAR_TOP` and an open instance, everything above it is
            // destroyed and that instance gets the intent through `newIntent`, then comes back to
            // front. Without the flag a new instance is pushed even if one is open.
            if (open >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > open + 1) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                stack.get(open).newIntent(intent).restart().resume();
            } else {
                // Pause the old top, set up the new one, then save state and stop the old one: the
                // platform's order for moving forward.
                final ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (previous != null) {
                    previous.pause();
                }
                start(intent);
                if (previous != null) {
                    previous.saveInstanceState(new Bundle()).stop();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(final Intent intent) {
        try {
            // Only explicit intents of the app reach here (`MainActivity`, or ones
            // `followStartedActivities` let through), so the component's class is loaded by name.
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // `setup` runs create, start, post-create, resume and makes the window visible.
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String describe(final Intent intent) {
        // `String.valueOf` prints "null" for an intent without action.
        final StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().flattenToShortString());
        }
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                final Object value = extras.get(key);
                // Each extra goes on its own indented line. String arrays are joined with commas,
                // and other values use their `toString`.
                text.append("\n  ").append(key).append(" = ").append(value instanceof String[] ? String.join(", ", (String[]) value) : value);
            }
        }
        return text.toString();
    }

    private void print() {
        // Output order: activity name, its texts, each shown toolbar's menu, a showing dialog's
        // texts, the last toast, intents for other apps, and any default sound that is set.
        final Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        for (View view : shown(activity.getWindow().getDecorView())) {
            if (view instanceof Toolbar) {
                printMenu(((Toolbar) view).getMenu());
            }
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Prints the latest toast seen during the run, whether or not it is still on screen.
        if (lastToast != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent : outside) {
            System.out.println("== started: " + describe(intent));
        }
        // A type is printed as its constant's number, and only when a default sound is set for it.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            if (RingtoneManager.getActualDefaultRingtoneUri(app, type) != null) {
                System.out.println("== sound " + type + ": " + RingtoneManager.getActualDefaultRingtoneUri(app, type));
            }
        }
    }

    /** Each shown text, top to bottom; a control without text as [id name], with its progress or check. */
    private void printTexts(final View root) {
        // Lines are collected in tree order with their window position, then sorted by y and then
        // x, so output reads top to bottom, left to right. For example, a view at x=100, y=80
        // prints before one at x=0, y=200. `place[2]` keeps the index into `lines`.
        final List<int[]> places = new ArrayList<>();
        final List<String> lines = new ArrayList<>();
        for (View view : shown(root)) {
            String line = null;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line = ((TextView) view).getText().toString();
            } else if (view.getId() > 0 && (view.isClickable() || view instanceof ProgressBar) && !(view instanceof ViewGroup)) {
                line = "[" + app.getResources().getResourceEntryName(view.getId()) + "]";
            }
            if (line != null) {
                // An indeterminate bar has no meaningful progress, so only determinate ones get
                // "progress/max".
                if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
                    line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
                }
                if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                    line += " (checked)";
                }
                final int[] place = new int[3];
                // `getLocationInWindow` fills `place[0]` with x and `place[1]` with y. The stored
                // key is reordered to {y, x, index}.
                view.getLocationInWindow(place);
                place[2] = lines.size();
                places.add(new int[] {place[1], place[0], place[2]});
                lines.add(line);
            }
        }
        places.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        for (int[] place : places) {
            System.out.println(lines.get(place[2]));
        }
    }

    private void printMenu(final Menu menu) {
        // Hidden items are skipped along with their submenus. An item without an id shows as "?".
        // The "[menu:ID]" form is the same one `press` accepts.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                final String id = item.getItemId() > 0 ? app.getResources().getResourceEntryName(item.getItemId()) : "?";
                System.out.println("[menu:" + id + "] " + item.getTitle() + (item.isChecked() ? " (checked)" : ""));
                if (item.hasSubMenu()) {
                    printMenu(item.getSubMenu());
                }
            }
        }
    }

    /** The view and its descendants that are shown, in drawing order. */
    private static List<View> shown(final View root) {
        // Pre-order and depth-first: a view comes before its children, and children come in index
        // order. A view that is `INVISIBLE` or `GONE` drops its whole subtree. Ancestors above
        // root are not checked.
        final List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(shown(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return views;
    }

    private void screenshot(final String path) throws Exception {
        final View decor = top().getWindow().getDecorView();
        // The bitmap has the decor's laid-out size, 720 by 1280 px under the configured
        // w360dp-h640dp at xhdpi.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final View window = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 lays a half-dark scrim over the activity behind the dialog.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog. With a 720x1280 decor and a 600x400 dialog window, drawing is
            // shifted by (60, 440).
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The directory of the path must already exist; the stream is closed even if compressing
        // fails.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + path);
    }

    /**
     * Runs the app's own services, which Robolectric only records: a started or bound service that
     * the manifest declares is created once, gets its start commands on the main looper and hands
     * its binder to the connection.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {
        /**
         * One instance per service class, keyed by class name, for the whole run. It is static
         * because each context gets its own shadow, and `run` clears it.
         */
        static final Map<String, Service> running = new HashMap<>();
        /**
         * Shared by all services, so start ids rise across them, starting at 1.
         */
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            // The shadow still records the start, so tests reading started services see it as
            // well.
            final ComponentName name = super.startService(intent);
            final Service service = service(intent);
            if (service != null) {
                // Posted rather than called inline: `onStartCommand` runs at the next looper idle,
                // after the caller has returned, as the system delivers it.
                post(() -> service.onStartCommand(intent, 0, ++startId));
            }
            return name;
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(final Intent intent) {
            // A foreground start is treated exactly like a plain start.
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
            final Service service = service(intent);
            if (service == null) {
                // Services that are not the app's own keep Robolectric's recording-only binding.
                return super.bindService(intent, connection, flags);
            }
            // `onBind` runs inline on every bind. The connection hears of the binder later, on the
            // main looper.
            final IBinder binder = service.onBind(intent);
            post(() -> connection.onServiceConnected(new ComponentName(service, service.getClass()), binder));
            return true;
        }

        private static Service service(final Intent intent) {
            final Application app = RuntimeEnvironment.getApplication();
            final ComponentName component = intent.getComponent();
            // Only explicit intents aimed at this package are hosted.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                return null;
            }
            // `resolveService` checks the manifest, so an undeclared service is reported and left
            // unstarted.
            if (app.getPackageManager().resolveService(intent, 0) == null) {
                System.out.println("service not declared in the manifest: " + component.getClassName());
                return null;
            }
            Service service = running.get(component.getClassName());
            if (service == null) {
                try {
                    final Class<?> type = Class.forName(component.getClassName());
                    // An abstract class cannot be built, so it is left to the default handling.
                    if (Modifier.isAbstract(type.getModifiers())) {
                        return null;
                    }
                    // `create` runs `onCreate` once. The intent used is the first one that reached
                    // this service class.
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(component.getClassName(), service);
            }
            return service;
        }

        private static void post(final Runnable runnable) {
            // Each post goes to the main looper's queue, so posted starts and connections run in
            // the order they were made.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
