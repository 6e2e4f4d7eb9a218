/*
 * Turns a serialized cache file into an in-memory AudioCacheMap on a worker thread. onHandleIntent
 * reads the stored map with read(), copies it into a fresh AudioCacheMap sized by
 * AudioCacheService.defaultCacheSize(), registers it under the file name and then broadcasts the
 * outcome. read() is shared with AudioCacheUpdater, which uses it the same way when no map is
 * registered.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the private file FILENAME into a new map and registers it with
 * AudioCacheService.putCache before reporting LOADED. A missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR. The request's extras (FILENAME, MERGE_AND_DELETE) go with the result.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
        String result = "LOADED";

        try
        {
            // The map is filled completely before putCache, so it is never registered half-loaded,
            // and on any failure nothing is registered.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // A file whose top object is not a Map throws ClassCastException from read(); wrong
            // key or value types inside the map are not checked here.
            cache.items.putAll(read(this, fileName));
            AudioCacheService.putCache(fileName, cache);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            result = "ERROR";
        }

        // The action is the fixed prefix plus the result word, for example
        // "...broadcast.FILE_NOT_FOUND", so receivers register one action per outcome.
        Intent resultIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the reply to the file name and flags
        // it sent.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @SuppressWarnings("unchecked")
    static Map<String, CacheItem> read(Context context, String fileName) throws IOException, ClassNotFoundException
    {
        // openFileInput throws FileNotFoundException when the private file does not exist, and
        // onHandleIntent reports that case separately.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));

        try
        {
            // Reads exactly one object, the whole map as AudioCacheSaver.write stored it.
            return (Map<String, CacheItem>) in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
