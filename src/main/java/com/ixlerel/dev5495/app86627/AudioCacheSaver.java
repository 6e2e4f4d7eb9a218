/*
 * Saves a registered AudioCacheMap from a foreground IntentService. onStartCommand posts the
 * notification before any work. onHandleIntent looks the map up by FILENAME in AudioCacheService,
 * serializes its items with write(), and broadcasts the outcome. write() is also used by
 * AudioCacheUpdater, and both services call showForeground with different ids.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the private file
 * of that name. Reports SAVED, CANCELLED when no map is registered, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService
        showForeground(this, 1);
        // startForeground runs before the intent is queued for the worker, which keeps within the
        // time a foreground-service start allows; each queued intent repeats it with the same id.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ixlerel.dev5495.app86627.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";

        try
        {
            // A missing map is not an error: the request is answered with CANCELLED and no file is
            // touched.
            if (cache == null)
            {
                result = "CANCELLED";
            }
            else
            {
                write(this, fileName, cache);
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.ixlerel.dev5495.app86627.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back, unlike the loader and the updater, which copy every extra.
        resultIntent.putExtra("com.ixlerel.dev5495.app86627.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));

        try
        {
            // Every CacheItem must be Serializable, or writeObject throws
            // NotSerializableException, an IOException that is reported as ERROR.
            out.writeObject(cache.items);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * On the "audio_cache" channel that AudioCacheService creates. Each service uses its own id,
     * so ending it does not remove the download notification.
     */
    static void showForeground(Service service, int id)
    {
        // The builder takes the channel id; the notification carries only the system download
        // icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").
                setSmallIcon(android.R.drawable.stat_sys_download).
                build());
    }
}
