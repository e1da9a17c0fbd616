/*
 * Owns at most one MediaPlayer at a time. play releases the old player, builds a new one and
 * prepares it asynchronously; the listener callbacks then start it, move on at completion, or
 * fail. Static hooks called from playlist managers' worker threads are posted to the main-looper
 * handler before they touch playback. Positions are kept per track in the screens' audio cache
 * index, so a track with an entry resumes where it stopped. Every state change is mirrored into
 * the playlist and broadcast locally with the track name and errors.
 */
package com.mivorio.dev614087.app987769;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, remote files and live streams.
 * The screens bind to it, hand it their playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; it moves on by the playlist's repeat and shuffle modes and broadcasts its state,
 * position, now-playing text and errors. A PLAY intent for a playlist it does not hold, as sent
 * when a download finishes, makes it load that playlist through the manager first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev614087.app987769.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev614087.app987769.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app987769.extra.";

    /** The running service, for the managers' hooks. */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper, so work from the static hooks reaches the player on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile State state = State.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * True only between onPrepared and release; position, duration and seeks use the player only
     * while it holds.
     */
    private boolean prepared;
    private String trackName = "";
    /**
     * Used only while no playlist is set; with a playlist, the playlist's own repeatMode is read
     * and written instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** The playlist a PLAY intent asked for while it is being loaded. */
    private String pendingPlaylistId;
    /**
     * Set when a load is requested. onPlaylistLoaded plays only while it is true and clears it, so
     * one load starts playback once.
     */
    private boolean autoPlay;

    /** The track a PLAY intent without TRACK_INDEX plays. */
    public int startIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches none of the branches and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the last startIndex is used; -1 means the current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY naming a different playlist, or any playlist while none is held, waits for
            // the load. A PLAY naming the held playlist, or none, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // The system is not asked to recreate the service with these commands after killing it.
        return START_NOT_STICKY;
    }

    /** Loads the playlist through its manager; the track plays when onPlaylistLoaded brings it. */
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        // Overwriting startIndex also makes a later PLAY without TRACK_INDEX use this index.
        startIndex = index;
        autoPlay = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setTrackName(title);
        }
        // With no PLAYLIST_LOAD_INTENT nothing is sent. The pending play then waits for a matching
        // onPlaylistLoaded, or for setAutoPlay(false).
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load ends the pending play, so a later load of the same playlist does
            // not start it.
            autoPlay = false;
            broadcastError(e.toString());
        }
    }

    /** Called by a playlist manager, on its worker thread, once a saved playlist is loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The load must be for the pending id while autoPlay is still set; loads of
                    // other playlists and late ones are ignored.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the expanded playlist. The screen
     * hands the expanded playlist over itself, aligned with the track that is playing.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    /** Plays the track at index; a paused current track resumes, and -1 means the current track. */
    private void play(int index) {
        // An absent or empty playlist plays nothing and leaves the state as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // With a valid current index of 5 in a 10-track list, -1 plays track 5; an invalid
            // current index plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item returns before anything is released, so whatever is playing goes on.
        if (item == null) {
            return;
        }
        // Only a paused, still prepared, same track resumes. Any other case rebuilds the player,
        // even for the same track.
        if (state == State.Paused && prepared && item.isSameAs(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (prepared) {
            // The old track's position is saved before release, because reading it needs the
            // prepared player.
            keepPosition(player.getCurrentPosition());
        }
        release();
        // The index and currentItem change before preparing, so TRACK_CHANGED and the state
        // broadcasts refer to the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setTrackName(item.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset path is taken relative to the playlist's folder when there is one;
                // folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
                streaming = false;
            } else {
                // A downloaded copy in the audio cache is played rather than the network.
                AudioCacheMap cache = cache();
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                // When the item is not cached, or its recorded file no longer exists, the address
                // is streamed from the network.
                streaming = !new File(path).isFile();
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once; onPrepared starts playback later, or onError ends it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IO errors and MediaPlayer's runtime errors both end in fail, which stops and
            // broadcasts an error.
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a request during Preparing is ignored.
        if (state == State.Playing) {
            keepPosition(player.getCurrentPosition());
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position can be read only from a prepared player, so an unprepared one saves
        // nothing.
        if (prepared) {
            keepPosition(player.getCurrentPosition());
        }
        release();
        setState(State.Stopped);
    }

    private void release() {
        // prepared is cleared first, so the getters stop reaching the player before it is
        // released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioCacheMap cache = cache();
        // A saved position resumes the track; 90000 seeks 90 seconds in, while 0 or a track the
        // cache lacks starts at the beginning.
        int saved = cache != null ? cache.getItem(currentItem.uri).progress : 0;
        if (saved > 0) {
            mp.seekTo(saved);
        }
        // start is not held back for the seek; onSeekComplete broadcasts the position once the
        // seek ends.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing first clears prepared. keepPosition(0) then records the finished track as
        // starting over next time.
        release();
        keepPosition(0);
        // No playlist, or -1 from advance, stops playback; any other index plays next.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            setState(State.Stopped);
        } else {
            play(next);
        }
    }

    /** The screens' index of downloaded tracks; null until the cache service runs. */
    private static AudioCacheMap cache() {
        // Looked up by name each time, so an index registered after this service started is still
        // found.
        return AudioCacheService.getCache("audio_cache.dat");
    }

    /** Keeps the position in a track the cache knows, where the track resumes next time. */
    private void keepPosition(int millis) {
        AudioCacheMap cache = cache();
        // Only tracks that already have an entry are updated, so keeping a position never adds an
        // entry or evicts another.
        if (cache != null && currentItem != null && cache.isAvailable(currentItem.uri)) {
            cache.setProgress(currentItem.uri, millis);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        // stop saves the position if the player was prepared, so a failing track can resume later.
        stop();
        broadcastError(getString(R.string.unable_to_play, title));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so code that holds only the playlist sees it too.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void setTrackName(String name) {
        trackName = name;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", name));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All broadcasts stay within the app. Because they carry the default category, a
        // receiver's filter must include that category to match.
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    /** Takes the playlist to play from; what is playing goes on. */
    public void setPlaylist(Playlist newPlaylist) {
        // The current track keeps playing; the next play, next or previous uses the new list.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list takes over the service's current state.
            newPlaylist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A pending play of a playlist being loaded is dropped when false. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /** True while the current track plays from the network rather than from a file. */
    public boolean isStreaming() {
        // Reports false while Preparing or Stopped, even for a network track.
        return streaming && (state == State.Playing || state == State.Paused);
    }

    /** True when a track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The length of the track in milliseconds, -1 when unknown. */
    public int getDuration() {
        // player is never null while prepared is true, because release clears both together.
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, -1 when there is none. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // A seek before preparation is dropped, not queued.
            player.seekTo(millis);
        }
    }

    public String getTrackName() {
        return trackName;
    }

    /** The item being played, which may differ from the playlist's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The mode is kept here too, so it holds while no playlist is set; a playlist set
            // later keeps its own mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
