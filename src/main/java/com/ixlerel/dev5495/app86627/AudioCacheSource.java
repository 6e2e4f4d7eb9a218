/*
 * Lets callers read a URI's download progress and cache state, and receive a callback on each
 * state change.
 */
package com.ixlerel.dev5495.app86627;

/**
 * Read access to the audio cache, and the listener for its state changes.
 */
public interface AudioCacheSource
{
    int getProgress(String fromUri);

    CacheItem.CacheState getState(String fromUri);

    interface StatusListener
    {
        void onStatusChanged(String fileOrFromUri, CacheItem.CacheState state);
    }
}
