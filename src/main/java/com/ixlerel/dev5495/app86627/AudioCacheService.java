/*
 * Keeps the audio cache map of the selected cache file in currentCache, serves reads and writes on
 * it, and drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services through intents, turning their local broadcasts into AudioCache broadcasts. Maps are
 * also kept per file name in the static cacheMaps registry, which saves and merges go through.
 * Every started download raises activeDownloads and shows the foreground notification. Each result
 * for a tracked download lowers it, and at zero a pending change is saved and the notification
 * removed. Timestamps of the last change and the last confirmed save decide whether a save is
 * needed.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***
 * Service that keeps the audio cache maps, starts downloads and
 * deletions of cached files and hands saving, loading and updating
 * of the cache files to other services.
 * It listens to their results and to the FileDownloader broadcasts
 * and reports every change with a LocalBroadcast.
 */
public class AudioCacheService
        extends Service implements AudioCacheSource
{
    /**
     * Time, from System.currentTimeMillis(), at which the saver last reported SAVED for the file
     * in savingFileName. hasUnsavedChanges compares it with lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Time of the last status change reported by the current map, or of the last load or merge.
     * While it is greater than lastSavedTime the cache counts as changed. Both start at 0, so a
     * fresh instance has nothing to save.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file that currentCache belongs to, empty until a file is selected.
     * Downloads are tagged with it, and results whose file name equals it take the isCurrent path
     * in FileDownloaderReceiver.
     */
    private String currentFileName = "";
    /**
     * File whose save is in flight. startSave will not start a second save of the same name, and
     * the saver receiver acts only on results carrying this name. Empty means no save is running.
     */
    private String savingFileName;
    /**
     * File whose load is in flight. startLoad skips a name equal to it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results are reported only for this name.
     */
    private String loadingFileName;
    /**
     * File to load once the running save finishes, is cancelled or fails. Each saver result
     * handler starts that load and then resets this to empty. startLoad and the LOADED handler
     * also clear it when they reach that file.
     */
    private String pendingFileName = "";
    // Downloads started by this service that still hold the foreground notification
    private Set<String> downloadingSet;
    /**
     * Number of started downloads whose result has not been seen yet; showForeground adds one, and
     * each handled result subtracts one and clamps at 0. Example: two downloads give 2. The first
     * DOWNLOADED leaves 1 with the notification still up; the second gives 0 and triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Handles results of AudioCacheSaver. Each of the three outcomes is ignored unless its
     * FILENAME equals savingFileName. A late result of an earlier save of another file therefore
     * does nothing once startSave has moved savingFileName on.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                if (fileName != null &&
                    fileName.equals(AudioCacheService.this.savingFileName))
                {
                    // Taking the arrival time as the save time makes hasUnsavedChanges false for
                    // every change stamped before this moment.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";

                    // The pending load starts only after savingFileName is cleared. The same
                    // hand-off runs for CANCELLED and ERROR, so a failed or cancelled save still
                    // lets the queued load go ahead.
                    if (AudioCacheService.this.pendingFileName != null &&
                        AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                if (fileName != null &&
                    fileName.equals(AudioCacheService.this.savingFileName))
                {
                    // A cancelled save leaves lastSavedTime unchanged, so hasUnsavedChanges stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null &&
                        AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                if (fileName != null &&
                    fileName.equals(AudioCacheService.this.savingFileName))
                {
                    // The generic error carries an empty FILE extra. lastSavedTime is left as it
                    // is, so the changes still count as unsaved.
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null &&
                        AudioCacheService.this.pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader. LOADED either merges a side file into the current map,
     * when MERGE_AND_DELETE was set by loadAndMerge, or activates the map of the file that is
     * current. The other outcomes are reported only for the file in loadingFileName.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                if (fileName != null &&
                    fileName.length() > 0)
                {
                    boolean isMergeAndDelete = intent.getBooleanExtra(
                            "com.ixlerel.dev5495.app86627.extra.MERGE_AND_DELETE", false);

                    // Merge path: the map registered in cacheMaps under fileName is merged with
                    // the current map, becomes currentCache and is stored under currentFileName.
                    // The side file is then deleted and marked not found, so loadAndMerge skips it
                    // afterwards.
                    if (isMergeAndDelete)
                    {
                        // The current file is never merged into itself.
                        if (fileName.equals(AudioCacheService.this.currentFileName))
                        {
                            return;
                        }

                        AudioCacheMap cache = AudioCacheService.getCache(fileName);

                        if (cache == null)
                        {
                            return;
                        }

                        // The listeners move to the incoming map so that its deletes and status
                        // changes reach this service once it becomes current.
                        cache.mapListener = mapListener;
                        cache.statusListener = cacheStatusListener;

                        // The loaded map is merged with the old current map through mergeFrom.
                        // When both are the same object, or there is no old map, the merge is
                        // skipped.
                        if (cache != currentCache)
                        {
                            if (AudioCacheService.this.currentCache != null)
                            {
                                cache.mergeFrom(AudioCacheService.this.currentCache);
                            }
                        }

                        AudioCacheService.this.currentCache = cache;
                        // The merged map is filed under the current file's name, not under
                        // fileName, so the next save of the current file writes the merged
                        // entries.
                        AudioCacheService.putCache(currentFileName, currentCache);

                        // The merged file is no longer needed
                        File file = getFileStreamPath(fileName);
                        final String path = file.getAbsolutePath();

                        if (file.exists())
                        {
                            // The deletion result is ignored. The not-found mark below is written
                            // whether or not the file actually goes away.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean isDeleted)
                                {
                                }
                            });

                            deleteTask.execute(path);
                        }

                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                        // Removing the entry drops the side file's registration, while the map
                        // object itself lives on as currentCache.
                        if (fileName != null && fileName.length() > 0 &&
                            AudioCacheService.cacheMaps != null)
                        {
                            AudioCacheService.cacheMaps.remove(fileName);
                        }

                        // Stamping the change makes hasUnsavedChanges true, so the merged result
                        // is written by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        return;
                    }

                    // Plain load: only a result for the current file is applied. When startLoad
                    // began this load, loadingFileName still equals fileName while switchCurrent
                    // runs. So if no map is registered, the startLoad inside switchCurrent is
                    // skipped rather than starting a second load.
                    boolean isCurrent = fileName.equals(AudioCacheService.this.currentFileName);

                    if (isCurrent)
                    {
                        switchCurrent(fileName, true);

                        if (fileName.equals(AudioCacheService.this.pendingFileName))
                        {
                            AudioCacheService.this.pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(AudioCacheService.this.loadingFileName))
                    {
                        // A load of a file that is no longer current is dropped without a
                        // broadcast. Clearing loadingFileName lets a later startLoad of that file
                        // run.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                if (fileName != null &&
                    fileName.equals(AudioCacheService.this.loadingFileName))
                {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }

                return;
            }

            // For a merge request, the missing file is marked so loadAndMerge skips it next time.
            // For a normal load, the generic error goes out if the name matches loadingFileName.
            if ("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev5495.app86627.extra.MERGE_AND_DELETE", false);

                if (isMergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null &&
                        fileName.equals(AudioCacheService.this.loadingFileName))
                    {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev5495.app86627.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped silently and are not marked, so loadAndMerge may
                // ask for the same file again.
                if (!isMergeAndDelete)
                {
                    if (fileName != null &&
                        fileName.equals(AudioCacheService.this.loadingFileName))
                    {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads for cache files other than the
     * current one. SAVED carries the item key in KEY and the local path in PATH. It fires any
     * autoplay PendingIntent and reports DOWNLOADED, and for keys in downloadingSet it also
     * releases the foreground count.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.KEY");

                if (key != null &&
                    key.length() > 0)
                {
                    String path = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                            false);

                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent throws CanceledException. It is
                                // swallowed so that the download is still reported below.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // Only keys tracked in downloadingSet adjust activeDownloads. Untracked keys
                    // are still reported but leave the count alone.
                    boolean notify = isDownloading(key);

                    if (notify)
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);

                            // An emptied set is dropped to null; isDownloading and addDownloading
                            // both treat null as empty.
                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // The last finished download triggers a save of the current file if
                            // anything changed. The service then leaves the foreground, and
                            // passing true also removes the notification.
                            saveIfChanged();
                            stopForeground(true);
                        }

                        return;
                    }

                    // Reached for keys that are not in downloadingSet: the result is still
                    // broadcast, but activeDownloads is left as it is.
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.KEY");

                if (key != null &&
                    key.length() > 0)
                {
                    boolean notify = isDownloading(key);

                    if (notify)
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);

                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        // A cancelled update sends no AudioCache broadcast. It only releases this
                        // download's share of the foreground count.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.ixlerel.dev5495.app86627.extra.KEY");

                if (key != null &&
                    key.length() > 0)
                {
                    boolean notify = isDownloading(key);

                    if (notify)
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);

                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied when its AUDIO_CACHE_FILENAME equals
     * currentFileName (isCurrent) or when currentCache already holds the URI. DOWNLOADED for
     * another file is also forwarded to AudioCacheUpdater so that file's map can record it.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the cache file name that was current when they started. A result
            // arriving after selectFile switched files therefore has isCurrent false.
            boolean isCurrent = fileName != null &&
                                fileName.equals(AudioCacheService.this.currentFileName);

            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // An item tagged with another file is still updated here if currentCache also
                // holds its URI.
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrent || currentCache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Tracking the URI makes download() return true for it at once, so a second
                    // request does not start a second download.
                    addDownloading(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    // Relays DOWNLOADING as an AudioCache broadcast with the same FROM_URI and
                    // TO_PATH extras.
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCompleted(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                                false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // notify is computed before the URI leaves downloadingSet. Computed
                        // afterwards, isDownloading would already be false and the count would not
                        // drop for a tracked download of another file.
                        boolean notify = isCurrent ||
                                         isDownloading(fromUri);

                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        // DOWNLOADED is broadcast for every applied result, whether or not it was
                        // tracked.
                        broadcastDownloaded(fromUri, toPath);

                        if (notify)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Results tagged with another cache file go to AudioCacheUpdater as
                    // SET_DOWNLOADED. This runs even when the block above has also updated
                    // currentCache for the same URI.
                    if (!isCurrent)
                    {
                        // Update file status
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Update the cache for the filename
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath !=  null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // All downloader extras, the autoplay ones included, are copied
                                // first. The AUDIO_CACHE_FILENAME, KEY and PATH values put after
                                // them take precedence.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.ixlerel.dev5495.app86627.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.ixlerel.dev5495.app86627.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlerel.dev5495.app86627.extra.PATH", toPath);

                            // Started as a foreground service so that AudioCacheUpdater can be
                            // launched while the app is in the background on Android O and later,
                            // where the started service must then call startForeground.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                    return;
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrent ||
                    AudioCacheService.this.currentCache.contains(fromUri)))
                {
                    // Both byte counts default to 0 when the extras are missing.
                    long progress = intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev5495.app86627.extra.TOTAL_BYTES", 0);
                    String fileTitle = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    if (toPath != null)
                    {
                        // The title is the part after the last '/', or after the last backslash if
                        // there is no '/'. For "/data/cache/ep1.mp3" it is "ep1.mp3". A path
                        // without separators is used whole.
                        int slashIndex = toPath.lastIndexOf('/');

                        if (slashIndex < 0)
                        {
                            slashIndex = toPath.lastIndexOf('\\');
                        }

                        if (slashIndex >= 0)
                        {
                            fileTitle = toPath.substring(slashIndex + 1);
                        }
                        else
                        {
                            fileTitle = toPath;
                        }
                    }

                    // The shared builder is reused, so the text set here stays on later
                    // notifications until download() resets it to empty. The byte counts are
                    // passed to setProgress as ints.
                    Notification notification = downloadNotification().setContentText(fileTitle).
                                         setProgress((int)total, (int)progress, false).
                                         build();

                    // Posting under the same id that startForeground used updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrent || AudioCacheService.this.currentCache.contains(fromUri)))
                {
                    // Unlike DOWNLOADED, no AudioCache broadcast is sent for a cancel. Only the
                    // item state and the foreground count change.
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean notify = isCurrent ||
                                     isDownloading(fromUri);

                    if (notify)
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrent || AudioCacheService.this.currentCache.contains(fromUri)))
                {
                    // The ERROR state is stored before the error broadcast goes out.
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE");

                    // A non-empty downloader message is forwarded in ERROR_MESSAGE, with the
                    // episode's URI in FROM_URI; otherwise the generic error without details is sent.
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean notify = isCurrent ||
                                     isDownloading(fromUri);

                    if (notify)
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    private NotificationManager notificationManager;
    /**
     * Package-visible. Every broadcast this service sends or receives goes through this in-process
     * LocalBroadcastManager, which is set in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built lazily by downloadNotification and shared by the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy. Null means
     * it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Declared before currentCache on purpose. Field initializers run in textual order, so the map
     * of currentCache receives this listener; declared below it, the map would get null.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean result)
        {
            // A failed delete goes out as ERROR, with the FILE extra set to the URI and a message
            // naming the local path.
            if (result)
            {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            }
            else
            {
                AudioCacheService.this.broadcastError(fromUri,
                    getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * A map exists from construction, before onCreate, so the delegating getters work on a new
     * instance right away. Its status listener is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
            mapListener);

    /**
     * Every status change of the current map stamps lastChangeTime, which makes the cache count as
     * unsaved. The change is rebroadcast as STATUS_CHANGE and then passed to the optional
     * statusListener.
     */
    private AudioCacheSource.StatusListener cacheStatusListener = new AudioCacheSource.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileOrFromUri,
                                          CacheItem.CacheState state)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileOrFromUri, state);

            if (AudioCacheService.this.statusListener != null)
            {
                AudioCacheService.this.statusListener.onStatusChanged(fileOrFromUri, state);
            }
        }
    };

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channel "audio_cache" is the one downloadNotification builds on, and from Android O a
        // notification needs an existing channel. The channel has low importance, no badge, lights
        // or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map with a fresh one before the status listener is attached.
        if (currentCache == null ||
            currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    mapListener);
        }

        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.FileDownloader.broadcast.ERROR");
            // CATEGORY_DEFAULT is listed because IntentFilter matching rejects an intent carrying
            // a category that the filter lacks.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Every call raises activeDownloads. startForeground with the same id and a new notification
     * replaces the one shown, so all downloads share one notification.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches the start intent by its action. START and SET_ITEM only make sure the service is
     * created. Returning START_NOT_STICKY lets Android leave the service stopped if it kills the
     * process while no start is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // An empty or missing FILENAME falls back to currentFileName, and if both are empty
            // startSave does nothing. With ONLY_IF_CHANGED set, the save also requires
            // hasUnsavedChanges.
            String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
            boolean isEmpty = fileName == null || fileName.length() == 0;

            if (isEmpty && currentFileName != null &&
                           currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            boolean saveOnlyIfChanges = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!saveOnlyIfChanges || hasUnsavedChanges())
            {
                save(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback as SAVE_CACHE. startLoad then ignores an empty name and a name that is
            // already loading.
            String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
            boolean isEmpty = fileName == null || fileName.length() == 0;

            if (isEmpty && currentFileName != null &&
                           currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            startLoad(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE false lets an item whose file already exists be reported as
            // ALREADY_IN_CACHE instead of being fetched again.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Saves currentCache under currentFileName only while lastChangeTime is newer than
     * lastSavedTime. With no current file name, startSave drops the request.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Saves currentCache under the given name unconditionally, without the change check.
     */
    private void save(final String fileName)
    {
        startSave(fileName, AudioCacheService.this.currentCache);
    }

    private void startSave(final String fileName,
                           final AudioCacheMap audioCache)
    {
        // A save is refused for an empty name, a null map, or a name already being saved. A save
        // of a different name replaces savingFileName, so the earlier save's result is then
        // ignored by the saver receiver.
        final boolean isEmpty = fileName == null || fileName.length() == 0;
        boolean startNow = !isEmpty && audioCache != null &&
                           !fileName.equals(savingFileName);

        if (startNow)
        {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);

            // The map goes into cacheMaps before the saver starts, and only the file name travels
            // in the intent.
            putCache(fileName, audioCache);
            intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
            savingFileName = fileName;
            // startForegroundService allows the saver to be started from the background on Android
            // O and later.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    final void startLoad(final String fileName)
    {
        // Refuses an empty name and one that is already loading. loadingFileName is set before
        // startService, so a repeated request is skipped until a loader result clears it.
        boolean isEmpty = fileName == null || fileName.length() == 0;

        if (!isEmpty &&
            !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Static registry of maps by cache file name, shared by every instance of this service and
     * created lazily in putCache. putCache keeps null and empty names out and never stores a null
     * map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name instead of storing it, and an empty or null name is ignored.
     */
    public static void putCache(final String fileName,
                                final AudioCacheMap audioCache)
    {
        boolean isEmpty = fileName == null || fileName.length() == 0;

        if (!isEmpty)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (audioCache != null)
                {
                    cacheMaps.put(fileName, audioCache);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or when the name has no map.
     */
    public static AudioCacheMap getCache(final String fileName)
    {
        boolean isEmpty = fileName == null || fileName.length() == 0;

        if (!isEmpty && cacheMaps != null)
        {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Sets "notfound_" + fileName to true in the private preferences file named after this class's
     * simple name; for "old.cache" the key is "notfound_old.cache". loadAndMerge reads the same
     * key, and apply() writes it in the background.
     */
    private static void markNotFound(final Context context,
                                     final String fileName)
    {
        boolean isEmpty = fileName == null || fileName.length() == 0;

        if (!isEmpty)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean(PREFERENCES_FILE_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load fileName for merging into the current map; the LOADED handler
     * then merges it and deletes the file. Nothing is started for the current file or for one
     * already marked not found.
     */
    public final void loadAndMerge(final String fileName)
    {
        if (fileName.length() > 0)
        {
            // Skip files already known to be missing
            boolean isNotFound = false;
            boolean isEmpty = fileName.length() == 0;

            if (!isEmpty)
            {
                SharedPreferences prefs = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);

                if (prefs != null)
                {
                    isNotFound = prefs.getBoolean(PREFERENCES_FILE_NOTFOUND_PREFIX + fileName, false);
                }
            }

            // No loadingFileName is set here, so several merge loads can run at once and none of
            // them blocks startLoad.
            if (!isNotFound && !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev5495.app86627.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName current. A registered map takes over the listeners, and if keepDownloaded is
     * set and it differs from the current map, it is merged with that map. Without one, an empty
     * map is registered and a load is started, whose LOADED result calls back here and finds the
     * registered map.
     */
    private void switchCurrent(final String fileName,
                               boolean keepDownloaded)
    {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null)
        {
            // Start with an empty map and load the file into it
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    mapListener);
            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoad(fileName);
        }
        else
        {
            cache.mapListener = mapListener;
            cache.statusListener = cacheStatusListener;

            if (keepDownloaded &&
                currentCache != null &&
                cache != currentCache)
            {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // currentFileName changes only after currentCache, so downloads started from now on are
        // tagged with the new name.
        currentFileName = fileName;
    }

    /**
     * Switches to another cache file. With a named current file, its map is registered and saved
     * first, and the new file gets no merge (keepDownloaded false). With no name yet, the unnamed
     * map is merged into the new file's map, so downloads made before any selection are kept.
     * Example: "" to "a" merges; "a" to "b" saves "a", then switches without merging.
     */
    public final void selectFile(final String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                boolean isCurrent = fileName.equals(currentFileName);

                if (isCurrent)
                {
                    // Reselecting the current file neither saves nor reloads.
                    return;
                }

                boolean needsToSaveFirst = currentFileName != null &&
                                           currentFileName.length() > 0;

                if (needsToSaveFirst)
                {
                    putCache(currentFileName, currentCache);
                    save(currentFileName);
                }
                else
                {
                    switchCurrent(fileName, true);
                    return;
                }
            }

            // Also reached when currentCache is null, in which case nothing is saved first.
            switchCurrent(fileName, false);
        }
    }

    /**
     * Example: a change at 5000 with a save confirmed at 4000 gives true; once SAVED arrives at
     * 6000 it gives false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Backed by an ArraySet created on first use. Adding the same URI twice keeps one entry.
     */
    private void addDownloading(final String fromUri)
    {
        if (downloadingSet == null)
        {
            downloadingSet = new ArraySet<>();
        }

        downloadingSet.add(fromUri);
    }

    /**
     * A null URI or a null set both give false.
     */
    final boolean isDownloading(final String fromUri)
    {
        return downloadingSet != null && fromUri != null &&
               downloadingSet.contains(fromUri);
    }

    /**
     * Shortcut without overwrite and without an autoplay PendingIntent.
     */
    public final boolean download(final String fromUri,
                                  boolean autoplay)
    {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns one shared builder. Callers set the content text and progress on it before build(),
     * and those settings carry over into later notifications.
     */
    private NotificationCompat.Builder downloadNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }

    // autoplayIntent is sent once the file has been downloaded
    public final boolean download(final String fromUri,
                                  boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent)
    {
        // Do nothing if it's already being downloaded
        if (isDownloading(fromUri))
        {
            return true;
        }

        if (currentCache == null ||
            fromUri == null ||
            fromUri.length() == 0)
        {
            return false;
        }

        // An item that is marked cached but whose file is gone falls through and is downloaded
        // again.
        if (!overwrite && currentCache.isCached(fromUri))
        {
            String toPath = currentCache.getFilePath(fromUri);
            File file = new File(toPath);

            if (file.exists())
            {
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Without a connection, false is returned and the item's state is left unchanged.
        if (!ConnectivityUtil.isAvailable())
        {
            return false;
        }

        // Shown only for a download that is started, so its result lowers the count again.
        Notification notification = downloadNotification().setContentText("").
                           build();
        showForeground(notification);

        // The item is queued and given a temp path before the downloader starts. TO_PATH is read
        // back from the map after setPath.
        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(currentCache.getDirectory());
        cacheDir.mkdirs(); // Make sure the dir exists
        String tempPath = currentCache.createTempPath(fromUri);
        currentCache.setPath(fromUri, tempPath);

        // Start a FileDownloader in the background and listen to the results
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        intent.putExtra(EXTRA_TO_PATH,
                currentCache.getFilePath(fromUri));

        intent.putExtra("com.ixlerel.dev5495.app86627.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file so its results can be routed correctly after a
        // switch.
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> invalidMimes = new ArrayList<>();
        invalidMimes.add("text/html");
        intent.putStringArrayListExtra("com.ixlerel.dev5495.app86627.extra.UNACCEPTABLE_MIME_TYPES",
                invalidMimes);

        startService(intent);
        // The URI is tracked after startService. The DOWNLOADING broadcast adds it again, which
        // the set ignores.
        addDownloading(fromUri);
        return true;
    }

    /**
     * Asks FileDownloader to cancel a QUEUED or DOWNLOADING item of the current map. Its CANCELLED
     * broadcast then updates the state and the foreground count. Other states, a null map or an
     * empty URI do nothing.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (currentCache == null || fromUri == null || fromUri.length() == 0)
        {
            return;
        }

        // Do nothing if is not a cancellable state
        CacheItem.CacheState state = currentCache.getState(fromUri);
        boolean isQueued = state == CacheItem.CacheState.QUEUED;
        boolean isDownloading = state == CacheItem.CacheState.DOWNLOADING;

        if (!isQueued && !isDownloading)
        {
            return;
        }

        Intent intent = new Intent("com.ixlerel.dev5495.app86627.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Deletes the local file of a cached item in the background. Returns false for an empty URI,
     * no map, no connection, or an item that is not cached. Otherwise it returns true once the
     * deletion has started or the file is found already gone.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (currentCache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }

        if (!ConnectivityUtil.isAvailable())
        {
            return false;
        }

        if (!currentCache.isCached(fromUri))
        {
            return false;
        }

        final String localPath = currentCache.getFilePath(fromUri);

        if (localPath != null && localPath.length() > 0)
        {
            File file = new File(localPath);

            if (file.exists())
            {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean isDeleted)
                    {
                        if (isDeleted)
                        {
                            // On success the item goes back to READY and not completed, and
                            // DELETED carries the URI and the removed path.
                            currentCache.setCompleted(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);

                            broadcastDeleted(fromUri, localPath);
                        }
                        else
                        {
                            broadcastError(fromUri,
                                getString(R.string.unable_to_delete_file, localPath));
                        }
                    }
                });

                deleteTask.execute(localPath);
            }
            else
            {
                // A file that is already missing is treated as deleted, but no DELETED broadcast
                // is sent.
                currentCache.setCompleted(fromUri, false);
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * The getters and setters below delegate to currentCache. Once onDestroy has cleared it, the
     * getters fall back to "", CacheItem.empty(), false, -1 or NONE, and the setters do nothing.
     */
    public final String getCacheDirectory()
    {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getItem(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean containsItem(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.contains(fromUri);
        }

        return false;
    }

    public final boolean isCached(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(fromUri);
        }

        return false;
    }

    public final void setCompleted(final String fromUri,
                                   boolean completed)
    {
        if (currentCache != null)
        {
            currentCache.setCompleted(fromUri, completed);
        }
    }

    @Override
    public final int getProgress(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getProgress(fromUri);
        }

        return -1;
    }

    public final void setProgress(final String fromUri,
                                  int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem.CacheState getState(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getState(fromUri);
        }

        return CacheItem.CacheState.NONE;
    }

    public final void setState(final String fromUri,
                               CacheItem.CacheState state)
    {
        if (currentCache != null)
        {
            currentCache.setState(fromUri, state);
        }
    }

    public final void setProgressAndState(final String fromUri,
                                          int progress, CacheItem.CacheState state)
    {
        if (currentCache != null)
        {
            currentCache.setProgressAndState(fromUri, progress, state);
        }
    }

    public final String getFilePath(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getFilePath(fromUri);
        }

        return "";
    }

    public final String getTempPath(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getTempPath(fromUri);
        }

        return "";
    }

    /**
     * The receivers are unregistered before the final save, so this instance does not handle that
     * save's SAVED result. The listeners are then cut from the map, which may stay in cacheMaps,
     * so it no longer calls into the destroyed service.
     */
    @Override
    public void onDestroy()
    {
        // Save cache and unregister receiver here
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged(); // Only starts the save if the cache changed

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Optional outside listener. cacheStatusListener passes status changes to it after
     * broadcasting them.
     */
    private AudioCacheSource.StatusListener statusListener;

    /**
     * Every broadcast below carries CATEGORY_DEFAULT, so a receiving IntentFilter must list that
     * category to match.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name in STATUS, so a receiver can turn it back with
     * CacheState.valueOf. The FILE extra holds either a file name or a URI.
     */
    private void broadcastStatusChange(final String fileOrFromUri,
                                       final CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.STATUS", state.name());
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILE", fileOrFromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(final String fileName, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app86627.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev5495.app86627.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves through a live instance when one is passed; otherwise it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED. A newly created instance has both timestamps at 0 and an
     * empty current file, so on a new instance that request saves nothing; it takes effect on a
     * running one.
     */
    static void saveIfChangedOrStart(final Context context,
                                     final AudioCacheService service)
    {
        if (service != null)
        {
            service.saveIfChanged();
            return;
        }

        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * START and SET_ITEM have no handling in onStartCommand beyond bringing the service up.
     */
    public static final String ACTION_START =
            "com.ixlerel.dev5495.app86627.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE =
            "com.ixlerel.dev5495.app86627.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE =
            "com.ixlerel.dev5495.app86627.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM =
            "com.ixlerel.dev5495.app86627.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD =
            "com.ixlerel.dev5495.app86627.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
            "com.ixlerel.dev5495.app86627.AudioCache.action.DELETE";

    public static final String EXTRA_FROM_URI =
            "com.ixlerel.dev5495.app86627.extra.FROM_URI";

    public static final String EXTRA_TO_PATH =
            "com.ixlerel.dev5495.app86627.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE =
            "com.ixlerel.dev5495.app86627.extra.OVERWRITE";

    public static final String EXTRA_AUTOPLAY =
            "com.ixlerel.dev5495.app86627.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.ixlerel.dev5495.app86627.extra.AUTOPLAY_INTENT";

    /**
     * When true, SAVE_CACHE saves only if hasUnsavedChanges holds.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.ixlerel.dev5495.app86627.extra.ONLY_IF_CHANGED";

    /**
     * Prefix of the per-file not-found flags written by markNotFound and read by loadAndMerge.
     */
    private static final String PREFERENCES_FILE_NOTFOUND_PREFIX = "notfound_";

}
