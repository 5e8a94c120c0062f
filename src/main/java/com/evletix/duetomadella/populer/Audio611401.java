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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The class is its own click listener for the music controls and its own item and context listener
 * for PlaylistAdapter; refreshPlaylistAdapter passes this three times to the adapter's
 * constructor, so onItemClick and onCreateItemContextMenu receive the row index, which is also the
 * playlist index.
 */
public class Audio611401 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared checker, with this activity and the
        // "material" string passed as they stand.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent class names come from the activity_000_classes string array resource, read
        // fresh on every call.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * These fixed answers configure the base activity: no custom window color handling, not a
     * detail screen, toolbar enabled, and "Audio" as the analytics type.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

        @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate sets as the toolbar title, so analytics and
        // the visible title stay in step.
        return getString(R.string.Audio611401_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate looks up music_controls, recycler, the control buttons and contentAdLayout in
        // this layout; recycler has to exist, because onCreate calls setHasFixedSize on it without
        // a null check.
        super.setContentView(R.layout.audio_main);
    }

    /**
     * broadcastManager is set in onCreate and carries every local broadcast registration. Each
     * receiver field is null while unregistered: onStart creates and registers it only when null,
     * and onStop unregisters it and sets it back to null, so each receiver is registered at most
     * once at a time.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Which options and context menu items are offered.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled governs the share item in the options menu, while shareEnabled above
     * governs the share entry in each row's context menu, so the two can be switched
     * independently.
     */
    private boolean shareMenuEnabled = true;

    // Context menu groups.
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The menu group is the action and the menu item id is the playlist index. Groups 1 to 3 are
     * also used as the requestCode of ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult, so they must not collide with REQUEST_CODE_CAN_WRITE_SETTINGS
     * (50).
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DETAILS = 6;
    /**
     * Groups 11 to 19 are only added by addPlaybackItems, and each has a case in
     * onContextItemSelected; a group with no case goes to the superclass.
     */
    private static final int CONTEXT_GROUP_PLAY_NOW = 11;
    private static final int CONTEXT_GROUP_SAVE_FOR_OFFLINE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_CANCEL = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Dialog ids.
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog. Showing the wait dialog
     * is what starts the metadata fetch, and the fetch result later replaces it with the info
     * dialog.
     */
    private static final int TRACK_INFO_WAIT_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsFor;
     * onActivityResult only acts on this value.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager for sending intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set activity title.
        setToolbarTitle(R.string.Audio611401_activity_title);

        // The music_controls stub is replaced by the music_controls layout; the stub is only there
        // on a first creation, and findViewById returns null for it once it has been inflated.
        ViewStub controlInclude = (ViewStub) findViewById(R.id.music_controls);
        if (controlInclude != null) {
            controlInclude.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated layout keeps its own root id instead of taking the
            // stub's.
            controlInclude.setInflatedId(View.NO_ID);
            // inflate() returns the new root view; in the null case the stub is hidden so it takes
            // no space.
            View musicControls = controlInclude.inflate();
            if (musicControls == null) {
                controlInclude.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change; it repeats this lazy lookup, so either method may find them
        // first.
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

        // Previous, next, shuffle and repeat only need a listener, so they stay local; onClick
        // tells all buttons apart by view id.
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

        // The RecyclerView is not null-checked here, and later code such as playTrack and
        // AudioServiceReceiver also reads its adapter directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same LinearLayoutManager is used by savePlaylistState to read the first fully
        // visible row and by refreshPlaylistAdapter to scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name resource once.
        if (appNameResId == -1) {
            // -1 means not looked up yet. appNameResId feeds AppInfo.getAppName for the share-text
            // fallback.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // getTrackInfo becomes true when the info dialog was showing or a fetch was pending before
        // recreation; it makes the playlist load below use a max age of 0 instead of MAX_AGE.
        boolean getTrackInfo = false;

        // Was this the result of an orientation change?
        if (savedInstanceState != null) {
            // Restore state like dialog visibility and get-info request.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Holds the dialog state saved under SHOWING_TRACK_INFO; the dialog itself is shown
            // again by the activity's managed-dialog handling, and onPrepareDialog refills it from
            // the fields restored below.
            getTrackInfo = showingTrackInfo;
            lastFailedInfoUri = savedInstanceState.getString(BAD_HTML);
            // A restored pending item means a fetch was running; onPrepareDialog for the wait
            // dialog restarts it from this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_PARAM);
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Defaults to 0 because onSaveInstanceState only stores the scroll offset while the
            // info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // statusText is the last title written by setTrackTitle; restoring it here puts the
            // title back before the service is bound again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back from the bundle so that onCreateOptionsMenu can keep the
            // refresh item and start its animation, and so that the expandable state survives
            // rotation while the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        // Is there an Intent that started this activity?
        Intent current = getIntent();

        // autoPlayTrack stays -1 unless the launching intent asked for a track.
        // refreshPlaylistAdapter or onServiceConnected, whichever finds both the playlist and the
        // service, plays it once and resets it to -1.
        if (current != null) {
            // Yes. Is it a request to play a specific track?
            autoPlayTrack = current.getIntExtra("AutoPlayTrack", -1);
        }

        // refreshPlaylistAdapter and onServiceConnected start track 0 only while this is true.
        autoPlayPending = false;

        // Is the playlist still being loaded or expanded?
        if (!Audio611401_PlaylistManager.isLoadingOrExpanding(this)) {
            // No. Load the resources to see if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio611401_track_types,
                    R.array.Audio611401_track_files);

            // What is the playlist status?
            if (playlistExpandable) {
                // The refresh item stays in the options menu for expandable playlists. MAX_AGE is
                // 86400000 ms, that is 24 hours, and it goes to the manager as MAX_AGE_MILLISECS;
                // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // makes PlaylistManagerReceiver call expandPlaylist.
                needRefreshAction = true;
                // See if we need to load the playlist. The timeout depends on
                // whether track info is being shown or requested.
                loadPlaylist((!showingTrackInfo && !getTrackInfo) ? MAX_AGE : 0);
            } else {
                // No. Get the playlist directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and ownerClassName as expandPlaylist builds, so both sources describe
                // one playlist.
                builder.name = "Audio611401/playlist_1052841_845159_611401";
                // fromResources reads the four arrays as parallel lists, one entry per track at
                // the same index, and returns the builder that the remaining settings go on.
                builder = builder.fromResources(this,
                        R.array.Audio611401_track_files,
                        R.array.Audio611401_track_titles,
                        R.array.Audio611401_track_descriptions,
                        R.array.Audio611401_track_types);
                // Shuffle and repeat come from the shared audio preferences, so the user's last
                // choice is applied before the list is shown.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // refreshPlaylistAdapter installs the list, starts the cache check if the cache
                // service is bound yet, restores the scroll row and handles any pending auto-play.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Yes. Keep in mind it's expandable so a refresh action is needed.
            // Did we just rotate?
            if (savedInstanceState == null) {
                // No. Load the resources to see if the playlist is expandable later.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio611401_track_types,
                        R.array.Audio611401_track_files);
                // On a restore, needRefreshAction and playlistExpandable were already read from
                // the bundle above, so they are only computed on a fresh start.
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding the playlist, start the refresh animation.
            if (Audio611401_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, startRefreshAnimation only records the
                // request in startProgressWhenReady, and onCreateOptionsMenu starts the animation
                // later.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, whether
        // or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device rotation value.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation keeps its initial -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme attribute rather
        // than from a swatch.
        applyThemeColors(-1);
    }

    /**
     * 0xdfffffff is white with alpha 0xdf (223 of 255); it stays in effect when the theme provides
     * no toolbar_theme attribute.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * toolbarColor is 0 until onToolbarSwatchReady delivers a background color other than -1.
     */
    private int toolbarColor;
    private int controlColor = 0xdfffffff;

    /**
     * providedTextColor of -1 means read the theme. An int of -1 is also opaque white
     * (0xffffffff), so a provided opaque white takes the theme path too. The play, pause, prev and
     * next buttons and all text views get toolbarTextColor; shuffle and repeat get controlColor,
     * which updateShuffleIcon and updateRepeatIcon override again per mode.
     */
    private void applyThemeColors(int providedTextColor) {
        if (providedTextColor == -1) {
            int defaultThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, defaultThemeResId));
            }
        } else {
            toolbarTextColor = providedTextColor;
        }

        // controlColor falls back to the text color, and ThemeUtils.getControlColor also receives
        // the text color as its fallback when the theme does not define one.
        controlColor = toolbarTextColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, themeResId), toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the tint, so the drawables
        // can be black and still show in the toolbar color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(toolbarTextColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background color; the controls bar then keeps its current
        // background while the text color is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Reapplies all tints, so a swatch arriving after onCreate overrides the theme colors
        // chosen there.
        applyThemeColors(textColor);
    }

    // Helpers for analytics.
    private static final String getEventName() {
        // Always yields "audio_event"; the click handlers below call it together with
        // getActivityTitleForAnalytics and discard both results.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers. Each step
     * is guarded so repeated onStart calls neither bind twice nor register a receiver twice. onStop
     * undoes each step and nulls the receivers so the next onStart registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made in the preferences while
        // this screen was stopped is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Do we need to bind to the service?
        if (!serviceBound && !bindingPending) {
            // bindingPending is set before bindService returns so that a second onStart before
            // onServiceConnected does not bind again; onStop clears it together with serviceBound.
            bindingPending = true;
            Intent bindIntent = new Intent("com.evletix.duetomadella.populer.audio.action.START",
                null, this, AudioService.class);
            // Player type 0 is also what playTrack, onClick and the context-menu handlers write
            // into AudioService.playerType, so every path asks for the same player.
            bindIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; onStop unbinds both.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again; onStop unbinds only when it is true.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up the AudioServiceReceiver if necessary.
        if (audioServiceReceiver == null) {
            // The five actions match what AudioServiceReceiver compares against; an action missing
            // here is never delivered to it.
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evletix.duetomadella.populer.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Set up the SetRingtoneReceiver if necessary.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter =
                new IntentFilter("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.evletix.duetomadella.populer.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Set up the PlaylistManagerReceiver if necessary.
        if (playlistReceiver == null) {
            // The PlaylistManager action names carry the Audio611401 prefix, which keeps them
            // apart from other screens' managers; PlaylistManagerReceiver compares against these
            // exact strings.
            IntentFilter playlistFilter = new IntentFilter("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the UI to reflect what the service is doing.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. An EXPANDED status re-expands the
        // latest resources, SAVED reloads the file with MAX_AGE, and any other status, for example
        // one still loading, does nothing.
        if (playlistExpandable) {
            // Refresh the ad in this activity.
            AdLoader.refreshAd();

            // The status is read from the manager, not from this activity, so it reflects work the
            // manager did while this screen was stopped.
            PlaylistStatus status = Audio611401_PlaylistManager.getStatus(this);

            // Was the playlist expanded when the user left?
            if (status == PlaylistStatus.EXPANDED) {
                // Yes, so expand it again. This ensures the latest version
                // is expanded.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(MAX_AGE);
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
        // onPause runs before onStop, so the scroll row is written to preferences before onStop
        // hands the playlist to the manager for saving.
        super.onPause();

       // Writes the list scroll row, player state and current track to the activity's own
       // preferences. Shuffle and repeat live in the separate store from getAudioPreferences.
       this.savePlaylistState();
        // Set true only in onRetainCustomNonConfigurationInstance and cleared on every pause.
        this.retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class decides when a delayed ad load is due; this override loads the content ad
        // into the same container as onCreate.
        super.onDelayedAdLoad();

        // Reloads the ad this activity is showing.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // The order matters: the playlist is saved while it is still set, the cache check is
        // cancelled before the cache service is unbound, and the receivers are removed before the
        // next onStart registers new ones.
        super.onStop();

        // Save the playlist unless the manager is already busy with it.
        if (playlistExpandable) {
            // Skips the save while the manager is already saving or expanding, so a save does not
            // overlap that work.
            if (!Audio611401_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt doInBackground, whose loops also check isCancelled each
        // iteration; onPostExecute then skips its adapter refresh.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        /// Unbind the service if necessary.
        if (serviceBound) {
            // bindingPending is cleared too, otherwise the next onStart would treat a binding as
            // still in progress and never bind.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Unbinding the cache service also stops the onServiceConnected path that calls
        // startLoadTask until onStart binds it again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Are we listening for broadcasts from the service?.
        if (audioServiceReceiver != null) {
            // Yes. Stop listening.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            // Nulling the field is what allows onStart to register a fresh receiver next time.
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone broadcasts.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist broadcasts.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Avoid memory leaks.
        titleView = null;
        // updatePlaybackUi looks seekBar up again on every call and setTrackTitle looks titleView
        // up when it is null, so both are found again after a restart.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the metadata fetch so it cannot deliver a result to a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // The service reference is dropped here and not in onServiceDisconnected, which only
        // clears serviceBound.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is about to be recreated for a configuration change, so
        // retained tells such a recreation apart from an ordinary stop.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Keys for the saved instance state.

    private static final String BAD_HTML = "LastBad7Html";

    /**
     * Each key here is written in onSaveInstanceState and read back in onCreate; renaming one
     * loses that value across rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The parcelable under this key is the item whose info was being fetched; a non-null value on
     * restore makes onCreate treat info as requested.
     */
    private static final String TRACK_INFO_PARAM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";

    private static final String PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The AudioItem is only stored while non-null, because the restore in onCreate treats its
        // presence as a pending request.
        super.onSaveInstanceState(outState);

        // Save track info if necessary.
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_PARAM, pendingTrackItem);
        }

        // lastFailedInfoUri may be null; it is saved so that a live stream whose query failed is
        // not queried again after rotation.
        outState.putString(BAD_HTML, lastFailedInfoUri);

        // Save dialog state.
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Save the scroll position if we're showing track info.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while the dialog is
            // showing; onPrepareDialog applies it through a posted scrollTo.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These three flags keep the refresh item, its animation and the expandable state across
        // recreation, even while the manager is still busy with the playlist.
        outState.putBoolean(PROGRESS_ACTION, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Everything is restored in onCreate instead, because the playlist load there depends on
        // the restored values.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Request to expand the playlist.
    private void expandPlaylist() {
        // Asks the playlist manager to expand the resource playlist and save the result to
        // ALT_PLAYLIST_FILE_NAME. The list set as the manager's current one is built without
        // fromResources and carries only name, modes and id. The tracks are named by the
        // resource-array ids in the extras. The result arrives as PLAYLIST_EXPANDED.
        Intent request = new Intent("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611401_PlaylistManager.class);

        // The name, modes and ownerClassName match those used for the direct build in onCreate,
        // which is what lets isSamePlaylist comparisons treat both sources as one playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio611401/playlist_1052841_845159_611401";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the intent is sent, so the manager already
        // holds these settings when it handles EXPAND.
        Audio611401_PlaylistManager.setCurrentPlaylist(builder.build());

        // The extras carry int resource ids of the track arrays, not the arrays themselves.
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611401_track_files);
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611401_track_titles);
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611401_track_descriptions);
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611401_track_types);
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME",
                ALT_PLAYLIST_FILE_NAME);
        request.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // PlaylistManagerReceiver stops the refresh animation when PLAYLIST_EXPANDED arrives or an
        // ERROR arrives with status ERROR_EXPANDING.
        startService(request);

        // Start the refresh animation so the user sees his action has caused
        // the playlist to be expanded.
        startRefreshAnimation();
    }

    // Use the playlist adapter in the RecyclerView.
    protected RecyclerView recyclerView;
    /**
     * layoutManager is protected and shared by the scroll save in savePlaylistState and the scroll
     * restore in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Called both when the list is first built and whenever the manager delivers a new one. It
     * either creates the adapter or swaps the playlist into the existing one, starts the cache
     * check, scrolls to the saved row and, once both playlist and service exist, handles one
     * pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // A new adapter is made only the first time; later calls keep the adapter, so its
        // listeners and the RecyclerView setup stay as they are.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter and set it.
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio611401);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the playlist in the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The cache check needs both the cache service and a playlist; whichever arrives last,
        // this call or cacheConnection's, actually starts it.
        startLoadTask();

        // listIndex is written by savePlaylistState under the activity-private preferences, and 0
        // is used when none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Example: autoPlayTrack 3 with the service stopped plays track 3; with the service paused
        // on another playlist it also plays track 3; with the service playing or paused on this
        // playlist the request is dropped. In every case autoPlayTrack becomes -1.
        if (playlist != null && audioService != null){
            // Need to start playing immediately?
            if (autoPlayTrack >= 0) {
                // A requested track starts only if the service is stopped or is paused on
                // another playlist. Otherwise the request is dropped.
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Yes. Always start this given track if the service is stopped.
                if (audioService.isStopped() ||
                        // If the service is paused and we're playing a different
                        // playlist, start this song.
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when the track was not started, so the request is used at most once.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, leaving autoPlayPending as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                // Same rule as above, applied to the first track.
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the first track.
                if (audioService.isStopped() ||
                        // If the service is paused and we're playing a different
                        // playlist, start playing this song.
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared once playlist and service were both there, whether or not playback started.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Update the UI with the current track.
        playTrack(position);

        // Both results are discarded.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks trackIndex as current, hands this playlist to the service and sends it a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that index or no service
     * reference is held yet.
     */
    private void playTrack(int trackIndex) {
        // Set the current index in the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist, so an index the adapter does
        // not show plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(trackIndex) : null;

        // setAutoPlay(false) is set before the start intent goes out, so the service receives it
        // first.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The action and the target class both come from the service instance itself, so the
            // intent reaches the service class that is actually bound.
            Intent startIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            startIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX",
                    trackIndex);
            startService(startIntent);
            // Nulling titleView makes setTrackTitle look the view up again, and makes
            // updatePlaybackUi copy the service's now-playing text into the title.
            titleView = null;

            // Bind to service if necessary.
            if (!serviceBound) {
                // This branch runs when audioService is still set but serviceBound is false, as
                // after onServiceDisconnected, which leaves audioService in place; the start
                // intent doubles as the bind intent.
                bindingPending = true;
                bindService(startIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the UI is refreshed straight away; otherwise
                // onServiceConnected does it once the binding completes.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat live in this named store, separate from the activity-private store from
     * getPreferences that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.evletix.duetomadella.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set repeat mode in user's preferences, update current service
    // and playlist.
    private static final String REPEAT_PREF_NAME = "REPEAT_MODE";

    /**
     * The mode goes to the service, the local playlist, the icon and the preference in that order;
     * a null or empty text shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The icon follows the requested mode even when there is neither service nor playlist yet.
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREF_NAME, mode.name());
                // commit() writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent; the repeat button passes a message and shows it.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    // Set shuffle mode in user's preferences, service, and playlist.
    private static final String SHUFFLE_PREF_NAME = "PLAYLIST_MODE";

    /**
     * Sets the mode on the local playlist and on the service's playlist and reshuffles where
     * needed. When the service holds this very object, as after onServiceConnected takes over its
     * copy, the local shuffle already changed it, hasSameOrder is true and it is not shuffled a
     * second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        Playlist servicePlaylist = null;

        // Switching to SEQUENTIAL only changes the mode; the current order is not reversed here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // servicePlaylist stays null without a service, so only the local list changes.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service's list is always shuffled.
                boolean needShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_PREF_NAME, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The stored name goes through RepeatMode.valueOf, which throws IllegalArgumentException for a
     * string that names no constant; when nothing is stored, OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Get the mode from preferences rather than the service
        // so it's current.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The fallback chain below is reached only when getAudioPreferences returns null.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_PREF_NAME, Playlist.RepeatMode.OFF.name()));
        }
        // The order is playlist, then service, then OFF.
        if (mode == null) {
            // Programmer error? Return default.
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

    /**
     * Works like getRepeatMode: the stored name goes through valueOf, and SEQUENTIAL is the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Get the mode from preferences rather than the service
        // so it's current.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(SHUFFLE_PREF_NAME,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // Programmer error? Return default.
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
     * Stores the first fully visible row under listIndex, and, when a playlist exists, its player
     * state and current index. Nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        // Save the current track and position.
        int listIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION comes back, for example, for an empty list or when no row fits
            // completely on screen, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // These are the activity-private preferences, the same store refreshPlaylistAdapter
            // reads listIndex from.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state is stored by its enum name.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Overrides for items in the activity's options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept only when shareMenuEnabled, and the refresh item only when
        // needRefreshAction. refreshMenuItem is the reference that startRefreshAnimation and
        // stopRefreshAnimation act on, so it is null whenever the item is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with the share icon instead of the overflow
        // menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed, recorded in startProgressWhenReady, is
        // started here now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation clears startProgressWhenReady once it has expanded the item.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked entries follow the current preference
        // values. SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sm = shuffle.getSubMenu();
            if (sm != null) {
                MenuItem current =
                        sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sm = repeat.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Example: ALL_TRACKS checks repeat_mode_all and ONE_TRACK checks
                // repeat_mode_single; OFF and any other value keep repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        default:
                        // Already set.
                        break;
                }
                MenuItem current = sm.findItem(id);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether the selection also reaches the superclass; the shuffle cases
        // leave it false and so fall through to super.onOptionsItemSelected.
        int itemId = item.getItemId();
        boolean processed = false;

        // Handle item selection
        switch (itemId) {
            case R.id.share: {
                String trackName = "";

                // Example: now-playing text "Song" gives listening_to("Song"); if the item shows
                // its URI u, the result becomes listening_to("Song") + " " + u. A now-playing text
                // equal to no_track is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // An empty or no_track title leaves trackName empty, so only the URI, or the
                    // app-name fallback further down, is shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    // The URI is appended only when the item reports showsUri().
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (trackName.length() > 0) {
                                trackName += " ";
                            }
                            trackName += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Is there a specific track we were starting from?
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackName = describeItem(currentItem);
                    }
                }
                // Both branches can leave trackName empty: no service track and no playlist, or a
                // playlist with no current index; the app name is then shared.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            // The shuffle choices apply the mode and show no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are applied only while a playlist exists; otherwise processed stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // The stop intent is sent only with a service, but the item counts as handled in
            // either case.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
                processed = true;
                break;
            // The scroll row is saved first so that refreshPlaylistAdapter can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                processed = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This item always shows the no-current-track message and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                break;
        }

        // Handled items stop here; anything else, including the shuffle choices, goes on to the
        // base activity.
        return processed ||
                super.onOptionsItemSelected(item);
    }

    // Return true if the UI would show playback for
    // tracks in the current playlist.
    private boolean isPlaybackActive() {
        // Make sure there is a service and a playlist.
        if (audioService == null  || playlist == null) {
            return false;
        }

        // Is the service playing the same type of items as
        // the current playlist?
        Playlist servicePlaylist = audioService.getPlaylist();

        // isSamePlaylist compares the local list with the service's, so false covers both a
        // different playlist and a service that has none.
        return playlist.isSamePlaylist(servicePlaylist);
    }

    // Context menu for items in the list.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // For an invalid index the menu stays empty, so no items carry a bad index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // A null item still gets the ringtone, notification, alarm and share entries under the
        // generic title, but neither details nor playback entries.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_DETAILS, index, Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones only make sense on devices with a phone.
        if (ringtoneEnabled) {
            // hasPhoneService also counts a missing TelephonyManager as a phone.
            if (hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE,
                R.string.audio_context_menu_share);
        }

        if (item != null) {
            addPlaybackItems(menu, index, item);
        }
    }

    /**
     * Adds groups 11 to 19, each only when its handler in onContextItemSelected acts on the item.
     * Without the cache service the item counts as neither downloaded nor queued.
     */
    private void addPlaybackItems(ContextMenu menu, int index, AudioItem item) {
        // Without the cache service the state is NONE, so the item counts as neither queued nor
        // downloading.
        CacheItem.CacheState state = (audioCacheService != null)
                ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
        // downloaded is asked of the cache separately from the state above.
        boolean downloaded = audioCacheService != null && audioCacheService.isCached(item.uri);
        boolean downloading = state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
        // current is false whenever the service is not on this playlist, so pause, stop and reset
        // entries depend on the service playing this list.
        boolean current = isPlaybackActive() && playlist.isCurrentIndex(index);
        // current is only true with a service present, so audioService is not null when isPlaying
        // is called here.
        boolean playing = current && audioService.isPlaying();

        // Example: a downloadable, non-live item that is neither cached nor queued or downloading
        // gets both play now and save offline; once queued it gets cancel download instead.
        if (item.isDownloadable() && !item.type.isLive() && !downloaded && !downloading) {
            menu.add(CONTEXT_GROUP_PLAY_NOW, index, Menu.NONE,
                R.string.audio_context_menu_play_now);
            menu.add(CONTEXT_GROUP_SAVE_FOR_OFFLINE, index, Menu.NONE,
                R.string.audio_context_menu_save_offline);
        }
        // Play without download needs a bound service, since its handler goes through playTrack.
        if (downloading) {
            menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE,
                R.string.audio_context_menu_cancel_download);
            if (audioService != null) {
                menu.add(CONTEXT_GROUP_PLAY_CANCEL, index, Menu.NONE,
                    R.string.audio_context_menu_play_without_download);
            }
        }
        // Play is offered for any item that is not the one currently playing, including the
        // current paused item.
        if (!playing && audioService != null) {
            menu.add(CONTEXT_GROUP_PLAY, index, Menu.NONE,
                R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(CONTEXT_GROUP_PAUSE, index, Menu.NONE,
                R.string.audio_context_menu_pause);
        }
        // Stop needs the item to be current and either playing or paused.
        if (playing || (current && audioService.isPaused())) {
            menu.add(CONTEXT_GROUP_STOP, index, Menu.NONE,
                R.string.audio_context_menu_stop);
        }
        // Reset progress is offered for the current item or for any item the cache has an entry
        // for.
        if (current || (audioService != null && audioCacheService != null
                && audioCacheService.containsEntry(item.uri))) {
            menu.add(CONTEXT_GROUP_RESET_PROGRESS, index, Menu.NONE,
                R.string.audio_context_menu_reset_progress);
        }
        // Only cached items can have their download deleted.
        if (downloaded) {
            menu.add(CONTEXT_GROUP_DELETE, index, Menu.NONE,
                R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built by onCreateItemContextMenu carry the playlist index as their id and the
        // action as their group. An id of -1 goes to the superclass.
        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group identifies the action; the id, already read, is the playlist index.
        int groupId = item.getGroupId();

        switch (groupId) {
            // The system-sound entries take two steps: without write-settings access,
            // requestWriteSettingsFor sends the user to the system screen and onActivityResult
            // retries; with it, requestPermissionFor asks for storage permission if needed and
            // finally calls setSystemSound.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(CONTEXT_GROUP_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_RINGTONE, itemIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(CONTEXT_GROUP_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(CONTEXT_GROUP_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_ALARM, itemIndex);
                    }
                }
                break;

            // The chosen row's own description is shared, unlike the options-menu share, which
            // prefers the service's current track.
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String trackName = describeItem(audioItem);

                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                   AppInfo.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this,
                                  R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
               }
               break;

            // Storing the item and showing the wait dialog is all this does; onPrepareDialog for
            // the wait dialog starts the fetch.
            case CONTEXT_GROUP_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    }
                }
                break;

            // Play now does not call AudioService directly: a play intent is wrapped in a
            // PendingIntent and handed to the cache service, which starts the download or uses an
            // existing file and then fires it.
            case CONTEXT_GROUP_PLAY_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Only downloadable, non-live items get play now; for any other item
                        // nothing happens.
                        boolean isStream = audioItem.isDownloadable();
                        boolean isLive = isStream && audioItem.type.isLive();

                        if (isStream && !isLive) {
                            // A fresh request code per PendingIntent matters because
                            // PendingIntent.getService returns an existing PendingIntent for an
                            // intent that matches an existing one with the same request code,
                            // regardless of extras, so reusing a code could deliver old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Create an Intent to start playback.
                            Intent playIntent =
                                new Intent("com.evletix.duetomadella.populer.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX",
                                itemIndex);
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio611401_PlaylistManager.getActionPrefix());

                            // Add the title for the service.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evletix.duetomadella.populer.extra.TITLE", title);
                            }
                            // Pass a service intent we can task the PlaylistManager
                            // with loading the current list after the download completes.
                            Intent loadIntent = Audio611401_PlaylistManager.createLoadIntent(this, ALT_PLAYLIST_FILE_NAME);
                            // This second PendingIntent, also with its own id, lets the play
                            // intent carry a way to reload ALT_PLAYLIST_FILE_NAME through the
                            // manager.
                            PendingIntent playlistManagerIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYLIST_LOAD_INTENT",
                                playlistManagerIntent);

                            // Create the pending intent that will call the
                            // AudioService's onStartCommand.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The play intent reaches the cache either through the bound service
                            // or, when not bound, as the AUTOPLAY_INTENT extra of a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (pendingIntent != null) {
                                // The AudioCacheService will ensure the download starts
                                // or will use the file if it exists.
                                if (audioCacheService != null) {
                                    // Passing pendingIntent here is what later triggers the
                                    // AudioService PLAY action with this track index and playlist
                                    // id.
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                             pendingIntent);
                                } else {
                                    // The intent is built on the application context.
                                    Intent requestIntent =
                                        new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    requestIntent.putExtra(
                                        "com.evletix.duetomadella.populer.extra.FROM_URI",
                                        audioItem.uri);

                                    requestIntent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", true);
                                    requestIntent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(requestIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                       Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;

            // Save for offline queues the download only; the AUTOPLAY extra of the unbound path is
            // false, so nothing starts playing.
            case CONTEXT_GROUP_SAVE_FOR_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        boolean isStream = audioItem.isDownloadable();
                        boolean isLive = isStream && audioItem.type.isLive();

                        if (isStream && !isLive) {
                            // Through the bound service the request is a plain requestDownload
                            // with no playback attached.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent requestIntent =
                                    new Intent("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                requestIntent.putExtra(
                                    "com.evletix.duetomadella.populer.extra.FROM_URI",
                                    audioItem.uri);

                                requestIntent.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false);
                                startService(requestIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries end in playTrack, which streams through AudioService rather than
            // the cache download.
            case CONTEXT_GROUP_PLAY_CANCEL:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PLAY:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act on the item the service is currently on in this playlist; on
            // any other row they do nothing.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null &&
                        playlist != null) {
                    // isCurrentIndex is asked of the local playlist, which onServiceConnected may
                    // already have replaced with the service's copy.
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying =
                            samePlaylist && playlist.isCurrentIndex(itemIndex);

                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null &&
                        playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying =
                            samePlaylist && playlist.isCurrentIndex(itemIndex);

                    if (isPlaying) {
                        // This will stop the current track.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                    }
                }
                break;

            // For the current item the service seeks to 0 and, when bound, the cache progress is
            // cleared; for other items only the cache progress is cleared, so without the cache
            // service nothing changes.
            case CONTEXT_GROUP_RESET_PROGRESS:
                if (audioService != null &&
                        playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying =
                            samePlaylist && playlist.isCurrentIndex(itemIndex);
                    // The list is only redrawn when some progress was actually reset.
                    boolean updateUi = false;

                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        updateUi = true;
                    }

                    // notifyDataSetChanged redraws every row, which also updates any progress
                    // shown per row.
                    if (updateUi) {
                        // Update the UI to show the new progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache service, or otherwise through a DELETE intent
            // for the same URI.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent requestIntent =
                                new Intent("com.evletix.duetomadella.populer.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                            requestIntent.putExtra(
                                "com.evletix.duetomadella.populer.extra.FROM_URI",
                                audioItem.uri);
                            startService(requestIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base activity, which returns its own result.
            default:
                    return super.onContextItemSelected(item);
        }
        // Every known group reports true, even when a null check above meant nothing was done.
        return true;
    }

    /**
     * kind and itemIndex are kept in fields because the permission and dialog callbacks only get
     * back the request code; every path that ends the request sets both to -1 again.
     */
    private void requestPermissionFor(int kind, int itemIndex) {
        // For something saved on the SD card, are we allowed to write?
        this.requestKind = kind;
        this.requestItemIndex = itemIndex;

        // Need to ask for permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // With the rationale dialog, the positive button requests permission again and
            // onRequestPermissionsResult finishes the job; any other outcome drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask again.
                                ActivityCompat.requestPermissions(Audio611401.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestKind);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing.
                                requestKind = -1;
                                requestItemIndex = -1;
                                break;
                            default:
                                // Do nothing.
                                requestKind = -1;
                                requestItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing.
                        requestKind = -1;
                        requestItemIndex = -1;
                    }
                });
            } else {
                // Ask for permission the first time.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        } else {
            // Has permission. Pass the request to the SetRingtoneService.
            switch (kind) {
                // With permission already granted the sound is set at once, and the request is
                // cleared.
                case CONTEXT_GROUP_RINGTONE:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            requestKind = -1;
            requestItemIndex = -1;
        }
    }

    // Show a dialog to show a message.
    private void showRationaleDialog(String message,
                             DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        // Callers pass one click listener that switches on which, plus a cancel listener. Theirs
        // reset requestKind and requestItemIndex for every outcome except the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons, and its which argument tells them apart.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        // The dialog has no owner managing it, so it is not shown again after rotation.
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The requestCode parameter is the kind passed to requestPermissions. requestItemIndex
        // below is the playlist index that requestPermissionFor stored.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // requestItemIndex is the item index stored before the request, not the kind
                    // in the parameter.
                    setSystemSound(this.requestItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.requestItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.requestItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared on every result, granted or not.
        this.requestKind = -1;
        this.requestItemIndex = -1;
    }

    /**
     * Stores the request and asks the user; only the positive button leaves it stored, for
     * onActivityResult to retry.
     */
    private void requestWriteSettingsFor(int kind, int itemIndex) {
        // Save the request.
        this.requestKind = kind;
        this.requestItemIndex = itemIndex;

        // Request permission to change settings.
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for this permission.
                                Intent canWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system screen for this app's package
                                // rather than the general list.
                                canWriteSettingsIntent.setData(Uri.parse("package:com.evletix.duetomadella.populer"));
                                // The result arrives in onActivityResult with
                                // REQUEST_CODE_CAN_WRITE_SETTINGS; resultCode is not used there,
                                // only canWriteSettings().
                                startActivityForResult(canWriteSettingsIntent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing.
                                requestKind = -1;
                                requestItemIndex = -1;
                                break;
                            default:
                                // Do nothing.
                                requestKind = -1;
                                requestItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing.
                        requestKind = -1;
                        requestItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    // Track information.
    // Use with TRACK_INFO_DIALOG_ID.
    private View trackInfoView;
    /**
     * These strings are the texts onPrepareDialog shows; they are saved in instance state so the
     * dialog can be shown again after rotation without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Non-null while an info fetch is pending; onSaveInstanceState keeps it so onPrepareDialog can
     * restart the fetch after rotation.
     */
    AudioItem pendingTrackItem;

    // Task for getting more info about a track.
    MetadataTask currentTask;
    /**
     * volatile makes a write on any thread visible to reads on the UI thread.
     */
    volatile String lastFailedInfoUri;

    // Called by the info tasks when they finish.
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
        // Cleared before posting, so a rotation in between does not restart a fetch that has
        // already produced its result.
        currentTask = null;
        pendingTrackItem = null;

        // Remove the intermediate dialog on the UI thread.
        if (handler != null) {
            // The dialog work is posted to handler, which belongs to the thread that created this
            // activity, so it runs on the UI thread even when a background task calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    // TrackMetadata.empty() is compared by identity; the fallback paths pass it,
                    // so they get only the item's own title and description.
                    if (info != null && info != TrackMetadata.empty()) {
                        // The system line separator is used for every break in the built texts.
                        String newline = System.getProperty("line.separator");
                        // Example: item title "A" with stream song title "B" gives "A", a blank
                        // line, then "B"; an empty song title gives just "A".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline +
                                    newline +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus shows the online text and 0 the offline text; the
                        // listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = getString(
                                info.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections whichever path delivered the result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the view's position.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, since onPrepareDialog fills
                    // the view only while it is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                }
            });
        }
    }

    // Return true if the URI differs from the last one that failed.
    private boolean differsFromLastFailedInfoUri(String uri) {
        // True only for a non-null URI that differs from lastFailedInfoUri. A null
        // lastFailedInfoUri makes every non-null URI count as new.
        return (uri != null && !uri.equals(lastFailedInfoUri));
    }

    // Show track info.
    boolean showingTrackInfo;

    // Dialogs.
    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once per id and reused until removeDialog; onPrepareDialog
        // runs before every show, which is where the contents are filled.
        Dialog dialog = null;

        switch (id) {
            // trackInfoView is kept because onPrepareDialog and onSaveInstanceState read its child
            // views.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                    // Both the OK button and cancelling clear showingTrackInfo, so
                                    // the dialog is not shown again after rotation.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_WAIT_DIALOG_ID:
                // Cancelling the wait dialog with back or a touch outside cancels the running
                // fetch and forgets the pending item.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Did we cancel the dialog?
                        if (currentTask != null) {
                            // Yes. So cancel the task that requested
                            // the dialog. removeDialog() is called
                            // so the request does not linger.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                    dialog = super.onCreateDialog(id);
                    break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including when it is shown again after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The info view is filled only while showingTrackInfo; otherwise it is shown with
                // its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    // Track Info
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoText.setText(trackInfoTitle);
                        } else {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Track artist, album, etc, metadata.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, heading, divider line and value, is shown only for a non-empty
                    // value; an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistValue != null) {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistValue != null) {
                            artistValue.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumValue != null) {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumValue != null) {
                            albumValue.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearValue != null) {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearValue != null) {
                            yearValue.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata?
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setText(trackInfoShoutcast);
                            shoutcastValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setVisibility(View.GONE);
                        }
                    }

                    // Description?
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setText(trackInfoDescription);
                            descriptionValue.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // scrollTo is posted so it runs after the dialog is laid out; a scroll
                            // applied earlier would be lost.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Showing the wait dialog starts the fetch for pendingTrackItem; which task runs
            // depends on whether the item is live, an asset or another URI.
            case TRACK_INFO_WAIT_DIALOG_ID:

                // Did the user ask for track info?
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    // Live items are queried through LiveInfoTask unless their URI is null or is
                    // the last one that failed.
                    if (audioItem.type.isLive()) {
                        // Query a live stream only if it isn't the one that failed last.
                        if (differsFromLastFailedInfoUri(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // The listener receives this activity and the item, so the result can
                            // come back through showTrackInfoDialog.
                            Audio611401TrackLoadListener completion =
                                    new Audio611401TrackLoadListener(this, audioItem);
                            LiveInfoTask liveTask = new LiveInfoTask(completion);

                            // currentTask is set before execute so the wait dialog's cancel
                            // listener can cancel it.
                            currentTask = liveTask;
                            liveTask.execute(audioItem.uri);
                            break;
                        }
                        // Reached when the URI is null or equals lastFailedInfoUri. The dialog
                        // opens with the item's own title and description and no station lines.
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        break;
                    }

                    // For non-live items, the callback shows the file tags, or blanks them when
                    // there are none.
                    pendingTrackItem = audioItem;
                    // One callback serves both the asset and the other-URI task.
                    Audio611401TrackInfoCallback completion =
                            new Audio611401TrackInfoCallback(this, audioItem);
                    // Determine whether the URI is in assets or elsewhere.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completion);
                        currentTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetUri = audioItem.uri;
                            // Example: folder "audio" and URI "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder uses the URI as it is.
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }

                            // openFd throws IOException for an asset that is missing or cannot be
                            // opened as a file descriptor, which leads to the fallback below.
                            afd = getAssets().openFd(assetUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both fields are cleared so a rotation does not restart a fetch that
                            // failed.
                            currentTask = null;
                            pendingTrackItem = null;
                            // Remove the intermediate dialog on the UI thread.
                            if (handler != null) {
                                handler.post(new Audio611401TrackFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read by URI on InfoTask.
                        InfoTask task = new InfoTask(completion);
                        currentTask = task;
                        task.execute(audioItem.uri);
                    }
                } else {
                    // Remove the intermediate dialog on the UI thread.
                    if (handler != null) {
                        // Nothing is pending, for example after a restore that follows a finished
                        // or cancelled fetch, so the wait dialog is removed and the failure shown.
                        handler.post(new Audio611401TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    // Activity result for requests from other apps.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. requestKind and requestItemIndex are not
        // written to the saved state. If the activity was recreated while the settings screen was
        // open, both are -1 and the retry is skipped.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            // Try the request again if permission was granted.
            if (canWriteSettings()) {
                // User granted permission. Try again.
                if (this.requestKind != -1 && this.requestItemIndex != -1) {
                    requestPermissionFor(this.requestKind, this.requestItemIndex);
                }
            } else {
                // Permission still denied.
                this.requestKind = -1;
                this.requestItemIndex = -1;
            }
        }

        // The superclass also receives this result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Helper for setting system sounds.
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, a phone when the type is ringtone. The first failing check shows a toast and
     * stops; only when all pass does SetRingtoneService get the item.
     */
    private void setSystemSound(final int index, final int ringtoneType) {
        // Any state other than MEDIA_MOUNTED, including read-only media, stops the request.
        String state = Environment.getExternalStorageState();

        // Missing external storage?
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Yes. Can't handle the request.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        // Is there a playlist?
        if (playlist != null) {
            AudioItem item = null;

            // Is the index valid?
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            // Covers both an index outside the playlist and a null item at a valid index.
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Can't do anything with a live stream.
            if (item.type.isLive()) {
                // Let the user know we have nothing to do.
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Notification and alarm sounds can still be set on devices without a phone.
            if (!hasPhoneService() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Let the user know we have no ringtone to set.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Ask the SetRingtoneService to set the sound.
            Intent msg = null;

            // The item, the playlist folder and the RingtoneManager type are all the service
            // receives; its outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
            msg = new Intent(this, SetRingtoneService.class);
            msg.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_ITEM", item);
            // The folder lets the service resolve items stored under a folder, just as
            // onPrepareDialog builds folder/uri for assets.
            msg.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            msg.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(msg);
        } else {
            // No playlist, so there is nothing to do.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the failure toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types used by setSystemSound are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    // Helper for creating track sharing descriptions.
    private String describeItem(final AudioItem audioItem) {
        // Builds the shared text: title, then artist, album and year in parentheses, then the URI
        // if the item shows it. Without a title the URI alone is used, and with neither an empty
        // string; the result is always wrapped in listening_to.
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            // Example: title "T", artist "A" and year "Y" with no album give "T (A, Y)"; only
            // album "B" gives "T (B)".
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistSet = (artist != null && artist.length() > 0);
                boolean albumSet = (album != null && album.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three is set, so a bare
                // title stays bare.
                if (artistSet || albumSet || yearSet) {
                    title += " (";
                    if (artistSet) {
                        title += artist;
                        if (albumSet) {
                            title += ", " + album;
                        }
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else if (albumSet) {
                        title += album;
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else if (yearSet) {
                        title += year;
                    }
                    title += ")";
                }
                // Example: "T (A, Y)" with showsUri true and URI u becomes "T (A, Y) u".
                if (audioItem.showsUri()) {
                    // Insert a space after the title if necessary.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                // An item without a title ignores showsUri and shares its URI alone.
                description = audioItem.uri;
            }
        }
        // Even an empty description goes through listening_to, so the result is the resource text
        // itself.
        return getString(R.string.listening_to, description);
    }

    // Listen for button clicks.
    @Override
    public void onClick(View v) {
        // Each button is told apart by its view id; clicks on other ids do nothing.
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Create an Intent to start playback.
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                    // The index sent is whatever getCurrentIndex returns, with no range check
                    // here.
                    playIntent.putExtra("com.evletix.duetomadella.populer.extra.TRACK_INDEX",
                                    (playlist != null) ?
                                            (playlist.getCurrentIndex()) : 0);
                    playIntent.putExtra("com.evletix.duetomadella.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the local playlist's index moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else {
                    // The service isn't playing this playlist; move locally.
                    if (playlist != null) {
                        playlist.previous();

                        // Update the UI to show the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else {
                    // The service isn't playing this playlist; move locally.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the UI to show the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, and the toast states the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Toolbar refresh animation.
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it and onSaveInstanceState keeps it across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * true keeps the refresh item in the options menu; set for expandable playlists and saved
     * across rotation.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the item's action view shows the animation; without the item the request is only
     * recorded for later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without an item, so a later menu creation does not start an
     * animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Decides whether the manager is used for loading, expanding, saving and the refresh item;
     * saved in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retained;

    // Hands a loaded playlist to the service, keeping its current track.
    private void updateServicePlaylist(Playlist fromManager) {
        // Nothing happens without a service or a new list. A service with no playlist just gets
        // the new one.
        if (audioService != null && fromManager != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service's list equals the current local playlist, only the player state
                // is copied over; otherwise the reload must be the same playlist as the service's.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only take over a reload of the playlist the service is using.
                    if (!servicePlaylist.isSamePlaylist(fromManager)) {
                        return;
                    }

                    // Make sure the indices match.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 2 but its current item is the track
                    // at 4, so the index is looked up in the new list, first by item and then by
                    // URI; if neither matches, index is -1 and the new list keeps its own current
                    // index.
                    if (index == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Match by item or URI.
                            index = fromManager.indexOf(item);
                            if (index == -1) {
                                index = fromManager.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list does not have, including -1, is skipped, so
                    // setCurrentIndex is never called out of range.
                    if (fromManager.isValidIndex(index)) {
                        fromManager.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                fromManager.playerState = audioService.getState();
            }

            // The service switches to the new list, after its current track was matched above.
            audioService.setPlaylist(fromManager);
            audioService.playerType = 0;
        }
    }

    // Service broadcast receivers.

    // Receiver for broadcasts from Playlist Manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcasts answer requests made by loadPlaylist, expandPlaylist and
            // savePlaylist; the resulting playlist is read from
            // Audio611401_PlaylistManager.getCurrentPlaylist() rather than from the intent.
            String action = intent.getAction();

            // playlistUpdated is computed before playlist is replaced, so it asks whether the
            // service had no list or was on the old local one.
            if ("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save preference for service update code below.
                boolean playlistUpdated =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored shuffle and repeat modes are read before replacing the list and
                // written onto the loaded one, so the user's choices take precedence over whatever
                // the file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist fromManager = Audio611401_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves everything unchanged.
                if (fromManager != null) {
                    playlist = fromManager;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Keep the service's current track in the new playlist.
                    updateServicePlaylist(playlist);

                    // Update the adapter and the service's playlist.
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // In that case the service also gets the new list here, as
                    // updateServicePlaylist does when the service's list is this same playlist.
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // After the UI refresh the paused state is shown by blinking the current time,
                    // as onServiceConnected does.
                    updatePlaybackUi();

                    // Show the paused state if the service is paused.
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ask the PlaylistManager to expand the playlist.
                expandPlaylist();
            } else if ("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save playlists's playlist ID for service update code below.
                boolean playlistUpdated =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save preference for service update code below.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The expanded list is handled like a loaded one, except that it is not saved here
                // and the refresh animation stops.
                Playlist fromManager = Audio611401_PlaylistManager.getCurrentPlaylist();

                if (fromManager != null) {
                    playlist = fromManager;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Keep the service's current track in the new playlist.
                    updateServicePlaylist(playlist);

                    // Update the adapter and the service's playlist.
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Service hand-over follows the same rule as for a loaded playlist.
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops even when the manager had no current playlist.
                stopRefreshAnimation();
            } else if ("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Was there a problem?
                String statusString = intent.getStringExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.STATUS");
                // Without a STATUS extra the error is ignored.
                if (statusString != null) {
                    // The status string must name a PlaylistStatus constant, since valueOf throws
                    // for any other name; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            // We can ignore in most cases.
                            break;
                        case ERROR_EXPANDING:
                            // Shut off the progress animation.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for broadcasts from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Receiver for set ringtone broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are matched and neither changes the UI.
            String action = intent.getAction();

            if ("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evletix.duetomadella.populer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * audioService is set by serviceConnection and cleared only in onDestroy; audioCacheService is
     * set by cacheConnection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or onServiceDisconnected
     * reports a lost connection.
     */
    private boolean serviceBound = false;
    /**
     * True between bindService and onStop; it keeps onStart from binding twice while a connection
     * is still pending.
     */
    private boolean bindingPending = false;
    /**
     * Set by bindService's result in onStart and again in onServiceConnected, and cleared on
     * unbind or disconnect.
     */
    private boolean cacheBound;

    /**
     * On connection the service's state is mirrored into the UI, the service and the activity
     * settle on a single playlist object, and any requested auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Retrieve the service.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the ServiceBinder's serviceReference; the null checks
            // below treat a null result as no service.
            ServiceBinder sBinder = (ServiceBinder) binder;
            audioService = (AudioService) sBinder.serviceReference.get();
            // Marking the service as bound here lets playTrack call updatePlaybackUi directly
            // instead of binding again.
            serviceBound = true;

            // Update the UI to reflect what the service is doing.
            updatePlaybackUi();

            // Show the paused state if the service is paused on this playlist.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing is synchronized until the playlist has been built or loaded.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this one, with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already uses this playlist, take over its copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the same object means later index and mode changes on either
                        // side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // The adapter then shows the service's object, so its current index and
                        // state drive the rows.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Was a specific track indicated at start time?
                if (autoPlayTrack >= 0) {
                    // A requested track is played even when the service is already playing, unlike
                    // refreshPlaylistAdapter, which checks the service state first.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoPlayPending only starts track 0 when no specific track was requested.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure the shuffle and repeat buttons match the current state.
            updateShuffleIcon(getShuffleMode());
            // The icons follow the stored preferences, not the service's modes.
            updateRepeatIcon(getRepeatMode());
        }

        // Clean up when the service disconnects.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService is kept, so playTrack can bind again through its serviceBound check.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is switched to the shared file name and the entries of the screen's
     * own cache file are merged into it; the playlist check then runs against the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Retrieve the service.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder) binder;
            // cacheBound is set here as well because the connection can be re-established without
            // onStart.
            audioCacheService = (AudioCacheService) sBinder.serviceReference.get();
            cacheBound = true;

            // Change the cache and start merging the old cache into it.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio611401_cache.dat");

            // Check the playlist against the cache now that the cache is there.
            startLoadTask();
        }

        // Clean up when the service disconnects.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Only the bound flag and infoLoader are cleared; audioCacheService keeps its old
            // reference.
            infoLoader = null;
        }
    };

    // Constants.
    private static final int MAX_AGE = 86400000; // in milliseconds

    // Toggles the visibility of the current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible; blinking holds
            // the state for the next tick. It runs while paused; stopBlinking shows the label
            // again.
            if (currentTimeView != null) {
                if (blinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinking = !blinking;
            }
        }
    });

    /**
     * A Handler built with no arguments uses the looper of the constructing thread, here the UI
     * thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Each run moves the seek bar and time to the service position and reschedules itself one
     * second later while the service plays; it stops once playback stops, or when seekBar is null
     * as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Position -1 means unknown: it is passed to the seek bar as it is and the
                    // time shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs the next update on the UI thread.
                    if (audioService.isPlaying()) {
                        // 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;
    /**
     * At most one check runs at a time; startLoadTask only makes a new task when this one is null
     * or finished.
     */
    private PlaylistLoadTask loadTask;

    /**
     * Starts the cache check once the cache service is connected and a playlist is there, unless
     * a check is still running. onStop cancels it.
     */
    private void startLoadTask() {
        if (audioCacheService != null && playlist != null
                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // activity is set before execute, since doInBackground reads the playlist and both
            // services through it.
            loadTask = new PlaylistLoadTask();
            loadTask.activity = this;
            loadTask.execute();
        }
    }

    // Background check of the playlist against the cache.
    final class PlaylistLoadTask extends AsyncTask<Void, Void, Boolean> {

        // Reference to the parent activity.
        Audio611401 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The loop reads the activity's playlist and services from the background thread, and
            // dirty tells onPostExecute whether any cache entry was changed.
            int count;

            boolean dirty = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // respectPrefs feeds the file-exists checks below: when it is false, no cached
                // file counts as existing.
                boolean respectPrefs = CachePrefs.isEnabled();
                boolean autoDownloading = CachePrefs.isAutoDownloadEnabled();

                // With a service bound, the loop also corrects playing, streaming and paused
                // states; without one only keep flags and downloaded states are corrected.
                if (activity.audioService != null) {
                    boolean updateCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, and updateCurrent is false, so the current-track corrections
                    // are skipped anyway.
                    AudioItem currentItem = updateCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The size is read once, before the loop starts.
                    count = activity.playlist.size();

                    // isCancelled is checked on every iteration, so onStop's cancel ends the loop
                    // after at most one more item.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // currentItemFound marks the row the service is on, which is left in
                            // its playing state and corrected further down.
                            boolean currentItemFound = audioItem.matches(currentItem);

                            // See if this URI is in the cache.
                            if (activity.audioCacheService.containsEntry(uri)) {
                                // Only URIs the cache already knows are checked; unknown items are
                                // left alone.
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // Example with keep set: caching enabled, a non-empty file name
                                // and the file on disk keep the flag; any of these missing clears
                                // it. For a DOWNLOADED item without keep, the same test sets keep
                                // when the file exists and resets the state to NONE when it does
                                // not, and both count as a change.
                                boolean exists = false;

                                // Update cache settings?
                                if (item.keep) {
                                    // If caching is turned off or the file has been deleted, change the keep flag.
                                    if (respectPrefs &&
                                        activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        exists = true;
                                    }

                                    // Clearing keep counts as a change, so the list is redrawn.
                                    if (!exists) {
                                        // Stop caching this track. This setting trumps everything else.
                                        activity.audioCacheService.setKeepFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file doesn't exist but the playlist shows it as downloaded,
                                    // fix it.
                                    if (respectPrefs &&
                                        activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        exists = true;
                                    }

                                    // If the file has been deleted or caching is turned off, reset the item to "not cached".
                                    if (exists) {
                                        // A downloaded file that is still there gets its keep flag
                                        // set.
                                        activity.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // The state checked here was read before the updates above, so
                                // corrections made in this iteration do not affect it.
                                CacheItem.CacheState currentTrackState = item.state;
                                // Queued items are requested again only while auto-download is on
                                // and the item is downloadable and not live.
                                if (autoDownloading && currentTrackState == CacheItem.CacheState.QUEUED) {
                                    // Listed as queued but needs to be downloaded?
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // Yes. Try again.
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (currentTrackState == CacheItem.CacheState.PLAYING ||
                                    currentTrackState == CacheItem.CacheState.STREAMING) {
                                    // Listed as being streamed but not actively playing/loading?
                                    if (!updateCurrent || !currentItemFound) {
                                        // The service's current item keeps its state here and is
                                        // corrected by the block below.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // Now fix the current track.
                            if (updateCurrent && currentItemFound) {
                                // If the service is playing an item, make sure the cache correctly reflects that.
                                if (activity.audioService.isPlaying()) {
                                    // Is item playing from a URI?
                                    if (activity.audioService.isStreaming()) {
                                        // Yes.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        // The current item is marked STREAMING or PLAYING to match
                                        // the service, and PAUSED when paused; a stopped service
                                        // leaves the entry unchanged.
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Track clearly is not playing.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }  // for loop
                } else {
                    // Without a service, only keep flags and downloaded states are checked, with
                    // the same file test as above.
                    int rangeSize = activity.playlist.size();

                    for (int index = 0; index < rangeSize && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // See if this URI is in the cache. Correct if necessary.
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                boolean exists = false;

                                // Is an item.
                                if (item.keep) {
                                    // Update cache settings?
                                    if (respectPrefs &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        // Stop caching this track. This setting trumps everything else.
                                        activity.audioCacheService.setKeepFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If caching is turned off or the file has been deleted, reset the
                                    // item to "not cached".
                                    if (respectPrefs &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        exists = true;
                                    }

                                    // On this list but the file has been deleted. Reset the storage flag.
                                    if (exists) {
                                        activity.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // true only when at least one cache entry was changed.
            return dirty;
        }

        // Invoked by the system on the UI thread when cancelled.
        @Override
        protected final void onCancelled() {
        }

        // Invoked by the system on the UI thread after the work completes.
        @Override
        protected final void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so the adapter can be refreshed here directly.
            boolean updated = result.booleanValue();

            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Force an update.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // UI components.
    private TextView titleView;
    /**
     * seekBar and titleView are nulled in onStop and looked up again later; currentTimeView and
     * totalTimeView are found on first use and then kept.
     */
    private SeekBar seekBar;
    /**
     * stopBlinking and the blink timer only act once setCurrentTime has found this view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Lazily found by onCreate or updatePlayPauseButtons, whichever runs first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the resource id has not been looked up; onCreate fills it once for the share-text
     * fallback.
     */
    int appNameResId = -1;

    /**
     * -1 in both means no system-sound request is pending. requestKind holds the context group,
     * requestItemIndex the playlist index.
     */
    private int requestKind = -1;
    /**
     * The playlist index that setSystemSound uses once a permission arrives.
     */
    private int requestItemIndex = -1;

    /**
     * The same file name is used for load, save, expand and the reload intent passed along with
     * play now, so all of them work on one stored playlist.
     */
    private static final String ALT_PLAYLIST_FILE_NAME = "Audio611401_playlist.json";

    // Playlist and track information.
    private Playlist playlist;

    /**
     * Set from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Autoplay control.
    private int autoPlayTrack = -1;
    /**
     * Cleared in onCreate, refreshPlaylistAdapter and onServiceConnected; only when true does
     * track 0 start.
     */
    private boolean autoPlayPending;

    /**
     * Cleared when the cache service disconnects.
     */
    private InfoLoader infoLoader;

    // Progress update variables.
    private String statusText;
    /**
     * The blink timer's toggle: true makes the next tick show the current time, false hides it.
     */
    private boolean blinking = false;

    /**
     * Registered in onStart and unregistered in onStop; it only updates the UI while the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Receiver for broadcasts from the AudioService.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is on another playlist, so the controls
            // keep showing the no-track state that updatePlaybackUi set.
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                // We're playing something else.
                return;
            }

            // The broadcast must carry a STATE extra that names a PlaybackState constant, since
            // valueOf throws for a missing or unknown name.
            if ("com.evletix.duetomadella.populer.broadcast.STATE_CHANGED".equals(action)) {
                // Determine the new state of the service and update
                // the player accordingly.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.evletix.duetomadella.populer.extra.STATE"));

                // Each state sets buttons, blinking, seek bar and time; after the switch the list
                // is always redrawn so rows show the new state.
                switch (newState) {
                    // The seek bar is looked up again here because onStop may have nulled it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // setCurrentTime runs before stopBlinking in each case. It looks up
                        // currentTimeView, and without that view stopBlinking does nothing.
                        setCurrentTime("0:00");
                        // updatePlayPauseButtons(false) shows play and hides pause.
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real title is cleared to an empty string, but the no_track
                        // text is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While paused, the current time blinks, which is how the paused state is
                    // shown.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // updatePlaybackUi reloads duration, position and title and restarts the
                    // once-per-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the service's now-playing text is shown, pause replaces
                    // play, and the time starts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // The adapter is read without a null check on recyclerView, which onCreate set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the adapter UI to reflect the current state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evletix.duetomadella.populer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar; after onStop nulls it they are dropped until
                // updatePlaybackUi finds it again.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.evletix.duetomadella.populer.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evletix.duetomadella.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track text.
                String text = intent.getStringExtra("com.evletix.duetomadella.populer.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Example: the service is stopped and the title shows a real name; a new
                    // non-empty text is then replaced by "", so a stopped player shows no stale
                    // track name.
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evletix.duetomadella.populer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evletix.duetomadella.populer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when one was sent.
                String errorMessage = intent.getStringExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Receiver for broadcasts from the AudioCacheService.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Updates the UI when the service changes the current state.
    private void updatePlaybackUi() {
        // This code is for the track, total time, and seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up fresh on every call. Without a service, or with a service on
        // another playlist, everything is reset to the no-track state and the method returns
        // early.
        if (seekBar != null) {
            // Is there a playlist loaded and is the service playing tracks from
            // this playlist?
            if (audioService == null  || !isPlaybackActive()) {
                // The seek bar is disabled so the user cannot seek a track this screen is not
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapterToUpdate = recyclerView.getAdapter();
                if (adapterToUpdate != null) {
                    adapterToUpdate.notifyDataSetChanged();
                }

                return;
            }

            // From here on the service is on this playlist.
            seekBar.setEnabled(true);
            // Without a loaded track only the progress is reset; the title and times keep their
            // values.
            if (audioService.hasTrack()) {
                // The duration is the seek bar's maximum, so position and seekTo use the same unit
                // as the service.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Update the view of the track item if necessary.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // Catch up with the track we are playing.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Position -1 shows 0:00 and an empty bar.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else{
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Duration -1 shows 0:00 as the total time.
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormat.format(total));
                } else {
                    setTotalTime("0:00");
                }

                // Update the timer so we see the current play position.
                if (audioService.isPlaying()) {
                    // 1 second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The track-less state keeps the seek bar enabled.
                seekBar.setProgress(0);
            }

            // A new listener is set on every call and replaces the previous one; it reacts only to
            // changes made by the user's touch.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekTo, boolean fromTouch) {
                    // Make sure we only respond when to changes made because
                    // of user interaction.
                    if (fromTouch && audioService != null ) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(seekTo);
                        }
                        setCurrentTime(TimeFormat.format(seekTo));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state follows the service, and updatePlayPauseButtons checks
            // isPlaybackActive again.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Ask the playlist manager to load the saved playlist.
    private void loadPlaylist(final long maxAge) {
        // The manager reads the saved playlist from ALT_PLAYLIST_FILE_NAME, using maxAge as
        // MAX_AGE_MILLISECS; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.action.LOAD", null,
            this, Audio611401_PlaylistManager.class);
        loadIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", ALT_PLAYLIST_FILE_NAME);
        // The value is put as a long extra.
        loadIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Save the current playlist.
    private void savePlaylist() {
        // The playlist is passed to the manager through setCurrentPlaylist; the intent carries
        // only the file name, so setCurrentPlaylist has to happen before the service is started.
        Intent saveIntent = new Intent("com.evletix.duetomadella.populer.Audio611401.PlaylistManager.action.SAVE", null,
                this, Audio611401_PlaylistManager.class);
        saveIntent.putExtra("com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME", ALT_PLAYLIST_FILE_NAME);
        // Whatever playlist is current at this moment, even null, is what the manager is given.
        Audio611401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause is shown only when the service plays this playlist; example: isPlaying true while the
     * service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show play or pause based on the current state.
        boolean playing = isPlaying && isPlaybackActive();

        // The lookup matches onCreate's, so whichever runs first caches the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on and off use the same icon and differ by tint: SEQUENTIAL sets the icon with
     * controlColor, SHUFFLE only switches the tint to toolbarTextColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // Set the correct icon and color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps whatever drawable the button already has.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultShuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(defaultShuffle);
                    shuffleButton.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in controlColor, ONE_TRACK the repeat-one icon in
     * toolbarTextColor, and ALL_TRACKS the repeat icon in toolbarTextColor, so the icon and tint
     * together tell the three modes apart.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    Drawable defaultRepeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(defaultRepeat);
                    repeatView.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK uses a different drawable.
                case ONE_TRACK:
                    Drawable single = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(single);
                    repeatView.setColorFilter(toolbarTextColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                // The SRC_IN call on the following lines is the last one applied, so it decides
                // the final tint.
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(repeatAll);

                    final int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorPrimary);
                        repeatView.setColorFilter(toolbarTextColor,
                                PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        Drawable defaultNoTint = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        repeatView.setImageDrawable(defaultNoTint);
                        repeatView.setColorFilter(controlColor,
                                PorterDuff.Mode.SRC_IN);
                        break;
            }
        }
    }

    /**
     * Created on first use and then reused for every message.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing; otherwise the single reused Toast gets the new text, so
     * rapid button taps replace the message instead of queueing several toasts.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and then kept; without it the text is dropped.
     */
    private void setTotalTime(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * This is also the method that first finds currentTimeView, which the blink timer and
     * stopBlinking depend on.
     */
    private void setCurrentTime(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title can be restored from
     * instance state and compared against no_track later.
     */
    private void setTrackTitle(final String trackTitleText) {
        statusText = trackTitleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitleText);
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView already found; the label is made visible as the timer stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
