/*
 * Runs as an Android Service that owns the current audio cache map, starts downloads, cache saves
 * and cache loads through other services, and follows their results through local broadcasts.
 * onCreate registers four receivers, for the downloader, saver, loader and updater. Each receiver
 * checks whether a result belongs to the file being saved, loaded or shown, updates cacheMap and
 * the pending set, and sends this service's own AudioCache broadcasts for the UI. currentFilename,
 * savingFilename, loadingFilename and queuedFilename gate repeated saver and loader starts, and a
 * static registry maps filenames to cache maps. Starting a download moves the service into the
 * foreground, and activeDownloads counts down until the last finish saves and leaves the
 * foreground.
 */
package com.evletix.duetomadella.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements InfoLoader {
  /**
   * Name of the cache file that cacheMap belongs to. It stays empty until switchCache sets it.
   * Download and cancel intents carry it, so FileDownloaderReceiver can tell results for this
   * cache from results for other caches.
   */
  private String currentFilename = "";
  /**
   * A load waiting on a save. The saver receiver starts it after SAVED, CANCELLED or ERROR for the
   * file being saved. startLoader clears it when it starts that same file.
   */
  private String queuedFilename = "";
  /**
   * Wall-clock millisecond stamps. A change later than the last save makes isSaveNeeded true.
   * lastSavedTime takes saveStartedTime, not the finish time, so a change made while the saver ran
   * still counts as unsaved. Example: a save starts at 1000, a change comes at 1500 and SAVED
   * arrives at 2000. lastSavedTime becomes 1000, and since 1500 > 1000 another save is needed.
   */
  private long lastChangedTime, lastSavedTime, saveStartedTime;
  /**
   * URLs whose downloads this service treats as in flight. addPending creates the set on first use
   * and removePending sets it back to null once it is empty, so null means none.
   */
  private Set<String> pendingDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * The file a saver or loader was last started for. Receivers ignore results for any other name,
   * and startSaver and startLoader will not start a second job for a name equal to the one stored
   * here.
   */
  private String savingFilename, loadingFilename;
  /**
   * Downloads counted since the service entered the foreground. Only startDownload increments it.
   * onDownloadFinished decrements it and clamps it at zero.
   */
  private int activeDownloads;

  /**
   * Preferences file holding one boolean per cache filename, under the prefix below plus the
   * filename. The flag is set when a merge source was not found or has been merged and deleted.
   */
  private static final String PREFSNAME = "AudioCacheService";
  private static final String PREF_KEY_NOTFOUND_PREFIX = "notfound_";

  /**
   * Optional extra listener. statusListener forwards each status change to it after the broadcast.
   */
  private InfoLoader.StatusListener listener;
  LocalBroadcastManager localBroadcastManager;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Every map this service creates gets this callback at construction, and every adopted map gets
   * it assigned. Deletions done by a map therefore come back as a DELETED broadcast on success, or
   * as an error broadcast naming the path on failure.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    // Listen for when a background deleter finishes.
    @Override
    public final void onDelete(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Created with the instance. onCreate replaces it only when it is null or the shared EMPTY map,
   * and then attaches statusListener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

  // All shared caches.
  private static Map<String, AudioCacheMap> sharedCaches;

  // Status changes mark the cache as changed so that it gets saved, and are
  // broadcast so the UI can follow them.
  private InfoLoader.StatusListener statusListener = new InfoLoader.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState state) {
      // The change stamp is taken first, so a later ONLY_IF_CHANGED save or saveCurrentCache
      // writes the file.
      markChanged();

      Intent i = new Intent();
      i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The state travels as its enum name, so a receiver has to map it back by name.
      i.putExtra("com.evletix.duetomadella.populer.extra.STATUS", state.name());
      i.putExtra("com.evletix.duetomadella.populer.extra.FILE", key);
      localBroadcastManager.sendBroadcast(i);

      // Also tell the listener, if any.
      if (listener != null) {
        listener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * Sets up the notification channel, the cache directory, the current map's listener and the four
   * local receivers. The receivers stay registered until onDestroy unregisters them, and each null
   * check keeps a single registration per field.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O every notification needs a channel. This one is low importance, shows no
      // lights, vibration or badge, and is hidden on the lock screen. getNotificationBuilder posts
      // to it under the same "audio_cache" id.
      NotificationChannel serviceChannel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      serviceChannel.setShowBadge(false);
      serviceChannel.enableLights(false);
      serviceChannel.enableVibration(false);
      notificationManager.createNotificationChannel(serviceChannel);
    }

    // AudioCacheMap
    AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
    // setDirectory above is called on the class, so it applies to the maps in general. Cache files
    // go under the app's private files directory in audio_cache.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }
    // Without this listener, status changes on the first map would neither broadcast nor mark the
    // cache changed.
    cacheMap.statusListener = statusListener;

    // Start listening for download status changes.
    if (downloaderReceiver == null) {
      // FileDownloader reports through these five actions, all in the default category.
      IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.evletix.duetomadella.populer.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.evletix.duetomadella.populer.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evletix.duetomadella.populer.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evletix.duetomadella.populer.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      // Prepare to listen for AudioCacheSaver finishing.
      IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in progress, so a SAVED result for any name is ignored until
        // startSaver sets a name.
        savingFilename = "";
      }
    }

    // Notification when a background load finishes.
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }

    // Add listening for when AudioCacheUpdater finishes.
    if (updaterReceiver == null) {
      // The updater reports on downloads that requestSetDownloaded handed to it for cache files
      // other than the current one.
      IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  // Listen for when AudioCacheUpdater finishes.
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Let the app know a file is finished.
      if ("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // KEY is the URL that requestSetDownloaded put in the updater intent. An absent or empty
        // key means there is nothing to report, and the handler only returns.
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.KEY");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          String savedPath = intent.getStringExtra("com.evletix.duetomadella.populer.extra.PATH");

          // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast. A PendingIntent
          // that was already cancelled is skipped without any message.
          if (intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false)) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Error ignored
              }
            }
          }

          // If the download was pending, finish it up. If not, just
          // send the notice.
          if (isPending(canonicalUrl)) {
            removePending(canonicalUrl);
            broadcastDownloaded(canonicalUrl, savedPath);
            // Only a URL that is still pending counts down activeDownloads. When
            // FileDownloaderReceiver already removed it during DOWNLOADED, this only
            // re-broadcasts, so the download is not counted twice.
            onDownloadFinished();
          } else {
            broadcastDownloaded(canonicalUrl, savedPath);
          }
        }
        return;
      }

      // Handle a canceled update.
      if ("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled or failed update sends no broadcast. It only frees the pending entry and the
        // download count, and only if the URL is still pending. ERROR below does the same.
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.KEY");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isPending(canonicalUrl)) {
            removePending(canonicalUrl);
            onDownloadFinished();
          }
        }

        return;
      }

      // Handle an error.
      if ("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.KEY");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isPending(canonicalUrl)) {
            removePending(canonicalUrl);
            onDownloadFinished();
          }
        }
      }
    }
  }

  // Listen for download status changes.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Find out whether this belongs to the current cache. If not it is
      // presumably a download for a background cache, which the
      // AudioCacheUpdater updates once the download has finished.
      String resultFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.AUDIO_CACHE_FILENAME");
      // isCurrentFile is false when the extra is missing, so such a result applies here only if
      // cacheMap already has an entry for the URL. Example: a download starts while the current
      // file is "a" and reports "a". After a switch to "b" it is no longer current, and it counts
      // here only if the map for "b" contains the URL.
      boolean isCurrentFile = resultFilename != null && resultFilename.equals(currentFilename);

      if ("com.evletix.duetomadella.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          // A DOWNLOADING notice for a URL this cache neither owns nor contains is ignored, and
          // nothing is added to the pending set.
          if (isCurrentFile || cacheMap.contains(canonicalUrl)) {
            String savedPath = intent.getStringExtra("com.evletix.duetomadella.populer.extra.TO_PATH");
            // Update status and add to pending, but only if it belongs to
            // this cache.
            cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.DOWNLOADING);
            // The pending set holds each URL once, so repeated DOWNLOADING notices add it a single
            // time. activeDownloads is not touched here; only startDownload increments it.
            addPending(canonicalUrl);

            Intent i = new Intent();
            i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
            i.putExtra("com.evletix.duetomadella.populer.extra.TO_PATH", savedPath);
            localBroadcastManager.sendBroadcast(i);
          }
        }
      }

      // Let the app know a file is finished.
      if ("com.evletix.duetomadella.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isCurrentFile || cacheMap.contains(canonicalUrl)) {
            String savedPath = intent.getStringExtra("com.evletix.duetomadella.populer.extra.TO_PATH");
            // Mark it kept and downloaded, but only if it belongs to this
            // cache.
            cacheMap.setKeep(canonicalUrl, true);
            cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.DOWNLOADED);

            if (intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false)) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Error ignored.
                }
              }
            }

            // Read before removePending, because afterwards isPending would always be false. A
            // result for the current file always counts down. A result for another cache counts
            // down only if this service had it pending.
            boolean shouldDecrementCount = isCurrentFile || isPending(canonicalUrl);
            removePending(canonicalUrl);
            broadcastDownloaded(canonicalUrl, savedPath);
            if (shouldDecrementCount) {
              onDownloadFinished();
            }
          }

          // If it is not the current file, then it might belong to another
          // background cache. Ask the AudioCacheUpdater to record it there.
          if (!isCurrentFile) {
            // This also runs when the URL was in this map, so the cache file named in the
            // broadcast records the download too. A null or empty resultFilename makes
            // requestSetDownloaded return without doing anything.
            String savedPath = intent.getStringExtra("com.evletix.duetomadella.populer.extra.TO_PATH");
            requestSetDownloaded(
              resultFilename, canonicalUrl, savedPath, intent);
          }
        }
        return;
      }

      // Show the download progress.
      if ("com.evletix.duetomadella.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isCurrentFile || cacheMap.contains(canonicalUrl)) {
            // Missing byte counts default to zero.
            long progress = intent.getLongExtra("com.evletix.duetomadella.populer.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.evletix.duetomadella.populer.extra.TOTAL_BYTES", 0);
            String savedPath = intent.getStringExtra("com.evletix.duetomadella.populer.extra.TO_PATH");

            String filename = "";
            if (savedPath != null) {
              // Example: a saved path ending in music/song.mp3 shows song.mp3 as the notification
              // text.
              filename = basename(savedPath);
            }

            // Reuses the one cached builder, so the title, icon and flags stay and only the text
            // and progress change. Posting under the foreground notification's id updates that
            // notification in place.
            NotificationCompat.Builder builder = getNotificationBuilder();

            // The long byte counts are narrowed to int for setProgress, so values above
            // Integer.MAX_VALUE do not keep their value through the cast.
            Notification notification = builder.setContentText(filename)
              .setProgress((int) total, (int) progress, false)
              .build();

            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }

        return;
      }

      // Don't show a cancel message, but let the service know it is not pending
      // anymore.
      if ("com.evletix.duetomadella.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isCurrentFile || cacheMap.contains(canonicalUrl)) {
            cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.CANCELLED);

            // Same counting rule as DOWNLOADED: the current file always counts down, another cache
            // only while pending. removePending on a URL that is not in the set changes nothing.
            if (isCurrentFile || isPending(canonicalUrl)) {
              // Not pending anymore because it is finished.
              removePending(canonicalUrl);

              onDownloadFinished();
            }
          }
        }
        return;
      }

      // Handle an error.
      if ("com.evletix.duetomadella.populer.FileDownloader.broadcast.ERROR".equals(action)) {
        String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
          if (isCurrentFile || cacheMap.contains(canonicalUrl)) {
            cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.ERROR);

            // Broadcast the error message if there is one.
            String errorMessage = intent.getStringExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE");
            // An absent or empty message falls back to broadcastError, which sends the same ERROR
            // action but with an empty FILE extra in place of the URL.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent i = new Intent();
              i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE", errorMessage);
              i.putExtra("com.evletix.duetomadella.populer.extra.FILE", canonicalUrl);
              localBroadcastManager.sendBroadcast(i);
            } else {
              broadcastError();
            }

            if (isCurrentFile || isPending(canonicalUrl)) {
              // Not pending anymore because it is finished.
              removePending(canonicalUrl);

              onDownloadFinished();
            }
          }
        }
        return;
      }
    }
  }

  // Listen for when a save finishes. Used for starting a queued load, and for
  // letting the app know the save has succeeded.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Let the app know a file is finished.
      if ("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        // savingFilename holds only the last save that was started, so a result whose filename
        // differs from it is ignored here.
        if (finishedFilename != null && finishedFilename.equals(savingFilename)) {
          markSaved();

          Intent i = new Intent();
          i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", finishedFilename);
          localBroadcastManager.sendBroadcast(i);

          // It shouldn't be pending anymore.
          savingFilename = "";

          // If another load is queued, start it.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            // startLoader also clears queuedFilename when the names match. The assignment after it
            // matters only when startLoader declined, for example because that file was already
            // loading, and the queued name is then dropped.
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }

      if ("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        if (finishedFilename != null && finishedFilename.equals(savingFilename)) {
          // A cancelled save leaves the timestamps alone. isSaveNeeded keeps its value, so a later
          // save request still writes the changes.
          broadcastCancelled(finishedFilename);

          // It shouldn't be pending anymore.
          savingFilename = "";

          // If another load is queued, start it.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }

      if ("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        if (finishedFilename != null && finishedFilename.equals(savingFilename)) {
          // Same as a cancel, except that it sends a general error broadcast without a filename.
          broadcastError();

          // It shouldn't be pending anymore.
          savingFilename = "";

          // If another load is queued, start it.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
    }
  }

  // Listen for an AudioCacheLoader finishing.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // On load, switch the current cache and broadcast a message.
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        if (finishedFilename != null && finishedFilename.length() > 0) {
          // Merge loads come from startMergeAndDelete. finishMerge adopts the loaded map under the
          // current filename instead of switching to the loaded file.
          if (intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.MERGE_AND_DELETE", false)) {
            // finishMerge returns false when the name is the current file or no map is registered
            // under it. Nothing is then marked or broadcast.
            if (finishMerge(finishedFilename)) {
              // Mark the merged cache for saving.
              markChanged();
              // Tell listeners the cache loaded.
              broadcastLoaded(finishedFilename);
            }
          } else {
            // A plain load is applied only if its file is still current when the result arrives.
            if (finishedFilename.equals(currentFilename)) {
              // Looks up the map registered under this name. If it is a different object from the
              // interim cacheMap, the interim entries are merged into it before it becomes
              // current. Example: entries added to the interim map during the load are carried
              // over.
              switchCache(finishedFilename, true);

              // Drop it from the queue if it was queued.
              if (finishedFilename.equals(queuedFilename)) {
                queuedFilename = "";
              }

              // Mark as changed so that the next save request writes it.
              markChanged();

              // Tell listeners the cache loaded.
              broadcastLoaded(finishedFilename);

              // Cleared only after switchCache. If switchCache finds no registered map, its
              // startLoader call then matches loadingFilename and is refused instead of starting a
              // second loader for the same file.
              loadingFilename = "";
            }
          }
        }
        return;
      }

      if ("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // On cancel, also broadcast a message.
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        if (finishedFilename != null && finishedFilename.equals(loadingFilename)) {
          broadcastCancelled(finishedFilename);

          loadingFilename = "";
        }
        return;
      }

      if ("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // A missing merge source is remembered so that later merges skip it.
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        if (intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.MERGE_AND_DELETE", false)) {
          // A missing merge source is recorded in preferences, so startMergeAndDelete skips it
          // from then on, and no error is broadcast. markNotFound ignores a null or empty name.
          markNotFound(AudioCacheService.this, finishedFilename);
        } else {
          if (finishedFilename != null && finishedFilename.equals(loadingFilename)) {
            broadcastError();

            // No longer loading.
            loadingFilename = "";
          }
        }
        return;
      }

      if ("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String finishedFilename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");

        // Errors while merging are ignored.
        if (!intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.MERGE_AND_DELETE", false)) {
          if (finishedFilename != null && finishedFilename.equals(loadingFilename)) {
            broadcastError();

            // No longer loading.
            loadingFilename = "";
          }
        }

        return;
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder built with this service, through which callers can
    // reach its public methods.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all of them
    // have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action, because the action is compared without a null
    // check.
    String action = intent.getAction();

    if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.START")) {
      // A START only starts the service.
    } else if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.SAVE_CACHE")) {
      // A SAVE requests a save, optionally only if something changed.
      String filename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
      // An absent or empty FILENAME falls back to the current file. If both are empty, startSaver
      // receives an empty or null name and does nothing.
      if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        filename = currentFilename;
      }

      boolean onlyIfChanged = intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED the save runs even if nothing has changed since the last save.
      if (!onlyIfChanged || isSaveNeeded()) {
        saveCache(filename);
      }
    } else if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.LOAD_CACHE")) {
      // A LOAD requests a load.
      String filename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        filename = currentFilename;
      }
      // As with saves, a missing name with no current file reaches startLoader empty, and no
      // loader starts.
      startLoader(filename);
    } else if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.SET_ITEM")) {
      // A SET_ITEM needs no work here.
    } else if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.DOWNLOAD")) {
      // A DOWNLOAD requests a download.
      String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT");
      // Missing flags default to false, and a missing autoplay intent is passed on as null.
      startDownload(canonicalUrl, overwrite, autoPlay, autoPlayIntent);
    } else if (action.equals("com.evletix.duetomadella.populer.AudioCache.action.DELETE")) {
      // A DELETE requests a deletion.
      String canonicalUrl = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FROM_URI");
      deleteCache(canonicalUrl);
    }

    // START_NOT_STICKY means the system does not recreate the service after killing it while no
    // start requests are waiting to be delivered.
    return START_NOT_STICKY;
  }

  /**
   * Saves the current map under whatever name is given. startSaver skips null or empty names and a
   * name equal to the save already in progress.
   */
  private void saveCache(String toSave) {
    startSaver(toSave, cacheMap);
  }

  /**
   * Writes only when a change came after the last started save, and always under currentFilename.
   */
  private void saveCurrentCache() {
    if (isSaveNeeded()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * The saver intent carries only the filename, so the map is registered under that name first.
   * savingFilename and saveStartedTime are set before the start, so the SAVED result and markSaved
   * refer to this save.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null &&
      !filename.equals(savingFilename)) {
      Intent i = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, map);
      i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartedTime = System.currentTimeMillis();
      // ContextCompat uses startForegroundService on Android O and later and startService on older
      // versions.
      ContextCompat.startForegroundService(AudioCacheService.this, i);
    }
  }

  /**
   * Refuses a null or empty name and a name equal to loadingFilename. loadingFilename is set
   * before the start, and a matching queued name is cleared. Unlike the saver, the loader starts
   * through plain startService.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0 &&
      !filename.equals(loadingFilename)) {
      Intent i = new Intent(this, AudioCacheLoader.class);
      i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(i);

      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  /**
   * A null map removes the entry, and a null or empty filename is ignored. The static
   * ConcurrentHashMap is created on first use, and being static it outlives any single service
   * instance in the process.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (sharedCaches == null) {
        sharedCaches = new ConcurrentHashMap<String, AudioCacheMap>();
      }

      if (sharedCaches != null) {
        if (map != null) {
          sharedCaches.put(filename, map);
        } else {
          sharedCaches.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before anything has been registered, or for a name that
   * was never registered or has been removed.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0) {
      if (sharedCaches != null) {
        return sharedCaches.get(filename);
      }
    }

    return null;
  }

  // Start a merge-and-delete against another cache file.
  public final void startMergeAndDelete(String filename) {
    // filename must not be null, because its length is read directly. An empty name does nothing.
    if (filename.length() > 0) {
      // Skip files known to be missing and the current file.
      boolean knownNonexistent = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        if (prefs != null) {
          // markNotFound sets this flag both when a merge source was missing and after finishMerge
          // deleted a merged file.
          knownNonexistent = prefs.getBoolean(PREF_KEY_NOTFOUND_PREFIX + filename, false);
        }
      }

      // Merging the current file into itself is skipped. loadingFilename is not set, so a merge
      // never blocks a plain load. The MERGE_AND_DELETE flag sends the result to finishMerge and
      // makes the loader receiver ignore its errors.
      if (!knownNonexistent && !filename.equals(currentFilename)) {
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", filename);
        i.putExtra("com.evletix.duetomadella.populer.extra.MERGE_AND_DELETE", true);
        startService(i);
      }
    }
  }

  /**
   * Without a registered map, a fresh map becomes current and a loader is started. Its LOADED
   * later calls back here and finds the registered map.
   */
  private void switchCache(String filename, boolean mergeOutgoing) {
    // Used both by changeCache and by the LOADED receiver. The registry decides whether the file
    // is already in memory.
    AudioCacheMap map = getCacheMap(filename);

    if (map == null) {
      // If it has to be loaded, create the map now and start a loader. With mergeOutgoing the
      // outgoing entries go into it, and from it into the loaded map on LOADED.
      AudioCacheMap outgoing = cacheMap;
      // The interim map is registered under the new name right away, so a later LOADED for this
      // file finds it through getCacheMap.
      cacheMap = new AudioCacheMap(deleteCallback);
      cacheMap.statusListener = statusListener;
      if (mergeOutgoing && outgoing != null) {
        cacheMap.mergeFrom(outgoing);
      }
      registerCacheMap(filename, cacheMap);
      // When switchCache runs from the LOADED receiver, this file is still in loadingFilename, so
      // startLoader refuses.
      startLoader(filename);
    } else {
      // An adopted map takes this service's callbacks, so its status changes and deletions report
      // here.
      map.deleteCallback = deleteCallback;
      map.statusListener = statusListener;
      // Entries of the outgoing cache are merged into the incoming map only when mergeOutgoing is
      // true and the two maps differ.
      if (mergeOutgoing && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }

      cacheMap = map;
    }

    // Both branches change the current name, so downloads started after this point carry it in
    // their intents.
    currentFilename = filename;
  }

  // Call any time the current cache changes. A new file may need to be loaded
  // with a loader. The current cache is saved before switching away from it.
  public final void changeCache(String filename) {
    // filename must not be null. An empty name does nothing.
    if (filename.length() > 0) {
      if (cacheMap != null) {
        // Choosing the current file again does nothing, not even a reload.
        if (filename.equals(currentFilename)) {
          return;
        }

        // Without a current file, merge the existing entries into the new cache.
        if (currentFilename == null || currentFilename.length() <= 0) {
          // Example: with no current file and entries already added, changeCache("a") carries
          // those entries into the map for "a" without saving them under an empty name.
          switchCache(filename, true);
          return;
        }

        // Since switching to another cache, ensure the current cache is
        // saved.
        registerCacheMap(currentFilename, cacheMap);
        // Registering the outgoing map keeps it findable, so a later switch back can adopt it
        // through switchCache without starting a loader.
        saveCache(currentFilename);
      }

      // With cacheMap null the save is skipped and the switch still happens, with no merge.
      switchCache(filename, false);
    }
  }

  private boolean isSaveNeeded() {
    // Strict comparison: when both stamps are zero, as after construction, no save is needed.
    return lastChangedTime > lastSavedTime;
  }

  private void addPending(String canonicalUrl) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(canonicalUrl);
  }

  // Is a download pending?
  final boolean isPending(String canonicalUrl) {
    // Returns false for a null URL or when nothing is pending.
    return pendingDownloads != null && canonicalUrl != null &&
      pendingDownloads.contains(canonicalUrl);
  }

  /**
   * A plain download with no overwrite and no autoplay. It returns startDownload's result.
   */
  public final boolean requestDownload(String canonicalUrl) {
    return startDownload(canonicalUrl, false, false, null);
  }

  /**
   * Built once and cached, so every progress update and the foreground notification share it.
   * setOnlyAlertOnce keeps repeated updates from alerting again, and ongoing keeps the user from
   * swiping it away.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Returns true when the URL is already pending, is cached with its file still on disk, or a
   * download was started. Returns false when there is no map, the URL is null or empty, or caching
   * is disabled.
   */
  public final boolean startDownload(String canonicalUrl, boolean forceOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    if (isPending(canonicalUrl)) {
      // Already being downloaded.
      return true;
    }

    if (cacheMap != null && canonicalUrl != null && canonicalUrl.length() > 0) {
      // Reuse a cached file that still exists unless overwriting.
      if (!forceOverwrite && cacheMap.isCached(canonicalUrl)) {
        String existingPath = cacheMap.getPath(canonicalUrl);
        File oldFile = new File(existingPath);
        if (oldFile.exists()) {
          // Status returns to NONE, and the UI learns of the file through the ALREADY_IN_CACHE
          // broadcast below.
          cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.NONE);

          Intent ready = new Intent();
          ready.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
          ready.addCategory(Intent.CATEGORY_DEFAULT);
          ready.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
          ready.putExtra("com.evletix.duetomadella.populer.extra.TO_PATH", existingPath);
          localBroadcastManager.sendBroadcast(ready);

          // Play the cached copy when asked.
          if (autoPlay && autoPlayIntent != null) {
            try {
              autoPlayIntent.send();
            } catch (PendingIntent.CanceledException e) {
              // Error ignored.
            }
          }
          return true;
        }
      }

      if (CachePrefs.isEnabled()) {
        // QUEUED is set before the downloader starts, so cancelDownload can cancel the item at
        // once.
        cacheMap.setStatus(canonicalUrl, CacheItem.CacheState.QUEUED);

        // Start a download. Make sure the directory exists.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        // Get a path for this item and remember it.
        String savedPath = cacheMap.createPath(canonicalUrl);
        cacheMap.setPath(canonicalUrl, savedPath);

        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);

        // From and to.
        i.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
        i.putExtra("com.evletix.duetomadella.populer.extra.TO_PATH", cacheMap.getPath(canonicalUrl));

        i.putExtra("com.evletix.duetomadella.populer.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY", autoPlay);
        // Lets FileDownloaderReceiver tell whether a result belongs to the cache that was current
        // when the download began.
        i.putExtra("com.evletix.duetomadella.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);

        // Give it the current time stamp too.
        i.putExtra("com.evletix.duetomadella.populer.extra.TIMESTAMP", System.currentTimeMillis());

        // Give it the autoplay intent if provided.
        if (autoPlayIntent != null) {
          i.putExtra("com.evletix.duetomadella.populer.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // The intent always sends false here. forceOverwrite only skips the reuse check above.
        i.putExtra("com.evletix.duetomadella.populer.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        i.putStringArrayListExtra("com.evletix.duetomadella.populer.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each started download counts once. The finish paths that call onDownloadFinished count
        // it down, and the last one leaves the foreground.
        ++activeDownloads;
        // Entered only when a download is started, before the downloader is started.
        startForeground(R.id.audio_download_notification, notification);
        startService(i);

        // Added after the start. A DOWNLOADING notice that adds the URL again leaves the set
        // unchanged.
        addPending(canonicalUrl);

        return true;
      }
    }

    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The pending entry and count are freed later,
   * when FileDownloaderReceiver receives CANCELLED.
   */
  public final void cancelDownload(String canonicalUrl) {
    if (cacheMap != null && canonicalUrl != null && canonicalUrl.length() > 0) {
      CacheItem.CacheState fileState = cacheMap.getStatus(canonicalUrl);
      if (fileState == CacheItem.CacheState.QUEUED ||
        fileState == CacheItem.CacheState.DOWNLOADING) {
        // The cancel intent also carries the current cache filename.
        Intent i = new Intent("com.evletix.duetomadella.populer.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        i.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
        i.putExtra("com.evletix.duetomadella.populer.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.evletix.duetomadella.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(i);
      }
    }
  }

  public final boolean deleteCache(final String key) {
    // Returns true whenever caching is enabled and the key is cached, even if the path is empty
    // and nothing is done, or the delete later fails.
    if (cacheMap != null && key != null && key.length() > 0 && CachePrefs.isEnabled() && cacheMap.isCached(key)) {
      final String path = cacheMap.getPath(key);
      if (path != null && path.length() > 0) {
        File f = new File(path);
        if (f.exists()) {
          // Delete the file in the background, then reset the item.
          DeleteTask.Callback afterDelete = new DeleteTask.Callback() {
            @Override
            public final void onComplete(boolean deleted) {
              if (deleted) {
                // Reset the status and clear the keep flag.
                cacheMap.setKeep(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.NONE);

                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          };

          // Do the delete.
          new DeleteTask(afterDelete).execute(path);
        } else {
          // The file is already gone; just reset the item.
          cacheMap.setKeep(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.NONE);
        }
      }

      return true;
    }

    return false;
  }

  // Returns the item for a URL, or an empty item without a cache.
  public final CacheItem getCacheItem(String canonicalUrl) {
    // After onDestroy cacheMap is null, so these accessors fall back to empty results.
    if (cacheMap != null) {
      return cacheMap.getItem(canonicalUrl);
    }

    return CacheItem.empty();
  }

  public final boolean containsEntry(String canonicalUrl) {
    if (cacheMap != null) {
      return cacheMap.contains(canonicalUrl);
    }

    return false;
  }

  public final boolean isCached(String canonicalUrl) {
    if (cacheMap != null) {
      return cacheMap.isCached(canonicalUrl);
    }

    return false;
  }

  public final void setKeepFlag(String canonicalUrl, boolean keep) {
    if (cacheMap != null) {
      cacheMap.setKeep(canonicalUrl, keep);
    }
  }

  public final void setItemProgress(String canonicalUrl, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(canonicalUrl, progress);
    }
  }

  public final void setItemStatus(String canonicalUrl, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(canonicalUrl, status);
    }
  }

  /**
   * Returns an empty string, not null, when there is no map.
   */
  public final String getFilePath(String canonicalUrl) {
    if (cacheMap != null) {
      return cacheMap.getPath(canonicalUrl);
    }

    return "";
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so this instance no longer hears that
    // save's result.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Saves only if something changed. The map keeps its registry entry if it has one, but loses
    // its callbacks so it stops reporting to this destroyed instance.
    saveCurrentCache();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this process
   * see them.
   */
  final void broadcastDownloaded(String canonicalUrl, String savedPath) {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
    i.putExtra("com.evletix.duetomadella.populer.extra.TO_PATH", savedPath);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evletix.duetomadella.populer.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String canonicalUrl, String path) {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evletix.duetomadella.populer.extra.FROM_URI", canonicalUrl);
    i.putExtra("com.evletix.duetomadella.populer.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE is empty, so receivers cannot tie this error to an item.
    i.putExtra("com.evletix.duetomadella.populer.extra.FILE", "");
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * The first argument becomes FILE. The delete paths pass the URL key here.
   */
  final void broadcastErrorMessage(String filename, String errorMessage) {
    Intent i = new Intent();
    i.setAction("com.evletix.duetomadella.populer.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE", errorMessage);
    i.putExtra("com.evletix.duetomadella.populer.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  // Remember that a cache file is missing so that later merges skip it.
  private static void markNotFound(Context context, String filename) {
    // apply writes in the background, but the in-memory preferences change at once, so a
    // startMergeAndDelete right after already sees the flag.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(PREF_KEY_NOTFOUND_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }

  // Mark a current cache as changed.
  private void markChanged() {
    // Stamps the wall-clock time that isSaveNeeded compares against the last save.
    lastChangedTime = System.currentTimeMillis();
  }

  // Mark a cache as saved as of when its save started; later changes are not in the file.
  private void markSaved() {
    lastSavedTime = saveStartedTime;
  }

  // Complete a merge. It is possible the other cache didn't load.
  private boolean finishMerge(String filename) {
    // Returns false for the current file, or when no map was registered under the name, and the
    // loaded data is then not used.
    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
      AudioCacheMap map = getCacheMap(filename);

      if (map != null) {
        // Merge the current entries into the loaded map and adopt it.
        if (map != null) {
          map.deleteCallback = deleteCallback;
          map.statusListener = statusListener;
          // The current entries go into the loaded map, which then replaces cacheMap and is
          // registered under currentFilename.
          if (map != cacheMap && cacheMap != null) {
            map.mergeFrom(cacheMap);
          }

          cacheMap = map;

          // Now it owns the currentFilename.
          registerCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name in the app's private files directory, and the merged
        // source file is deleted from there.
        File cacheFile = getFileStreamPath(filename);
        String cacheFilePath = cacheFile.getAbsolutePath();

        // Nothing to do once the old file is deleted.
        DeleteTask.Callback afterDelete = new DeleteTask.Callback() {
          @Override
          public final void onComplete(boolean deleted) {
          }
        };

        if (cacheFile.exists()) {
          // Do the delete.
          new DeleteTask(afterDelete).execute(cacheFilePath);
        }

        // Marking the file after a merge makes startMergeAndDelete skip it later.
        markNotFound(AudioCacheService.this, filename);

        // Remove from static.
        if (filename != null && filename.length() > 0) {
          if (sharedCaches != null) {
            // Removing this entry leaves the loaded map registered only under currentFilename.
            sharedCaches.remove(filename);
          }
        }

        return true;
      }
    }

    return false;
  }

  // Remove a finished file from pending state.
  private void removePending(String canonicalUrl) {
    // Removing a URL that is not present changes nothing. The set is dropped once it is empty, so
    // isPending then short-circuits on null.
    if (pendingDownloads != null) {
      pendingDownloads.remove(canonicalUrl);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  // Save and leave the foreground once no downloads are left.
  private void onDownloadFinished() {
    // Clamped at zero, so a finish event that was never counted, such as a result for the current
    // file started elsewhere, cannot push the count below zero. Example: two downloads give a
    // count of 2. The first finish leaves 1 and does nothing more. The second reaches 0, saves if
    // the cache changed, and stopForeground(true) removes the notification.
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCurrentCache();

      stopForeground(true);
    }
  }

  private void requestSetDownloaded(String filename, String canonicalUrl, String path, Intent downloaderIntent) {
    // Returns without doing anything when the filename, URL or path is null or empty.
    if (filename == null || filename.isEmpty()) {
      return;
    }

    if (canonicalUrl == null || canonicalUrl.isEmpty()) {
      return;
    }

    if (path == null || path.isEmpty()) {
      return;
    }

    Intent i = new Intent("com.evletix.duetomadella.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
      getApplicationContext(), AudioCacheUpdater.class);
    if (downloaderIntent != null) {
      // All downloader extras are copied first and the three keys below are set after, so their
      // explicit values replace any copied ones.
      i.putExtras(downloaderIntent.getExtras());
    }

    i.putExtra("com.evletix.duetomadella.populer.extra.AUDIO_CACHE_FILENAME", filename);
    i.putExtra("com.evletix.duetomadella.populer.extra.KEY", canonicalUrl);
    i.putExtra("com.evletix.duetomadella.populer.extra.PATH", path);
    // Started as a foreground service, like the saver.
    ContextCompat.startForegroundService(AudioCacheService.this, i);
  }

  // Return the basename of the path.
  private static String basename(String path) {
    if (path == null) {
      return "";
    }

    // Backslash is tried only when there is no forward slash. Example: "a/b\c.mp3" gives
    // "b\c.mp3", "c.mp3" comes back unchanged, and a trailing slash gives an empty string.
    int slash = path.lastIndexOf('/');
    if (slash < 0) {
      slash = path.lastIndexOf('\\');
    }

    if (slash >= 0) {
      return path.substring(slash + 1);
    }

    return path;
  }
}
