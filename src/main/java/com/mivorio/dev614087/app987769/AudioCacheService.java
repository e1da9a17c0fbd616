/*
 * Runs the app's audio download cache as an Android service: one active AudioCacheMap holds the
 * entries, and separate downloader, saver, loader and updater services do the work and report back
 * through local broadcasts. A download request marks the key QUEUED, puts the service in the
 * foreground, starts FileDownloader and records the key as pending. The downloader's broadcasts
 * then update the item's status, are re-broadcast as AudioCache events, and take the service out
 * of the foreground once its foreground counter falls back to zero. Maps are registered by
 * filename in a static registry, saved through AudioCacheSaver and restored or merged through
 * AudioCacheLoader. lastActivityTime and lastSaveTime decide whether a save is still needed.
 */
package com.mivorio.dev614087.app987769;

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

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * since onBind hands out a LocalBinder wrapping this instance so clients can call the public
 * methods directly.
 */
public class AudioCacheService extends Service implements StatusCallbacks {
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the active map's file; an empty string means no named map has been activated yet.
   * Download intents carry it as AUDIO_CACHE_FILENAME, and the receivers compare incoming
   * broadcasts against it to decide whether they belong to the active map.
   */
  private String currentFileName = "";
  /**
   * File whose save result is awaited, or "" when none; startSaver refuses to start the same name
   * again until the saver reports SAVED, CANCELLED or ERROR for it.
   */
  private String savingFileName;
  /**
   * File whose load result is awaited, or "" when none; startLoader refuses to start the same name
   * again until a loader outcome for it clears this field.
   */
  private String loadingFileName;
  /**
   * Load to start once the running save reports back; each saver outcome handler starts it and
   * resets it to "", and startLoader clears it when it loads that name itself.
   */
  private String pendingLoadFileName = "";
  /**
   * Start time, in milliseconds, of the last save the saver confirmed; it is compared against
   * lastActivityTime.
   */
  private long lastSaveTime;
  private long savingStartTime;
  /**
   * Set on every status change and after each load, so it moves ahead of lastSaveTime whenever the
   * map changed since the last confirmed save.
   */
  private long lastActivityTime;
  /**
   * Raised once per foreground notification shown for a new download and lowered as each pending
   * download ends; at zero the service saves if needed and leaves the foreground. The handlers
   * clamp it at zero so an extra end event cannot drive it negative.
   */
  private int foregroundCount;

  public AudioCacheService() {
    super();
  }

  /**
   * Static, so every service instance shares the same maps by filename. It stays null until the
   * first putCache with a non-empty name.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Get the in-memory cache registered for the given filename.
   *
   * @param filename Filename of this Cache's serialization file
   * @return The cache or null.
   */
  public static AudioCacheMap getCache(String filename) {
    // A null or empty name, or a registry not yet created, gives null instead of a lookup.
    if ((filename != null) && (filename.length() > 0) && (caches != null)) {
      return caches.get(filename);
    }
    return null;
  }

  /**
   * Registers or replaces the map under a name, and a null map removes that name. For example,
   * putCache("a", m) followed by putCache("a", null) leaves "a" unregistered. Empty or null names
   * are ignored, and the registry is created on first use.
   */
  public static void putCache(String filename, AudioCacheMap data) {
    if ((filename != null) && (filename.length() > 0)) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>(); // thread safe
      }
      if (caches != null) {
        if (data != null) {
          caches.put(filename, data);
        } else {
          caches.remove(filename);
        }
      }
    }
  }

  /**
   * Load the given serialized AudioCacheMap (via the Loader) so that it can be
   * merged with the current cache and its file deleted afterwards. Skipped for
   * the current cache and for files already flagged as not found.
   *
   * @param filename Name of a serialized AudioCacheMap
   */
  public final void mergeAndDelete(String filename) {
    // A null name throws on length(). The request bypasses startLoader, so loadingFileName is not
    // set and the same-name guard does not apply. The loader echoes MERGE_AND_DELETE back, which
    // sends its result down the merge branch of AudioCacheLoaderReceiver.
    if ((filename.length() > 0) && (!isNotFoundFlagSet(this, filename)) &&
        ((!filename.equals(currentFileName)))) {
      // Queue it up
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);
      loadIntent.putExtra("com.mivorio.dev614087.app987769.extra.MERGE_AND_DELETE", true);
      startService(loadIntent);
    }
  }

  /**
   * Initialise and/or change the active ("current", "backing") AudioCacheMap.
   *
   * @param filename Filename of the AudioCacheMap to activate
   */
  public final void setCurrentCache(String filename) {
    // An empty name does nothing, and so does the name already active while a map exists.
    if (filename.length() > 0) {
      if (cache != null) {
        // One already set
        if (filename.equals(currentFileName)) {
          // No change
          return;
        }

        // Moving from one named map to another saves the old one first and then activates the new
        // one without merging. The old entries stay only in the old file.
        if ((currentFileName != null) && (currentFileName.length() > 0)) {
          // Change active cache
          // First, put and persist the one we're moving from
          persistCurrent();
          switchCache(filename, false);
          return;
        }
      }
      // Reached on first activation, when no name was active yet. The map in use so far (the
      // default one built with the service) is merged into the registered one, if there is one, so
      // nothing added before a name was chosen is lost.
      switchCache(filename, true);
    }
  }

  /**
   * Must run before switchCache replaces cache and currentFileName; otherwise the old map would be
   * registered and saved under the new name.
   */
  private void persistCurrent() {
    putCache(currentFileName, cache);
    saveCache(currentFileName);
  }

  private void switchCache(String filename, boolean newOrChanged) {
    // When nothing is registered yet, an empty map becomes active and registered straight away,
    // and the loader is asked to read the file. Its LOADED broadcast later calls switchCache again
    // for this name.
    AudioCacheMap newCache = getCache(filename);
    if (newCache == null) {
      // Not in memory yet, so start with an empty map and load it
      cache = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
      cache.statusListener = statusListener;
      putCache(filename, cache);
      startLoader(filename);
    } else {
      newCache.deleteListener = cacheDeleteListener;
      newCache.statusListener = statusListener;
      // Merging happens only when asked, when there is a map to merge from, and when the
      // registered map is not already the active one, so a map is never merged into itself.
      if (newOrChanged && (cache != null) && (newCache != cache)) {
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }
    // Set last, so the getCache and merge steps above still see the previous name and map.
    this.currentFileName = filename;
  }

  /**
   * Passed to every map the service activates. It turns the map's per-file delete results into a
   * DELETED broadcast, or into an ERROR broadcast carrying the localized message for that path.
   */
  private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete(String key, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(key, filePath);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                filePath));
      }
    }
  };

  /**
   * Instance fields initialise in order, so this must stay below cacheDeleteListener or the map
   * would receive null. statusListener is declared further down and is still null here, which is
   * why onCreate attaches it.
   */
  private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
  private StatusCallbacks.StatusListener externalListener;

  /**
   * Capacity argument given to every AudioCacheMap this service creates.
   */
  static int defaultCapacity() {
    return 1024;
  }

  /**
   * Attached to every map the service activates. Each status change bumps lastActivityTime, which
   * is what makes hasUnsavedChanges true, then sends a local STATUS_CHANGE broadcast with the
   * status name and key, and passes the change to externalListener when one is set.
   */
  private StatusCallbacks.StatusListener statusListener = new StatusCallbacks.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
      lastActivityTime = System.currentTimeMillis();
      Intent i = new Intent();
      i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mivorio.dev614087.app987769.extra.STATUS", status.name());
      i.putExtra("com.mivorio.dev614087.app987769.extra.FILE", key);
      localBroadcastManager.sendBroadcast(i);
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityUtils.init(this);
    // Static, so it sets the audio directory for every AudioCacheMap: a folder named audio under
    // the app's private files directory.
    AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. The low-importance, silent, badge-free
    // channel keeps the ongoing download notification quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY placeholder with a fresh one, so later calls
    // never write into the placeholder.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
    }
    // Done here and not in the field initialiser because statusListener is not yet set when the
    // cache field is built.
    cache.statusListener = statusListener;
    // Each receiver is created and registered only if it does not exist yet, and onDestroy
    // unregisters and nulls each one, so registrations stay paired.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev614087.app987769.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev614087.app987769.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev614087.app987769.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Registering the saver receiver also clears any stale save name, so startSaver is not
        // blocked by a save from an earlier instance.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Assumes a non-null intent with an action. With START_NOT_STICKY the system does not restart
    // the service with a null intent after killing it.
    String action = intent.getAction();

    if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.START")) {
      // Nothing to do
    } else if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
      // A missing or empty FILENAME falls back to the active file. If no file is active either,
      // the name stays empty and startSaver ignores it.
      if (((filename == null) || (filename.length() == 0)) &&
          ((currentFileName != null) && (currentFileName.length() > 0))) {
        filename = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED the save runs only if a status change or load happened after the last
      // confirmed save started.
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(filename); // As a service!
      }
    } else if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.LOAD_CACHE")) {
      // Same fallback as for saving: an empty name means the active file, and an empty result is
      // ignored by startLoader.
      String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
      if (((filename == null) || (filename.length() == 0)) &&
          ((currentFileName != null) && (currentFileName.length() > 0))) {
        filename = currentFileName;
      }
      startLoader(filename);
    } else if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.SET_ITEM")) {
      // Nothing to do
    } else if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT");
      // Same path as a direct enqueueDownload call; its true or false result is not reported back
      // to the sender of the intent.
      enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.mivorio.dev614087.app987769.AudioCache.action.DELETE")) {
      deleteCached(intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  /**
   * Every call counts as one more foreground user. All downloads share the same notification id,
   * so each call replaces the one notification.
   */
  private void showForegroundNotification(Notification notification) {
    foregroundCount += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves the active map under its own name, but only if something changed since the last
   * confirmed save.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, cache);
    }
  }

  private void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * The map is registered under the name before the saver starts, so the saver service can fetch
   * it from the static registry by filename. A second request for the file still being saved is
   * dropped rather than queued.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if ((filename != null) && (filename.length() > 0) && (cache != null) &&
        ((!filename.equals(savingFileName)))) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      putCache(filename, cache);
      saverIntent.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);

      savingFileName = filename;
      // Taken before the save starts and copied to lastSaveTime only on SAVED, so changes made
      // while the save runs still count as unsaved.
      savingStartTime = System.currentTimeMillis();
      // Started as a foreground service so the save can be started while the app is in the
      // background on newer Android versions.
      ContextCompat.startForegroundService(this, saverIntent);
      // Signal will come, eventually, to broadcastReceiver, below
    }
  }

  final void startLoader(String filename) {
    // Skips null or empty names and the file already being loaded. The result arrives at
    // AudioCacheLoaderReceiver.
    if ((filename != null) && (filename.length() > 0) && ((!filename.equals(loadingFileName)))) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);

      loadingFileName = filename;
      startService(loadIntent);
      if (filename.equals(pendingLoadFileName)) {
        pendingLoadFileName = "";
      }
    }
  }

  private boolean hasUnsavedChanges() {
    // Times are in milliseconds. For example, a status change at 1000 after a save at 900 gives
    // true. lastSaveTime is the time that save started, taken when the saver reports SAVED, so a
    // change made while that save was running still counts as unsaved.
    return (lastActivityTime > lastSaveTime);
  }

  /**
   * Receivers are removed before the final save, so this instance never sees that save's result;
   * the save still runs in the saver service.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged(); // Anything still to be serialized?
    // The map can stay in the static registry after the service is gone, so its listeners are
    // detached to stop it calling back into this destroyed instance.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    // After this, the public accessors fall back to their default values instead of reaching a
    // map.
    cache = null;

    super.onDestroy();
  }

  // <EVENT HANDLERS>
  // <BROADCASTs>
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
      super();
    }

    /**
     * Each branch first checks the key against the active map. Broadcasts tagged with the active
     * file always apply; others apply only if the active map reports the key as available.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts for the current cache file are always acted upon
      boolean isCurrent = false;
      String file = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.AUDIO_CACHE_FILENAME");
      if ((file != null) && file.equals(currentFileName)) {
        isCurrent = true;
      }

      if ("com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.isAvailable(fromUri))) {
          String toPath = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);

          // Covers downloads started elsewhere and reported as started, so their end events also
          // lower foregroundCount.
          addPending(fromUri);

          // Re-broadcast our own download started event
          Intent i = new Intent();
          i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.DOWNLOADING");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", fromUri);
          i.putExtra("com.mivorio.dev614087.app987769.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(i);
        }
      }

      if ("com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isCurrent || cache.isAvailable(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.TO_PATH");
            // The flag is set before the status change, so listeners fired by setStatus already
            // see the item flagged as present.
            cache.setFlag(fromUri, true);
            cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
            // Autoplay fires only when the downloader reports AUTOPLAY set and passes the pending
            // intent back. A cancelled pending intent is ignored.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Must be read before the key is removed from pendingDownloads, or isPending would
            // always be false here.
            boolean wasPending = (isCurrent || isPending(fromUri));
            if (pendingDownloads != null) {
              // The set is dropped once it is empty, which is why isPending and addPending both
              // check for null.
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Re-broadcast our own download finished event
            broadcastDownloaded(fromUri, toPath);
            if (wasPending) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs even when the branch above ran. A download tagged with another map file is handed
          // to AudioCacheUpdater with the original extras plus file name, key and path, presumably
          // so that map's file gets the entry; its SAVED, CANCELLED or ERROR reply is handled by
          // AudioCacheUpdaterReceiver.
          if (!isCurrent) {
            String toPath = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.TO_PATH");
            if ((file != null) && !file.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
              Intent serviceIntent = new Intent("com.mivorio.dev614087.app987769.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                serviceIntent.putExtras(intent.getExtras());
              }
              serviceIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUDIO_CACHE_FILENAME", file);
              serviceIntent.putExtra("com.mivorio.dev614087.app987769.extra.KEY", fromUri);
              serviceIntent.putExtra("com.mivorio.dev614087.app987769.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
          }
        }
      }

      if ("com.mivorio.dev614087.app987769.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.isAvailable(fromUri))) {
          long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app987769.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app987769.extra.TOTAL_BYTES", 0);
          String filename = "";
          String fullFilename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.TO_PATH");
          // Keeps only the last path segment for display, splitting on '/' and falling back to
          // '\\'. For example "/data/audio/a.mp3" gives "a.mp3", and a path with neither separator
          // is shown whole.
          if (fullFilename != null) {
            int sepPos = fullFilename.lastIndexOf('/');
            if (sepPos < 0) {
              sepPos = fullFilename.lastIndexOf('\\');
            }
            if (sepPos >= 0) {
              filename = fullFilename.substring(sepPos + 1);
            } else {
              filename = fullFilename;
            }
          }
          // Updates the shared builder in place and reposts under the foreground notification's
          // id, so the progress bar replaces the existing notification rather than adding a new
          // one.
          Notification notification = getNotificationBuilder()
                  .setContentText(filename)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if ("com.mivorio.dev614087.app987769.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.isAvailable(fromUri))) {
          // Same bookkeeping as DOWNLOADED, minus the re-broadcast and autoplay: the status
          // becomes CANCELLED and the foreground count drops if the key was pending.
          cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
          boolean wasPending = (isCurrent || isPending(fromUri));
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (wasPending) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.mivorio.dev614087.app987769.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) &&
                (isCurrent || cache.isAvailable(fromUri))) {
          cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
          String errorMsg = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE");
          // An error with a message is re-broadcast with that message and the key. Without one,
          // the generic broadcast is sent, which carries an empty FILE.
          if ((errorMsg != null) && (errorMsg.length() > 0)) {
            // If there's anyone interested...
            broadcastErrorMessage(fromUri, errorMsg);
          } else {
            broadcastError();
          }
          boolean wasPending = (isCurrent || isPending(fromUri));
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (wasPending) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater for downloads forwarded by the DOWNLOADED branch of
   * FileDownloaderReceiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          String path = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A pending key also releases its share of the foreground. A key that is not pending is
          // only re-broadcast as DOWNLOADED.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Re-broadcast our own download finished event
            broadcastDownloaded(key, path);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.KEY");
        // Cancel and error replies matter only for keys this instance still counts as pending. No
        // AudioCache broadcast is sent for them.
        if ((key != null) && (key.length() > 0) && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.mivorio.dev614087.app987769.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.KEY");
        if ((key != null) && (key.length() > 0) && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Any outcome for the file being saved clears savingFileName, and then starts a deferred load if
   * one was waiting.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only broadcasts for the file this instance is saving are acted upon
      if ("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFileName)) {
          // Re-broadcast our own saved event
          lastSaveTime = savingStartTime;
          Intent i = new Intent();
          i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(i);

          savingFileName = "";
          if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
            // Clearing pendingLoadFileName afterwards is needed as well, because startLoader
            // clears it only when it actually starts that load.
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
      if ("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
      if ("com.mivorio.dev614087.app987769.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Separates regular loads of the active file from merge-and-delete loads started by
   * mergeAndDelete, using the echoed MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // The active map's entries are merged into the loaded map, which then becomes the
            // active map under the current name. The loaded file is deleted, flagged as not found
            // so mergeAndDelete skips it later, and removed from the registry under its own name.
            if ((filename != null) && (filename.length() > 0) && ((!filename.equals(currentFileName)))) {
              AudioCacheMap newCache = getCache(filename);
              if (newCache != null) {
                if (newCache != null) {
                  newCache.deleteListener = cacheDeleteListener;
                  newCache.statusListener = statusListener;
                  if ((newCache != cache) && (cache != null)) {
                    newCache.mergeFrom(cache);
                  }
                  cache = newCache;
                  putCache(currentFileName, cache);
                }
                // Delete
                File toDeleteFile = getFileStreamPath(filename);
                final String toDeletePath = toDeleteFile.getAbsolutePath();
                if (toDeleteFile.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                  }).execute(toDeletePath);
                }
                saveNotFoundFlag(AudioCacheService.this, filename);
                if ((filename != null) && filename.length() > 0 && (caches != null)) {
                  caches.remove(filename);
                }
                // Marks the merged map as changed, so the next saveIfChanged writes it under the
                // current name.
                lastActivityTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // A LOADED broadcast for any file other than the active one, outside merge mode, is
            // ignored. switchCache with merge enabled folds entries added while loading into the
            // map now registered under that name.
            if (filename.equals(currentFileName)) {
              switchCache(filename, true);
              if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
              }
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
      }
      // Only the file this instance is loading is reported and cleared.
      if ("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      }
      if ("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.MERGE_AND_DELETE", false);
        // A missing merge source is just flagged, so mergeAndDelete stops asking for it. For a
        // normal load it counts as an error.
        if (mergeAndDelete) {
          saveNotFoundFlag(AudioCacheService.this, filename);
        } else {
          if ((filename != null) && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
      if ("com.mivorio.dev614087.app987769.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app987769.extra.MERGE_AND_DELETE", false);
        // Merge-mode load errors are dropped silently, and loadingFileName is left untouched by
        // them.
        if (!mergeAndDelete) {
          if ((filename != null) && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }
  // </BROADCASTs>
  // </EVENT HANDLERS>

  final void broadcastDownloaded(String key, String path) {
    // Public DOWNLOADED event: the key is FROM_URI and the local file path is TO_PATH.
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", key);
    i.putExtra("com.mivorio.dev614087.app987769.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Sent by enqueueDownload when the file is already present on disk and no download is needed.
   */
  private void broadcastAlreadyInCache(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.ALREADY_IN_CACHE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", key);
    i.putExtra("com.mivorio.dev614087.app987769.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Sent after a regular load of the active file and after a merge-and-delete load.
   */
  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Shared by saver and loader cancellation; listeners tell them apart only by FILENAME.
   */
  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Used by both the map's delete listener and deleteCached after a successful delete.
   */
  final void broadcastDeleted(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", key);
    i.putExtra("com.mivorio.dev614087.app987769.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Generic error with an empty FILE and no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FILE", "");
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Same ERROR action as broadcastError, but with the key or file and a message, so listeners can
   * tell the two apart by whether ERROR_MESSAGE is present.
   */
  final void broadcastErrorMessage(String file, String errorMsg) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev614087.app987769.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE", errorMsg);
    i.putExtra("com.mivorio.dev614087.app987769.extra.FILE", file);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Stores one boolean per map file in this service's private preferences, under "notfound_" plus
   * the name; for example "old.ser" is stored as "notfound_old.ser". apply() writes in the
   * background.
   */
  private static void saveNotFoundFlag(Context context, String audioCacheMapFilename) {
    if ((audioCacheMapFilename != null) && (audioCacheMapFilename.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + audioCacheMapFilename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Gives false for null or empty names and for names never flagged.
   */
  private static boolean isNotFoundFlagSet(Context context, String audioCacheMapFilename) {
    boolean result = false;
    if ((audioCacheMapFilename != null) && (audioCacheMapFilename.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + audioCacheMapFilename, false);
      }
    }
    return result;
  }

  /**
   * Indicate that we'd like to include the given key in the cache (already
   * knowing where it is located in the original ("from") URIs space), if it's
   * not already there.
   *
   * @param key Original ("from") URI of the file
   * @return true if the file is already cached, pending or has been queued
   */
  public final boolean requestDownload(String key) {
    // A plain download: no overwrite and no autoplay.
    return enqueueDownload(key, false, false, null);
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Built once and reused, so settings made by one caller stay for the next; for example a
   * progress bar set by a PROGRESS event is still on the builder when enqueueDownload builds its
   * notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder  = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }

  /**
   * Returns true if the key is already pending, already on disk (unless overwrite is set), or
   * newly queued. Returns false for a null or empty key, when the map is gone, or when no network
   * is available.
   */
  public final boolean enqueueDownload(
          String key,
          boolean overwrite,
          boolean autoplay,
          PendingIntent autoplayIntent) {
    // Checked first, so a repeated request for a pending key neither restarts the download nor
    // counts a second foreground user.
    if (isPending(key)) {
      return true;
    }

    boolean result = false;

    if ((cache != null) && (key != null) && (key.length() > 0)) {
      // Resolve 'key' into a system file...
      if (!overwrite && cache.isCached(key)) // Not pending if in the cache already
      {
        // Check if the file is REALLY cached
        String path = cache.getPath(key);
        // An entry marked cached whose file has vanished falls through and is downloaded again.
        boolean fileExists = (new File(path)).exists();
        if (fileExists) {
          cache.setStatus(key, CacheItem.DownloadStatus.READY);
          broadcastAlreadyInCache(key, path);
          if (autoplay && (autoplayIntent != null)) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
          return true;
        }
      }

      // Without a network the status stays unchanged and nothing is queued.
      if (ConnectivityUtils.isNetworkAvailable()) {
        // Issue Intent to service...
        cache.setStatus(key, CacheItem.DownloadStatus.QUEUED);

        // The directory is created before a path is assigned so the downloader can write into it;
        // mkdirs does nothing when it already exists.
        File dir = new File(cache.getDirectory());
        dir.mkdirs();

        String newPath = cache.createPath(key);
        cache.setPath(key, newPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", key);
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.TO_PATH", cache.getPath(key));
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.ACCEPT_HEADER", "audio/*");
        // Tags the download with the active file, so its broadcasts can be matched back even if
        // another map becomes active in the meantime.
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.TIMESTAMP", System.currentTimeMillis());
        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", autoplay);
        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.OVERWRITE", overwrite);

        // Tells the downloader to reject HTML responses, alongside the audio Accept header.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev614087.app987769.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Enters the foreground before the downloader is started, and records the key as pending
        // afterwards, so this download's end events lower foregroundCount.
        showForegroundNotification(notification);
        startService(downloadIntent);
        // Signal will come, eventually, to BroadcastReceiver, above
        addPending(key);
        result = true;
      }
    }
    return result;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a CANCELLED
   * broadcast from the downloader.
   */
  public final void cancelDownload(String key) {
    if ((cache != null) && (key != null) && (key.length() > 0)) {
      CacheItem.DownloadStatus stat = cache.getStatus(key);
      if ((stat == CacheItem.DownloadStatus.QUEUED) || (stat == CacheItem.DownloadStatus.DOWNLOADING)) {
        Intent i = new Intent("com.mivorio.dev614087.app987769.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        i.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev614087.app987769.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.mivorio.dev614087.app987769.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
      }
    }
  }

  public final boolean deleteCached(final String key) {
    boolean result = false;
    // Requires a live map, a non-empty key, a reported network connection and a cached entry;
    // otherwise the result is false and nothing changes.
    if ((cache != null) && (key != null) && (key.length() > 0) && (ConnectivityUtils.isNetworkAvailable()) && cache.isCached(key)) {
      final String path = cache.getPath(key);

      if ((path != null) && (path.length() > 0)) {
        // An existing file is deleted on a background task, and the flag and READY status are
        // updated only in its callback. A missing file is just unflagged at once, with no
        // broadcast.
        if (new File(path).exists()) {
          // Delete off the UI thread!
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
              if (success) {
                cache.setFlag(key, false);
                cache.setStatus(key, CacheItem.DownloadStatus.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        } else {
          cache.setFlag(key, false);
          cache.setStatus(key, CacheItem.DownloadStatus.READY);
        }
      }

      // True means the delete was accepted, not that it finished; the outcome arrives as a DELETED
      // or ERROR broadcast.
      result = true;
    }
    return result;
  }

  /**
   * These accessors return an empty value, false or CacheItem.empty() once onDestroy has cleared
   * the map.
   */
  public final String getCacheDirectory() {
    return (cache != null) ? cache.getDirectory() : "";
  }

  public final CacheItem getItem(String key) {
    return (cache != null) ? cache.getItem(key) : CacheItem.empty();
  }

  public final boolean isAvailable(String key) {
    return (cache != null) && cache.isAvailable(key);
  }

  public final boolean isCached(String key) {
    return (cache != null) && cache.isCached(key);
  }

  public final void setItemFlag(String key, boolean flag) {
    if (cache != null) {
      cache.setFlag(key, flag);
    }
  }

  public final void setItemProgress(String key, int progress) {
    if (cache != null) {
      cache.setProgress(key, progress);
    }
  }

  public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
    if (cache != null) {
      cache.setStatus(key, status);
    }
  }

  public final void setItemProgressStatus(String key, int progress, CacheItem.DownloadStatus status) {
    if (cache != null) {
      cache.setProgressStatus(key, progress, status);
    }
  }

  public final String getItemFilePath(String key) {
    return (cache != null) ? cache.getPath(key) : "";
  }

  public final String getItemName(String key) {
    return (cache != null) ? cache.getName(key) : "";
  }

  /**
   * Keys whose end event is still expected. Null rather than empty when there are none.
   */
  private Set<String> pendingDownloads;

  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(key);
  }

  /**
   * False for null keys and when no downloads are pending.
   */
  final boolean isPending(String key) {
    return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this same service instance.
    return new LocalBinder<>(AudioCacheService.this);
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
   * Returning true asks Android to call onRebind when clients bind again after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
}
