/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar,
 * download status and the options and context menus that act on that episode. Playback goes
 * through a bound AudioService and downloads through a bound, also started, AudioCacheService,
 * while three local broadcast receivers carry their state changes back into the views. onStart
 * binds both services and registers the receivers, and onStop saves the cache, unbinds and
 * unregisters them, so service fields may be null between those calls or before a connection
 * arrives. showTrack is the single place that sets trackIndex, and most helpers compare trackIndex
 * against the service's playlist and current index to decide whether the shown episode is the one
 * being played.
 */
package com.ixlerel.dev5495.app86627;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode extends AndromoActivity {
    /**
     * Ids for the context menu items that onCreateContextMenu adds at run time and
     * onContextItemSelected dispatches on; each must differ from the others and from the resource
     * ids that the options menu uses.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ONLY = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP_ONLY = 17;
    private static final int MENU_REWIND_ONLY = 18;
    private static final int MENU_DELETE_ONLY = 19;

    /**
     * Key under which onSaveInstanceState stores trackIndex; EXTRA_TRACK_INDEX is the key read
     * from the launching or new intent.
     */
    private static final String ARG_TRACK_INDEX = "Track";
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Position of this activity's class name in the activity class array, found once in onCreate;
     * it stays -1 when no entry matches.
     */
    int classIndex = -1;
    /**
     * Index into playlist of the episode on screen; -1 until showTrack accepts an index that the
     * playlist has an item for.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart, so a preference
     * change takes effect the next time the activity becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Options menu items kept from onCreateOptionsMenu so the update helpers can change their
     * visibility; they are null until the menu is created, which is why every use checks for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareItem = true;

    /**
     * Toggled by the blink runnable on each tick to alternate the current time text between
     * visible and invisible while playback is paused.
     */
    private boolean statusVisible;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null. The other two receivers follow the same
     * rule.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioServiceReceiver audioReceiver;
    /**
     * audioStarted is set before bindService so a second onStart does not bind again before
     * onServiceConnected sets audioBound; onStop clears both together.
     */
    private boolean audioBound;
    private boolean audioStarted;
    private AudioService audioService;
    /**
     * Static switch that gates the download items in both menus; while false, onPrepareOptionsMenu
     * hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pairing as for the audio service: cacheStarted guards the bind request, and cacheBound
     * is set once the connection is made.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Play and pause controls found lazily; updateButtons shows exactly one of them and points
     * buttonsView's click listener at the matching action.
     */
    private ImageButton playButton;
    private View buttonsView;

    private ImageButton pauseButton;
    /**
     * Tint for the controls and labels; applyColors replaces it from the toolbar theme or the
     * swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView statusText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;

    /**
     * Shared listener instances, so updateButtons can swap them on buttonsView without allocating
     * new ones.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is reported as reachable according to the shared ThemeChecker's answer
        // for the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities in this app's array; onCreate also searches the same array
        // to set classIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578265335_1c4e2b838d_6a067f15d4_activity_title);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the episode layout, which holds the views looked
        // up by id throughout this class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any findViewById, since the base class sets the content view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1578265335_1c4e2b838d_6a067f15d4_activity_title);

        // The control bar is inflated from a stub; with NO_ID the inflated root keeps whatever id
        // its own layout gives it, and the stub is hidden if inflation yields nothing.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View overlayView = viewStub.inflate();
            if (overlayView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is registered for a context menu, so a long press on play, pause or the
        // button area opens the same episode menu built in onCreateContextMenu.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (null == buttonsView) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Each array entry is a class name relative to the package; prefixing the package name
        // plus a dot and comparing with this activity's full name finds its position, and the
        // labelled break leaves both loops on the first match.
        if (classIndex == -1) {
            // find the position of this activity in the class name arrays
            int[] arrayIds = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int arrayId : arrayIds) {
                String[] list = getResources().getStringArray(arrayId);
                String packageName = getPackageName() + ".";
                for (int i = 0, n = list.length; i < n; i++) {
                    if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4".equals(packageName + list[i])) {
                        index = i;
                        break search;
                    }
                }
            }
            classIndex = index;
        }

        // The restored index is kept even when playlist is still null here; onStart loads the
        // playlist and shows that index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(ARG_TRACK_INDEX);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Only used when a playlist exists but no index has been restored; the intent's index is
        // then shown against the playlist manager's current list.
        if (playlist != null && trackIndex == -1) {
            // get intent extras
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // check preexisting playlist
                playlist = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Fill in the ADS!
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set music stream so can adjust volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing WHITE makes applyColors take the accent from the toolbar theme rather than from
        // a swatch.
        applyColors(android.graphics.Color.WHITE);
    }

    /**
     * Sets accentColor and tints the play and pause icons and the five text labels with it; each
     * view is skipped if it is missing from the layout.
     */
    private void applyColors(int swatchAccentColor) {

        // -1 means: take the color from the toolbar theme
        if (Color.WHITE == swatchAccentColor) {
            final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.loadTheme(this, resId));
            }
        } else {
            accentColor = swatchAccentColor;
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its colours with the accent.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }
        final TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(accentColor);
        }
        final TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
        final TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(accentColor);
        }
        final TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(accentColor);
        }
    }

    /**
     * Dominant swatch colour last applied to the control bar and episode header backgrounds.
     */
    private int toolbarColor;

    /**
     * Called with colours from the toolbar image; a WHITE dominant colour leaves the backgrounds
     * unchanged, while the accent is always passed on, so a WHITE accent falls back to the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchDominantColor, int swatchAccentColor) {

        if (Color.WHITE != swatchDominantColor) {
            toolbarColor = swatchDominantColor;

            final LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }

            final LinearLayout episode_header = (LinearLayout) findViewById(R.id.episode_header);
            if (episode_header != null) {
                episode_header.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchAccentColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // restore current podcast playlist
        if (playlist == null) {
            playlist = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or already shown index takes precedence over the intent's index; an
            // intent index of -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // this will create service if not already running and bind the service
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value the STATE_CHANGED handler checks for and that this
            // class assigns to audioService.playerType.
            intent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. When it is already bound, the two cache files are reselected and merged directly,
        // the same calls the connection callback makes.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat");
        }
        // All three receivers use LocalBroadcastManager, so they only get broadcasts sent within
        // this app's process.
        if (null == audioReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (null == cacheReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Without a bound audio service this only re-fetches the seek bar; the full refresh
        // happens again in onServiceConnected.
        refreshSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // check if different playlist
            Playlist newPlaylist = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveIfChangedOrStart(this, cacheService);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling of the back key.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fill in the ADS!
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current track index so we can show it again in
        // a future instance of the activity.
        outState.putInt(ARG_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean samePlaylist = false;
            int currentIndex = -1;
            // Go-to-current is shown only when the service plays this same playlist, it has a
            // current index, and that index is not the one on screen; for example with current 4
            // and trackIndex 2 it is visible.
            if (playlist != null && audioService != null) {
                // playlist exists and service bound
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // An episode counts as downloadable only if its item allows downloads and its URI is not
        // yet cached; download needs canDownload as well, cancel needs a QUEUED or DOWNLOADING
        // state, and delete needs a cached downloadable item.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (item != null) {
                downloadable = item.isDownloadable();
                downloadable = downloadable && !cacheService.isCached(fromUri);
            }
            if (downloadItem != null) {
                // not visible if already downloaded
                downloadItem.setVisible(downloadable && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                // STOP is sent as a start command to the audio service rather than called on the
                // binder.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind: {
                // Rewinding seeks the service to 0, zeroes the saved progress of the playlist's
                // current item, and resets the seek bar only when the shown track is the one
                // playing.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // With the cache service bound the download is requested directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the service to do it.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            // Builds the shared text as title, an optional parenthesised part and the URI. For an
            // item with album A, artist B and a parseable date the result is "Title (A, B, date)
            // uri"; with only a date it is "Title (date) uri". An unparseable date is left out,
            // but the parentheses remain if it was the only detail. Without a playlist the
            // activity title is shared.
            case R.id.share: {
                // display summary
                String details = "";
                String headline = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackName = audioItem.title;
                        final String album = audioItem.album;
                        final String artist = audioItem.artist;
                        final String date = audioItem.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAlbum || hasArtist || hasDate) {
                            trackName += " (";
                            if (hasAlbum) {
                                trackName += album;
                                if (hasArtist) {
                                    trackName += ", " + artist;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasArtist) {
                                trackName += artist;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    trackName += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackName += ")";
                        }
                        trackName += " ";
                        trackName += audioItem.uri;
                        details = trackName;
                    }
                    // When a playlist exists but the index has no item, details is still empty, so
                    // an empty headline is shared.
                    headline = details;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, headline));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
                // Launch Preference activity
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Add a new menu item if not already contained in menu.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, final int itemStringId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, itemStringId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo viewContextMenuInfo) {
        super.onCreateContextMenu(menu, v, viewContextMenuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (item != null) {
                downloadable = item.isDownloadable();
                downloadable = downloadable && !cacheService.isCached(getCurrentUri());
            }
            // When the episode is not downloadable (already cached, or a stream or local item),
            // play, pause and stop are offered according to whether this track is the one the
            // service is playing or has paused.
            if (!downloadable) {
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP_ONLY, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            } else {
                // For a downloadable episode, download and download-and-play appear only while
                // canDownload allows it, and cancel only while the URI is QUEUED or DOWNLOADING.
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD_ONLY, R.string.audio_context_menu_cancel_download);
                }
                String fromUri = getCurrentUri();
                boolean canStream = false;
                if (cacheService != null) {
                    final CacheItem.CacheState state = cacheService.getState(fromUri);
                    // Streaming is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example a QUEUED or NONE
                    // state allows it.
                    canStream = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP_ONLY, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar shows a position past 0, even if this track
            // is not playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND_ONLY, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, MENU_DELETE_ONLY, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY:
                // Play uses the preferred mode, while the stream item forces STREAM so the episode
                // plays without downloading.
                playTrack(playMode);
                break;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case MENU_STOP_ONLY:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;
            case MENU_REWIND_ONLY: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The pending intent built for this track travels with the download
                        // request, both in the direct call and in the AUTOPLAY_INTENT extra when
                        // the cache service is not bound.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast_1578265335_1c4e2b838d_6a067f15d4.buildPlayIntentPending(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, pi);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_ONLY:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case MENU_CANCEL_DOWNLOAD_ONLY:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case MENU_DELETE_ONLY:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Receives playback broadcasts from the audio service and updates buttons, status, seek bar
     * and the shown track; it runs on the main thread, so it may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change counts for this screen only if it comes from player type 2, carries
            // an item, and the playlist's current index equals trackIndex with the same item;
            // anything else resets progress and shows the play button.
            if ("com.ixlerel.dev5495.app86627.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 0);
                AudioItem ai = intent.getParcelableExtra("com.ixlerel.dev5495.app86627.extra.CURRENT_ITEM");
                // is it for me? same list and same track index?
                if (playerType == 2 && playlist != null && ai != null &&
                        playlist.getCurrentIndex() == trackIndex && ai.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the name of a PlaybackState constant; valueOf throws for
                    // any other string and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlink();
                        // While playing, a known cache state such as STREAMING or DOWNLOADED is
                        // shown in place of the generic PLAYING label.
                        setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            // The buffering text is shown only for a downloadable item that is not
                            // cached, since a cached file or a stream needs no such notice.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() &&
                                    (cacheService == null || !cacheService.isCached(item.uri))) {
                                setStatusText(context.getString(R.string.buffering));
                            }
                        }
                    }
                    // Playing may have made this track the current one, so the go-to-current item
                    // is re-evaluated.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    resetProgress();
                    updateButtons(false);
                    stopBlink();
                }
            } else if ("com.ixlerel.dev5495.app86627.broadcast.POSITION_CHANGED".equals(action)) {
                // update seekbar
                String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILE");
                // Position updates are applied only when the broadcast's file is the shown URI;
                // each position is also stored as the cache progress so it can be restored when
                // the episode is shown again.
                if (isCurrentFile(fileName)) {
                    int currentPosition =
                            intent.getIntExtra("com.ixlerel.dev5495.app86627.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, currentPosition);
                    }
                }
            } else if ("com.ixlerel.dev5495.app86627.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev5495.app86627.broadcast.TRACK_CHANGED".equals(action)) {
                // show the new track if it differs from the shown one
                int currentIndex = intent.getIntExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", -1);
                if (currentIndex != trackIndex) {
                    showTrack(currentIndex);
                }
            } else if ("com.ixlerel.dev5495.app86627.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Click handlers for the controls; updateButtons decides which one buttonsView uses.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown index, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service holds this playlist and its current index is the shown track;
     * paused or stopped playback still counts.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Downloading is allowed unless the URI is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * with no cache service bound it is never allowed.
     */
    private boolean canDownload(final String fromUri) {
        boolean allowed = false;
        if (cacheService != null) {
            final CacheItem.CacheState state = cacheService.getState(fromUri);
            allowed = state != CacheItem.CacheState.QUEUED &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING;
        }
        return allowed;
    }

    private boolean isDownloading(final String fromUri) {
        boolean downloading = false;
        if (cacheService != null) {
            final CacheItem.CacheState state = cacheService.getState(fromUri);
            downloading = state == CacheItem.CacheState.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Unlike isDownloading, also true for QUEUED, so a request still waiting can be cancelled.
     */
    private boolean isQueuedOrDownloading(final String fromUri) {
        boolean downloading = false;
        if (cacheService != null) {
            final CacheItem.CacheState state = cacheService.getState(fromUri);
            downloading = state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Pauses only if the shown track is the service's current one; the cache state is marked
     * PAUSED first, and the PAUSE command reaches the service as a start intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Binds to the audio service and reconciles its playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; if that reference yields
            // null, audioBound stays false and nothing is reconciled.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            refreshSeekBar();
            // handle preexisting playlist
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this playlist; an equal one replaces the local copy so
                // both share one object; a different one is replaced only if it is not preparing,
                // playing or paused, so active playback of another list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // there is no active list; start one!
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(serviceList)) {
                    // use playlist currently active
                    playlist = serviceList;
                } else if (serviceList.state != AudioService.PlaybackState.Preparing &&
                        serviceList.state != AudioService.PlaybackState.Playing &&
                        serviceList.state != AudioService.PlaybackState.Paused) {
                    // unrelated list that is not busy: direct the service to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // If the shown track is the service's paused item, the current time starts
                // blinking to signal the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // check if service has preexisting playlist; use it if so
                Playlist serviceList = audioService.getPlaylist();
                // Without a local playlist, the service's list is adopted only if it was started
                // by player type 2 and names this activity, either by full class name or by an id
                // contained in it.
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String myName = Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.this.getClass().getName();
                        if (myName.equals(serviceList.activityClassName) ||
                                myName.contains(serviceList.id)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onStop's cleanup depends on audioBound, so it is cleared here when the service goes
            // away unexpectedly.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Current seek bar position in milliseconds, or 0 when the seek bar is missing; used as the
     * start position for playback.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Starts the shown episode. Streams and local files play at once; downloadable items play from
     * the cache if cached, stream when the mode is STREAM, and are otherwise downloaded with
     * autoplay. Nothing happens if the index is not playable.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null)
            return;
        if (playlist.isPlayable(trackIndex)) {
            // The service is handed this playlist and made active before the PLAY intent, so its
            // current index refers to the same list as trackIndex.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isStream() || item.isLocal()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
                    // Playback resumes from the seek bar position, and the same value is saved as
                    // cache progress; for example a bar at 90000 starts playback 90 seconds in.
                    int seekToPos = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.SEEK_TO", seekToPos);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekToPos);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else if (!item.isLive() && item.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            // play song from cache
                            Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
                            int seekToPos = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.SEEK_TO", seekToPos);
                            cacheService.setProgress(item.uri, seekToPos);
                            // A cached file that the service is still streaming shows STREAMING,
                            // otherwise PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            // stream file
                            Intent intent = new Intent("com.ixlerel.dev5495.app86627.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
                            int seekToPos = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev5495.app86627.extra.SEEK_TO", seekToPos);
                            cacheService.setProgress(item.uri, seekToPos);
                            // When the service already plays this file from disk the label is
                            // PLAYING, otherwise STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFile()) {
                                setStatus(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheState.STREAMING);
                            }
                            startAndBind(intent);
                        } else {
                            // try download
                            if (canDownload(item.uri)) {
                                final String file = item.uri;
                                if (file != null && file.length() > 0) {
                                    if (ConnectivityUtil.isStorageAvailable()) {
                                        // The seek position is saved before the download starts so
                                        // playback can begin from it once the download finishes.
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        boolean started = cacheService.download(file, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri() {
        String from_uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                from_uri = item.uri;
            }
        }
        return from_uri;
    }

    /**
     * Requires a non-empty path, so an empty URI from getCurrentUri never counts as a match.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentUri());
    }

    /**
     * Looks the seek bar up once and caches it; onStop clears the cache so a recreated view is
     * found.
     */
    private SeekBar getSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label.
     */
    private void setStatus(CacheItem.CacheState cacheState) {
        if (null == statusText) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * NONE is reported when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(final String fromUri) {
        if (cacheService != null) {
            return cacheService.getState(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    private void setStatusText(final String text) {
        if (null == statusText) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Hides the download progress bar, looking it up on first use.
     */
    private void hideDownloadProgress() {
        if (null == downloadProgress) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Makes trackIndex the shown episode and fills title, date, track number, description and
     * artist views, then syncs status, progress, menus and playback state. An index with no item
     * leaves everything unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";
        final String dateText = item.date;
        // A parseable date becomes a relative time span measured against now, at minute
        // resolution; an unparseable one is shown as the raw text.
        if (dateText != null && dateText.length() > 0) {
            Date parsedDate = DateParser.parse(dateText);
            Date nowDate = new Date();
            if (parsedDate != null)
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = dateText;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackLabel = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The label counts from 1: trackIndex 2 in a list of 10 formats x_of_y with 3 and 10.
            final String trackNum = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (trackLabel != null) {
                trackLabel.setText(trackNum);
                trackLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackLabel != null) {
                trackLabel.setVisibility(View.GONE);
            }
        }

        TextView dateLabel = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateLabel != null) {
                dateLabel.setText(date);
                dateLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateLabel != null) {
                dateLabel.setVisibility(View.GONE);
            }
        }

        TextView descriptionText =
                (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            if (description != null) {
                descriptionText.setText(description);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown only for a non-empty artist; otherwise
        // all three are hidden.
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status comes from the cache state first, the progress bar stays visible only while
        // downloading, and the saved position is restored before syncWithService may overwrite it
        // with live playback state.
        updateStatusFor(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.uri);
        // Durations are in seconds while seek positions are milliseconds, so the maximum is
        // scaled: 125 seconds gives a maximum of 125000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        updateGotoItem();
        updateDownloadMenuItems();
        syncWithService();
    }

    /**
     * Shows go-to-current only when the service holds this playlist, a track is shown, and the
     * playlist's current index is a different one; the menu is invalidated only on an actual
     * change.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistPlaying()
                    && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Adjusts the download, cancel and delete items and invalidates the menu once, only if any
     * visibility changed. Cancel here requires DOWNLOADING alone, while onPrepareOptionsMenu,
     * which runs after the invalidation, also shows it for QUEUED.
     */
    private void updateDownloadMenuItems() {
        boolean downloadable = false;
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                downloadable = item.isDownloadable();
                downloadable = downloadable && !cacheService.isCached(fromUri);
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(fromUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(fromUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache state when it is known, otherwise the given fallback; for example NONE
     * with fallback PLAYING yields PLAYING, and DOWNLOADED yields DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(final String fileLocation, CacheItem.CacheState alternateState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(fileLocation);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return alternateState;
    }

    /**
     * Applies the service's current state the same way the STATE_CHANGED handler does, but without
     * checking that the service's current item is the shown track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlink();
                setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() &&
                            (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateStatusFor(final String path) {
        if (cacheService != null) {
            setStatus(cacheService.getState(path));
        }
    }

    /**
     * Only a saved position above 0 is applied; 0 leaves the seek bar and time text as they are.
     */
    private void restoreProgress(final String path) {
        if (cacheService != null) {
            final int currentPosition = cacheService.getProgress(path);
            if (currentPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
            }
        }
    }

    /**
     * Resets the seek bar and current time to the start.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * On connection the shared cache file is selected and this podcast's cache file merged in, so
     * states and progress are available before the shown episode's status is refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // make sure caches are loaded
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        if (audioService != null) {
                            // While this track is the service's active one the service reports
                            // positions itself, so the saved progress is not applied over them.
                            boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                            // the audio service reports the position itself while this track is active
                            if (!isActiveTrack) {
                                restoreProgress(item.uri);
                            }
                        } else {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Receives cache service broadcasts and updates status text, download progress and menu items,
     * acting only on events for the shown episode's URI or for one of the two cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileLocation =
                        intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
                if (fileLocation != null) {
                    // Either cache file finishing loading may change which items are cached, so
                    // the menu items are recomputed.
                    if (fileLocation.equals("audio_cache.dat") ||
                            fileLocation.equals("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fileLocation =
                        intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fileLocation != null && fileLocation.length() > 0 &&
                        fileLocation.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5495.app86627.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fileLocation =
                        intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fileLocation != null && fileLocation.length() > 0 &&
                        fileLocation.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    // The playback position is stored with the DOWNLOADED state when the audio
                    // service can report one; with no audio service it stays -1 and only the state
                    // is set.
                    int currentPosition = -1;
                    if (cacheService != null && playlist != null) {
                        if (audioService != null) {
                            currentPosition = audioService.getCurrentPosition();
                        }
                        if (currentPosition != -1) {
                            cacheService.setProgressAndState(fileLocation, currentPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fileLocation, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // restore according to audio/cache state
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null)
                                            setStatus(cacheService.getState(getCurrentUri()));
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatus(cacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown inside the error_message text; otherwise the
                // generic ERROR label is used.
                String fileLocation = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fileLocation != null && fileLocation.length() > 0) {
                    if (fileLocation.equals(getCurrentUri())) {
                        String error = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileLocation = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILE");
                if (fileLocation != null && fileLocation.length() > 0 &&
                        fileLocation.equals(getCurrentUri())) {
                    String stateName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.STATUS");
                    if (stateName != null) {
                        // The STATUS extra must name a CacheState constant; valueOf throws for any
                        // other string.
                        final CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                        setStatus(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives file download progress, cancellation and error broadcasts for the shown episode's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileLocation = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fileLocation != null && fileLocation.length() > 0) {
                    if (fileLocation.equals(getCurrentUri())) {
                        long progressInBytes =
                                intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.PROGRESS_BYTES", 0L);
                        long totalInBytes = intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.TOTAL_BYTES", 0L);
                        // With a known total, the status shows progress against it and the bar is
                        // visible until progress reaches the total; with a total of 0 only the
                        // downloaded amount is shown and the bar is not touched.
                        if (totalInBytes > 0) {
                            setStatusText(TimeFormatter.formatBytes(context, progressInBytes,
                                    totalInBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(progressInBytes);
                            int total = TimeFormatter.toProgressUnits(totalInBytes);
                            if (null == downloadProgress) {
                                downloadProgress =
                                        (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progressInBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileLocation = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (fileLocation != null && fileLocation.length() > 0) {
                    if (fileLocation.equals(getCurrentUri())) {
                        String error =
                                intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Sends the intent as a start command, then binds with the same intent if no binding exists
     * yet; when already bound, the seek bar is refreshed at once since no connection callback will
     * follow.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Always re-finds the seek bar, then fills it from live playback when the service is prepared
     * on this track, otherwise from the saved cache progress; returns early in effect when no
     * audio service is bound.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActiveTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            isActiveTrack = isActiveTrack && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack) {
                // Live values from the service are in milliseconds, so maximum, position and total
                // time all share that unit.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // While playing, the one-second progressUpdater loop is started on the seek bar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A fresh listener is set on every refresh; only user drags act, seeking the service
            // when this track is active and always saving the new position as cache progress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isActiveTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        isActiveTrack = isActiveTrack && audioService.currentIndex == trackIndex;
                        if (isActiveTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateButtons(audioService.isPlaying() && isActiveTrack);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and routes taps on the button area to the
     * matching action.
     */
    private void updateButtons(boolean isPlaying) {
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null == buttonsView) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(final String text) {
        if (null == totalTimeText) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (null == currentTimeText) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Each run flips the current time text between visible and invisible; BlinkHelper decides when
     * the runnable runs.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking only when the time text has been looked up, and leaves it visible.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time once per second from the service while this track is playing
     * or paused on it; it reschedules itself only while playing, and ends once onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isActiveTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    isActiveTrack = isActiveTrack && audioService.currentIndex == trackIndex;
                    if (isActiveTrack) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
