/*
 * A serializable record of one cached audio file, with defaults that make a fresh item an empty
 * entry in the NONE state. Its enum turns state names into display labels.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether the
 * download completed, the cache state and the stored play position in ms.
 */
public class CacheItem implements Serializable
{
    /**
     * A fixed id lets items serialized earlier still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String fileName = "";
    public boolean isDownloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING;

        // The name in sentence case, e.g. "Downloading"; NONE has no label.
        public CharSequence getLabel(Context context)
        {
            return this == NONE ? "" : name().charAt(0) + name().substring(1).toLowerCase(Locale.US);
        }
    }
}
