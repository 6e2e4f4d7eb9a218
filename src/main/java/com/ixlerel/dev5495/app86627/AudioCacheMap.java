/*
 * Records downloaded and playing audio in memory, keyed by source URI, in a synchronized HashMap
 * that AudioCacheSaver serializes whole. Writers go through obtain(), which creates an item the
 * first time a URI is touched, so every setter adds an entry for its URI. Readers use getItem(),
 * which returns CacheItem.empty() instead of adding one. Only setState notifies statusListener.
 * Paths are rebuilt from getDirectory() plus the stored file name, so the stored map holds no
 * absolute paths.
 */
package com.ixlerel.dev5495.app86627;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items by source URI. The files live in one directory on external storage; an item keeps
 * only its file's name there. Every state change is reported to statusListener.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /**
     * One shared instance with capacity 0 and no listener; every holder sees the same items map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapListener mapListener;
    /**
     * May be null; setState checks before calling it.
     */
    public AudioCacheSource.StatusListener statusListener;
    // Synchronized, because the saver writes it out on a worker thread
    final Map<String, CacheItem> items;

    public AudioCacheMap(int size, MapListener mapListener)
    {
        // size is only the initial capacity; the map grows past it.
        this.items = Collections.synchronizedMap(new HashMap<String, CacheItem>(size));
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String fromUri)
    {
        // Holding the lock on items makes the get-then-put one step, so two threads touching a new
        // URI end up sharing a single CacheItem.
        synchronized (items)
        {
            CacheItem item = items.get(fromUri);

            if (item == null)
            {
                item = new CacheItem();
                items.put(fromUri, item);
            }

            return item;
        }
    }

    public boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public boolean isCached(String fromUri)
    {
        // An entry can exist without a finished download, for example one created by setState or
        // setProgress, so presence alone does not mean cached.
        CacheItem item = items.get(fromUri);
        return item != null && item.isDownloaded;
    }

    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // Never returns null, so getState and getProgress need no check for unknown URIs.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUri)
    {
        return getItem(fromUri).state;
    }

    public void setState(String fromUri, CacheItem.CacheState state)
    {
        // The item is created if needed, then the listener is called synchronously on the calling
        // thread.
        obtain(fromUri).state = state;

        if (statusListener != null)
        {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public int getProgress(String fromUri)
    {
        return getItem(fromUri).progress;
    }

    public void setProgress(String fromUri, int progress)
    {
        // Unlike setState, this notifies no listener; setProgressAndState sets progress first so
        // the listener already sees the new value.
        obtain(fromUri).progress = progress;
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state)
    {
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    public void setCompleted(String fromUri, boolean completed)
    {
        // isDownloaded is the flag that isCached and mergeFrom test.
        obtain(fromUri).isDownloaded = completed;
    }

    /**
     * The path of the item's file, or of the file of that name when there is no such item (the
     * podcast screen passes an item's fileName).
     */
    public String getFilePath(String fromUriOrName)
    {
        CacheItem item = items.get(fromUriOrName);
        // Example: a known URI whose item has fileName "1f3_ep.mp3" gives <dir>/1f3_ep.mp3, while
        // an unknown key is itself used as the file name.
        return new File(getDirectory(), item != null ? item.fileName : fromUriOrName).getPath();
    }

    /**
     * The download target for a URI: its file name prefixed by the URI's hash, so equal names
     * from different URIs do not collide.
     */
    public String createTempPath(String fromUri)
    {
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" +
                URLUtil.guessFileName(fromUri, null, null)).getPath();
    }

    public String getTempPath(String fromUri)
    {
        // The path is recomputed from the URI, not looked up, so it does not depend on setPath.
        return createTempPath(fromUri);
    }

    public void setPath(String fromUri, String path)
    {
        // Only the last path segment is kept, so a path given outside getDirectory() is later
        // resolved inside it by getFilePath.
        obtain(fromUri).fileName = new File(path).getName();
    }

    public String getDirectory()
    {
        // A fixed path under the external storage root; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev5495.app86627/files/audio_cache").getPath();
    }

    /**
     * Takes the other map's items that are missing here, and its downloaded items over any here.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The source map is locked for the whole iteration, as iterating a synchronizedMap
        // requires; each put into this map takes this map's own lock.
        synchronized (other.items)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // A downloaded item from the other map always wins, even over a downloaded one
                // here; otherwise an existing entry here is kept. The CacheItem objects themselves
                // are put as they are, so both maps then hold the same objects.
                if (entry.getValue().isDownloaded || !items.containsKey(entry.getKey()))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
