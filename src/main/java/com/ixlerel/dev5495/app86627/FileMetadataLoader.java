/*
 * Background tag reader for a local file path. doInBackground opens a MediaMetadataRetriever on
 * the first path, passes it to read() and releases it whatever happens. Any failure becomes an
 * empty result, which MetadataLoader delivers to its listener.
 */
package com.ixlerel.dev5495.app86627;

import android.media.MediaMetadataRetriever;

/** Reads the title and bitrate tags of a local file. */
class FileMetadataLoader extends MetadataLoader<String> {
    FileMetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Only paths[0] is used; a missing or unreadable file makes setDataSource throw,
                // and the catch below handles it.
                retriever.setDataSource(paths[0]);
                return read(retriever);
            } finally {
                retriever.release(); // close() exists only from API 29
            }
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    /** The tags the retriever holds, or empty() when it has neither title nor bitrate. */
    static StreamMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title != null ? title : "";
        // The tag is in bits per second, and integer division gives kbps: "128000" becomes 128 and
        // "999" becomes 0.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return metadata;
    }
}
