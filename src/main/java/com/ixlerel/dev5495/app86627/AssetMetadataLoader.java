/*
 * Runs as the MetadataLoader's background step: it opens the one asset descriptor it is given in a
 * MediaMetadataRetriever, reads the tags through FileMetadataLoader.read, and turns any failure
 * into StreamMetadata.empty().
 */
package com.ixlerel.dev5495.app86627;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title and bitrate tags of an uncompressed asset. */
class AssetMetadataLoader extends MetadataLoader<AssetFileDescriptor> {
    AssetMetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; try-with-resources closes it whatever happens, after
        // the inner finally has released the retriever.
        try (AssetFileDescriptor fd = fds[0]) {
            try {
                // The offset and length are needed because an asset descriptor points into the APK
                // file, not at a file of its own.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return FileMetadataLoader.read(retriever);
            } finally {
                retriever.release(); // close() exists only from API 29
            }
        } catch (Exception e) {
            // Also catches an empty argument array and errors from closing the descriptor, since
            // the resource is initialised inside this try.
            return StreamMetadata.empty();
        }
    }
}
