/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. onHandleIntent dispatches on the intent action to loadPlaylist, the
 * expand branch or savePlaylist, and each of these records progress with setStatus before it
 * broadcasts a result. Status is kept both in a volatile field and in private SharedPreferences,
 * so the static getStatus helpers can read it from any component through a context. The playlist
 * from the last successful load or expand is held in a static field shared by the whole process,
 * and both expanding and saving start from it.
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

public class Audio545891_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev614087.app987769.Audio545891.PlaylistManager";
    public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app987769.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by onHandleIntent on the worker thread and read by onDestroy and
	 * onStartCommand on the main thread, hence volatile; each holds the most recent expander or
	 * store, and each request replaces it.
	 */
	private volatile Playlist.PlaylistExpander buildPlaylist;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL intent; onHandleIntent checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with other classes through the
     * package-level getter and setter.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
        
    public Audio545891_PlaylistManager()
    {
        super("Audio545891_PlaylistManager");
    }

   	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING, a store that is still writing is left running, so destroying the
		// service does not cut a save short; otherwise a store that is still loading or saving is
		// told to cancel.
		if(status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())){
			playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
		}
		
		if(buildPlaylist != null
				&& (buildPlaylist.isPending() || buildPlaylist.isRunning())){
			buildPlaylist.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, on the main thread as the intent arrives, rather than
		// waiting in the IntentService queue behind the work it is meant to stop; the intent is
		// still passed to super, so onHandleIntent later receives it and does nothing.
		if(intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(playlistStore != null)
				playlistStore.command = Playlist.PlaylistStore.LoadCommand.CANCEL;
			if(buildPlaylist != null)
				buildPlaylist.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours; a value of 0 or
                // less turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                
				// An empty or missing filename ends the request with ERROR_LOADING; setStatus must
				// come first because broadcastError sends the current status.
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
					return;
				}
					
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

				// loadPlaylist returns null on cancellation without moving status off LOADING, so
				// cancellation is detected here from the flag and the store and reported as
				// CANCELLED_LOADING before the null check.
				if(cancelled
						|| playlistStore != null && playlistStore.isCancelled()
						|| buildPlaylist != null && buildPlaylist.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
					return;
				}

				if(newPlaylist == null){
			        // tell any listeners that the playlist could not be loaded
			        Intent broadcast = new Intent();
			        broadcast.setAction(PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // EXTRA_STATUS carries the reason that loadPlaylist recorded, such as
			        // NOT_FOUND, STALE or ERROR_LOADING.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				// tell any listeners that we have a fresh playlist
				if(newPlaylist != null){
			        Intent broadcast = new Intent();
			        broadcast.setAction(PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast goes out, so a receiver
					// that calls getCurrentPlaylist sees the new playlist.
					Audio545891_PlaylistManager.currentPlaylist = newPlaylist;
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			        broadcastManager.sendBroadcast(broadcast);
				}
            }
            else
            if (ACTION_EXPAND.equals(action)){
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the in-memory playlist, so a load or an earlier expand must
            	// have succeeded first; otherwise ERROR_EXPANDING is broadcast with neither
            	// filename nor id.
            	Playlist oldPlaylist = getCurrentPlaylist();
            	if(oldPlaylist == null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	final String playlistId = oldPlaylist.id;
                // All four extras must name string-array resources; a missing extra gives 0, and
                // getStringArray is called with whatever id arrives.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving afterwards needs the flag and a filename that is not empty; a null
            	// filename passes this test, so with the flag true saveAfter is true and
            	// savePlaylist later reports ERROR_SAVING after the expanded broadcast.
            	final boolean saveAfter = !"".equals(filename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist newPlaylist = null;
        		if(cancelled){
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylist.id);
            		return;
        		}
        		else{
        			final Resources resources = getResources();
        			if(resources != null){
            			buildPlaylist = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
        		        if(buildPlaylist != null){
        		    		final String[] files = resources.getStringArray(filesId);
        		    		final String[] titles = resources.getStringArray(titlesId);
        		    		final String[] descriptions = resources.getStringArray(descriptionsId);
        		    		final String[] trackTypes = resources.getStringArray(trackTypesId);
        		    		// The repeat and shuffle modes and the feed defaults are copied so
        		    		// that expanding does not reset them.
        		    		buildPlaylist.author = oldPlaylist.author;
        		    		buildPlaylist.repeatMode = oldPlaylist.repeatMode;
        		    		buildPlaylist.shuffleMode = oldPlaylist.shuffleMode;
        		    		buildPlaylist.genre = oldPlaylist.genre;
		    				newPlaylist = buildPlaylist.
									expand(files, titles, descriptions, trackTypes).
									build();
        		        }
        			}
        		}
        		
        		// Cancellation through onStartCommand or onDestroy is checked before the null
        		// result, so a cancelled expand is reported as CANCELLED_EXPANDING whatever expand
        		// returned.
        		if(buildPlaylist != null && buildPlaylist.isCancelled()){
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
        			return;
        		}
        		
    			if(newPlaylist == null){
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, playlistId);
    				return;
    			}
    			
           		setStatus(PlaylistStatus.EXPANDED);
        		// This receives the new playlist and runs before currentPlaylist is replaced.
        		AudioService.onPlaylistExpanded(newPlaylist);
        		
                // tell any listeners that the playlist has been expanded
    			if(newPlaylist != null){
			        Intent broadcast = new Intent();
			        broadcast.setAction(Audio545891_PlaylistManager.PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// As in the load branch, currentPlaylist is set just before the broadcast is
					// sent.
					Audio545891_PlaylistManager.currentPlaylist = newPlaylist;
			        broadcast.putExtra(Audio545891_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
			        broadcastManager.sendBroadcast(broadcast);
    			}

				// Saving comes after the expanded broadcast, so listeners receive
				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
				if(saveAfter){
					savePlaylist(newPlaylist, filename);
				}
            }
            else
            if (ACTION_SAVE.equals(action)){
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the current in-memory playlist; if no load or expand has set one,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            }
            else
            if(ACTION_CANCEL.equals(action)){
            	// cancelling is handled in onStartCommand
            }
            else{
            	// Unknown actions are ignored, with no broadcast and no status change.
            	return;
            }
        }
    }

	/**
	 * Returns a playlist only when the store loaded without cancellation or failure and its
	 * timestamp is within maxAgeMilliSecs; every other path returns null, with status giving the
	 * reason, except cancellation, which leaves status unchanged. Example: with maxAgeMilliSecs at
	 * 86400000 and a timestamp 25 hours old, age is 90000000, which is over the limit, so status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		// now read the file
		playlistStore = new Playlist.PlaylistStore();
		if(playlistStore != null){
			try {
				boolean bigError = false;
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if(playlistStore.isCancelled()){
					bigError = true;
				}
				else
    			if(playlistStore.hasFailed()){
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				bigError = true;
    			}
				
				if(!bigError){
	    			// A negative age means the stored timestamp is later than now; it is treated
	    			// as stale, the same as an over-age one.
	    			long age = currentTime - playlistStore.timestamp;
					// check the age
	    			if(maxAgeMilliSecs > 0){
		    			if(age < 0 || age > maxAgeMilliSecs){
		    				setStatus(PlaylistStatus.STALE);
		    				bigError = true;
		    			}
	    			}
				}
				
				if(!bigError){
            		newPlaylist = playlistStore.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
            		// AudioService is notified here, before onHandleIntent checks for cancellation
            		// or sets currentPlaylist.
            		AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}

	/**
	 * saveError starts true so that every path other than a successful save ends in ERROR_SAVING
	 * and an error broadcast, for example an empty filename or an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveError = true;
		
		if(playlist != null
				&& filename != null
				&& !"".equals(filename)){
    		setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistStore(playlist);
			if(playlistStore == null)
				return;
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saveError = false;
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(saveError){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to SharedPreferences, so getStatus in another
	 * component sees it even after this instance is destroyed.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor spEditor = sp.edit();
			if(spEditor != null){
				spEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is updated before the worker
				// thread moves on to broadcasting.
				spEditor.commit();
			}
		}
	}

	/**
	 * Reads the status written by saveStatus and returns UNKNOWN when nothing has been stored yet;
	 * valueOf relies on the stored text being an enum name, as saveStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")){
			status = PlaylistStatus.valueOf(sp.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers compare one stored value, so they reflect only the latest status; after
	 * EXPANDED, for example, each returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends the current status field, so callers set the status first; filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The max age is set to 0, which turns off the staleness check, so a stored playlist of any
	 * age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio545891_PlaylistManager.ACTION_LOAD,
				null, context,
				Audio545891_PlaylistManager.class);
		intent.putExtra(Audio545891_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio545891_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Gives callers the prefix shared by every action and broadcast name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
