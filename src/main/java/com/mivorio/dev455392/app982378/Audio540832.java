/*
 * Shows one playlist in a RecyclerView and plays it through AudioService, which onStart binds and
 * onStop unbinds. Commands go out as startService intents, and state, position and title come back
 * as local broadcasts, which are acted on only while the service holds this screen's playlist. The
 * list is either built from string arrays or, when expandable, loaded, expanded and saved by
 * Audio540832_PlaylistManager, whose results also return as broadcasts. Shuffle and repeat modes
 * live in shared preferences and are pushed to both playlists. Row context menus fetch track info,
 * share, manage downloads, or set a track as a system sound after permission checks.
 */
package com.mivorio.dev455392.app982378;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

public class Audio540832 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Starting value shared by the ringtone, notification, alarm and share enable flags below.
     * Those flags gate both the context menu entries and the handlers that act on them, so the two
     * stay in step.
     */
    private static boolean defaultEnabled = true;
    /**
     * Intent extra with the row index to play once both the playlist and the bound service exist.
     * onCreate reads it with a default of -1, and -1 means no automatic playback.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * The keys from here to KEY_PENDING_INDEX name the values onSaveInstanceState writes and
     * onCreate reads back after recreation, so the writer and the reader must use the same key for
     * each value.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite the name, this key holds the AudioItem whose info was being fetched, not a flag. If
     * that item is present after recreation, onCreate treats track info as pending.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PENDING_TYPE = "PendingType";
    private static final String KEY_PENDING_INDEX = "PendingIndex";
    /**
     * Shared-preference keys for the shuffle and repeat modes, stored as enum constant names in
     * the file that getPrefs opens. The loadSaved methods turn them back with valueOf, which
     * throws IllegalArgumentException for a name that is not a constant of the enum.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen. When that screen returns,
     * onActivityResult checks this code and resumes the pending set-as-sound request.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Sound types passed to SetRingtoneService and to getTypeLabel, which throws for any value
     * other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group and reads the row
     * position from the item id, so every entry added for a row must carry that row's position as
     * its id.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_PLAY_TRACK_ALT = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills in or acts
     * on each time the dialog is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Permission request codes, one for each sound type. The same value is stored in pendingType
     * and passed as the permission request code. It is mapped to a TYPE_ constant only at the end:
     * code 1 becomes TYPE_RINGTONE (1), 2 becomes TYPE_NOTIFICATION_SOUND (2), and 3 becomes
     * TYPE_ALARM_SOUND (4).
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it in, and the share paths use
     * it to look up the app name for their fallback text.
     */
    int themeId = -1;

    /**
     * Static, so a single checker serves every instance of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The PERMISSION_REQUEST_ code and the row that wait for a permission grant. -1 in either
     * field means nothing is pending. Both are saved across recreation and reset once the grant or
     * denial has been handled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    // Audio related
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. A new message replaces the text of the toast on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Icon colours for active and inactive controls. The constant is only the starting value until
     * applyToolbarColors derives the colours from the toolbar theme or from the swatch accent.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set by onServiceConnected. A null value makes every playback command in this class a no-op.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindPending is set
     * whenever bindService is called, so onStart does not bind a second time, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationSoundEnabled = defaultEnabled;
    private boolean alarmSoundEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * These views are looked up lazily by the setters that use them. onStop and playTrack clear
     * trackTitleView and seekBar, so the next update finds them again.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Flipped on every blinker tick. The next tick shows the current-time text when this is true
     * and hides it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created on the thread that constructs the activity. Metadata results and dialog
     * removals are posted through it, so they run on that thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation captured in onCreate; it stays -1 if the display could not be obtained.
     */
    private int rotation = -1;
    /**
     * Contents of the track info dialog. They are kept in fields, saved in the state and restored
     * in onCreate, so a recreated dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The view inflated by onCreateDialog. onPrepareDialog fills it in, and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The metadata task now running. It is cancelled by the progress dialog's cancel listener or
     * by onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * The track whose info was requested. The progress dialog's prepare step starts the fetch for
     * it, and it is saved across recreation so the fetch restarts afterwards.
     */
    AudioItem pendingItem;
    /**
     * Url of the last live-stream status fetch that returned nothing. isNewStatusHtml refuses to
     * fetch that url again, and the value survives recreation through the saved state. The field
     * is volatile, so the UI thread sees a write made on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Set when the cache service connects. Download, queue and delete actions call it directly
     * when it is present and fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi audioCacheApi;

    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than being built
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. This is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh was requested before the menu item existed. onCreateOptionsMenu then
     * shows the progress once the item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Row to play as soon as both the playlist and the service are available. It is reset to -1
     * once it has been used, either in onServiceConnected or in refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean startFromBeginning;
    /**
     * Set by onRetainCustomNonConfigurationInstance while the activity is being recreated, and
     * cleared again in onPause.
     */
    private boolean changingConfiguration;

    // List and main view related
    protected RecyclerView recyclerView;
    /**
     * Kept so that saveListState and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick toggles the current-time text between visible and invisible. The blinker is
     * started while playback is paused and stopped through stopBlinking, which also makes the text
     * visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the activity to AudioService. On connect it adopts or hands over the playlist, starts
     * any requested track, and syncs the pause blinker and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // service instance. The reference may yield null, and the checks below allow for that.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. If the service has none, or an empty one, it takes
            // ours. If it already holds the same playlist, we adopt its instance, so the current
            // index and state match what is playing. A different playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                final Playlist previousPlaylist = audioService.getPlaylist();
                if (previousPlaylist == null || previousPlaylist.size() == 0) {
                    // Give our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeLastPosition(false);
                }
                else {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSameAs(previousPlaylist)) {
                        playlist = previousPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);

                        // Tell the adapter that data has changed
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(previousPlaylist);
                        }
                    }
                }

                // There is a playlist and now a service. Play a track, if necessary
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes precedence over startFromBeginning, and both are
                    // cleared, so a later reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators are refreshed after the playlist reconciliation above, because
            // getShuffleMode and getRepeatMode can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache service and switches it to the shared cache file, merging this
     * activity's older cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // The current cache is set before the merge, so the entries merged from the older file
            // end up in the shared file.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540832_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // The cache API reference is tied to the cache service connection, so it is dropped
            // when the connection is lost.
            audioCacheApi = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time once per second. It posts itself again only while the
     * service is playing, so it stops on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar is given the -1 unchanged, while
                // the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker, using the "material" key.
     */
    @Override
    protected final boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names for the parent check come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isToolbarEnabled() { return true; }

    @Override
    protected final boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected final boolean isDetailActivity() { return false; }

    @Override
    protected final String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540832_activity_title);
    }

    /**
     * Called by the superclass to install the audio_main layout, which holds the recycler, the
     * seek bar and the music_controls stub.
     */
    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so no superclass behaviour runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and the list, restores the saved state, and then builds the playlist
     * directly or asks the manager for it, unless a manager request is already under way.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540832_activity_title);

        // The controls arrive in a ViewStub. Inflating it with NO_ID keeps the ids inside the
        // inflated layout, which the findViewById calls below rely on.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisibility toggles them often.
        // The other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Every click and long press on a row reaches this activity through the three listener
        // interfaces passed to PlaylistAdapter in refreshList.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. A value set before onCreate is kept.
        if (themeId == -1) {
            themeId = AppNames.getThemeId(this);
        }

        // Retrieve data; remember whether track info is being shown or fetched
        boolean trackInfoPending = false;
        // trackInfoPending records whether track info was showing or being fetched. It affects the
        // playlist load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            // Restored before the progress dialog runs again, so a status url that failed before
            // is still skipped.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            // A restored pendingItem makes the managed progress dialog, when it is shown again,
            // restart the fetch for this track.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once, before the service connects and
            // refreshPlaybackUi runs.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh progress started before recreation reappears once the
            // menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Restored so that a permission flow still in progress can finish after recreation; -1
            // means none.
            pendingType = savedInstanceState.getInt(KEY_PENDING_TYPE, -1);
            pendingIndex = savedInstanceState.getInt(KEY_PENDING_INDEX, -1);
        }
        // The autoplay row comes from the launching intent every time, so recreation can replay
        // it. startFromBeginning is cleared here and is not set anywhere else in this class.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        startFromBeginning = false;

        // Expand the playlist if necessary
        if (!Audio540832_PlaylistManager.isLoadingOrExpanding(this)) {
            // The max age passed is 0 when track info was showing or pending, and one day
            // (86,400,000 ms) otherwise. The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast then
            // continues the flow in PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540832_track_types, R.array.Audio540832_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge = (showingTrackInfo || trackInfoPending) ? 0L : (1000L * 60L * 60L * 24L);
                requestPlaylistLoad(maxAge);
            }
            else {
                // A playlist that cannot expand is built at once from the four resource arrays,
                // under the same name expandPlaylist uses, with the saved shuffle and repeat modes
                // applied.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio540832/playlist_3";
                final Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio540832_track_files, R.array.Audio540832_track_titles, R.array.Audio540832_track_descriptions, R.array.Audio540832_track_types);
                tracksBuilder.origin = Playlist.Origin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so no new request is sent. The result will arrive as a
            // broadcast. On a first start the flags are still worked out here; after recreation
            // they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540832_track_types, R.array.Audio540832_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress if an expansion is running. If the menu does not exist
            // yet, the request is remembered in startProgressWhenReady.
            if (Audio540832_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up volume key handling so they alter the volume for this app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content banner is loaded here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);

        // Update the device rotation
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent from the toolbar theme, because no swatch
        // has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Works out the accent and inactive colours and tints the controls with them. Play, pause,
     * previous, next, the title and both time labels get the accent colour. Shuffle and repeat get
     * the inactive colour until the indicator updaters tint them by mode.
     */
    private void applyToolbarColors(int toolbarAccent) {

        // -1 asks for the theme colour. When the toolbar theme attribute does not resolve,
        // accentColor keeps its previous value.
        if (toolbarAccent == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            accentColor = toolbarAccent;
        }
        // The inactive colour starts equal to the accent and is changed only when a toolbar theme
        // is found.
        inactiveColor = accentColor;
        final int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Called with a colour picked for the toolbar. A swatch of -1 leaves the control background
     * alone, but the accent is still applied.
     */
    @Override
    protected final void onToolbarSwatchReady(final int swatch, final int accent) {
        if (swatch != -1) {
            toolbarColor = swatch;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatch);
            }
        }


        applyToolbarColors(accent);
    }

    /**
     * Returns "audio_event". Callers in this class compute it and discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service, registers the three local receivers, and syncs the controls. Everything
     * set up here is undone in onStop.
     */
    @Override
    public final void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or bound, which avoids two
        // connections for the same ServiceConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and the PLAYER_TYPE
            // extra go with the binding intent.
            final Intent startIntent = new Intent("com.mivorio.dev455392.app982378.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every onStart registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Registered so the ringtone service's broadcasts are received, although neither action
        // triggers any work in SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers all five playlist manager results, including errors, so the refresh progress can
        // be hidden when an expansion fails.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the controls
        refreshPlaybackUi();
    }

    /**
     * An expandable list is brought up to date when the activity returns from the stopped state: a
     * stored EXPANDED status starts a new expansion, and a stored SAVED status loads the file if
     * it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            final PlaylistStatus status = Audio540832_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, the player state and the current track on every pause, so
        // restoreListPosition can scroll back to them.
        saveListState();

        // Cleared here, so the flag set during recreation does not outlive that pause.
        changingConfiguration = false;
    }

    @Override
    public final void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
    }

    /**
     * Tears down what onStart set up, after asking the manager to save the expandable playlist, so
     * nothing touches the views while the activity is stopped.
     */
    @Override
    public final void onStop() {
        super.onStop();

        // A save is not requested while the manager is already saving or expanding.
        if (playlistExpandable && !Audio540832_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, because bindService was called in
        // either case.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared, so the next onStart or setter looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // The blinker stops with the screen. onServiceConnected starts it again while paused.
        stopBlinking();
        // Collapses the refresh progress, but needRefreshAction is kept, so the item is still
        // offered after a restart.
        hideRefreshAction();
    }

    @Override
    public final void onDestroy() {

        // A metadata task still running is cancelled, so its callback does not touch a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Dropped without unbinding, because onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that recreation is in progress before delegating to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        changingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is under way. Its absence later means there is
        // nothing to resume.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the stored value is written from the field.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt(KEY_PENDING_TYPE, pendingType);
        outState.putInt(KEY_PENDING_INDEX, pendingIndex);
    }

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the manager service to expand the playlist from the resource arrays, then save it to
     * Audio540832_playlist.json. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540832_PlaylistManager.class);
        // The manager receives an empty playlist carrying only the name, the origin, the modes and
        // the owner class, and the track arrays are passed as resource ids in the intent.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio540832/playlist_3";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540832_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540832_track_files);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540832_track_titles);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540832_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540832_track_types);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540832_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and then only swaps its playlist. It restores the
     * scroll position and starts any requested track without interrupting one that is already
     * playing.
     */
    @SuppressWarnings({ "unchecked" })
    private void refreshList() {
        // recyclerView is assigned in onCreate, so this guard matters only for calls made before
        // that.
        if (recyclerView == null) {
            return;
        }

        // The activity is passed three times, as the click listener, the context menu creator and
        // the context.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540832));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // The scroll position was restored above. Autoplay also needs both the playlist and the
        // service, so it waits for onServiceConnected if either is missing.
        if (playlist == null || audioService == null) {
            return;
        }

        // If there is a desired track, play that one
        if (autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on a different playlist.
            // For example, with the service playing row 2 of this playlist, an autoplay request
            // for row 5 is dropped and only cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startFromBeginning = false;
        }
        else if (startFromBeginning) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            startFromBeginning = false;
        }
    }

    /**
     * Negative positions, such as a row that has no adapter position, are ignored.
     */
    @Override
    public final void onTrackClicked(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as current, hands the playlist to the service and sends it a play intent for
     * that index. If the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(final int position) {

        // The index is set before the item lookup. An unknown position can therefore still move
        // the current index even though nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter. If there is no adapter or no item at that position,
        // nothing is sent.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // Resume is turned off and the start position set to 0, so the chosen track plays from its
        // beginning.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeLastPosition(false);

            // The action string and the class come from the service instance, so the intent
            // targets whatever service class is bound.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;   // Clear this so it is updated with the track name
            // If the service is no longer bound, the play intent is also used to bind it again.
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed at
            // once.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named file shared by this activity's mode settings, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app982378.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the indicator,
     * persists the mode name, and shows the optional toast text.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value
                // back.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, shuffling each when the mode is SHUFFLE, then
     * updates the indicator, persists the mode name and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {

        Playlist serviceList;

        // The local playlist is shuffled first. The service's list is compared with it afterwards.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        // When the service holds the same Playlist object as this activity, hasSameOrder matches,
        // which stops that list from being shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's list too unless it already has our order
                final boolean samePlaylist = (playlist != null) ? serviceList.hasSameOrder(playlist) : false;
                if (!samePlaylist) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // loadSavedRepeatMode returns OFF when nothing is stored. The playlist and service
        // fallbacks below run only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode: saved preference first, then the local playlist, then
     * the service, then SEQUENTIAL. SEQUENTIAL is also the saved default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored, and null only when getPrefs yields null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * The list position uses this activity's own preferences. The modes use the shared file from
     * getPrefs.
     */
    private void restoreListPosition() {
        // Each pause saves the row through saveListState under "listIndex", and this method
        // scrolls back to that row. It scrolls to row 0 when nothing was saved.
        @SuppressWarnings({ "deprecation" })
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        int selection = 0;
        if (prefs != null) {
            selection = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selection);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist state and current index, to this
     * activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is returned when no row is fully visible, for example on an empty list or
        // when a row is taller than the screen. Row 0 is stored instead.
        if (listPosition == RecyclerView.NO_POSITION) {
            listPosition = 0;
        }

        @SuppressWarnings({ "deprecation" })
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                // The player state and the current track are written only when a playlist exists.
                // Otherwise the earlier values stay in the file.
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action
        if (showShareAction) {
            // When the share item is shown, it is forced into the action bar with a share icon.
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so showRefreshAction and hideRefreshAction can expand and
        // collapse it later. If an expansion began before the menu existed, its progress is shown
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The overload takes the inflater and a false flag, and its result is returned as the
        // method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Every mode other than SEQUENTIAL is checked as shuffle on.
                final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenuItem = shuffleMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu. supported tells whether the item was handled here; unhandled
     * items go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean supported = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The shuffle cases leave supported false, so after the mode change the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists. Without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    supported = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    supported = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    supported = true;
                }
                break;

            // The scroll position is saved first, so the rebuilt list can restore it after the
            // expansion.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                supported = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                supported = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                supported = true;
                break;
            // Shares the current track. The text comes from the service's now-playing text and url
            // when a track is loaded, or otherwise from the local current item. If both are empty,
            // a generic text naming the app is used.
            case R.id.share: {
                // Get some information that can be shared
                String listeningString = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningString = getString(R.string.listening_to, nowPlayingText);
                    }
                    // For example, now-playing text "Song" and a shareable url "u" give the string
                    // from listening_to for "Song", followed by " u".
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (listeningString.length() > 0) {
                            listeningString += " ";
                        }
                        listeningString += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track, the local current item is described with
                    // formatTrackLabel.
                    listeningString = formatTrackLabel(playlist.getCurrentItem());
                }

                // An empty string falls back to listening_to with the app name for this theme.
                if (listeningString.length() == 0) {
                    listeningString = getString(R.string.listening_to, AppNames.getName(this, themeId));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
                startActivity(sharingIntent);
                supported = true;
                break;
            }
        }

        // The superclass is consulted only when the item was not handled above.
        return supported || super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the service holds this screen's playlist, not whether it is playing. The
     * receivers and the controls use it to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {

        // Nothing is added for an invalid row, and then no menu appears.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. The sound and share entries are
                // added either way, subject to their flags.
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. Notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context entry: the group picks the action, and the item id is the row position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = null;

        // An id of -1 cannot be a row position, so the superclass handles it.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Track info
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = trackInfoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Ringtone
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing a system sound needs the write-settings permission first. Without it
                    // the settings screen is opened, and onActivityResult continues with the
                    // storage step. With it the storage permission step runs at once.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;

            // Notification sound
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestSettingsPermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            // Alarm sound
            case CONTEXT_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                    }
                    else {
                        requestSettingsPermissionThenSet(PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                break;

            // Share
            case CONTEXT_GROUP_SHARE:
                // The share text comes from formatTrackLabel, with the app name as the fallback
                // text.
                if (shareEnabled) {

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String listeningsString = formatTrackLabel(shareItem);
                            if (listeningsString.length() == 0) {
                                listeningsString = getString(R.string.listening_to, AppNames.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningsString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download
            case CONTEXT_GROUP_DOWNLOAD: {

                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // NotificationIds.nextId supplies request codes for the two
                        // PendingIntents, which keeps them distinct from earlier download
                        // PendingIntents that share the same action and class.
                        final int requestId = NotificationIds.nextId();

                        // Intent the cache service sends to play the track once it is downloaded
                        final Playlist currentPlayList = playlist;
                        // The play intent the cache service fires once the download completes. It
                        // carries the track index, the player type, the playlist id and the
                        // manager prefix, and the title when there is one.
                        final String title = downloadItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev455392.app982378.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
                        if (currentPlayList != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_ID", currentPlayList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_MANAGER_PREFIX", Audio540832_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file.
                        final Intent loadIntent = Audio540832_PlaylistManager.createLoadIntent(this, "Audio540832_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        final PendingIntent actionIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (actionIntent != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent to the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url, false, true, actionIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queue download
            case CONTEXT_GROUP_QUEUE_DOWNLOAD: {

                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // Queued downloads carry no play intent. The fallback intent sets AUTOPLAY
                        // to false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(downloadItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", downloadItem.url);
                            intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling has no intent fallback, so it needs the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.url);
                    }
                }
                break;

            // Play
            case CONTEXT_GROUP_PLAY_TRACK: {
                // Both play groups behave the same way.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Play
            case CONTEXT_GROUP_PLAY_TRACK_ALT: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a long press on another row leaves playback alone.
                    final boolean shouldChange = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldChange) {
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Stop
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final boolean shouldChange = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldChange) {
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Reset progress
            case CONTEXT_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    final boolean shouldChange = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    // Resetting the current track also seeks the service to 0. Any other row has
                    // only its stored cache progress reset, and that needs the cache service. The
                    // list is redrawn only if something changed.
                    boolean shouldRefresh = false;
                    if (shouldChange) {
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        shouldRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Remove from the cache
            case CONTEXT_GROUP_REMOVE_FROM_CACHE:
                // Removing a file has an intent fallback, like downloading.
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(downloadItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", downloadItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * Records the request, then either asks for the storage permission (after an explanation
     * dialog when Android suggests one), or sets the sound at once if the permission is already
     * granted.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // The permission request code is the type, so onRequestPermissionsResult knows which sound
        // was meant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes, show an explanation as to why the permission request is necessary.
                final String explanation = getString(R.string.file_save_permission_request);
                // A single listener serves both buttons. OK asks for the permission, and any other
                // button clears the pending request.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user denied the permission request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored pendingType as the request code, because this
                                // runs later, after the dialog closes.
                                ActivityCompat.requestPermissions(Audio540832.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(explanation,
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // No, we are free to ask for the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // With the permission already granted, the request code is mapped to a sound type
                // here, for example PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND (3) to
                // TYPE_ALARM_SOUND (4), and the request is cleared.
                case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE:
                    setAsRingtone(index, TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsRingtone(index, TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND:
                    setAsRingtone(index, TYPE_ALARM_SOUND);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel. Cancelling the dialog any other way goes to
     * cancelListener.
     */
    private void showPermissionDialog(final String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes the storage step: on a grant the pending row is set as the sound that the request
     * code names.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE: {
                // An empty grantResults array, which can come back when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case PERMISSION_REQUEST_STORAGE_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, TYPE_ALARM_SOUND);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes this class did not
        // issue.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks for the write-settings permission. On OK the system settings screen opens for this
     * package, and onActivityResult resumes the request when it returns.
     */
    private void requestSettingsPermissionThenSet(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // Ask for the permission and show some information
        final String explanationString = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The user denied the permission request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app982378"));
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(explanationString,
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before Android M there is no write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Fills the track info fields from the item and the optional metadata, and shows the info
     * dialog on the handler thread after removing the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {

        // The pending task and item are cleared before posting. A recreation in between therefore
        // does not restart the fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // This is a reference comparison. It matches only when the callback passed the
                    // very object that TrackMetadata.empty() returns.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // For example, item title "Radio" and song title "Song" give "Radio", a
                        // blank line, and "Song". An empty song title leaves just "Radio".
                        final String nl = System.getProperty("line.separator");
                        final String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The listener block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // This path has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new info dialog starts scrolled to the top. The showing flag makes it come
                    // back after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatusHtml(item.url);
                }
            });
        }
    }

    /**
     * showTrackInfo's steps one at a time, for the helper classes: the lookup is over, the
     * progress dialog no longer restarts it, and the next info opens at its top.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null url that differs from the last failed status url.
     */
    private boolean isNewStatusHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs. A dialog is created once and then reused, and each show runs
     * onPrepareDialog again.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected final Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not restored
                // after recreation.
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and drops the request. With no task running,
                // cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For track info, fills each section and hides any that are empty. For progress, starts the
     * metadata fetch that pendingItem calls for.
     */
    @Override
    protected final void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a line and a text view. All three are shown when
                    // the field has text and hidden with GONE when it does not, so no empty
                    // heading remains.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, after the description has
                            // been laid out. Scrolling before layout would have no height to
                            // scroll into.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case DIALOG_PROGRESS:
                // The fetch depends on the kind of track: live streams use the remote status task,
                // assets are read through an asset file descriptor, and everything else goes
                // through the stream task.
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        // A status url that failed last time is not fetched again. The dialog
                        // shows item-only info instead.
                        if (isNewStatusHtml(pendingItem.url)) {
                            final AudioItem item = pendingItem;

                            final MetadataTask.Listener callbacks = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(String url, TrackMetadata result) {
                                    // Non-null metadata goes straight to the dialog. A null result
                                    // records this url as failed before showing item-only info.
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                        return;
                                    }
                                    // Remember the status page that failed so it is not fetched again
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            // Only a null result is routed to the callbacks here. Any other result
                            // is left to the listener given to the task.
                            final RemoteMetadataTask task = new RemoteMetadataTask(new Audio540832_DownloadListener(this, item)) {
                                @Override
                                protected void onPostExecute(TrackMetadata result) {
                                    super.onPostExecute(result);
                                    if (result == null) {
                                        callbacks.onMetadataLoaded(url, null);
                                    }
                                }
                            };
                            // Stored, so the cancel listener and onDestroy can stop the task.
                            pendingTask = task;
                            pendingItem = item;

                            task.execute(pendingItem.url);
                        }
                        else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        // For files and assets, the info is built from the item and the
                        // fetched tags, or from the item alone when there are none.
                        final AudioItem item = pendingItem;
                        // The callback object receives this activity and the item, and reports the
                        // fetched tags back to the activity.
                        final Audio540832_TrackInfoCallback callbacks = new Audio540832_TrackInfoCallback(this, item);

                        // Get the metadata
                        if (item.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(callbacks);
                            pendingTask = task;

                            try {
                                // The playlist may be null after recreation, before the manager
                                // has delivered it. In that case the asset is opened under its
                                // bare url.
                                String folderString = playlist != null ? playlist.folder : null;
                                String url = item.url;
                                String fullName = url;
                                // Assets live under the playlist folder when there is one. For
                                // example, folder "audio" and url "a.mp3" open "audio/a.mp3". With
                                // a null or empty folder, or no playlist yet after a restore, the
                                // url is used as it is.
                                if (folderString != null) {
                                    if (!"".equals(folderString)) {
                                        fullName = folderString + "/" + url;
                                    }
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for example when it is stored
                                // compressed.
                                AssetFileDescriptor descriptor = getAssets().openFd(fullName);
                                task.execute(descriptor);
                            }
                            catch (IOException e) {
                                // On failure the request is dropped and item-only info is shown
                                // from a post to the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final StreamMetadataTask task = new StreamMetadataTask(callbacks);
                            pendingTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // With no item, for example after the info was already delivered, the progress
                    // dialog is removed. The removal is posted, so it runs after showDialog has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Continues a set-as-sound request when the user returns from the write-settings screen.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_MODIFY_SYSTEM_SETTINGS: {

                if (canWriteSettings()) {
                    // If the permission is now granted and a request is still recorded, the
                    // storage step runs. Otherwise the request is dropped.
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        requestStoragePermissionThenSet(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
            }
        }
        // The superclass receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirrors the service's broadcasts in the controls. It returns early unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant, because valueOf throws
                // for any other name.
                final AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // refreshPlaybackUi rereads the duration and position and starts the
                    // once-per-second updater again.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Stopped resets the bar and the time. A real title is blanked, but the
                    // no_track text is left in place.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button, and resets the bar
                    // before the track has a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows redraw after every state change, so the adapter can mark the playing row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position extras default to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no_track text. While the service is stopped
                // and a real title is showing, the title is blanked instead. For example, stopped
                // with "Song" on screen and "Next" arriving gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the track title.
                final String message = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR".equals(action)) {
                // Not handled
            }
        }
    }

    /**
     * Adopts playlists loaded or expanded by Audio540832's manager, keeping the saved repeat and
     * shuffle modes and the service's current track.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both the load and the expand results follow the same steps. First they decide whether
         * the service should receive the new list, then they keep the current modes, adopt the
         * list, sync it to the service and redraw.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // The playlist just got loaded
            if ("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean updateService = false;
                if (audioService != null) {
                    final Playlist oldPlaylist = audioService.getPlaylist();
                    // This is decided before the playlist field is replaced, so it compares the
                    // service's list with the list this screen had until now.
                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // Preserve the old repeat/shuffle mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist is replaced, so the fallback inside
                // getShuffleMode still sees the old list, and the new list gets the preference or
                // the old list's modes.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the result through a static field, not through the intent.
                final Playlist newPlaylist = Audio540832_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist can call setPlaylist itself, and the updateService
                    // branch below may call it a second time with the same list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once, which writes the restored modes to the
                    // file.
                    requestPlaylistSave();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // When the service holds this list and is paused, the elapsed time blinks.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }

            // The playlist was not loaded.
            else if ("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays.
                expandPlaylist();
            }

            // The playlist was expanded
            else if ("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the load branch, without the save, because expandPlaylist already
                // asked the manager to save after expanding. Here the refresh progress is also
                // collapsed.
                boolean updateService = false;
                if (audioService != null) {
                    final Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // Preserve the old repeat/shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio540832_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }

            else if ("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }

            else if ("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen: it collapses the refresh progress.
                // Load and save errors are ignored.
                final String statusString = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it is in the new list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. If the service has no list, it simply
        // takes the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the isEqualTo test below.
                Playlist.prepareComparison();
                // At both call sites the playlist field was just set to newPlaylist. If the
                // service's list equals it, the index search is skipped and only the state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by url, and -1 means it was not found.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service's current index is 4 but the playing
                            // item is now at row 6 of the new list, indexOf returns 6, and the new
                            // list's current index becomes 6.
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    // An index that is not found, or not valid, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copying the state lets the rows show the service's playing or paused state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the control buttons. Playback commands go to the service. Previous and next only
     * move the local cursor when the service holds another playlist.
     */
    @Override
    public final void onClick(final View view) {
        if (view != null) {
            final int clickId = view.getId();
            if (clickId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index, or row 0 when there is no playlist. Resume is
                    // not turned off here, unlike in playTrack.
                    playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (clickId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (clickId == R.id.prev) {
                // With the service on this playlist, previous is sent to it. Otherwise only the
                // local current index moves and the rows redraw.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clickId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clickId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Any mode other
                // than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clickId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                final Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the item, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item, so a later menu build does not
     * show a finished refresh.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, the times, the title and the buttons with the service. Everything is
     * enabled only while the service holds this screen's playlist; otherwise the controls are
     * reset to the idle state.
     */
    private void refreshPlaybackUi() {
        // If there is an audio service and my playlist is playing in it, then enable and update the seek bar
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, because onStop clears the field.
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress and seeking are in the same
                // units the service reports.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when it was never set, when its view is
                    // missing, or when it shows the no_track text. A title that is already real is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 means the duration is unknown, and 0:00 is shown.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // The updater is started only while playing. Otherwise it would re-post itself
                    // forever.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each call. It seeks only for changes the user
                // makes, and only while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The pause button shows while playing, and the play button otherwise.
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // Idle state: a disabled, empty bar, zero times, the no_track text and a steady
                // time label. The rows are redrawn so no row looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist file. The age limit is passed in milliseconds, and the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.LOAD", null, this, Audio540832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540832_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void requestPlaylistSave() {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.SAVE", null, this, Audio540832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540832_playlist.json");
        // The list to save is published to the manager's static field before the service starts,
        // because the intent carries only the file name.
        Audio540832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * true asks for the pause button, false for the play button. The pause button appears only if
     * the service also holds this playlist, so true with another playlist still shows play.
     */
    private void setPlayPauseVisibility(final boolean visible) {
        final boolean isVisible = (visible && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour. SHUFFLE keeps the
     * current icon and only recolours it with the accent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so ALL_TRACKS shows the
                    // accent colour.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text is ignored, so a mode change without a toast string stays silent.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, this finds its view once and silently skips the
     * update while the view is missing.
     */
    private void setTotalTime(final String value) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    private void setCurrentTime(final String value) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTrackTitle(final String value) {
        // The text is stored before the view is looked up, so the saved state and the no_track
        // comparisons see it even when the view is missing.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * The blinker is stopped only when the time view is known. Stopping it also makes the time
     * visible again, in case a tick had hidden it.
     */
    private void stopBlinking() {
        final Blinker timeBlinker = blinker;
        final TextView timeText = timeCurrentView;
        if (timeBlinker != null) {
            if (timeText != null) {
                // Stop the blinking and show the text
                timeBlinker.stop();
                timeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the bar to 0 and the elapsed time to 0:00. The duration and the enabled state are left
     * as they are.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only if the cache service is bound, the name is non-empty, and the path the service
     * builds for that name exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false only for PHONE_TYPE_NONE. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the storage, the playlist, the row, the stream type and telephony in turn, each
     * failure with its own toast, and then asks SetRingtoneService to install the track as the
     * given sound type.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no fixed file to install, so every sound type is refused
                    // with a toast that names the type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone needs telephony. Notification and alarm sounds go
                        // ahead on devices without it.
                        if (!hasTelephony() && type == TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder used to find
                            // asset files, and the TYPE_ value.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a TYPE_ constant to its display name. Any other value, such as a PERMISSION_REQUEST_
     * code 3, throws.
     */
    private String getTypeLabel(final int type) {
        String result = null;
        switch (type) {
            case TYPE_ALARM_SOUND:
                result = getString(R.string.alarm_sound);
                break;
            case TYPE_NOTIFICATION_SOUND:
                result = getString(R.string.notification_sound);
                break;
            case TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * True only when the primary external storage reports MEDIA_MOUNTED. A read-only mount counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = true;
        }
        return result;
    }

    /**
     * Builds a share text inside listening_to: the title with optional artist, album and year in
     * brackets, followed by the url when it is shareable, or the bare url when there is no title.
     */
    private String formatTrackLabel(final AudioItem item) {
        String result = "";
        String label = result;

        // If the name is empty, the label is just "listening to" with no track
        if (item != null && item.title != null && item.title.length() > 0) {
            // For example, title "Song", artist "Band", an empty album and year "1999" give "Song
            // (Band, 1999)". With no artist and no album, the year alone fills the brackets.
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            label = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += (", " + album);
                    }
                    if (hasYear) {
                        label += (", " + year);
                    }
                }
                else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        label += (", " + year);
                    }
                }
                else if (hasYear) {
                    label += year;
                }
                label += ")";
            }
            result = label;
            // The url is appended only when the item says it can be shared, separated from the
            // label by a space.
            if (item.hasShareableUrl()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            // With no title, the url alone is used. With neither, listening_to gets an empty
            // string.
            result = item.url;
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    // Brings the cache state of each playlist item in line with the cached files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. The work runs off the UI thread, so
         * both lists are read there as they stand.
         */
        Audio540832 activity;

        /**
         * Redraws the rows only if something changed and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the unboxing here does not meet null.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item that has a cache entry and corrects its download flag and
         * status against the files on disk and, when the service is bound, against what the
         * service is playing. It returns whether anything was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policies are read once for the whole pass.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean autoDownloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no row here counts as the one playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on every item, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or whose storage is
                                // disabled, loses its downloaded flag. An entry marked DOWNLOADED
                                // without the flag gets the flag if the file exists, and is reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are queued again when auto download is allowed
                                // and the item can be downloaded. An entry still shown as playing
                                // or streaming that is not the service's current track becomes
                                // STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing when it is
                            // neither.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the download flag is reconciled; the playback
                    // statuses are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry with its file present needs nothing. An entry
                                // that is neither flagged nor marked DOWNLOADED is skipped. Every
                                // other entry counts as changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Empty, so cancellation needs no cleanup. A cancelled AsyncTask gets this call instead of
         * onPostExecute.
         */
        @Override
        protected final void onCancelled() {}
    }

}
