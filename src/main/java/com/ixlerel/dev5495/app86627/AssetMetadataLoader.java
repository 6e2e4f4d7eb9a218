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
        try (AssetFileDescriptor fd = fds[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataLoader.read(retriever);
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }
}
