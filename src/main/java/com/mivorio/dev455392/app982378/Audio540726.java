/*
 * Runs a music screen that lists a fixed set of tracks, plays them through a bound AudioService
 * and mirrors that service's state in a control bar of play, pause, skip, shuffle, repeat, seek
 * bar and time labels. A non-expandable playlist is built straight from resource arrays in
 * onCreate. An expandable one is requested from Audio540726_PlaylistManager, and the result comes
 * back through PlaylistManagerReceiver broadcasts. onStart binds the service and registers three
 * local receivers, and onStop undoes both, so every service call is guarded by null or
 * isPlayingThisPlaylist checks. Shuffle and repeat choices persist in a named preferences file and
 * take precedence over the playlist's own modes, and long-press menus route track actions such as
 * sound setting, sharing, downloads and info dialogs.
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

/**
 * Acts as the click listener for the control-bar buttons and as both PlaylistAdapter callbacks,
 * which is why refreshTrackList passes this activity to the adapter three times.
 */
public class Audio540726 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean allThemes = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable hands it
     * the current activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by setRingtoneWithWriteSettings.
     * Its result arrives in onActivityResult, while the permission codes 1 to 3 arrive in
     * onRequestPermissionsResult, so the two ranges never meet in one callback.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It stays set
     * after onStop and after a disconnect, so code that must act only on a live playlist also
     * checks serviceBound or isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The download, enqueue and delete menu actions fall back to
     * starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so it is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Looked up in onCreate; several methods call getAdapter on it without a null check, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Track info state shown by dialog 2. Every field here is written to the saved-state bundle
     * and read back in onCreate, so the dialog can be rebuilt with the same text and scroll
     * position after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Context group 6 sets it before showing dialog 3,
     * onPrepareDialog(3) reads it to start the lookup, and it is saved as a parcelable so a
     * restored activity knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds either the text of a bad status page or, once onPostExecute has matched that text, the
     * stream URL that produced it; hasNewHtml compares URLs against it. Declared volatile so a
     * write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Local playlist. It is replaced when the service holds an isSameAs copy, when the playlist
     * manager broadcasts a loaded or expanded list, and nowhere else.
     */
    private Playlist playlist;

    /**
     * View references are found lazily by the setters below; onStop nulls trackTitleView and
     * seekBar so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused by showToast, so quick repeated shuffle or repeat taps replace the text
     * shown instead of queueing more toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both. The selected color marks active
     * controls, and the unselected one marks shuffle or repeat when they are off.
     */
    private int selectedIconColor = 0xdfffffff;
    private int unselectedIconColor = 0xdfffffff;
    /**
     * -1 means not yet looked up; onCreate fills it from AppNames, and the share actions use it to
     * name the app.
     */
    int themeId = -1;

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * True when the track list comes from the playlist manager instead of being built from the
     * arrays in onCreate; it gates loading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh-animation request made before the options menu exists;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. refreshMenuItem is null whenever that
     * item was removed or the menu is not yet built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived, and
     * serviceBound marks an established one. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates both the context-menu entry and its handler; all four are true here, and
     * shareActionEnabled does the same for the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 means no pending request. These two carry the menu group (1 to 3) and track position
     * through the rationale dialog, the permission result and the write-settings screen, and they
     * are saved in the bundle so a recreated activity can still finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private AudioCacheApi audioCacheApi;


    /**
     * Last text given to setTrackTitleText. Several places compare it with the no_track string to
     * decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Flips on every blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the elapsed-time label, so the time blinks while playback is
     * paused; stopBlinking stops the ticks and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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


    /**
     * Created with the thread that constructs the activity. showTrackInfo and the lookup error
     * paths post to it, so dialog and toast work runs on that thread even when a task callback
     * calls them from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
     * consumed once, either by onServiceConnected or by refreshTrackList, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once a playlist and service are both present; onCreate resets
     * it to false and the consumers clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set true just before state is retained for a configuration change and cleared in onPause.
     */
    private boolean stoppingFlag;
    private int toolbarColor;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540726_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores saved state, reads autoplay from the intent, then
     * either requests the playlist from the manager or builds it directly. The list and its layout
     * manager must exist before the direct build calls refreshTrackList.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Connect to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540726_activity_title);


        // Inflate the music controls into the ViewStub, hiding the stub if nothing was inflated
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubContent = viewStub.inflate();
            if (viewStubContent == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Wire up listeners on the play/pause buttons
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

        // Wire up listeners for the skip next/previous buttons
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Wire up listeners for the shuffle/repeat mode buttons
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        trackList = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it skips a
        // relayout on each change.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (themeId == -1) {
            themeId = AppNames.getThemeId(this);
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set when a track info lookup was pending at save time. Together with showingTrackInfo it
        // makes the load below pass 0 instead of one day as the maximum age.
        boolean showTrackInfo = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState; a mismatch
            // silently restores null, false or the default shown.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Restoring the status text also writes it into the title view, so the bar shows the
            // last title before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            // -1 is the default, so a bundle without these keys means no pending permission
            // request.
            pendingRequestCode = icicle.getInt("PendingRequestCode", -1);
            pendingRequestArg = icicle.getInt("PendingRequestArg", -1);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent here; its
        // broadcast will arrive at PlaylistManagerReceiver once onStart has registered it.
        if (!Audio540726_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs expanding is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540726_track_types, R.array.Audio540726_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. For example, a restored bundle
                // with ShowingTrackInfo true passes 0 here instead.
                final long maxAgeMillis = 86400000L; // 1 day
                final long minAgeMillis = 0L;
                loadPlaylist(showingTrackInfo || showTrackInfo ? minAgeMillis : maxAgeMillis);
            } else {
                // Non-expandable lists are built in place. The playlist name is "Audio540726" plus
                // "/" plus "playlist_0", giving "Audio540726/playlist_0", and the same name is
                // used by expandPlaylist so isSameAs can match the two.
                final String id = "Audio540726";
                final String filename = "playlist_0";
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = id + "/" + filename;
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio540726_track_files, R.array.Audio540726_track_titles,
                        R.array.Audio540726_track_descriptions, R.array.Audio540726_track_types);
                trackBuilder.origin = Playlist.Origin.AUTOMATIC;
                // The modes come from the saved preferences first, so a fresh playlist keeps the
                // user's last shuffle and repeat choice.
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // The service is not bound yet at this point, because binding starts in onStart,
                // so this only sets the adapter and scroll position; autoplay waits for
                // onServiceConnected.
                refreshTrackList();
            }
        } else {
            // It looks like we've reattached to our PlaylistManager service,
            // so set up the correct status for the controls

            if (icicle == null) {
                // Only a fresh start recomputes these flags; after a restore the saved values from
                // the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540726_track_types, R.array.Audio540726_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so this only sets startProgressWhenReady and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio540726_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Wire up the ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * An override of -1, which as a color int is opaque white, is read as no override and the
     * theme's icon color is used. The unselected color is derived from the selected one when the
     * toolbar theme resolves, and otherwise equals it.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            final int themeRes = ThemeUtils.resolveThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                selectedIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            selectedIconColor = overrideColor;
        }
        unselectedIconColor = selectedIconColor;
        final int themeRes = ThemeUtils.resolveThemeResId(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            unselectedIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeRes),
                    selectedIconColor);
        }

        // Every control is looked up fresh and skipped if the layout lacks it, so this works with
        // or without the inflated music controls.
        final ImageView playIv = findViewById(R.id.play);
        if (playIv != null) {
            playIv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIv = findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTv = findViewById(R.id.track_title);
        if (titleTv != null) {
            titleTv.setTextColor(selectedIconColor);
        }
        final TextView timeCurrentTv = findViewById(R.id.time_current);
        if (timeCurrentTv != null) {
            timeCurrentTv.setTextColor(selectedIconColor);
        }
        final ImageView prevIv = findViewById(R.id.prev);
        if (prevIv != null) {
            prevIv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIv = findViewById(R.id.next);
        if (nextIv != null) {
            nextIv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat always get the unselected color here, whatever the current mode;
        // callers that need the mode shown must run updateShuffleIcon and updateRepeatIcon
        // afterwards.
        final ImageView shuffleIv = findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) {
            shuffleIv.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIv = findViewById(R.id.indicator_repeat);
        if (repeatIv != null) {
            repeatIv.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalTv = findViewById(R.id.time_total);
        if (timeTotalTv != null) {
            timeTotalTv.setTextColor(selectedIconColor);
        }
    }

    /**
     * A color of -1 leaves the control-bar background as it was; the override is passed on, so -1
     * there again means use the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int overrideColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(overrideColor);
    }

    /**
     * Binds the service, registers the three receivers, then refreshes the controls. The receivers
     * stay registered until onStop, and the binding guard prevents a second bind while one is
     * still pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the AudioService
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection arrives
            // later in onServiceConnected, which sets serviceBound.
            final Intent intent = new Intent("com.mivorio.dev455392.app982378.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect up the audio receiver
        if (audioServiceReceiver == null) {
            // The service broadcasts are local-only, and AudioServiceReceiver drops each of them
            // unless the service is playing this activity's playlist.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app982378.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Connect to the set-ringtone service
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Connect to the playlist manager
        if (playlistManagerReceiver == null) {
            // The manager broadcasts carry only the action and, for ERROR, a status; the playlist
            // itself is read through Audio540726_PlaylistManager.getCurrentPlaylist.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Attach the UI to the service
        updatePlaybackUi();
    }

    /**
     * Only expandable lists react. EXPANDED status runs the expansion again, SAVED reloads with a
     * one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio540726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000L; // 1 day
                loadPlaylist(maxAgeMillis);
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
     * Stores the list's scroll position on every pause, so restoreListPosition can return to it
     * after a reload or restart.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        stoppingFlag = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Update the content ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
    }

    /**
     * Saves the playlist before tearing down, then cancels the sync, unbinds and unregisters. The
     * save is skipped while the manager is saving or expanding, since that work writes the file
     * already.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable && !Audio540726_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        // Cleared so the next updatePlaybackUi or setTrackTitleText finds the views again instead
        // of using stale ones.
        trackTitleView = null;
        seekBar = null;

        // The blinker stops with the screen. onServiceConnected starts it again while paused.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Cancelling the lookup here keeps its callback from posting a dialog to a destroyed activity;
     * the service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Connection for AudioCacheService. On connect it sets the current cache file, then calls
     * mergeAndDelete with the activity-specific file name; on disconnect it clears cacheBound and
     * audioCacheApi but leaves audioCacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540726_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Reconciles the local playlist with the one already in the service, then consumes any pending
     * autoplay and refreshes the shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established
            // Use the binder to get a pointer to the service so we can talk to it directly
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so at this point it
            // reflects whatever the service already held.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Three cases: the service holds an isSameAs playlist, so the local field adopts the
            // service's instance and both share one object; the service has none or an empty one,
            // so the local list is pushed to it; or it holds a different list, which is left
            // playing and the local list is kept.
            if (playlist != null && audioService != null) {
                final Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    // There is a playlist already loaded into the AudioService;
                    // see if it's the same one
                    final boolean isSame = playlist.isSameAs(remotePlaylist);
                    if (isSame) {
                        // Adopting the service's object means index and state changes made by the
                        // service show up in the list without copying.
                        playlist = remotePlaylist;

                        // Force a reload
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);

                        // Refresh the track list
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(remotePlaylist);
                    }
                } else {
                    // We have an in-memory playlist and we don't have one we're using in AudioService
                    audioService.setPlaylist(playlist);
                    // Force a reload
                    audioService.startPosition = 0;
                    audioService.setResumeLastPosition(false);
                }

                // An index from the launching intent wins over a pending play-from-start; both
                // flags are cleared after either one is used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            serviceBound = false;
        }
    };

    /**
     * Marks that the activity is about to be recreated for a configuration change; onPause clears
     * the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stoppingFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys. The scroll offset is only
     * refreshed from the dialog's view while dialog 2 is showing; otherwise the last stored value
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestArg", pendingRequestArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist carrying the name, modes and owner class through the
     * static setCurrentPlaylist before starting it, then passes the resource ids and the file name
     * in the intent. SAVE_AFTER_EXPANDING asks the manager to write the expanded list to that
     * file, which is why the EXPANDED broadcast handler does not save it again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540726_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        final String id = "Audio540726";
        final String filename = "playlist_0";
        playlistBuilder.name = id + "/" + filename;
        playlistBuilder.origin = Playlist.Origin.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio540726_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540726_track_files);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540726_track_titles);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540726_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540726_track_types);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540726_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only sets startProgressWhenReady.
        startRefreshAnimation();
    }

    // Shows the current playlist in the track list and handles any pending auto-play
    private void refreshTrackList() {
        // trackList is only null before onCreate has run.
        if (trackList == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (trackList.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540726);
            trackList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Every refresh scrolls back to the index saved by saveListState, so a reload keeps the
        // user's place.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean isDiff;
            // Autoplay only starts when the service is stopped, or paused on a different playlist.
            // For example, with autoPlayTrack 3 and the service paused on this same playlist,
            // nothing plays, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                final Playlist remotePlaylist = audioService.getPlaylist();
                isDiff = !playlist.isSameAs(remotePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isDiff)) {
                    playTrackAt(autoPlayTrack);
                }
                // Just in case this gets called again
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist remotePlaylist = audioService.getPlaylist();
                isDiff = !playlist.isSameAs(remotePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isDiff)) {
                    playTrackAt(0);
                }
            } else {
                // With no pending autoplay there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index first, then commands the service only when the adapter yields
     * an item at that index and a service exists. The local playlist replaces the service's, and
     * startPosition 0 with resume off makes the track start from its beginning instead of a stored
     * position.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Force a reload
            audioService.startPosition = 0;
            audioService.setResumeLastPosition(false);

            // Tell the audio service to start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // After an unexpected disconnect the service reference can still be set while
            // serviceBound is false; binding again with the play intent restores the connection.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI even if we're already bound,
                // because the play/pause buttons and status text need to change
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named file, separate from getPreferences, which saveListState and restoreListPosition use
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app982378.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it. Because
     * the saved value wins in getEffectiveRepeatMode, the write here decides what later reads
     * return; commit writes it synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist is shuffled when shuffle is chosen. The service's playlist is shuffled as
     * well only when hasSameOrder reports that its order differs from the local one, or when there
     * is no local playlist. Choosing SEQUENTIAL only changes the mode field on each.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist remotePlaylist = null;
        if (audioService != null) {
            remotePlaylist = audioService.getPlaylist();
        }
        if (remotePlaylist != null) {
            remotePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !remotePlaylist.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    remotePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * getSavedRepeatMode returns a mode whenever the preferences object exists, defaulting to OFF,
     * so the playlist and service fallbacks below only run if getPrefs returns null. For example,
     * with nothing saved the stored string is "OFF" and the result is OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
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
     * Works the same way as getEffectiveRepeatMode, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant, so only mode.name() values may be written under this key.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as the repeat key: only ShuffleMode names may be stored here, or valueOf
            // throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls the list
     * there without animation.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes to the activity's own preferences from getPreferences, not the named file that
     * getPrefs uses for shuffle and repeat. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION when no row is fully visible, and that is saved as 0.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's state name and current index are written to the same
                    // preferences alongside the scroll index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * refreshMenuItem must be captured before startRefreshAnimation runs, because that method
     * expands the action view only when the item is already known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists; otherwise it is removed and
        // refreshMenuItem is cleared so the animation methods do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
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
     * Checks the submenu entries that match the effective modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                final Playlist.ShuffleMode sMode = getEffectiveShuffleMode();
                final MenuItem item;
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleSub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                final Playlist.RepeatMode rMode = getEffectiveRepeatMode();
                final MenuItem item;
                final int id;
                switch (rMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled is left false for the two shuffle items, so those selections also go on to the base
     * class's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prepare a share intent with the currently playing track as the song description
            case R.id.share:
                // Prefers the service's now-playing text plus the item's shareable URL when a
                // track is loaded. For example, now-playing "Song" with a shareable URL gives the
                // listening_to string formatted with "Song", then a space and the URL. Without a
                // loaded track it falls back to the playlist's current item.
                String shareText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // When nothing produced text, the app name is shared in the listening_to format
                // instead.
                if (shareText.length() == 0) {
                    // No track is playing, so just use the app name
                    shareText = getString(R.string.listening_to, AppNames.getName(this, themeId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Saves the scroll position first so the refreshTrackList that follows the expansion
            // broadcast scrolls back to the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service and a local playlist that isSameAs with the service's.
     * Most controls and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist remotePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(remotePlaylist);
    }

    /**
     * Items carry the track position as the item id and the action as the group id. An invalid
     * position adds nothing, and the info entry (group 6) is added only when the playlist returns
     * an item for that position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting is offered only on devices with a phone radio; setItemAsSound
            // refuses it otherwise too.
            if (ringtoneMenuEnabled && isCellularDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        // Context items carry the track position as the item id and the action as the group id.
        // onCreateTrackContextMenu adds groups 1 to 4 and 6; groups 11 to 19 are handled here as
        // well. An id of -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;
            int group = menuItem.getGroupId();
            // Group 6, track info, is handled in the else branch at the end.
            if (group != 6) {
                Intent intent = null;
                switch (group) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // The write-settings check comes first. When it is granted the flow
                            // goes straight to the storage permission; when it is not,
                            // setRingtoneWithWriteSettings explains and opens the settings screen,
                            // and onActivityResult continues the flow.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                setRingtoneWithWriteSettings(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                setRingtoneWithWriteSettings(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                setRingtoneWithWriteSettings(3, position);
                            }
                        }
                        break;
                    case 4:
                        // An item whose share text comes back empty falls back to the app name; a
                        // missing item or playlist shows an error toast and sends nothing.
                        if (shareMenuEnabled) {
                            String shareText = "";
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    shareText = buildShareText(item);
                                    if (shareText.length() == 0) {
                                        // Fall back to the app name
                                        shareText = getString(R.string.listening_to, AppNames.getName(this, themeId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    // The item is downloaded and then played. With a bound cache service the
                    // pending intent goes to download; otherwise AudioCacheService is started with
                    // the DOWNLOAD action, AUTOPLAY true and the pending intent. Success only
                    // depends on getting a pending intent.
                    case 11:
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                                // The play intent and the nested load intent each get their own
                                // code from NotificationIds.nextId(). PendingIntent.getService with
                                // flags 0 returns an existing match and keeps its old extras, and
                                // the separate codes keep these two from matching each other or
                                // earlier ones.
                                final int requestCode = NotificationIds.nextId();
                                boolean success = false;
                                // This local copy shadows the field, so the pending intent below
                                // uses the playlist as it was when the menu item was chosen.
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                // Build a pending intent to play the item once it's downloaded
                                Intent downloadedIntent = new Intent("com.mivorio.dev455392.app982378.audio.action.PLAY",
                                        null, this, AudioService.class);
                                downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", position);
                                downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_ID", playlist.id);
                                }
                                downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_MANAGER_PREFIX", Audio540726_PlaylistManager.getActionPrefix());
                                // An empty title is left out of the intent, just like a null one.
                                if (title != null && !title.isEmpty()) {
                                    downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.TITLE", title);
                                }
                                Intent loadedIntent = Audio540726_PlaylistManager.createLoadIntent(this, "Audio540726_playlist.json");
                                downloadedIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadedIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, downloadedIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
                                        intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    success = true;
                                }
                                if (success) {
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues the download without autoplay; live streams and non-downloadable
                    // items are skipped, as in group 11.
                    case 12:
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.url);
                                } else {
                                    intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for the download and delete actions.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 do the same thing: play the track at that position.
                    case 14:
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Only acts when the service holds this playlist and the position is its
                    // current track. startPosition and resume are reset before the pause request
                    // is sent.
                    case 16: // Pause
                        if (audioService != null &&
                                (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                            // Force a reload
                            audioService.startPosition = 0;
                            audioService.setResumeLastPosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17: // Stop
                        if (audioService != null &&
                                (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                            // Force a reload
                            audioService.startPosition = 0;
                            audioService.setResumeLastPosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the current track of the service's playlist it seeks to 0 and, if the
                    // cache service is bound, zeroes the stored progress; for any other track only
                    // the stored progress is zeroed, and only with a bound cache service. The list
                    // is redrawn only when something changed.
                    case 18: // Clear position
                        boolean didChange = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setResumeLastPosition(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                                }
                                didChange = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                                didChange = true;
                            }
                            if (didChange) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Removes the cached file, through the bound cache service or else by starting
                    // it with the DELETE action.
                    case 19:
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.url);
                                } else {
                                    intent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        handled = super.onContextItemSelected(menuItem);
                        break;
                }
            } else {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
            }
        } else {
            // An item id of -1 is not a track position, so it goes to the base class.
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * type is the menu group, 1 to 3, and also serves as the permission request code, so
     * onRequestPermissionsResult can map it back to a sound type. The pending fields are set first
     * because the rationale dialog and the permission result read them later.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds type here unless a dismissal
                                // cleared it in between.
                                ActivityCompat.requestPermissions(Audio540726.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu groups map to sound types here: ringtone group 1 becomes TYPE_RINGTONE,
            // notification group 2 becomes TYPE_NOTIFICATION, and alarm group 3 becomes TYPE_ALARM.
            // getSoundTypeName accepts only these three and throws for anything else, so keep this
            // table and the one in onRequestPermissionsResult in step.
            switch (type) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is finished here, so it is cleared the same way as after a
            // permission result.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a tap
     * outside or back goes to the cancel listener, and both the negative button and cancel clear
     * the pending request.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group (1 to 3) that setRingtoneWithPermission passed, and
        // the track position comes from pendingRequestArg, not from the result. Group 3 becomes
        // TYPE_ALARM, as in the granted path of setRingtoneWithPermission. Any other code goes
        // to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, and for codes the
        // base class handles too.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the pending request and explains the write-settings need. Confirming opens
     * ACTION_MANAGE_WRITE_SETTINGS for this app's package with WRITE_SETTINGS_REQUEST; declining
     * or cancelling clears the pending request.
     */
    private void setRingtoneWithWriteSettings(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        // Explain why the WRITE_SETTINGS permission is needed before opening the system settings
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app982378"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that the app is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler so it
     * runs on the handler's thread. For metadata other than the TrackMetadata.empty() object,
     * compared by reference, the title becomes the item title, two line separators and the song
     * title when there is one, such as "Radio", blank line, "Tune". The listener block lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String linesep = System.getProperty("line.separator");
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + linesep + linesep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A status of 0 selects the offline string and any other value the online
                        // one.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + linesep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + linesep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + linesep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + linesep + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * showTrackInfo's steps one at a time, for the helper classes: the lookup is over, the
     * progress dialog no longer restarts it, and the next info opens at its top.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or for the URL recorded as having returned a bad page; any other URL
     * counts as new and may be fetched.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress spinner. A managed dialog is
     * created once and then reused until removeDialog, which is why the lookup paths call
     * removeDialog(3) to drop the spinner and why trackInfoView is only set the first time dialog
     * 2 is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a later save from
                                // restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only cleans up when a task is running; the dialog itself is
                        // dismissed by the cancel in either case.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Dialog 2 is refilled on every show: each section's heading, divider and text are shown when
     * its string is non-empty and hidden otherwise. Dialog 3 starts the lookup for the pending
     * item each time it is shown, including when the system re-shows it after a restore.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; only a
                        // shown description restores the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // Start a new task
                if (trackItem.trackType.isLiveStream()) {
                    if (hasNewHtml(trackItem.url)) {
                        pendingTrackInfoItem = trackItem;
                        MetadataTask.Listener remoteHandler = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(String url, TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio540726_DownloadListener(this, trackItem)) {
                            @Override
                            protected void onPostExecute(TrackMetadata metadata) {
                                super.onPostExecute(metadata);
                                // A null result still closes the spinner and shows the info
                                // dialog, since showTrackInfo treats null like empty metadata and
                                // shows only the title and description.
                                if (metadata == null) {
                                    // Audio540726_DownloadListener kept the text of a bad status page;
                                    // hasNewHtml knows that page by its stream's URL, so the URL is kept.
                                    if (errorText != null && errorText.equals(lastBadHtml)) {
                                        lastBadHtml = trackItem.url;
                                    }
                                    remoteHandler.onMetadataLoaded(url, null);
                                }
                            }
                        };
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks are read either from the app's assets or from their stream URL
                    // through Audio540726_TrackInfoCallback.
                    pendingTrackInfoItem = trackItem;
                    final Audio540726_TrackInfoCallback trackInfoCallback = new Audio540726_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                        trackInfoTask = task;
                        try
                        {
                            // Assets are opened from the playlist's asset folder when one is set.
                            // For example, folder "sounds" and URL "a.mp3" open "sounds/a.mp3". A
                            // null or empty folder, or no playlist yet after a restore, uses the URL
                            // as the asset path.
                            String assetFilename = trackItem.url;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the cleanup below.
                            AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio540726.this, "Unable to get track info for " + trackItem, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            } else {
                // Without a pending item, for example when the dialog is shown again with nothing
                // left to look up, the spinner is removed and a toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio540726.this, "Unable to get track info because there is no selected track!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called on return from the write-settings screen. If writing is now allowed and a request is
     * pending, it continues to the storage-permission step; otherwise the request is dropped.
     * Every request code still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * type is a RingtoneManager sound type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The
     * method needs mounted external storage, a playlist and a valid index. Live streams are
     * refused, and so are ringtones on a device without a phone radio. Accepted items go to
     * SetRingtoneService along with the asset folder.
     */
    private void setItemAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Both toast paths format with getSoundTypeName, which throws for anything
                    // other than the three RingtoneManager types.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);
                        sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM", item);
                        sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sendIntent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(sendIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other value, so callers must map menu groups to
     * these three constants first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Hands a loaded playlist to the audio service, keeping the service's current track
    // when the service is playing the same playlist
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object here. prepareComparison runs before isEqualTo. If the service's playlist is
        // neither equal to the local one nor isSameAs the new one, the method returns and the
        // service keeps its list.
        if (audioService != null && newPlaylist != null) {
            final Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.prepareComparison();
                if (!remotePlaylist.isEqualTo(playlist)) {
                    if (!remotePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when the item at that index matches
                    // the service's current item. Otherwise the current item is searched for in
                    // the new playlist, first as an item and then by URL. For example, index 2
                    // holding a different item while the item is found at 5 gives 5.
                    int remoteCurrent = remotePlaylist.getCurrentIndex();
                    if (remoteCurrent == -1 || !AudioItem.areSame(
                            remotePlaylist.getItem(remoteCurrent),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            remoteCurrent = newPlaylist.indexOf(item);
                            if (remoteCurrent == -1) {
                                remoteCurrent = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            remoteCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(remoteCurrent)) {
                        newPlaylist.setCurrentIndex(remoteCurrent);
                    }
                }
                // The service's playback state is copied onto the new playlist, so the list rows
                // show the correct playing or paused state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Force a reload
            audioService.startPosition = 0;
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist. A state
     * change updates the controls and then redraws the list, whose rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string, so the service must send
                // one of the State names.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi also starts the once-a-second progress updater while
                        // the service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the seekbar position
                    final int position = intent.getIntExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Once the service has stopped, new text
                // blanks the title instead, unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // Clear the title once the player has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app982378.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitleText(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Compares the cache records with the activity's playlist off the main thread and, on the main
     * thread, redraws the list if any record changed. It works entirely through its activity field
     * and stops its loop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio540726 activity;

        @Override
        protected final void onPostExecute(Boolean didChange) {
            if (isCancelled())
                return;
            if (didChange && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean didChange = false;
            String url;
            CacheItem cacheItem;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read the caching policies once, when this task starts running
                final boolean policyCacheEnabled = CachePolicy.isCacheEnabled();
                // A change made while the task runs applies only on the next run.
                final boolean policyAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current track is taken as
                    // AudioItem.empty(). isCurrentTrack is only acted on together with
                    // isThisPlaylist below.
                    AudioItem trackItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem playItem;
                    // Iterate through the Activity's playlist, not the AudioService's
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Stop updating if the task is requested to quit
                        if (isCancelled())
                            break;
                        playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            url = playItem.url;
                            final boolean isCurrentTrack = playItem.isSameTrack(trackItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag is kept only while caching is enabled and the
                                // named file still exists; otherwise the flag is cleared. A
                                // DOWNLOADED status without the flag is turned into the flag when
                                // the file exists, or reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (policyCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Keep this item in the cache
                                    } else {
                                        // Remove this item from the cache
                                        activity.audioCacheService.setDownloaded(url, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (policyCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    didChange = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued items are handed to the downloader again when
                                // auto-download is on. Because the playing check is an else branch
                                // of this test, a QUEUED item never reaches it.
                                if (policyAutoDownload && status == CacheItem.Status.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(playItem.url);
                                    }
                                }
                                // Clear the playing status as appropriate
                                else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    if (!isCurrentTrack || !isThisPlaylist) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is stopped its status is left as it is.
                            if (isCurrentTrack && isThisPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        didChange = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        didChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else { // Audio service is null, so just check the cached files
                    // Iterate through the Activity's playlist, not the AudioService's
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            url = playItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (policyCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Keep this item in the cache
                                    } else {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (policyCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }
            return didChange;
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call. When the service is not playing this playlist the
     * controls are reset to the no-track state and the method returns; otherwise it fills
     * duration, position and title from the service and attaches the seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the audio service is playing this playlist, then attach the seekbar and set a listener
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view has been bound yet or it shows nothing
                // or the no-track text, so an error or other message shown there is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                final int pos = audioService.getCurrentPosition();
                // A position or duration of -1 from the service is shown as "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int len = audioService.getDuration();
                if (len != -1) {
                    setTotalTimeText(TimeFormat.format(len));
                } else {
                    setTotalTimeText("0:00");
                }
                // The updater keeps reposting itself every 1000 ms while the service reports
                // playing.
                if (audioService.isPlaying()) {
                    // Start a periodic runnable to update the seekbar position
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Add as a listener so we can handle scrubbing
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar bar) {
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                    // When the user drags the seekbar, move the service's position
                    // and update the time display
                    if (fromuser) {
                        // Only drags by the user move the service, and only while it plays this
                        // playlist; the time label follows the drag either way.
                        if (audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself one second
     * later while the service is playing. The chain ends when playback stops or when seekBar is
     * null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Restart handler so that it runs again in 1 second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * The age limit is passed unchanged to the manager; onCreate sends 0 or one day, and onRestart
     * sends one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.LOAD", null, this, Audio540726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540726_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist through the static setCurrentPlaylist, so it is set before
     * the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.SAVE", null, this, Audio540726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540726_playlist.json");
        Audio540726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolors whatever drawable the button already has.
                case SHUFFLE:
                    shuffleButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so the selected color is what
                // shows.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and reused after
     * that.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is updated even when the view is missing, so the text is still saved in the
        // bundle.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Leaves the time label visible so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the local one but
     * keeps the effective shuffle and repeat modes, a load failure starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the audio service is using this playlist
                boolean isAttached = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio540726_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the loaded list back through the manager, with the carried-over
                    // modes.
                    savePlaylist();

                    // isAttached already required a service, so audioService is non-null here.
                    if (isAttached) {
                        audioService.setPlaylist(playlist);
                        // Force a reload
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // Restarts the blinking time when the service is paused on this playlist, just
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist couldn't be loaded, so expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember whether the audio service is using this playlist
                boolean isAttached = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio540726_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (isAttached) {
                        audioService.setPlaylist(playlist);
                        // Force a reload
                        audioService.startPosition = 0;
                    }

                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes anything here, by stopping the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three are present, or just the
     * title when none is. For example, title "T", album "A" and year "Y" give "T (A, Y)". A
     * shareable URL is appended after a space, an item without a title shares only its URL, and
     * the result is formatted into the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = trackTitle + " (";
                    if (hasAlbum) {
                        shareText += trackAlbum;
                        if (hasArtist) {
                            shareText += ", " + trackArtist;
                            if (hasYear) {
                                shareText += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            shareText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        shareText += trackArtist;
                        if (hasYear) {
                            shareText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        shareText += trackYear;
                    }
                    shareText += ")";
                } else {
                    shareText = trackTitle;
                }
                if (audioItem.hasShareableUrl()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.url;
                }
            } else {
                String trackLocation = audioItem.url;
                if (trackLocation != null && trackLocation.length() > 0) {
                    shareText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play pushes the local playlist to the service and starts at its current index. Pause and
     * stop send actions to the service. Previous and next go through the service while it plays
     * this playlist, and otherwise only move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    // Force a reload
                    audioService.startPosition = 0;

                    // Start the service going
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective mode
                // rather than the playlist field.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rMode = getEffectiveRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each step.
                switch (rMode) {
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
}
