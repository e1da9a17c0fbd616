/*
 * Runs as an IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. onHandleIntent branches on the
 * action. LOAD reads a file through Playlist.PlaylistStore and checks its age, EXPAND builds a
 * fuller playlist from four string-array resources with Playlist.PlaylistExpander, and SAVE writes
 * the current playlist. The static currentPlaylist carries a playlist from LOAD to a later EXPAND
 * or SAVE, so one of those or setCurrentPlaylist must run first. Every setStatus call also writes
 * the status to shared preferences, where readStatus and the is helpers poll it, and CANCEL is
 * handled at once in onStartCommand.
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

public class Audio545892_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread between steps of a
	 * request.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and other classes can read it via
	 * getCurrentPlaylist; nothing synchronizes the access.
	 */
	private static Playlist currentPlaylist;

	public Audio545892_PlaylistManager() {
		super("Audio545892_PlaylistManager");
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
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// While a save is under way the store is left to finish; otherwise any store still loading
		// or saving is told to stop.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the store and expander while an earlier request is still running; the intent is still
        // queued and ignored in onHandleIntent.
        if (intent != null && CANCEL.equals(intent.getAction())) {
        	cancelled = true;

        	if (playlistStore != null) {
        		playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
        	}
        	
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	
        	stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra means one day, 24*60*60*1000 = 86,400,000 ms; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = this.loadPlaylist(filename, maxAge);
				
				// Cancellation is checked first, so a load cancelled after it had produced a
				// playlist still reports CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers can fetch it
						// with getCurrentPlaylist; the status stays FRESH from loadPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}					
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING here.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
			} else if (EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the playlist left by a prior LOAD, EXPAND or setCurrentPlaylist call.
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String id = playlist.id;
				
				// The caller must supply all four array ids; the default 0 names no resource.
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME);
				
				// A null filename passes this test, so the save still runs and savePlaylist then
				// reports ERROR_SAVING.
				final boolean save = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// A new expander replaces the field so CANCEL and onDestroy act on the one
						// now running; the source playlist's metadata is copied onto it.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							final String[] allFiles = res.getStringArray(filesResId);
							final String[] allTitles = res.getStringArray(titlesResId);
							final String[] allDescriptions = res.getStringArray(descriptionsResId);
							final String[] allTrackTypes = res.getStringArray(trackTypesResId);
							
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.album = playlist.album;
							playlistExpander.genre = playlist.genre;
								
							// The four arrays go to expand together, and build returns the
							// finished Playlist.
							expandedPlaylist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes)
																							.build();														
						
						}
					}
				}
				
				// Checked again after expanding, because a CANCEL can arrive while expand runs.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// IMPORTANT!!!  Do this BEFORE anybody gets woken up with the Broadcast...
					AudioService.onPlaylistExpanded(expandedPlaylist);
				
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs on this same worker thread after the broadcast, moving the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				// If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				this.savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is found, readable and fresh; otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the store
	 * was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {

        playlistStore = new Playlist.PlaylistStore();

		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long start = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// Example: timestamp 10:00 and start 10:30 give 1,800,000 ms, fresh under the
					// one-day default; a timestamp later than start gives a negative age, which
					// counts as stale, and a maxAge of 0 or less skips the test.
					final long age = start - playlistStore.timestamp;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is set and the loaded
                        // broadcast goes out.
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
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise the outcome
	 * is SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The store field is replaced by one wrapping this playlist, so a CANCEL during the save
		// reaches it.
		playlistStore = new Playlist.PlaylistStore(playlist);
		
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Keeps the in-memory copy for broadcasts and the preference copy for readStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.writeStatusPreference("STATUS", status);
	}
	
	private void writeStatusPreference(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545892.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a component that reads the status after the
				// broadcast that follows sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app987769.Audio545892.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last request this service handled even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, so the stored file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio545892_PlaylistManager.LOAD, null, context, Audio545892_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * The current status name is always sent, while filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Prefix for all actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts are built on this prefix; the extra keys below use a separate
		// one.
		return "com.mivorio.dev614087.app987769.Audio545892.PlaylistManager.";
	}
	
	public static final String LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * No background implementation currently - intent is discarded.
	 */
	public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String SAVE = getActionPrefix() + "action.SAVE";
	
	public static final String FILENAME = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String STATUS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * True (Boolean) if expanding playlist should be saved if successful.  Depending on usage, filename needed too.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
