/*
 * Foreground playback service. onStartCommand maps each action string to a process*Request method.
 * play() picks the data source (an asset, a cached file or the URI), hands it to AudioPlayer and
 * stays in Preparing until onPrepared starts playback. setState mirrors every state into the
 * playlist, the shared cache map and a STATE_CHANGED broadcast. A static instance lets the
 * playlist manager deliver loaded lists from its thread, and adopt() moves them onto the main
 * thread. Subclasses change the actions, the notification id, the start mode and the hooks by
 * overriding the methods near the end.
 */
package com.ixlerel.dev5495.app86627;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist (or a URI given in a play intent) with MediaPlayer,
 * keeps a foreground notification while it plays, and reports every change through local
 * broadcasts. Screens bind to it and start it with the audio.action.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Playing, Paused, Preparing, Stopped
    }

    public enum FocusState {
        Gained, Released
    }

    private static final String PREFIX = "com.ixlerel.dev5495.app86627.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    public static final String ACTION_URL = PREFIX + "audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * The notification channel for playback, created on each updateNotification call.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /**
     * 0 until a play intent carries PLAYER_TYPE; later intents without that extra keep the last
     * value.
     */
    int playerType;
    /** Index of the playing item in the playlist, -1 for none. */
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    /**
     * Tracks whether focus is held, so requests and abandons are not repeated; the focus listener
     * also updates it.
     */
    FocusState audioFocus = FocusState.Released;
    AudioFocusHelper focusHelper;

    /**
     * A main-looper handler; it drives the position ticker and the adopt() hand-off from worker
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The path or URI opened last; isStreaming and isPlayingFile test it, and it keeps its value
     * after a stop.
     */
    private String dataSource;
    private String nowPlayingText;
    /**
     * Set by any play request and cleared by stop; it is only reported through isActive.
     */
    private boolean active = false;
    /**
     * Once a type-2 request turns it on, it stays on until setUseCache(false).
     */
    private boolean useCache = false;
    /** Position in ms to seek to once the player is prepared; -1 for none. */
    private int pendingSeek = -1;
    /** A play request that waits for its playlist to be loaded. */
    private Intent pendingPlay;

    public AudioService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start command can arrive, so adopt() can find the service.
        instance = this;
        player = new AudioPlayer(this);
        focusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        // Drops the ticker and any pending adopt() runnables, so none of them runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        abandonAudioFocus();
        player.release();
        onPlayerReleased();
        // Compared first, so a newer instance created meanwhile is not cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing but return the start mode.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The hook sees every action, known or not, before it is handled.
            onPlaybackEvent(action, System.currentTimeMillis());
            // The overridable getters are compared first; the URL and conditional actions use the
            // constants, so a subclass cannot rename them.
            if (action.equals(getPlayAction())) {
                processPlayRequest(intent);
            } else if (action.equals(getPauseAction())) {
                processPauseRequest(false);
            } else if (action.equals(getStopAction())) {
                processStopRequest();
            } else if (action.equals(getNextAction()) || action.equals(getSkipAction())) {
                processSkipRequest();
            } else if (action.equals(getPreviousAction())) {
                // Previous goes through no manual or automatic source and no end check here; it
                // plays whatever index Playlist.previous() leaves current.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    // -1 means no seek, which also clears any pending seek.
                    playIndex(playlist.getCurrentIndex(), -1, null);
                }
            } else if (action.equals(getRewindAction())) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY by default: a killed service is not restarted to replay lost commands.
        return getServiceMode();
    }

    // Playlist manager hooks (called on its worker thread)

    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * The service takes the list when it has none, or when a play request waits for a list with
     * that id; the waiting request then runs.
     */
    private static void adopt(final Playlist list) {
        // Read once, because the volatile field may change before the posted runnable runs.
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        // Posted to the main thread, so the playlist fields are only swapped there and never on
        // the manager's thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent waiting = service.pendingPlay;
                // A list with another id while a request waits becomes current only when the
                // service has no list at all, and the request keeps waiting.
                if (waiting != null && list.id != null && list.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    service.pendingPlay = null;
                    service.playlist = list;
                    service.processPlayRequest(waiting);
                } else if (service.playlist == null) {
                    service.playlist = list;
                }
            }
        });
    }

    // Requests

    /**
     * Plays the intent's URI, or the playlist item at TRACK_INDEX (default: the current one). A
     * request for the item that is already playing or paused only seeks (SEEK_TO) and resumes.
     */
    void processPlayRequest(Intent intent) {
        // Active from the first request, even if nothing ends up playing.
        active = true;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Player type 2 is the podcast's, which its screens pair with setUseCache(true).
        if (playerType == 2) {
            useCache = true;
        }
        // -1 means no seek; 0 and positive values are positions in ms.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String uri = intent.getDataString();
        // A data URI bypasses the playlist: the built item has index -1, so onCompletion stops
        // instead of advancing.
        if (uri != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            play(builder.build(), -1, seekTo, title);
            return;
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds list "a" and the request names "b", so the request is parked
        // and the list is loaded, and adopt() resumes it when "b" arrives. A second such request
        // replaces the parked one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // The PendingIntent asks its owner to load the list; the list comes back
                    // through onPlaylistLoaded, not here.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.toString());
                }
            }
            return;
        }
        // With no id and no list, the request only marks the service active.
        if (playlist != null) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            // -1 is the screens' "no track chosen": the first item plays.
            playIndex(index == -1 ? 0 : index, seekTo, title);
        }
    }

    /** A pause while stopped reports the Stopped state again, unless the caller ignores that case. */
    void processPauseRequest(boolean ignoreIfStopped) {
        // Preparing is paused too; onPrepared then leaves the prepared player idle instead of
        // starting it.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            player.pause();
            setState(PlaybackState.Paused);
            onPlayerPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // Re-sends Stopped with the current item, so listeners get the state even though
            // nothing changed.
            setState(PlaybackState.Stopped);
        }
    }

    void processSkipRequest() {
        // MANUAL lets Playlist.next treat a user skip differently from an automatic advance; false
        // leaves playback as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
            playIndex(playlist.getCurrentIndex(), -1, null);
        }
    }

    void processStopRequest() {
        // The ticker stops before the state changes, so no position arrives after Stopped.
        handler.removeCallbacks(positionTicker);
        player.stop();
        active = false;
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
        abandonAudioFocus();
        onPlayerStopped();
        // Ends the started service; it stays alive while screens are bound.
        stopSelf();
    }

    void processRewindRequest() {
        seekTo(0);
    }

    /** Opens the intent's URL in a viewer; processUrl sees it first. */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        // The hook runs even for a null URL, which then opens nothing.
        processUrl(url);
        if (url != null) {
            // NEW_TASK is required to start an activity from a service context.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // Only reached while Playing, so the stopped case that true suppresses cannot arise.
            processPauseRequest(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Only acts while Paused, so it never restarts a stopped or preparing player.
            processPlayRequest(intent);
        }
    }

    // Playback

    private void playIndex(int index, int seekTo, String title) {
        // The index is not range-checked here; a null item plays nothing and leaves the current
        // index unchanged.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            playlist.setCurrentIndex(index);
            play(item, index, seekTo, title);
        }
    }

    private void play(AudioItem item, int index, int seekTo, String title) {
        // The same URI at the same index while not stopped is a resume, not a reload: the open
        // player and its position are kept.
        if (item.isSameAs(currentItem) && index == currentIndex && playbackState != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                requestAudioFocus();
                // Playback starts at once only if the player is prepared; otherwise Preparing lets
                // onPrepared start it.
                if (player.isPrepared()) {
                    setState(PlaybackState.Playing);
                    startPlayer();
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            // For the same item while Playing or Preparing, the request only seeks.
            return;
        }
        handler.removeCallbacks(positionTicker);
        if (playbackState != PlaybackState.Stopped) {
            // The outgoing item's cache entry is marked STOPPED before currentItem moves on.
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        // Kept until startPlayer, because the new source is not prepared yet.
        pendingSeek = seekTo;
        // TRACK_CHANGED is sent only when the index changes; two URI-only items both have -1 and
        // send none.
        if (index != currentIndex) {
            currentIndex = index;
            send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
        // Without a title, the item's own title or URI is shown, or the no-track text.
        nowPlayingText = title != null ? title : getTitle();
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // Focus is asked for but not required: playback goes ahead even when the request is
        // refused.
        requestAudioFocus();
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "audio" and uri "a.mp3" open assets/audio/a.mp3; an empty or
                // missing folder uses the uri as the asset path. openFd fails for a compressed
                // asset, and that failure is reported as an error.
                dataSource = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                player.open(getAssets().openFd(dataSource));
            } else {
                // The screens keep the shared cache map under this name (AudioCacheService.getCache).
                AudioCacheMap cache = useCache ? AudioCacheService.getCache("audio_cache.dat") : null;
                // Cached items play from the local file; everything else, including items still
                // downloading, streams from the URI.
                dataSource = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : item.uri;
                player.open(this, dataSource);
            }
        } catch (IOException | RuntimeException e) {
            // An IOException from opening and a RuntimeException such as IllegalStateException
            // both stop the service and send an error broadcast.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause that came while preparing keeps the prepared player paused.
        if (playbackState == PlaybackState.Preparing) {
            // Only here does the foreground notification start; a resume in play() keeps the
            // existing one.
            setState(PlaybackState.Playing);
            updateNotification(getNowPlayingText());
            startPlayer();
        }
    }

    void startPlayer() {
        // A pending seek of 0 is skipped, since a freshly prepared player already starts there.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        // Cleared even when not used, so a later resume does not jump back.
        pendingSeek = -1;
        player.start();
        onPlayerStarted();
    }

    /**
     * Advances as the playlist's repeat mode says (Playlist.next); stops when there is no next
     * item or the finished item was not from the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // An item played from a URI (index -1) never advances.
        if (playlist != null && currentIndex != -1 && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
            // Stopped first, so a repeated item is prepared again.
            playbackState = PlaybackState.Stopped;
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
            // A seek of 0 makes the next item start from the beginning.
            playIndex(playlist.getCurrentIndex(), 0, null);
        } else {
            // Stopping also ends the service unless screens are bound.
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playback, what, extra));
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stops first and reports afterwards, so receivers see Stopped before the error.
        processStopRequest();
        sendError(message);
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public void seekTo(int ms) {
        // Before preparation the position is kept and applied by startPlayer; a later seekTo
        // replaces it.
        if (player.isPrepared()) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    /** Sends STATE_CHANGED with the state's name, the player type and the current item. */
    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state for whoever holds it.
            playlist.state = state;
        }
        // Preparing leaves the cache state as it was; Playing maps to STREAMING or PLAYING, Paused
        // to PAUSED and Stopped to STOPPED.
        if (state != PlaybackState.Preparing) {
            // STREAMING or PLAYING follows the data source, so a cached file reports PLAYING.
            setCacheState(currentItem, state == PlaybackState.Playing ? (isStreaming() ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING) : state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : CacheItem.CacheState.STOPPED);
        }
        // The item is sent as a Parcelable and is null before the first play.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /**
     * Keeps a podcast episode's play state in the shared cache map, whose STATUS_CHANGE broadcast
     * redraws the list rows and the episode screen.
     */
    private void setCacheState(AudioItem item, CacheItem.CacheState state) {
        AudioCacheMap cache = useCache ? AudioCacheService.getCache("audio_cache.dat") : null;
        // Needs an item with a URI and a map already registered under that name; otherwise nothing
        // is recorded.
        if (cache != null && item != null && item.uri != null) {
            cache.setState(item.uri, state);
        }
    }

    /** Sends POSITION_CHANGED every second from onPlayerStarted until paused or stopped. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Skipped while preparing, but the ticker keeps rescheduling itself.
            if (currentItem != null && player.isPrepared()) {
                send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                        .putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
            }
            // Reschedules every time; only onPlayerPaused, processStopRequest, play() and
            // onDestroy remove it.
            handler.postDelayed(this, 1000);
        }
    };

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void updateNotification(String text) {
        // Calling this again with the same id does not create a second channel, so it runs on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Called from onPrepared, so the service becomes foreground only once a track is prepared.
        startForeground(getServiceId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(text).setOngoing(true).build());
    }

    // Hooks and settings that subclasses override

    protected void onPlayerStarted() {
        // Removing the ticker first prevents two ticker chains after a resume.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    protected void onPlayerPaused() {
        handler.removeCallbacks(positionTicker);
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerReleased() {
    }

    protected void onPlaybackEvent(String action, long timestamp) {
    }

    protected void processUrl(String url) {
    }

    AudioAttributes getAudioAttributes() {
        // Used for both the player and the focus request, so both describe music playback.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // A new request is built on each call; its listener is always the same helper.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper).build();
    }

    void requestAudioFocus() {
        // Skips the request while focus is held; a refusal leaves the state Released.
        if (audioFocus != FocusState.Gained && focusHelper.requestFocus(getAudioFocusRequest())) {
            audioFocus = FocusState.Gained;
        }
    }

    void abandonAudioFocus() {
        // Only abandons focus that this service believes it holds.
        if (audioFocus == FocusState.Gained && focusHelper.abandonFocus(getAudioFocusRequest())) {
            audioFocus = FocusState.Released;
        }
    }

    /** The foreground notification's id. */
    int getServiceId() {
        return 2;
    }

    /** What onStartCommand returns. */
    int getServiceMode() {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // State for the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // Never null: before the first play it is the empty item.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The item's title, its URI when it has none, or the no-track text. */
    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An item played from a URI has no title, so its URI is shown.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** In ms; -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player.isPrepared();
    }

    /** The current data source is remote. */
    public boolean isStreaming() {
        // Based on the opened source, not the item, so a cached podcast plays as a file.
        return dataSource != null && (dataSource.startsWith("http://") || dataSource.startsWith("https://"));
    }

    public boolean isPlayingFile() {
        return dataSource != null && !isStreaming();
    }

    /**
     * Requests and abandons audio focus for the service; losing focus pauses playback.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            // Only a granted result counts; a delayed grant is treated as refused.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int stream) {
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any loss, whether transient or ducking, pauses playback; regaining focus marks it
            // held but does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.Gained;
            } else {
                audioFocus = FocusState.Released;
                // true: a loss while stopped sends no extra state broadcast.
                processPauseRequest(true);
            }
        }
    }
}
