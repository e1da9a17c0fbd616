/*
 * Runs playlist work for the audio player in the background: loading a playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file. LOAD,
 * EXPAND and SAVE intents are queued and run one at a time on the IntentService worker thread.
 * CANCEL is acted on at once in onStartCommand, which flags the service and tells the active store
 * or expander to stop. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can report progress to other components. The latest
 * loaded or expanded playlist lives in a static field, and outcomes are announced with local
 * broadcasts carrying the filename, playlist id or status.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it passes intents to onHandleIntent one after another on a single worker
 * thread.
 */
public class Audio545884_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.EXPAND";
    private static final String ACTION_EXPANDED_BROADCAST = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.SAVE";
    private static final String ACTION_SAVED_BROADCAST = "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static so the playlist outlives each short-lived service instance; it is set after a
     * successful load or expansion and read as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class resets it, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The store and expander are created on the worker thread but are also reached from
     * onStartCommand and onDestroy on the main thread to cancel them, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Mirrors the last value written by setStatus; the persisted copy is what the static query
     * methods read.
     */
    private volatile PlaylistStatus status;

    public Audio545884_PlaylistManager() {
        super("Audio545884_PlaylistManager");
        // UNKNOWN is held only in memory here; the stored preference keeps whatever an earlier
        // instance wrote until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio545884_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is not told to cancel while the status is SAVING, so a save under way can
        // finish writing when the service is torn down; a load in progress is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
        }
        // Stops an expansion that is running or still waiting to start.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a job
        // already busy in onHandleIntent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // Asks the store to stop; loadPlaylist and the LOAD branch both test isCancelled
                // before using a result.
                this.playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued; when it reaches onHandleIntent it
        // matches the empty CANCEL branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME");
                // When the extra is missing the limit is 86400000 ms, one day; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // A loaded result is used only if no cancellation was requested through the
                    // service flag, the store or the expander.
                    if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent1 = new Intent();
                            broadcastIntent1.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent1.addCategory("android.intent.category.DEFAULT");
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent1.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent1.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent1);
                        }
                    } else {
                        // Cancellation takes precedence over any playlist that was loaded, which
                        // is dropped.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    Playlist playlist = null;
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works from a local copy of the static reference, so a later
                    // setCurrentPlaylist does not change which playlist this run expands.
                    Playlist playlist1 = currentPlaylist;
                    String thePlaylistId = null;
                    if (playlist1 != null) {
                        thePlaylistId = playlist1.id;
                        boolean saveAfterExpanding = false;
                        // Each id names a string-array resource read below with getStringArray; 0
                        // is used when an extra is absent.
                        int fileNamesResId = intent.getIntExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME");
                        // The save flag is read only when the filename isn't the empty string;
                        // savePlaylist separately rejects a null or empty name and reports
                        // ERROR_SAVING.
                        if (!"".equals(filename)) {
                            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }

                        // A CANCEL that arrived before this job started stops it here, before any
                        // resources are read.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendErrorBroadcast(null, playlist1.id);
                            return;
                        } else if (playlist1 != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                                if (this.playlistExpander != null) {
                                    String[] fileNames = res.getStringArray(fileNamesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander starts from the current playlist's id and name,
                                    // and these metadata fields are copied from it as well; the
                                    // four arrays are the input to expand.
                                    this.playlistExpander.author = playlist1.author;
                                    this.playlistExpander.imageUrl = playlist1.imageUrl;
                                    this.playlistExpander.album = playlist1.album;
                                    this.playlistExpander.genre = playlist1.genre;
                                    playlist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // The expander's own cancel flag is checked first, so a playlist built
                        // after a late cancel is discarded rather than published.
                        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendErrorBroadcast(null, thePlaylistId);
                        } else if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving reuses the FILENAME extra; its SAVED or error broadcast
                            // follows the EXPANDED one.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendErrorBroadcast(null, thePlaylistId);
                        }
                    } else {
                        // With no current playlist to expand, the error carries neither a filename
                        // nor an id.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME");
                    // Saves whatever playlist is current; if none has been loaded or expanded yet,
                    // savePlaylist reports ERROR_SAVING.
                    this.savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }

    }

    /**
     * Returns the stored playlist only when the load finished and its age is acceptable; otherwise
     * it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if
     * the store was cancelled. The clock is read before load, so age is measured from when the
     * request began. Example: with the default limit and a file stamped 30 hours earlier, age is
     * 108000000 ms, above 86400000, so the status becomes STALE. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long age = now - this.playlistStore.timestamp;
                    // A limit of 0 or less disables the staleness test entirely.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent publishes the
                        // playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to map a
                // missing file to NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The early return after a successful save keeps the fall-through error path from running; a
     * rejected argument or an IOException both end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A fresh store wraps the playlist and replaces any store left from a load, so
            // onStartCommand and onDestroy act on this save.
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted under the STATUS key, which is the key getStatus reads.
        this.putStatus("STATUS", this.status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so a receiver of the following
                // broadcast that calls getStatus sees the new value.
                editor.commit();
            }

        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise converts the stored name back
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager", Context.MODE_PRIVATE);
        String statusStr;
        if (preferences != null && preferences.contains("STATUS")) {
            statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last step written by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 tells loadPlaylist to skip the staleness check, so a load started from this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.LOAD", null, context, Audio545884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED_BROADCAST);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the status name so receivers can tell failure from cancellation; filename and
     * playlist id are added only when known, so receivers must handle either being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast constant above starts with this string, while the extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.";
    }
}
