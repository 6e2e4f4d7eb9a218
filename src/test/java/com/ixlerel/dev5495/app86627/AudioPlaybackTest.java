/*
 * Exercises playback through the podcast screen, the episode screen, preferences, the soundboard
 * service and the audio service's repeat logic, all on ShadowMediaPlayer with 60-second media
 * registered for three episode URLs. There is one audio service instance, built here. run() passes
 * every start meant for it straight to onStartCommand, builds a fresh playlist-manager service for
 * each start of that class, ignores other components and then idles the main looper. The recorder
 * collects state, error and position broadcasts in arrival order, and lastState reads the newest
 * state from that list. Every activity built through start is kept in controllers so tearDown can
 * end it.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/** Playback from the podcast screen, the soundboard service and the repeat rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Common prefix of the app's actions, extras and preference names.
     */
    static final String P = "com.ixlerel.dev5495.app86627.";
    static final String NAME = "Podcast_1578265335_1c4e2b838d_6a067f15d4";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener adds each new player's shadow in creation order, so the last element is
     * the newest player.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();
    AudioService audio;
    Podcast_1578265335_1c4e2b838d_6a067f15d4 screen;
    final List<ActivityController<?>> controllers = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counts the list adapter's onChanged calls once awaitList has registered the observer.
     */
    int listChanges;

    static String url(int i) {
        // Used only as playlist URIs and as keys for registered media info. i runs from 1 to 3, so
        // list position p holds url(p + 1).
        return "http://127.0.0.1:8765/episodes/episode" + i + ".mp3";
    }

    @Before
    public void setUp() {
        for (int i = 1; i <= 3; i++) {
            // MediaInfo takes a duration and a preparation delay: 60000 ms long and prepared at
            // once. finishTrack depends on that duration.
            ShadowMediaPlayer.addMediaInfo(toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Registered before any screen or service is built, so every player they create is
        // recorded.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The broadcast manager outlives a test: the screen's receivers and ours are taken off it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // The cache map is static, so it would otherwise carry edits such as
        // cachedEpisodePlaysItsDownloadedFile's into the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** The playlist manager's saved JSON: three episodes on the stand-in server, none chosen yet. */
    void savePlaylist() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            items.put(new JSONObject().put("uri", url(i)).put("title", "Episode " + i).put("type", "FILE"));
        }
        try (FileOutputStream out = app.openFileOutput(NAME + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("id", P + NAME + "_Episode").put("items", items)
                    .toString().getBytes("UTF-8"));
        }
    }

    /** Opens the podcast screen on the saved playlist of three episodes, bound to its services. */
    void open() throws Exception {
        open(null);
    }

    /**
     * The playlist file is written first. Both services are created and their binders registered
     * before the activity is set up, so its bindService calls connect to these instances.
     */
    void open(Intent intent) throws Exception {
        savePlaylist();
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication sa = shadowOf(app);
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        sa.setComponentNameAndServiceForBindServiceForIntent(cacheStart, new ComponentName(app, AudioCacheService.class),
                cache.onBind(cacheStart));
        screen = start(Podcast_1578265335_1c4e2b838d_6a067f15d4.class, intent);
        awaitList();
    }

    void awaitList() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tries up to 100 times with 100 ms sleeps, about 10 s, running started services each
        // round because the list is filled through them. The assertion fails if three items have
        // still not arrived.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            run();
            Thread.sleep(100);
        }
        assertEquals(3, list.getAdapter().getItemCount());
        // Registered only after the list has loaded, so listChanges counts later refreshes only.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listChanges++;
            }
        });
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Runs the services the app started: the audio service and the playlist manager. */
    void run() {
        // Every start goes to the same audio service with start id 1. Each playlist-manager start
        // gets a new instance that is created and started once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (c.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            } else if (c.equals(Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class, i).create().startCommand(0, 1);
            }
        }
        // One idle after the drain delivers whatever the started commands posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Throws if the row has no laid-out view holder.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    static MenuItem item(ContextMenu menu, Context c, int titleRes) {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null", so an entry without a title never
            // matches and causes no exception.
            if (c.getString(titleRes).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void click(int id) {
        // run() follows the click, so starts the button made reach the audio service before the
        // caller asserts.
        screen.findViewById(id).performClick();
        run();
    }

    String lastState() {
        // Searches newest first, so position or error broadcasts after the last state change are
        // skipped. Returns null when no state broadcast has been recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("STATE_CHANGED")) {
                return broadcasts.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void rowMenuStreamPlaysTheEpisodeAndTheListShowsItPlaying() throws Exception {
        open();
        // Row 1 holds url(2), so the newest player's data source must be that URL.
        screen.onContextItemSelected(item(rowMenu(1), screen, R.string.audio_context_menu_stream));
        run();
        assertEquals(toDataSource(url(2)), players.get(players.size() - 1).getDataSource());
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Playing", lastState());
        assertTrue(rowText(1).contains("Streaming"));
        assertEquals("Episode 2", shadowOf(audio).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(item(rowMenu(1), screen, R.string.audio_context_menu_pause));
        // Advancing the looper by 2 s moves the player's position past 1000 ms. The next
        // assertions expect a position update for url(2) to be the last broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(url(2), position.getStringExtra(P + "extra.FILE"));
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);
        // Another episode: the first one's row and menu show it stopped, then Stop stops the second
        screen.onContextItemSelected(item(rowMenu(2), screen, R.string.audio_context_menu_stream));
        run();
        assertTrue(rowText(1).contains("Stopped") && rowText(2).contains("Streaming"));
        assertNotNull(item(rowMenu(1), screen, R.string.audio_context_menu_stream));
        click(R.id.stop);
        assertTrue(rowText(2).contains("Stopped"));
    }

    String rowText(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void cachedEpisodePlaysItsDownloadedFile() throws Exception {
        open();
        // The static map for audio_cache.dat is edited directly, so url(1) counts as completed
        // with an empty file and no download.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.getDirectory(), "episode1.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(url(1), file.getPath());
        map.setCompleted(url(1), true);
        // The local file needs its own media info before the player may use it as a source.
        ShadowMediaPlayer.addMediaInfo(toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen.onContextItemSelected(item(rowMenu(0), screen, R.string.audio_context_menu_play));
        run();
        assertEquals(toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
        assertTrue(audio.isPlaying() && audio.isPlayingFile());
    }

    @Test
    public void pausedEpisodeBlinksItsCurrentTime() throws Exception {
        open();
        click(R.id.play);
        click(R.id.pause);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the row records an activity start on the screen. That intent is used to build
        // the episode screen.
        Activity episode = start(Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class, shadowOf(screen).getNextStartedActivity());
        run();
        View time = episode.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // Checks that the time view's visibility differs after 500 ms and is the same again after
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItThenPlays() throws Exception {
        savePlaylist();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The id matches the one in the saved playlist file, so the service has to load that file
        // before it plays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + NAME + "_Episode", null);
        Podcast_1578265335_1c4e2b838d_6a067f15d4.buildPlayIntentPending(app, expander.build(), 1, "Episode 2", 1).send();
        run();
        // Waits up to about 10 s for the load through the playlist manager to finish and playback
        // to begin.
        for (int i = 0; i < 100 && !audio.isPlaying(); i++) {
            run();
            Thread.sleep(100);
        }
        assertEquals(3, audio.getPlaylist().size());
        assertEquals(1, audio.currentIndex);
        assertEquals("Episode 2", audio.getNowPlayingText());
    }

    @Test
    public void controlsPauseStopNextAndPreviousAndTheScreenFollows() throws Exception {
        open();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentIndex);
        // A snapshot taken before the pause, so the check below proves the pause caused at least
        // one list refresh.
        int changes = listChanges;
        click(R.id.pause);
        assertEquals("Paused", lastState());
        assertTrue(listChanges > changes);
        ContextMenu menu = rowMenu(0);
        assertNull(item(menu, screen, R.string.audio_context_menu_pause));
        assertNotNull(item(menu, screen, R.string.audio_context_menu_stop));
        click(R.id.next);
        assertEquals(1, audio.currentIndex);
        assertTrue(audio.isPlaying());
        assertEquals(toDataSource(url(2)), players.get(players.size() - 1).getDataSource());
        click(R.id.prev);
        assertEquals(0, audio.currentIndex);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertEquals("Stopped", lastState());
        assertTrue(audio.isStopped());
        assertNull(item(rowMenu(0), screen, R.string.audio_context_menu_stop));
    }

    @Test
    public void repeatItemsSetAndStoreTheModeAndMenuStopStops() throws Exception {
        open();
        click(R.id.play);
        // ids and modes are paired by index: each menu item must set the matching mode and store
        // its name.
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(screen).clickMenuItem(ids[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            // Each mode is kept in the preferences file named P + "SoundBoardActivity" under
            // REPEAT_MODE.
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }
        // The repeat indicator steps on from the mode in force.
        for (Playlist.RepeatMode mode : modes) {
            // The mode starts at OFF from the last menu click, so three clicks give ONE_TRACK,
            // ALL_TRACKS and then OFF: one full turn of the cycle.
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // AutoPlayTrack 1 makes the screen start playing index 1 without any click.
        open(new Intent(app, Podcast_1578265335_1c4e2b838d_6a067f15d4.class).putExtra("AutoPlayTrack", 1));
        run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentIndex);
        click(R.id.stop);
        ActivityController<?> c = controllers.get(controllers.size() - 1);
        // The recreated activity keeps the same intent with its AutoPlayTrack extra. The final
        // check expects the service to stay stopped, so the track must not start again.
        c.recreate();
        screen = (Podcast_1578265335_1c4e2b838d_6a067f15d4) c.get();
        awaitList();
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void preferencesScreenStoresThePlayMode() throws Exception {
        open();
        // STREAM is the mode before any preference has been stored.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ListPreference mode = (ListPreference) prefs.findPreference("play_mode");
        // Index 1 is the "Download first" entry, which getPlayMode reads back as DOWNLOAD.
        mode.setValueIndex(1);
        assertEquals("Download first", String.valueOf(mode.getEntry()));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }

    @Test
    public void failedPrepareSendsErrorAndTheScreenShowsIt() throws Exception {
        // A preparation delay of -1 keeps the player preparing, so the service stays in Preparing
        // until the error listener is invoked.
        ShadowMediaPlayer.addMediaInfo(toDataSource(url(3)), new ShadowMediaPlayer.MediaInfo(60000, -1));
        open();
        screen.onContextItemSelected(item(rowMenu(2), screen, R.string.audio_context_menu_stream));
        run();
        assertEquals(AudioService.PlaybackState.Preparing, audio.getState());
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        run();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
        // The screen puts the broadcast's error message in the track title view.
        assertEquals(message, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(audio.isStopped());
        // A pause from the screen while stopped reports the Stopped state again.
        broadcasts.clear();
        click(R.id.pause);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void soundboardPlaysRestartsPausesAndOpensUrls() {
        SoundboardService sb = Robolectric.buildService(SoundboardService.class).create().get();
        sb.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 1);
        // A pause before anything has played produces no broadcast.
        assertTrue(broadcasts.isEmpty());
        Intent play = new Intent(P + "soundboard.action.PLAY", Uri.parse(url(1)), app, SoundboardService.class);
        sb.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sb.isPlaying() && sb.audioFocus == AudioService.FocusState.Gained);
        assertEquals(toDataSource(url(1)), players.get(0).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds on the shadow clock put the position at 5000 ms or more.
        assertTrue(sb.getCurrentPosition() >= 5000);
        // A second PLAY with the same URI starts again from the beginning, so the position drops
        // below 1000 ms.
        sb.onStartCommand(play, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sb.isPlaying() && sb.getCurrentPosition() < 1000);
        sb.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 4);
        assertTrue(sb.isPaused());
        sb.onStartCommand(play, 0, 5);
        assertTrue(sb.isPlaying());
        // Sent through the application context, not the local manager, where the soundboard's
        // noisy-audio receiver has to pick it up and pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sb.isPaused());
        sb.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("http://127.0.0.1:8765/web/page1.html")), 0, 6);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/web/page1.html", view.getDataString());
        sb.onStartCommand(new Intent(P + "soundboard.action.STOP"), 0, 7);
        // Stop also releases audio focus.
        assertTrue(sb.isStopped() && sb.audioFocus == AudioService.FocusState.Released);
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
        for (int i = 1; i <= 2; i++) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = url(i);
            expander.items.add(b.build());
        }
        Playlist list = expander.build();
        audio.setPlaylist(list);
        // Playback starts at index 1, the second of the two items.
        audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 1. ALL_TRACKS wraps from the last index to 0. OFF then moves
        // from 0 to 1, and ending the last track with OFF stops playback.
        finishTrack();
        assertEquals(1, audio.currentIndex);
        assertTrue(audio.isPlaying());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(0, audio.currentIndex);
        assertTrue(audio.isPlaying());
        list.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals(1, audio.currentIndex);
        finishTrack();
        assertTrue(audio.isStopped());
    }

    void finishTrack() {
        // 61 s is longer than the registered 60000 ms duration, so each call completes the current
        // track once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }
}
