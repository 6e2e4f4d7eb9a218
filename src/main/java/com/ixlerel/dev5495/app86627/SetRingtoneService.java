/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and sound type from extras, open picks the source stream, and the bytes are copied into a new
 * media-store entry. Every request ends in exactly one local broadcast whose action is PREFIX plus
 * the result name, so callers must listen for both results.
 */
package com.ixlerel.dev5495.app86627;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode's file into the ringtone, notification or alarm folder, registers the copy in
 * the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR
 * when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and result action; senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.ixlerel.dev5495.app86627.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than alarm or notification also takes
        // the ringtone folder and flag.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any exception, from opening the source to setting the default,
        // skips straight to that broadcast.
        String result = PREFIX + "ERROR";
        try (InputStream in = open(item, folder)) {
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            File to = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
                    : MediaStore.Audio.Media.IS_RINGTONE, true);
            // From API 29 the media store places the file in the folder; before, the app writes it there.
            boolean placedByStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (placedByStore) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            } else {
                // Before API 29 the target folder may not exist yet, so it is created before the
                // file is written.
                to.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, to.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // From API 29 the copy goes through the store's output stream for the new entry;
            // before that it goes straight to the file path registered in DATA.
            try (OutputStream out = placedByStore ? getContentResolver().openOutputStream(uri) : new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the source.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The new entry becomes the default sound of the requested type only after all its
            // bytes are written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            // result stays ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** An asset is relative to the playlist folder (as in the podcast screen); a local item is a path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the asset at the root; folder "pod" and uri "a.mp3"
            // open "pod/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri);
        }
        // A remote episode's downloaded copy, from the cache map the podcast screen selects
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // A remote episode that has not been downloaded has no bytes to copy, so the request ends
        // with ERROR.
        throw new FileNotFoundException(item.uri);
    }
}
