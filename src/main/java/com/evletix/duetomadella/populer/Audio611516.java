/*
 * Shows a list of audio tracks with player controls, and binds to a playback service and a cache
 * service between onStart and onStop. The playlist is built straight from resource arrays, or,
 * when it is expandable, it comes from a separate playlist manager service that loads, expands and
 * saves it and reports each result by a local broadcast that PlaylistManagerReceiver handles. Row
 * taps, buttons and menu choices become intents to the playback service, and its state, position
 * and text broadcasts drive the seek bar, time labels and play/pause buttons through
 * AudioServiceReceiver. A background task matches each row's cache state to the files on disk and
 * to the current track. Context menu actions also set a track as ringtone, notification or alarm
 * sound through another service once the storage and write-settings permissions are in place.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity passes itself to its PlaylistAdapter as the row click listener and the row
 * context-menu listener, and to the control buttons as their click listener. Most of its state is
 * plain fields that are touched on the main thread, except for the cache task, which reads
 * playlist and service fields from a worker thread.
 */
public class Audio611516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    private static boolean defaultFlag = true;

    private int accentColor;
    /**
     * The starting value stays only until applyControlColors replaces it with the toolbar theme's
     * text color or with a swatch color.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyControlColors first
     * copies themeColor into it and then replaces it with the theme's control color when a toolbar
     * theme is found.
     */
    private int indicatorColor = -536870913;
    /**
     * Last text put in the track title view; it is saved in the instance state and compared with
     * the no_track string to decide whether the service's now-playing text should replace it.
     */
    private String statusText;

    /**
     * The playlist this activity shows. When the service already holds an equal playlist, this
     * field is pointed at the service's own object, so both then share the current index and
     * player state.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request in flight; onStart checks both so it does not ask for a second binding before the
     * first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs on connection to the playback service: it refreshes the controls, then either hands the
     * service this playlist or adopts the service's matching one, and finally starts any auto-play
     * asked for by the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // service; get() may give null, which is why every later step checks audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null) {
                // Blinking is only wanted when the paused track belongs to this screen's playlist;
                // a pause of another playlist leaves the time label steady.
                if (isPlaylistSetForAudioService()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // While paused, blink the current time display
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist yet: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // With an equal playlist in the service, this activity drops its own copy and
                    // uses the service's, so the adapter is pointed at it too and the current row
                    // matches what the service plays.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and takes priority
                // over pendingAutoPlay; both are reset after use, so a later reconnection does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Set on connection to the cache service and used both directly and from CacheStateUpdater's
     * background thread; code that uses it checks for null first and falls back to explicit
     * intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private InfoLoader cacheObserver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio611516_cache.dat");
            startCacheStateUpdater();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * When true, the first track is started once the service and the playlist are both available;
     * onServiceConnected and updatePlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Resource id of the app name used in share texts; -1 means not yet looked up, and onCreate
     * fills it in once.
     */
    int appInfoId = -1;

    /**
     * Track and menu group (1 ringtone, 2 notification, 3 alarm) held across a permission request
     * or settings screen, so the choice can be finished when the result comes back; -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress when it sees this flag, and it is kept in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand; it selects the load/expand/save path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Track info dialog state kept in fields and in the saved state, so the dialog can be filled
     * again after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched while the progress dialog (id 3) shows; it is
     * saved so a recreated activity fetches it again.
     */
    AudioItem pendingItem;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running info fetch, so it can be cancelled from the progress dialog or in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Marked volatile so that a value written from another thread is seen by the main thread; live
     * items with this URI skip the fetch and show empty info at once.
     */
    volatile String lastFailedInfoUri;

    private AudioServiceReceiver localReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheStateUpdater cacheStateUpdater;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private int rotation = -1;
    /**
     * Track index from the launching intent, -1 when absent; it is used once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Toggled on every blink tick; the next tick shows the time label when it is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Alternates the current-time label between visible and invisible while playback is paused;
     * startBlinking and stopBlinking control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then posts itself again one second
     * later only while the service still plays, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still gets -1 and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent activity can be reached from this
        // one.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611516_activity_title);
        // The controls layout is swapped into the stub at runtime; when inflation gives no view,
        // the stub is hidden so no empty gap stays behind.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root declares instead of giving it the
            // stub's inflated id, so later lookups use the layout's own ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are null on first creation; updatePlayPauseButtons uses the same lazy lookup,
        // so both see the same button instances.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, since the calls below use it without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        // This local starts from the saved flag and also turns true when a track info fetch was
        // pending, which asks for a fresh playlist load (maximum age 0) below; the field itself
        // takes only the saved flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedInfoUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // Three paths: the manager is idle and the playlist is expandable, so a load is asked for;
        // the manager is idle and the playlist is fixed, so it is built right here; or the manager
        // is busy, so its broadcast will deliver the playlist later.
        if (!Audio611516_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611516_track_types, R.array.Audio611516_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                // A maximum age of 0 asks for a fresh load; otherwise a saved playlist up to 24 ×
                // 60 × 60 × 1000 = 86,400,000 ms old may be used.
                if (showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000; // one day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built from the four parallel resource arrays of files,
                // titles, descriptions and types, with the saved shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio611516/playlist_1052841_845159_611516";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio611516_track_files, R.array.Audio611516_track_titles, R.array.Audio611516_track_descriptions, R.array.Audio611516_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A new launch during a load or expansion still works out whether the playlist is
            // expandable, so the refresh menu item is shown; a restored launch already got these
            // values from the saved state.
            if (savedInstanceState == null) {
                // This is the first time that the activity was started
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611516_track_types, R.array.Audio611516_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio611516_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Allow volume changes for the streamed media:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad:
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in a field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch, so the colors come from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Works out themeColor and indicatorColor and tints the controls with them: play, pause,
     * previous, next and the time labels use themeColor, while the shuffle and repeat indicators
     * use indicatorColor.
     */
    private void applyControlColors(int swatchRgb) {
        // With no swatch, themeColor becomes the toolbar theme's text color, and if the activity
        // has no toolbar theme attribute it keeps its previous value.
        if (swatchRgb == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        } else {
            themeColor = swatchRgb;
        }
        this.indicatorColor = themeColor;

        // indicatorColor is then derived from the toolbar theme's control color with themeColor as
        // the fallback; without a toolbar theme it stays equal to themeColor.
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarThemeId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int swatchRgb) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.accentColor);
            }
        }
        applyControlColors(swatchRgb);
    }

    /**
     * Builds the string "audio_event".
     */
    private static String getEventTag() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    @Override
    protected void onStart() {
        // The player type preference is read again on every start, so a change made while the
        // activity was stopped takes effect.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again; onStop resets it only when the binding had completed.
            serviceBinding = true;
            Intent intent = new Intent("com.evletix.duetomadella.populer.audio.action.START", null, this, AudioService.class);
            // Passes player type 0 in the start intent, the same value this activity writes into
            // audioService.playerType whenever it gives the service a playlist.
            intent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager once per start and
        // unregistered in onStop; the null checks on the fields keep a repeated onStart from
        // registering twice.
        if (localReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evletix.duetomadella.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            localReceiver = new AudioServiceReceiver();

            if (localReceiver != null) {
                localBroadcastManager.registerReceiver(localReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evletix.duetomadella.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the service connects this shows the disabled state: seek bar off, "0:00" times
        // and the no_track title.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist can change while the activity is stopped; a finished
        // expansion is applied again, and a saved playlist is reloaded when it is at most one day
        // (86,400,000 ms) old.
        if (playlistExpandable) {
            AdLoader.refreshAd();

            PlaylistStatus status = Audio611516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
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
        // Writes the scroll position and the playlist's state to preferences on every pause, so
        // updatePlaylistView can scroll back after recreation.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ad:
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager to save, unless the manager is saving or
        // expanding already, which would persist it anyway.
        if (playlistExpandable) {
            if (!Audio611516_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The background cache check reads activity fields, so it is cancelled before the services
        // it uses are unbound.
        if (cacheStateUpdater != null) {
            cacheStateUpdater.cancel(true);
            cacheStateUpdater = null;
        }
        // Both flags are reset only after a completed binding; a bind still in flight keeps
        // serviceBinding true.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (localReceiver != null) {
            localBroadcastManager.unregisterReceiver(localReceiver);
            localReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views forces fresh lookups after restart; a null titleView also
        // makes updatePlayerControls take the now-playing text from the service again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch would call back into a dead activity, so it is cancelled and the
        // pending item dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when a fetch is running; onCreate treats its presence as a track info view in
        // progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedInfoUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is shown;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers an empty playlist carrying this screen's name, folder and modes as the manager's
     * current one, then asks the manager to fill it from the resource arrays and save it to the
     * JSON file; the result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Fire an intent to expand the playlist:
        Intent intent = new Intent("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611516_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio611516/playlist_1052841_845159_611516";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio611516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611516_track_files);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611516_track_titles);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611516_track_descriptions);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611516_track_types);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", "Audio611516_playlist.json");
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or marks it for when the menu item exists.
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restarts the cache check, restores the saved scroll
     * position and handles a pending auto-play request.
     */
    private void updatePlaylistView() {
        if (recycler == null) {
            return;
        }
        // The adapter is created only once, with this activity as click and context listener;
        // later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611516));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheStateUpdater();
        // Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
        // saved.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only starts a track when the service is stopped, or paused on another
        // playlist; for example, with autoPlayTrack 2 and the service paused on this same
        // playlist, nothing is started, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            boolean isPlaylistSetForAudioService;
            if (autoPlayTrack >= 0) {
                isPlaylistSetForAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistSetForAudioService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                isPlaylistSetForAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistSetForAudioService)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing left to do.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row that is no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Preference keys that saveListState writes along with the list scroll index.
     */
    static final String CURRENT_TRACK_KEY = "currentTrack";
    static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Makes position the current index, looks the item up through the adapter and, when both the
     * item and the service exist, hands the playlist to the service and sends it a play intent for
     * that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing titleView makes updatePlayerControls take the now-playing text from the
                // service again.
                titleView = null;
                // When not bound, the same play intent is used to bind again, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Preference keys for the scroll position and for the shuffle and repeat mode enum names.
     */
    static final String ListIndexKey = "listIndex";
    static final String PLAYLIST_MODE_PREFIX = "PLAYLIST_MODE";
    static final String REPEAT_MODE_PREFIX = "REPEAT_MODE";

    /**
     * Shuffle and repeat modes live in a private preferences file of their own, apart from the
     * list state kept by getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evletix.duetomadella.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the enum name; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFIX, mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed,
     * then updates the indicator and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist svcPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        // The service's playlist gets a shuffle of its own only when hasSameOrder reports a
        // different order from the local one, so a playlist already shuffled together with it
        // keeps its order.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder;
                if (playlist != null) {
                    sameOrder = svcPlaylist.hasSameOrder(playlist);
                } else {
                    sameOrder = false;
                }
                if (!sameOrder) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFIX, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * The stored name wins, with OFF as default. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode, and since getString then returns a non-null name, the
     * playlist and service fallbacks below are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFIX, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored name first with SEQUENTIAL as default, and the fallbacks
     * only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFIX, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (an empty or not yet laid out list)
     * stored as 0, and, when a playlist exists, its player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt(ListIndexKey, listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing in the action bar the share item is always shown with its icon; otherwise
        // it is taken out of the menu.
        if (shareInMenu) {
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
        // The refresh item is kept only when the playlist can be refreshed; keeping a reference
        // lets startRefreshProgress and stopRefreshProgress expand and collapse it, and a progress
        // request made before the menu existed is honoured here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu opens, so it
        // follows changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = null;
                // Every shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text comes from the service's now-playing text plus the current item's URI
            // when that item shows it; without a service track it comes from the playlist's
            // current item; and when it is still empty it becomes the listening_to string with the
            // app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            // The now-playing text is left out when it is the no_track
                            // placeholder, so only a real title is shared.
                            if (!title.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem currentSelectedItem = audioService.getCurrentItem();
                    if (currentSelectedItem != null) {
                        if (currentSelectedItem.showsUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentSelectedItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base activity's handler is also
            // called afterwards.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; with no playlist they fall
                // through to the base activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list.
                saveListState();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        // Any item not handled above is passed to the base activity.
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when both exist and the service holds the same playlist as this screen; the
     * controls, broadcasts and blinking follow the service only in that case.
     */
    private boolean isPlaylistSetForAudioService() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        // A valid index with a null item still gets the generic title and the ringtone and share
        // entries, but no info or cache entries.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry needs a phone radio; devices without one do not get it.
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null) {
            addCacheMenuItems(menu, position, item);
        }
    }

    /**
     * Adds groups 11 to 19, each only when its handler in onContextItemSelected acts on the item.
     * Without the cache service the item counts as neither downloaded nor queued.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
        boolean downloaded = audioCacheService != null && audioCacheService.isCached(item.uri);
        // Without the cache service the state is NONE, so no download is treated as in progress.
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        // current requires the service to hold this playlist, which also makes audioService
        // non-null wherever current or playing is true below.
        boolean current = isPlaylistSetForAudioService() && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        if (item.isDownloadable() && !item.type.isLive() && !downloaded && !downloading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_play_now);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_save_offline);
        }
        if (downloading) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        if (downloading && audioService != null) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_without_download);
        }
        if (!playing && audioService != null) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || (current && audioService.isPaused())) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Reset-progress is offered for the current track, or for any track that has an entry in
        // the cache service while both services are connected.
        if (current || (audioService != null && audioCacheService != null && audioCacheService.containsEntry(item.uri))) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
        if (downloaded) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sharingIntent = null;
        boolean callSuper = false;
        AudioItem selectedItem = null;
        // The item id is the row position; -1 belongs to an entry that is not a row action and
        // goes to the base activity.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 first need the write-settings permission; after that,
                // setRingtoneWithPermission checks the storage permission, and the group number is
                // used as the request code all the way through.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Shares the selected row's text whether or not it is playing; a missing playlist
                // or item gives a toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentSelectedItem = playlist.getItem(position);
                        if (currentSelectedItem != null) {
                            String shareText = getShareText(currentSelectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:
                // Storing the item and opening dialog 3 starts the fetch, because onPrepareDialog
                // for id 3 reads pendingItem.
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents that differ only in extras are treated as the same one by
                        // the platform, so a shared code would reuse the first play intent.
                        int reqId = IdGenerator.nextId();
                        Playlist playlistForIntent = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, the playlist id, the manager
                        // action prefix and a pending load intent for the playlist JSON file, so
                        // the service can reload the playlist when the download finishes even if
                        // this activity is gone.
                        Intent playIntent = new Intent("com.evletix.duetomadella.populer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                        if (playlistForIntent != null) {
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_ID", playlistForIntent.id);
                        }
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio611516_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio611516_PlaylistManager.createLoadIntent(this, "Audio611516_playlist.json");
                        playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (autoPlay != null) {
                            // When bound, the cache service is called directly; otherwise an
                            // explicit DOWNLOAD intent with the same URI and autoplay intent
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoPlay);
                            } else {
                                Intent intent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", true);
                                intent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }
                            getEventTag();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Saves the track without playing it; live and non-downloadable items are ignored,
                // as in group 11.
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no connection the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Play-without-download and plain play both go through playTrack, which streams or
            // plays whatever the service chooses for the item.
            case 14:
            case 15:
                playTrack(position);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the selected row is the service's current track in
                // this playlist; any other row is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the cache progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service; either case refreshes the list.
                    boolean doAction = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doAction = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        doAction = true;
                    }
                    if (doAction) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service or by a DELETE intent when
                // unbound.
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent removeEntryIntent = new Intent("com.evletix.duetomadella.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeEntryIntent.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", selectedItem.uri);
                            startService(removeEntryIntent);
                        }
                    }
                }
                break;
            default:
                callSuper = true;
        }

        // Handled groups return true; unknown groups go to the base activity.
        return callSuper ? super.onContextItemSelected(item) : true;
    }

    /**
     * Stores the pending choice and, without storage permission, either shows a rationale dialog
     * first or asks for it at once; with permission granted it sets the sound right away and
     * clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog answers later, so the request code comes from the
                                // pending field rather than from the parameter.
                                ActivityCompat.requestPermissions(Audio611516.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the group number 1 to 3, which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id;
     * cancelling by back or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * An empty result array, as when the request is interrupted, counts as denied; the pending
     * state is cleared after every result, including codes handled by the base activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for the
     * storage permission.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Positive opens the system screen for this package; the result arrives in
        // onActivityResult, which finishes the pending choice if the permission was given.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evletix.duetomadella.populer"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API level 23 the permission is granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        // The write settings permission exists from API level 23:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Turns fetched metadata into the info fields and swaps the progress dialog for the info
     * dialog; the work is posted to the handler, which was created with the activity on the main
     * thread, so dialogs are only changed there.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Missing or empty metadata (compared by identity with TrackMetadata.empty())
                    // shows only the item title and no stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // The song title goes under the item title after a blank line; for
                        // example, "Radio" with song "Tune" gives "Radio", an empty line, then
                        // "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A stream status of 0 is shown as offline and any other value as online,
                        // followed by listener counts, peak, maximum and bitrate lines.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections,
                    // and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null URI gives false, so a live item without a URI shows empty info instead of starting a
     * fetch.
     */
    private boolean differsFromLastFailedInfoUri(String uri) {
        return uri != null && !uri.equals(lastFailedInfoUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface d, int which) {
                            // Closing the dialog by OK or by cancel clears the flag, so a
                            // recreated activity does not show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling also removes the dialog, so the next showDialog(3) builds a
                        // new one and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE so no empty heading remains.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for the pending item. A live stream gets stream metadata, unless
            // its URI matches lastFailedInfoUri, in which case empty info is shown at once. An asset
            // is read through a file descriptor. Anything else is fetched by URI.
            AudioItem currentPendingItem = pendingItem;
            if (currentPendingItem != null) {
                if (currentPendingItem.type.isLive()) {
                    if (differsFromLastFailedInfoUri(currentPendingItem.uri)) {
                        // Stays set while the fetch runs, so the item is saved if the activity is
                        // recreated meanwhile.
                        pendingItem = currentPendingItem;
                        Audio611516TrackLoadListener callback = new Audio611516TrackLoadListener(this, currentPendingItem);
                        LiveInfoTask task = new LiveInfoTask(callback);
                        metadataTask = task;
                        task.execute(currentPendingItem.uri);
                        return;
                    }
                    // A live URI that failed before skips the network and shows the dialog with
                    // empty metadata.
                    showTrackInfoDialog(currentPendingItem, TrackMetadata.empty());
                    return;
                }
                pendingItem = currentPendingItem;
                Audio611516TrackInfoCallback callback = new Audio611516TrackInfoCallback(this, currentPendingItem);
                if (currentPendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String assetPath = currentPendingItem.uri;
                        // After a restore the expandable playlist is still loading: its folder is the
                        // builder name of onCreate and expandPlaylist.
                        String assetFolder = playlist != null ? playlist.folder : "Audio611516/playlist_1052841_845159_611516";
                        // A null or empty folder leaves the asset path bare; otherwise the path is
                        // folder + "/" + uri, for example "F/a.mp3" for folder "F" and uri
                        // "a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                        task.execute(descriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio611516TrackFallbackTask(this, currentPendingItem));
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URI in the background.
                InfoTask infoTask = new InfoTask(callback);
                metadataTask = infoTask;
                infoTask.execute(currentPendingItem.uri);
                return;
            }
            // With no pending item, an error task is posted instead of a fetch.
            if (handler != null) {
                handler.post(new Audio611516TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the permission is checked again: if granted, the stored choice
        // continues to the storage check; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones, a phone radio, and shows a toast for the first check that fails;
     * otherwise it starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder is sent along so the service can find asset files by the same
                    // folder + "/" + uri path.
                    intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives a readable name for the three supported types and throws IllegalArgumentException for
     * any other type.
     */
    private String getRingtoneTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, then appends " uri" when the
     * item shows its URI; for example title "Song", artist "Ann", year "2001" gives "Song (Ann,
     * 2001)". With no title the URI alone is used, and the result is always wrapped in the
     * listening_to string, even when the text is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.showsUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        // Buttons may be missing from the layout, so each branch checks only the state it needs.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local selection moves and the list is redrawn, with no sound.
            if (isPlaylistSetForAudioService()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistSetForAudioService()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Pressing shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    /**
     * False without the cache service or with a null or empty file name; otherwise it checks the
     * path the service gives for that file.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts the cache check once the cache service is connected and a playlist is there, unless a
     * check is still running. onStop cancels it.
     */
    private void startCacheStateUpdater() {
        if (cacheBound && playlist != null && (cacheStateUpdater == null || cacheStateUpdater.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheStateUpdater = new CacheStateUpdater();
            // The task reads the playlist and both services through this reference from its worker
            // thread.
            cacheStateUpdater.activity = this;
            cacheStateUpdater.execute();
        }
    }

    /**
     * Does nothing when the timer is null.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.initialize();
                // An equal service playlist keeps its index as is; a service playing some other
                // playlist is not touched, and the method returns before setPlaylist.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    // If the service's index no longer points at the track it plays, the index is
                    // looked up in the loaded playlist by item and then by URI; a track not found
                    // gives -1, which the validity check below rejects.
                    if (svcIndex == -1 || !AudioItem.sameTrack(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcIndex = loaded.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = loaded.indexOfUri(svcItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(svcIndex)) {
                        loaded.setCurrentIndex(svcIndex);
                    }
                }
                // The loaded playlist takes over the service's playback state, so its rows show
                // what is playing.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evletix.duetomadella.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the local one and is
     * synced to the service, a missing saved playlist starts an expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false when there is no service or when
                // the service holds a different non-null playlist; a service with no playlist at
                // all counts as set.
                boolean isPlaylistSetForAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistSetForAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares the result through a static current playlist, not through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio611516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes replace whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back at once, so it is saved with the modes
                    // applied.
                    savePlaylist();
                    if (isPlaylistSetForAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isPlaylistSetForAudioService()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistSetForAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistSetForAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio611516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (isPlaylistSetForAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Updates the controls from the service's broadcasts; every broadcast is ignored while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistSetForAudioService()) {
                return;
            }
            if ("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evletix.duetomadella.populer.extra.STATE");
                // The STATE extra must be present and name a PlaybackState, since valueOf throws
                // on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While a track is preparing, the title shows the now-playing text, the pause
                    // button shows and the time resets to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls reads the new duration and starts the one-second
                        // progress updates.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evletix.duetomadella.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.evletix.duetomadella.populer.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any text other than that placeholder
                // is replaced with an empty title.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                    }
                }
                setStatusText(message);
            } else if (!"com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evletix.duetomadella.populer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu calls this again.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start the progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills the controls from the service when it holds this playlist, or resets them to the empty
     * state, which also stops blinking and redraws the list.
     */
    private void updatePlayerControls() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistSetForAudioService()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are the same units
                    // as positions and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title when the view was cleared, nothing is
                    // set yet, or it only shows the no_track placeholder; other texts are kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh; only changes made by the user seek
                // the service, while changes made by the code only move the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int newProgress, boolean user) {
                        if (user && audioService != null) {
                            if (isPlaylistSetForAudioService()) {
                                audioService.seekTo(newProgress);
                            }
                            setCurrentTime(TimeFormat.format(newProgress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
     * missing or older than maxAgeMillis.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.LOAD", null, this, Audio611516_PlaylistManager.class);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", "Audio611516_playlist.json");
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.SAVE", null, this, Audio611516_PlaylistManager.class);
        intent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", "Audio611516_playlist.json");
        Audio611516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while the service plays this
     * screen's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = false;
        if (isPlaying) {
            if (isPlaylistSetForAudioService()) {
                active = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the icon and tints it with themeColor; other modes use the plain shuffle icon
     * with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so quick taps replace its text instead of queueing new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text even when the view is missing, so it is still saved in the instance state
     * and used in comparisons.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Forces the label visible, since the blink may have stopped on an invisible phase; it does
     * nothing if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a worker thread through the playlist rows and fixes their cache entries: kept files
     * that are gone lose the keep flag, finished downloads are kept or reset, queued items are
     * started when auto-download is on, and the current track's play state is written; it returns
     * whether anything changed.
     */
    final class CacheStateUpdater extends AsyncTask<Void, Void, Boolean> {
        Audio611516 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With the playback service connected, the play states are also reconciled;
                // without it, only the download flags are.
                if (activity.audioService != null) {
                    boolean isPlaylistSetForAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one.
                    AudioItem svcItem = isPlaylistSetForAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel stops it
                    // between rows.
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrent = item.matches(svcItem);
                            if (activity.audioCacheService.containsEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A kept entry loses its flag when caching is off or its file is
                                // no longer there.
                                if (cacheItem.keep) {
                                    // The cached file is gone: clear the downloaded flag
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepFlag(audioUri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistSetForAudioService || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its entry unchanged.
                            if (isPlaylistSetForAudioService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.containsEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.keep) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepFlag(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // In this branch every row that reaches here has had its flag or
                                // state rewritten, so it counts as a change.
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean anyChanged = result;
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // only while the recycler exists.
            if (!isCancelled() && anyChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
