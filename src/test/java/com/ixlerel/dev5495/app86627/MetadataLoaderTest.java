/*
 * Robolectric tests of the three metadata loaders, each given a listener that stores its result.
 * await idles the main looper and sleeps in turns, so the result delivered on the main thread is
 * picked up. The stream loader is checked against an HTTP address and against port 1, and the file
 * and asset loaders against tags registered on the shadow metadata retriever.
 */
package com.ixlerel.dev5495.app86627;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {
    private StreamMetadata result;
    /**
     * Written when a loader reports; await polls this field.
     */
    private final MetadataLoader.Listener listener = m -> result = m;

    private StreamMetadata await() throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds; a null return means no result arrived.
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return result;
    }

    @Test
    public void streamServerStatusAndSong() throws Exception {
        // The expected values are whatever the stream at this local address reports for song,
        // server status, listeners and bitrate.
        new StreamMetadataLoader(listener).execute("http://127.0.0.1:8765/stream");
        StreamMetadata m = await();
        assertEquals("Stand-in Artist - Stand-in Song", m.getSongTitle());
        assertEquals(1, m.serverStatus);
        assertEquals(3, m.currentListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
    }

    @Test
    public void unreachableStreamGivesEmpty() throws Exception {
        new StreamMetadataLoader(listener).execute("http://127.0.0.1:1/stream");
        // An unreachable address must yield the shared empty instance itself, not merely an equal
        // one.
        assertSame(StreamMetadata.empty(), await());
    }

    @Test
    public void fileTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/episode.mp3", METADATA_KEY_TITLE, "File song");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/episode.mp3", METADATA_KEY_BITRATE, "64000");
        new FileMetadataLoader(listener).execute("/sdcard/episode.mp3");
        StreamMetadata m = await();
        assertEquals("File song", m.getSongTitle());
        // A bitrate tag of 64000 must show up as 64.
        assertEquals(64, m.bitrate);
    }

    @Test
    public void assetTags() throws Exception {
        File f = File.createTempFile("asset", ".mp3");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The tag is registered under a data source built from the same descriptor, offset 0 and
        // length 10, so the shadow retriever finds it when the loader reads the asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, 10),
                METADATA_KEY_TITLE, "Asset song");
        new AssetMetadataLoader(listener).execute(fd);
        assertEquals("Asset song", await().getSongTitle());
    }
}
