/*
 * Robolectric tests of the episode screen, run against real AudioService and AudioCacheService
 * objects. Setup starts a local HTTP server whose response can be stalled after its first chunk,
 * registers 90-second media info for both episode URIs, installs a two-episode playlist and routes
 * bind intents to the two service binders. open launches the screen with a track index, then pump
 * runs the main looper and hands each service the screen started to its instance, repeating until
 * nothing new is queued. await polls a condition, pumping in between, until it holds or ten
 * seconds pass. The tests cover display, menus, playback, seeking, downloading, cancelling and
 * error paths.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screen, opened as the podcast screen opens it (TRACK_INDEX on the current playlist),
 * bound to real AudioService and AudioCacheService instances; started services are delivered to
 * them, and downloads come from an in-process server.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Shared by every test, so setUp and tearDown must reset the static playlist and the server
     * between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** While set, the server holds a transfer after its first chunk. */
    private volatile boolean hold;
    private String uri0, uri1;
    private AudioService audio;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode> controller;
    /**
     * Set by open; text and visible read views from it, so they may only be called after open.
     */
    private Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode episode;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the episode
        // URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] chunk = new byte[8192];
            // The second episode's server answers with a page instead of audio
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().equals("/ep1.mp3") ? "text/html" : "audio/mpeg");
            // The declared length is 8 chunks of 8192 bytes, 65536 bytes, which matches what the
            // loop below writes.
            exchange.sendResponseHeaders(200, chunk.length * 8L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 8; i++) {
                    out.write(chunk);
                    out.flush();
                    // While hold is set, the handler parks after each flushed chunk, so a download
                    // stays in progress after the first 8192 bytes.
                    while (hold) {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        uri0 = base + "ep0.mp3";
        uri1 = base + "ep1.mp3";
        for (String u : new String[]{uri0, uri1}) {
            // The shadow player needs media info for each data source before it can prepare it;
            // 90000 ms matches the 90-second duration of the first item.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(u)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("podcast", "Podcast");
        expander.items.add(item(uri0, "Episode one", "About one", "Mon, 02 Jan 2006 15:04:05 GMT", 90));
        // The second episode has no description, date or duration, which drives the fallback
        // display in the tests that open index 1.
        expander.items.add(item(uri1, "Episode two", null, null, 0));
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(expander.build());
        // The services are created directly rather than started, so their onStartCommand runs only
        // when pump delivers an intent.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication sa = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // Binding with either the start or the play action returns the real AudioService binder,
        // so the screen talks to the same instance the test inspects.
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audioName, audio.onBind(null));
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audioName, audio.onBind(null));
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Releasing hold lets a parked handler thread finish before the server stops.
        hold = false;
        server.stop(0);
        // The current playlist is static, so clearing it keeps one test's playlist from reaching
        // the next.
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(null);
    }

    private static AudioItem item(String uri, String title, String description, String date, int duration) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = title;
        b.description = description;
        b.type = AudioItem.ItemType.FILE;
        AudioItem item = b.build();
        // date and duration are set on the built item instead of on the builder.
        item.date = date;
        item.duration = duration;
        return item;
    }

    /** Opens the screen as the podcast screen's row does. */
    private void open(int trackIndex) {
        Intent intent = new Intent(app, Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class).putExtra("TRACK_INDEX", trackIndex);
        // setup drives the activity through create, start and resume; the pump after it delivers
        // any service the screen started along the way.
        controller = Robolectric.buildActivity(Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class, intent).setup();
        episode = controller.get();
        pump();
    }

    /** Delivers the services the screen started to their instances and runs the main looper. */
    private void pump() {
        ShadowApplication sa = shadowOf(app);
        boolean more = true;
        // Handling one started service can post work or start others, so the loop idles and drains
        // again until a full pass finds nothing queued.
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent i; (i = sa.getNextStartedService()) != null; more = true) {
                String c = i.getComponent().getClassName();
                if (c.equals(AudioService.class.getName())) {
                    audio.onStartCommand(i, 0, 1);
                } else if (c.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(i, 0, 1);
                } else if (c.equals(FileDownloader.class.getName())) {
                    // One FileDownloader instance takes every command until it stops itself; a
                    // later download then gets a fresh instance.
                    if (downloader == null) {
                        downloader = Robolectric.buildService(FileDownloader.class).create();
                    }
                    downloader.withIntent(i).startCommand(0, 1);
                    if (shadowOf(downloader.get()).isStoppedBySelf()) {
                        downloader.destroy(); // as the platform does after stopSelf()
                        downloader = null;
                    }
                }
            }
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10000 ms; the failure message shows the first episode's
        // cache state and the status text to help diagnose a timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out: " + cache.getState(uri0) + " " + text(R.id.status_text), System.currentTimeMillis() < end);
            pump();
        }
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheEpisodeWithUpToThePodcast() {
        open(0);
        assertEquals("Episode one", text(R.id.title_text));
        // Index 0 of a two-item playlist shows as "1 of 2".
        assertEquals("1 of 2", text(R.id.track_text));
        assertTrue(visible(R.id.date_text) && text(R.id.date_text).length() > 0);
        // The first item's duration of 90 seconds is shown as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals("About one", text(R.id.description_text));
        // Up navigation must start the podcast screen and finish this one.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertEquals(Podcast_1578265335_1c4e2b838d_6a067f15d4.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void anotherEpisodeWithoutDescriptionReplacesTheShownOne() {
        open(0);
        // newIntent reuses the running screen, which must replace the shown episode; the date view
        // hides because the second item has no date.
        controller.newIntent(new Intent(app, Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Episode two", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals(app.getString(R.string.no_description), text(R.id.description_text));
        assertFalse(visible(R.id.date_text));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() throws Exception {
        open(0);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        controller.newIntent(new Intent(app, Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Episode two", text(R.id.title_text));
        // With the first episode playing, going to the current track must return the screen from
        // the second episode to it.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Episode one", text(R.id.title_text));
    }

    @Test
    public void playFollowPositionAndPause() throws Exception {
        open(0);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The episode is not downloaded, so playing it streams.
        assertEquals("Streaming", text(R.id.status_text));
        // Advancing the looper clock by five seconds lets the position updates run; progress is at
        // least 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 4000);
        assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertTrue(visible(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
        // The cache's state follows the player: streaming again, then stopped (no status shown)
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        pump();
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void contextMenuStreamsRewindsAndStops() throws Exception {
        open(0);
        // The three context item ids are passed straight to onContextItemSelected without opening
        // a menu, and the player's state is checked after each.
        episode.onContextItemSelected(new RoboMenuItem(14));
        await(() -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        episode.onContextItemSelected(new RoboMenuItem(18));
        pump();
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        episode.onContextItemSelected(new RoboMenuItem(17));
        pump();
        assertTrue(audio.isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open(0);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true mimics a drag to 30000 ms without touch
        // events.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        // Seeking must also store the new position in the cache service.
        assertEquals(30000, cache.getProgress(uri0));
    }

    @Test
    public void downloadsThenDeletesTheEpisode() throws Exception {
        open(0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        await(() -> cache.isCached(uri0));
        File file = new File(cache.getFilePath(uri0));
        assertTrue(file.length() > 0);
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(visible(R.id.download_progress));
        // Once the file is cached, the toolbar must offer delete.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        // Deleting is done once the file is gone and the status shows the deleted string.
        await(() -> !file.exists() && text(R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(cache.isCached(uri0));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // hold is set before the download starts, so the transfer stalls after its first chunk and
        // the download is still running when cancel is pressed.
        hold = true;
        open(0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        await(() -> visible(R.id.download_progress));
        assertTrue(text(R.id.status_text).startsWith("Downloading"));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
        await(() -> cache.getState(uri0) == CacheItem.CacheState.CANCELLED);
        // Releasing the server afterwards lets the stalled response finish so the handler thread
        // exits.
        hold = false;
        pump();
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(visible(R.id.download_progress));
        assertFalse(cache.isCached(uri0));
    }

    @Test
    public void aDownloadErrorShowsItsReason() throws Exception {
        // The server sends text/html for the second episode, so its download must end in the error
        // state with the content-type reason.
        open(1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        await(() -> cache.getState(uri1) == CacheItem.CacheState.ERROR);
        pump();
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(R.id.status_text));
    }

    @Test
    public void sharesTheListeningToText() {
        open(1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string filled with the title, a space and the URI.
        assertEquals(app.getString(R.string.listening_to, "Episode two " + uri1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensThePreferences() {
        open(0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlaylistGotoCurrentTrackSaysSo() {
        // The playlist is cleared before open, so the screen has no episode to show.
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(null);
        open(0);
        assertEquals("", text(R.id.title_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIndexOutOfRangeShowsNothing() {
        // Index 5 is past the two-item playlist; nothing is shown and play must start no service.
        open(5);
        assertEquals("", text(R.id.title_text));
        episode.findViewById(R.id.play).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadModeWithoutStorageSaysSo() {
        // DOWNLOAD play mode with unmounted external storage must show a toast and leave the cache
        // state at NONE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open(0);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache.getState(uri0));
    }
}
