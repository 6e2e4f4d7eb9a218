/*
 * Marks one download as finished in a cache file, running as a foreground IntentService. It
 * prefers the map registered with AudioCacheService, so a change there is seen at once in memory.
 * Otherwise it rebuilds a map from the file with AudioCacheLoader.read, or starts an empty one
 * when the file is missing. The updated map is written back with AudioCacheSaver.write, and the
 * outcome is broadcast with every request extra.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the finished download KEY at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its map in memory, else the file, else a new map) and writes that file.
 * Reports SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService
        AudioCacheSaver.showForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.KEY");
        String result = "SAVED";

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            if (cache == null)
            {
                // This map is not registered with AudioCacheService, so it lives only for this
                // write.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                try
                {
                    cache.items.putAll(AudioCacheLoader.read(this, fileName));
                }
                catch (FileNotFoundException e)
                {
                    // A new file is written
                }
            }

            // Only the last segment of PATH is stored; getFilePath later resolves it against the
            // cache directory.
            cache.setPath(key, intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.PATH"));
            cache.setCompleted(key, true);
            // On a registered map this notifies its statusListener on this worker thread, before
            // the file is written.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when the map is registered, so it holds the new state
            // without a separate save request.
            AudioCacheSaver.write(this, fileName, cache);
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            // On any failure ERROR is reported; changes already made to a registered map stay in
            // memory.
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and the autoplay extras go back with the reply, so the receiver knows which
        // item was finished and what the request asked to follow.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
