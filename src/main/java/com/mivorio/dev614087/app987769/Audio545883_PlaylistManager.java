/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a cached playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Each outcome is reported by a local broadcast.
 * The static currentPlaylist is the state shared between steps: LOAD sets it, EXPAND reads and
 * replaces it, SAVE writes it out. Status lives both in a volatile field and in SharedPreferences,
 * so other components can poll it through readStatus and the is* helpers. CANCEL is acted on in
 * onStartCommand on the main thread, and the worker checks the cancel flags after its long steps.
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

public class Audio545883_PlaylistManager extends IntentService
{
    /**
     * Static fields initialize in textual order, so this must come before PREFS_NAME and every
     * action constant built from it.
     */
    private static final String actionPrefix = getActionPrefix();
    private static final String extraPrefix = "com.mivorio.dev614087.app987769.PlaylistManager.";
    /**
     * Drops the prefix's trailing dot, so the preferences file name is the prefix without its
     * final ".".
     */
    private static final String PREFS_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);
    private static final String STATUS = "STATUS";
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    public static final String KEY_IN_FILE_NAME = extraPrefix + "extra.FILENAME";
    public static final String KEY_IN_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    public static final String KEY_IN_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    public static final String KEY_IN_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String KEY_IN_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String KEY_IN_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    public static final String KEY_IN_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String KEY_BC_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    public static final String KEY_BC_STATUS = extraPrefix + "extra.STATUS";
    /**
     * Has the same value as KEY_IN_FILE_NAME, so inbound and broadcast intents use one key for the
     * file name.
     */
    public static final String KEY_BC_FILENAME = extraPrefix + "extra.FILENAME";
    public static final String ACTION_BC_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BC_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BC_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BC_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BC_PLAYLIST_ERROR = actionPrefix + "broadcast.ERROR";
    /**
     * The loader, the expander and the cancel flag are volatile because the worker thread writes
     * them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives each service instance and is reachable from package code through the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    
    public Audio545883_PlaylistManager() {
        super("Audio545883_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio545883_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress, the store is not told to cancel, so the file write can
        // finish; otherwise an active load or save is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here rather than in onHandleIntent because this runs at once on the
        // main thread. A queued intent would only be handled after the current work finishes.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it is
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // load playlist from cache
                final String fileName = intent.getStringExtra(KEY_IN_FILE_NAME);
                // The default maxAge is one day in milliseconds (24 × 60 × 60 × 1000).
                final long maxAge = intent.getLongExtra(KEY_IN_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // This also checks the expander, because an EXPAND run earlier by this instance
                // may have been cancelled.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    // playlist was loaded
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_BC_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static is set before the broadcast, so receivers can read the new
                    // playlist through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(KEY_BC_FILENAME, fileName);
                    loadedIntent.putExtra(KEY_BC_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    // playlist was not loaded
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BC_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(KEY_BC_STATUS, status.name());
                    notLoadedIntent.putExtra(KEY_BC_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio545883_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each missing resource extra defaults to 0, and that id is passed unchanged
                    // to getStringArray below.
                    final int filesResId = intent.getIntExtra(KEY_IN_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_IN_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_IN_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_IN_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(KEY_IN_FILE_NAME);
                    boolean saveAfterExpanding = false;
                    // A null fileName passes this test. If the save flag is set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(KEY_IN_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources;
                        if ((resources = this.getResources()) != null) {
                            // Stored in the field before expand runs, so a CANCEL or onDestroy
                            // arriving mid-expansion can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a partly built playlist is
                    // never published after a cancel.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // expansion was cancelled .. do not trigger anything else
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the static is replaced
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BC_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED see the
                        // expanded playlist through getCurrentPlaylist.
                        Audio545883_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(KEY_BC_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs only after the expanded broadcast, so listeners hear
                        // EXPANDED first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static holds. A null playlist or a missing file name makes
                // savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(KEY_IN_FILE_NAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // CANCEL was already handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns null when the cache is stale, missing, unreadable, cancelled or failed. Status
     * records which, except for cancelled, which the caller records.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // The store is kept in the field so it can be cancelled from the main thread while load
        // blocks.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // read. For example, with maxAge 86400000 and a timestamp 25 hours earlier, age is
                // 90000000, which exceeds maxAge, so the result is STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = currentTimeMillis - playlistLoader.timestamp;
                    // maxAge of 0 or less turns the age check off. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // playlist is stale and needs to be updated
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass, and
                // a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Only a successful save returns early. Invalid input and IOException both fall through to
        // the ERROR_SAVING status and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the given playlist and replaces any loader left in the field, so
            // onDestroy acts on this save.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * The field and the preference are updated together, so broadcasts use the field while other
     * components read the same value from preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio545883_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }
    
    /**
     * These helpers read the persisted status, which is the last value recorded, not a check of
     * whether a service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The explicit component means the intent is delivered only to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio545883_PlaylistManager.class);
        intent.putExtra(KEY_IN_FILE_NAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable cache is
        // accepted.
        intent.putExtra(KEY_IN_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BC_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(KEY_BC_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The broadcast carries the current status name, so receivers can tell which step failed. The
     * file name and playlist id are added only when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BC_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(KEY_BC_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(KEY_BC_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_BC_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Called from the static initializer of actionPrefix. It returns a fixed string ending in a
	 * dot, and PREFS_NAME relies on that dot to trim one character.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.";
	}
    
}
