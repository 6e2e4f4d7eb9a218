/*
 * Checks that the ringtone service turns a cached episode into the default ringtone, or broadcasts
 * an error when the cached file is missing. setRingtone builds an AudioCacheMap, puts it into
 * AudioCacheService, and marks the episode completed. It optionally writes the episode bytes at
 * the map's file path and starts the service with the podcast screen's extras. It then polls until
 * a broadcast arrives, leaving its action in the action field for the tests to assert on.
 */
package com.ixlerel.dev5495.app86627;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's extra keys and broadcast actions.
     */
    private static final String P = "com.ixlerel.dev5495.app86627.SetRingtoneService.";
    private static final String URI = "http://127.0.0.1:8765/episodes/ep1.mp3";
    /**
     * The received broadcast's action, null until one arrives; JUnit makes a new instance per
     * test, so it starts null each time.
     */
    private String action;

    /**
     * Marks the episode downloaded in the cache map, starts the service with the extras the podcast
     * screen gives it and waits for its broadcast.
     */
    private void setRingtone(byte[] downloaded) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        // The map is put under the cache file name through AudioCacheService.putCache, where the
        // service under test is meant to look it up.
        AudioCacheService.putCache("audio_cache.dat", cache);
        cache.setPath(URI, cache.createTempPath(URI));
        // The entry is marked completed even when no bytes are written, so the error case is a
        // completed entry whose file is absent.
        cache.setCompleted(URI, true);
        File file = new File(cache.getFilePath(URI));
        file.getParentFile().mkdirs();
        if (downloaded != null) {
            Files.write(file.toPath(), downloaded);
        }
        Context c = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
            }
        }, filter);
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = URI;
        b.title = "Episode 1";
        b.type = AudioItem.ItemType.PODCAST;
        // The extras mirror what the podcast screen sends, including an explicitly null audio
        // folder.
        Intent intent = new Intent(c, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", b.build())
                .putExtra(P + "AUDIO_FOLDER", (String) null)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, idling the main looper
        // each time so posted broadcasts are delivered; if none arrives, action stays null.
        for (int i = 0; i < 100 && action == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void downloadedEpisodeBecomesDefaultRingtone() throws Exception {
        setRingtone(new byte[]{1, 2, 3});
        assertEquals(P + "RINGTONE_SET", action);
        Context c = RuntimeEnvironment.getApplication();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE);
        // Reads the new default ringtone's content back through the content resolver and requires
        // the same bytes that were written to the cache file.
        assertArrayEquals(new byte[]{1, 2, 3}, c.getContentResolver().openInputStream(set).readAllBytes());
    }

    @Test
    public void missingFileSendsError() throws Exception {
        setRingtone(null);
        assertEquals(P + "ERROR", action);
    }
}
