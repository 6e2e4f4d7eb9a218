/*
 * Drives the podcast screen's context-menu download, cancel and delete entries against a local
 * HTTP server, and checks the cache service's states, files, broadcasts and toasts. setUp first
 * resets process-wide state: the local broadcast manager singleton and the static cache map. It
 * then writes the playlist file the screen loads, binds the two services and opens the screen.
 * Each test moves forward only through await, which polls a condition and calls pump between
 * polls. pump runs the main looper and feeds every started service its command. Live services are
 * kept by class name in services, with a start-id counter in startIds, so pump can reuse an
 * instance or rebuild one that has stopped itself.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, cancels and deletes episodes from the podcast screen's rows, against an in-process
 * server: /a.mp3 (audio), /slow.mp3 (audio, a few bytes at a time) and /page.mp3 (text/html).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * %1$s is the server base, used for all three items. Positions 0, 1 and 2 are /a.mp3,
     * /slow.mp3 and /page.mp3, the same order url() uses.
     */
    static final String PLAYLIST = "[{'uri':'%1$s/a.mp3','title':'A','type':'FILE'},"
            + "{'uri':'%1$s/slow.mp3','title':'B','type':'FILE'},{'uri':'%1$s/page.mp3','title':'C','type':'FILE'}]";
    /**
     * Filled with 7s in setUp. The download test compares the saved file with it byte for byte.
     */
    static final byte[] AUDIO = new byte[5000];

    HttpServer server;
    String base;
    Application app = RuntimeEnvironment.getApplication();
    Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    Map<String, Integer> startIds = new HashMap<>();
    List<Intent> changes;
    ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> screen;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            ex.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The slow path declares 100000 bytes and sends 1000 chunks of 100 bytes with a 50 ms
            // pause after each, about 50 s in all. That is long enough for the cancel test to act
            // mid-transfer. The other paths send all 5000 bytes in a single write.
            ex.sendResponseHeaders(200, slow ? 100000 : AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 1000 : 1); i++) {
                    out.write(AUDIO, 0, slow ? 100 : AUDIO.length);
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process has a new broadcast manager, without the receivers of earlier tests
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so it is opened by reflection before it is set to null. The next
        // getInstance then builds a new manager.
        lbm.setAccessible(true);
        lbm.set(null, null);
        // A new process has no cache maps in memory
        AudioCacheService.putCache("audio_cache.dat", null);
        // The podcast screen's saved playlist, which its playlist manager loads
        try (OutputStream out = app.openFileOutput("Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json", 0)) {
            // The file name and id follow the screen's own class name. The items are PLAYLIST with
            // its placeholder replaced by this run's base URL.
            out.write(("{'id':'com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode','items':"
                    + String.format(PLAYLIST, base) + "}").getBytes("UTF-8"));
        }
        // Registered after the broadcast manager reset, so it sits on the new instance and records
        // every status change from the first request on.
        changes = listen("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE");
        start();
    }

    @After
    public void tearDown() {
        // Nothing of this test may still run or listen in the next one
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> sc : services.values()) {
            sc.destroy();
        }
        // stop(0) closes the server without waiting for open exchanges. A slow transfer still
        // being written ends in the handler's catch.
        server.stop(0);
    }

    /** Starts the services the screen binds (as the system would) and the podcast screen. */
    void start() {
        // Both services exist and have their binders registered before the screen is built, so the
        // screen's bindService calls connect to these instances.
        bindable(AudioService.class, "com.ixlerel.dev5495.app86627.audio.action.START");
        bindable(AudioCacheService.class, "com.ixlerel.dev5495.app86627.AudioCache.action.START");
        screen = Robolectric.buildActivity(Podcast_1578265335_1c4e2b838d_6a067f15d4.class).setup();
        // Also waits for row(2) to be laid out, because the row helpers dereference the view
        // holder and would throw on null.
        await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3 && row(2) != null);
    }

    /**
     * Creates the service without starting it and files it under its class name with start id 0.
     * Its onBind result is then registered for the intent, so a bind from the app gets this
     * instance and pump later sends start commands to the same object.
     */
    void bindable(Class<? extends Service> c, String action) {
        Intent intent = new Intent(action, null, app, c);
        ServiceController<? extends Service> sc = Robolectric.buildService(c, intent).create();
        services.put(c.getName(), sc);
        startIds.put(c.getName(), 0);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                sc.get().onBind(intent));
    }

    /** Runs the main looper and every service the app started, as the system would. */
    void pump() throws Exception {
        // Idling first lets work the screen has posted, such as a startService call, be queued
        // before the drain loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call pops one recorded start, so starts made while a command runs are drained by
        // the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            int id = startIds.getOrDefault(name, 0);
            // A service with no entry, such as a FileDownloader started directly, is built fresh
            // here. So is one that called stopSelf with the last id it was given. In both cases
            // the ids restart, so its first command gets id 1.
            if (sc == null || shadowOf(sc.get()).isStoppedBySelf() && shadowOf(sc.get()).getStopSelfId() == id) {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, sc);
                id = 0;
            }
            // Ids grow by one per start: a reused instance with counter 2 receives id 3.
            startIds.put(name, ++id);
            sc.withIntent(intent).startCommand(0, id);
            // stopSelf() ends the service (an IntentService drops its queued requests)
            if (shadowOf(sc.get()).isStoppedBySelf() && shadowOf(sc.get()).getStopSelfId() != id) {
                sc.destroy();
                services.remove(name);
            }
            // Idling after each command delivers the broadcasts and UI updates it posted before
            // the next start is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(Callable<Boolean> condition) {
        try {
            // Polls every 20 ms for up to 20 s. The condition is checked before any pump, so a
            // condition that already holds returns without running anything.
            for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                pump();
            }
        } catch (Exception e) {
            // The timeout's AssertionError is an Error, so it is not caught here and passes
            // through unchanged. Checked exceptions from the condition or from pump are wrapped,
            // so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    RecyclerView rows() {
        return screen.get().findViewById(R.id.recycler);
    }

    View row(int position) {
        // A position without a laid-out view holder gives null. start() relies on this to wait for
        // the third row.
        RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    String rowText(int position) {
        // text2 holds the row's status line, which the tests match against words such as
        // "Downloaded", "Downloading", "Cancelled" and "Error".
        return ((TextView) row(position).findViewById(android.R.id.text2)).getText().toString();
    }

    /** The row's context menu entry with that title, or null. */
    MenuItem entry(int position, int title) {
        // Lets the row fill a ContextMenuBuilder, as a long press would, then matches entries by
        // their localized title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void choose(int position, int title) {
        MenuItem item = entry(position, title);
        assertNotNull(app.getString(title), item);
        // The item goes straight to the activity's handler. The condition below pumps once and
        // returns true, so await runs exactly one pump and wraps its exceptions.
        screen.get().onContextItemSelected(item);
        await(() -> { pump(); return true; });
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if the filter holds every category the intent carries. Adding
        // DEFAULT lets this filter also accept broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    List<Intent> listen(String action) {
        // The returned list is live. The receiver appends to it as broadcasts are delivered while
        // the looper runs, so awaits can poll its size.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(action));
        return received;
    }

    AudioCacheService cache() {
        // Reads the current instance each time, because pump may have replaced it.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    CacheItem.CacheState state(int position) {
        return cache().getState(url(position));
    }

    String url(int position) {
        // Position is an index into this array, so only 0 to 2 are valid.
        return base + new String[] {"/a.mp3", "/slow.mp3", "/page.mp3"}[position];
    }

    File downloaded(int position) {
        choose(position, R.string.audio_context_menu_download);
        // Waits for both the service state and the row text, so the screen has caught up before
        // the path is read.
        await(() -> state(position) == CacheItem.CacheState.DOWNLOADED && rowText(position).contains("Downloaded"));
        return new File(cache().getFilePath(url(position)));
    }

    @Test
    public void downloadFromRowPutsTheEpisodeInTheCache() throws Exception {
        File file = downloaded(0);
        List<String> states = new ArrayList<>();
        for (Intent change : changes) {
            states.add(change.getStringExtra("com.ixlerel.dev5495.app86627.extra.STATUS"));
        }
        // The exact list means no other status broadcast may come between the request and its
        // completion.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(url(0)));
        assertNull(entry(0, R.string.audio_context_menu_download));
        assertNotNull(entry(0, R.string.audio_context_menu_delete));
        // A request for a file already in the cache leaves no download notification behind.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // A second request for a URL that is already cached still returns true. The assertion
        // after it checks that no foreground notification comes back.
        assertTrue(cache().download(url(0), false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aDirectoryTargetIsGivenTheFileNameOfTheUrl() {
        // Registered before the start, so the single DOWNLOADED broadcast cannot be missed.
        List<Intent> done = listen("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADED");
        // TO_PATH names only a directory. The assertion below expects the URL's last segment,
        // a.mp3, to be appended.
        app.startService(new Intent(app, FileDownloader.class).putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", url(0))
                .putExtra("com.ixlerel.dev5495.app86627.extra.TO_PATH", app.getFilesDir().getPath()));
        await(() -> !done.isEmpty());
        assertEquals(new File(app.getFilesDir(), "a.mp3").getPath(),
                done.get(0).getStringExtra("com.ixlerel.dev5495.app86627.extra.TO_PATH"));
    }

    @Test
    public void cancelDuringSlowTransferEndsCancelled() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        await(() -> state(1) == CacheItem.CacheState.DOWNLOADING && rowText(1).contains("Downloading"));
        choose(1, R.string.audio_context_menu_cancel_download);
        await(() -> state(1) == CacheItem.CacheState.CANCELLED && rowText(1).contains("Cancelled"));
        // Waits 300 ms, six of the server's 50 ms pauses, and pumps again. Any late progress from
        // the stopped transfer would then have changed the state before it is checked.
        Thread.sleep(300);
        pump();
        assertEquals(CacheItem.CacheState.CANCELLED, state(1));
        assertFalse(cache().isCached(url(1)));
        assertFalse(new File(cache().getFilePath(url(1))).exists());
        assertNotNull(entry(1, R.string.audio_context_menu_download));
    }

    @Test
    public void deleteRemovesTheFileAndTheRowGoesBack() throws Exception {
        File file = downloaded(0);
        choose(0, R.string.audio_context_menu_delete);
        await(() -> !file.exists() && !rowText(0).contains("Downloaded"));
        assertFalse(cache().isCached(url(0)));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertNotNull(entry(0, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayPlaysOnceTheFileIsIn() throws Exception {
        // ShadowMediaPlayer needs media info for every data source it is given. Both the remote
        // URL and the cache's temporary path are registered, so either may be set, each with a
        // 60000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(0)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getTempPath(url(0))), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(0, R.string.audio_context_menu_download_and_play);
        AudioService audio = (AudioService) services.get(AudioService.class.getName()).get();
        // isPlaying is polled as the condition, with services pumped between polls until playback
        // starts.
        await(audio::isPlaying);
        assertTrue(cache().isCached(url(0)));
        assertTrue(new File(cache().getFilePath(url(0))).exists());
        assertEquals(url(0), audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingFile());
    }

    @Test
    public void cacheSurvivesARestartOfTheService() throws Exception {
        List<Intent> saved = listen("com.ixlerel.dev5495.app86627.AudioCache.broadcast.SAVED");
        downloaded(0);
        // Waiting for SAVED means the cache map is on disk before anything is torn down.
        await(() -> !saved.isEmpty());
        screen.pause().stop().destroy();
        services.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the static map after destroying the service means the final check can pass only
        // if the map is read back from the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Builds a new cache service and screen. This reassigns screen, so tearDown ends the new
        // one.
        start();
        await(() -> cache().isCached(url(0)) && rowText(0).contains("Downloaded"));
    }

    @Test
    public void htmlInsteadOfAudioEndsInErrorWithTheMessageShown() {
        choose(2, R.string.audio_context_menu_download);
        await(() -> state(2) == CacheItem.CacheState.ERROR && rowText(2).contains("Error"));
        // The toast shows the service's error message for the rejected text/html response.
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache().getFilePath(url(2))).exists());
    }

    @Test
    public void downloadUtilsRejectsListedContentTypesAndStopsWhenTold() throws Exception {
        List<String> html = Arrays.asList("text/html");
        assertTrue(DownloadUtils.hasUnacceptableContentType(DownloadUtils.openConnection(url(2), "audio/*", null, 5000, 5000), html));
        assertFalse(DownloadUtils.hasUnacceptableContentType(DownloadUtils.openConnection(url(0), "audio/*", null, 5000, 5000), html));
        File file = new File(app.getFilesDir(), "part");
        long[] last = {0};
        // The listener returns true once 300 bytes have arrived. The assertions then expect
        // progress to have stopped short of the declared 100000 bytes, and the partial file to be
        // removed.
        DownloadUtils.saveToFile(DownloadUtils.openConnection(url(1), "audio/*", null, 5000, 5000), file,
                new DownloadUtils.ProgressListener() {
                    public int getBufferSize() { return 4096; }
                    public void setTotalBytes(long totalBytes) { assertEquals(100000, totalBytes); }
                    public boolean reportProgress(long progressBytes) { last[0] = progressBytes; return progressBytes >= 300; }
                });
        assertTrue(last[0] >= 300 && last[0] < 100000);
        assertFalse(file.exists());
    }

    @Test
    public void anotherCacheFileLoadsAgainOnTheNextRequest() throws Exception {
        // An empty serialized map under another name gives the load requests a file to read.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("other.dat", 0))) {
            out.writeObject(new HashMap<String, CacheItem>());
        }
        List<Intent> loaded = listen("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.LOADED");
        // Each round sends the same load request and waits for exactly one more LOADED. The second
        // broadcast shows that the file was read again, not answered from memory.
        for (int i = 1; i <= 2; i++) {
            app.startService(new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", "other.dat"));
            int count = i;
            await(() -> loaded.size() == count);
        }
    }

    @Test
    public void loaderReportsAMissingFile() {
        List<Intent> results = listen("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // The loader is started directly and has no entry in services, so pump builds it from its
        // class name.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", "none.dat"));
        await(() -> !results.isEmpty());
        assertEquals("none.dat", results.get(0).getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME"));
    }
}
