/*
 * Shows an audio playlist as a list with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through AudioCacheService, which
 * is both started and bound. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio545884_PlaylistManager
 * service, whose results come back as local broadcasts. onStart binds both services and registers
 * three receivers, and onStop undoes each of these, so bindings and receivers are only live
 * between those two calls. Player state flows back from the service through AudioServiceReceiver
 * and a one-second progress runnable into the seek bar, the time texts and the title.
 * Long-pressing a row offers a track-info dialog filled by background metadata tasks, sharing,
 * cache actions, and setting a ringtone, notification or alarm sound once write-settings and
 * storage access are granted.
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
 * Registered as the click listener of the control bar buttons and handed to the playlist adapter
 * for row clicks and long presses, so taps come back into onClick and onItemClick, and context
 * menus are built in onCreateContextMenu.
 */
public class Audio545884 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so a single checker serves every instance of this activity and survives recreation.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545884_activity_title);
    }

    /**
     * Set in onCreate before anything else touches it; many methods call recyclerView.getAdapter()
     * without a null check, so this must stay non-null after onCreate.
     */
    protected RecyclerView recyclerView;

    /**
     * saveListPosition reads the first fully visible row from it, and restoreListPosition scrolls
     * it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music_controls stub, the recycler, the seek bar, the
        // time and title texts and the contentAdLayout frame, since the rest of this class looks
        // each of them up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViewStub stub;

        // Fetched here because onStart registers all three receivers on this manager, and onStart
        // always runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545884_activity_title);

        // The control bar is a ViewStub, inflated once here; the buttons looked up below only
        // exist after this inflate.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible swaps their
        // visibility on every state change; the null checks let an already cached button be
        // reused.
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

        // Previous, next, shuffle and repeat are only wired here and not kept; onClick tells them
        // apart by view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged calls from the receivers do not trigger a relayout of the list
        // bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The share texts fall back to the app name behind this id when no track title or URI is
        // available.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // check for saved values
        boolean showTrackInfo = false;

        // Every key read here must match the one written in onSaveInstanceState, including the odd
        // names "LastBad7Html" and "GettingTrackInfo". The local showTrackInfo becomes true when
        // the info dialog was open or a fetch was pending, and it later forces a playlist load
        // with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the progress dialog of a metadata fetch was up when the old
            // instance went away.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, so a dialog saved without a scroll offset reopens at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is put back before the service is bound, and
            // statusText is set again through setTitleText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // These three flags decide whether the options menu keeps the refresh item, whether
            // its spinner starts once the menu exists, and which playlist path runs on recreation
            // while the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is only read on a fresh launch, so a rotation does not start the track
        // again; a missing extra gives -1, which means no request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every creation; refreshPlaylistAdapter and onServiceConnected only act on it
        // while it is true.
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from the manager, and a fixed one is built from the resource arrays right here.
        if (!Audio545884_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist counts as expandable depending on the track types and files arrays; the
            // answer picks between the manager path and the fixed list built below.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio545884_track_types, R.array.Audio545884_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // MS_PER_DAY is 1000 * 60 * 60 * 24 = 86,400,000 ms. When an info dialog was
                // showing or pending before recreation, 0 is passed instead as the maximum age.
                long maxAge = MS_PER_DAY;
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
                // PlaylistManagerReceiver; until then playlist stays null and the list has no
                // adapter.
                loadPlaylist(maxAge);
            } else {
                // The fixed list uses the same name, source and playlist id (the class name) as
                // the empty list built in expandPlaylist, and takes the saved shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545884/playlist_1";
                // addTracks returns the builder that the following lines configure and build.
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio545884_track_files, R.array.Audio545884_track_titles, R.array.Audio545884_track_descriptions, R.array.Audio545884_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                // audioService is still null in a new instance, so this only creates the adapter
                // and scrolls; any auto-play request waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // After a fresh start while the manager is busy, expandability is recomputed.
            // After recreation the saved flags are kept.
            if (savedInstanceState == null) {
                // needRefreshAction follows expandability, so the refresh menu item only appears
                // for a playlist the manager can expand.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio545884_track_types, R.array.Audio545884_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // While the manager is expanding, the spinner is requested now; with no menu yet this
            // only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
            if (Audio545884_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);

        // The display rotation at creation is stored in displayRotation; -1 remains if no display
        // is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the button color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a swatch-based color.
        applyThemeColors(-1);
    }

    /**
     * A buttonColor of -1 derives normalColor from the toolbar theme's foreground. If the theme has
     * no toolbar_theme attribute, normalColor keeps its previous value. accentColor is the
     * secondary foreground of the toolbar color, or equals normalColor without a toolbar theme.
     * Transport buttons and texts take normalColor; shuffle and repeat start with accentColor.
     */
    private void applyThemeColors(int buttonColor) {
        // -1 means: derive the color from the toolbar theme
        if (buttonColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int[] color = ThemeUtils.loadTheme(this, attr);
                normalColor = ThemeUtils.primaryColor(color);
            }
        } else {
            normalColor = buttonColor;
        }

        // accentColor is computed after normalColor because getInactiveColor takes normalColor as
        // input; without a toolbar theme both end up the same.
        accentColor = normalColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, attr), normalColor);
        }

        // Play and pause share normalColor, so whichever one setPlayPauseVisible shows looks the
        // same.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in accentColor; updateShuffleIcon and updateRepeatIcon switch
        // them to normalColor when their mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * The last swatch color other than -1, used as the control bar background.
     */
    private int toolbarSwatchColor;

    /**
     * This method is called after the toolbar swatch color is ready.
     * It can be used to set colors based on the toolbar background.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int buttonColor) {
        // -1 means no swatch color, so the bar keeps its background, but the button colors are
        // still applied with the given buttonColor.
        if (color != -1) {
            toolbarSwatchColor = color;
            // The inflated control bar is looked up by R.id.music_controls and must be a
            // LinearLayout for this cast.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(buttonColor);
    }

    /**
     * Lowercases "Audio" at each call and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onServiceConnected and only cleared in onDestroy, so it keeps its last value after
     * onStop unbinds; serviceBound, not this field, tells whether the binding is live.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. Callers check it for null and otherwise send an intent
     * to AudioCacheService with the same request.
     */
    private AudioCacheService audioCacheService;

    /**
     * Null until onCreate builds it or the playlist manager delivers one. onServiceConnected may
     * replace it with the service's own instance when both are the same playlist, after which both
     * sides share one object.
     */
    private Playlist playlist;

    /**
     * A new task starts on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask cacheTask;

    private StatusCallbacks statusCallbacks;

    /**
     * The metadata fetch behind the progress dialog, or null when none runs; cancelling that
     * dialog, destroying the activity or finishing the fetch clears it.
     */
    private MetadataTask metadataTask;

    /**
     * Local, in-process broadcasts only; all three receivers below are registered on this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null whenever it is not registered: onStart creates and registers it
     * only while null, and onStop unregisters it and sets it back to null, so registrations are
     * never doubled.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Found again by updatePlayerUi and resetProgress and set to null in onStop; the position
     * broadcast and the progress runnable do nothing while it is null.
     */
    private SeekBar seekBar;

    /**
     * Looked up on first use by setCurrentTimeText; the blink timer toggles its visibility and
     * stopBlinking needs it to be set.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Set to null in onStop and after each play request; updatePlayerUi treats a null titleView as
     * a reason to rewrite the title from the service.
     */
    private TextView titleView;

    /**
     * The last text passed to setTitleText, kept even when the title view is missing and saved
     * across recreation; it is compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied again after
     * the description is set.
     */
    int trackInfoScrollY;

    /**
     * These five texts fill dialog 2; onTrackInfoLoaded sets them, onPrepareDialog hides every
     * section whose text is null or empty, and all are saved with the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The row whose info was asked for; dialog 3's onPrepareDialog reads it to start the fetch,
     * and resetTrackInfo clears it when the fetch is over.
     */
    AudioItem pendingTrackItem;

    /**
     * A URL compared by isDifferentFromBad; a live track with this URL gets no stream request and
     * its dialog shows only title and description. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Non-null only while the options menu holds the refresh item; showRefreshAction swaps a
     * progress view into it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist comes from the manager rather than fixed resources; then onRestart
     * refreshes it and onStop saves it.
     */
    private boolean playlistIsExpandable;

    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner then and showRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * True while dialog 2 is meant to be up; cleared by its OK button or by cancelling, and saved
     * so a recreated activity knows it was open.
     */
    boolean showingTrackInfo;

    /**
     * Kept as is only when applyThemeColors gets -1 and the theme has no toolbar_theme attribute.
     */
    private int normalColor = -536870913;

    /**
     * Recomputed from normalColor on every applyThemeColors call.
     */
    private int accentColor = -536870913;

    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it from AppInfo.
     */
    int appNameResId = -1;

    // Android Marshmallow requires runtime permission requests
    private int permissionRequestCode = -1;
    /**
     * The permission flow keeps the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * the row here across dialogs, the settings screen and the permission result; -1 in both means
     * nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick mode changes reuse one toast object instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only while both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share action; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Which visibility the next blink tick applies to the current time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it belongs to the main thread and the
     * runnables that metadata callbacks post here run there.
     */
    private final Handler handler = new Handler();

    /**
     * Binds the player service, starts and binds the cache service, registers the three receivers
     * and then refreshes the control bar. When audioService is still null at that point the bar
     * shows the stopped state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when this screen
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bindService while an earlier bind is still waiting for
        // its connection.
        if (!serviceBound && !serviceBinding) {
            // Bind to Service

            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev614087.app987769.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download outlives this screen.
        if (!audioCacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so a start
        // following a stop registers it again exactly once.
        if (audioServiceReceiver == null) {
            // One filter holds all five player actions; AudioServiceReceiver tells them apart by
            // action string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return from the background; a fixed list
        // built from resources stays as it is.
        if (playlistIsExpandable) {

            AdManager.refresh();

            // EXPANDED asks the manager to expand again; SAVED asks for a load with a maximum age
            // of one day, 86,400,000 ms.
            PlaylistStatus status = Audio545884_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // it's saved - check if it needs to be reloaded
                loadPlaylist(MS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so restoreListPosition can scroll
        // back to it later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFrame);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before leaving, unless the manager is saving or
        // expanding it.
        if (playlistIsExpandable) {
            if (!Audio545884_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the cache service it reads is unbound; doInBackground
        // checks isCancelled between rows and stops at the next one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }

        // The paused blink stops with the screen; onServiceConnected starts it again.
        stopBlinking();
        // Unbinds whether the connection arrived or is still pending, then clears both flags so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so they are found again after a restart; while seekBar is null the
        // progress runnable and the position broadcast skip their updates.
        titleView = null;
        seekBar = null;

        // Removes the spinner view from the refresh item and clears startProgressWhenReady, so a
        // stopped screen shows no progress.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The running metadata fetch is cancelled and forgotten before the activity goes away.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending; onCreate treats its presence as a reason to load
        // the playlist with a maximum age of 0.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is taken from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the job of filling the playlist from the resource arrays to the playlist manager
     * service, and shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives on
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Get the playlist data and cache it

        Intent expandIntent = new Intent("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545884_PlaylistManager.class);

        // Create a new playlist object
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // An empty list with the same name, source, modes and id as the fixed one in onCreate; the
        // manager receives it through setCurrentPlaylist, not through the intent, so that call
        // must come before startService.
        builder.name = "Audio545884/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist pl = builder.build();
        // Make it the static playlist to cache
        Audio545884_PlaylistManager.setCurrentPlaylist(pl);

        // put the extras in the intent
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545884_track_files);
        // The extras carry resource ids of the four arrays, not their contents, plus the file name
        // and a true SAVE_AFTER_EXPANDING flag.
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545884_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545884_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545884_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545884_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // call the service
        startService(expandIntent);

        // Start the refresh progress indicator
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, scrolls to the
     * saved row, and then carries out a pending auto-play request when the service reference is
     * set.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545884);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every playlist change, so a new list scrolls to the row saved by
        // saveListPosition, or to row 0 when none was saved.
        restoreListPosition();

        // Auto-play needs both a playlist and a service reference; without them the request stays
        // in autoPlayTrack or autoPlayPending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Check if we need to start a new track

            if (autoPlayTrack >= 0) {
                // Start this track

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, with AutoPlayTrack 3 and the service paused on another playlist,
                // track 3 starts; with the service paused on this same playlist or playing,
                // nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // If audio isn't playing
                    // or paused with a different playlist
                    // start the current track
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it played, so it runs at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                // Start the first track

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // If audio isn't playing
                    // or paused with a different playlist
                    // start the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row to start once both a playlist and the service are ready; -1 means no request. It is only
     * read from the launch intent on a fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no row is requested, playback starts from row 0.
     */
    private boolean autoPlayPending;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current before looking up the row, then asks the service to play that
     * index from the start with auto-play off. If not bound yet, binding starts so
     * onServiceConnected updates the UI. When already bound, the bar is refreshed now.
     */
    private void playTrack(int position) {
        AudioItem trackItem = null;

        if (playlist != null) {
            // The index moves even when no service reference exists; in that case nothing plays.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; a position the adapter has no item for leaves
        // trackItem null and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(position);
        }

        if (trackItem != null) {
            if (audioService != null) {
                // Start audio service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0; // default start position
                audioService.setAutoPlay(false);
                // The play action and the class both come from the service instance; the row index
                // travels as TRACK_INDEX.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so the next updatePlayerUi writes the new track's name into the title.
                titleView = null;

                // Bind to the service if necessary
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) iservice;
            // audioService may still be null if serviceRef yields null; every later step below
            // checks it first.
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBinding stays true here; both flags are only cleared together in onStop.
            serviceBound = true;

            updatePlayerUi();
            isDebugEnabled();

            // A paused track from this playlist makes the current time blink at once after
            // connecting.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Sync the playlist with the service's copy if it's not stopped
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist that isSameAs this one wins: its instance
                // replaces the local one and goes to the adapter, so both sides share one object
                // from here on.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;

                        // isCachingEnabled always returns false, so auto-play stays off.
                        audioService.setAutoPlay(isCachingEnabled());

                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // service is not playing - send it our playlist

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(isCachingEnabled());

                }

                isCachingEnabled();

                // An autoplay request that came in before the service was bound is carried out
                // here, then cleared so it runs once. As in refreshPlaylistAdapter, it never
                // interrupts a playing track, nor a paused track from this same playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    // Row 0 starts without the stopped-or-paused check used for a specific
                    // requested row.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the saved modes now that the service
            // is available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * True from the cache connection until onStop unbinds or the service disconnects.
     */
    private boolean audioCacheBound;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) iservice;
            // The current cache is set and the merge done before the task starts, so the task's
            // reads see the cache chosen here.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio545884_cache.dat");
            cacheTask = new PlaylistCacheTask();
            // The task reads all activity state through this field, so it must be set before
            // execute.
            cacheTask.activity = Audio545884.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            statusCallbacks = null;
            isCachingEnabled();
        }
    };

    /**
     * One private preferences file holds the repeat and shuffle modes; the list position uses
     * getPreferences instead, a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app987769.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the saved preference in
     * that order, then shows the toast when a non-empty message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit updates the stored value before returning, so getSavedRepeatMode called
                // right after sees the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist and, unless it already has the same order, the
     * service's playlist; SEQUENTIAL only changes the mode fields. The mode is then saved under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list whose order already matches the local one is left alone, so the
                // two keep the same order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins; the fallbacks below only run when getPrefs returns null, because
     * getSavedRepeatMode otherwise returns OFF for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, and SEQUENTIAL for a missing key, so
     * the playlist and service fallbacks only matter when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key reads as OFF. Enum.valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefMode);
        }

        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored text that is not a ShuffleMode constant name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefMode);
        }

        return shuffleMode;
    }

    /**
     * Each tick of the blink timer toggles the current time text; the tick does nothing while
     * currentTimeView is still null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is applied before it is flipped, so starting from false the first tick
                // hides the text and the second shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Restores the saved list position, if any.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, so the saved row does not mix
        // with the mode preferences.
        SharedPreferences positionPreferences = getPreferences(Context.MODE_PRIVATE);
        if (positionPreferences != null) {
            // 0 when nothing was saved, which scrolls to the top.
            int index = positionPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list; 0 is stored instead.
            if (idx == RecyclerView.NO_POSITION) { idx = 0; }
            SharedPreferences positionPreferences = getPreferences(Context.MODE_PRIVATE);
            if (positionPreferences != null) {
                SharedPreferences.Editor editor = positionPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);

                    if (playlist != null) {
                        // The player state is stored by enum name; currentTrack may be -1 when no
                        // track is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so showRefreshAction can find it, and a spinner asked
        // for earlier starts now. Without needRefreshAction the item is removed and the field
        // nulled, so later spinner requests only set startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the current mode each time the menu opens:
        // SEQUENTIAL maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();

                int itemIndex = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(itemIndex);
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

                // OFF and any mode without its own case keep repeat_mode_off checked.
                int itemIndex = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the two shuffle items and for the repeat items when there is no
        // playlist, so those items also reach super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before the playlist is replaced, so
            // refreshPlaylistAdapter can scroll back to it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // refresh the playlist
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // Only a toast is shown here, whatever the player is doing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle changes from the menu show no toast, unlike the shuffle button in the
            // control bar.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu require a playlist; the repeat button in the control
            // bar does not.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // With no service reference nothing is sent, but the item still counts as handled.
            case R.id.stop:
                // Stop the audio.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Picks the share text from the service's current track, else from the playlist's
            // current item through getListeningToText, else from the app name. For example, title
            // "Song" on an item that shows its URI gives the listening_to text for "Song", a
            // space, and the URI.
            case R.id.share: {
                String listeningToText = "";
                boolean hasTrack = (audioService != null && audioService.hasTrack());
                if (hasTrack) {
                    String trackTitle = audioService.getTrackName();
                    // The no_track placeholder is not treated as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        // When no title was added the URI stands alone, without the leading space.
                        if (trackItem.showsUri()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }

                            listeningToText = listeningToText + trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the last played track
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                // Covers a service track with no usable title and no shown URI, and the case with
                // no service track and no current index.
                if (listeningToText.length() == 0) {
                    // if the text is empty, create a skeleton text
                    String appName = AppInfo.getName(this, appNameResId);
                    listeningToText = getString(R.string.listening_to, appName);
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(i);
                handled = true;
            }
            break;

            default:
                // Do nothing
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service's playlist is the same playlist as this screen's; most updates
     * from the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row; each entry's group id chooses the action in
     * onContextItemSelected and its item id carries the row position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range row gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is only offered when the row has an item; otherwise the header falls
                // back to the generic menu title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered on devices with telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // For the three sound types write-settings access is checked first; without it the
            // user is sent to the system screen, and the storage permission step runs after
            // returning, in onActivityResult.
            case 1: // Ringtone
            {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
            }
            break;

            case 2: // Notification
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
            }
            break;

            case 3: // Alarm
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
            }
            break;

            // Builds the share text for the long-pressed row rather than the playing one, with the
            // app name as fallback; each failure shows its own toast instead of a chooser.
            case 4: // Share
            {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String listeningToText = getListeningToText(trackItem);

                            if (listeningToText.length() == 0) {
                                // if the text is empty, create a skeleton text
                                String appName = AppInfo.getName(this, appNameResId);
                                listeningToText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
            // pendingTrackItem, which therefore must be set before showDialog.
            case 6: // Track info
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Only remote, non-live tracks qualify. A play intent for this row, wrapped in a
            // PendingIntent, is handed to the cache service together with the download request.
            case 11: { // Download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                        // A fresh request code per PendingIntent keeps one made earlier for
                        // another row from being reused, since PendingIntent matching ignores
                        // extras.
                        int pendingIntentRequestCode = RequestCodes.next();
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev614087.app987769.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_MANAGER_PREFIX", Audio545884_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that loads
                        // Audio545884_playlist.json through the playlist manager.
                        Intent loadIntent = Audio545884_PlaylistManager.createLoadIntent(this, "Audio545884_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise an intent starts AudioCacheService with the URI, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: { // Download only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                        // Same fallback as above, with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;

            // Both groups start the row just like a normal tap on it.
            case 14: {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
            case 15: {
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop only act when the row is the current index of the playlist the
            // service holds; any other row is ignored.
            case 16: { // Pause the current track
                boolean handled = false;
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        handled = true;
                    }
                }
                if (handled) {
                    audioService.startIndex = 0; // default start position
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17: { // Stop the current track
                boolean handled = false;
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        handled = true;
                    }
                }
                if (handled) {
                    audioService.startIndex = 0; // default start position
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            // For the current row of the playing playlist the service seeks to 0 and the stored
            // progress is cleared; for any other row only the stored progress is cleared. Rows
            // redraw when either happens.
            case 18: { // Rewind the track
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0; // default start position
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        // refresh visible views
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Removes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: { // Delete the cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the item, even when its conditions were not met.
        return true;
    }

    /**
     * Second step of the sound flow: with storage write permission already granted the sound is
     * set at once; otherwise a rationale dialog or the system request runs and
     * onRequestPermissionsResult finishes it. Group and row go into fields because the result
     * callback only receives the request code.
     */
    private void requestPermissionThenSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // We need to ask the user for this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used here because the listener runs later,
                                // after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio545884.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later result cannot
                                // act on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1 to 3 match the context menu groups for ringtone, notification and
            // alarm.
            switch (requestCode) {
                case 1: // Ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back press
     * or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The codes are the same 1 to 3 passed to requestPermissions; the row comes from
        // permissionTrackIndex, which the dialog listeners keep until here. An empty result array
        // counts as denied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so the flow ends here.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can recognise the return
     * from the settings screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * First step when the app may not write system settings: a dialog explains, then OK opens the
     * system screen, and onActivityResult continues the flow with the stored group and row.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens that setting for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app987769"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);

                        // The result of the request is received in onActivityResult
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean can = true;

        // Settings.System.canWrite exists from API 23; on older versions the method reports true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; access is judged by calling canWriteSettings again. On
        // success the storage step runs with the stored group and row, on failure both are
        // cleared.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestPermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass over every row that brings the cache service's records in line with the
     * files on disk, the network and the player, then redraws the list if any record changed. It
     * reads activity fields from its worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio545884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem currentTrack = AudioItem.empty();

                // allowCache requires Wi-Fi and allowDownload any network; both are read once for
                // the whole pass.
                boolean allowCache = ConnectivityUtils.isWifiConnected();
                boolean allowDownload = ConnectivityUtils.isNetworkAvailable();
                boolean isPlaying = false;

                if (activity.audioService != null) {
                    // currentTrack stays AudioItem.empty() unless the service plays this playlist,
                    // so no row matches it otherwise.
                    isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }

                    // NOTE: The playlist is loaded at the time of this call and is not refreshed inside this loop!
                    int max = activity.playlist.size();
                    // isCancelled is checked before each row, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean equal = audioItem.isSameAs(currentTrack);

                            // Rows unknown to the cache service skip the record checks but can
                            // still get the player state below.
                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // A cached record loses its flag when its file is gone, or
                                // whenever Wi-Fi is off, even if the file exists.
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    // A finished download is marked cached only on Wi-Fi with its
                                    // file present; otherwise its status drops to NONE. Either way
                                    // the row counts as changed.
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.DownloadStatus status = cacheItem.status;

                                // Queued rows are requested only when some network is up, and
                                // never for live streams.
                                if (allowDownload && status == CacheItem.DownloadStatus.QUEUED) {
                                    // Don't download a live stream
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.DownloadStatus.PLAYING
                                        || status == CacheItem.DownloadStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the one
                                    // playing becomes STOPPED.
                                    if (!isPlaying || !equal) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the player's state on the current track
                            if (isPlaying && equal) {
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped player leaves its status
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // NOTE: The playlist is loaded at the time of this call and is not refreshed inside this loop!
                    int max = activity.playlist.size();
                    // Without a service reference only the cached flags are reconciled; no
                    // downloads are requested and no play states change.
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed to Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or unchanged records skip the redraw.
            final boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Called from the fetch callback. The task fields are cleared at once, and the dialog work
     * is posted to handler, which runs on the thread that created the activity. The stream title
     * follows a blank line: "Station" + nl + nl + "Song". Artist, album and year are always
     * cleared here.
     */
    void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
        // Runs on the calling thread before the posted work, so metadataTask and pendingTrackItem
        // are already null when the dialog swap happens.
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it afresh.
                    removeDialog(3);

                    // LoadResult.empty() is compared by reference, so only that instance counts as
                    // no data.
                    if (result != null && result != LoadResult.empty()) {
                        String nl = System.getProperty("line.separator");

                        final StringBuilder builder = new StringBuilder();

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = builder.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the row itself, not from the fetch.
                    trackInfoDescription = item.description;

                    // A new result always opens the dialog at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromBad(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task runs and no request is pending.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * A null url counts as not different, so a live track without a URI gets no stream request;
     * any other url differs unless it equals lastBadHtml, and a null lastBadHtml never equals it.
     */
    private boolean isDifferentFromBad(String url) {
        boolean isdifferent = false;

        if (url != null) {
            isdifferent = (!url.equals(lastBadHtml));
        }

        return isdifferent;
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is the progress dialog, and
     * onPrepareDialog starts the metadata load for it. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated anew each time the dialog is created and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancelling clears showingTrackInfo, so the
                                // dialog is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog; with no task
                // running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section, made of heading, divider line and text, is shown only when its
        // text is non-empty and hidden completely otherwise; the title falls back to the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track's metadata
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after layout
                        // has measured the new text; it is only reached when a description exists.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // pendingTrackItem is read once: live tracks go to ShoutcastInfoTask, asset tracks to
            // AssetMetadataTask, and all others to RemoteTrackInfoTask, each with a callback that
            // leads to onTrackInfoLoaded.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    final String url = trackItem.uri;
                    // A live URL equal to lastBadHtml is answered at once with an empty result,
                    // which shows only title and description.
                    if (isDifferentFromBad(url)) {
                        pendingTrackItem = trackItem;

                        Audio545884_StreamStatusCallback callbacks = new Audio545884_StreamStatusCallback(this, trackItem);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        // Skip the stream request for a known bad stream
                        onTrackInfoLoaded(trackItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    Audio545884_TrackInfoCallback callbacks = new Audio545884_TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        metadataTask = task;

                        // create a cancellable task and then execute it on a background thread
                        try {
                            String filename = trackItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set, so
                            // uri "a.mp3" in folder "music" opens "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws for a missing asset, and also for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is swapped for
                            // the info dialog with the title and description only, on the handler.
                            e.printStackTrace();

                            // Could not find the local metadata asset file
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio545884_BasicTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
                        metadataTask = task;

                        // create a cancellable task and then execute it on a background thread
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and a toast says so.
                if (handler != null) {
                    handler.post(new Audio545884_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Turns the player's local broadcasts into control bar updates; all of them are ignored unless
     * the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.STATE");
                // STATE must hold a State constant name; a null or unknown value makes valueOf
                // throw.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button and resets the position to 0:00 before any
                    // progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackName());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped shows play and blanks the title, unless the title already holds the
                    // no_track text.
                    case Stopped:
                        resetProgress();

                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing rereads everything from the service in updatePlayerUi, which also
                    // restarts the one-second progress loop.
                    case Playing:
                        isUiUpdateEnabled();
                        updatePlayerUi();

                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the current time blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so they can reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null; otherwise the bar and the time text follow the
                // broadcast position.
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev614087.app987769.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A text sent while stopped is
                // blanked, unless the title already shows no_track, in which case the new text
                // replaces it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev614087.app987769.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                final String message = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Both actions are received, but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing one starts an expansion, and an expansion error stops the spinner. PLAYLIST_SAVED
     * and the other error statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // keepService is true when the service exists and has no playlist or the same one
                // as before the swap, so the service may follow the new list.
                boolean keepService = false;

                if (audioService != null) {

                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        // The service's playlist is not the same as the current playlist
                    } else {
                        keepService = true;
                    }
                }

                // The modes are read before the swap, because the fallbacks in getRepeatMode and
                // getShuffleMode would otherwise read the new playlist.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                // Just because we asked for it to be loaded doesn't mean it will be
                Playlist newPlaylist = Audio545884_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Carries the service's current track and player state over into the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // A loaded playlist is written straight back through the manager.
                    savePlaylist();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isUiUpdateEnabled();
                    updatePlayerUi();
                    isDebugEnabled();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }

                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as for PLAYLIST_LOADED, without saving here and without refreshing the
                // player bar; the spinner stops whether or not a playlist came back.
                boolean keepService = false;

                if (audioService != null) {

                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        // The service's playlist is not the same as the current playlist
                    } else {
                        keepService = true;
                    }
                }

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist pendingPlaylist = Audio545884_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCachingEnabled();
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold a PlaylistStatus name; only ERROR_EXPANDING changes the screen,
                // by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts an indeterminate progress view in place of the refresh item; before the menu exists it
     * only sets startProgressWhenReady, so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending flag, even when no menu item exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service: an enabled seek bar, title, position and duration
     * while the service holds this playlist; otherwise a disabled bar at 0:00 with the no_track
     * title and no blinking.
     */
    private void updatePlayerUi() {
        // Looked up again on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playingPlaylist = (audioService != null && isPlayingPlaylist());

            if (playingPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's maximum is the service's duration, so positions from the same
                    // service can be used directly as progress.
                    seekBar.setMax(duration);

                    // The title is only taken from the service when none is shown yet or it shows
                    // no_track, so an error or now-playing text set by a broadcast stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackName());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 from getPosition means no position yet and shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop only starts while playing; it reposts itself every second
                    // and stops once the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only drags by the user seek, and only while
                // the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Updates the seek bar and time text, and posts itself again after 1000 ms while the service
     * is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        // setProgress(-1) is clamped to the bar's minimum of 0.
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio545884_playlist.json no older than the given age; onCreate
     * passes MS_PER_DAY = 86,400,000 ms, or 0 to force a reload.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Tell the playlist manager to load the playlist

        Intent loadIntent = new Intent("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.LOAD", null, this, Audio545884_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545884_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, which must run before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {

        // Tell the playlist manager to save the playlist

        Intent saveIntent = new Intent("com.mivorio.dev614087.app987769.Audio545884.PlaylistManager.action.SAVE", null, this, Audio545884_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545884_playlist.json");

        Audio545884_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts its current index,
                    // or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // default start position
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the service when it plays this playlist; otherwise they
                // only move the local current index and redraw the rows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the saved mode, so it flips relative to what was last
                    // stored.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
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
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * This needs mounted external storage, a valid index, a track
     * that is not a live stream, and, for TYPE_RINGTONE, a phone; each failure shows its own
     * toast. SetRingtoneService does the work and receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem trackItem = null;
        Intent intent = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index leaves trackItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // Ignore this request
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ignore this request
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws, so callers
     * pass only those three.
     */
    private String getTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds "Title (Album, Artist, Year)" from the non-empty parts, appends the URI when the item
     * shows it, or uses the URI alone when there is no title, and wraps the result in
     * listening_to. For example title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)".
     */
    private String getListeningToText(AudioItem trackItem) {
        String listeningToText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ')';
                }

                listeningToText = trackTitle;

                if (trackItem.showsUri()) {
                    if (trackTitle.length() > 0) {
                        listeningToText = trackTitle + " ";
                    }

                    listeningToText = listeningToText + trackItem.uri;
                }
            } else {
                // With neither title nor URI an empty text goes into the listening_to format.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Cast to long before multiplying: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long MS_PER_DAY = (long) 1000 * 60 * 60 * 24;

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * The view is looked up once and cached; a layout without time_total leaves the text unset.
     */
    private void setTotalTimeText(String content) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(content);
        }
    }

    /**
     * Caches the view that the blink timer and stopBlinking also use.
     */
    private void setCurrentTimeText(String content) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(content);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons see the latest title.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the timer only changes that
     * view; afterwards it stops the timer and leaves the text visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * False without a cache service reference or a file name; otherwise checks that the file
     * exists in the cache directory. PlaylistCacheTask calls it on its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Hands newPlaylist to the service, first copying over the service's current track and player
     * state. The only case where the service keeps its own playlist is when that playlist differs
     * from the local one and is not the same playlist as newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initStatic();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched in newPlaylist by item,
                    // then by URI.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so saveListPosition later stores the
                // service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both icons follow the saved modes read through getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isUiUpdateEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Returns false, which keeps auto-play off wherever setAutoPlay(isCachingEnabled()) is called.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * SHUFFLE tints the icon in normalColor and keeps its current image; any other mode resets the
     * shuffle image and uses accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS and OFF the plain repeat image; only OFF
     * and unknown modes use accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.colorAttr(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked for and the service holds
     * this playlist, play in every other case.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean showPause = visible && isPlayingPlaylist();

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
}
