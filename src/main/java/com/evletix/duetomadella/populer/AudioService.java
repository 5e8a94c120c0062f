/*
 * Music service that owns one MediaPlayer at a time and plays the tracks of a shared Playlist.
 * Commands arrive as start intents or as calls through the binder. play and startTrack choose
 * between resuming, an asset, a downloaded cache file and a stream. After that, onPrepared,
 * onCompletion and onError drive the player. setState is the one place where state is stored,
 * mirrored into the list, broadcast and tied to the foreground notification. A PLAY for another
 * list waits in the pending fields until onPlaylistLoaded posts that list to the main thread.
 */
package com.evletix.duetomadella.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand it, one MediaPlayer per track. It is bound by the screens
 * and started by their PLAY/PAUSE/STOP/NEXT/PREVIOUS intents, so playback goes on after a screen
 * unbinds. The playlist object is shared with the screen that owns it: the service moves its
 * current index and player state, and the screens change its repeat and shuffle modes. Every
 * change is reported as a local broadcast, and the service stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.evletix.duetomadella.populer.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evletix.duetomadella.populer.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evletix.duetomadella.populer.audio.action.STOP";
    private static final String ACTION_NEXT = "com.evletix.duetomadella.populer.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.evletix.duetomadella.populer.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.evletix.duetomadella.populer.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evletix.duetomadella.populer.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evletix.duetomadella.populer.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evletix.duetomadella.populer.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.evletix.duetomadella.populer.extra.TITLE";
    private static final String EXTRA_STATE = "com.evletix.duetomadella.populer.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.evletix.duetomadella.populer.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evletix.duetomadella.populer.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evletix.duetomadella.populer.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.evletix.duetomadella.populer.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evletix.duetomadella.populer.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the static calls from the playlist managers' worker threads. */
    private static volatile AudioService instance;

    /** Player type of the screen in control; sent with every state change. */
    int playerType;

    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Read by the screens and by the posted callbacks. While it is null, play, NEXT and PREVIOUS
     * do nothing.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;

    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer, and true implies that player is non-null.
     * Every call into the player's position or duration checks it.
     */
    private boolean prepared;
    /** The loaded track, the id of the list it came from and whether it plays from a remote address. */
    private volatile AudioItem currentItem;
    private String currentPlaylistId;
    private volatile boolean streaming;

    /** A PLAY for a list the service does not hold waits here until that list is loaded. */
    private String pendingPlaylistId;
    /**
     * -1 asks play for the list's current track, or its first one.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and IMPORTANCE_LOW shows the player
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, so the static callbacks only ever see a service whose broadcast and
        // notification managers are ready.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only binds; it needs nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // next decides under the list's repeat and shuffle modes whether a following track
                // exists. false leaves the current track playing.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentItem());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentItem());
                }
            }
        }
        // START_NOT_STICKY: if the process is killed after this returns, the service is not
        // recreated unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the service that set instance clears it, so a newer instance created in the
        // meantime stays reachable.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY naming a list other than the one held (sent by the cache once a download is done)
     * stops the current track and asks the list's manager to load it; onPlaylistLoaded plays the
     * track. Any other PLAY plays TRACK_INDEX of the held list.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Without PLAYER_TYPE, the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A newer PLAY always cancels any request still waiting for its list.
        pendingPlaylistId = null;
        pendingTitle = null;
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            // endPlayback rather than stop, because the service must keep running to receive the
            // loaded list.
            endPlayback();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // currentItem is now null, so the broadcast text is the pending title.
            broadcastNowPlayingText();
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                // The message is built before pendingTitle is cleared, so it still names the
                // requested track.
                broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
                pendingPlaylistId = null;
                pendingTitle = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays a track of the held list: -1 means its current track, or the first in play order.
     * The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // With no current track, next(MANUAL) picks the first one in play order. If that fails,
        // index stays -1 and getItem decides whether there is anything to play.
        if (index == -1 && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is recorded even when the track is already loaded, so the list always points
        // at what plays.
        playlist.setCurrentIndex(index);
        // The same track of the same list is never restarted: Paused resumes, and Playing or
        // Preparing go on untouched. currentItem is null whenever the state is Stopped, so a
        // stopped service always starts afresh.
        if (currentItem != null && AudioItem.sameTrack(item, currentItem)
                && TextUtils.equals(currentPlaylistId, playlist.id)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Still preparing, so setting Preparing again lets onPrepared start the track.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Loads the item into a new player and prepares it; onPrepared starts it. An asset comes from
     * assets/&lt;folder&gt;/&lt;uri&gt;, a downloaded track from its cached file, anything else
     * streams from its address.
     */
    private void startTrack(AudioItem item) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        // startTrack needs a non-null playlist, and every caller checks for one first.
        currentPlaylistId = playlist.id;
        streaming = false;
        // The state goes out before the text and TRACK_CHANGED, so receivers already see Preparing
        // when the new track is announced.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off, and it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    // streaming is set only on this branch, so isStreaming is false for assets and
                    // cached files.
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            playbackFailed();
        }
    }

    /**
     * The downloaded copy of a non-live remote track, or null.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Live streams are never taken from the cache, even when an entry exists for them.
        if (cacheMap != null && !item.type.isLive() && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // An entry can outlive its file, and a missing file falls back to streaming.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the state check, so a later play() can start a track that was paused while it
        // was preparing.
        prepared = true;
        // A PAUSE during preparation leaves the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The list decides what follows (repeat mode, shuffle order); without a next track playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            // stop also calls stopSelf, so with no screen bound the service ends after the last
            // track.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the error, so the screens' stop handling does not blank the message.
     */
    private void playbackFailed() {
        // Read first, because stop clears currentItem and the text would then be the no-track
        // string.
        String text = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.unable_to_play_track, text));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // player is non-null here, since Playing is set only after onPrepared or after
            // resuming a prepared player.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        endPlayback();
        // stopSelf ends the started service, but while screens stay bound it keeps running until
        // they unbind.
        stopSelf();
    }

    /**
     * Drops the loaded track and reports Stopped.
     */
    private void endPlayback() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // Stopped is reported only on a real change, so repeated stops send a single broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Records the state in the list too, reports it and keeps the service in the foreground only
     * while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that read the list therefore see the current state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        if (newState == PlaybackState.Playing) {
            // Each switch to Playing rebuilds the notification, so its title follows the current
            // track.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // false leaves the paused notification on screen while the service leaves the
            // foreground; true, on Stopped, removes it.
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * Opens the screen that owns the playing list (the list id is its class name).
     */
    private Notification buildNotification() {
        Intent screenIntent = new Intent();
        // startTrack sets currentPlaylistId, and it always runs before the first Playing.
        screenIntent.setClassName(this, currentPlaylistId);
        screenIntent.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the screen when it is already on top instead of creating another.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose intent is
        // replaced on each rebuild.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by a playlist manager's worker thread with a freshly loaded list; a PLAY waiting for
     * that list plays its track on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the work onto the main thread, where the service's other fields are
        // changed. instance is read when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignored when no PLAY is waiting, or when a newer PLAY asked for another list.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // The index is read before the pending fields are cleared, and play treats -1
                    // as the list's current or first track.
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTitle = null;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the list an expansion built. A service that
     * holds the same playlist goes on in the expanded one, at the track it has loaded, so the added
     * tracks are played even when no screen hands the list over.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
                    // indexOf looks for the loaded track in the expanded list. -1 leaves the
                    // expanded list with the current index it came with.
                    int index = expanded.indexOf(service.currentItem);
                    if (index != -1) {
                        expanded.setCurrentIndex(index);
                    }
                    // The new list takes over the running state here, since setState is not
                    // called.
                    expanded.playerState = service.state;
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Kept for the screens, which clear it whenever they take control.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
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

    public PlaybackState getState() {
        return state;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the loaded track plays from its remote address rather than an asset or a
     * downloaded file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * Milliseconds into the track, -1 until it is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in ms, -1 until it is prepared (the player reports -1 for live streams).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // POSITION_CHANGED is sent only when a seek is actually issued, and before preparation
            // the request is dropped.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * The loaded track's title (its uri when untitled), the title of a track waiting for its list,
     * or the no-track text.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null) {
            return TextUtils.isEmpty(item.title) ? item.uri : item.title;
        }
        if (!TextUtils.isEmpty(pendingTitle)) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, the defaults OFF and SEQUENTIAL are reported and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
