/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the working playlist in a static field and reports each outcome as a local broadcast. LOAD
 * reads a stored playlist and accepts it only within a maximum age, EXPAND builds a fuller
 * playlist from the current one plus four string-array resources and can chain into a save, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static helpers. Cancellation arrives on the main thread through onStartCommand and reaches
 * the running loader or expander through volatile fields. EXPAND and SAVE act on whatever playlist
 * an earlier LOAD or setCurrentPlaylist left.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * outcome through local broadcasts.
 */
public class Audio545886_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Created per EXPAND request; kept in a field so a cancel on the main thread can stop a
     * running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name, so
     * it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread; once true, later LOAD and EXPAND requests
     * handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";

    private static final String STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ACTION_ string starts with this prefix, while the EXTRA_ keys
     * use a shorter one.
     */
    private static final String PLAYLIST_MANAGER_URI = "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_URI + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_URI + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_URI + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_URI + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    private static final String BROADCAST_ACTION_ERROR = PLAYLIST_MANAGER_URI + "broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Lets receivers match all broadcast actions of this service by prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_URI;
    }

    public Audio545886_PlaylistManager() {
        super("Audio545886_PlaylistManager");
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
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load in progress is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs requests one at a time, so a
        // CANCEL queued behind a long load or expansion would arrive too late; the intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day; createLoadIntent always sends 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The result is only broadcast when neither the service flag nor the loader or
                    // expander reports a cancel; otherwise, for example after a cancelled load,
                    // CANCELLED_LOADING is broadcast as an error.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the playlist before the broadcast means receivers that
                                // react to PLAYLIST_LOADED already find it through
                                // getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never touches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id defaults to 0 when the extra is missing and is passed unchanged to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes saveFile true when the flag is set; savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this request ran stops it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // expand the current playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                // The four arrays are handed to the expander together with the
                                // author, image URL, album and genre copied from the current
                                // playlist; build() yields the new playlist that replaces the
                                // current one.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // If the expander was never created, for example because getResources returned
                    // null, expandedPlaylist stays null and the result is ERROR_EXPANDING rather
                    // than a cancel.
                    if (!(expander != null && expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            // The order is status, audio service notification, current playlist,
                            // broadcast, then the optional save, so a save failure still follows a
                            // completed EXPANDED broadcast and sends its own SAVED or error
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is told about the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveFile) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so playlistId stays
                    // null and the error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load or expand stored; a null playlist or empty
                // filename ends as ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this is done in onStartCommand so that it will happen on the main thread
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and its age is within the limit; every
     * other outcome returns null and leaves its reason in status, except a cancelled load, which
     * leaves status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves playlist null; the caller records a cancel.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, fresh
                    // under the one-day default; a timestamp later than now gives a negative age
                    // and is treated as STALE; a limit of 0 or less accepts any age.
                    if (maxAgePlaylist > 0L && (age < 0L || age > maxAgePlaylist)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is a subclass; a missing
                // file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets SAVING before writing, which also stops onDestroy from cancelling the new loader, then
     * ends in SAVED or ERROR_SAVING with the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = true;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a store wrapping the playlist, so any earlier load
            // store is no longer reachable for cancellation.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    saved = true;
                } catch (final IOException ex) {
                    saved = false;
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            saved = false;
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status first, then persists it so the static readers in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus newStatus) {
        // The preference file name must match the one in readStatus, or readers would always see
        // UNKNOWN.
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is on disk before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status; otherwise valueOf turns the stored
     * name, written by storeStatus with name(), back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component holding a
     * context, even while the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an {@link Intent} that starts the service and loads the playlist
     * stored in the given file, whatever its age.
     *
     * @param context  {@link Context}
     * @param filename {@link String}
     * @return {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545886_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a generic error carrying the current status name; the filename and playlist id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
