/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a list with play,
 * pause, skip, seek, shuffle and repeat controls, and hands playback to a bound AudioService.
 * onCreate wires the controls and either builds the playlist from resource arrays or asks
 * Audio540840_PlaylistManager to load or expand it. The result comes back as local broadcasts.
 * onStart binds the service and registers both receivers, and onStop saves, unbinds and
 * unregisters them, so each step belongs to that lifecycle pair. When the service plays a playlist
 * that isSameAs the shown one, both hold one Playlist object and the UI follows the service's
 * broadcasts. Shuffle and repeat modes live in shared preferences and are copied onto every
 * playlist this screen builds or receives.
 */
package com.mivorio.dev455392.app982378;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * source for PlaylistAdapter. The playlist field is the list on screen and may be the same object
 * the service is playing.
 */
public class Audio540840 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * One checker is shared by every instance, and isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the write-settings screen. It lies outside 1 to 3, the codes setRingtone
     * uses for the storage permission, so the two result callbacks can tell them apart.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * The stored values are enum names read back with valueOf, so a stored name that no longer
     * matches a constant makes valueOf throw.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private AudioService audioService;
    /**
     * True only between a successful bindService and the matching unbindService. It keeps onStart
     * from binding twice and onStop from unbinding when no bind took place.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    RecyclerView trackList;
    private LinearLayoutManager trackLayoutManager;
    Playlist playlist;
    /**
     * Set once in onCreate. It decides the loading path, whether the refresh menu item exists, and
     * whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu runs. A refresh started before then is recorded in
     * startProgressWhenReady and replayed when the menu appears.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private SeekBar seekBar;
    /**
     * Both colors come from the toolbar theme in onCreate: selected for active controls,
     * unselected for dimmed shuffle and repeat indicators.
     */
    private int selectedIconColor;
    private int unselectedIconColor;
    /**
     * Created once and reused, so a quick run of taps replaces the text instead of queueing
     * several toasts.
     */
    private Toast toast;

    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed or cancelled. onPrepareDialog
     * refills dialog 2 only while it is set.
     */
    boolean infoDialogRequested;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    int infoDuration;
    /**
     * The item picked in the context menu, read when progress dialog 3 is prepared;
     * stopTrackInfoRequest clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled in onDestroy or when the progress dialog is cancelled,
     * and set to null by stopTrackInfoRequest.
     */
    MetadataTask trackInfoTask;
    /**
     * When non-null, requestTrackInfo skips the remote lookup for live streams. It is volatile, so
     * a write from another thread is seen here.
     */
    volatile String metadataErrorMessage;

    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Created with the activity, so the tasks it posts run on the activity's thread after the
     * current step finishes.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540840_activity_title);

        // Inflate the music controls into the ViewStub and wire up their buttons
        final ViewStub viewStub = findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from music_controls, and the findViewById
        // calls below find its children directly.
        viewStub.setInflatedId(View.NO_ID);
        viewStub.inflate();
        final Context toolbarContext = ThemeUtils.getThemedContext(this, ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme));
        selectedIconColor = ThemeUtils.getIconColor(toolbarContext);
        unselectedIconColor = ThemeUtils.getInactiveIconColor(toolbarContext, selectedIconColor);
        // Every control starts in the selected color; updateModeIcons at the end of onCreate
        // re-tints the shuffle and repeat indicators from the saved modes.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            final ImageView button = findViewById(id);
            button.setOnClickListener(this);
            button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(selectedIconColor);
        }
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            // Only user drags seek, and only while the service is on this playlist
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // fromuser excludes the setProgress calls made by updatePlaybackUi and the
                // receiver, so position updates from the service never loop back into seeks.
                if (fromuser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormat.format(progress));
                }
            }
        });

        trackList = findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // While the manager works on this playlist its broadcast brings the list; otherwise an
        // expandable playlist is loaded (and expanded when there is no fresh copy), and any other
        // one is built from the resource arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio540840_track_types, R.array.Audio540840_track_files);
        if (Audio540840_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Audio540840_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable) {
            loadPlaylist(86400000L); // 1 day
        } else {
            // This path fills playlist before onStart binds, so onServiceConnected can compare it
            // with the service's list. On the manager paths playlist can still be null at
            // connection, and syncing waits for PlaylistManagerReceiver.
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio540840_track_files, R.array.Audio540840_track_titles,
                    R.array.Audio540840_track_descriptions, R.array.Audio540840_track_types).build();
            refreshTrackList();
        }
        // The icons read the preferences, not the playlist, so they are correct even before any
        // playlist exists.
        updateModeIcons();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the AudioService
        if (!serviceBound) {
            final Intent intent = new Intent("com.mivorio.dev455392.app982378.audio.action.START", null, this, AudioService.class);
            // If bindService returns false, serviceBound stays false and onStop does not try to
            // unbind.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev455392.app982378.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        // Both receivers are created and registered on every onStart and unregistered on every
        // onStop, so registrations stay paired.
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // On the first start audioService is still null, so this shows no_track at 0:00 until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause and restored by refreshTrackList when the
        // adapter is first created.
        saveListState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio540840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // audioService is not cleared here, only in onServiceDisconnected and onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Broadcasts sent while stopped are lost; the updatePlaybackUi call in onStart and
        // onServiceConnected catches the screen up.
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Also clears startProgressWhenReady, so a later menu creation does not replay an old
        // refresh request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener no longer posts dialog work after destroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        // Clears the task and pending item so no stale state outlives the activity.
        stopTrackInfoRequest();
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; the result can be null,
            // which the next check allows for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (playlist != null && audioService != null) {
                final Playlist remotePlaylist = audioService.getPlaylist();
                // The service's copy of this playlist is adopted, so both share one current
                // index; a service without a playlist gets this one.
                if (playlist.isSameAs(remotePlaylist)) {
                    // From here the service and this screen share one object, so an index change
                    // made by either is seen by both.
                    playlist = remotePlaylist;
                    refreshTrackList();
                } else if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    // A service holding a different, non-empty playlist is left alone, and this
                    // screen then shows no_track because isPlayingThisPlaylist is false.
                    audioService.setPlaylist(playlist);
                }
            }
            updatePlaybackUi();
        }

        public void onServiceDisconnected(ComponentName className) {
            // serviceBound stays true, so onStop still calls unbindService for the binding.
            audioService = null;
        }
    };

    /**
     * Used by both the resource path and expandPlaylist, so every playlist built here gets the
     * same name, origin and owner, and the modes currently saved in preferences.
     */
    private Playlist.Builder newPlaylistBuilder() {
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio540840/playlist_4";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /**
     * The answer comes back asynchronously as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast, handled by PlaylistManagerReceiver. maxAgeMillis is passed on to the manager
     * unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.action.LOAD", null, this, Audio540840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540840_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a playlist with this page's id and modes but no tracks, and the resource
     * arrays to build them from; it saves the result to the file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540840_PlaylistManager.class);
        // The playlist is handed over through a static slot before the service starts, so the
        // manager finds it when it handles the intent.
        Audio540840_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540840_track_files);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540840_track_titles);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540840_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540840_track_types);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540840_playlist.json");
        // Asks the manager to write the expanded playlist to the same file name loadPlaylist
        // reads, so the next onCreate can load it.
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.action.SAVE", null, this, Audio540840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540840_playlist.json");
        // Same static handoff as expandPlaylist: the slot must hold the playlist before
        // startService queues the SAVE action.
        Audio540840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        // Only the first call creates the adapter and restores the saved scroll position. Later
        // calls swap the playlist into the existing adapter, so the user's scroll is not reset.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540840));
            // getPreferences is this activity's own preference file, separate from the shared file
            // getPrefs returns.
            trackLayoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    private void saveListState() {
        // Returns NO_POSITION (-1) when no row is fully visible, for example on an empty list.
        // That case is stored as 0, so the restore never scrolls to -1.
        final int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        // commit writes synchronously, so the value is on disk before the activity can be killed
        // after pause.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex).commit();
    }

    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as NO_POSITION from an adapter row being removed, is ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Hands this playlist to the service and asks it to play the track at index.
     */
    private void playTrackAt(int index) {
        // Also returns when the service is not yet connected, so a tap before binding has no
        // effect.
        if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set before the playlist is handed over, so the service receives it already
        // pointing at the chosen track.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        // Force a reload
        audioService.startPosition = 0;
        // Together with startPosition 0 this makes the chosen track start from its beginning
        // instead of a remembered position.
        audioService.setResumeLastPosition(false);
        // An explicit intent to the service's own class carries its play action and the index
        // chosen above.
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", index);
        startService(intent);
        updatePlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // Requires a connected service and a shown playlist. Every check below that the screen is
        // attached to playback goes through this method.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding the shuffle and repeat modes, separate from the
        // per-activity file that holds listIndex.
        return getSharedPreferences("com.mivorio.dev455392.app982378.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Defaults to OFF when nothing has been saved yet; SEQUENTIAL is the matching default for
        // shuffle below.
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service, the playlist and the preferences each get the mode. The preference is
        // written before updateModeIcons, which reads it back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString(REPEAT_MODE_KEY, mode.name()).commit();
        updateModeIcons();
        showToast(toastText);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders the playlist here; choosing SEQUENTIAL just sets the field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            trackList.getAdapter().notifyDataSetChanged();
        }
        // The preference must be committed before updateModeIcons, which reads the mode from
        // preferences, not from the playlist.
        getPrefs().edit().putString(PLAYLIST_MODE_KEY, mode.name()).commit();
        updateModeIcons();
        showToast(toastText);
    }

    private void updateModeIcons() {
        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        shuffleIcon.setColorFilter(getEffectiveShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? selectedIconColor : unselectedIconColor, PorterDuff.Mode.SRC_IN);
        final Playlist.RepeatMode rMode = getEffectiveRepeatMode();
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        // Traced: ONE_TRACK shows the repeat-one icon in the selected color, ALL_TRACKS the plain
        // icon selected, and OFF the plain icon in the dimmed color.
        repeatIcon.setImageResource(rMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIcon.setColorFilter(rMode == Playlist.RepeatMode.OFF ? unselectedIconColor : selectedIconColor, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String toastText) {
        // The options-menu paths pass null, so mode changes made from the menu are silent and only
        // the indicator buttons toast.
        if (toastText == null || toastText.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(toastText);
        toast.show();
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Shows the service's track, position and play state while it is on this playlist, and
     * no_track at 0:00 otherwise.
     */
    private void updatePlaybackUi() {
        final boolean attached = isPlayingThisPlaylist();
        // The attached flag short-circuits each check, so audioService is never dereferenced while
        // it is null.
        final boolean loaded = attached && audioService.isTrackLoaded();
        final boolean playing = attached && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(loaded);
        // When nothing is loaded the bar is disabled with max and progress 0, and both time labels
        // read 0.
        seekBar.setMax(loaded ? audioService.getDuration() : 0);
        seekBar.setProgress(loaded ? audioService.getCurrentPosition() : 0);
        setText(R.id.time_current, TimeFormat.format(loaded ? audioService.getCurrentPosition() : 0));
        setText(R.id.time_total, TimeFormat.format(loaded ? audioService.getDuration() : 0));
        // A stopped service, or one on another playlist, shows the no_track string in place of the
        // now-playing text.
        setText(R.id.track_title, attached && !audioService.isStopped() ? audioService.getNowPlayingText() : getString(R.string.no_track));
        if (trackList.getAdapter() != null) {
            // Redraws the rows, so the current-track highlight follows the service's index.
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the progress.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu does not exist yet; onCreateOptionsMenu calls this method again once
            // refreshMenuItem is set.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh requested before the menu existed, for example by onCreate while
            // the manager was already expanding.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // A playlist built from resources cannot be re-expanded, so its refresh item is
            // removed.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final Playlist.RepeatMode rMode = getEffectiveRepeatMode();
        // Runs each time the menu opens and checks exactly one shuffle item and one repeat item,
        // taken from the saved preferences.
        menu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        menu.findItem(rMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : rMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // The playing track, else the playlist's current one, else the app
                String shareText = "";
                // Prefers the service's loaded track even when the service plays another playlist;
                // otherwise the shown playlist's current track, otherwise the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    shareText = buildShareText(audioService.getCurrentItem());
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    shareText = buildShareText(playlist.getCurrentItem());
                } else {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, AppNames.getThemeId(this)));
                }
                startShare(shareText);
                return true;
            case R.id.goto_current_track:
                // This screen answers this item only with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent as a service intent, the same way as play and pause.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                // Starts the manager's EXPAND action and the refresh animation; the result arrives
                // as a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startShare(String shareText) {
        // A plain-text ACTION_SEND started directly, so the system picks or asks for the app that
        // receives it.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    /**
     * "Listening to title (album, artist, year) url", leaving out what the track lacks.
     */
    private String buildShareText(AudioItem audioItem) {
        // Example: album "A", artist null, year "1999" gives details "A, 1999" and shareText
        // "Title (A, 1999)"; with no parts at all it is just "Title".
        String details = "";
        for (String part : new String[]{audioItem.album, audioItem.artist, audioItem.year}) {
            if (part != null && part.length() > 0) {
                details += (details.length() > 0 ? ", " : "") + part;
            }
        }
        String shareText = audioItem.title + (details.length() > 0 ? " (" + details + ")" : "");
        // The url is appended only when the item reports it as shareable.
        if (audioItem.hasShareableUrl()) {
            shareText += " " + audioItem.url;
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * The track's position is the item id and the action the group id: 6 track info, 1 ringtone
     * (only on a phone), 2 notification sound, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A null playlist or an index with no item yields no menu entries at all.
        final AudioItem trackItem = playlist != null ? playlist.getItem(position) : null;
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Devices whose telephony manager reports no phone type get no ringtone entry.
            if (isCellularDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position, as set in onCreateTrackContextMenu.
        final int position = menuItem.getItemId();
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Items that do not resolve to a track, including other menus' items, go to the
        // superclass.
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Preparing the progress dialog starts the lookup
                pendingTrackInfoItem = item;
                // onPrepareDialog(3) reads pendingTrackInfoItem, so the field must be set before
                // showDialog.
                showDialog(3);
                break;
            case 1:
            case 2:
            case 3:
                // The group number, 1 to 3, is passed on as the sound kind.
                setRingtone(menuItem.getGroupId(), position);
                break;
            case 4:
                startShare(buildShareText(item));
                break;
        }
        return true;
    }

    /**
     * group is the menu group, 1 to 3, and doubles as the permission request code; the position
     * waits in pendingRequestArg until the settings screen or the permission answers.
     */
    private void setRingtone(int group, int position) {
        // Stored first, so onActivityResult or onRequestPermissionsResult can finish the request
        // after the user answers.
        pendingRequestCode = group;
        pendingRequestArg = position;
        // The checks run in order: write-settings access, then the storage permission, then
        // setting the sound. Each answer re-enters this chain one step further.
        if (!canWriteSettings()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.write_settings_permission_request)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev455392.app982378"));
                            // Returns through onActivityResult with WRITE_SETTINGS_REQUEST, which
                            // re-runs setRingtone with the stored group and position.
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).create().show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The group doubles as the request code, so onRequestPermissionsResult recovers the
            // sound kind from it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
        } else {
            // Groups 1, 2 and 3 are the sound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
            setItemAsSound(position, group == 3 ? RingtoneManager.TYPE_ALARM : group);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enters setRingtone only if access is now granted and a request is still pending. That
        // call may then ask for the storage permission.
        if (requestCode == WRITE_SETTINGS_REQUEST && canWriteSettings() && pendingRequestCode != -1) {
            setRingtone(pendingRequestCode, pendingRequestArg);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone requests; code 3 maps to TYPE_ALARM exactly as in
        // setRingtone.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingRequestArg, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every permission answer, granted or not, and for
        // any request code.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings grant exists, so access counts as given.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isCellularDevice() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; SetRingtoneService
     * does the work. Live streams can't be a sound.
     */
    private void setItemAsSound(int position, int type) {
        final AudioItem item = playlist.getItem(position);
        // Maps the type to its display name for the toasts; any value other than TYPE_RINGTONE and
        // TYPE_NOTIFICATION is named as an alarm sound.
        final String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        // The sound is not set unless external storage reports MEDIA_MOUNTED.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else {
            final Intent sendIntent = new Intent(this, SetRingtoneService.class);
            sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder goes along with the item, as the same folder is used to resolve
            // asset paths in requestTrackInfo.
            sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", type);
            startService(sendIntent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The track info; closing it ends infoDialogRequested
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                infoDialogRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                infoDialogRequested = false;
                            }
                        }).create();
            case 3:
                // The wait during a lookup; cancelling it cancels the lookup
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        stopTrackInfoRequest();
                        // Removing the dialog means the next lookup gets a fresh progress dialog,
                        // and with it a fresh onPrepareDialog call.
                        removeDialog(3);
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each showing of dialog 3 starts a new
        // lookup for pendingTrackInfoItem.
        if (id == 2 && infoDialogRequested) {
            updateTrackInfo();
        } else if (id == 3) {
            requestTrackInfo(pendingTrackInfoItem);
        }
    }

    /**
     * A live stream's figures come from its server's status page, unless that page was bad last
     * time (metadataErrorMessage keeps its text): then the item alone is shown. A file's details
     * come from its tags.
     */
    private void requestTrackInfo(final AudioItem trackItem) {
        if (trackItem.trackType.isLiveStream()) {
            if (metadataErrorMessage != null) {
                // Posted instead of called directly, so the info is shown after onPrepareDialog
                // returns.
                handler.post(new ShowTrackInfoTask(this, trackItem));
                return;
            }
            // An anonymous subclass adds failure handling: a null result clears the request and
            // posts TrackInfoFailedTask.
            final RemoteMetadataTask task = new RemoteMetadataTask(new TrackMetadataListener(this, trackItem)) {
                @Override
                protected void onPostExecute(TrackMetadata metadata) {
                    super.onPostExecute(metadata);
                    if (metadata == null) {
                        stopTrackInfoRequest();
                        // Posted instead of run directly, so the failure handling runs after
                        // onPostExecute has returned.
                        handler.post(new TrackInfoFailedTask(Audio540840.this));
                    }
                }
            };
            trackInfoTask = task;
            task.execute(trackItem.url);
        } else if (trackItem.isAsset()) {
            try {
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the url alone.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + trackItem.url : trackItem.url);
                final AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedCallback(this, trackItem));
                trackInfoTask = task;
                task.execute(fd);
            } catch (IOException e) {
                stopTrackInfoRequest();
                // An asset that cannot be opened clears the request and reports the failure the
                // same way as a failed remote lookup.
                handler.post(new TrackInfoFailedTask(this));
            }
        } else {
            // Tracks that are neither live streams nor assets are read as streams from their url.
            final StreamMetadataTask task = new StreamMetadataTask(new TrackInfoLoadedCallback(this, trackItem));
            trackInfoTask = task;
            task.execute(trackItem.url);
        }
    }

    /**
     * The stream's song title goes under the track's title and its figures into the comment.
     */
    void showTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        // Closes the progress dialog, clears the finished request and drops the old info dialog
        // before filling the fields.
        removeDialog(3);
        stopTrackInfoRequest();
        resetTrackInfoDialog();
        final String linesep = System.getProperty("line.separator");
        // Example: title "Radio" with song "Song" gives "Radio", a blank line, then "Song"; an
        // empty song title leaves just "Radio".
        infoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + linesep + linesep + metadata.getSongTitle() : trackItem.title;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // A non-zero status reads as online, zero as offline. The listener counts and bitrate
        // follow on separate lines.
        infoComment = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + linesep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + linesep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + linesep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + linesep + getString(R.string.metadata_bitrate, metadata.bitrate);
        infoDuration = trackItem.duration;
        // trackInfoView was set to null by resetTrackInfoDialog, so this returns at once; the
        // dialog's own onPrepareDialog fills it.
        updateTrackInfo();
        // Must be set before showDialog(2), because onPrepareDialog fills the dialog only while
        // the flag is true.
        infoDialogRequested = true;
        showDialog(2);
    }

    void stopTrackInfoRequest() {
        // It drops only the references and does not cancel the task; callers that need cancelling
        // call cancel(true) first.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The dialog is built anew for the next track, so it opens at its top.
     */
    void resetTrackInfoDialog() {
        // removeDialog discards the managed dialog, and nulling trackInfoView stops
        // updateTrackInfo from writing to its old view.
        removeDialog(2);
        trackInfoView = null;
    }

    /**
     * Puts the info fields into the dialog; a section without text is hidden.
     */
    void updateTrackInfo() {
        // Returns early before dialog 2 has been created, for example when called from
        // showTrackInfo right after the reset.
        if (trackInfoView == null) {
            return;
        }
        // A known duration goes on its own line under the title
        final String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoDuration > 0
                ? title + System.getProperty("line.separator") + TimeFormat.format(infoDuration) : title);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        // The description section is always passed null, so it is always hidden.
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, null);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Both null and empty text hide the heading, its line and the text together.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.play) {
            // The play button plays the current index. Unlike playTrackAt, it leaves startPosition
            // and the resume setting as they are.
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", playlist.getCurrentIndex());
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent even when the service plays another playlist.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The skip buttons go to the service when it is on this playlist; otherwise they only
            // move the local selection.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // These only move the local playlist's index; nothing is sent to the service.
                    playlist.moveToPrevious();
                } else {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                }
                trackList.getAdapter().notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF
            switch (getEffectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked on every broadcast, so a service that switches to another playlist stops
            // updating this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0.
                final int position = intent.getIntExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormat.format(position));
            } else if ("com.mivorio.dev455392.app982378.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title until the next STATE_CHANGED or
                // NOW_PLAYING_TEXT_CHANGED broadcast calls updatePlaybackUi.
                setText(R.id.track_title, intent.getStringExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE"));
            } else {
                // STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED both redraw the whole playback area.
                updatePlaybackUi();
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the shown one, keeping this page's modes; one that
     * couldn't be loaded is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.Audio540840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load leads straight to expanding from resources, which restarts the
                // refresh animation.
                expandPlaylist();
                return;
            }
            // Every other answer, ERROR included, ends the refresh animation.
            stopRefreshAnimation();
            final Playlist newPlaylist = Audio540840_PlaylistManager.getCurrentPlaylist();
            // On ERROR, or when the manager holds no playlist, the shown playlist stays as it was.
            if (!action.endsWith("ERROR") && newPlaylist != null) {
                // The saved modes override whatever the loaded file carried.
                newPlaylist.repeatMode = getEffectiveRepeatMode();
                newPlaylist.shuffleMode = getEffectiveShuffleMode();
                // The service's current track carries over when it plays this playlist
                if (isPlayingThisPlaylist() && audioService.getCurrentItem() != null) {
                    // The current track is matched by url in the new list, so the highlight and
                    // the service stay on the same track.
                    newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(audioService.getCurrentItem().url));
                    newPlaylist.state = audioService.getState();
                    // The service switches to the new object, so it and this screen keep sharing
                    // one playlist.
                    audioService.setPlaylist(newPlaylist);
                }
                playlist = newPlaylist;
                refreshTrackList();
                updatePlaybackUi();
            }
        }
    }
}
