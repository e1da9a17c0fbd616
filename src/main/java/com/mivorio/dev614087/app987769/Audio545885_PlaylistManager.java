/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through in-process local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a stored playlist and accepts it only if it is new enough. An expand builds a fuller
 * playlist from four string-array resources, and a save writes a playlist to a file. Load and
 * expand replace the static currentPlaylist, and expand and save read it, so a playlist must be
 * loaded or set before either of those runs. Every status change is also written to
 * SharedPreferences, which lets other components query progress through the static helpers without
 * a service instance. Cancel requests are handled on the main thread in onStartCommand, which
 * flags the worker and cancels the store or expander it is using.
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
 * The store and expander fields hold the objects used by the request now on the worker thread, so
 * that onStartCommand and onDestroy, which run on the main thread, can cancel them mid-task.
 */
public class Audio545885_PlaylistManager extends IntentService {
    //IntentService provides a background thread and a fifo work queue.

    private static final String PREFIX = "com.mivorio.dev614087.app987769.Audio545885.PlaylistManager.";

    /**
     * Returns the namespace shared by every action and broadcast name declared here.
     */
    public static String getPrefix() {
        return PREFIX;
    }
    // Broadcast Actions.  Put in Intents sent to clients.
    public static final String BROADCAST_PLAYLIST_LOADED   = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR             = PREFIX + "broadcast.ERROR";

    // Extra fields for Intents sent with Broadcast Actions
    public static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME              = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS                = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";

    // Actions.  Put in Intents sent from clients.
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extra fields for ACTION_LOAD Intents
    private static final String EXTRA_MAX_AGE           = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra fields for ACTION_EXPAND Intents
    public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCS_RES_ID        = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because the worker thread assigns them and the main thread reads them in
     * onStartCommand and onDestroy. Each load or save replaces playlistStore, and each expand
     * replaces playlistExpander.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing here clears this flag once it is set, so later loads and expands handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Because the field is static, the playlist outlives any one service instance and is shared
     * with package code through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last state passed to setStatus, which is also persisted; broadcastError sends this
     * field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio545885_PlaylistManager() {
        super("Audio545885_PlaylistManager");
    }

    /**
     * Lets other package code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on
     * without first running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During a save, the store is left alone so the file write can finish. The expander is
     * cancelled in every status.
     */
    @Override
    public void onDestroy() {
        //Intentionally kill any running tasks.
        if (this.status != PlaylistStatus.SAVING) { //BUT, not if we are saving.  Playlist will be saved.
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once even
     * while the worker is busy. The cancel intent still goes to super and gets queued, and
     * onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (playlistStore != null) {
                    playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio545885_PlaylistManager.ACTION_LOAD, null,
                context, Audio545885_PlaylistManager.class);
        intent.putExtra(Audio545885_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio545885_PlaylistManager.EXTRA_MAX_AGE, 0L); //Load regardless of age.
        return intent;
    }

    /**
     * Called on a worker thread to perform Activity requested work given an Intent request.
     * @param intent The Intent describing the work to be done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000L);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then omits the filename extra if it was null.
                final boolean loadStoredPlaylist = (filename != null && !"".equals(filename));
                Playlist playlist = null;
                if (loadStoredPlaylist) {
                    playlist = this.loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The load runs synchronously, so cancellation is checked only after it returns. A
                // cancel recorded by the flag, the store or the last expander reports
                // CANCELLED_LOADING instead of any result.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else { //playlist != null
                    //Indicate that a playlist has been loaded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the newly loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist; //Always expand the current playlist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must name string arrays, because an absent extra leaves 0, which
                // Resources.getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename, !"".equals(null) is true, so a set save flag still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs so that a cancel or
                        // onDestroy can stop it during expand(). It also copies the source
                        // playlist's author, image, album and genre.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander's own cancelled state takes precedence over any playlist it
                // produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // replaced and the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker call, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING. While it is SAVING, onDestroy leaves the
                    // store running.
                    if (saveExpandedPlaylist) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING with an
                // error broadcast.
                Playlist playlist = currentPlaylist; //Always save the current playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled by onStartCommand, not onHandleIntent().  The former
                //directly sets the "cancelled" flag and stops any running loads or expansions.
                return;
            }
        }
    } //protected void onHandleIntent

    /**
     * Returns the playlist only when the stored copy is fresh enough; otherwise it returns null
     * with status explaining why. Because && binds tighter than ||, maxAge <= 0 alone accepts any
     * age. For example, with maxAge 86,400,000 and a timestamp two hours before start, delta is
     * 7,200,000 and the result is FRESH. A timestamp later than start gives a negative delta and
     * yields STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // start is taken before the file is read, so the age is measured from the moment
                // the request began.
                long start = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns without changing status, and onHandleIntent then sees
                // the store's cancelled state and reports CANCELLED_LOADING.
                if (playlistStore.isCancelled()) return null;
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long delta = start - playlistStore.timestamp;
                if (maxAge <= 0L || delta >= 0L && delta <= maxAge) {
                    Playlist playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist, never for a stale one.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * On success, the method broadcasts saved and returns early. Null or empty input and an
     * IOException fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together, so getStatus callers and broadcastError
     * agree on the current state.
     */
    private void setStatus(PlaylistStatus status) {
        //Set and Save Status
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app987769.Audio545885.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the new status is visible to getStatus before
                // the worker takes its next step.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running service. It returns UNKNOWN if
     * nothing was ever stored, and onDestroy does not reset the stored value. A stored string that
     * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545885.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This and the two helpers below compare only the last persisted status, not whether a worker
     * is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The saved broadcast carries only the filename, with no playlist id.
     */
    private void broadcastSaved(String filename) {
        //Broadcast result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        //Broadcast result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
