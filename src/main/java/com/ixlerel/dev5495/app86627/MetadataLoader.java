/*
 * Base AsyncTask for metadata readers: a subclass implements doInBackground for its parameter type
 * P, and this class hands the result to the listener on the main thread.
 */
package com.ixlerel.dev5495.app86627;

import android.os.AsyncTask;

/**
 * Reads track information in the background and hands it to its listener, or StreamMetadata.empty()
 * when nothing could be read. A cancelled loader calls no one.
 */
abstract class MetadataLoader<P> extends AsyncTask<P, Void, StreamMetadata> {
    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
