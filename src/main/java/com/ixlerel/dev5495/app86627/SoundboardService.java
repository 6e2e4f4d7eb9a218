/*
 * Audio playback service built on AudioService that maps start intents carrying soundboard action
 * strings onto the base class's request handlers. It registers a receiver for the
 * audio-becoming-noisy broadcast on create, unregisters it on destroy, and turns that broadcast
 * into a pause. Audio focus is requested and abandoned through focusHelper, using an
 * AudioFocusRequest from API 26 and a stream type before that. A play request on a sound already
 * playing seeks to zero first. The player lifecycle hooks and processUrl have empty bodies.
 */
package com.ixlerel.dev5495.app86627;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily once and reused, so requesting and abandoning focus pass the same request
     * instance.
     */
    protected AudioFocusRequest focusRequest = null;

    public SoundboardService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any registration exception is swallowed, leaving the service running without
        // pause-on-noisy handling; the receiver is registered on the application context, so it is
        // unregistered on that same context.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // it is swallowed here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action only returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app86627.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixlerel.dev5495.app86627.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }

    /**
     * Service binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    protected final void onPlayerStarted() {
    }

    @Override
    protected final void onPlayerPaused() {
    }

    @Override
    protected final void onPlayerStopped() {
    }

    @Override
    protected final void onPlayerReleased() {
    }

    @Override
    final void processPlayRequest(Intent delayedStartIntent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.isCommandAvailable(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
        }
        // The base handling runs in every case, after any seek.
        super.processPlayRequest(delayedStartIntent);
    }

    @Override
    protected final void onPlaybackEvent(String action, long timestamp) {
    }

    @Override
    protected final void processUrl(String url) {
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // AudioFocusRequest.Builder exists only from API 26; within this class it is reached only
        // from the Android O branches. Focus is full gain, delayed gain is accepted, playback
        // pauses instead of ducking, and changes go to focusHelper.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already Gained and a helper exists; a failed request
        // leaves audioFocus unchanged, so the next call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != FocusState.Gained && focusHelper != null) {
                if (focusHelper.requestFocus(getAudioFocusRequest())) {
                    audioFocus = FocusState.Gained;
                    return;
                }
            }
        } else {
            if (audioFocus != FocusState.Gained && focusHelper != null) {
                if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = FocusState.Gained;
                    return;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Mirror of requestAudioFocus: only a Gained state moves to Released, and only when the
        // helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == FocusState.Gained && focusHelper != null) {
                if (focusHelper.abandonFocus(getAudioFocusRequest())) {
                    audioFocus = FocusState.Released;
                    return;
                }
            }
        } else {
            if (audioFocus == FocusState.Gained && focusHelper != null) {
                if (focusHelper.abandonFocus()) {
                    audioFocus = FocusState.Released;
                    return;
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State becomes Playing and the notification reads the title followed by the playing text
        // before the player is started.
        setState(PlaybackState.Playing);

        final String message = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(message);

        startPlayer();
    }

    @Override
    final int getServiceId() {
        return 1;
    }

    @Override
    final int getServiceMode() {
        // Matches the value onStartCommand returns.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // The action getters return the same strings onStartCommand dispatches on, so intents
        // built from them reach the matching handlers.
        return "com.ixlerel.dev5495.app86627.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixlerel.dev5495.app86627.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixlerel.dev5495.app86627.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ixlerel.dev5495.app86627.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixlerel.dev5495.app86627.soundboard.action.REWIND";
    }

    /**
     * Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause intent goes straight to onStartCommand instead of through the system, so
            // it is handled synchronously on the receiver's thread.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.ixlerel.dev5495.app86627.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ixlerel.dev5495.app86627.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
