/*
 * Shows a podcast episode list and drives playback through two bound services: an audio player and
 * an audio download cache. The list comes from one of two paths. It is built inline in onCreate
 * from four parallel resource arrays, or, when the playlist is expandable, a separate playlist
 * manager service loads or expands it and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The playlist, audioService and audioCacheService fields are
 * shared by every handler; the service connections set them after onStart binds, and onStop
 * unbinds and unregisters in roughly the reverse order. CacheSyncTask reconciles cache entries
 * with files on disk after each binding or cache load, and the track info dialog runs as
 * pendingTrackItem, then a progress dialog, then a metadata loader, then showTrackInfo.
 */
package com.ixlerel.dev5495.app86627;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts both as the click listener for its own transport buttons and as the callback target of
 * PlaylistAdapter, so list taps and item context menus come back into openEpisode and
 * createItemMenu.
 */
public class Podcast_1578265335_1c4e2b838d_6a067f15d4
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.PlaylistClickListener,
            PlaylistAdapter.PlaylistAdapterListener {
    
    /**
     * True when the playlist is supplied by the playlist manager rather than built inline. It
     * survives recreation through the saved bundle, and it decides whether onRestart reloads or
     * re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindPlaylistToAdapter or the audio service connection starts the first track once
     * both the playlist and the service exist. onCreate resets it to false, and each path clears
     * it after acting on it.
     */
    private boolean pendingAutoPlay;
    
    /**
     * Static switch read by createItemMenu. While false, the download and download-and-play
     * entries are left out of the item context menu.
     */
    private static boolean enableDownloadMenu = true;
    
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the theme key through to the shared checker and returns its
        // answer unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing the parent screens
        // only needs a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        // Reports this list screen as a non-detail screen; the episode screen opened from
        // openEpisode is a separate activity.
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578265335_1c4e2b838d_6a067f15d4_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        // The layout must provide the recycler, contentAdLayout, track_title and time_current
        // views, because later code looks each of them up by id.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Kept as a field so saveListState and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    
    protected RecyclerView recyclerView;
    
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
     * The null check in onStart therefore prevents double registration.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Set only when onCreateOptionsMenu keeps the refresh entry. While it is null,
     * showRefreshAction records the request in startProgressWhenReady instead of expanding the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * applies it later, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * -1 means not yet resolved. onCreate fills it once, and the share actions use it to look up
     * the fallback title.
     */
    int themeIndex = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1578265335_1c4e2b838d_6a067f15d4_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so
        // notifyDataSetChanged calls do not force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1) {
            themeIndex = ThemeInfo.getIndex(this);
        }
        
        // Becomes true when a track info request was still pending at recreation. It forces the
        // manager load below to use a max age of 0.
        boolean alreadyGotTrackInfo = false;
        if (savedInstanceState != null) {
            
            // Every key read here must match the key written in onSaveInstanceState exactly,
            // including "LastBad7Html"; a mismatch silently yields null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                alreadyGotTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored status message is painted into the track_title view right away, so an
            // error shown before rotation is still visible afterwards.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackStatusText(statusText);
            }
            
            // Restores the refresh progress request and menu flags, so a recreated screen does not
            // show the refresh spinner or entry differently.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = getIntent();
        // A recreated screen (savedInstanceState set) does not auto-play its intent's track again.
        if (startIntent != null && savedInstanceState == null) {
            
            // -1, also the default when the extra is missing, means no auto-play. A value of 0 or
            // more is used once the playlist and the audio service are both available.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        
        pendingAutoPlay = false;
        
        // While the manager is already loading or expanding, no new request is sent; the running
        // one reports back through PlaylistManagerReceiver.
        if (!Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.isLoadingOrExpanding(this)) {
            
            // An expandable playlist is fetched asynchronously by the manager. The other branch
            // builds a fixed playlist on the spot.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Keeps the refresh entry in the options menu so the user can re-expand the
                // playlist later.
                needRefreshAction = true;
                
                // The max age is one day. 0 is passed instead while track
                // info is shown or being fetched. The manager decides what the max age means.
                loadPlaylist(showingTrackInfo || alreadyGotTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Builds the playlist synchronously from resources. Index i in each of the four
                // arrays describes the same track.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                
                String internalDir = "Podcast_1578265335_1c4e2b838d_6a067f15d4";
                String playlistName = "podcast_playlist_3";
                // The path is the folder and playlist names joined with a slash; expandPlaylist
                // builds the same path, and the two must stay equal.
                String fullPath = internalDir + "/" + playlistName;
                expander.path = fullPath;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                
                Resources res = getResources();
                
                String[] files = res.getStringArray(R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_files);
                String[] titles = res.getStringArray(R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_titles);
                String[] descs = res.getStringArray(R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_types);
                
                // Items start as null, so a failed array check below still produces a playlist,
                // only with null items.
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                
                // A labeled block. Leaving it with break skips the timestamp and the FINISHED
                // state, which leaves the expander in CANCELLED.
                check: {
                    // All four arrays must exist and have the same length. For example, lengths 3,
                    // 3, 2 and 3 skip the loop, leave items null, and still mark the expander
                    // FINISHED with a timestamp.
                    if (files != null && titles != null && descs != null && types != null
                            && files.length == titles.length && files.length == descs.length && files.length == types.length) {
                        
                        expander.items = new ArrayList<>(files.length);
                        
                        int count = files.length;
                        for (int index = 0; index < count; index++) {
                            // Checked before each item, so a cancel seen partway through leaves
                            // the items added so far and skips the FINISHED marking.
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break check;
                            }
                            
                            String track = files[index];
                            // Enum valueOf throws IllegalArgumentException when the type string is
                            // not an ItemType constant name, which would abort onCreate.
                            AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = track;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descs[index];
                            itemBuilder.type = itemType;
                            AudioItem item = itemBuilder.build();
                            expander.items.add(item);
                        }
                    }
                    // Reached when the arrays were built or when the array check failed, but not
                    // after a cancel.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                
                // On a fresh instance both playlist and audioService are still null, so
                // getShuffleMode returns SEQUENTIAL here.
                expander.advanceSource = Playlist.AdvanceSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                
                // expandPlaylist sets the same id, so both build paths label the playlist the same
                // way.
                expander.id = "com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode";
                
                // The built playlist goes straight to the adapter. audioService is still null
                // during onCreate, so bindPlaylistToAdapter only sets up the list and scroll
                // position and skips auto-play.
                playlist = expander.build();
                bindPlaylistToAdapter();
            }
        }
        else {
            // Only a fresh start reads the flags from the playlist; a recreated screen keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
            }
            // The menu does not exist yet, so this only sets startProgressWhenReady.
            // onCreateOptionsMenu then shows the progress.
            if (Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Reads the play mode preference again on each start, so a change made in
        // PodcastPreferences applies when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);
        
        // serviceBindRequested stays true between bindService and the connection callback, so a
        // second onStart in that window does not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            
            Intent serviceBindIntent = new Intent("com.ixlerel.dev5495.app86627.audio.action.START", null, this, AudioService.class);
            // The same player type value is later written into audioService.playerType by each
            // play path, so the bound service and the play requests agree.
            serviceBindIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
            
            // BIND_AUTO_CREATE creates the service if needed. audioServiceConnection then fills
            // audioService and attaches the playlist.
            bindService(serviceBindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            Intent startIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_IMPORTANT|Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat");
        }
        
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive. The action list must match the strings AudioCacheServiceReceiver compares
        // against.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR");
            // A filter with DEFAULT accepts intents that carry no category or only DEFAULT,
            // because an intent's categories must all appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        
        // These actions are the ones AudioServiceReceiver handles. That receiver drops every
        // broadcast unless the service is playing this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app86627.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app86627.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app86627.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app86627.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app86627.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Listens for the result of SetRingtoneService, which setRingtoneFromTrack starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app86627.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app86627.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // These actions carry the manager's load, expand, save and error results;
        // PlaylistManagerReceiver acts on them.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // onRestart runs only when returning from the stopped state. An EXPANDED status triggers a
        // fresh expansion, and a SAVED status reloads the saved playlist when it is younger than a
        // day.
        if (playlistExpandable) {
            AdLoader.resume();
            
            PlaylistState status = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Saves the scroll position on every pause, so restoreScrollPosition can return to the
        // same row after the playlist is rebound.
        saveListState();
        
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change keeps this instance.
        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Called when the base class runs a delayed ad load; it loads into the same ad container
        // that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Skipped while the manager is saving or expanding, so this save does not overlap a
        // running save or expansion.
        if (playlistExpandable && !Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Interrupts a running cache sync, because the services it reads are unbound just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Resetting both flags lets the next onStart bind again. audioService itself is kept until
        // onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        // The adapter drops its cache source before the cache service is unbound, so list rows
        // stop reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        
        // Must run before audioCacheService is nulled below, because it receives the current
        // service reference.
        AudioCacheService.saveIfChangedOrStart(this, audioCacheService);
        
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        // Each receiver is unregistered and nulled, so the null checks in onStart register fresh
        // ones next time.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // View references are dropped; setTrackStatusText and progressUpdater look them up again
        // by id when needed.
        trackTitleView = null;
        
        seekBar = null;
        
        // Collapses any refresh progress, because an expansion result arriving while stopped would
        // not reach the unregistered receiver.
        hideRefreshAction();
    }
    
    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not open a dialog on a destroyed
        // activity.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        
        pendingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    private boolean retainingInstance;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saving the pending item lets onCreate detect an unfinished info request and load the
        // playlist with a max age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBadUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise no offset
        // is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist. The resource array ids are sent rather
     * than their contents, the result is saved to the json file afterwards, and the outcome
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class);
        
        String internalDir = "Podcast_1578265335_1c4e2b838d_6a067f15d4";
        String playlistName = "podcast_playlist_3";
        String fullPath = internalDir + "/" + playlistName;
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = fullPath;
        expander.advanceSource = Playlist.AdvanceSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = "com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode";
        
        // The manager receives an item-less playlist shell with path, modes and id through its
        // static slot before the service starts, so that shell exists when the EXPAND request is
        // handled.
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The four ids point to the same parallel arrays that onCreate reads for the inline
        // playlist.
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_files);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_titles);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_descriptions);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_types);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.FILENAME", "Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json");
        
        // Asks the manager to save once expansion finishes, so a later LOAD can find the file.
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // Shows refresh progress until the PLAYLIST_EXPANDED or ERROR_EXPANDING result hides it.
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on the first call and swaps in the current playlist on later calls. It
     * then restores the scroll row and, once the audio service is bound, handles any pending
     * auto-play.
     */
    private void bindPlaylistToAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service leaves the adapter's existing source unchanged; the cache
                // connection callback supplies it later.
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        
        // Restoring after each rebind keeps the row saved by saveListState, or row 0 if none was
        // saved.
        restoreScrollPosition();
        
        // Auto-play waits for both the playlist and the service. If either is missing,
        // audioServiceConnection performs the same start after binding.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean weArePlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Paused on this same playlist, the
                // track is left alone, but the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !weArePlaying) {
                    startPlaybackAt(autoPlayTrackIndex);
                }
                
                // Cleared whether or not playback started, so the intent's track plays at most
                // once.
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean weArePlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !weArePlaying) {
                    startPlaybackAt(0);
                }
            } else {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }
            
            pendingAutoPlay = false;
        }
    }
    
    @Override
    public final void openEpisode(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task and removes the screens above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist travels through the manager's static slot, not as an extra, and the episode
        // screen reads it from there.
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen launches through IntentLauncher after the interstitial step.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }
    
    /**
     * Makes the given row current, hands the whole playlist to the service, and sends a play
     * request. The request starts at the cached progress for that item when there is one.
     */
    private void startPlaybackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem item = null;
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter. Without an adapter the item stays null and no play
            // request is sent, although the playlist index has already changed.
            item = adapter.getItem(position);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", position);
            
            if (audioCacheService != null) {
                // A saved progress of 0 or more is passed as SEEK_TO. For example, progress 42000
                // resumes there, while a negative value starts the track from its beginning.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev5495.app86627.extra.SEEK_TO", seekPosition);
                }
            }
            
            // Started rather than only bound, so playback continues after this activity unbinds in
            // onStop.
            startService(intent);
            
            // Dropped so setTrackStatusText looks the view up again.
            trackTitleView = null;
            
            // If the service is not bound yet, it binds with the same intent; the connection
            // callback then fills audioService.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Applies the repeat mode to the bound service and to the local playlist, then stores the enum
     * name under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app86627.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToastMessage(msg);
        }
    }
    
    /**
     * A single Toast is reused and only its text replaced, so repeated taps update one message
     * instead of queueing several.
     */
    private void showToastMessage(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
    
    private Toast toast = null;
    
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
    }
    
    /**
     * Prefers the local playlist's mode, then the bound service's mode, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * getPreferences uses a file private to this activity class. A missing listIndex entry scrolls
     * to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }
    
    /**
     * Records the first fully visible row. When none is fully visible, RecyclerView returns
     * NO_POSITION (-1), which is stored as 0. The playlist's playback state name and current index
     * go into the same commit.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private boolean showShareAction = true;
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The share entry always appears as a toolbar action with the share icon while
                // showShareAction is true; otherwise it is removed.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // Refresh stays only for playlists that can be re-expanded. If progress was requested
        // before the menu existed, it is applied now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The menu is finished by the base class through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track entry is shown only when the service is playing this playlist
        // and a current index (not -1) exists.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean weArePlaying = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(weArePlaying && trackIndex != -1);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Labeled block around the go-to-current-track case; both branches mark the item
                // handled.
                check: {
                    if (playlist != null && audioService != null) {
                        boolean weArePlaying = playlist.isSameAs(audioService.getPlaylist());
                        int trackIndex = playlist.getCurrentIndex();
                        if (weArePlaying && trackIndex != -1) {
                            Intent intent = new Intent(this, Podcast_1578265335_1c4e2b838d_6a067f15d4_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            
                            Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(playlist);
                            
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    
                    handled = true;
                }
                break;
                
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            break;
                
            case R.id.refresh: {
                // The scroll row is saved first, so bindPlaylistToAdapter can restore it after the
                // expanded playlist arrives.
                saveListState();
                
                expandPlaylist();
                
                handled = true;
            }
            break;
            
            // Shuffle changes leave handled false, so the item is also passed to the base class
            // afterwards.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
            }
            break;
            
            case R.id.repeat_mode_off: {
                // Without a playlist, handled stays false and the base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
            }
            break;

            // Sends the service's stop action; the item counts as handled even when no service is
            // bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            
            case R.id.share: {
                // Builds the share text in order of preference. An active service gives its
                // now-playing text (unless it equals the no_track string) plus the current item's
                // uri; otherwise the playlist's current item is used; the theme title is the last
                // fallback.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String station = audioService.getNowPlayingText();
                    if (station != null && station.length() > 0 && !station.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, station);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = formatListeningTo(playlist.getCurrentItem());
                }
                
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ThemeInfo.getTitle(this, themeIndex));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }
        
        // Anything this switch did not handle goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only when both references exist and the service's playlist is the same as this one,
        // which decides whether transport buttons go to the service.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Gates both adding the share entry and acting on it in onContextItemSelected.
     */
    private boolean allowShareMenu = true;
    
    @Override
    public final void createItemMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Without a bound cache service, only the header and the share entry are added.
        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                CacheItem.CacheState state;
                
                if (enableDownloadMenu) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(item.uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. For example, NONE or STOPPED qualify.
                        canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        // Download-and-play is left out while the item is streaming; plain
                        // download is still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ITEM_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                
                if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(ITEM_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                
                boolean canStream = false;
                if (audioCacheService != null) {
                    state = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(ITEM_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                
                // Counts as the current track only when the service plays this playlist and this
                // row is its current index.
                boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(ITEM_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                
                // Stop and rewind need the current track to be playing or paused, and rewind also
                // needs a position past 0. For any other track, rewind appears when cached
                // progress is above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ITEM_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(ITEM_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(ITEM_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // This branch reads the playback state stored on the playlist rather than asking
                // the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered for every row except the current track while it is in the
                // Playing state.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(ITEM_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(ITEM_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(ITEM_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(ITEM_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(ITEM_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                
                // Delete is offered only for items the cache reports as cached.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(ITEM_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        
        if (allowShareMenu) {
            menu.add(ITEM_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position that createItemMenu stored.
        int position = item.getItemId();
        // Every handled case leaves with break check and returns true. A position of -1 skips the
        // switch and goes to the base class.
        check: {
            if (position != -1) {
                switch (item.getGroupId()) {
                    
                    case ITEM_MENU_GROUP_PLAY: {
                        startPlaybackAt(position);
                        
                        break check;
                    }

                    // Stream uses the same start as play; the service, with setUseCache(true),
                    // chooses the source.
                    case ITEM_MENU_GROUP_STREAM: {
                        startPlaybackAt(position);
                        
                        break check;
                    }
                    
                    case ITEM_MENU_GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only remote, non-live items are downloaded. When the cache is
                            // unbound, the request goes as an intent to the cache service instead
                            // of a direct call.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break check;
                    }
                    
                    case ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps pending intents for different tracks
                                // apart, because PendingIntent matching ignores extras.
                                int reqCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayIntentPending(this, playlist, position, audioItem.title, reqCode);
                                // Without a pending intent, nothing is downloaded and an error
                                // toast is shown.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlerel.dev5495.app86627.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break check;
                    }
                    
                    case ITEM_MENU_GROUP_CANCEL_DOWNLOAD: {
                        // Cancelling needs both the playlist and a bound cache service; there is
                        // no intent fallback for this case.
                        if (playlist == null || audioCacheService == null) {
                            break check;
                        }
                        
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_PAUSE: {
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only on the service's current track; a stale menu
                            // for another row does nothing.
                            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_STOP: {
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break check;
                    }
                    
                    // On the current track, this seeks the player to 0 and clears the cached
                    // progress. On any other track, it clears only the progress. The list is
                    // refreshed only when something changed.
                    case ITEM_MENU_GROUP_REWIND: {
                        boolean handled = false;
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                
                                audioService.seekTo(0);
                                
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                
                                handled = true;
                            }
                            else if (audioCacheService != null) {
                                
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_DELETE: {
                        if (playlist == null) {
                            break check;
                        }
                        
                        // Deletes through the bound cache when present, or through a DELETE intent
                        // carrying the item uri.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }


                        break check;
                    }
                    case ITEM_MENU_GROUP_SHARE: {
                        if (allowShareMenu) {
                            Intent sharingIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Uses the same text format as the toolbar share; an empty
                                    // result falls back to the theme title.
                                    String listeningTo = formatListeningTo(audioItem);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to, ThemeInfo.getTitle(this, themeIndex));
                                    }
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                            }
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_INFO: {
                        if (playlist == null) {
                            break check;
                        }
                        
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            
                            // The item is stored before the dialog is requested, because
                            // onPrepareDialog reads pendingTrackItem to start the metadata loader.
                            pendingTrackItem = audioItem;
                            
                            showDialog(TRACK_INFO_DIALOG_PREPARATION);
                        }
                        break check;
                    }
                    
                    case ITEM_MENU_GROUP_SET_RINGTONE: {
                        // When system settings cannot be written, a settings grant is requested
                        // first; onActivityResult then continues with the storage permission step.
                        if (allowRingtoneMenu) {
                            if (canWriteSystemSettings()) {
                                requestPermissionFor(RINGTONE_REQUEST_CODE, position);
                            }
                            else {
                                requestWriteSettingsFor(RINGTONE_REQUEST_CODE, position);
                            }
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_SET_NOTIFICATION_SOUND: {
                        if (allowNotificationMenu) {
                            if (canWriteSystemSettings()) {
                                requestPermissionFor(NOTIFICATION_SOUND_REQUEST_CODE, position);
                            }
                            else {
                                requestWriteSettingsFor(NOTIFICATION_SOUND_REQUEST_CODE, position);
                            }
                        }
                        break check;
                    }
                    case ITEM_MENU_GROUP_SET_ALARM_SOUND: {
                        if (allowAlarmMenu) {
                            if (canWriteSystemSettings()) {
                                requestPermissionFor(ALARM_SOUND_REQUEST_CODE, position);
                            }
                            else {
                                requestWriteSettingsFor(ALARM_SOUND_REQUEST_CODE, position);
                            }
                        }
                        break check;
                    }
                    // Groups not listed here, for example those added by the base class, go to the
                    // base class.
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Group ids double as the switch labels in onContextItemSelected and must stay distinct from
     * each other.
     */
    private static final int ITEM_MENU_GROUP_PLAY = 15;
    private static final int ITEM_MENU_GROUP_STREAM = 14;
    private static final int ITEM_MENU_GROUP_PAUSE = 16;
    private static final int ITEM_MENU_GROUP_STOP = 17;
    private static final int ITEM_MENU_GROUP_REWIND = 18;
    private static final int ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_MENU_GROUP_DOWNLOAD = 12;
    private static final int ITEM_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_MENU_GROUP_DELETE = 19;
    private static final int ITEM_MENU_GROUP_SHARE = 4;
    private static final int ITEM_MENU_GROUP_INFO = 6;
    private static final int ITEM_MENU_GROUP_SET_RINGTONE = 1;
    private static final int ITEM_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int ITEM_MENU_GROUP_SET_ALARM_SOUND = 3;
    
    /**
     * Wraps the play intent as a service PendingIntent with no flags; the caller's request code
     * keeps it distinct from other tracks' intents.
     */
    static PendingIntent buildPlayIntentPending(Context c, Playlist pl, int itemIndex, String nowPlayingText, int reqCode) {
        return PendingIntent.getService(c, reqCode, buildPlayIntent(c, pl, itemIndex, nowPlayingText), 0);
    }
    
    /**
     * Builds a PLAY request that carries the track index, player type, playlist id, manager action
     * prefix and an optional title. It also embeds a pending LOAD intent, so the service can
     * reload the saved playlist json without this activity.
     */
    private static Intent buildPlayIntent(Context c, Playlist pl, int itemIndex, String nowPlayingText) {
        Intent serviceIntent = new Intent("com.ixlerel.dev5495.app86627.audio.action.PLAY", null, c, AudioService.class);
        
        serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", itemIndex);
        
        serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
        
        if (pl != null) {
            serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYLIST_ID", pl.id);
        }
        
        // The manager's action prefix is passed, so the service can address this screen's playlist
        // manager.
        serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getActionPrefix());
        
        if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
            serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.TITLE", nowPlayingText);
        }
        
        Intent loadIntent = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.createLoadIntent(c, "Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json");
        // The nested pending intent gets its own request code, so it never replaces another
        // pending LOAD intent.
        serviceIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0));
        
        return serviceIntent;
    }
    
    /**
     * Records which sound type and row are pending before asking for storage permission, because
     * the answer arrives later in onRequestPermissionsResult. When permission is already granted,
     * it applies the sound at once and clears the pending values.
     */
    private void requestPermissionFor(int whatFor, int index) {
        pendingPermissionRequest = whatFor;
        pendingPermissionValue = index;
        
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, for example 2 for a
                                // notification sound, so onRequestPermissionsResult knows which
                                // type to set.
                                ActivityCompat.requestPermissions(Podcast_1578265335_1c4e2b838d_6a067f15d4.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, whatFor);
            }
        } else {
            
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // does nothing.
            switch (whatFor) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener and are told apart by the which argument. Dismissing
        // the dialog runs the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, because each request asks for a single
        // permission.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE: {
                
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending values are reset after every result, including codes passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
        
    }
    
    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system screen, and its outcome returns through onActivityResult with WRITE_REQUEST_CODE.
     */
    private void requestWriteSettingsFor(int whatFor, int position) {
        pendingPermissionRequest = whatFor;
        pendingPermissionValue = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's own package, so the settings screen opens
                        // directly on its toggle.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5495.app86627"));
                        startActivityForResult(intent, WRITE_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        });
    }
    
    /**
     * Before API 23 (M) there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Called from the loader callbacks. It clears the pending request at once and posts the dialog
     * switch to the handler, which was created with this activity on the main thread, so dialog
     * work runs there.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentMetadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_PREPARATION);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }
    
    private boolean differsFromLastBadUrl(String url) {
        // A null url yields false, and a null lastBadUrl makes any non-null url differ.
        return url != null && !url.equals(lastBadUrl);
    }
    
    /**
     * Managed dialogs: the info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case TRACK_INFO_DIALOG_PREPARATION: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the loader and forgets the
                        // pending item, so no info dialog follows.
                        if (currentMetadataTask != null) {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DIALOG_PREPARATION);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Runs before each showing. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Each section's heading, rule and text show only when its value is non-empty.
                // fillTrackInfo always sets artist, album and year to "", so those sections stay
                // hidden for items filled here.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting waits until layout is done, because scrolling before the text is
                        // measured would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == TRACK_INFO_DIALOG_PREPARATION) {
            // Copied into a final local so the loader callbacks refer to this item even if the
            // field changes.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URL equals lastBadUrl. In that
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // The live-stream loader runs on the item uri and reports through
                    // showTrackInfo. A url equal to lastBadUrl skips the fetch and shows the
                    // dialog with empty metadata.
                    if (differsFromLastBadUrl(item.uri)) {
                        pendingTrackItem = item;
                        MetadataLoader.Listener streamListener = new MetadataLoader.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataLoader streamLoader = new StreamMetadataLoader(streamListener);
                        currentMetadataTask = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                
                pendingTrackItem = item;
                MetadataLoader.Listener fileListener = new MetadataLoader.Listener() {
                    @Override
                    public void onMetadataLoaded(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                // Assets are opened from the playlist folder. For example, folder "sounds" and uri
                // "a.mp3" give "sounds/a.mp3", while a null or empty folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataLoader assetLoader = new AssetMetadataLoader(fileListener);
                    currentMetadataTask = assetLoader;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentMetadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_DIALOG_PREPARATION);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by the file loader using
                // their uri.
                FileMetadataLoader fileLoader = new FileMetadataLoader(fileListener);
                currentMetadataTask = fileLoader;
                fileLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is simply removed so it does not stay on
            // screen.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_DIALOG_PREPARATION);
                    }
                });
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the pending request continues only if writing is now
        // allowed; otherwise it is dropped.
        if (requestCode == WRITE_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    requestPermissionFor(pendingPermissionRequest, pendingPermissionValue);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony. It then
     * hands the item and folder to SetRingtoneService, whose result arrives through
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.ixlerel.dev5495.app86627.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.ixlerel.dev5495.app86627.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.ixlerel.dev5495.app86627.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
            
        }
        else {
            
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    
    /**
     * Wraps a title with artist, genre and date details in parentheses and appends the uri. For
     * example, title "Ep 1" with genre "News" and no artist or date gives "Ep 1 (News) " plus the
     * uri. With no title, only the uri is used; the result is always passed through the
     * listening_to format string.
     */
    private String formatListeningTo(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String showTitle = item.title;
            if (showTitle != null && showTitle.length() > 0) {
                String artist = item.artist;
                String genre = item.genre;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Parentheses are added only when at least one detail exists. Details are
                // separated by ", ", and the date is abbreviated by formatDateTime.
                if (hasArtist || hasGenre || hasDate) {
                    showTitle = showTitle + " (";
                    if (hasArtist) {
                        showTitle = showTitle + artist;

                        if (hasGenre) {
                            showTitle = showTitle + ", " + genre;
                        }

                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                            showTitle = showTitle + ", " + formattedDate;
                        }

                    } else if (hasGenre) {
                        showTitle = showTitle + genre;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                            showTitle = showTitle + ", " + formattedDate;
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                        showTitle = showTitle + formattedDate;
                    }
                    showTitle = showTitle + ")";
                }

                if (showTitle.length() > 0) {
                    showTitle = showTitle + " ";
                }

                // The uri always follows the title, separated by a space.
                listeningTo = showTitle + item.uri;
            }
            else {
                String trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }
    
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the current playlist to the service and requests its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev5495.app86627.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist. Otherwise only
            // the local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE on the local playlist and shows the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                showToastMessage(getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                showToastMessage(getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode stores each
            // step and shows its message.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    /**
     * Expands the refresh action view, which shows the progress, when the item exists. Otherwise
     * it sets the flag that onCreateOptionsMenu applies later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // Cleared even without a menu item, so a later menu build does not show stale progress.
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the saved playlist json, passing the max age. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long olderThanMilliseconds) {
        Intent intent = new Intent("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.action.LOAD", null, this, Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.FILENAME", "Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThanMilliseconds);
        
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.action.SAVE", null, this, Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.FILENAME", "Podcast_1578265335_1c4e2b838d_6a067f15d4_playlist.json");
        
        // The playlist to save is placed in the manager's static slot before the service is
        // started.
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    private String statusText;
    
    private void setTrackStatusText(String statusMessage) {
        // Kept in statusText so onSaveInstanceState can carry the message across recreation.
        statusText = statusMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }
    }
    
    private boolean isCachedFilePresent(String fileName) {
        // True only when a cache service is bound, the name is non-empty, and the file at the
        // cache's path for it exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Builds the info dialog text. The empty metadata instance is compared by identity; a
     * non-empty song title is placed under the item title after two line separators.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Server status, listener counts and bitrate fill the shoutcast section one line each,
            // with the online or offline word chosen by a non-zero serverStatus.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whatever metadata was loaded.
        trackInfoDescription = item.description;
    }
    
    /**
     * Gives the service the new playlist while keeping track of what it is playing. When the
     * service holds a different playlist, it keeps that one and this returns. When the lists
     * match, the current index is recovered, the playback state copied, and the new list handed
     * over.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.initialize();
            
            Playlist current = playlist;
            boolean unchanged = true;
            // The playlist field is compared field by field with the service's list; a null field
            // fails the instanceof check and counts as changed.
            if (current != oldList) {
                if (current instanceof Playlist) {
                    if (!ObjectUtils.equal(oldList.title, current.title) || !ObjectUtils.equal(oldList.id, current.id)
                            || !ObjectUtils.equal(oldList.description, current.description) || !ObjectUtils.equal(oldList.folder, current.folder)
                            || !ObjectUtils.equal(oldList.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(oldList.advanceSource, current.advanceSource)
                            || !ObjectUtils.equal(oldList.repeatMode, current.repeatMode) || !ObjectUtils.equal(oldList.loadedTime, current.loadedTime)
                            || !ObjectUtils.equal(oldList.items, current.items) || !ObjectUtils.equal(oldList.path, current.path)) {
                        unchanged = false;
                    }
                } else {
                    unchanged = false;
                }
            }
            
            if (!unchanged) {
                // A changed list that is not the same playlist as the service's is not pushed, so
                // playback of another playlist is not disturbed.
                if (!oldList.isSameAs(newList)) {
                    return;
                }
                
                int index = oldList.getCurrentIndex();
                // The index is recovered when the old list has no current index or its current
                // item differs from what the service is playing.
                if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        int found = -1;
                        
                        // The first search uses item equality; if that finds nothing, indexOf by
                        // uri is tried. For example, an item whose fields changed but whose uri
                        // did not is still found.
                        if (newList.items != null && item != null) {
                            int count = newList.items.size();
                            for (int i = 0; i < count; i++) {
                                if (item.equals(newList.items.get(i))) {
                                    found = i;
                                    break;
                                }
                            }
                        }
                        
                        if (found == -1) {
                            found = newList.indexOf(item.uri);
                        }
                        
                        index = found;
                    } else {
                        index = -1;
                    }
                }
                
                // An unfound item leaves index at -1, which is not a valid index, so the new list
                // keeps its own current index.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            
            // The service's state is copied onto the new list whenever the service already held a
            // playlist, so createItemMenu reads an up-to-date playlist.state.
            newList.state = audioService.getState();
        }
        
        audioService.setPlaylist(newList);
        audioService.playerType = 2;
    }
    
    // Request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Passed to startActivityForResult for the write-settings screen and kept apart from the
     * permission request codes 1 to 3.
     */
    private static final int WRITE_REQUEST_CODE = 50;
    
    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_PREPARATION = 3;
    
    // Activity state
    private int pendingPermissionRequest = -1;
    /**
     * -1 means no pending request; any dialog dismissal, denial or completion resets it together
     * with pendingPermissionRequest.
     */
    private int pendingPermissionValue = -1;
    
    // Player type
    private PlayMode playerType = PlayMode.STREAM;
    
    // Data objects
    private Playlist playlist;
    private AudioCacheSource audioCacheSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set while a metadata loader runs. showTrackInfo, the progress dialog's cancel and onDestroy
     * clear it.
     */
    MetadataLoader currentMetadataTask;
    
    // Background tasks
    private CacheSyncTask cacheSyncTask;
    
    // View references
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    
    // View state
    private int toolbarColor;
    private int unsetValueA = 0xDFFFFFFF;
    private int unsetValueB = 0xDFFFFFFF;
    
    // Service connection state
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    
    // Context menu support
    private boolean allowRingtoneMenu = false;
    private boolean allowNotificationMenu = false;
    private boolean allowAlarmMenu = false;
    
    // Others
    boolean showingTrackInfo;
    /**
     * Compared with each live stream url before a metadata fetch, and saved across recreation. It
     * is volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    AudioItem pendingTrackItem;
    
    
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    // Blink state of the current time view
    private boolean blinkVisible = false;
    
    // Main thread handler
    private final Handler handler = new Handler();
    
    // Last rotation
    private int lastRotation = -1;
    
    /**
     * Consumed once by bindPlaylistToAdapter or audioServiceConnection and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * On connect, the screen and the service agree on one playlist. A non-empty service playlist
     * that is the same as this one replaces the local copy; an empty or missing one receives the
     * local playlist. A different non-empty playlist is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            // Connect up our playlist if possible
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance becomes the local playlist, so both share the
                        // same current index and state, and the adapter is rebound to it.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Starts a cache reconciliation now that the player state can be compared with the
                // cache entries.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play deferred from bindPlaylistToAdapter runs here once the service is
                // available.
                if (autoPlayTrackIndex >= 0) {
                    startPlaybackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;

                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    startPlaybackAt(0);

                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track entry reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On connect, the shared cache file is selected, this screen's own cache file is merged in,
     * and the adapter gets the cache as its source; a sync pass then reconciles entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;

            // These two file names must match the names AudioCacheServiceReceiver accepts for
            // LOADED broadcasts.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat");
            
            if (audioService != null) {
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter loses its cache source here, but audioCacheService itself is only nulled
            // in onStop.
            audioCacheSource = null;
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };
    
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the time blink.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and time label. A position of -1 shows "0:00"
     * instead of a formatted time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // It reposts itself every second only while playing, so the loop ends by
                        // itself on pause or stop.
                        seekBar.postDelayed(Podcast_1578265335_1c4e2b838d_6a067f15d4.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Runs off the main thread and returns whether any cache entry changed; onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            // Read once: onStop and onDestroy clear the fields while this loop may still run.
            final AudioCacheService audioCacheService = Podcast_1578265335_1c4e2b838d_6a067f15d4.this.audioCacheService;
            final AudioService audioService = Podcast_1578265335_1c4e2b838d_6a067f15d4.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean externalMounted = false;
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because this task only checks that cached files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalMounted = true;
                }
                
                // Decides whether queued downloads are resumed in this pass.
                boolean canDownload = ConnectivityUtil.canDownload();
                
                if (audioService != null) {
                    boolean weArePlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, nowPlaying is AudioItem.empty() rather
                    // than the service's current item.
                    AudioItem nowPlaying = weArePlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A download marked complete whose file is missing, or whose
                                // storage is unmounted, is marked incomplete.
                                if (cacheItem.isDownloaded) {
                                    if (!(externalMounted && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalMounted && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setCompleted(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are resumed when downloading is
                                // allowed. PLAYING or STREAMING entries are set to STOPPED unless
                                // they are the track now playing from this playlist.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!weArePlaying || !isNowPlaying)) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The now-playing item's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (weArePlaying && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    } 
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        
                    }
                } else {
                    // Without a bound player, only file presence is reconciled. For example, a
                    // completed entry whose file still exists is skipped and does not set changed.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.isDownloaded) {
                                    if (externalMounted && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalMounted && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setCompleted(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Reacts to cache service events: status changes redraw the list, deletions of this playlist's
     * items show a toast, loads of the expected cache files trigger a new sync, and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            }
            else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app86627.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                
                String url = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(url);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DELETED".equals(action)) {
                
                String url = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The deletion toast appears only when the uri belongs to this playlist.
                    if (playlist != null && playlist.indexOf(url) != -1) {
                        Toast.makeText(Podcast_1578265335_1c4e2b838d_6a067f15d4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.LOADED".equals(action)) {
                
                String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
                // These names must match the ones passed to selectFile and loadAndMerge.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1578265335_1c4e2b838d_6a067f15d4_cache.dat"))) {
                    
                    // A freshly loaded cache file is reconciled with the disk and the list
                    // redrawn.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.CANCELLED".equals(action)) {
                
            }
            else if ("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR".equals(action)) {
                
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE");
                // Error toasts appear only for non-empty messages.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1578265335_1c4e2b838d_6a067f15d4.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so events
     * from another playlist never touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.ixlerel.dev5495.app86627.broadcast.STATE_CHANGED".equals(action)) {
                
                String state = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app86627.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5495.app86627.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar reference is held.
                if (seekBar == null) {
                    return;
                }
                
                int position = intent.getIntExtra("com.ixlerel.dev5495.app86627.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.ixlerel.dev5495.app86627.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                
            }
            else if ("com.ixlerel.dev5495.app86627.broadcast.TRACK_CHANGED".equals(action)) {
                
                
            }
            else if ("com.ixlerel.dev5495.app86627.broadcast.ERROR".equals(action)) {
                
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE");
                // The error is shown in the track title view and kept in statusText for
                // recreation.
                if (errorMessage != null) {
                    setTrackStatusText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Registered in onStart so ringtone results are received while this screen is started; both
     * actions are received without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            }
            else if ("com.ixlerel.dev5495.app86627.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    /**
     * Applies playlist manager results. A load or an expansion replaces the playlist, resets
     * repeat to OFF, keeps the current shuffle mode, syncs the service and rebinds the list. A
     * failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Computed before the playlist field is replaced, so the comparison uses the old
                // list; a service holding no playlist also counts as playing this one.
                boolean weArePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    bindPlaylistToAdapter();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    
                    if (weArePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // With no usable saved playlist, the manager is asked to expand from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                boolean weArePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    bindPlaylistToAdapter();
                    
                    if (weArePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                // Progress is hidden even when no playlist came back, so the spinner never stays
                // after an expansion ends.
                hideRefreshAction();
            }
            else if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
                
            }
            else if ("com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                final String statusString = intent.getStringExtra("com.ixlerel.dev5495.app86627.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistState constant name.
                    PlaylistState status = PlaylistState.valueOf(statusString);
                    // Of the error statuses, only ERROR_EXPANDING changes the screen, by hiding
                    // the refresh progress.
                    switch (status) {
                        case ERROR_SAVING: {
                            
                        }
                        break;
                            
                        case ERROR_LOADING: {
                            
                        }
                        break;
                            
                        case ERROR_EXPANDING: {
                            
                            hideRefreshAction();
                        }
                        break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
}
