/*
 * Drives an audio playlist screen: it obtains a Playlist, shows it through PlaylistAdapter, and
 * turns taps, menu picks and transport buttons into calls or intents for AudioService,
 * AudioCacheService, SetRingtoneService and the playlist manager service. Answers arrive
 * asynchronously through the two ServiceConnections, which fill audioService and cacheService, and
 * through local broadcast receivers that update the seek bar, title, buttons and list. The shared
 * playlist field may be replaced by onCreate, by both playlist broadcasts and by
 * onServiceConnected, and syncServicePlaylist keeps the service's copy aligned. Shuffle and repeat
 * persist in SharedPreferences, and sound actions carry pendingType and pendingIndex across
 * permission screens.
 */
package com.mivorio.dev614087.app987769;

import android.Manifest;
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
 * Playlist screen with transport controls. It binds to AudioService between onStart and onStop and
 * listens to local broadcasts from the audio service, the ringtone service and the playlist
 * manager. The playlist is either built inline from string-array resources or, when feed entries
 * exist, loaded and expanded through Audio545886_PlaylistManager.
 */
public class Audio545886 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the key "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545886_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // onCreate expects audio_main to hold the music_controls stub, the recycler and the
        // contentAdLayout container. The recycler lookup is used without a null check, so that id
        // must be present in this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the broadcast manager must exist before onStart registers receivers,
        // the controls stub must be inflated before the buttons are looked up, and the recycler
        // and layout manager must be in place before refreshPlaylistView or a later broadcast
        // fills the list. State from a saved bundle is read before the playlist decision, because
        // it chooses the maximum age of the load and whether the flags below are recomputed.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545886_activity_title);

        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id that the music_controls layout gives it.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout, which
            // finds the inflated controls only if that layout's root carries the same id.
            stubControls.setInflatedId(ViewStub.NO_ID);
            View view = stubControls.inflate();
            if (view == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons toggles their
        // visibility on every state change; the null checks let that method fill them lazily if
        // this lookup finds nothing.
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
        // Prev, next, shuffle and repeat are only wired here and not cached; all six buttons share
        // onClick(View), which dispatches on the view id.
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }
        ImageButton ibIndShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibIndShuffle != null) {
            ibIndShuffle.setOnClickListener(this);
        }
        ImageButton ibIndRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibIndRepeat != null) {
            ibIndRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so the notifyDataSetChanged calls from the receivers and the cache sync only
        // rebind rows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameResId starts at -1; the check resolves it once per instance, and both share
        // actions pass it to AppInfo.getName when no track text is available.
        if (appNameResId == -1) {
        	appNameResId = AppInfo.getAppNameResId(this);
        }

        // wasShowingTrackInfo is true when the saved state had the info dialog open or held a
        // pending fetch item; it only affects the maximum age passed to loadPlaylist below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_PAGE_VALUE);
            // A non-null pendingItem means the progress dialog 3 was up; onPrepareDialog reads
            // this field to start the fetch again when the managed dialog is restored.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            // statusText is what setTrackTitle last showed; writing it back through setTrackTitle
            // both refills the title view and keeps the field, which updateProgressUi compares
            // with the no_track string.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags come from the bundle so a recreated screen keeps the spinner
            // request, the refresh menu entry and the playlist mode without asking the manager
            // again.
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY_VALUE);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; the value is consumed by refreshPlaylistView() or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumeAutoPlay = false;
        // On a first start, feed entries mean the playlist comes from the playlist manager and
        // the refresh action is shown. Otherwise the playlist is built here from the four string
        // arrays, which are read position by position together.
        if (!Audio545886_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545886_track_types, R.array.Audio545886_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day. With the info dialog open or
                // pending the age is 0 instead; the value travels as MAX_AGE_MILLISECS and the
                // manager applies it. The answer arrives later as a broadcast handled by
                // PlaylistManagerReceiver.
                long maxAge = (wasShowingTrackInfo || showingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // The inline path builds the playlist synchronously from the four arrays, so the
                // list can be shown at once without a manager round trip. The name and playlistId
                // match those set in expandPlaylist, so an inline and an expanded list carry the
                // same identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545886/playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio545886_track_files, R.array.Audio545886_track_titles, R.array.Audio545886_track_descriptions, R.array.Audio545886_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, which read the
                // shared preferences first, so the user's last choice applies to a freshly built
                // list.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding, so no new request is sent here;
            // PlaylistManagerReceiver, registered in onStart, handles its broadcasts. After a
            // recreation the two flags were already restored from the bundle, so they are
            // recomputed only on a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545886_track_types, R.array.Audio545886_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expand that is still in progress.
            if (Audio545886_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Routes the hardware volume keys to STREAM_MUSIC while this screen has focus, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary colour; onToolbarSwatchReady later calls
        // applyColorTheme again with the swatch text colour.
        applyColorTheme(-1);
    }

    /**
     * Sets normalColor and activeColor and paints the controls with them. With -1 the primary
     * colour of the toolbar theme is used; if that attribute resolves to 0, normalColor keeps its
     * previous value. Because -1 is the sentinel, a colour whose int value is -1 always takes the
     * theme path instead of being applied. Play, pause, prev, next and the texts take normalColor;
     * the two indicators take activeColor, which updateShuffleIcon and updateRepeatIcon switch to
     * normalColor when their mode is on.
     */
    private void applyColorTheme(int customColor) {
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            normalColor = customColor;
        }
        // activeColor starts as normalColor and stays so when the theme attribute is missing,
        // making the on and off indicator states look the same in that case.
        activeColor = normalColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in activeColor regardless of mode; the icons are only brought in
        // line with the stored modes by onServiceConnected and the playlist broadcasts.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Called with the toolbar's colours: a swatch other than -1 is stored and painted behind the
     * controls, and the text colour is passed to applyColorTheme, where -1 again falls back to the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            //paint local components according to selected swatch
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs before every visible period and is undone by onStop. Binding and receiver registration
     * are guarded by flags and null fields, so a second onStart without an onStop in between adds
     * nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind in flight, so this check does not bind a second time before
        // onServiceConnected sets serviceBound; onStop unbinds in either state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev614087.app987769.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download outlives this screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null exactly when its receiver is not registered: onStart creates
        // and registers it, onStop unregisters it and clears the field, keeping registrations
        // balanced across repeated start and stop cycles. The receivers are local, so only
        // broadcasts sent through LocalBroadcastManager in this process arrive.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev614087.app987769.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // setAsSound starts SetRingtoneService; these two actions are the ones this screen listens
        // for from it.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED drive the playlist and ERROR
        // carries a status; PLAYLIST_SAVED is in the filter but PlaylistManagerReceiver takes no
        // action on it.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null, because binding completes later, so this
        // shows the idle state; onServiceConnected repeats the call once the service is available.
        updateProgressUi();
    }

    /**
     * Only runs when coming back from onStop. For a feed-based playlist the manager's saved status
     * decides what happens: EXPANDED asks for a fresh expand, SAVED reloads the saved file
     * accepting one day of age, and any other status leaves the list as it is. The ad is refreshed
     * on the same condition.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio545886_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position, player state and current track are written on every pause, so they are on
     * disk before the process can be killed in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when no expand or save is in progress in the manager.
        if (playlistExpandable && !Audio545886_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads playlist, cacheService and audioService from this activity on a worker
        // thread; cancel(true) interrupts it, its loops stop at the next isCancelled check, and
        // onPostExecute does not run for a cancelled task, so no list refresh follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding does not stop the cache service because onStart also started it; cacheService
        // keeps pointing at the last instance until onServiceConnected replaces it on the next
        // start.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The paused blink stops with the screen; onServiceConnected starts it again.
        stopBlink();
        // serviceBinding is included so a bind that has not yet connected is also released.
        // audioService is not cleared here; it keeps the last instance until onDestroy or the next
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next setTrackTitle and
        // updateProgressUi look them up again. With seekBar null the one-second progressUpdater
        // stops at its next run, because it neither updates nor reposts without a seek bar.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The info fetch is cancelled only here, not in onStop, so a fetch outlives leaving the screen
     * but not its destruction. Any state saved for a recreation was written before this point, so
     * clearing pendingItem here does not stop a recreated screen from restarting the fetch.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * BUNDLE_GETTING_TRACK_INFO holds the AudioItem of a pending info fetch, and its mere presence
     * makes onCreate treat the info dialog as open. The string values are the actual Bundle keys;
     * onCreate and onSaveInstanceState must read and write through the same constants.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_PAGE_VALUE = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY_VALUE = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * pendingItem is written only when present, so a restore without it reads null and no fetch
     * restarts. The dialog scroll offset is refreshed from the ScrollView only while the info
     * dialog is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_PAGE_VALUE, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY_VALUE, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Restoring is done in onCreate from the same bundle; this override adds nothing to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set from Playlist.isExpandable over the track type and file arrays in onCreate, or restored
     * from the bundle. When true the list comes from the playlist manager, onRestart reloads or
     * expands it and onStop saves it; when false the inline list built in onCreate is the one
     * used.
     */
    private boolean playlistExpandable;
    /**
     * Asks the playlist manager service to build the list from the four string arrays. The
     * playlist passed to setCurrentPlaylist carries identity and modes but no tracks from
     * addTracks; the intent sets SAVE_AFTER_EXPANDING and uses the same file name as loadPlaylist
     * and savePlaylist. The finished list comes back through the PLAYLIST_EXPANDED broadcast,
     * whose handler reads getCurrentPlaylist and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545886_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545886/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio545886_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545886_track_files);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545886_track_titles);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545886_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545886_track_types);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545886_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records for every track in the playlist with the files on
     * disk and with what AudioService is doing, on a worker thread. As a non-static inner class it
     * reads the activity's playlist, cacheService and audioService fields directly; it is started
     * only from cacheConnection, after cacheService is set, and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio545886 activity;

        /**
         * Returns true if any record was changed, which makes onPostExecute redraw the list. With
         * the audio service bound it also rewrites playing, streaming, paused and stopped states;
         * without it only the file checks of the second loop run.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean networkConnected = ConnectivityUtils.isNetworkAvailable();
                if (audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, isSame is false and
                    // AudioItem.empty() is compared with each item instead of the service's
                    // current track, and the state-setting block at the end of the loop is skipped
                    // for every item.
                    AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The cancel check sits in the loop condition, so a cancelled task stops
                    // between items and returns whatever it changed so far; onPostExecute then
                    // ignores that result.
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrentUri = item.isSameAs(currentItem);
                            // Only URIs the cache service knows are reconciled. A cached entry
                            // whose existence check fails loses its flag; an uncached entry marked
                            // DOWNLOADED becomes flagged when the check passes and NONE when it
                            // does not.
                            if (cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    //check existence of file
                                    boolean exists = wifiConnected && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0&& new File(cacheService.getItemFilePath(uri)).exists();
                                    if (!exists) {
                                        //mark it as not flagged
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        //if the file exists, mark it as flagged, otherwise mark it "None"
                                        boolean exists = wifiConnected && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
                                        if (exists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // A QUEUED download is requested again only with a network
                                // connection and only for remote items whose source is not live.
                                if (networkConnected && status == CacheItem.DownloadStatus.QUEUED){
                                    if (item.isRemote() && !item.source.isLive()) {
                                        cacheService.requestDownload(item.uri);
                                    }
                                } else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) {
                                    if (!isSame || !sameAsCurrentUri) {
                                        //mark it as stopped
                                        cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of this playlist gets the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            // The STOPPED branch above requires the opposite condition, so no item
                            // gets both in one pass.
                            if (isSame && sameAsCurrentUri) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service no item can be matched as current, so only the
                    // cached flag and the DOWNLOADED status are reconciled.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    //check existence of file
                                    boolean exists = wifiConnected && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
                                    if (!exists) {
                                        //mark it as not flagged
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        //if the file exists, mark it as flagged, otherwise mark it "None"
                                        boolean exists = wifiConnected && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
                                        if (exists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = cacheService;
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread. A whole-list notify is used because the task does not track
         * which rows changed; nothing happens if nothing changed, the task was cancelled or the
         * recycler is gone.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()&& changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Puts playlist into the list and then acts on a pending autoplay request. The adapter is
     * created once, with this activity as its click and context menu listener; later calls only
     * swap the playlist. The scroll position stored by savePlaybackState is restored on every
     * call, including after a playlist broadcast.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545886));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // An autoplay request is honoured only while the service is preparing, or paused on a
        // different playlist. For example, with autoPlayTrack 2 and the service paused on another
        // list, track 2 starts; with the service playing, nothing starts, yet autoPlayTrack is
        // still reset to -1, so the request is dropped.
        if (playlist != null && audioService != null) {
            //we have a playlist and an audio service
            if (autoPlayTrack >= 0) {
                //caller indicates a track to play
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeAutoPlay = false;
            } else if (resumeAutoPlay) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                resumeAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as -1, which RecyclerView uses for NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at index through the service. The local current index is set first, even if
     * the adapter lookup below then finds no item and returns. The item comes from the adapter
     * rather than the playlist, so both must hold the same list; refreshPlaylistView and
     * onServiceConnected keep them in step.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        // Without a bound service nothing is sent, so a tap before onServiceConnected only moves
        // the local index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The service gets this playlist with start index 0 and autoplay off before the play
            // intent carries the chosen TRACK_INDEX.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // The play intent doubles as the bind intent. When the service is not bound, the
            // progress UI is brought up to date by onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file, while savePlaybackState and restoreListPosition
     * use getPreferences, a file named after this activity class, so the two sets of keys are kept
     * in separate files.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then stores its
     * name. commit writes synchronously on the main thread, so the stored value is on disk before
     * any toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        updateRepeatIcon(newValue);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, newValue.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local list first and the service's list second; the order matters because the
     * hasSameOrder test below compares the service list with the already shuffled local one. The
     * new mode is stored under PREFS_SHUFFLE_MODE, whose key string is "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = newValue;
                if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                    // When the service's list already holds the local tracks in the same order, for
                    // example because both fields point at the same object after
                    // onServiceConnected, it is not shuffled a second time.
                    if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(newValue);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, newValue.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Used when building, loading and displaying the playlist and when cycling the repeat button,
     * so all of them follow the stored preference rather than one playlist's own value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the shuffle mode to use. As with getRepeatMode(), an unset preference already
     * yields SEQUENTIAL, so the playlist, service and default fallbacks apply only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name; setRepeatMode stores newValue.name(), which always passes. With nothing
     * stored, OFF is returned whenever a preferences object exists.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return ret;
    }

    /**
     * Same rule as getSavedRepeatMode: the stored name must match a ShuffleMode constant, and
     * SEQUENTIAL is used when nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            ret = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return ret;
    }

    /**
     * The index is whatever savePlaybackState stored, or 0. The scroll is applied on every
     * refreshPlaylistView call, so a reloaded or expanded playlist jumps back to the saved first
     * visible row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully on
     * screen, for example when one tall row fills the view; 0 is stored instead. The player state
     * and current index are written only when a playlist exists, so earlier values stay untouched
     * otherwise.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for feed-based playlists; holding it in refreshMenuItem lets
     * startRefreshAnimation replace its view with the progress layout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, by onCreate or expandPlaylist, is
            // started now that the item can show it.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. SEQUENTIAL
     * selects shuffle_mode_off and any other mode shuffle_mode_on; ONE_TRACK selects
     * repeat_mode_single, ALL_TRACKS repeat_mode_all, and OFF or any other value repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; all others, including the two shuffle entries and repeat
     * entries chosen while playlist is null, are also passed to the superclass. In the repeat
     * cases a null playlist means the mode is neither changed nor stored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's track: listening_to formatted with its name,
            // unless that name is the no_track string, followed by a space and the URI when the
            // item shows it. Without a service track it describes the local current item; if the
            // text is still empty, the app name is used.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackName();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The scroll position is saved before the expand so restoreListPosition returns to it
            // when PLAYLIST_EXPANDED refreshes the list.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a local playlist exist and isSameAs matches them; the
     * receivers, the seek bar and the prev and next buttons defer to the service only in that
     * case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The group id selects the action in onContextItemSelected and
     * the item id carries the row position, so each entry is self-contained. The ringtone entry
     * needs both ringtoneEnabled and a phone radio per isPhoneCapable; an invalid position
     * produces an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and reads the row position back from
     * the item id. Unknown groups go to the superclass; every known group returns true, even when
     * its inner checks decide to do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The sound actions first need write-settings access. If it is already granted, the
            // storage permission is checked next; otherwise the system settings screen is opened,
            // and onActivityResult resumes with the same type and position.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Share builds its text with describeTrack, falls back to the app name for an empty
            // text, and reports a missing playlist or row with a toast instead of sending.
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subject = describeTrack(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Showing dialog 3 starts the fetch: onPrepareDialog reads pendingItem and launches
            // the matching task.
            case 6: {
                //Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play: only remote, non-live tracks qualify. A play intent for this
            // track and playlist is wrapped in a PendingIntent and handed to the cache service, so
            // playback can be started by it when the download finishes, without this screen. A
            // second PendingIntent wrapping the manager's load intent for the playlist file rides
            // along as an extra.
            case 11: {
                //Download and Play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null || !trackItem.isRemote() || trackItem.source.isLive()){
                        break;
                    }

                    // With flags 0, getService returns an existing PendingIntent unchanged, old
                    // extras included, when one with equal intent fields and the same request code
                    // is still alive; the extras set here therefore take effect only when the code
                    // from RequestCodes.next() differs from any live one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev614087.app987769.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_MANAGER_PREFIX", Audio545886_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio545886_PlaylistManager.createLoadIntent(this, "Audio545886_playlist.json");
                    playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached,
                    // which starts the service if needed.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                    } else {
                        //audio cache service is not bound
                        Intent cacheIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Download only: the same remote, non-live filter as above, with AUTOPLAY false on the
            // intent path.
            case 12: {
                //Download Only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null || !trackItem.isRemote() || trackItem.source.isLive()) {
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.requestDownload(trackItem.uri);
                    } else {
                        //audio cache service is not bound
                        Intent intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs the bound service; unlike download and delete there is no intent
            // path, so the tap does nothing while the cache service is unbound.
            case 13: {
                //Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the tapped row through playTrack.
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
            case 16: {
                //Pause
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the service plays this playlist and the
                    // position is its current track, so they never touch playback started
                    // elsewhere.
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                //Stop
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                //Reset Playback Progress
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean updateList = false;
                    // The service is rewound only when it is playing this playlist and the
                    // position is its current track. Otherwise only the stored progress is reset,
                    // and only when the cache service is bound.
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null){
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    // The whole list is redrawn so the reset progress record shows.
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service directly or, when unbound, as a DELETE intent
            // that starts it.
            case 19: {
                //Delete Cached File
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                        } else {
                            //audio cache service is not bound
                            Intent intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Carries a ringtone (1), notification (2) or alarm (3) request through the storage
     * permission. The type and row are stored first because the grant arrives later in
     * onRequestPermissionsResult, which reads pendingIndex. The type doubles as the permission
     * request code, which is how that callback tells the three apart.
     */
    private void requestStoragePermission(int newRequest, int position) {
        pendingType = newRequest;
        pendingIndex = position;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirm dialog is shown first; OK requests the
            // permission, while Cancel, back or a touch outside clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio545886.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newRequest);
            }
        } else {
            // Already granted: the sound is set at once and the pending request cleared. A type
            // other than 1 to 3 sets nothing.
            switch (newRequest) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; the cancel
     * listener covers dismissal by back or a touch outside, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults, which
     * Android delivers when the request is interrupted, counts as a denial. The pending fields are
     * cleared in every case, forwarded codes included, so a later grant cannot act on a stale row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user for system write-settings access. On OK the settings screen opens for this
     * package with request code 50; onActivityResult ignores the result code and checks
     * canWriteSettings again.
     */
    private void requestWriteSettings(int newRequest, int position) {
        pendingType = newRequest;
        pendingIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev614087.app987769"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions the check is skipped and
     * true returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Fills the track info fields and swaps the progress dialog for the info dialog. The work is
     * posted to handler, which was created with the activity on the main thread, so this may be
     * called from another thread. clearTrackInfo runs before the post, so the fetch counts as over
     * even if the post runs later.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio545886.this.removeDialog(3);
                    // A null result or the value returned by LoadResult.empty(), compared with ==,
                    // means no stream data: only the item title is shown and the stream section is
                    // emptied, which onPrepareDialog then hides.
                    if (result == null || result == LoadResult.empty()) {
                        Audio545886.this.trackTitle = item.title;
                        Audio545886.this.trackShoutcast = "";
                    } else {
                        // With stream data the song title is appended after a blank line, so
                        // "Radio" and "Tune" give "Radio", an empty line and "Tune"; without a
                        // song title only the item title remains. The stream section stacks five
                        // resource lines: online or offline state, current and unique listeners,
                        // peak, maximum and bitrate.
                        String newline = System.getProperty("line.separator");
                        boolean hasMetadata = result.getSongTitle().length() > 0;
                        Audio545886.this.trackTitle = hasMetadata? item.title + newline + newline + result.getSongTitle(): item.title;
                        Audio545886.this.trackShoutcast = Audio545886.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + Audio545886.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                            + Audio545886.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + Audio545886.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + Audio545886.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    Audio545886.this.trackArtist = "";
                    Audio545886.this.trackAlbum = "";
                    Audio545886.this.trackYear = "";
                    Audio545886.this.trackDescription = item.description;
                    Audio545886.this.trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // skips filling the view while it is false.
                    Audio545886.this.showingTrackInfo = true;
                    Audio545886.this.showDialog(2);
                    Audio545886.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task runs and no request is pending.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml; onPrepareDialog uses this to skip
     * the stream fetch for that one uri and show the item's own details instead.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown during a
     * fetch. Android creates each once and calls onPrepareDialog before every showing, so content
     * is filled there, not here. trackInfoView is kept for onPrepareDialog and for saving the
     * scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio545886.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio545886.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes dialog 3, so
                // the next showDialog(3) builds a fresh one; with no task running the cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio545886.this.removeDialog(3);
                        }
                    }
            });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the track fields into the view, hiding each section's heading, line
     * and text when its value is null or empty. For dialog 3 it starts the fetch that matches the
     * pending item, so showing the progress dialog is what triggers loading, also when a
     * recreation restores that dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while showingTrackInfo is false or before onCreateDialog has
            // inflated the view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackTitle == null || trackTitle.length() <= 0) {
                    text.setText(getString(R.string.track_has_no_title));
                } else {
                    text.setText(trackTitle);
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist == null || trackArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description is handled last because the scroll offset is restored only in its
            // branch: when there is no description the method returns here and trackInfoScrollY is
            // not applied.
            if (trackDescription == null || trackDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackDescription);
                tv.setVisibility(View.VISIBLE);
                // scrollTo is posted so it runs after the new text has been laid out, when the
                // scroll range reflects the description.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                return;
            }
        } else if (id == 3) {
            // Live sources are queried by ShoutcastInfoTask, assets by AssetMetadataTask through a
            // file descriptor, and everything else by RemoteTrackInfoTask with the uri. Each task
            // is stored in infoTask so the progress dialog's cancel and onDestroy can cancel it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        FetchInfoListener listener = new FetchInfoListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // A live uri equal to lastBadHtml skips the network fetch and shows the dialog
                    // with the empty result.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;
                    try {
                        String trackUrl = item.uri;
                        // Assets are opened relative to the playlist folder when it is set. For
                        // example folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
                        // null folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            trackUrl = folder + '/' + trackUrl;
                        }
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackUrl)});
                        return;
                    } catch (IOException e) {
                        // openFd fails for a missing or compressed asset; the fetch is abandoned
                        // and ShowLoadErrorRunnable is posted to the main thread.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowLoadErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                infoTask = task;
                task.execute(new String[] {item.uri});
                return;
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so RemoveDialogRunnable is
                // posted to take the progress dialog away.
                handler.post(new RemoveDialogRunnable(this));
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
     * granted and a request is pending, it continues into the storage permission step; otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone capable; only a device reporting PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order, each ending in a toast on failure: external storage mounted, a
     * playlist present, a valid row, a source that is not live, and a phone radio for the ringtone
     * type. The work itself is left to SetRingtoneService, which receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position): null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other throws; setAsSound's callers
     * always pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for a track. With a title, the non-empty ones of album, artist
     * and year follow in parentheses, joined by ", ", and then the uri when showsUri is true.
     * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)". Without a title
     * the uri alone is used; with neither, listening_to is formatted with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                track = trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.showsUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Handles the six transport and indicator buttons wired in onCreate. Prev and next go to the
     * service only when it plays this playlist; otherwise they just move the local current index
     * and redraw the list, so playback of another list is not disturbed.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service before sending the play action, so a service
            // playing another list switches to this one at the local current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles based on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other
            // mode becomes SEQUENTIAL.
            Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE: Playlist.ShuffleMode.SEQUENTIAL;
            int textId = newMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on: R.string.audio_shuffle_is_off;
            setShuffleMode(newMode, getString(textId));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the indeterminate spinner in the refresh item. Before onCreateOptionsMenu has run
     * refreshMenuItem is null, so only startProgressWhenReady is set; onCreateOptionsMenu then
     * starts the spinner, and the flag is saved with instance state so it survives recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed will not
     * start once it appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play buttons from the service. It relies on the
     * service only while it plays this playlist; otherwise every control is reset to the idle
     * state and the list is redrawn. The seek bar is looked up anew on each call because onStop
     * clears the field.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                //we have both - audio service and playlist
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range equals the service's duration and progress is set in the
                    // same units from getPosition, so TimeFormat formats both alike. A position or
                    // duration of -1 is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's track name only when no title view
                    // is cached, nothing has been shown yet, or the no_track text is up; a title
                    // set by a broadcast, such as an error message, stays otherwise.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackName());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second progressUpdater loop is started only while playing; it
                    // reposts itself until playback stops or onStop clears seekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // it plays this playlist, but the current time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                //either playlist or audio service is missing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // recyclerView is used without a null check here, so this branch needs onCreate to
                // have found the recycler.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load Audio545886_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED, handled by taking
     * getCurrentPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.LOAD", null, this, Audio545886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545886_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static current-playlist slot and then the SAVE
     * intent is sent for the same file name; expandPlaylist and the receivers use that slot too.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.action.SAVE", null, this, Audio545886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545886_playlist.json");

        Audio545886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist; for example the Preparing broadcast passes true and shows
     * pause, while a service playing another list leaves play visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * SHUFFLE keeps the current drawable and paints it in normalColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and paint it in activeColor, the colour applyColorTheme
     * gives the indicators when off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and the other modes use the plain repeat
     * drawable. ONE_TRACK and ALL_TRACKS paint in normalColor, OFF and anything else in
     * activeColor. In the ALL_TRACKS case the second setColorFilter call replaces the first, so
     * normalColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps on shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; unlike titleView and seekBar, onStop does not clear
     * it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * currentTimeView is also the view that blinkHelper hides and shows while paused and that
     * stopBlink makes visible again.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, because updateProgressUi compares it
     * with the no_track string and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The blink may have left the time label INVISIBLE, so stopping it also forces it VISIBLE. If
     * currentTimeView has not been looked up yet, the blink is not stopped here.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track when it is the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Called from the playlist receivers after playlist has already been replaced by
        // loadedPlaylist, so the isEqualTo test compares the service's list with the new one. When
        // they are equal no index search happens; when the service plays an unrelated playlist the
        // method returns without handing anything over. A service without a playlist simply
        // receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.initStatic();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first as an
                    // object and then by URL. isValidIndex rejects -1, so no match leaves the index
                    // unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but item 3 is no longer its current
                    // item X; X turns up at index 5 of the loaded list, and the loaded list's
                    // current index becomes 5.
                    if (index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state onto the loaded list, also when the lists were
                // found equal above.
                loadedPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 here as everywhere else a playlist is handed to the
            // service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app987769.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service plays this screen's playlist, so playback of another list never changes these
     * controls. After any state change the whole list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.STATE");
                // The STATE extra must carry a State constant name. Enum.valueOf throws on
                // anything else, including null.
                AudioService.State playbackState = AudioService.State.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new track name and the pause button at once and resets
                    // the position before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackName());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused starts blinking the current time; Preparing, Playing and Stopped stop
                    // it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopped resets the position and clears the title unless it already shows
                    // no_track; the seek bar is looked up again if onStop dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the update is skipped while no seek bar
                // is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app987769.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, a real
                // text becomes an empty title unless no_track is already shown, matching what the
                // Stopped branch leaves.
                String trackName = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.NOW_PLAYING_TEXT");
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            } else if (!"com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app987769.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is in the filter but falls through with no action; only ERROR
                // reaches this branch, and a null message leaves the title as it is.
                String msg = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created during construction on the main thread, so everything posted to it from
     * showTrackInfo and onPrepareDialog runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility phase of the paused blink: each blinkHelper tick applies it to currentTimeView
     * and then flips it.
     */
    private boolean blinkVisible = false;

    private int rotation = -1;
    /**
     * Set when a spinner is wanted but refreshMenuItem does not exist yet; saved with instance
     * state and consumed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;

    /**
     * Null unless the menu was built with needRefreshAction true; starting and stopping the
     * spinner then change only the flag.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track strings and trackInfoScrollY are the contents of the info dialog; they are saved
     * and restored with instance state so a recreated dialog 2 shows the same text at the same
     * scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being fetched, or will be when dialog 3 is prepared; null when no
     * fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; clearTrackInfo sets it back to null.
     */
    MetadataTask infoTask;
    /**
     * A uri compared in isNewTrackInfo; volatile makes each write visible to every thread that
     * reads it. It is saved and restored with instance state.
     */
    volatile String lastBadHtml;
    private StatusCallbacks statusCallbacks;
    private boolean configChanging;
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it from
     * AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Row to play as soon as both a playlist and the service exist, taken from the AutoPlayTrack
     * extra on a first start; -1 means none. refreshPlaylistView and onServiceConnected both reset
     * it after acting.
     */
    private int autoPlayTrack = -1;
    private boolean resumeAutoPlay;

    /**
     * The sound request waiting on a permission or the settings screen: type 1 ringtone, 2
     * notification, 3 alarm, with the row in pendingIndex; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * serviceBinding means bindService was called but onServiceConnected has not run; serviceBound
     * means connected. onStop unbinds in either state and clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Takes the service out of the LocalBinder and brings the screen in line with it: progress UI,
     * blink when paused on this playlist, then the playlist handover and any autoplay request, and
     * finally the indicator icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateProgressUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks receives this playlist. A service already holding the
                // same playlist keeps its own object, which then replaces the local one and the
                // adapter's, so both sides share one instance; a service playing a different list
                // is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Unlike refreshPlaylistView(), a requested track is played here whatever the
                // service state. autoPlayTrack is reset so the request fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService still refers to the old instance until a new
        // connection replaces it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Each connection selects audio_cache.dat as the current cache, passes Audio545886_cache.dat
     * to mergeAndDelete, and starts a new CacheSyncTask, so the sync runs once per successful
     * bind, with cacheService already set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio545886_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio545886.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // statusCallbacks is cleared with the binding; cacheService itself is left as it was.
            cacheBound = false;
            statusCallbacks = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;
    /**
     * Each tick of BlinkTimer toggles the current time label between VISIBLE and INVISIBLE through
     * blinkVisible; nothing happens before currentTimeView has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected; shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private int swatchColor;

    /**
     * PREFERENCES_NAME names the file for the two mode keys, while the list index, player state
     * and current track go to the activity's own preferences. PREFS_SHUFFLE_MODE is stored under
     * the key string "PLAYLIST_MODE", so saved values are found only under that name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app987769.AudioActivity";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * The list this screen shows. It is replaced by onCreate, by both playlist broadcasts and by
     * onServiceConnected, which may make it the very object the service holds.
     */
    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reposts itself every 1000 ms while the service is playing and stops when it is not or when
     * seekBar has been cleared. A position of -1 is passed to setProgress as is, which ProgressBar
     * clamps to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Takes the manager's results. LOADED and EXPANDED both adopt getCurrentPlaylist with the
     * stored modes, align the service through syncServicePlaylist and redraw; LOADED also sends
     * the list back for saving and refreshes the progress UI. NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hasPlaylistService is decided against the previous local list, before playlist
                // is replaced below: true when the service has no list or plays that one.
                boolean hasPlaylistService = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        hasPlaylistService = true;
                    }
                }

                // The modes are read before the replacement, so the new list gets the stored
                // preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio545886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // A service that had no list or played the old local list gets the new list,
                    // with startIndex 0.
                    if (hasPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }  else if ("com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasPlaylistService = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        hasPlaylistService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio545886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (hasPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops even if the manager offered no
                // playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app987769.Audio545886.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on a STATUS string that is not a constant name. Of
                // the error statuses only ERROR_EXPANDING affects the screen, by stopping the
                // spinner; saving and loading errors are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
