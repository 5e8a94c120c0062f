/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist through a
 * PlaylistLoader, rejects it if it is older than a maximum age, and publishes it as the static
 * current playlist. An expand builds a new playlist from the current one plus string-array
 * resources, publishes it, and can then save it. A save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, which
 * the static query methods read; cancel requests are handled early in onStartCommand and are
 * checked by the worker after each long call returns.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611516_PlaylistManager extends IntentService
{
    /**
     * Request actions read by onHandleIntent; CANCEL also takes effect earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them. ERROR carries the status name, plus the filename or playlist id when
     * the failing path has one.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so they do not start with
     * getActionPrefix(); senders and receivers must use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.evletix.duetomadella.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evletix.duetomadella.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.evletix.duetomadella.populer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evletix.duetomadella.populer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.evletix.duetomadella.populer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evletix.duetomadella.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evletix.duetomadella.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evletix.duetomadella.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evletix.duetomadella.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under this preferences file and key, so getStatus can read it from
     * any component without a service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.evletix.duetomadella.populer.Audio611516.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is written after a successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each load or save; volatile because the main thread reads it in onStartCommand
     * and onDestroy while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Set for each expansion, so a cancel arriving on the main thread can reach the builder while
     * addTracks is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts and by the save check
     * in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio611516_PlaylistManager() {
        super("Audio611516_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, because every result path sends a broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An unfinished load is marked cancelled, but not while status is SAVING, so a file write
        // in progress is left to complete. The expander is cancelled only when it has started or
        // is still running.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request the
        // worker is already busy with instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            //The service has been asked to cancel, if it is currently busy.
            cancelled = true;
            if (playlistStorage != null)
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued here and reaches onHandleIntent later, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24*60*60*1000 = 86,400,000 ms. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if ((originalFilename != null) && !"".equals(originalFilename))
                {
                    playlist = loadPlaylist(originalFilename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel during the load discards any
                    // result. It is reported as an error with CANCELLED_LOADING, not as
                    // NOT_LOADED.
                    if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(originalFilename, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(originalFilename, null);
                    return;
                }
                // Null here means loadPlaylist found the playlist stale, missing or unreadable, or
                // the loader failed. NOT_LOADED carries the status it set so receivers can tell
                // these cases apart.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // Broadcast playlist loaded
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, originalFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Broadcast that no playlist was loaded
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, originalFilename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field keeps one playlist in use for the whole
                // expansion even if another thread replaces the field.
                final Playlist playlist = currentPlaylist;
                String originalPlaylistId = null;
                if (playlist != null)
                {
                    originalPlaylistId = playlist.id;
                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving happens only when the extra asks for it and the filename is not
                    // empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(expandedFilename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts is reported without building
                    // anything.
                    if (cancelled)
                    {
                        // Broadcast expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Now do the actual expansion
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder starts with the current id and name, and is stored
                                // in the field so onStartCommand and onDestroy can cancel it.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistExpander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                    // Carry the remaining playlist attributes over to the expander
                                    playlistExpander.currentIndex = playlist.currentIndex;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.currentPosition = playlist.currentPosition;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    // The four resource arrays are passed in the same order as the
                                    // extras: files, titles, descriptions, track types.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // Checked after addTracks() returns, because a cancel can arrive while it runs.
                    // Cancellation takes priority over any result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // Broadcast expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // EXPANDED is recorded before AudioService is notified and before the
                            // broadcast goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                // Broadcast playlist expanded
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, as with a load.
                                setCurrentPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            // If no filename or empty, then don't save
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, expandedFilename);
                        }
                        else
                        {
                            // Broadcast expansion error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    // Broadcast cannot expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, originalPlaylistId is still null, so the error
                    // broadcast carries only the status.
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel requests have already been handled in onStartCommand
            }
        }
    }
    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its age passes.
     * Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
     * failed load leaves LOADING in place for the caller to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field, not a local, so a cancel on the main thread can mark this loader.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null)
        {
            try
            {
                // Taken before load(), so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
                {
                    // Example: timestamp 1,000 ms before now gives an age of 1,000. That is
                    // fresh under the one-day default. A negative age (a timestamp in the future)
                    // counts as stale unless the age check is off.
                    long playlistAge = now - playlistStorage.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs)))
                    {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is recorded before AudioService is told about the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException f)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a loading loader; onDestroy leaves it alone because status is
            // SAVING at this point.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
            {
                return;
            }
            try
            {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast playlist saved
                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so the stored value is in place before the next
     * step and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MANAGER_PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS))
            {
                retrievedStatus = PlaylistStatus.valueOf(preferences.getString(
                        PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retrievedStatus;
    }

    /**
     * The prefix shared by every ACTION string, so a receiver can match this service's actions and
     * broadcasts by prefix. EXTRA keys do not use it.
     */
    static public String getActionPrefix()
    {
        return "com.evletix.duetomadella.populer.Audio611516.PlaylistManager.";
    }

    /**
     * The status checks below read the persisted value, so they reflect the last status written by
     * any instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 disables the age check, so any stored playlist that loads without failure
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio611516_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS comes from the in-memory field, so callers set the status first; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ACTION_PLAYLIST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null)
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        localBroadcastManager.sendBroadcast(playlistErrorIntent);
    }
}
