/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isExpanding, isLoading and isBusy helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * successful load or expand also replaces the static currentPlaylist, which expand and save then
 * read as their input. playlistLoader and playlistExpander hold the work in progress so that
 * cancel and onDestroy can stop it.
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

public class Audio545890_PlaylistManager
        extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; it is the base for expand and the input for save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last value passed to setStatus; onDestroy reads it, and error and not-loaded broadcasts copy
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * playlistLoader serves both loads and saves and is replaced on each call. These fields are
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * sets and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and checked by the load and expand paths after their work returns.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app987769.PlaylistManager.";
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app987769.Audio545890.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file where setStatus stores the status under the key STATUS.
     */
    private static final String PLAYLIST_MANAGER_STATUS_STORE =
            "com.mivorio.dev614087.app987769.Audio545890.PlaylistManager";

    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public Audio545890_PlaylistManager()
    {
        super("Audio545890_PlaylistManager");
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
        // Created before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When status is SAVING, a save in progress is left to finish; otherwise an active load or
        // save is told to cancel.
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            if (playlistLoader.isLoading() || playlistLoader.isSaving())
                playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
        }
        // A pending or running expansion is cancelled so it does not go on after the service ends.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // an earlier intent still has running on the worker thread.
        if (intent != null)
        {
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // cancellation of any remaining work.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // Defaults to 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the extra is absent;
            // a value of 0 or less turns off the age check in loadPlaylist.
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
            // A missing or empty filename fails at once with ERROR_LOADING, and no load is
            // attempted.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes priority over any result, so even a playlist that loaded is
            // dropped and reported as CANCELLED_LOADING. The expander checked here is whatever an
            // earlier expand left on this service instance.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null)
            {
                // broadcastPlaylistLoaded makes the playlist current. A null result from a stale,
                // missing or failed load goes out as not-loaded, carrying the status that
                // loadPlaylist set.
                broadcastPlaylistLoaded(filename, playlist);
            } else broadcastNotLoaded(filename);
        } else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local so the whole expansion works from one base even if
            // currentPlaylist changes meanwhile.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else
            {
                // Kept for the error broadcasts that follow the expansion.
                final String basePlaylistId = basePlaylist.id;
                // Each resource id defaults to 0 when its extra is missing. The four arrays read
                // from these ids are passed to expand together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saving after expansion needs the flag and a filename that is not empty. A null
                // filename still passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null)
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // Each request gets a new expander seeded with the base's id and name, and
                        // below with its album, image URL, author and genre. The built playlist
                        // keeps that metadata while its entries come from the arrays passed to
                        // expand.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.name);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.album = basePlaylist.album;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.genre = basePlaylist.genre;
                            playlist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is checked first, so in that case even a
                // built playlist is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. broadcastPlaylistExpanded then
                    // makes it current, and it is saved.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (save) savePlaylist(playlist, filename);
                } else
                {
                    // Reached when resources were unavailable or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            // Saves whatever currentPlaylist holds at this moment, so a load or expand must have
            // made one current first; otherwise savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and passed the age check.
     * Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A load that was cancelled but did not fail keeps status LOADING here.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Cancelled or failed to load; the caller records a cancel
                    if (playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else
                {
                    // Example: with maxAge 86,400,000 and a stored timestamp 90,000,000 ms before
                    // now, age is 90,000,000, which exceeds maxAge, so the result is STALE and
                    // null is returned. A timestamp ahead of now gives a negative age, which is
                    // also treated as stale.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // Fresh
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException and must be caught first. A
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before storage is touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // The store wrapping this playlist replaces playlistLoader, so cancel and onDestroy
            // can reach the save in progress.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) return;
            try
            {
                playlistLoader.save(this, filename);
                // SAVED and the saved broadcast follow only a save that returned without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPreference("STATUS", newStatus);
    }

    private void saveStatusPreference(String preferenceName, PlaylistStatus status)
    {
        final SharedPreferences settings =
                getSharedPreferences(PLAYLIST_MANAGER_STATUS_STORE, Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Persist the status so it can be read back with readStatus.
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(preferenceName, status.name());
                // commit writes before returning, so a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper owner)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                owner.getSharedPreferences(PLAYLIST_MANAGER_STATUS_STORE, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(settings
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper owner)
    {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper owner)
    {
        PlaylistStatus status = readStatus(owner);
        // EXPANDING counts as loading as well as busy, so a caller polling either helper sees an
        // expansion in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper owner)
    {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio545890_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started from this intent never
        // ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale, missing or failed load apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so any receiver that calls getCurrentPlaylist
            // sees the new playlist; only its id travels in the intent.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always present. Filename and playlist id are added only when known,
        // so receivers must allow either to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

}
