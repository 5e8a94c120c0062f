/*
 * Drives an audio player screen that shows a playlist in a RecyclerView, sends play, pause, stop,
 * seek and skip requests to a bound AudioService, and mirrors that service's state in controls
 * inflated into the toolbar. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves an expandable playlist, unbinds both services and
 * unregisters the receivers, so service fields and receivers are only live between those two
 * calls. An expandable playlist is loaded, expanded and saved by Audio611407_PlaylistManager. That
 * manager's broadcasts replace the playlist field, hand the new list to the service and restart a
 * background PlaylistCacheTask that reconciles cache entry states with playback. Each track's
 * context menu encodes the action as the group id and the track index as the item id; it drives
 * downloads, playback, a track info dialog, and setting the track as a ringtone, notification or
 * alarm sound once permissions are granted.
 */
package com.evletix.duetomadella.populer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * <p>Audio player screen that shows a playlist with playback controls. It also:</p>
 * <ul>
 * <li>implements {@link com.evletix.duetomadella.populer.PlaylistAdapter.ItemClickListener} and
 * {@link com.evletix.duetomadella.populer.PlaylistAdapter.ItemContextListener} to receive
 * playlist events</li>
 * </ul>
 * @see PlaylistAdapter
 */
public class Audio611407 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
    /**
     * Holds the toolbar swatch background, set only in onToolbarSwatchReady when that background
     * is not -1, and then used to paint the music controls layout.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so they
        // can be changed without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resource id of the app name.
     */
    int appNameRes = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title and the visible title stay the same.
        return getString(R.string.Audio611407_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler, the seekbar, the time and
        // title views and contentAdLayout, which the rest of this class looks up by id and mostly
        // null-checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and super is not called, so the base class's handling of this callback
     * never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /** Menu group of the pending permission request, or -1. */
    private int permissionRequestType = -1;
    /** Index of the track to set as ringtone, notification, or alarm sound, or -1. */
    private int permissionTrackIndex = -1;
    /** The current background audio player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The toast used for short feedback messages. */
    private Toast toast = null;
    /** Accent color from toolbar, for play button and title text. */
    private int accentColor = -536870913;
    /** We use this color for controls that would be less accented than the title text. */
    private int dimColor = -536870913;
    /** The text shown in the track title view. */
    private String statusText;

    /** The background audio service. */
    private AudioService audioService;
    /** Indicates whether music service is bound to this activity. */
    private boolean serviceBound = false;
    /** Indicates if track info dialog is currently showing. */
    boolean showingTrackInfo;
    /** Group menu item to set track as ringtone. */
    private static final int RINGTONE_ITEM_GROUP = 1;
    /** Group menu item to set track as sound for notifications. */
    private static final int NOTIFICATION_ITEM_GROUP = 2;
    /** Group menu item to set track as sound for alarm clocks. */
    private static final int ALARM_ITEM_GROUP = 3;
    /** Group menu item to share a track. */
    private static final int SHARE_ITEM_GROUP = 4;
    /** Group menu item to run track info dialog. */
    private static final int INFO_ITEM_GROUP = 6;
    /** Group menu item to download a track and play it. */
    private static final int STREAM_ITEM_GROUP = 11;
    /** Group menu item to cache MP3 from a URI. */
    private static final int CACHE_ITEM_GROUP = 12;
    /** Group menu item to remove a track from the cache. */
    private static final int UNCACHE_ITEM_GROUP = 13;
    /** Group menu item to play (stream) a track. */
    private static final int PLAY_ITEM_GROUP = 14;
    /** Group menu item to play (cache) a track. */
    private static final int PLAY_CACHED_ITEM_GROUP = 15;
    /** Group menu item to pause playback. */
    private static final int PAUSE_ITEM_GROUP = 16;
    /** Group menu item to stop playback. */
    private static final int STOP_ITEM_GROUP = 17;
    /** Group menu item to move a track back to its start. */
    private static final int PREFETCH_ITEM_GROUP = 18;
    /** Group menu item to delete cache entry. */
    private static final int DELETE_ITEM_GROUP = 19;
    /** The scroll position for the scroll view in the track info dialog. */
    int trackInfoScrollY;
    /** The title text for the track info dialog. */
    String trackInfoTitle;
    /** The album text for the track info dialog. */
    String trackInfoAlbum;
    /** The artist text for the track info dialog. */
    String trackInfoArtist;
    /** The year text for the track info dialog. */
    String trackInfoYear;
    /** A text string for a view derived from a shoutcast metadata fetcher. */
    String trackInfoShoutcast;
    /** The description of the track. */
    String trackInfoDescription;
    /** Currently selected item in dialog */
    AudioItem pendingItem;
    /** Task to fetch track metadata. */
    MetadataTask pendingTask;
    /** Used to prevent dialog from popping up again when shoutcast HTML doesn't change. */
    volatile String lastFailedInfoUri;
    /**
     * Indicates if the playlist of this activity can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /** Whether to play the first track in the list after launching is finished. */
    private boolean pendingPlayFirst;
    /** Set while the activity is handing over to a new instance on a configuration change. */
    private boolean retainingInstance;

    /**
     * The playlist adapter recycler view.
     */
    protected RecyclerView trackList;
    /**
     * Layout manager for the playlist adapter recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /** Index of the track to play once the service is ready, or -1. */
    private int autoPlayTrackIndex = -1;

    /**
     * Receiver for the results of the ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends,
     * and unregistered in onStop, so results that arrive while the activity is stopped are not
     * delivered here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evletix.duetomadella.populer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Menu item for refresh.
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates whether the refresh action is shown in the options menu.
     */
    private boolean refreshPending;

    /**
     * Indicates that the refresh animation should start once the refresh menu item exists.
     */
    private boolean needRefresh;

    /** The playlist shown by this activity. */
    private Playlist playlist;
    /** Receiver for updates on AudioService playback state. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver for updates on PlaylistManager playlist state.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /** Loader task, cleared when the cache service disconnects. */
    private InfoLoader loaderTask;
    /** The cache service that we need to talk to. */
    private AudioCacheService cacheService;
    /** If the cache service is bound or not. */
    private boolean cacheBound;
    /** To perform cache sync tasks. */
    private PlaylistCacheTask cacheSyncTask;
    /** The current mp3 track that the audioService is playing. */
    private TextView trackTitleView;
    /** Current time for the track. */
    private TextView currentTimeView;
    /** The total time of the current track. */
    private TextView totalTimeView;
    /** For keeping track of audio playback position within the current track. */
    private SeekBar seekBar;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /** Intent broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** To blink the current time to indicate pause state. */
    private boolean titleBlinkOn = false;
    /** Whether tracks can be set as ringtone. */
    private boolean ringtoneEnabled = true;
    /** Whether tracks can be set as notification sound. */
    private boolean notificationEnabled = true;
    /** Whether tracks can be set as alarm sound. */
    private boolean alarmEnabled = true;
    /** Whether tracks can be shared from the context menu. */
    private boolean shareEnabled = true;
    /** Whether the share action is shown in the toolbar. */
    private boolean showShareAction = true;

    /** Shared handler for runnables. */
    private final Handler handler = new Handler();

    /** For rotation/orientation. */
    private int lastRotationIndex = -1;

    /**
     * Connection to the background audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes; from here on audioService may be used,
        // and every use below still checks it for null.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps the service behind a reference whose get() may return null, which
            // is why audioService is null-checked in the steps that follow.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service can be asked
            // for its state.
            updateControls();
            // If the service is already paused on this activity's playlist, the current time
            // starts blinking right away, the same way the Paused branch of AudioServiceReceiver
            // does.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or with an empty one, gets this activity's playlist
                // and is put under this activity's control (player type 0, auto play off).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service is handed this activity's playlist, with playerType 0 (the same
                    // value onStart puts in the PLAYER_TYPE extra) and auto play off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A non-empty service playlist is only taken over when it is the same
                    // playlist. The service's instance then replaces this activity's, so both
                    // share one current index and player state. A different playlist is left as it
                    // is and keeps playing untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so that the rows show
                        // the service's current track and states.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the AutoPlayTrack intent extra wins over pendingPlayFirst. Both
                // are cleared after use, so the automatic start happens at most once. Example: the
                // activity is started with AutoPlayTrack 3, so track 3 plays when the service
                // connects, and autoPlayTrackIndex is back to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlayFirst = false;
                } else {
                    if (pendingPlayFirst) {
                        playTrack(0);
                        pendingPlayFirst = false;
                    }
                }
            }
            // The indicators are drawn from the saved preference modes, which take priority in
            // getShuffleMode and getRepeatMode, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the next onStart binds again because serviceBound is
            // false.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is reached through the same kind of ServiceBinder as the audio
            // service.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound may already be true from the return value of bindService in onStart; this
            // confirms the connection.
            cacheBound = true;
            // The cache file is switched first, and then this activity's own cache file name is
            // passed to startMergeAndDelete. The sync must come last because it reads
            // cacheService, which is only set above.
            cacheService.changeCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio611407_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // loaderTask is dropped together with the connection. cacheService itself is only
            // nulled in onStop.
            cacheBound = false;
            loaderTask = null;
        }
    };

    /**
     * Event name for this activity type.
     */
    private static String getEventName() {
        // Always yields "audio_event": the constant "Audio" is lowercased and "_event" is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Create the activity UI.
     * <ul>
     *     <li>Register listener for control buttons</li>
     *     <li>Restore the track info dialog state</li>
     *     <li>Load, expand, or build the playlist</li>
     * </ul>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611407_activity_title);

        // We inflate the music controls into the toolbar layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is absent when the layout has no music controls; then none of the toolbar
        // controls below are found, and each lookup is null-checked.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the root of the inflated music_controls layout with its own id instead
            // of giving it one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons can switch their
        // visibility without further lookups; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all go to onClick, which tells them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // trackList is used without a null check in playTrack, onClick and several receivers, so
        // the layout must contain R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which allows the list to skip a layout
        // pass when items change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The app name resource id is looked up once; it feeds the share fallback text "listening
        // to <app name>".
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // hadItem records that a track info fetch was under way when the previous instance was
        // destroyed; it forces a fresh playlist load below.
        boolean hadItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Stored under the key "LastBad7Html" by onSaveInstanceState; the key names must stay
            // the same in both methods or the values are lost on recreation.
            lastFailedInfoUri = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable here means the progress dialog for track info was showing;
            // onPrepareDialog for dialog 3 restarts the fetch with it.
            pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 so a restored dialog without a saved scroll position opens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view before the service reconnects
            // and possibly replaces it.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These two flags make onCreateOptionsMenu keep the refresh item and restart its
            // animation if a refresh was running when the activity was recreated.
            needRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no automatic start. The index is used either by onServiceConnected or by
            // refreshPlaylistView, whichever runs with both a playlist and a service present.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlayFirst = false;

        // When the playlist manager is idle, this instance decides how to obtain the playlist.
        // When it is busy, the result arrives later through PlaylistManagerReceiver.
        if (!Audio611407_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611407_track_types, R.array.Audio611407_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The maximum age is 0 when the track info dialog was showing or pending, and
                // otherwise one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). The manager answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist((showingTrackInfo || hadItem) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) and shown at once, so no manager
                // broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio611407/playlist_1052841_845159_611407";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio611407_track_files,
                        R.array.Audio611407_track_titles,
                        R.array.Audio611407_track_descriptions,
                        R.array.Audio611407_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build so the new playlist
                // starts in the user's last chosen modes.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability; after recreation the value restored
            // from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611407_track_types, R.array.Audio611407_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion that is still running gets its spinner back, or needRefresh is set so
            // the spinner starts once the menu exists.
            if (Audio611407_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);

        // The display rotation at creation is kept in lastRotationIndex.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent color from the toolbar theme, because no
        // swatch color is known yet.
        applyToolbarColors(-1);
    }

    /**
     * Computes accentColor and dimColor, then tints every toolbar control. dimColor equals
     * accentColor when R.attr.toolbar_theme is not set, and otherwise comes from
     * ThemeUtils.getControlColor. Shuffle and repeat get dimColor here; updateShuffleIndicator and
     * updateRepeatIndicator later re-tint them by mode.
     */
    private void applyToolbarColors(int textColor) {

        // -1 means use the text color of the toolbar theme. If that attribute is missing,
        // accentColor keeps its previous value.
        if (textColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
            }
        } else {
            accentColor = textColor;
        }
        dimColor = accentColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, resId), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color, so all vector
            // icons take the same tint.
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        v = (TextView)findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        // -1 means the swatch has no background color; the music controls then keep their current
        // background.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color is passed on, and it becomes the accent for the icons and texts.
        applyToolbarColors(textColor);
    }

    /**
     * Binds the audio and cache services if not bound, and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a change made in the preferences elsewhere
        // takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending stops a second bind while the first is still in flight. It is cleared
        // only in onStop, after an unbind.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("com.evletix.duetomadella.populer.audio.action.START", null,
                    this, AudioService.class);
            // Extra PLAYER_TYPE 0 matches the playerType 0 that this class writes into the service
            // in several places.
            serviceIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the system will bring up the service, so cacheBound is
            // true before onServiceConnected is called.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.evletix.duetomadella.populer.broadcast.ERROR");
            // Receivers registered with LocalBroadcastManager only get intents sent within this
            // app's process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evletix.duetomadella.populer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Draws the controls at once; with no service yet, this shows the idle state ("no track",
        // 0:00) until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, based on what the manager last did:
        // EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.refreshAd();
            PlaylistStatus status = Audio611407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback index on every pause, so refreshPlaylistView can
        // scroll back to the same row later.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag to true; it is reset here on each
        // pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class triggers this later than onCreate, and the content ad is loaded again
        // into the same container.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * Saves the playlist, unbinds the audio and cache services, and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // by expandPlaylist saves its own result because SAVE_AFTER_EXPANDING is set.
        if (playlistExpandable) {
            if (!Audio611407_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task holds a reference to this activity and reads its service fields, so it is
        // cancelled before those fields are cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is only unbound when onServiceConnected has run. bindingPending is
        // reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // cacheService is nulled here because cacheConnection.onServiceDisconnected does not clear
        // it, and later code checks it for null.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are dropped so they are looked up again after restart. A null trackTitleView
        // also makes updateControls take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears needRefresh, so a stopped activity does not
        // restart it on its own.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task would call back into this activity after it is destroyed, so it
        // is cancelled first.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Drops the service reference; after onDestroy no code here should talk to the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over to a new instance on a configuration change; the flag is reset in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * <p>Saves the track info dialog state and the refresh state.</p>
     * @param savedInstanceState    The state to save in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is only saved when set, so a missing key after restore means no track info
        // fetch was under way.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedInfoUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's ScrollView only while the info dialog
        // is showing; otherwise the field's last value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", needRefresh);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The status text is restored by onCreate before the service reconnects, which keeps the
        // title from flashing empty.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One file name is used for load, save, expand and the reload PendingIntent in the STREAM
     * action, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_JSON = "Audio611407_playlist.json";
    /**
     * Asks the PlaylistManager service to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The manager is given an empty playlist carrying only the name, modes and owner, and is
        // told through resource ids how to fill it.
        Intent editPlaylistIntent = new Intent("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611407_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio611407/playlist_1052841_845159_611407";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is passed through a static setter, not as an intent extra, so it must be
        // set before startService below.
        Audio611407_PlaylistManager.setCurrentPlaylist(builder.build());
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611407_track_files);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611407_track_titles);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611407_track_descriptions);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611407_track_types);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The manager saves the expanded list itself, which is why onStop skips its own save while
        // isSavingOrExpanding is true.
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(editPlaylistIntent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING arrives
        // in PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Refresh view when playlist changed. If the playlist view is brand new, build the list.
     * It then scrolls the RecyclerView to the saved position and starts any pending playback.
     */
    private void refreshPlaylistView() {
        // Nothing is done before onCreate has found the RecyclerView.
        if (trackList == null) {
            return;
        }

        // The first call creates the adapter, with this activity as context, click listener and
        // context listener. Later calls only swap the playlist in the existing adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio611407));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState; it defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending playback starts only when both a playlist and a service exist; otherwise the
        // pending values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean matched = playlist.isSamePlaylist(p);
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so nothing is
                // started and the user's paused track is kept; the index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (pendingPlayFirst) {
                    Playlist p = audioService.getPlaylist();
                    boolean matched = playlist.isSamePlaylist(p);
                    if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                        playTrack(0);
                    }
                } else {
                    // Without a pending request the method returns here, leaving pendingPlayFirst
                    // unchanged.
                    return;
                }
            }
            // Reached only when one of the two pending requests was handled, so each request is
            // acted on at most once.
            pendingPlayFirst = false;
        }
    }

    /**
     * <p>Play the indicated track.</p>
     * @param index The index of the track to play.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; the adapter may report such a value for a row that is no
        // longer bound.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is moved even when no service is present, so the list shows the
            // chosen row and a later play button press starts from it.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, which may hold the service's playlist instance
            // after onServiceConnected.
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent, so the TRACK_INDEX extra
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio611407.this, audioService.getClass());
            serviceIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateControls take the new now-playing text
            // from the service instead of keeping the old title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected draws the controls. Otherwise the controls are drawn now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The preferences that keep the shuffle and repeat modes.
     * @return The shared preferences.
     */
    private SharedPreferences getActivityPreferences() {
        // One file holds the shuffle and repeat modes (keys PLAYLIST_MODE and REPEAT_MODE). This
        // is separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.evletix.duetomadella.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode and saves the setting.
     * @param newMode           The new repeat mode.
     * @param message           The feedback message, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The new mode reaches the service, the shown playlist and the indicator before it is
        // stored, so the screen and the service agree even if storing fails.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so getRepeatMode, which reads the stored value
                // first, sees the new mode at once.
                editor.commit();
            }
        }

        // A null or empty message means the change comes from the options menu, which shows its
        // own checked state, so no toast is shown.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Set the shuffle mode of this playlist and of the playlist of the audio service,
     * and saves the setting.
     *
     * @param newMode           The new shuffle mode.
     * @param message           The feedback message, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // The shown playlist is reshuffled on every call with SHUFFLE, even if it was already
            // in shuffle mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    // The service's list is shuffled only when hasSameOrder reports that its order
                    // differs from the shown list's order. When the service holds the same
                    // instance, it was just shuffled above and is left alone.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE. getShuffleMode reads this key first, so the stored
                // value decides the mode shown in menus and indicators.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // With nothing stored, "OFF" is returned. valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant. The fallbacks below are only
            // reached when prefs is null.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // With nothing stored, "SEQUENTIAL" is used. As in getRepeatMode, the fallbacks to the
            // playlist and the service only apply when prefs is null.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Set to true by onStart and by playTrack when they call bindService, and cleared only in
     * onStop after an unbind.
     */
    private boolean bindingPending;

    /**
     * Saves the list scroll position and the playlist state to the preferences.
     */
    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible,
        // for example an empty list or one row taller than the screen; that is stored as 0.
        if (layoutManager != null) {
            // The first row that is fully on screen is stored, so after restore that row is at the
            // top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity class; refreshPlaylistView reads
            // "listIndex" from the same file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is stored by name, and the current track as an index that
                        // may be -1 when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; onPause calls this method, so the values are
                    // stored before the activity may be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates and finds the menu items.
     * @param menu The menu to show.
     * @return The result of the base implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Every item used below (share, refresh, shuffle and repeat submenus, stop, goto current
        // track) comes from this menu resource.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshPending is true, which is set for expandable
        // playlists. refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act
        // on.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // needRefresh means an expansion started before the menu existed; its spinner is
            // started now.
            if (needRefresh) {
                startRefreshAnimation();
            }
        } else {
            // Nulling the field keeps the refresh animation methods from touching an item that is
            // no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * UI updater. When the options menu is opened, checks the current shuffle and repeat modes.
     * @param menu  The menu to update.
     * @return The result of the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked entries always reflect the stored
        // modes, even after the toolbar buttons changed them.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem option = null;
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                option = sub.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own case, checks the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                option = sub.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * <p>Respond to the options menu being selected.</p>
     * <ul>
     *     <li><b>repeat mode off</b>: Turn off repeat.</li>
     *     <li><b>repeat mode all</b>: Repeat all tracks.</li>
     *     <li><b>repeat mode single</b>: Repeat a single track.</li>
     *     <li><b>shuffle mode</b>: Turn shuffle on or off.</li>
     *     <li><b>stop</b>: Stop playback.</li>
     *     <li><b>goto current track</b>: Shows that there is no current track.</li>
     *     <li><b>refresh</b>: Expand the playlist again.</li>
     *     <li><b>share</b>: Puts up a chooser with the name of the currently playing track.</li>
     * </ul>
     * @param item  The menu item selected.
     * @return True if the item was handled, otherwise the result of the base implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The three repeat entries are handled only when a playlist exists; otherwise handled
            // stays false and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so after the mode change the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent is sent only with a service; handled is true either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track message, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                String textToShare;

                // The service's now-playing text is used unless it equals the no_track string. The
                // item's URI is added after a space when the item shows its URI. Example: text
                // "Song A" with a showing URI "a.mp3" gives the listening_to text for "Song A",
                // then " a.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing was found, the text falls back to listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                textToShare = nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                // The send intent is started directly with startActivity.
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                break;
        }
        // Items handled above return true; all others, including the shuffle entries, go to the
        // base class.
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Helper to determine whether the audio service is playing this activity's playlist.
     * @return True if the service's playlist matches this playlist, otherwise false.
     */
    private boolean isPlayingThisPlaylist() {
        // isSamePlaylist gets the service's playlist even when that is null. Many callers use this
        // check as proof that audioService is non-null.
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the context menu of a track.
     * @param menu      The context menu created.
     * @param index     The index of the item that was pressed.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all. Each entry uses the action as its group id and the
        // track index as its item id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The info entry is offered only for a real item; otherwise a generic header is
                // shown.
                menu.setHeaderTitle(item.title);
                menu.add(INFO_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache and playback entries need the item's URI and type, so they are added only for
            // a real item.
            if (item != null) {
                addCacheAndPlaybackItems(menu, index, item);
            }
        }
    }

    /**
     * Adds the download, playback and saved-copy actions, each only when its handler in
     * onContextItemSelected would act on the item. Without a bound cache service the item counts
     * as not downloaded, and the actions that need the service are left out.
     */
    private void addCacheAndPlaybackItems(ContextMenu menu, int index, AudioItem item) {
        // Without a bound service an empty CacheItem stands in, and the item counts as neither
        // downloaded nor downloading.
        CacheItem cacheItem = cacheService != null
                ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        boolean downloaded = cacheService != null && cacheService.isCached(item.uri);
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // current is true only when the service plays this playlist and this row is its current
        // index. That implies audioService is non-null, so the next line can use it without a
        // check.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        // Example: a downloadable, non-live item with no finished or running download gets both
        // "play now" and "save offline"; once its download is queued or running, it gets "cancel
        // download" and "play without download" instead.
        if (item.isDownloadable() && !item.type.isLive() && !downloaded && !downloading) {
            menu.add(STREAM_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_play_now);
            menu.add(CACHE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_save_offline);
        }
        if (downloading) {
            menu.add(UNCACHE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(PLAY_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_play_without_download);
        }
        // Exactly one of pause and play is added: pause only for the current item while the
        // service plays.
        if (playing) {
            menu.add(PAUSE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_pause);
        } else {
            menu.add(PLAY_CACHED_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop is offered only for the current item and only while it is playing or paused.
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(STOP_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Resetting progress needs the service, plus either the current item or an existing cache
        // entry whose progress can be set to 0.
        if (audioService != null
                && (current || (cacheService != null && cacheService.containsEntry(item.uri)))) {
            menu.add(PREFETCH_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
        if (downloaded) {
            menu.add(DELETE_ITEM_GROUP, index, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu uses the track index as the item id and the action as the group id (see
        // onCreateItemContextMenu). An id of -1 is not one of these and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info action keeps the item in pendingItem and opens dialog 3, whose onPrepareDialog
        // starts the metadata fetch. It returns true even without a playlist.
        if (groupId == INFO_ITEM_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_ITEM_GROUP: {
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked first. If it is missing, the settings screen is
                    // opened, and onActivityResult (request code 50) continues with the storage
                    // check for the same group and index.
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_ITEM_GROUP, index);
                    } else {
                        ensureWriteSettingsPermission(RINGTONE_ITEM_GROUP, index);
                    }
                }
                break;
            }
            case NOTIFICATION_ITEM_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_ITEM_GROUP, index);
                    } else {
                        ensureWriteSettingsPermission(NOTIFICATION_ITEM_GROUP, index);
                    }
                }
                break;
            }
            case ALARM_ITEM_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_ITEM_GROUP, index);
                    } else {
                        ensureWriteSettingsPermission(ALARM_ITEM_GROUP, index);
                    }
                }
                break;
            }
            case SHARE_ITEM_GROUP: {
                if (shareEnabled) {
                    // The share text is built from the chosen track, not from the playing one, and
                    // falls back to the app name text.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String nowPlaying = getNowPlayingText(trackItem);
                            String textToShare = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case STREAM_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The play request and the reload request each take their own request code
                        // from IdGenerator. PendingIntents whose intents differ only in extras
                        // are treated as the same, so a shared code would let one track's extras
                        // be reused for another.
                        int requestCode = IdGenerator.nextId();
                        // The play intent carries the index, player type, playlist id, the
                        // manager's action prefix and the title, so the service can start the
                        // right track after the download without this activity.
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evletix.duetomadella.populer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio611407_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload the playlist from
                        // PLAYLIST_JSON through the manager if it needs to.
                        Intent loadIntent = Audio611407_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON);
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With a bound cache service the download is started directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                            // service with the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CACHE_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The same two paths as above, but without a play request: the track is
                        // only stored for offline use.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case UNCACHE_ITEM_GROUP: {
                // Cancelling needs a bound service; there is no intent fallback for this action.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_ITEM_GROUP:
            case PLAY_CACHED_ITEM_GROUP: {
                // Both play entries run the same path as a row tap.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_ITEM_GROUP: {
                // Pause acts only when the chosen row is the service's current track on this
                // playlist, so a stale menu cannot pause another track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case STOP_ITEM_GROUP: {
                // Stop has the same guard as pause.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case PREFETCH_ITEM_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback also seeks to 0. For any other track, only
                    // the stored progress in the cache is reset. If there is no service or cache
                    // service, nothing changes.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    // The list is redrawn only when progress was actually reset, so rows showing
                    // progress update.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound service, or through a DELETE intent that
                        // starts the cache service when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to the base class; every handled group returns true below.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * This will request the required permissions, if needed, and then set the track as sound.
     * @param groupType     The menu group of the requested sound type.
     * @param index         The index of the track that the user selects.
     */
    private void ensureStoragePermission(int groupType, int index) {
        // The group and index are kept in fields because the permission answer arrives later in
        // onRequestPermissionsResult, which only gets the request code.
        permissionRequestType = groupType;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains it first, and
            // the request is only made when OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio611407.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a stale index is never applied.
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes out at once, with the group as its request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupType);
            }
        } else {
            // Permission already granted: the sound is applied right away and the pending fields
            // are cleared.
            switch (groupType) {
                case RINGTONE_ITEM_GROUP:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ITEM_GROUP:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ITEM_GROUP:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // by back press or outside tap goes to cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * <p>Handles the user's answer to a storage permission request.</p>
     * @param requestCode   The menu group of the requested sound type.
     * @param permissions   The permission requested (unused).
     * @param grantResults  A granted, or denied, grant result for the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ITEM_GROUP: {
                // An empty grantResults array, given when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ITEM_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ITEM_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    private void ensureWriteSettingsPermission(int groupType, int index) {
        permissionRequestType = groupType;
        permissionTrackIndex = index;
        // The dialog explains the request; only OK opens the system settings screen for this app.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evletix.duetomadella.populer"));
                                // Request code 50 is the one onActivityResult checks to continue
                                // the flow.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Determine if this app can write to system settings.
     * @return  True if the current app has WRITE_SETTINGS permission, or runs below SDK 23.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M), WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * This is called when there is a track info result for the current item.
     * @param track     The track for which metadata was fetched.
     * @param result    The fetched meta data (or null on error).
     */
    void showTrackInfoDialog(final AudioItem track, final TrackMetadata result) {
        // Clearing both fields first means the cancel listener of dialog 3 and onDestroy see no
        // running task.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Task callbacks may arrive off the main thread. Posting to the handler, which was
            // created with the activity on the main thread, runs the dialog work there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the info dialog is shown, and makes the
                    // next showDialog(3) build a new one.
                    removeDialog(3);
                    // A null or empty result shows only the track title, and the stream section is
                    // hidden because its text is empty.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is added below the track title after two line separators.
                        // Example: track "Radio One" and song "Tune" give "Radio One", a blank
                        // line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The stream status text has five lines: online or offline (any non-zero
                        // streamStatus counts as online), current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast = getString(
                                result.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog only fills
                    // dialog 2 while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastFailedInfoUri; null always gives false.
     */
    private boolean differsFromLastFailedInfoUri(String uri) {
        // The comparison is with the field's current value; lastFailedInfoUri is itself null until
        // some code assigns it.
        if (uri != null && !uri.equals(lastFailedInfoUri)) {
            return true;
        }
        return false;
    }

    /**
     * Set when dialog 2 is first created; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;

    /**
     * Creates the track info dialog and the progress dialog shown while fetching track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch gives no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Only acts while a fetch is running. The dialog is removed rather than
                    // dismissed, so a new one is built, and a new fetch starts, on the next
                    // showDialog(3).
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing; dialog 2 is built once but filled again every time from the
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text. All three are
                // shown only when the text is non-empty, and hidden with GONE otherwise so they
                // take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                // Posted so the scroll happens after layout; scrolling earlier
                                // would be limited by an unmeasured content height.
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream metadata only when their URI differs from lastFailedInfoUri;
            // otherwise the dialog opens at once with empty metadata. Non-live items read tags
            // from an asset or from the URI.
            if (pendingItem != null) {
                // isLive decides which fetch path is used: stream metadata for live items, tag
                // reading for files.
                if (pendingItem.type.isLive()) {
                    if (differsFromLastFailedInfoUri(pendingItem.uri)) {
                        AudioItem item = pendingItem;
                        AudioTrackLoadListener listener = new AudioTrackLoadListener(this, item);
                        pendingItem = item;
                        // The task is kept in pendingTask so the cancel listener and onDestroy can
                        // stop it.
                        LiveInfoTask task = new LiveInfoTask(listener);
                        pendingTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // The dialog opens at once with empty metadata, showing only the title and
                        // the description.
                        showTrackInfoDialog(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, item);
                    pendingItem = item;
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String audioPath = pendingItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                audioPath = playlist.folder + "/" + audioPath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(audioPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The fetch state is cleared and a fallback runnable is posted, so the
                            // progress dialog is still closed and some info can be shown.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                AudioTrackFallbackTask runnable =
                                        new AudioTrackFallbackTask(this, item);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        InfoTask task = new InfoTask(callback);
                        pendingTask = task;
                        // Non-asset items are read directly from their URI.
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch, and an error runnable is posted instead.
                if (handler != null) {
                    AudioTrackInfoErrorTask runnable =
                            new AudioTrackInfoErrorTask(this);
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * This will handle the return activity on the settings intent that is
     * launched on some versions of Android, to request WRITE_SETTINGS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by ensureWriteSettingsPermission when it opens the settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the setting is now allowed and a request is still pending, the flow continues
                // with the storage check; otherwise the request is dropped.
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        // The base class always gets the result as well, for its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE gives false.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Starts the service that sets the track as ringtone, notification sound, or alarm sound.
     * @param index     The playlist track index.
     * @param type      The ringtone type from RingtoneManager.
     */
    private void applySound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Mounted external storage is required before the track can be handed to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(Audio611407.this,
                                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean callingError = false;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            callingError = true;
                        }
                        if (callingError) {
                            Toast.makeText(Audio611407.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent serviceIntent = new Intent(Audio611407.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio611407.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio611407.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio611407.this,
                            getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    private String getNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            // A track without a title is shown by its URI alone, and one with neither gives an
            // empty string inside listening_to.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Artist, album and year are joined with ", " in that order inside parentheses,
                // skipping empty parts. Example: "Song" with artist "A" and year "Y" gives "Song
                // (A, Y)".
                if (!hasArtist && !hasAlbum && !hasYear) {
                } else {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                itemTitle = title;
                // When the item shows its URI, the URI is appended after a space.
                if (item.showsUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Audio player controls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play sends the playlist's current index, which can be -1, or 0 when there is no
            // playlist. Unlike playTrack, this path does not turn auto play off.
            if (audioService != null) {
                int track = 0;
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", track);
                intent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the shown playlist's index moves, and the list is redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the user, not the end of a track, asked to
                    // advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // The toolbar toggle flips between SEQUENTIAL and SHUFFLE and shows a toast, unlike
            // the menu entries.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else  if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
            return;
        }
    }

    /**
     * Starts the refresh animation on the refresh menu item, or remembers to start it
     * once the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRefresh = false;
        } else {
            // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts
            // the spinner once it creates the item.
            needRefresh = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // needRefresh is cleared even when there is no item, so a later menu does not start a
            // spinner that is no longer wanted.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        needRefresh = false;
    }

    /**
     * Updates the seek bar, time views, title, and play/pause buttons from the audio service.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration as reported by the service, so
                    // progress and position use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the title view has been dropped, as
                    // playTrack and onStop do, or when it shows nothing or the no_track text.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    } else {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                    }
                    // A position of -1 means unknown, and the bar and time show 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormat.format(max));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is posted after 1000 ms; it keeps posting
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek the service, and only when it plays
                        // this playlist; the time label follows the thumb in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                // startTitleBlink stops the blinking and makes the current time visible again.
                startTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position once, then posts itself again only while the service
            // still reports playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        // Passing -1 to setProgress is clamped to the bar's minimum, so the bar
                        // shows its start.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void loadPlaylist(long maxAge) {
        Intent editPlaylistIntent = new Intent(
                "com.evletix.duetomadella.populer.Audio611407.PlaylistManager.action.LOAD", null,
                this, Audio611407_PlaylistManager.class);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The manager only loads a saved file that is no older than maxAge; onCreate passes 0 or
        // one day.
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(editPlaylistIntent);
    }

    private void savePlaylist() {
        Intent editPlaylistIntent = new Intent(
                "com.evletix.duetomadella.populer.Audio611407.PlaylistManager.action.SAVE", null,
                this, Audio611407_PlaylistManager.class);
        editPlaylistIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The playlist goes through the static setter before startService, because the intent
        // carries only the file name.
        Audio611407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(editPlaylistIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in it when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.initialize();
                // At both call sites the playlist field already refers to newPlaylist, so this
                // compares the service's list with the new one. A different playlist returns early
                // and keeps its own list in the service.
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is preferred, but only while the item at
                    // that index is still the one being played. Otherwise the playing item is
                    // looked up in newPlaylist, first as an item and then by URI. If it is still
                    // -1, the index of newPlaylist is left as it was. Example: the service plays
                    // index 4, the reloaded list moved that track to index 2, so sameTrack fails
                    // and indexOf yields 2.
                    int curTrack = p.getCurrentIndex();
                    // The service's own current index is checked first, against the item the
                    // service reports as playing.
                    if (curTrack == -1 || !AudioItem.sameTrack(p.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            curTrack = newPlaylist.indexOf(audioItem);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }
                // The new list takes the service's player state so the rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list whenever it had none, or whenever the lists match.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Starts the cache sync task for the playlist once the cache service is bound; a sync still
     * running for an earlier playlist is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                // A sync still running for an earlier playlist is cancelled so two tasks never
                // update the same entries.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheTask();
            // The activity is set before execute, because doInBackground reads its fields.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Checks whether the cached file of a cache entry exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Null or empty names give false without asking the service for a path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // The pause button is shown only while the service plays this playlist; in every other
        // case play is shown.
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Exactly one of the two buttons is visible at a time.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and only tints it with accentColor; SEQUENTIAL and
            // other modes reset the icon and tint it with dimColor.
            switch (mode) {
                case SEQUENTIAL:
                {
                    Drawable draw = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(draw);
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable draw = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(draw);
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                {
                    // OFF resets the repeat icon to the plain one, dimmed.
                    Drawable draw = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(draw);
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    // ONE_TRACK uses the repeat-one icon in the accent color.
                    Drawable draw = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(draw);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable draw = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(draw);
                    // The second setColorFilter replaces this one, so the ALL_TRACKS icon ends up
                    // tinted with accentColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable draw = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(draw);
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is created with empty text and reused, so each new message replaces the
            // text of the same toast object.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The time and title views are found on first use and then kept until onStop drops them.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // statusText is updated even when no title view exists, so onSaveInstanceState and
        // updateControls still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible. The runnable does nothing
     * until currentTimeView has been found, and it is started when playback pauses.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Ends the blinking of the current time and shows it again.
     */
    private void startTitleBlink() {
        // Both the blinker and the time view must exist; otherwise the blink is not stopped here.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is playing the old one, so it should move to the new one.
                final boolean startService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and then applied to the loaded list,
                // since the stored preferences decide the modes, not the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Audio611407_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current track is carried over first, then
                    // the view refresh may start a pending auto play, then cache states are synced
                    // against the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Controls are redrawn after the service got the new list, and blinking
                    // restarts if it is paused on it.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so an expansion is started; its result arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as PLAYLIST_LOADED, without a save, since the manager saves
                // after expanding, and without updateControls.
                final boolean startService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Audio611407_PlaylistManager.getCurrentPlaylist();

                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager gave no playlist.
                stopRefreshAnimation();
            } else if ("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evletix.duetomadella.populer.Audio611407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Single handler for all Audio messages.
         *
         * @param context       The context of the receiver.
         * @param intent        The message that has been sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.evletix.duetomadella.populer.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and time, shows play, stops blinking, and clears the
                    // title to an empty string unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String text = "";
                                setStatusText(text);
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // updateControls runs again for the new track's duration and title, and
                        // restarts progressUpdater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Preparing: {
                        // Preparing shows the new title, shows pause at once, and resets the bar
                        // to 0:00.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar when it was already found; updateControls
                // looks it up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evletix.duetomadella.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));

                }
            } else if ("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evletix.duetomadella.populer.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty title unless no_track is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setStatusText(nowPlaying);
            } else if ("com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evletix.duetomadella.populer.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages from the service replace the title text directly.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Syncs the cache item states with the playlist and the playback state.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; every field access in doInBackground goes through
         * this reference from a background thread.
         */
        Audio611407 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The result is true when any cache entry was changed, which makes onPostExecute
            // redraw the list.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autocache = false;
                boolean autoDownload = false;

                // Both settings are read once per run, so every track is judged by the same
                // values.
                autocache = CachePrefs.isEnabled();
                autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only the service's current item can match a row, and only when the service
                    // plays this playlist; otherwise AudioItem.empty() stands in and matches no
                    // real row.
                    AudioItem audioItem = servicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        if (isCancelled()) {
                            // On cancellation the index jumps to count, so the loop ends at its
                            // next test.
                            index = count;
                            continue;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matched = item.matches(audioItem);
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry loses its keep flag when auto-cache is off or its
                                // file is gone. A DOWNLOADED entry that is not kept either gains
                                // the flag, when auto-cache is on and the file exists, or is reset
                                // to NONE.
                                if (cacheItem.keep) {
                                    // Cached, but auto-cache is off or the file is gone.
                                    if (!(autocache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    // Downloaded, but not yet marked as cached.
                                    if (autocache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // itemState comes from the CacheItem read before the updates
                                // above, so a state changed in this pass is not seen by the checks
                                // below.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto download on, a queued entry is requested again, but
                                // only for downloadable, non-live items.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    if (!servicePlaylist || !matched) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused, whether or not it has a cache entry.
                            if (servicePlaylist && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        ++index;
                    }
                } else {
                    // Without an audio service only the keep and DOWNLOADED reconciliation is
                    // done; playback states are left as they are.
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        if (isCancelled()) {
                            index = count;
                            continue;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // Cached, but auto-cache is off or the file is gone.
                                    if (!(autocache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded, but not yet marked as cached.
                                    if (autocache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                        ++index;
                    }

                }
            }

            return result;
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
