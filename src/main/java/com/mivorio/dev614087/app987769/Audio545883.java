/*
 * Shows a list of audio tracks with transport controls and drives playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The track list is
 * built straight from resource arrays, or, when the list is expandable, from
 * Audio545883_PlaylistManager through load, expand and save intents whose results come back as
 * local broadcasts. AudioServiceReceiver keeps the seek bar, time labels, title and play/pause
 * buttons in step with the service, and a binding to AudioCacheService lets SyncCacheTask
 * reconcile each track's cache flag and status in the background. The context menu can set a track
 * as a ringtone, notification or alarm sound after write-settings and storage permission steps,
 * share it, or open a track info dialog filled by an asynchronous metadata task. Bindings and
 * receivers are made in onStart and released in onStop, so paths that use a service check it for
 * null first.
 */
package com.mivorio.dev614087.app987769;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both of PlaylistAdapter's listeners;
 * updateAdapter passes this instance three times when it creates the adapter.
 */
public class Audio545883 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppInfo, and both share paths
	 * use it to name the app when no track text can be built.
	 */
	int appNameResId = -1;

	/**
	 * Stays unset until onToolbarSwatchReady receives a colour other than -1, which it then paints
	 * behind the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * The pair carries a context-menu choice (1 ringtone, 2 notification, 3 alarm) and its track
	 * position across the write-settings dialog, the system settings screen and the storage
	 * permission request. -1 means nothing is pending, and each outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Mirrors the text last given to setTrackTitle. It is saved across recreation and compared
	 * with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
	 * still point at the last service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created on each cache binding and cancelled in onStop, so at most one sync runs while the
	 * screen is started.
	 */
	private SyncCacheTask syncCacheTask;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * applyColors replaces both values in onCreate and again when the toolbar swatch is ready.
	 * activeColor tints the buttons and texts; inactiveColor tints the shuffle and repeat
	 * indicators while they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound between connect and
	 * disconnect. Together they stop onStart from binding twice and tell onStop whether an unbind
	 * is owed, even for a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context-menu entries and the options-menu share item; the menus add or
	 * remove those entries by them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only after onCreateOptionsMenu keeps the refresh item. A spinner requested before
	 * that sets startProgressWhenReady, which the menu code applies once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Track info state: showingTrackInfo is true while dialog 2 is up, the trackInfo strings feed
	 * onPrepareDialog, and all of them survive recreation through onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata dialog 3 is fetching. It is saved as a Parcelable, so a recreated
	 * screen can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	volatile String lastHtml;

	/**
	 * True when the track list comes from the playlist manager rather than straight from the
	 * resource arrays. It decides whether onStop saves the list and whether onRestart reloads or
	 * expands it.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	/**
	 * Set when the instance is retained across a configuration change and cleared on the next
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The playlist shown in the list. It may or may not be the playlist the service is playing;
	 * isCurrentPlaylistPlaying compares the two.
	 */
	private Playlist currentPlaylist;

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private StatusCallbacks statusCallbacks;
	/**
	 * Toggled on each blink tick. Because it starts false, the first tick hides the current time
	 * and the second shows it again.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it, such as the track info ones, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started while
	 * the service is paused on this playlist, and stopTimeBlink stops it and leaves the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (Audio545883.this.blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				Audio545883.this.blinkOn = !Audio545883.this.blinkOn;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so a
	 * pause or stop ends the loop. refreshPlaybackUi starts it. A position of -1 means none is
	 * known, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Track index from the launching intent; -1 means nothing is waiting to auto-play.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Runs when the bind from onStart or playTrack completes. It refreshes the controls, resumes
	 * the paused blink and reconciles the playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a LocalBinder whose serviceRef holds the service instance, so calls go
			// straight to it rather than through intents.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed before the playlists are reconciled, so the title and
			// seek bar reflect the service state as soon as it is known.
			Audio545883.this.refreshPlaybackUi();

			// onStop stopped the blink, so it is resumed here if the service is still paused on
			// this playlist.
			if ((audioService != null) && (Audio545883.this.isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused) && (blinkTimer != null)) {
				blinkTimer.start();
			}
			// If the service already holds a non-empty playlist that is the same as this one, the
			// screen adopts the service's instance, so the list shows the service's current index.
			// If the service holds none or an empty one, this playlist is handed over. A different
			// non-empty playlist in the service is left alone.
			if ((currentPlaylist != null) && (audioService != null))
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				if ((playingPlaylist != null) && (playingPlaylist.size() != 0))
				{
					if (currentPlaylist.isSameAs(playingPlaylist))
					{
						currentPlaylist = playingPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playingPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// Auto-play from the launching intent takes priority over the play-first flag.
				// Both are cleared so a later reconnect does not restart playback. As in
				// updateAdapter, it never interrupts a playing track, nor a paused one of this
				// playlist.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
						playTrack(Audio545883.this.autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending == true) {
					playTrack(0);
					playFirstPending = false;
				}
				
			}
			
			// The indicators are redrawn here because the modes can be read from the service once
			// it is connected.
			Audio545883.this.updateShuffleIndicator(Audio545883.this.getShuffleMode());
			Audio545883.this.updateRepeatIndicator(Audio545883.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Sets the cache file and merges this screen's own cache file into it as soon as it binds,
	 * before any download request reaches it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio545883_cache.dat");
			// The sync task starts only now, because it reads audioCacheService and would find
			// nothing to reconcile before the binding.
			syncCacheTask = new SyncCacheTask();
			syncCacheTask.activity = Audio545883.this;
			syncCacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			statusCallbacks = null;
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio545883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept so onStart can register the three receivers and onStop can unregister the same
		// ones.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545883_activity_title);

		// The inflated root keeps the id from its own layout rather than taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayingButtons toggles them on every state
		// change. The other buttons only need a listener, so they stay local.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The adapter is not created here; updateAdapter creates it once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; a value already set is kept.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// true while the track info dialog is shown or its data is still being fetched
		boolean showingOrGettingTrackInfo = false;
		// Restores the track info dialog, the title and the spinner flags.
		// showingOrGettingTrackInfo becomes true when either the dialog was shown or a fetch was
		// pending, and it later changes the playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingOrGettingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingOrGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Routing the restored title through setTrackTitle puts it on screen before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play index, so a recreated screen does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			// An AutoPlayTrack index is played by whichever of onServiceConnected or updateAdapter
			// first finds both the service and the playlist ready, once per launch.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;

		// Three cases: the manager is already loading or expanding, so no new request is sent and
		// a spinner only shows for an expansion; the list is not expandable, so it is built from
		// the resource arrays at once; or it is expandable and idle, so a saved copy is requested.
		if (Audio545883_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes this; after recreation the saved value from the
				// bundle is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio545883_track_types, R.array.Audio545883_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio545883_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio545883_track_types, R.array.Audio545883_track_files)))
		{
			Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			playlistBuilder.name = "Audio545883/playlist_0";
			Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio545883_track_files, R.array.Audio545883_track_titles, R.array.Audio545883_track_descriptions, R.array.Audio545883_track_types);
			resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			resourceBuilder.shuffleMode = getShuffleMode();
			resourceBuilder.repeatMode = getRepeatMode();
			resourceBuilder.playlistId = getClass().getName();
			currentPlaylist = resourceBuilder.build();

			updateAdapter();
		} else {
			needRefreshAction = playlistExpandable;
			// A normal load accepts a saved playlist up to 86,400,000 ms (24 hours) old. While the
			// track info dialog is shown or its data is being fetched, a max age of 0 is passed
			// instead.
			loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
		}

		// The hardware volume keys change media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 makes applyColors take the active colour from the toolbar theme; onToolbarSwatchReady
		// may replace it later.
		applyColors(-1);
	}



	/**
	 * A swatch of -1 leaves the controls' background unchanged, but the button colours are always
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarButtonColor)
	{
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors(actionBarButtonColor);
	}

	/**
	 * With -1 the active colour is the primary colour of the toolbar theme, if that attribute
	 * resolves; any other value is used as it is. The inactive colour starts equal to the active
	 * one and is derived from the theme when it can be.
	 */
	private void applyColors(int actionBarButtonColor) {
		if (actionBarButtonColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
			}
		} else {
			activeColor = actionBarButtonColor;
		}
		
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeResId), activeColor);
		}
		
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first is still connecting.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev614087.app987769.audio.action.START", null, this, AudioService.class);

			// The player type passed to the service is 0.
			intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download outlives this screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app987769.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			// noinspection ConstantConditions
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			// noinspection ConstantConditions
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			// noinspection ConstantConditions
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Run before the bind completes; with no service known it shows the no-track state, and
		// onServiceConnected refreshes again once connected.
		refreshPlaybackUi();
	}

	/**
	 * Only an expandable list is reloaded here. If the manager's last status is EXPANDED the list
	 * is expanded again; if SAVED, a saved copy up to 24 hours old is loaded. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio545883_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and current track are written on each pause, so restoreListPosition
		// finds them after any kind of return.
		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// A save is skipped while the manager is still saving or expanding, so the two requests do
		// not overlap.
		if (playlistExpandable && !Audio545883_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}

		// The sync task is cancelled before the cache service is unbound; its loop checks
		// isCancelled on each item and stops at the next one.
		if (syncCacheTask != null) {
			syncCacheTask.cancel(true);
			syncCacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The paused blink stops with the screen; onServiceConnected starts it again.
		stopTimeBlink();
		// serviceBinding is checked as well, so a bind that has not yet connected is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle and refreshPlaybackUi look the views up again on the next
		// start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its callback does not reach a destroyed screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while it is shown; otherwise the
		// bundle gets no TrackInfoScrollY and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist with only its name, source, modes and id set. The manager fills
	 * it from the resource arrays named in the extras and saves it to the playlist file
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545883_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio545883/playlist_0";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.playlistId = getClass().getName();

		Audio545883_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545883_track_files);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545883_track_titles);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545883_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545883_track_types);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545883_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter and later calls swap its playlist in place. The saved
	 * scroll position is then reapplied.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio545883));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		
		// A pending auto-play starts only when the service is stopped, or paused on another
		// playlist. For example, with autoPlayIndex 2 and the service paused on this same
		// playlist, nothing plays, yet the index is still cleared so it is not tried again.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean wasPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
				playFirstPending = false;
			} else if (playFirstPending == true) {
				boolean wasPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
					playTrack(0);
				playFirstPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is set on the playlist first so the list marks the new track. Nothing starts if
	 * the adapter has no item at that position. The playlist is then handed to the service and a
	 * play intent with TRACK_INDEX is sent through startService, so playback does not depend on
	 * the binding.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			// If the service is known but not bound, the same play intent is used to bind again;
			// otherwise the controls are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * A named preference file holding the shuffle and repeat modes. It is separate from the
	 * activity's own preferences, which hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614087.app987769.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The mode goes to the service, then the playlist, then the indicator, then the stored
	 * preference. commit writes synchronously, so getRepeatMode reads the new value straight away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showMessage(msg);
		}
	}
	
	/**
	 * The displayed playlist is shuffled first. The service's playlist is shuffled only if its
	 * order now differs, so when both refer to the same playlist it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (!playingPlaylist.hasSameOrder(currentPlaylist)) {
						playingPlaylist.shuffle();
					}
				} else {
					playingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showMessage(msg);
		}
	}
	
	/**
	 * getStoredRepeatMode supplies OFF when nothing is stored, so the fallbacks to the playlist
	 * and the service run only if getPrefs returns null. A stored name that matches no RepeatMode
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, decides unless
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(storedString);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(storedString);
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the first fully visible item saved by saveListPosition, or to the top when none
	 * is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no item is fully visible, for example an empty list, and 0 is stored in its
			// place.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// The player state and current track are written only when a playlist exists;
					// the list index is written either way.
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playerState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only for an
	 * expandable list, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				
				MenuItem selectedMenuItem = shuffleSubmenu.findItem(id);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem selectedMenuItem = repeatSubmenu.findItem(id);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			
			// The go-to-current-track entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio545883.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.refresh:
				// The scroll position is saved before the list is replaced by the expansion.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			
			// The repeat entries act only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.share:
				String shareMessage = "";
				// Share text comes from the service's track when it has one: "listening to" the
				// track name, skipping the no_track placeholder, followed by the item's uri when
				// it shows one. Otherwise the playlist's current item is used, and with neither,
				// the app name.
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackName = audioService.getTrackName();
					if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
						shareMessage = getString(R.string.listening_to, new Object[] { trackName });
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.showsUri())) {
						if (shareMessage.length() > 0) {
							shareMessage = shareMessage + " ";
						}
						shareMessage = shareMessage + currentItem.uri;
					}
				} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
					shareMessage = buildListeningText(currentPlaylist.getCurrentItem());
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareMessage);
				startActivity(intent);

				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if ((audioService != null)) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Compares playlists only, so it is also true while the service is paused or stopped on this
	 * playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the track position;
	 * onContextItemSelected decodes both. Invalid positions get no menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((currentPlaylist == null) || (!currentPlaylist.isValidIndex(position))) {
			return;
		}

		AudioItem audioItem = null;
		audioItem = currentPlaylist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group 6 opens the track info dialog.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Ringtone is offered unless the device reports PHONE_TYPE_NONE. A missing
			// TelephonyManager counts as having a phone.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)   {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position, so -1 marks an entry that does not belong to a track.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// WRITE_SETTINGS is checked first; only once it is granted does the flow go on
					// to the storage permission in setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (contextShareEnabled) {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String shareMessage = buildListeningText(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareMessage);
						} else {
							Toast.makeText(Audio545883.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio545883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem == null) {
						break;
					}
					// onPrepareDialog for dialog 3 reads this item and starts the matching
					// metadata task.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
				break;
			}
			// Local files and live streams are not downloaded, but the entry still counts as
			// handled. For a remote file, a PLAY intent for the track, wrapped in a PendingIntent,
			// is given to the cache service to fire once the download is done.
			case 11: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if ((!audioItem.isRemote()) || (audioItem.source.isLive())) {
							return true;
						}
						int requestCode = RequestCodes.next();
						PendingIntent autoCacheIntent;
						String label = audioItem.title;
						intent = new Intent("com.mivorio.dev614087.app987769.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_MANAGER_PREFIX", Audio545883_PlaylistManager.getActionPrefix());
						if ((label != null) && (!label.isEmpty())) {
							intent.putExtra("com.mivorio.dev614087.app987769.extra.TITLE", label);
						}

						Intent loadPlaylistIntent = Audio545883_PlaylistManager.createLoadIntent(this, "Audio545883_playlist.json");
						// A PendingIntent for loading the saved playlist travels with the play
						// intent, so the service can bring the playlist back when it acts on it
						// later.
						intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						autoCacheIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoCacheIntent != null) {
							// When the cache service is not bound, the same download is requested
							// with a DOWNLOAD intent carrying the auto-play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, autoCacheIntent);
							} else {
								intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT", autoCacheIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio545883.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads the remote track without auto-play, either through the bound cache service
			// or a DOWNLOAD intent.
			case 12: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if ((!audioItem.isRemote()) || (audioItem.source.isLive())) {
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// A download can be cancelled only through the bound cache service.
				if ((currentPlaylist != null) && (audioCacheService != null)) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Stop acts only when the chosen position is the current track of the playlist the
			// service is playing.
			case 17: {
				if (audioService == null || currentPlaylist == null) {
					break;
				}
				boolean isSameTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
				if (isSameTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Pause follows the same rule as stop.
			case 16: {
				boolean isSameTrack;
				if (audioService == null || currentPlaylist == null) {
					break;
				}
				isSameTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
				if (isSameTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewind resets the stored progress to 0. When the track is the current one in the
			// service, the player also seeks to 0. The list is redrawn whenever something changed.
			case 18: {
				boolean redrawList = false;
				if (audioService == null || currentPlaylist == null) {
					break;
				}
				boolean isSameTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
				if (isSameTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					redrawList = true;
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
					}
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						redrawList = true;
					}
				}
				if (redrawList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// not bound.
			case 19: {
				if ((currentPlaylist != null)) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * With storage permission already granted, the sound is set at once and the pending pair
	 * cleared. If a rationale is due, a dialog explains it first; otherwise permission is
	 * requested straight away, using the type as the request code.
	 */
	private void setSoundWithPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (pendingRingtoneType) {
				case 1:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type (1, 2 or 3), which
							// onRequestPermissionsResult uses to choose the sound type.
							ActivityCompat.requestPermissions(Audio545883.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
															pendingRingtoneType);
							return;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
				
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

			});
			return;
		} else {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
		}
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes. The pending pair is cleared for
	 * every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettings(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app987769"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no runtime check for system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Can be called from a metadata callback, so the work is posted to the main handler. It
	 * removes the progress dialog, fills the fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		resetTrackInfoState();

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio545883.this.removeDialog(3);

					// Compared by reference with LoadResult.empty(), the value passed when no
					// stream data was fetched.
					if ((result != null) && (result != LoadResult.empty())) {
						String lineEnding = System.getProperty("line.separator");

						// A non-empty song title goes under the item title after a blank line; for
						// example "Radio" and "Song A" become "Radio", an empty line, then "Song
						// A".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// An online value of 0 is shown as offline and any other value as online.
						trackInfoShoutcast =
								Audio545883.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
										Audio545883.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + lineEnding +
										Audio545883.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + lineEnding +
										Audio545883.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + lineEnding +
										Audio545883.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// noinspection deprecation
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: no task runs and no request is pending.
	 */
	void resetTrackInfoState() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	/**
	 * True only for a non-null path that differs from lastHtml.
	 */
	private boolean isNewHtml(String path) {
		if (path == null) {
			return false;
		}
		if (!path.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Closing with OK or by cancelling clears showingTrackInfo, so a later save does
				// not reopen the dialog.
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch and drops the pending item,
				// so a late result cannot open dialog 2.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							Audio545883.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}


		return dialog;
	}

	/**
	 * Dialog 2 is filled on each showing. Each section's heading, divider and text are hidden when
	 * its value is null or empty and shown otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// dialog has laid out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. A live stream gets a stream status task when isNewHtml
			// reports a new uri, or the track info straight away otherwise. Other items use an
			// asset task or a remote task.
			final AudioItem itemToCheck = pendingTrackItem;
			if (itemToCheck != null) {
				if (itemToCheck.source.isLive()) {
					if (isNewHtml(itemToCheck.uri)) {
						pendingTrackItem = itemToCheck;

						Audio545883_StreamStatusCallback callback = new Audio545883_StreamStatusCallback(this, itemToCheck);

						metadataTask = new ShoutcastInfoTask(callback);

						((ShoutcastInfoTask) metadataTask).execute(new String[] { itemToCheck.uri });
					} else {
						showTrackInfo(itemToCheck, LoadResult.empty());
					}
				} else {
					pendingTrackItem = itemToCheck;
					Audio545883_TrackInfoCallback callback = new Audio545883_TrackInfoCallback(this, itemToCheck);
					if (itemToCheck.isAsset()) {
						metadataTask = new AssetMetadataTask(callback);
						try {
							String subPath = itemToCheck.uri;
							String trackFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, uri "a.mp3" with folder "audio" opens "audio/a.mp3". A
							// dialog restored before the playlist is back has no folder yet.
							if ((trackFolder != null) && (!"".equals(trackFolder))) {
								subPath = trackFolder + "/" + subPath;
							}
							((AssetMetadataTask) metadataTask).execute(new AssetFileDescriptor[] { getAssets().openFd(subPath) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio545883_BasicTrackInfoRunnable(this, itemToCheck));
							}
						}
					} else {
						metadataTask = new RemoteTrackInfoTask(callback);
						((RemoteTrackInfoTask) metadataTask).execute(new String[] { itemToCheck.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after a restore that carried none, an error
				// runnable is posted instead.
				handler.post(new Audio545883_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the system write-settings screen. If writing is still not
		// allowed the choice is dropped; otherwise the flow goes on to the storage permission
		// step.
		switch (requestCode) {
			case 50:
				if (!canWriteSettings()) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				} else {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
	 * a phone for ringtones. It then hands the item, the playlist folder and the type to
	 * SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = currentPlaylist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if ((audioItem == null) || (audioItem.source.isLive())) {
						Toast.makeText(Audio545883.this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					boolean hasPhoneService = hasPhoneService();
					// Notification and alarm sounds are allowed without telephony; only a ringtone
					// needs it.
					if (hasPhoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(Audio545883.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(Audio545883.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio545883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio545883.this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, as in the context menu.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String typeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private static boolean isExternalStorageMounted() {
		String externalStorage = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorage);
	}

	/**
	 * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The
	 * uri is appended when the item shows one. With no title only the uri is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String shareMessage = "";
		if (audioItem != null) {
			shareMessage = audioItem.title;
			if ((shareMessage != null) && (shareMessage.length() > 0)) {
				boolean hasAlbumArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
				boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
				boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
				if ((hasAlbumArtist) || (hasAlbum) || (hasYear)) {
					shareMessage = shareMessage + " (";
					if (hasAlbumArtist) {
						shareMessage = shareMessage + audioItem.artist;
						if (hasAlbum) {
							shareMessage = shareMessage + ", " + audioItem.album;
							if (hasYear) {
								shareMessage = shareMessage + ", " + audioItem.year;
							}
						} else if (hasYear) {
							shareMessage = shareMessage + ", " + audioItem.year;
						}
					} else if (hasAlbum)   {
						shareMessage = shareMessage + audioItem.album;
						if (hasYear) {
							shareMessage = shareMessage + ", " + audioItem.year;
						}
					} else if (hasYear) {
						shareMessage = shareMessage + audioItem.year;
					}
					shareMessage = shareMessage + ")";
				}
				if (audioItem.showsUri()) {
					shareMessage = (shareMessage.length() > 0 ? shareMessage + " " : shareMessage) + audioItem.uri;
				}
			} else {
				shareMessage = "";
				String audioUrl = audioItem.uri;
				if ((audioUrl != null) && (audioUrl.length() > 0)) {
					shareMessage = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareMessage);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the playlist to the service and asks it to start at the playlist's
			// current index, or 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When this playlist is in the service, the service moves to the previous track;
				// otherwise only the displayed index moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears it. The controls are live only when
	 * the service holds this playlist; otherwise everything is reset to the no-track state and the
	 * blink is stopped.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only if the view is not cached yet,
					// no title is set, or the title is the no_track placeholder, so error text
					// stays visible.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTrackName());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						setTotalTimeText(TimeFormat.format(trackDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek, and only while this
				// playlist is in the service; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				setPlayingButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the spinner in the refresh item when it exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long milliseconds) {
		Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.action.LOAD", null, this,
				Audio545883_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545883_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	private void requestPlaylistSave() {
		Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.action.SAVE", null, this,
				Audio545883_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545883_playlist.json");
		// The playlist is passed through a static setter before the service starts, since the
		// intent carries only the file name.
		Audio545883_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void setPlayingButtons(boolean enable) {
		// Pause shows only while playing this screen's playlist; in every other case play shows.
		final boolean showPause = enable && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				// SHUFFLE keeps the current drawable and only applies the active colour.
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
		
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
		
	}

	/**
	 * One Toast is reused, so quick taps replace its text rather than queue new toasts.
	 */
	private void showMessage(String newMessage) {
		if ((newMessage != null) && (newMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(newMessage);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the current-time label has been looked up, which setCurrentTimeText does
	 * lazily.
	 */
	private void stopTimeBlink() {
		if ((this.blinkTimer != null) && (this.timeCurrent != null))
		{
			this.blinkTimer.stop();

			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the cache service is bound and the named file exists in its cache directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Hands the given playlist to the service, keeping the track position of the playlist it is already playing.
	private void syncServicePlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				// Playlist's static setup runs before the comparisons below.
				Playlist.initStatic();
				// If the service already holds an equal playlist, no index work is needed. If it
				// holds an unrelated one, nothing is handed over. Otherwise the index is kept when
				// the playlist's item matches the service's current item, or looked up in the new
				// list by item and then by uri; an index not found in the list is not applied.
				if (!playingPlaylist.isEqualTo(currentPlaylist)) {
					if (!playingPlaylist.isSameAs(playlist)) {
						return;
					}
					int currentIndex = playingPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.isSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem listItem = audioService.getCurrentItem();
						if (listItem != null) {
							currentIndex = playlist.indexOf(listItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(listItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields through the activity reference.
	 * A cached flag stays only on Wi-Fi with the file present; a DOWNLOADED record becomes cached
	 * or goes back to NONE; QUEUED remote, non-live items are requested again on any network; a
	 * PLAYING or STREAMING status is reset to STOPPED unless it is the current track being played.
	 * The return value says whether anything changed.
	 */
	final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
		Audio545883 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean freeConnection = ConnectivityUtils.isWifiConnected();
				boolean anyConnection = ConnectivityUtils.isNetworkAvailable();

				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the playing
					// one, so no list item matches it.
					AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem listItem = activity.currentPlaylist.getItem(i);
						if (listItem != null) {
							String key = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(playingItem);
							if (activity.audioCacheService.isAvailable(key)) {
								CacheItem record = activity.audioCacheService.getItem(key);
								if (record.cached) {
									if (!(freeConnection && activity.isCachedFileAvailable(record.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (record.status == CacheItem.DownloadStatus.DOWNLOADED) {
									if (freeConnection && activity.isCachedFileAvailable(record.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.NONE);
									}
									changed = true;
								}
								CacheItem.DownloadStatus status = record.status;
								if ((anyConnection) && (status == CacheItem.DownloadStatus.QUEUED)) {
									if ((listItem.isRemote()) && (!listItem.source.isLive())) {
										activity.audioCacheService.requestDownload(listItem.uri);
									}
								} else if (((status == CacheItem.DownloadStatus.PLAYING) || (status == CacheItem.DownloadStatus.STREAMING)) && ((!isPlaylistPlaying) || (!isCurrentItem))) {
									activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service skips
							// it, so no change is recorded.
							if ((isPlaylistPlaying) && (isCurrentItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags and DOWNLOADED records are
					// reconciled; play statuses are left alone.
					int size = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem listItem = activity.currentPlaylist.getItem(i);
						if (listItem != null) {
							String key = listItem.uri;
							if (activity.audioCacheService.isAvailable(key)) {
								CacheItem record = activity.audioCacheService.getItem(key);
								if (record.cached) {
									if (freeConnection && activity.isCachedFileAvailable(record.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(key, false);
								} else {
									if (record.status != CacheItem.DownloadStatus.DOWNLOADED) {
										continue;
									}
									if (freeConnection && activity.isCachedFileAvailable(record.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.DownloadStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and something changed.
			boolean changed = (Boolean) result;
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Replaces the shown playlist with the manager's result while keeping the user's shuffle and
	 * repeat modes over the loaded ones. It hands the playlist to the service, rebuilds the list
	 * and refreshes the controls.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when a service exists and
				// holds no playlist or the old one, so the new list can take over playback.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio545883_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = currentRepeat;
					currentPlaylist.shuffleMode = currentShuffle;
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again so the stored copy carries the current modes.
					requestPlaylistSave();
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused) && (blinkTimer != null)) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the list is built by expanding the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio545883_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = currentRepeat;
					currentPlaylist.shuffleMode = currentShuffle;
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// No save here, since the expand request asked the manager to save after
					// expanding.
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if (!"com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner. An unknown status name makes
				// valueOf throw IllegalArgumentException.
				if ("com.mivorio.dev614087.app987769.Audio545883.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS");
					if (status != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus)
						{
							case ERROR_EXPANDING:
								stopRefreshSpinner();
								break;
							case ERROR_LOADING:
								break;
							case ERROR_SAVING:
								break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (!Audio545883.this.isCurrentPlaylistPlaying()) {
				return;
			}

			boolean changedAdapter = false;
			if ("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.STATE");

				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state)
				{
					// Paused keeps the position shown and starts the blink; Playing refreshes
					// everything and stops it.
					case Paused:
						Audio545883.this.setPlayingButtons(false);
						if (Audio545883.this.blinkTimer != null) {
							Audio545883.this.blinkTimer.start();
						}
						break;

					case Playing:
						Audio545883.this.refreshPlaybackUi();
						Audio545883.this.setPlayingButtons(true);
						Audio545883.this.stopTimeBlink();
						break;

					// Preparing shows the pause button at once, with the new track name and the
					// position reset to 0:00.
					case Preparing:
						if (audioService != null) {
							Audio545883.this.setTrackTitle(audioService.getTrackName());
						}

						Audio545883.this.setPlayingButtons(true);
						Audio545883.this.stopTimeBlink();
						if (Audio545883.this.seekBar != null) {
							Audio545883.this.seekBar.setProgress(0);
						}
						Audio545883.this.setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (Audio545883.this.seekBar == null) {
							Audio545883.this.seekBar = ((SeekBar) Audio545883.this.findViewById(R.id.seekbar));
						}
						if (Audio545883.this.seekBar != null) {
							Audio545883.this.seekBar.setProgress(0);
						}
						Audio545883.this.setCurrentTimeText("0:00");

						Audio545883.this.setPlayingButtons(false);
						Audio545883.this.stopTimeBlink();
						// On stop the title is cleared unless it already reads no_track.
						if ((Audio545883.this.statusText != null) && (!Audio545883.this.statusText.equals(Audio545883.this.getString(R.string.no_track)))) {
							Audio545883.this.setTrackTitle("");
						}
						break;
				}

				changedAdapter = true;
			} else if ("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio545883.this.seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev614087.app987769.extra.SEEK_POSITION", 0);
					Audio545883.this.seekBar.setProgress(newPosition);
					Audio545883.this.setCurrentTimeText(TimeFormat.format(newPosition));
				}
			} else if ("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.NOW_PLAYING_TEXT");
				// Empty text means no track. When the service is stopped and a title is showing,
				// the new text is blanked instead.
				if ((newText == null) || (newText.length() == 0)) {
					newText = Audio545883.this.getString(R.string.no_track);
				} else if ((Audio545883.this.audioService != null) && (Audio545883.this.audioService.getState() == AudioService.State.Stopped) && (Audio545883.this.statusText != null) && (!Audio545883.this.statusText.equals(Audio545883.this.getString(R.string.no_track)))) {
					newText = "";
				}
				Audio545883.this.setTrackTitle(newText);
			} else if ("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614087.app987769.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio545883.this.setTrackTitle(message);
				}
			}

			// Only state changes redraw the list, since they change how the current row is shown.
			if (changedAdapter) {
				RecyclerView.Adapter adapter = Audio545883.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
