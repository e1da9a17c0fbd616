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
 * onCreate registers the activity as the click listener of each control button, and
 * refreshPlaylistView passes it three times to the PlaylistAdapter constructor along with the
 * playlist and row layout.
 */
public class Audio545891 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Being static, this one ParentChecker is shared by every instance of the activity;
     * isParentReachable queries it with the activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list on screen. It can be replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, or by the service's own instance in onServiceConnected, so a reference
     * held across those events can go stale.
     */
    private Playlist playlist;

    /**
     * Looked up lazily in onCreate and again in updatePlayButtons when still null;
     * updatePlayButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set only in onCreateOptionsMenu when the refresh action is kept; it is null before the menu
     * exists or when the item was removed, and startRefreshAnimation then falls back to
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null; onCreateOptionsMenu starts
     * the spinner once the item exists, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; onCreate sets it true on its
     * expandable paths and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Chosen in onCreate from the track type and file arrays; when true the list comes from the
     * playlist manager, onRestart reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * A null titleView makes updatePlaybackUi take the title from the service, so playTrackAt and
     * onStop clear it to force that refresh.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-found on each updatePlaybackUi and cleared in onStop; progressUpdater stops reposting
     * itself once it is null.
     */
    private SeekBar seekBar;

    private int toolbarColor;

    /**
     * When true, refreshPlaylistView or onServiceConnected plays row 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Row to start playing once both the playlist and the service are ready, read from the
     * "AutoPlayTrack" extra on a fresh start only; -1 means none, and it returns to -1 after its
     * first use.
     */
    private int autoPlayIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart; the STREAM default applies only until the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Rotation of the default display captured in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Tint for the active controls and texts; applyColorTheme replaces this default from the
     * toolbar theme or from the swatch accent.
     */
    private int normalColor = 0xdfffffff;

    /**
     * Tint for the inactive indicators, that is shuffle off and repeat off, and for both
     * indicators until their mode is applied.
     */
    private int accentColor = 0xdfffffff;

    /**
     * These overrides of MivorioActivity hooks return fixed values or resource lookups; the parent
     * check is delegated to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array comes straight from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545891_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain R.id.recycler, because onCreate calls methods on it without a
        // null check; the other views are looked up with checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: control buttons are wired first, then the list, then saved state is
     * restored, then the playlist is built or requested, and applyColorTheme runs last so that the
     * controls inflated from the stub already exist when it tints them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers and onStop unregisters the three receivers
        // through this same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545891_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in music_controls.
            // onToolbarSwatchReady finds it by R.id.music_controls only if that layout declares
            // that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A null result hides the stub so the layout keeps no space for controls that were not
            // inflated.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null guard lets this lookup and the one in updatePlayButtons run in either order
        // without finding the view twice.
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
        // Missing buttons are tolerated: each listener is attached only when its view exists in
        // the inflated layout.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // R.id.recycler must exist in audio_main; the next line uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never resize the view itself, which
        // spares a full layout pass on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet resolved; the share actions use the resolved name as
        // their fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the track info dialog was up or a metadata fetch was in flight before
        // recreation, which makes the playlist load below use an age of 0.
        boolean wasShowingTrackInfo = false;

        // These keys mirror onSaveInstanceState; missing strings come back null and missing
        // booleans false.
        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            wasShowingTrackInfo = showing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was still pending at save time, which counts
            // as showing track info for the load age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Falls back to 0 when the dialog was not showing, because onSaveInstanceState writes
            // the offset only then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed into the title view at once, so the screen shows it
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The extra is honoured only on a fresh start; after recreation saved state is present, so
        // the same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its later broadcast delivers the
        // playlist, so no new request is made here.
        if (! Audio545891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545891_track_types, R.array.Audio545891_track_files);
            if (! playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // name and playlistId must stay identical to those set in expandPlaylist.
                // That way a playlist built here and one expanded by the manager describe the same
                // list.
                builder.name = "Audio545891/playlist_8";
                // addTracks fills the tracks from the four resource arrays; the remaining fields
                // are set on the builder it returns, not on the first one.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio545891_track_files, R.array.Audio545891_track_titles, R.array.Audio545891_track_descriptions, R.array.Audio545891_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // A non-expandable list is complete at this point, so it is shown at once and
                // needRefreshAction stays as it was.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            } else {
                // Expandable lists keep the refresh menu item so the user can re-expand them.
                needRefreshAction = true;
                // maxAge is 0 when track info was showing or pending; otherwise it is 24 * 60 * 60
                // * 1000 = 86,400,000 ms, one day. It travels as the MAX_AGE_MILLISECS extra.
                long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylistFile(maxAge);
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them,
            // and both flags get the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545891_track_types, R.array.Audio545891_track_files);
            }
            // The spinner is shown only while the manager is expanding; a load in progress shows
            // none.
            if (Audio545891_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Recorded once here; -1 stays when no default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme; onToolbarSwatchReady
        // can call it again with a swatch accent.
        applyColorTheme(-1);
    }

    /**
     * Sets normalColor and accentColor, then tints each control. An accent of -1 takes normalColor
     * from the primary color of the toolbar theme; any other value becomes normalColor directly.
     * Example: applyColorTheme(0xff336699) makes normalColor 0xff336699, and accentColor becomes
     * what getInactiveColor derives from it, or the same value when no toolbar theme resolves.
     */
    private void applyColorTheme(int accent) {
        if (accent == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // A resId of 0 means the attribute did not resolve, and the default or previous
            // normalColor is kept.
            if (resId != 0) {
                normalColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, resId));
            }
        } else {
            normalColor = accent;
        }
        // accentColor starts equal to normalColor and only differs when the theme supplies its own
        // value through getInactiveColor.
        accentColor = normalColor;
        // Resolved again here because the explicit-accent branch above skips the first lookup.
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, resId), normalColor);
        }

        // Play, pause, title, current time, previous, next and total time take normalColor; the
        // shuffle and repeat indicators take accentColor until updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 leaves toolbarColor and the controls' background untouched, while the
        // accent is always forwarded, so an accent of -1 re-derives the colors from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout lineLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (lineLayout != null) {
                lineLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accent);
    }

    /**
     * Overridden with an empty body, so the superclass's version does not run when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each step here is guarded by a flag or a null receiver field, so repeated starts do not bind
     * or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere is picked up when the screen
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            // Set before bindService so a second start during the pending bind does not bind
            // again; onStop clears both binding flags.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev614087.app987769.audio.action.START", null, this, AudioService.class);

            // Player type 0 is sent as a plain integer; the play button and the download-and-play
            // intent send the same value.
            intent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection.onServiceConnected
            // then fills audioService and refreshes the controls.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download outlives this screen.
        if (! cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while their fields are null; onStop
        // unregisters them and nulls the fields, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app987769.broadcast.ERROR");
            // An intent that carries categories matches only a filter listing all of them, so
            // adding DEFAULT lets broadcasts tagged with that category through as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver gets load, save, expand and error results from the manager;
        // PLAYLIST_SAVED is registered but has no branch in the receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes; when audioService is still null it shows the stopped
        // state, and onServiceConnected calls it again once the service is set.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return: an EXPANDED status re-runs the expansion,
        // a SAVED status reloads the file with a one-day age limit, and any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio545891_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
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

    @Override
    public void onPause() {
        // The first fully visible row is stored so restoreListPosition can scroll back to it.
        super.onPause();
        saveListPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance, which the platform
        // calls later, after onStop, only when the activity is recreated for a configuration
        // change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // The order matters: the playlist is saved while it is still intact, and the sync task is
        // cancelled before the cache service is unbound because its background loop reads
        // cacheService.
        super.onStop();

        if (playlistExpandable) {
            // No save is requested while the manager is already saving or expanding.
            if (! Audio545891_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background thread; the loop in doInBackground also
            // checks isCancelled on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The paused blink stops with the screen; onServiceConnected starts it again.
        stopTitleBlink();
        // Unbinding also while the bind is still pending releases that connection; both flags are
        // reset so the next onStart binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregistered here so no service or manager broadcast updates the views while the screen
        // is stopped.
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

        // Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up
        // again, and lets a posted progressUpdater run end without reposting.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a remembered spinner request is dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled, so AsyncTask calls its onCancelled instead of
        // onPostExecute and no result arrives for the destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this only when recreating for a configuration change, so
        // configChanging becomes true only in that case.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate; GettingTrackInfo is written only while a
        // fetch is pending, so onCreate's null check tells whether one was.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Hands the manager an empty playlist with the same name, id and modes that onCreate uses,
     * then starts an EXPAND request with the four resource arrays and the target file name. The
     * spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR with
     * status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545891_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545891/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The current playlist is set before the request starts; savePlaylistFile follows the same
        // order.
        Audio545891_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545891_track_files);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545891_track_titles);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545891_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545891_track_types);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545891_playlist.json");
        // The PLAYLIST_EXPANDED branch of the receiver requests no save of its own, while the
        // PLAYLIST_LOADED branch does.
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Autoplay is tried only when both the playlist and the service are present;
     * otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545891));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is preparing, or when
                // it is paused and holds a different playlist. Example: paused with the same
                // playlist gives false || (true && false) = false, so nothing starts.
                if (audioService.isPreparing() || audioService.isPaused() && ! isSame) {
                    playTrackAt(autoPlayIndex);
                }
                // Cleared whether or not the track started, so the intent's request is consumed on
                // the first refresh that has a bound service.
                autoPlayIndex = -1;
            } else {
                if (! pendingAutoPlay) {
                    // Without a pending request the method returns before clearing
                    // pendingAutoPlay, which is already false then.
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && ! isSame) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves first, even when nothing is played afterwards. A play request
     * for the row is sent only when the adapter has an item there and the service is bound; the
     * local playlist is handed to the service first.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a check, so this must not run before onCreate has set it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex is reset and autoplay turned off; the row itself travels in the
                // TRACK_INDEX extra.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling titleView makes the next updatePlaybackUi replace the title with the
                // service's track name.
                titleView = null;
                // When the service is not bound, binding it again lets onServiceConnected refresh
                // the controls; otherwise they are refreshed at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by the repeat and shuffle settings; the list position
        // uses the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev614087.app987769.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences in that
     * order; commit writes synchronously, and a null or empty prompt shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's list is
     * reshuffled only when it does not hold the same tracks in the same order as the local
     * playlist, and always when
     * there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        // The local list is updated first, so hasSameOrder below compares the service list against
        // the freshly shuffled local order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list can be the very object held in playlist, since onServiceConnected may
        // adopt it.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? ! serviceList.hasSameOrder(playlist) : true;

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" as the constant's name and read back by
                // loadShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * Preferences win. The local playlist, then the service, then OFF are used only when getPrefs
     * returns null, because loadRepeatMode otherwise supplies OFF for a missing key. Example: with
     * nothing stored, the default string "OFF" yields RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same chain as getRepeatMode: preferences, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant; setRepeatMode stores only mode.name(), which always matches.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule as loadRepeatMode: the stored value must be a ShuffleMode constant name, which
     * setShuffleMode writes through mode.name().
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity-private preferences, 0 when unset, and scrolls that row
     * into view; refreshPlaylistView calls it after each adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos == -1 ? 0 : pos;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // The player state name and current track are written only when a playlist
                    // exists.
                    if (playlist != null) {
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
        // The share item is pinned to the action bar when shareVisible, else removed. The refresh
        // item is kept only when needRefreshAction, and then a spinner remembered in
        // startProgressWhenReady starts now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Cached so startRefreshAnimation and stopRefreshAnimation can swap its action view
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finished by the MivorioActivity overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the checked shuffle and repeat entries follow
        // the current modes.
        Playlist.ShuffleMode currentMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                currentMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Starts at the OFF entry, so a mode outside the three cases still checks one
                // entry.
                int itemId = R.id.repeat_mode_off;

                switch (currentRepeat) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are passed on to the superclass.
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                // Share text comes from the service's current track when it has one, else from the
                // local playlist's current row, and falls back to listening_to with the app name.
                // Example: service track "Song" whose item shows its uri u gives the listening_to
                // text for "Song", a space, then u.
                String content = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackName();

                    // The no_track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0)
                            && (! title.equals(getString(R.string.no_track)))) {
                        content = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.showsUri())) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = describeTrack(playlist.getCurrentItem());
                }
                // Empty only when the service branch found neither a usable title nor a shown uri,
                // since describeTrack always returns a formatted string.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; without one they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // can return to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track message.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);

                toast.show();
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent whenever the service is bound, whichever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (! handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service is bound and holds the same playlist as this screen, whatever its
        // player state; paused and stopped players count too.
        return ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action constant as group id and the row position as item id, which
        // onContextItemSelected reads back; an invalid row gets no entries.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem selection = playlist.getItem(position);
            if (selection != null) {
                menu.setHeaderTitle(selection.title);
                menu.add(MENUID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service; the notification and alarm entries do
            // not.
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(MENUID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENUID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENUID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENUID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row and the group id the action; each listed action returns true
        // even when its preconditions fail and nothing happens.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        switch (item.getGroupId()) {
            case MENUID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; live streams and local files
                    // are skipped without a message.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code because the platform treats
                        // two PendingIntents with the same code and an equal intent as one,
                        // ignoring extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row, player type, playlist id, manager
                        // prefix, an optional title and a nested PendingIntent for loading the
                        // saved playlist file; it is wrapped in a PendingIntent and handed over
                        // with the download.
                        Intent playIntent = new Intent("com.mivorio.dev614087.app987769.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545891_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app987769.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio545891_PlaylistManager.createLoadIntent(this, "Audio545891_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app987769.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the same uri and play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENUID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENUID_CLEAR:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The cached copy is deleted through the bound service when available,
                        // else through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENUID_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Like download-and-play but without autoplay: AUTOPLAY is false and no play
                    // intent is attached.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614087.app987769.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app987769.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614087.app987769.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENUID_RINGTONE:
                if (ringtoneAllowed) {
                    // First step of the permission chain: without system write-settings permission
                    // that screen is requested first and onActivityResult resumes; with it, the
                    // storage permission is checked next.
                    if (! canWriteSettings()) {
                        requestWriteSettings(RINGTONE_REQUEST, position);
                    } else {
                        ensureWritePermission(RINGTONE_REQUEST, position);
                    }
                }
                break;
            case MENUID_NOTIFICATION:
                if (notificationAllowed) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(NOTIFICATION_REQUEST, position);
                    } else {
                        ensureWritePermission(NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case MENUID_ALARM:
                if (alarmAllowed) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(ALARM_REQUEST, position);
                    } else {
                        ensureWritePermission(ALARM_REQUEST, position);
                    }
                }
                break;
            case MENUID_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack always returns a formatted string, so the app-name
                            // fallback below applies only if that formatting yields an empty
                            // string.
                            String content = describeTrack(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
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
                break;
            case MENUID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(position);

                    if (selection != null) {
                        // Storing the item and showing TRACK_INFO_DIALOG is enough:
                        // onPrepareDialog starts the metadata fetch for it.
                        trackInfoItem = selection;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENUID_PLAY:
                // Play and resume both restart the row through playTrackAt.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENUID_RESUME:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENUID_PAUSE:
                // Pause acts only when the row is the current track of the playlist the service
                // holds; stop below uses the same test.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENUID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENUID_REWIND:
                // For the service's current row the player seeks to 0 and the stored progress is
                // reset; for any other row only the cache service's stored progress is reset. The
                // list redraws only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isSame) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by each handled group, so the menu counts as consumed even when the action did
        // nothing.
        return true;
    }

    /**
     * -1 means no pending request. The pair keeps the request kind (RINGTONE_REQUEST,
     * NOTIFICATION_REQUEST or ALARM_REQUEST) and the row across the write-settings screen, the
     * rationale dialog and the runtime permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Second step of the chain. With storage permission granted the sound is set at once and the
     * pair cleared; otherwise the pair is stored and the permission requested, after a rationale
     * dialog when the platform asks for one.
     */
    private void ensureWritePermission(int req, int code) {
        pendingPermissionRequest = req;
        pendingPermissionCode = code;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request kind doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell the
                                        // sound type from it.
                                        ActivityCompat.requestPermissions(Audio545891.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        // Declining the rationale drops the pending pair so no
                                        // later result acts on it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req);
            }
        } else {
            // Example: granted storage with req NOTIFICATION_REQUEST and code 4 sets row 4 as the
            // notification sound.
            switch (req) {
                case RINGTONE_REQUEST:
                    setAsRingtone(code, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(code, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(code, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code picks the sound type and pendingPermissionCode supplies the row. Example:
     * pending (RINGTONE_REQUEST, 4) and a granted result call setAsRingtone(4, TYPE_RINGTONE). An
     * empty result array, as after an interrupted request, does nothing; the pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for this package's write-settings
     * permission; the answer arrives in onActivityResult under
     * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int req, int code) {
        pendingPermissionRequest = req;
        pendingPermissionCode = code;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev614087.app987769"));
                                startActivityForResult(i, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Before API 23 this permission is granted at install, so the check is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * The item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records and onCreate restores.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch, if any; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Ends the fetch state, then on the UI thread swaps the progress dialog for the info dialog.
     * Example: item "Radio" and a result with song title "Tune" give trackInfoTitle "Radio", two
     * line separators, then "Tune"; an online value of 0 picks the offline status line.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final LoadResult resp) {
        resetTrackInfoState();

        // uiHandler is created with the activity on the main thread, so the body runs there even
        // when this is called from another thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);
                    // The empty result is recognised by reference against what LoadResult.empty()
                    // returns; with it or null, only the item's own title is shown and the stream
                    // section is blanked.
                    if ((resp != null) && (resp != LoadResult.empty())) {
                        String eol = System.getProperty("line.separator");

                        if (resp.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + resp.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(resp.online == 0
                                        ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol
                                + getString(R.string.metadata_current_listeners, resp.currentListeners,
                                resp.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, resp.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, resp.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, resp.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_MESSAGE);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task runs and no request is pending.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip the stream
     * query for that uri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * The view inflated for the info dialog; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, applied by a post after the description is set.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfoDialog until OK or cancel; saved and restored with the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * A stream uri to skip; volatile, and compared by isDifferentFromLastBad.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them;
     * onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_MESSAGE:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with a null parent because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onPrepareDialog from refilling the view
                                // and onSaveInstanceState from saving a scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and discards the dialog, so the
                        // next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO_MESSAGE each section (heading, divider line and text) shows only when its
     * string is non-empty, and the title falls back to track_has_no_title. For TRACK_INFO_DIALOG
     * this is where the fetch starts, so each showing of the progress dialog starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_MESSAGE:
                // Nothing is filled unless the info is marked as showing and its view exists.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View textLabel = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                textLabel = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                textLabel = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                textLabel = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the new text;
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_DIALOG:
                // Live streams use ShoutcastInfoTask unless the uri equals lastBadHtml, which
                // shows an empty result at once; assets open a file descriptor for
                // AssetMetadataTask; other items use RemoteTrackInfoTask. Without an item, an
                // error runnable is posted.
                if (trackInfoItem != null) {
                    final AudioItem audioItem1 = trackInfoItem;
                    if (audioItem1.source.isLive()) {
                        if (isDifferentFromLastBad(audioItem1.uri)) {
                            trackInfoItem = audioItem1;
                            AudioTrackLoadCallback resultCallbacks = new AudioTrackLoadCallback(this, audioItem1);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(resultCallbacks);
                            metadataTask = shoutcastTask;

                            shoutcastTask.execute(new String[] {audioItem1.uri});
                        } else {
                            showTrackInfoDialog(audioItem1, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem1;
                        TrackInfoCallback resultCallbacks = new TrackInfoCallback(this, audioItem1);

                        if (audioItem1.isAsset()) {
                            AssetMetadataTask localTask = new AssetMetadataTask(resultCallbacks);
                            metadataTask = localTask;
                            try {
                                String fname = audioItem1.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are looked up under the playlist folder. Folder "music"
                                // and URI "a.mp3" give "music/a.mp3". A null or empty folder
                                // (no playlist yet, as in a dialog restored before it is back)
                                // leaves the URI as it is.
                                fname = folder != null && ! "".equals(folder) ? folder + "/" + fname : fname;

                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed in the APK, since only uncompressed assets can
                                // be opened as descriptors.
                                AssetFileDescriptor fd = getAssets().openFd(fname);

                                localTask.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException ioe) {
                                // On failure the fetch state is cleared and TrackSelectRunnable is
                                // posted with the item instead of a metadata result.
                                ioe.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new TrackSelectRunnable(Audio545891.this, audioItem1));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(resultCallbacks);
                            metadataTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[] {audioItem1.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(Audio545891.this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now held and a request is
        // pending, the chain continues to the storage check; otherwise the request is dropped. The
        // superclass sees every result.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    ensureWritePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * position is the list row, and type is one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM. Live streams are refused for every type. Only the ringtone type is refused on
     * devices without phone service. The outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for ringtones phone service; each failure ends with a toast and no service
        // call.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        String label = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the uri when the
     * item shows it, or uses only the uri when the title is empty. Example: title "Song", no
     * artist, album "LP", year "1999" gives "Song (LP, 1999)". The text is always formatted
     * through listening_to, even when empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String content = "";

        if (audioItem != null) {
            String titletext = audioItem.title;

            if (titletext != null && titletext.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if ((artist != null && artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null && album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null && year.length() > 0)) {
                    hasYear = true;
                }
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    content = titletext + " (";
                    if (hasArtist) {
                        content += artist;
                        if (hasAlbum) {
                            content += ", " + album;
                        }
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else if (hasAlbum) {
                        content += album;
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else if (hasYear)  {
                        content += year;
                    }
                    content += ")";
                } else {
                    content = titletext;
                }
                if (audioItem.showsUri()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    content = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts its current row, or row 0
        // without a playlist; pause and stop are sent as service intents.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev614087.app987769.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // When the service holds this playlist, it moves to the neighbouring track;
                // otherwise only the local current row moves and the list redraws, and no playback
                // starts.
                if (isCurrentPlaylistPlaying()) {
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
                if (isCurrentPlaylistPlaying()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
     * Replaces the refresh item with an indeterminate progress view; before the menu exists, the
     * request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills the seek bar, times, title and play buttons from the service when it holds this
     * playlist, else resets them to a disabled 0:00 state with the no_track title. Without a seek
     * bar in the layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress uses the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service when no title view is cached, no title was
                    // set, or the placeholder is showing; a text from NOW_PLAYING_TEXT_CHANGED is
                    // kept otherwise.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackName());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 is shown as 0:00, and so is a duration of -1 below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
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
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress polling; progressUpdater reposts
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed anew on each call; a user drag seeks the service only
                // when it holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // updatePlayButtons additionally requires the service to hold this playlist.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file with allowedAge as the age limit in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which triggers an
     * expansion, or ERROR.
     */
    private void loadPlaylistFile(long allowedAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.action.LOAD", null,
                this, Audio545891_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545891_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }

    /**
     * The playlist to save is handed to the manager before the SAVE request starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.action.SAVE", null,
                this, Audio545891_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.FILENAME", "Audio545891_playlist.json");
        Audio545891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause ends up visible. Example: isPlaying true while the service
     * holds another playlist becomes false, so play shows and pause hides.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it normalColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * normalColor; OFF and any other mode show the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so each status message updates the same toast instead of creating a new
     * one.
     */
    private Toast statusToast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; setCurrentTime below does the same for the
     * current-time label.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The last title shown; saved with the instance state and compared with no_track to tell a
     * real title from the placeholder.
     */
    private String statusText;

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
     * Makes the time label visible again so a blink stopped mid-cycle does not leave it hidden;
     * does nothing until the label has been looked up.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 until onCreate resolves it through AppInfo.
     */
    int appNameResId = -1;

    /**
     * Each is null while unregistered; onStart uses that to decide whether to register.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * CacheSyncTask calls it from its background thread with the activity it holds. True only when
     * the cache service is bound, the uri is non-empty and a file exists at the path the service
     * gives for that uri.
     */
    static boolean isCachedOnDisk(Audio545891 audioActivity, String fromUri) {
        boolean result = false;

        if (audioActivity.cacheService != null && fromUri != null && fromUri.length() > 0) {
            String filePath = audioActivity.cacheService.getItemFilePath(fromUri);

            File file = new File(filePath);

            result = file.exists();
        }

        return result;
    }

    /**
     * Drops every broadcast unless the service holds this screen's playlist, so updates for other
     * playlists never reach these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev614087.app987769.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.STATE");
                // The STATE extra must be the name of an AudioService.State constant.
                AudioService.State playerState = AudioService.State.valueOf(stateName);

                // Preparing already shows the pause button and resets the progress to 0:00.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackName());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused starts the blinking time label; Preparing, Playing and Stopped
                        // stop it.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped blanks a real title but leaves the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if ((Audio545891.this.statusText != null) && (!Audio545891.this.statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after each state change so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates apply only while a seek bar is known; onStop clears it.
            if ("com.mivorio.dev614087.app987769.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev614087.app987769.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app987769.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder; a real text arriving while the player is
                // stopped is blanked when a real title already shows. Example: stopped, title
                // "Song", new text "Next" gives "".
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if ((Audio545891.this.statusText != null)
                            && (!Audio545891.this.statusText.equals(getString(R.string.no_track)))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev614087.app987769.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE");

                // Errors replace the title with their message; a null message leaves the title
                // unchanged.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither broadcast triggers any action here.
            if ("com.mivorio.dev614087.app987769.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev614087.app987769.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results; PLAYLIST_SAVED reaches this receiver but matches none
            // of its branches.
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it asks whether the service held the
                // old list. Example: no service gives false, a service with no playlist gives
                // true, otherwise the isSameAs result.
                boolean isSameAsServicePlaylist = (audioService != null)
                        ? audioService.getPlaylist() != null
                        ? audioService.getPlaylist().isSameAs(playlist)
                        : true : false;

                // Read before the swap, so a fallback to playlist.repeatMode or shuffleMode, used
                // when preferences are missing, reads the old list's modes.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist1 = Audio545891_PlaylistManager.getCurrentPlaylist();

                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncWithService carries the service's current track into the new list before
                    // the view and indicators are refreshed.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the file through the manager.
                    savePlaylistFile();

                    // When the service held the old list, it now gets the loaded one with
                    // startIndex reset.
                    if (isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // Resumes the blinking time label when the player is paused on this playlist.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The list is rebuilt from the resource arrays when no file was loaded.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsServicePlaylist = (audioService != null)
                        ? audioService.getPlaylist() != null
                        ? audioService.getPlaylist().isSameAs(playlist)
                        : true : false;

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist1 = Audio545891_PlaylistManager.getCurrentPlaylist();

                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev614087.app987769.Audio545891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev614087.app987769.PlaylistManager.extra.STATUS");

                if (stateText != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
                    // stops the spinner; saving and loading errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the service's current track when it switches to toSync. If the service's list is not
     * equal to this one but is the same playlist, its current index is checked against the track
     * the service actually has; on a mismatch that track is searched in toSync by item, then by
     * uri. Example: service index 3 holds another item than the current one, which toSync has at
     * 5, so toSync's current index becomes 5.
     */
    private void syncWithService(Playlist toSync) {
        if ((audioService != null) && (toSync != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.initStatic();
                // Both callers pass the field playlist, so toSync and playlist are the same object
                // here.
                if (! serviceList.isEqualTo(playlist)) {
                    if (! serviceList.isSameAs(toSync)) {
                        // A different playlist returns at once, so the service keeps its own list
                        // and startIndex.
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    AudioItem item;
                    if (currentIndex == -1
                            || ! AudioItem.isSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = toSync.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = toSync.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (toSync.isValidIndex(currentIndex)) {
                        toSync.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a list, also when the lists
                // are equal.
                toSync.playerState = audioService.getState();
            }
            audioService.setPlaylist(toSync);
            audioService.startIndex = 0;
        }
    }

    /**
     * Created with the activity, on the main thread, so its posts run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service plays; it stops once playback stops, the seek
     * bar is cleared or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private boolean serviceBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder, so the service must return that binder type.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking time label for a player paused on this playlist.
            if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this screen's list; one holding the same playlist has its
                // instance adopted, so the screen, the adapter and the service share one object.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay waits for the bound service; autoPlayIndex takes priority over
                // pendingAutoPlay, and both are cleared.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean serviceBinding = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the current cache file is selected, mergeAndDelete is called with
            // Audio545891_cache.dat, and a CacheSyncTask reconciles the list's cache states.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();

            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio545891_cache.dat");
            // A new task is created on each connect; onStop cancels and clears it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio545891.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Gates for the context menu entries and the share action; all start true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkOn = false;
    // Toggles the current-time label on each tick so it blinks while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility; stopTitleBlink restores VISIBLE.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Cleared when the cache service disconnects.
     */
    private StatusCallbacks pendingTask;

    /**
     * Reconciles each row's cache flag and download status with the files on disk, the network
     * state and the player. doInBackground runs off the main thread but reads the activity's
     * fields and returns whether anything changed; onPostExecute then redraws the list. activity
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545891 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean refresh = (Boolean) o;
            if (! isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // With the audio service bound, the loop also marks the playing row and stops stale
            // playing entries; without it, only the cached flags are reconciled.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean available = ConnectivityUtils.isNetworkAvailable();
                final boolean onWifi = ConnectivityUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // matches the current item.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            final boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag survives only when the network is reported
                                // available and the file exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (! (available && isCachedOnDisk(activity, uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (available && isCachedOnDisk(activity, uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // Uses the status read before the updates above, from the same
                                // cacheItem snapshot.
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // On Wi-Fi, queued remote non-live items are requested for
                                // download again.
                                if (onWifi && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (audioItem.isRemote() && ! audioItem.source.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING) || (status == CacheItem.DownloadStatus.STREAMING)) {
                                    if (! (isCurrent && isCurrentAudioItem)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs even for uris the
                            // cache does not report as available.
                            if (isCurrent && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, size = activity.playlist.size(); i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (available && isCachedOnDisk(activity, uri)) {
                                        // continue skips the updated flag below, so unchanged rows
                                        // cause no redraw.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (available && isCachedOnDisk(activity, uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the raw AsyncTask; onPostExecute casts it back to Boolean.
            return Boolean.valueOf(updated);
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Group ids of the context menu entries; they only need to be distinct from each other.
     */
    private static final int MENUID_RINGTONE = 1;
    private static final int MENUID_NOTIFICATION = 2;
    private static final int MENUID_ALARM = 3;
    private static final int MENUID_SHARE = 4;
    private static final int MENUID_TRACK_INFO = 6;
    private static final int MENUID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUID_ADD_TO_CACHE = 12;
    private static final int MENUID_CANCEL_DOWNLOAD = 13;

    private static final int MENUID_PLAY = 14;
    private static final int MENUID_RESUME = 15;
    private static final int MENUID_PAUSE = 16;
    private static final int MENUID_STOP = 17;

    private static final int MENUID_REWIND = 18;
    private static final int MENUID_CLEAR = 19;

    /**
     * Values 1 to 3 both name the sound type and serve as permission request codes; 50 identifies
     * the write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_MESSAGE = 2;
    static final int TRACK_INFO_DIALOG = 3;
}
