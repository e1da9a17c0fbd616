/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a status name, file name or playlist id.
 * A load reads a stored playlist, rejects it as stale when it is older than a maximum age, and on
 * success makes it the shared current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, replaces the current playlist and
 * can then save it. Each status change is kept in a field for the broadcasts and also written to
 * SharedPreferences, so the static helpers can answer "is it loading, expanding or saving" without
 * the service. A cancel request is caught on the main thread in onStartCommand, ahead of the
 * queue, and reaches the worker through volatile flags.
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

public class Audio545887_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app987769.Audio545887.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREF_NAME = "com.mivorio.dev614087.app987769.Audio545887.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written only through setStatus; broadcastError reads this field, so the status has to be set
	 * before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a cancel request and read on the worker thread. Nothing in this
	 * class clears it, so any later LOAD or EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever store was created last, by a load or by a save, so a cancel or onDestroy can
	 * reach the operation in flight.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance and outlives this service while the process lives;
	 * EXPAND and SAVE work on whatever a LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio545887_PlaylistManager() {
		super("Audio545887_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is told to cancel. The
		// expander below is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
			}
		}
		if (playlistExpander != null 
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// takes effect at once instead of waiting behind the running request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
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
				// Default maximum age is 24 hours, that is 86,400,000 ms; createLoadIntent passes
				// 0 instead, which turns off the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// A cancelled load returns null without a status change, so it is recognised here
				// by the flags and not by the status left behind.
				if (cancelled 
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell these apart by
				// EXTRA_STATUS.
				if (loadedPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local so that the checks, the expander and the error broadcasts all
				// use the same playlist, even if currentPlaylist changes meanwhile.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String initialPlaylistId = initialPlaylist.id;
				Playlist expandedPlaylist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test and is then
				// rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else {
					final Resources resources = this.getResources(); 
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if (playlistExpander != null) {
							String[] urls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander copies album, author, image and genre from the current
							// playlist, so the expanded playlist keeps its metadata and gets
							// tracks from the four resource arrays.
							playlistExpander.album = initialPlaylist.album; 
							playlistExpander.author = initialPlaylist.author; 
							playlistExpander.imageUrl = initialPlaylist.imageUrl; 
							playlistExpander.genre = initialPlaylist.genre; 
							expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at the moment, which may be null;
				// savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//stop by sending intent, normally this is ignored because the
				//normal course of action is to call stopSelf directly to stop
				//the service immediately after a cancel request
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. On failure, staleness or a missing
	 * file it returns null after setting the matching status; a cancelled load returns null and
	 * leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistStore();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time the load itself takes is not
				// counted in the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || 
					playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long age = now - playlistLoader.timestamp;
				// A stamp in the future gives a negative age and counts as stale too. Example:
				// maxAge 86,400,000 and a stamp 90,000,000 ms old give an age above maxAge, so the
				// result is STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The listener is called only for a fresh playlist, before the loaded broadcast is
				// sent from onHandleIntent.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING. An IOException also falls through to ERROR_SAVING, because only a successful
	 * save returns early.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so while the save runs a cancel or onDestroy sees this
			// store and not the one from an earlier load.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The literal key is the same as PREF_STATUS, the key readStatus uses, so both read and
		// write the same entry.
		writeStatus("STATUS", status);
	}

	private void writeStatus(String field, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(field, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing has been stored. Enum.valueOf throws for a name that is not a
	 * PlaylistStatus constant, and only writeStatus stores values, always from name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the stored status rather than the field, so they work from any component
	 * in the app, even when no instance of the service exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes the load accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545887_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The status sent is the current value of the field, so callers set it first. Filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
