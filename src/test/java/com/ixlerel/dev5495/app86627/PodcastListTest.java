/*
 * Drives the podcast screen end to end under Robolectric. It opens the screen from the launcher's
 * drawer with its bound services stubbed in. It then runs the playlist manager by hand on each
 * service intent the screen started, idling the main looper after each one so broadcasts reach the
 * screen. Tests compare the manager's action sequence (LOAD, EXPAND, SAVE), the rows shown, and
 * the saved JSON against titles and enclosure URLs scraped from the served feed. openFromLauncher
 * must run before runManager, because the manager only runs on intents already queued; close()
 * releases every controller recorded along the way.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The podcast screen as the app reaches it: from the launcher's drawer, its list kept by the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * runManager compares each started intent's component class name with this, so intents for
     * other services are skipped.
     */
    private static final String MANAGER = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The playlist file the manager saves in the app's files directory; tests read it back, edit
     * it and re-date it to simulate older saves.
     */
    private final File json = new File(app.getFilesDir(), "Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json");

    /**
     * Set by createBoundServices to the created cache service, so a test can set an episode's
     * cache state that the screen later reads through its binding.
     */
    private AudioCacheService cache;
    /**
     * Every controller a test starts is recorded here and in services, so close() can end each
     * one's lifecycle.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** LocalBroadcastManager outlives a test: what this one registered is unregistered as the app does it. */
    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order, so each activity's own teardown
        // unregisters what it registered.
        for (ActivityController<?> c : activities) {
            c.pause().stop().destroy();
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
    }

    /** Starts the launcher screen, taps the podcast screen's drawer row and starts what it starts. */
    private ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> openFromLauncher() throws Exception {
        // Binders must be registered before any screen starts, so that bindService calls made
        // during the screens' setup find them.
        createBoundServices();
        // The launcher activity's class comes from the package's launch intent, so the test
        // follows whichever screen the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activities.add(c);
        Activity home = c.get();
        RecyclerView drawer = home.findViewById(R.id.drawer_list);
        // The drawer row is the screen's index in activity_000_classes, so the test relies on the
        // drawer listing rows in that order; a missing name gives -1, no view holder, and a
        // NullPointerException on the click.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Podcast_1578265335_1c4e2b838d_6a067f15d4");
        drawer.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The podcast screen is built from the intent the click actually started, so it gets
        // whatever extras the drawer put on it.
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> podcast = Robolectric.buildActivity(
                Podcast_1578265335_1c4e2b838d_6a067f15d4.class, shadowOf(app).getNextStartedActivity()).setup();
        activities.add(podcast);
        return podcast;
    }

    /** The host's part: the system creates each bound service and hands its binder to the screen. */
    private void createBoundServices() {
        // Both services are only created, not started; onBind(null) below yields the binder each
        // hands to a binding client.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class).create();
        services.addAll(Arrays.asList(audio, cacheService));
        cache = cacheService.get();
        // Each binder is registered for an intent with the action and class the screen binds with,
        // paired with the service's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.ixlerel.dev5495.app86627.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.START",
                null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the playlist manager, as its worker thread would, on each intent the app started it with; returns their actions. */
    private List<String> runManager(Class<? extends Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager> manager) {
        List<String> actions = new ArrayList<>();
        // Each poll removes the intent from the queue, so intents for other services are
        // discarded; the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(MANAGER)) {
                actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                Robolectric.buildService(manager, i).create().get().onHandleIntent(i);
            }
            // Idling delivers the manager's broadcasts to the screen; intents the screen starts in
            // reaction, such as EXPAND after LOAD, join the queue and are handled within this same
            // call.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private List<String> runManager() {
        return runManager(Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class);
    }

    /**
     * Reads the textId view of each attached child of the recycler in child order; only rows that
     * have been laid out are counted.
     */
    private static List<String> rows(Activity a, int textId) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Leaves the screen, which saves its list through the manager. */
    private void leave(ActivityController<?> c) {
        // Stopping without destroying keeps the controller usable for restart(); stopping must
        // start exactly one manager intent, SAVE.
        c.pause().stop();
        assertEquals(Arrays.asList("SAVE"), runManager());
    }

    /**
     * Downloads the feed at podcast_feed_url and returns group 1 of each regex match in order; the
     * "\\A" delimiter makes the Scanner return the whole stream as one token.
     */
    private static List<String> servedFeed(String regex) throws Exception {
        List<String> found = new ArrayList<>();
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.podcast_feed_url)).openStream()) {
            Matcher m = Pattern.compile(regex).matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            while (m.find()) {
                found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    public void openFromLauncherExpandsSavesAndListsEveryEpisode() throws Exception {
        Podcast_1578265335_1c4e2b838d_6a067f15d4 a = openFromLauncher().get();
        // With no saved list yet, the load is followed by a fetch of the feed.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        List<String> titles = servedFeed("<item>\\s*<title>([^<]*)");
        // At least three episodes are needed because later tests use row 1 and expect three rows.
        assertTrue(titles.size() >= 3);
        assertEquals(titles, rows(a, android.R.id.text1));
        // The saved file is read back through the app's own loader, and its item URIs must equal
        // the feed's enclosure URLs in the same order.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, json.getName());
        List<String> saved = new ArrayList<>();
        for (AudioItem item : new Playlist(loader, app).items) {
            saved.add(item.uri);
        }
        assertEquals(servedFeed("<enclosure url=\"([^\"]*)"), saved);
    }

    @Test
    public void comingBackWithinADayLoadsTheJsonWithoutFetching() throws Exception {
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> c = openFromLauncher();
        runManager();
        leave(c);
        // Reopened soon after the save, the manager runs LOAD and SAVE with no EXPAND, yet the
        // rows still match the feed.
        c.restart().resume();
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(servedFeed("<item>\\s*<title>([^<]*)"), rows(c.get(), android.R.id.text1));
    }

    @Test
    public void refreshFetchesTheFeedAgainAndShowsItsNewEpisode() throws Exception {
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> c = openFromLauncher();
        runManager();
        leave(c);
        // The list was saved before the feed's newest episode came out.
        JSONObject o = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        // The first saved item is taken to be the feed's newest episode.
        String newest = o.getJSONArray("items").getJSONObject(0).getString("title");
        // Rewriting the file also refreshes its modification time, so reopening loads it without
        // fetching and the newest title stays missing.
        o.getJSONArray("items").remove(0);
        try (FileOutputStream out = new FileOutputStream(json)) {
            out.write(o.toString().getBytes("UTF-8"));
        }
        c.restart().resume();
        runManager();
        assertFalse(rows(c.get(), android.R.id.text1).contains(newest));
        ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Only the refresh menu action fetches again; the newest title then returns to the top
        // row.
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertEquals(newest, rows(c.get(), android.R.id.text1).get(0));
    }

    /** The manager with the feed entry pointing at a port where no server listens. */
    static class ServerDownManager extends Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager {
        /**
         * Static because runManager builds the instance from the class, which leaves no instance
         * to set a field on; getResources answers the track_files array with a one-URL feed on
         * this port and passes other ids through.
         */
        static int port;

        @Override
        public Resources getResources() {
            final Resources r = super.getResources();
            // The wrapper reuses the original's assets, display metrics and configuration, so
            // every other lookup behaves as before.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_files
                            ? new String[]{"http://127.0.0.1:" + port + "/feed.xml"} : r.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void serverDownEndsInErrorExpandingAndStopsTheRefreshProgress() throws Exception {
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> c = openFromLauncher();
        runManager();
        // Port 0 lets the system pick a free port; the socket closes at once, so the manager's
        // fetch finds no listener there.
        try (ServerSocket s = new ServerSocket(0)) {
            ServerDownManager.port = s.getLocalPort();
        }
        Toolbar toolbar = c.get().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Tapping refresh expands the item's action view; the test later checks that it collapses
        // once the fetch fails.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), runManager(ServerDownManager.class));
        // The failed fetch leaves ERROR_EXPANDING as the status, and the three rows from the first
        // fetch stay on screen.
        assertEquals(PlaylistState.ERROR_EXPANDING, Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.readStatus(c.get()));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(c.get(), android.R.id.text1).size());
    }

    @Test
    public void refreshCancelledBeforeItRunsEndsCancelled() throws Exception {
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> c = openFromLauncher();
        runManager();
        ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The EXPAND intent is taken off the queue by hand instead of through runManager, so a
        // cancel can reach the same manager instance first.
        Intent expand = shadowOf(app).getNextStartedService();
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager manager = Robolectric.buildService(
                Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class, expand).create().get();
        // CANCEL arrives through onStartCommand with start id 2 before the queued EXPAND is
        // handled, and the handled expand must then report CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.action.CANCEL"), 0, 2);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.readStatus(c.get()));
    }

    @Test
    public void episodeRowTapOpensTheEpisodeScreen() throws Exception {
        Podcast_1578265335_1c4e2b838d_6a067f15d4 a = openFromLauncher().get();
        runManager();
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Tapping the second row starts the episode screen with its position 1 as TRACK_INDEX, and
        // the manager's static current playlist has the feed's second enclosure at that index.
        Intent episode = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals(servedFeed("<enclosure url=\"([^\"]*)").get(1),
                Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist().getItemUri(1));
    }

    @Test
    public void rowsShowTheCacheStateOfTheBoundCache() throws Exception {
        Podcast_1578265335_1c4e2b838d_6a067f15d4 a = openFromLauncher().get();
        // The state is set on the bound cache service before the manager runs, so row 1's detail
        // text ends with the QUEUED label and row 0's does not.
        cache.setState(servedFeed("<enclosure url=\"([^\"]*)").get(1), CacheItem.CacheState.QUEUED);
        runManager();
        List<String> details = rows(a, android.R.id.text2);
        assertTrue(details.get(1), details.get(1).endsWith(CacheItem.CacheState.QUEUED.getLabel(a).toString()));
        assertFalse(details.get(0).endsWith(CacheItem.CacheState.QUEUED.getLabel(a).toString()));
    }

    @Test
    public void loaderReportsNotFoundAndThenStale() throws Exception {
        final List<String> statuses = new ArrayList<>();
        BroadcastReceiver notLoaded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the STATUS extra of every not-loaded broadcast in arrival order.
                statuses.add(intent.getStringExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // LocalBroadcastManager requires every category of a broadcast to be in the filter, so
        // broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(notLoaded, filter);
        ActivityController<Podcast_1578265335_1c4e2b838d_6a067f15d4> c = openFromLauncher();
        runManager();
        leave(c);
        // Backdating the file by 25 hours, past a day, makes it stale: the manager reports STALE
        // and fetches again, after the first open's NOT_FOUND when no file existed.
        assertTrue(json.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        c.restart().resume();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        // Unregistered here because close() ends only the controllers, not receivers the test
        // itself registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(notLoaded);
        assertEquals(Arrays.asList("NOT_FOUND", "STALE"), statuses);
    }
}
