/*
 * Drives AudioCacheService through the same intents the app sends, then checks cache state, files
 * and broadcasts. setUp starts a local HTTP server that serves any .ogg path as 6000 bytes and
 * answers 404 otherwise. It also registers a receiver that records every cache broadcast and
 * creates the service. send delivers an intent straight to onStartCommand, then runStartedServices
 * plays each service the app started, so one call runs a whole job through to its broadcasts.
 * Paths containing slow pause mid-body on two latches, which lets tests cancel a transfer while it
 * runs.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653868.app1073537.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache's jobs as the sections send them: intents to AudioCacheService, whose downloader,
 * saver and loader run here as the system would run them, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names; every name in the tests is
     * built by appending to it.
     */
    private static final String P = "com.mivorio.dev653868.app1073537.";
    /**
     * Body served for every .ogg path; tests check cached files against its length of 6000 bytes,
     * never its content.
     */
    private static final byte[] SOUND = new byte[6000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order. last searches it from the end, and tests clear it
     * to look only at later jobs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that runStartedServices does not run itself, such as an autoplay intent,
     * kept so tests can inspect them.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The server waits on this while sending a slow path. Counting it down lets the rest of the
     * body go, and the wait gives up after 5 seconds anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the first 100 bytes of any .ogg response are flushed, so a test knows a
     * download is mid-transfer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".ogg")) {
                // A length of -1 sends the 404 with no body; missingFileOnTheServerEndsInError
                // expects this to surface as an HTTP 404 error.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
                // The full length is announced first and the body written in two parts: 100 bytes,
                // then the rest after the optional pause on release.
                exchange.sendResponseHeaders(200, SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SOUND, 0, 100);
                    out.flush();
                    requested.countDown();
                    if (path.contains("slow")) {
                        release.await(5, TimeUnit.SECONDS);
                    }
                    out.write(SOUND, 100, SOUND.length - 100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "STATUS_CHANGE"));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: nothing of this one may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    /**
     * Builds a filter for the given broadcast names under P. The default category is added so
     * broadcasts that carry it still match.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void send(String action, String uri) {
        // Only the source URI is attached. The intent names AudioCacheService explicitly, as the
        // app's own intents do.
        send(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class), uri);
    }

    private void send(Intent intent, String uri) {
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Start id 1 is passed each time, and every service the call starts is run before
        // returning. A download that needs no wait has therefore sent its broadcasts by the time
        // send returns.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** Runs each service the app started, as the system would, until none is left. */
    private void runStartedServices() {
        // The main looper is drained first so posted work and local broadcasts run before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Each known worker is built with its intent and its onHandleIntent called directly on
            // this thread, so the job finishes before the loop goes on.
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, next).create();
                c.get().onHandleIntent(next);
                // Only the downloader is destroyed after its job; the saver, loader and updater
                // instances are left created.
                c.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
            // Idling after every job delivers the broadcasts it sent and lets any service it
            // started join the queue for the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds, running started services each round.
        // The final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            runStartedServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the newest recorded broadcast with the given name, or null when none arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Downloads uri through a DOWNLOAD intent and returns the cached path from the DOWNLOADED
     * broadcast. It fails if that broadcast is missing or names another URI.
     */
    private String downloadTone(String uri) {
        send("DOWNLOAD", uri);
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        return downloaded.getStringExtra(P + "extra.TO_PATH");
    }

    /**
     * A first download stores the file under its own name in the cache directory and marks the
     * item DOWNLOADED. A second request for the same URI answers ALREADY_IN_CACHE with the same
     * path and leaves the item READY.
     */
    @Test
    public void downloadPutsTheTrackInTheCacheThenSaysAlreadyInCache() {
        String uri = base + "tone.ogg";
        // The autoplay intent names a class that runStartedServices does not know, so it lands in
        // otherServices once the service starts it.
        Intent play = new Intent("play").setClassName(app, "com.example.Player");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        send(download, uri);
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The autoplay intent is handed on once the file is there.
        assertEquals("play", otherServices.get(0).getAction());
        assertEquals(SOUND.length, new File(path).length());
        assertEquals(new File(service.getCacheDirectory(), "tone.ogg").getAbsolutePath(), path);
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getItemFilePath(service.getItem(uri).fileName));
        // When the download ends the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the list makes the following last calls see only the second request's
        // broadcasts.
        broadcasts.clear();
        send("DOWNLOAD", uri);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(null, last("DOWNLOADED"));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // Nothing was downloaded, so no download notification is left standing.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Deleting a cached track removes its file and its cached mark, and the DELETED broadcast
     * carries the removed path. The item itself stays known, in the READY state, and deleting a
     * URI the cache never held returns false.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "tone.ogg";
        String path = downloadTone(uri);
        send("DELETE", uri);
        // DELETED may arrive after send returns, so the test polls for it instead of reading it at
        // once.
        waitFor(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // A track the cache does not hold is not deleted.
        assertFalse(service.deleteItem(base + "other.ogg"));
    }

    /**
     * The service is destroyed while the delete is pending, yet DELETED still arrives and the file
     * is gone.
     */
    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = base + "tone.ogg";
        String path = downloadTone(uri);
        send("DELETE", uri);
        controller.destroy();
        waitFor(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        // A fresh service gives tearDown a live controller to destroy.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * A 404 answer ends the download with an ERROR broadcast whose FILE extra starts with HTTP 404
     * and sets the item to ERROR. Neither the file nor its .part file is left behind.
     */
    @Test
    public void missingFileOnTheServerEndsInError() {
        String uri = base + "missing.mp3";
        send("DOWNLOAD", uri);
        assertEquals(null, last("DOWNLOADED"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").startsWith("HTTP 404"));
        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getCacheDirectory(), "missing.mp3").exists());
        assertFalse(new File(service.getCacheDirectory(), "missing.mp3.part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = base + "slow.ogg";
        // downloadItem only starts the downloader, so the test takes its intent and runs the
        // downloader's start command itself.
        service.downloadItem(uri, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.startCommand(0, 1);
        // Waits until the server has flushed the first 100 bytes, so the cancel lands while the
        // body is paused.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent reaches the same downloader instance with a new start id, 2.
        downloader.withIntent(cancel).startCommand(0, 2);
        // The cancel stops this download, not the downloader: downloads queued after it still run.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Releasing the server ends the paused response, so the download can return and the test
        // can wait for the CANCELLED state and the removed .part file.
        release.countDown();
        File part = new File(service.getCacheDirectory(), "slow.ogg.part");
        waitFor(() -> service.getItem(uri).state == CacheState.CANCELLED && !part.exists());
        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getCacheDirectory(), "slow.ogg").exists());
        downloader.destroy();
    }

    /**
     * Two downloads are queued on one downloader and the first is cancelled mid-transfer. The
     * second must still complete and be cached, while the first stays CANCELLED.
     */
    @Test
    public void cancelLeavesTheQueuedDownloadsToRun() throws Exception {
        String slow = base + "slow.ogg";
        String next = base + "tone.ogg";
        service.downloadItem(slow, false, false, null);
        service.downloadItem(next, false, false, null);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        // Start ids 1 and 2 queue both downloads before the cancel arrives as id 3.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // The system ends a service that stopped itself, and with it the requests still queued.
        if (shadowOf(downloader.get()).isStoppedBySelf()) {
            downloader.destroy();
        }
        release.countDown();
        waitFor(() -> service.getItem(next).state == CacheState.DOWNLOADED);
        assertTrue(service.isItemCached(next));
        assertEquals(CacheState.CANCELLED, service.getItem(slow).state);
        assertFalse(service.isItemCached(slow));
        downloader.destroy();
    }

    /**
     * With a cache file selected, downloads persist into it. After the service is destroyed, a new
     * one merges that file and reports LOADED with its name. It then holds the track at the same
     * path, and the file is removed.
     */
    @Test
    public void savedCacheIsReadBackFromItsFile() throws Exception {
        String uri = base + "tone.ogg";
        service.selectCache("cache_test.dat");
        runStartedServices();
        String path = downloadTone(uri);
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // test expects the selected cache to be written.
        File saved = app.getFileStreamPath("cache_test.dat");
        assertTrue(saved.exists());
        controller.destroy();

        // Another service merges the saved file into its own cache, then removes the file.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.mergeCachedFile("cache_test.dat");
        runStartedServices();
        assertEquals("cache_test.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getItemFilePath(uri));
        waitFor(() -> !saved.exists());
    }

    /**
     * A change made after the saver has written the file, but before its answer is handled, must
     * not be lost. The test expects the next save, run as the service is destroyed, to write the
     * track as not cached.
     */
    @Test
    public void changeMadeWhileTheCacheIsSavedIsWrittenByTheNextSave() throws Exception {
        String uri = base + "tone.ogg";
        service.selectCache("changes.dat");
        runStartedServices();
        downloadTone(uri);
        // SAVE_CACHE goes straight to onStartCommand so the saver's intent can be taken and run by
        // hand before its answer is processed.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The file is written; before its answer comes, a section's sync marks the track not cached.
        Thread.sleep(5);
        service.setItemComplete(uri, false);
        runStartedServices();
        // Destroying the service is followed by runStartedServices, so any save it starts runs
        // before the file is read back.
        controller.destroy();
        runStartedServices();
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("changes.dat"))) {
            assertFalse(AudioCacheMap.readFrom(in).isItemCached(uri));
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Tracks cached before any cache file is selected stay cached, at the same path, after the
     * first selectCache.
     */
    @Test
    public void tracksFromBeforeTheFirstSelectedCacheFileAreKept() {
        String uri = base + "tone.ogg";
        String path = downloadTone(uri);
        service.selectCache("selected.dat");
        runStartedServices();
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getItemFilePath(uri));
    }

    /**
     * A download queued while first.dat was selected is recorded in first.dat, even though
     * second.dat is selected when it runs. The now-current cache never gains the item.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "tone.ogg";
        service.selectCache("first.dat");
        runStartedServices();
        service.downloadItem(uri, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        // The user switches files before the download runs.
        service.selectCache("second.dat");
        runStartedServices();
        // The saved download intent is started again so that runStartedServices runs it under the
        // new selection.
        service.startService(download);
        runStartedServices();
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.hasItem(uri));
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("first.dat"))) {
            AudioCacheMap first = AudioCacheMap.readFrom(in);
            assertTrue(first.isItemCached(uri));
            assertEquals(CacheState.DOWNLOADED, first.getItemStatus(uri));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
