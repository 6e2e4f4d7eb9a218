/*
 * Wraps one MediaPlayer for AudioService. open() resets it, applies the service's audio attributes
 * and starts an asynchronous prepare, and onPrepared sets the prepared flag before passing the
 * call to the service. Completion and error callbacks go straight to the service. Every reset,
 * stop and release clears the prepared flag, and the position and duration getters return -1 while
 * it is false.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The service's MediaPlayer. It remembers whether the current data source is prepared, so
 * position, duration and seeking are only asked of a prepared player.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared = false;

    AudioPlayer(AudioService service) {
        this.service = service;
        // This object, not the service, receives onPrepared, so the flag is set before the service
        // reacts.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void open(Context context, String uri) throws IOException {
        // The player must be back in the idle state before setDataSource; the reset also clears
        // the previous track's prepared flag.
        reset();
        mediaPlayer.setDataSource(context, Uri.parse(uri));
        mediaPlayer.prepareAsync();
    }

    void open(AssetFileDescriptor fd) throws IOException {
        reset();
        mediaPlayer.setDataSource(fd);
        // The player no longer needs the caller's descriptor once setDataSource returns, so it is
        // closed here.
        fd.close();
        // The result arrives through onPrepared; a failure during preparation goes to the
        // service's onError.
        mediaPlayer.prepareAsync();
    }

    private void reset() {
        prepared = false;
        mediaPlayer.reset();
        // The attributes are applied while the player is idle, before the data source is set.
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isCommandAvailable(PlayerCommand command) {
        // The command is not consulted: every command is available exactly when the player is
        // prepared.
        return prepared;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        // Skipped before preparation completes; the service then holds the Paused state, so
        // onPrepared does not start playback.
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    void stop() {
        prepared = false;
        // Uses reset rather than MediaPlayer.stop, so the player returns to idle and can be opened
        // again.
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        // After release the MediaPlayer cannot be used again; only AudioService.onDestroy calls
        // this.
        mediaPlayer.release();
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    int getCurrentPosition() {
        // -1 means "unknown" to callers; the service's position ticker only asks while the player
        // is prepared.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }
}
