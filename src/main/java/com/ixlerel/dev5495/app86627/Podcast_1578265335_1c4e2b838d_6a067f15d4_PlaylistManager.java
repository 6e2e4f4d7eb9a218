/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file
 * through Playlist.PlaylistLoader and checks its age, an expand intent builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander, and a save intent writes a
 * playlist back to a file. Outcomes go out as local broadcasts carrying the filename, playlist id
 * or status name. The static currentPlaylist links the steps, since expand and save act on what
 * the last successful load or expand stored there. Each status change is kept in a volatile field
 * and in private SharedPreferences, which the static readStatus helpers read.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager.";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String EXTRA_BASE = "com.ixlerel.dev5495.app86627.PlaylistManager.extra.";
    private static final String PREFERENCES = "com.ixlerel.dev5495.app86627.Podcast_1578265335_1c4e2b838d_6a067f15d4.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus, which is also stored in preferences; broadcasts
     * take their status extra from here.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Reassigned by each load and each save, so onDestroy and a cancel intent act on whichever
     * loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any single service instance and is read by getCurrentPlaylist from
     * other components; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager() {
        super("Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so its state is left alone; an
        // active or waiting expander is cancelled either way.
        if (status != PlaylistState.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.ACTIVE
                    || loader.state == Playlist.PlaylistLoader.LoaderState.WAITING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.ACTIVE
                || expander.state == Playlist.PlaylistExpander.ExpanderState.WAITING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs intents one
            // at a time and a queued cancel would only be seen after the current load or expand
            // had finished. The flags set here are checked by onHandleIntent after loading and
            // after expanding.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename fails before any loader is made; the error broadcast
                // carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // The expander field may still hold the one from an earlier expand, so its
                // cancelled state also turns this load into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                        && expander.isCancelled())) {
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so a receiver that calls getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status extra carries what loadPlaylist left, for example STALE or
                    // NOT_FOUND, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);

                Playlist playlist = null;
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    // All four ids must be given: a missing one defaults to 0, which
                    // getStringArray cannot resolve and answers with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so a cancel intent or onDestroy
                            // can cancel it mid-expand.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The folder and the shuffle, repeat and layout modes are carried
                                // over so the expanded playlist keeps the source's settings.
                                expander.folder = sourcePlaylist.folder;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.layoutMode = sourcePlaylist.layoutMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result, and the playlist built here is
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistState.EXPANDED);

                        // AudioService is told about the source playlist before currentPlaylist is
                        // replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving here sends its own saved or error broadcast after the expanded
                        // one, and leaves status at SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is nothing to expand; the
                    // error broadcast carries only the status.
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a Playlist only when the file loads and is fresh enough; otherwise returns null,
     * with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
     * ended cancelled or COMPLETE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Kept in the field while loading so a cancel intent or onDestroy can mark it cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so how long load takes does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()
                        || loader.state == Playlist.PlaylistLoader.LoaderState.COMPLETE) {
                    return playlist;
                }

                final long timeDiff = now - loader.lastModified;

                // A max age of 0 or less skips the check; otherwise a negative age, a file dated
                // after now, also counts as stale. With the one-day default of 86,400,000 ms, an
                // age of 90,000,000 ms gives STALE and 3,600,000 ms gives FRESH.
                if (maxAgeMilliseconds > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliseconds)) {
                    setStatus(PlaylistState.STALE);
                } else {
                    playlist = new Playlist(loader, this);

                    setStatus(PlaylistState.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success sets SAVED and sends the saved broadcast; a null playlist, a null or empty
     * filename or an IOException falls through to ERROR_SAVING and an error broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);

            // Replaces the loader field with one wrapping the playlist; because status is SAVING,
            // onDestroy leaves its state alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistState.SAVED);

                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status lives in two places: the field, read by broadcasts in this instance, and preferences,
     * read by readStatus from other components.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistState state) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, state.name());

                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // this returns; blocking is acceptable as setStatus runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values are enum names from
     * saveStatus, and valueOf throws IllegalArgumentException for a name no PlaylistState constant
     * has, so renaming a constant breaks reading an old stored value.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState state = PlaylistState.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                state = PlaylistState.valueOf(sharedPreferences.getString(KEY_STATUS,
                        PlaylistState.UNKNOWN.name()));
            }
        }

        return state;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState state = readStatus(contextWrapper);
        return state == PlaylistState.LOADING || state == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState state = readStatus(contextWrapper);
        return state == PlaylistState.SAVING || state == PlaylistState.EXPANDING;
    }

    /**
     * Max age 0 turns the staleness check off, so a load from this intent never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1578265335_1c4e2b838d_6a067f15d4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
