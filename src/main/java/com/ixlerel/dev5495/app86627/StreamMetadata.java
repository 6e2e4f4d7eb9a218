/*
 * Holds track and server figures in package-visible fields filled by loaders; the numbers default
 * to 0 and the title to an empty string.
 */
package com.ixlerel.dev5495.app86627;

/** What a stream server or a file's tags tell about a track; empty() is the shared "nothing read". */
class StreamMetadata {
    /**
     * One instance is shared by every empty() call, so callers must not write to its fields.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    String songTitle = "";
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
