/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome twice: as a status written to SharedPreferences and as a local broadcast. onHandleIntent
 * dispatches on the intent action to loadPlaylist, to the inline expand branch or to savePlaylist,
 * and these call setStatus before they broadcast, so the status extra carries the new state. The
 * static currentPlaylist is shared state: broadcastLoaded and broadcastExpanded set it, and the
 * expand and save actions read it. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the running store or expander, and onDestroy cancels outstanding work unless a
 * save is underway.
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
 * Queued intents are handled one at a time on the worker thread, while onStartCommand and
 * onDestroy run on the main thread; the fields touched from both sides are therefore volatile.
 */
public class Audio545888_PlaylistManager extends IntentService {
    
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix hands it to other code; the
     * extras below use a different prefix, but they are private and only read and written in this
     * class.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app987769.Audio545888.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
        
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This is 24 hours and applies only when a LOAD intent lacks the extra; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String PREFS_NAME = "com.mivorio.dev614087.app987769.Audio545888.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static, so it survives between service instances; callers reach it through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Both are replaced on the worker thread by each load, save or expand and read on the main
     * thread to cancel, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * In-memory copy of the persisted status; the broadcast methods read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    public Audio545888_PlaylistManager() {
        super("Audio545888_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // If we're not saving, cancel the loading work we've been doing.
        if (status != PlaylistStatus.SAVING) {
            // Cancelling means setting loader.command, and it happens only while the store reports
            // it is loading or saving.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so CANCEL acts on work already running instead of
        // waiting behind it; the intent is still passed to super and later reaches the empty
        // branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                loader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                }
                if (expander != null) {
                expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for an expander that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A positive value enables the age check in loadPlaylist, and 0 or below accepts
                // any age.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // then leaves the filename extra out because it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over any result; the expander test refers to an expander
                    // left by an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // The static is read once, so the null check and the expander use the same
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Callers must supply all four array ids; a missing extra yields 0, which
                // getStringArray cannot resolve.
                int audioFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int audioTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int audioDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int audioTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename, !"".equals(null) is true, so the flag can be set;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding = 
                        !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }                
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander replaces the field, so a later CANCEL or onDestroy
                        // reaches this one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                        
                            String[] audioFiles = resources.getStringArray(audioFilesId); 
                            String[] audioTitles = resources.getStringArray(audioTitlesId);
                            String[] audioDescriptions = resources.getStringArray(audioDescriptionsId);
                            String[] audioTrackTypes = resources.getStringArray(audioTrackTypesId);
                            // Playlist-wide settings are copied across so the expanded playlist
                            // keeps them; only the tracks come from the resource arrays.
                            expander.author = playlist.author;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.genre = playlist.genre;
                            // The four arrays are passed in parallel, one entry per track.
                            newPlaylist = expander.expand(audioFiles,
                                        audioTitles,
                                        audioDescriptions,
                                        audioTrackTypes).build();
                        }
                    }                    
                }
                // A cancelled expander is reported as cancelled even if expand returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; receivers of the broadcast get
                    // it through currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // broadcastExpanded also replaces currentPlaylist, so a later SAVE writes the
                    // expanded playlist, not the original.
                    broadcastExpanded(null, newPlaylist);
                    // The save follows the broadcast, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with max age 86400000 and a timestamp 90000000 ms before now, delta
                    // exceeds the limit and the playlist is stale; a timestamp after now gives a
                    // negative delta and is stale too.
                    long delta = now - loader.timestamp;
                    // A positive max age rejects playlists saved too long ago or in the future.
                    boolean stale = maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis);
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Only a fresh playlist is returned and passed to AudioService; stale,
                        // failed or cancelled loads return null, and onHandleIntent reports that
                        // as not loaded or cancelled.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets CANCEL reach this store, while onDestroy leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // The early return keeps a successful save from reaching the ERROR_SAVING report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Every status change is written through, so loadStatus sees it from other components without
     * a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the stored status is
                // updated before the broadcast that follows setStatus.
                editor.commit();
            }
        }
    }
    
    /**
     * With no stored value the result is UNKNOWN; stored values always come from status.name(), so
     * valueOf maps them back to the enum.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String value = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }
    
    /**
     * These helpers read the persisted value, which stays after the service stops, so they report
     * the last recorded state rather than whether work is still running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Max age 0 disables the staleness check, so a load from this intent accepts a playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * LocalBroadcastManager delivers only within this app's process.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist goes into the static, not the intent, which carries only the filename
            // and id; receivers fetch it through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing loaded, for example NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * Each error broadcast carries the status; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    
    /**
     * Returns the prefix shared by the action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    
}
