package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app987769.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app987769.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists
 */
public class Audio545889_PlaylistManager extends IntentService
{
    /**
     * Must stay equal to the literal returned by getActionPrefix(), because receivers build their
     * action filters from that method.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app987769.Audio545889.PlaylistManager.";
    /**
     * The worker thread writes status to this preferences file and the static getStatus() reads
     * it, so both must name the same file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app987769.Audio545889.PlaylistManager";
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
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
     * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset,
     * so once set, every later LOAD or EXPAND in this instance reports cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist() for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Set the currently loaded and expanded Playlist
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Get the currently loaded and expanded Playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Get the prefix for all local broadcast actions
     * @return the prefix
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app987769.Audio545889.PlaylistManager.";
    }

    /**
     * Constructor
     */
    public Audio545889_PlaylistManager()
    {
        super("Audio545889_PlaylistManager");
    }

    /**
     * Called on service creation
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on service destruction
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING the store is not cancelled, so a save that is under way is
        // not cut off. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null)
            {
                if (store.isLoading() || store.isSaving())
                {
                    store.command = PlaylistStore.LoadCommand.CANCEL;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called each time a new action is intercepted by onStartCommand.
     * Action is interpreted and cancel command handled if appropriate
     * @param intent     the intent
     * @param startId    the start ID
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. Queued intents are handled one
        // at a time on the worker thread, so a CANCEL handled only there would wait behind the job
        // it is meant to stop.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.command = PlaylistStore.LoadCommand.CANCEL;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent still goes to the superclass below. onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Retrieves the requested action and executes it.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty path fails before any store is created. The error broadcast then
                // has no filename extra only when path is null.
                if (path != null && !"".equals(path))
                {
                    playlist = loadPlaylist(path, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                // An expander left over from an earlier EXPAND also counts here. If it was
                // cancelled, this load reports CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so that receivers calling getCurrentPlaylist()
                        // see the new playlist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, path);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else
                {
                    // playlist is unavailable or stale
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            else if (EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static field, so a concurrent setCurrentPlaylist() cannot swap
                // the source partway through expanding.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    final String playlistId = source.id;
                    // resource IDs tell us which string arrays from application resources to use for expanding the collapsed playlist
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building so that onStartCommand and
                            // onDestroy can cancel it.
                            expander = new PlaylistExpander(source.id, source.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.album = source.album;
                                expander.genre = source.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while building takes precedence over a playlist that
                    // was built anyway.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // update service's playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving comes after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action))
            {
                // nothing to do here, this is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist
     * @param filename     the filename
     * @param maxAgeMillisecs the playlist's maximum allowed age
     * @return the playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // A new store for each load. It is kept in the field so a CANCEL or onDestroy can set its
        // command.
        store = new PlaylistStore();
        if (store != null)
        {
            try
            {
                // Load the Playlist from the file
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed())
                {
                    playlist = null;
                    if (store.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // stale. A saved time in the future gives a negative age and also counts as
                    // stale. A max age of 0 or less accepts any age.
                    long age = now - store.timestamp;
                    // If there is a max age and the playlist is not current
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        // playlist is stale
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist only when it is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any store left from loading. onDestroy leaves this one running while the
            // status is SAVING.
            store = new PlaylistStore(playlist);
            if (store == null)
            {
                return;
            }
            try
            {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException. A null filename leaves the broadcast
        // without a filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist status and stores it in the shared preferences, where activities can read it
     * without sending a command to the service.
     * @param status the new playlist status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads this.status.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Saves a shared preference
     * @param name  the name
     * @param status the status
     */
    private void saveStatusPref(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit() writes synchronously, so a getStatus() call right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the playlist status. This allows activities to get the current playlist status
     * without sending a command to the service.
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper within)
    {
        // A missing key gives UNKNOWN. A stored name that no longer matches a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException, so renaming constants breaks
        // values already stored.
        PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
        SharedPreferences   prefs   = within.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Expression of whether the service is expanding the playlist
     * @param within the context
     * @return true if the service is expanding the playlist
     */
    static boolean isExpanding(ContextWrapper within)
    {
        PlaylistStatus status = getStatus(within);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expression of whether the service is loading or expanding
     * @param within the context
     * @return true if the service is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper within)
    {
        PlaylistStatus status = getStatus(within);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expression of whether the service is saving or expanding
     * @param within the context
     * @return true if the service is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper within)
    {
        PlaylistStatus status = getStatus(within);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent with to load a playlist
     * @param within the context
     * @param path the file path
     * @return the intent.
     */
    static Intent createLoadIntent(Context within, String path)
    {
        Intent intent = new Intent(LOAD, null, within, Audio545889_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 disables the staleness check, so a stored playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Called to broadcast completion of playlist saving
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when an error occurs to broadcast the current status as the error code.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the error code, so callers must call setStatus before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
