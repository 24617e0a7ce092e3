/*
 * Runs audio playback as a started and bound service that owns one MediaPlayer and the current
 * Playlist. Commands arrive as start intents (play, pause, stop, previous, next), while bound
 * clients use the getters and seekTo through ServiceBinder. A PLAY naming an unknown playlist
 * registers a one-shot receiver, fires the manager's load intent and waits for PLAYLIST_LOADED,
 * reading the playlist the manager stored through onPlaylistLoaded. Every state change is copied
 * onto the playlist and broadcast; Playing puts the service in the foreground and starts
 * once-a-second position reports, and Stopped ends the started service.
 */
package com.mivorio.dev455392.app982378;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a page hands it, one track at a time, and reports through local
 * broadcasts. PLAY carries the track index; a PLAY for a playlist it doesn't hold first has that
 * playlist's manager load it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from setting the data source until onPrepared starts the player.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.mivorio.dev455392.app982378.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev455392.app982378.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev455392.app982378.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev455392.app982378.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev455392.app982378.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist a manager loaded last. A PLAY waiting for its playlist takes it from here once
     * the manager's PLAYLIST_LOADED broadcast names it.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Where a track started afresh begins, in milliseconds.
     */
    public int startPosition;
    /**
     * On by default, so a track restarted at the playlist's current index picks up the saved
     * trackPosition.
     */
    private boolean resumeLastPosition = true;
    private Playlist playlist;
    /**
     * Used only while no playlist is set; getRepeatMode prefers the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * False from playTrack until onPrepared, and again after stop; it guards every player query
     * that needs a prepared track.
     */
    private boolean trackLoaded;
    /**
     * Chosen in playTrack and applied in onPrepared; 0 or less means no seek.
     */
    private int seekOnStart;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver loadReceiver;
    /**
     * Bound to the main looper, so position updates and their removal all run on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Sends the position once a second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The state test ends the loop by itself once playback pauses or stops; setState
            // removes any pending run before posting, so only one loop is active.
            if (state == State.Playing) {
                broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED")
                        .putExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Must be set before the matching PLAYLIST_LOADED broadcast arrives, because the receiver in
     * loadAndPlay reads it at that moment and ignores the broadcast otherwise.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the expanded playlist, which takes the place of the one loaded last.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from API 26; on older versions the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new binder, through which clients reach the public
        // methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_ID");
            // A load is needed only for a named playlist other than the one held; a PLAY without
            // PLAYLIST_ID plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_MANAGER_PREFIX"),
                        (PendingIntent) intent.getParcelableExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.moveToNext(Playlist.AdvanceType.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        // Not sticky: if the system kills the service it is not restarted to replay a command.
        return START_NOT_STICKY;
    }

    /**
     * Sends the manager's load intent and plays index once its PLAYLIST_LOADED broadcast names
     * the playlist.
     */
    private void loadAndPlay(final String playlistId, final int index, String managerPrefix, PendingIntent loadIntent) {
        // Only one load waits at a time: a newer PLAY drops the receiver waiting for an older
        // playlist.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Playlist loaded = loadedPlaylist;
                // Both the stored playlist and the broadcast's id must name the requested
                // playlist, so a load for another playlist, or one whose playlist is not stored
                // yet, is ignored and the receiver keeps waiting.
                if (loaded != null && playlistId.equals(loaded.id)
                        && playlistId.equals(intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID"))) {
                    broadcastManager.unregisterReceiver(this);
                    loadReceiver = null;
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        // For example the prefix "x.Mgr." gives the action "x.Mgr.broadcast.PLAYLIST_LOADED", so
        // the prefix carries its own trailing dot.
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // A cancelled intent reports an error; the receiver stays registered until the next
            // load or onDestroy.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sendError(e.toString());
        }
    }

    /**
     * Resumes the paused track when index is the current one; otherwise starts the track at
     * index, or at the current index (0 without one) for -1.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example -1 with a valid current index of 3 plays track 3; with no valid current
        // index it plays track 0.
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs the same index and the same track there, so an item that changed under
        // that index starts afresh instead.
        if (state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The test runs before setCurrentIndex, so the saved position is used only when the track
        // is the current one again. For example pausing at 42000 ms and playing the same index
        // starts at 42000, while a different index starts at startPosition.
        seekOnStart = resumeLastPosition && index == playlist.getCurrentIndex() ? playlist.trackPosition : startPosition;
        playlist.setCurrentIndex(index);
        currentItem = item;
        trackLoaded = false;
        // One player serves the service's whole life; reset returns it to idle so a new data
        // source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                // Assets are opened from the playlist's folder when it has one.
                String path = item.url;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                final AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs by the time it returns, so the descriptor
                // is closed at once.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing keeps any foreground notification up during a track change, because
            // setState drops the foreground only for Paused and Stopped.
            setState(State.Preparing);
            broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.mivorio.dev455392.app982378.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            sendError(e.toString());
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // The duration is stored on the item itself, so anyone holding the same AudioItem sees it.
        currentItem.duration = mediaPlayer.getDuration();
        if (seekOnStart > 0) {
            mediaPlayer.seekTo(seekOnStart);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Goes on by the repeat mode: the same track, the next one, the first after the last, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared so that replaying the finished track does not seek to where it ended.
        playlist.trackPosition = 0;
        playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        // The move may leave no valid index, for example past the last track, and then playback
        // stops.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        sendError(getString(R.string.audio_playback_error, what, extra));
        stop();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Stored on the playlist, which playTrack reads when this track is started again.
            playlist.trackPosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        trackLoaded = false;
        setState(State.Stopped);
        // Ends the started service; a bound client keeps the instance alive until it unbinds.
        stopSelf();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the playlist object, so anything holding that playlist sees the state
            // too.
            playlist.state = newState;
        }
        broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev455392.app982378.extra.STATE", newState.name())
                .putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0));
        if (newState == State.Playing) {
            // Called again on each switch to Playing, which replaces the notification with the
            // current track's text.
            startForeground(R.id.audio_playback_notification, buildNotification());
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Shows the track and playlist; tapping it opens the playlist's own page.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            // The page is the class named on the playlist; without one the notification opens
            // nothing when tapped.
            final Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void sendError(String message) {
        broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.ERROR")
                .putExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category so it matches filters that require it, as the
        // cache services' replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Pending position updates go first so none runs against a released player.
        handler.removeCallbacks(positionUpdater);
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        if (player != null) {
            // release frees the player's native resources; nulling it makes a later playTrack
            // create a new one.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When true, starting the playlist's current track again begins where it was paused
     * (the playlist's trackPosition); when false, at startPosition.
     */
    public void setResumeLastPosition(boolean resumeLastPosition) {
        this.resumeLastPosition = resumeLastPosition;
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

    /**
     * True once the track is prepared, so its duration and position are known.
     */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public boolean isStreaming() {
        // The null checks cover no track yet and items unparcelled without a type.
        return currentItem != null && currentItem.trackType != null && currentItem.trackType.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the url when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getDuration() {
        // Also -1 while preparing, since trackLoaded is still false then.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; the broadcast carries the requested position, not
        // one read back from the player.
        if (trackLoaded) {
            player.seekTo(position);
            broadcast(new Intent("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Kept in both places so a mode chosen before any playlist exists is not lost;
        // getRepeatMode reads the playlist's when there is one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Sequential when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
