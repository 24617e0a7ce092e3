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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter calls
 * back into it for row clicks (onTrackClicked) and for building a row's context menu
 * (onCreateTrackContextMenu).
 */
public class Audio540767 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator
{
	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * fixed key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Context menu group ids
	
	private static final int MENU_SOUND_TYPE_RINGTONE_GROUP_ID = 1;
	private static final int MENU_SOUND_TYPE_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int MENU_SOUND_TYPE_ALARM_SOUND_GROUP_ID = 3;
	private static final int MENU_SHARE_GROUP_ID = 4;
	private static final int MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int MENU_CACHE_ADD_GROUP_ID = 11;
	private static final int MENU_QUEUE_DOWNLOAD_GROUP_ID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int MENU_CACHE_DOWNLOAD_GROUP_ID = 14;
	private static final int MENU_CACHE_STREAM_GROUP_ID = 15;
	private static final int MENU_PAUSE_GROUP_ID = 16;
	private static final int MENU_STOP_GROUP_ID = 17;
	private static final int MENU_RESET_PROGRESS_GROUP_ID = 18;
	private static final int MENU_DELETE_CACHED_FILE_GROUP_ID = 19;

	// Permission request ids
	
	private static final int SOUND_TYPE_RINGTONE_REQUEST_ID = 1;
	private static final int SOUND_TYPE_NOTIFICATION_SOUND_REQUEST_ID = 2;
	private static final int SOUND_TYPE_ALARM_SOUND_REQUEST_ID = 3;

	/**
	 * Ids for the managed showDialog and removeDialog calls: onCreateDialog builds the dialog for
	 * each id, and onPrepareDialog fills it, or starts its lookup, every time it is shown.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_SPINNER_DIALOG_ID = 3;
	
	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches on it to continue the pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * progressRunnable reposts itself at this interval while the service reports playing, so the
	 * seek bar and current time move once a second.
	 */
	private static final long SEEKBAR_REFRESH_INTERVAL_MILLISECS = 1000L;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
	 * can still point at the service from the last binding. Uses check it for null first, either
	 * directly or through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Null means not registered: onStart creates and registers it only when it is null, and onStop
	 * unregisters it and sets it back to null. The ringtone and playlist-manager receivers below
	 * follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When set, the cache actions in onContextItemSelected call the service directly. While it is
	 * null they fall back to intents sent to AudioCacheService, or, for cancelling a download, do
	 * nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background reconciliation of cache states for the shown playlist; onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The info dialog's content view, inflated in onCreateDialog; onPrepareDialog writes the
	 * track-info strings into it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being looked up while the spinner dialog is up. It is saved as a
	 * parcelable, so when the managed spinner is shown again after recreation, onPrepareDialog
	 * finds it here and starts the lookup again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Lookup currently running for the spinner; it is cancelled when the spinner is cancelled or
	 * in onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * Can hold the text of a bad status page or, after a RemoteMetadataTask fails on that page,
	 * the stream URL it came from. hasChanged compares a stream's URL with it, and an equal value
	 * skips the remote lookup. Being volatile, a write from one thread is seen by a read on
	 * another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track-type and file arrays mark the list as one that
	 * Audio540767_PlaylistManager must expand. The list is then loaded from, expanded into and
	 * saved to a JSON file instead of being built in onCreate.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 once the service and the list are both available. refreshPlaylistView plays
	 * it only when the service is stopped, or paused on another list, while onServiceConnected
	 * plays it without that check; both clear the flag.
	 */
	private boolean startFromBeginning;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in the next
	 * onPause.
	 */
	private boolean isRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded as a busy indicator; null before the menu is
	 * built or when the refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a startRefreshAnimation call made before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the animation when it finds this set, and the flag is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel. It is saved so that
	 * onPrepareDialog refills the dialog after recreation and onSaveInstanceState captures its
	 * scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView. onServiceConnected replaces it with the service's own
	 * Playlist object when the two are the same list; after that, index and mode changes made here
	 * act on the object the service plays.
	 */
	private Playlist playlist;
	private AudioCacheApi audioCacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through AppNames; it picks the app name used in share text.
	 */
	int themeId = -1;
	/**
	 * A set-as-sound request waiting on the permission dialogs, the settings screen or recreation:
	 * the request id here, the track position below. Both are -1 when nothing is pending, and they
	 * are set and reset together.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused for every mode message: showToast replaces its text and shows it again.
	 */
	private Toast statusToast = null;
	/**
	 * Default icon tints until applyThemeColors replaces them; the secondary colour tints the
	 * shuffle and repeat indicators when those modes are off.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * serviceBindPending is set as soon as bindService is called and serviceBound once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a binding still pending is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Switches for the context-menu entries; each one is checked both when its entry is added and
	 * when the entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Pins the options-menu share action to the toolbar when true and removes it when false.
	 */
	private boolean showShareMenu = true;
	/**
	 * Blinker phase: it flips on every blink tick, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity object is constructed on the main thread, so runnables posted to
	 * it by metadata callbacks touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 for none; refreshPlaylistView
	 * or onServiceConnected consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, 
    		"material"
    	);
    }

    /**
     * Class names of parent activities come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio540767_activity_title);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
    
	/**
	 * Last toolbar swatch background; onToolbarSwatchReady applies it to the music controls bar.
	 */
	private int toolbarBackgroundColor;
    
    /**
     * Wires the control buttons, restores saved state, then either asks
     * Audio540767_PlaylistManager for the playlist file or builds the fixed playlist from
     * resources. Anything that needs the service waits for onServiceConnected, since binding only
     * starts in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
    	setToolbarTitle(R.string.Audio540767_activity_title);
    	
        // The controls come from a ViewStub that is swapped for the music_controls layout here; if
        // inflation yields no view, the stub is set GONE so it takes no space.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
        }
        
        // Play and pause are cached in fields because setPlayPauseVisibility toggles them on every
        // state change; the other buttons are only looked up here and again when they are tinted.
        if (playButton == null)
		{
	    	playButton = findViewById(R.id.play);
		}
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
		{
	    	pauseButton = findViewById(R.id.pause);
		}
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }
        
        // setHasFixedSize lets RecyclerView skip remeasuring itself when the adapter contents
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the theme id as not chosen yet.
        if (themeId == -1)
        {
            themeId = AppNames.getThemeId(this);
        }

        // Becomes true when a lookup was in progress at recreation. Together with
        // showingTrackInfo, it makes the playlist load below use a maximum file age of 0 instead
        // of one day.
        boolean newTrackInfo = false;
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// Keys read here must match those written in onSaveInstanceState exactly, including
        	// "LastBad7Html".
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	newTrackInfo |= pendingTrackInfoItem != null;
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// Restoring through setTrackTitle also shows the text if the title view already
        	// exists.
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}

        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	// -1 defaults mean no set-as-sound request is pending.
        	permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
        	permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }
        
        // AutoPlayTrack asks for a track to start once the list and the service are ready; a
        // missing extra gives -1.
        Intent startingIntent = getIntent();
    	if (startingIntent != null)
    	{
    		autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
    		startingIntent.getBooleanExtra("fromNotification", false);
    	}
        
	    startFromBeginning = false;
	    
	    // The list is only built or loaded here when the manager is not already loading or
	    // expanding; otherwise it arrives later through PlaylistManagerReceiver.
	    if (! Audio540767_PlaylistManager.isLoadingOrExpanding(this))
	    {
	        playlistIsExpandable = Playlist.isExpandable(this,
	            R.array.Audio540767_track_types,
	            R.array.Audio540767_track_files
	        );
	        if (playlistIsExpandable)
	        {
	        	needRefreshAction = true;
	        	
	        	// One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. It is sent as
	        	// MAX_AGE_MILLISECS, and replaced by 0 while track info is showing or being
	        	// fetched.
	        	long playlistTimeoutMillis = 60 * 60 * 24 * 1000L;
	        	if (showingTrackInfo || newTrackInfo)
	        	{
	        		playlistTimeoutMillis = 0L;
	        	}
	        	loadPlaylistFile(playlistTimeoutMillis);
	        }
	        else
	        {
				// Non-expandable lists are built at once from four parallel arrays (files, titles,
				// descriptions, types). They get the same name expandPlaylist uses, and their
				// shuffle and repeat modes come from the saved preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio540767/playlist_1";
				builder = builder.addTracks(
				    this,
				    R.array.Audio540767_track_files,
				    R.array.Audio540767_track_titles,
				    R.array.Audio540767_track_descriptions,
				    R.array.Audio540767_track_types
				);
				builder.origin = Playlist.Origin.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
	        	
	        	// Attaches or updates the adapter now; any autoplay waits, because audioService is
	        	// still null at this point.
	        	refreshPlaylistView();
	        }
	    }
	    else
	    {
	    	// On recreation the saved expandable and refresh flags are kept; on a fresh start they
	    	// are computed here without starting a load.
	    	if (savedInstanceState == null)
	    	{
		    	playlistIsExpandable = Playlist.isExpandable(this,
		    		R.array.Audio540767_track_types,
		    		R.array.Audio540767_track_files
		    	);
	    		needRefreshAction = playlistIsExpandable;
	    	}

	    	// Shows the busy indicator for an expansion already running; before the menu exists,
	    	// startRefreshAnimation only records the request.
	    	if (Audio540767_PlaylistManager.isExpanding(this))
	    	{
	        	startRefreshAnimation();
	    	}
	    }
            
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads the banner into contentAdLayout; onDelayedAdLoad loads it again later.
        AdHelper.loadBanner(this,
            findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT
        );

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null)
    	{
    		displayRotation = display.getRotation();
    	}

    	// -1 asks applyThemeColors to take the icon colour from the toolbar theme.
    	applyThemeColors(-1);
    }
    
    /**
     * Tints the controls. Play, pause, previous, next and the time and title texts take the
     * primary colour; shuffle and repeat take the secondary, inactive variant, and
     * updateShuffleIcon and updateRepeatIcon later retint them by mode.
     */
    private void applyThemeColors(int primaryColor)
    {
        // -1 means no colour was supplied, so the colour comes from the toolbar theme; if that
        // theme attribute does not resolve, the previous primaryIconColor is kept.
        if (primaryColor == -1)
    	{
			int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
			}
    	}
        else
        {
        	primaryIconColor = primaryColor;
        }
		
		// Secondary starts equal to primary and is only replaced when the toolbar theme resolves.
		secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
		}
		
	    ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryIconColor);
		}

	    TextView trackCurrent = findViewById(R.id.time_current);
		if (trackCurrent != null)
		{
			trackCurrent.setTextColor(primaryIconColor);
		}

	    ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

	    TextView trackTotal = findViewById(R.id.time_total);
		if (trackTotal != null)
		{
			trackTotal.setTextColor(primaryIconColor);
		}
    }
    
	/**
	 * Called with the toolbar's swatch. A background of -1 leaves the controls bar as it is, and a
	 * primaryColor of -1 falls back to the theme colour in applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int primaryColor)
	{
		if (background != -1)
		{
			toolbarBackgroundColor = background;
	        LinearLayout layout = findViewById(R.id.music_controls);
	        if (layout != null)
	        {
	        	layout.setBackgroundColor(toolbarBackgroundColor);
	        }
		}
		
		applyThemeColors(primaryColor);
	}
    
    private static String getEventName()
    {
    	// Gives "audio_event"; toLowerCase uses the default locale.
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds AudioService and registers the three local receivers, then draws the controls from
     * whatever service reference is held; onServiceConnected redraws once the binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
    
        // Guarded by both flags, so a start while an earlier bind is still pending does not bind
        // twice.
        if (! serviceBound && ! serviceBindPending)
        {
        	// Marked pending before bindService, so onStop unbinds even if the connection never
        	// arrives.
        	serviceBindPending = true;
        	
	        // Bind to service so we can talk to it
	        
	        Intent service = new Intent("com.mivorio.dev455392.app982378.audio.action.START", null, this, AudioService.class);
	        service.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
	        bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Set up receiver so service can talk to us
            
        if (audioServiceReceiver == null)
        {
	        // Create an IntentFilter
	        
	        IntentFilter intentFilter = 
	        	new IntentFilter("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.broadcast.ERROR");
	        
	        // These filters only see broadcasts sent through LocalBroadcastManager in this
	        // process.
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create a receiver
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
	            // Register the receiver
	            
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
        }
        
		if (setRingtoneReceiver == null)
		{
	        // Create an IntentFilter
	        
	        IntentFilter intentFilter = 
	        	new IntentFilter("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR");
	        
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create a receiver
	        
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
	            // Register the receiver
	            
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}
        
		if (playlistManagerReceiver == null)
		{
	        // Create an IntentFilter
	        
	        IntentFilter intentFilter = 
	        	new IntentFilter("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.ERROR");
	        
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create a receiver
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
	            // Register the receiver
	            
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
    	
    	// If audioService is null, or plays another list, this shows the stopped state; the
    	// connection callback refreshes again.
    	refreshPlaybackUi();
    }
    
    /**
     * Only expandable lists react to a restart: the manager's stored status decides whether to
     * expand again or to reload the saved file.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
		if (playlistIsExpandable)
		{
			AdHelper.onActivityRestart();

			// A status other than EXPANDED or SAVED leaves the current list as it is.
			PlaylistStatus playlistStatus = Audio540767_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load playlist from file if under a day old
				
				loadPlaylistFile(1L * 24 * 60 * 60 * 1000L);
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
    
    /**
     * Saves the list position and player state on every pause, before the activity may be stopped
     * or destroyed.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	saveListState();
    	
    	isRetaining = false;
    }
    
    @Override
	public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	
    	AdHelper.loadBanner(
    		this,
            findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT
        );
    }
    
    /**
     * Undoes onStart in order: it saves an expandable list unless the manager is saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, then drops cached
     * views and stops the animations.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistIsExpandable)
        {
	        if (! Audio540767_PlaylistManager.isSavingOrExpanding(this))
	        {
	        	savePlaylistFile();
	        }
        }
        
        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // Both flags are cleared here, so the next onStart binds again.
        if (serviceBound || serviceBindPending)
        {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBindPending = false;
        }
        
        if (audioServiceReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        
		if (setRingtoneReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}
        
		// Dropping the cached title view makes refreshPlaybackUi reload the title from the service
		// after a restart. Dropping seekBar makes a queued progressRunnable return without
		// rescheduling itself.
		trackTitleView = null;
        seekBar = null;
        
        // The blinker stops with the screen. onServiceConnected starts it again while paused.
        stopBlinking();
        
        stopRefreshAnimation();
    }
    
    /**
     * Cancels a running lookup before the superclass tears down. Clearing pendingTrackInfoItem
     * here does not affect the saved bundle, which onSaveInstanceState wrote before destruction.
     */
    @Override
    public void onDestroy()
    {
    	if (metadataTask != null)
    	{
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	pendingTrackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Records that this instance is handing over to a configuration change; the superclass result
     * is passed through unchanged.
     */
    @Override 
    public Object onRetainCustomNonConfigurationInstance() 
    {
    	isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog is showing; otherwise TrackInfoScrollY is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);        // Always call the superclass so it can save the view hierarchy state
        
        // Stored only while a lookup is pending; its presence in the bundle is what makes onCreate
        // treat the recreation as a track-info restart.
        if (pendingTrackInfoItem != null)
        {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollview = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollview != null)
        	{
        		trackInfoScrollY = scrollview.getScrollY();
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
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionTrackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Starts an expansion. The manager first receives a playlist built without addTracks, carrying
     * the fixed name, origin, current modes and owner class; then the EXPAND intent brings the
     * resource array ids, the JSON file name and a request to save afterwards. The finished list
     * returns through the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
    	Intent expandIntent = new Intent("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540767_PlaylistManager.class);
    	
    	Playlist.Builder builder;

    	builder = new Playlist.Builder(this);
        builder.name = "Audio540767/playlist_1";
        
    	builder.origin = Playlist.Origin.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		// The playlist goes into the manager's static slot before the service is started with the
		// intent below.
		Audio540767_PlaylistManager.setCurrentPlaylist(builder.build());
    	
		expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540767_track_files);
		expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540767_track_titles);
		expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540767_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540767_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540767_playlist.json");
        expandIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        startRefreshAnimation();
	}
    
    /**
     * Creates the adapter on first use, passing this activity three times along with the list and
     * row layout, or swaps the new list into the existing adapter. After restoring the scroll
     * position, it consumes a pending autoplay request once the service is available.
     */
    private void refreshPlaylistView()
    {
    	if (recyclerView == null) return;
    	
		if (recyclerView.getAdapter() == null)
    	{
    		recyclerView.setAdapter(new PlaylistAdapter(
             this,
             this,
             this,
             playlist,
             R.layout.audio_list_row_audio540767
            ));
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
		
		restoreListScroll();
		
    	if (playlist != null)
    	{
    		if (audioService != null)
    		{
    			// Example: AutoPlayTrack 3 with the service stopped plays track 3. With the
    			// service playing another list, nothing plays, yet the request is still cleared,
    			// so it is tried only once here.
    			if (autoPlayTrack >= 0)
    			{
    				boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused() && !same)
					)
					{
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack = -1;
					startFromBeginning = false;
    			}
    			else if (startFromBeginning)
    			{
    				boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused() && !same)
					)
					{
						playTrack(0);
					}
					
					startFromBeginning = false;
    			}
    		}
    	}
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int position)
    {
    	// A click on a RecyclerView item occurred
    	
		if (position < 0) return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
    }
 
	/**
	 * Moves our list's current index first, then fetches the row from the adapter. Only when both
	 * the row and the service exist is the list handed to the service and a play request sent;
	 * otherwise only the selection changes.
	 */
	private void playTrack(int position)
	{
		// Set the current position

		if (playlist != null)
		{
            playlist.setCurrentIndex(position);
		}

	  	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;   
		if (adapter != null) 
		{
			item = (AudioItem)adapter.getItem(position);
		}
		
		if (item != null)
		{
			if (audioService != null)
			{
				// Tell service what to play
				
				audioService.setPlaylist(playlist);
				// Start position and resume flag are reset, so the chosen track is not resumed
				// from a stored position.
				audioService.startPosition = 0;
                audioService.setResumeLastPosition(false);
				
			    // Play the selected track index

			    Intent intent = new Intent(
	            	audioService.getPlayAction(),
	            	null,
	            	this,
	            	audioService.getClass()
	        	);
			    intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", position);
			    startService(intent);
			    
			    // Clearing the title view makes refreshPlaybackUi fetch the now-playing text
			    // again.
			    trackTitleView = null;
			    // If the connection is gone, the play intent is reused to bind again; otherwise
			    // the controls are redrawn at once.
			    if (! serviceBound)
			    {
			        // Bind to service so we can talk to it
	    	    	serviceBindPending = true;
			        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			    }
			    else
			    {
			    	refreshPlaybackUi();
			    }
			}
		}
	}
	
    /**
     * Preferences file for the shuffle and repeat modes, shared by every instance; the list scroll
     * state uses the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app982378.AudioActivity";
    
    /**
     * Callers treat a null result as no saved modes.
     */
    private SharedPreferences getPlayerPrefs()
    {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		return prefs;
    	}
    	
    	return null;
    }
    
	/**
	 * Applies a repeat mode everywhere it lives: the service, our list, the indicator, then the
	 * REPEAT_MODE preference, written synchronously with commit. A non-empty text is shown as a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String sTextToDisplay)
	{
		// Update AudioService's playlist
		
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update our copy of the playlist
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
	    SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
		    	editor.putString("REPEAT_MODE", repeatMode.name());
		    	editor.commit();
		    }
		}
		
	  	if (sTextToDisplay != null && sTextToDisplay.length() > 0)
		{
	  		showToast(sTextToDisplay);
		}
	}
	
	/**
	 * Our list is shuffled first, then the service's list gets the same mode. With SEQUENTIAL
	 * nothing is reordered; only the mode field changes. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String sTextToDisplay)
	{
		// Update our copy of the playlist (if it exists)

		if (playlist != null)
		{
            playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Update AudioService's playlist
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// Set the service's shuffle mode; shuffle its playlist unless it is
		// identical to ours

		if (servicePlaylist != null)
		{
            servicePlaylist.shuffleMode = shuffleMode;
		    // The service's list is shuffled only when hasSameOrder does not report it in the order of
		    // ours, which was already shuffled above.
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
		        && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
		        )
		    {
		    	servicePlaylist.shuffle();
		    }
		}
		
		updateShuffleIcon(shuffleMode);
		
	    SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
		    	editor.putString("PLAYLIST_MODE", shuffleMode.name());
		    	editor.commit();
		    }
		}
		
	  	if (sTextToDisplay != null && sTextToDisplay.length() > 0)
		{
	  		showToast(sTextToDisplay);
		}
	}
	
	// Return the current repeat mode from a saved value or our copy of the
	// playlist (not the service's)
	
	private Playlist.RepeatMode currentRepeatMode()
	{
		// savedRepeatMode returns a value whenever the preferences exist, OFF by default, so the
		// playlist and service fallbacks below only run without a preferences object. A stored
		// string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		
		// If no value saved, get current value as it is displayed
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	// Return the current shuffle mode from a saved value or our copy of the
	// playlist (not the service's)
	
	private Playlist.ShuffleMode currentShuffleMode()
	{
		// As in currentRepeatMode, the saved value, SEQUENTIAL by default, wins whenever
		// preferences exist, and an unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		
		// If no value saved, get current value as it is displayed
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
			
		return shuffleMode;
	}
	
	// Return the saved repeat mode or null if none
	
	private Playlist.RepeatMode savedRepeatMode()
	{
	    SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			return Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
		}
		
		return null;
	}
		
	// Return the saved shuffle mode or null if none
	
	private Playlist.ShuffleMode savedShuffleMode()
	{
	    SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			return Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		
		return null;	
	}
	
	/**
	 * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
	 * saved; it runs after each adapter set or swap.
	 */
	private void restoreListScroll()
	{
        // getPreferences opens a file private to this activity class, apart from PREFS_NAME.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Restore list view

        	int index = preferences.getInt("listIndex", 0);
	    	
		    if (layoutManager != null)
		    {
		    	layoutManager.scrollToPosition(index);
		    }
        }
	}
	
	/**
	 * Stores the first fully visible row, plus the list's state name and current index when a list
	 * exists; commit writes synchronously.
	 */
	private void saveListState()
	{
	    if (layoutManager != null)
	    {
	        // NO_POSITION comes back when no row is fully visible, for example on an empty list,
	        // and is stored as 0.
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (position == RecyclerView.NO_POSITION)
	        {
	        	position = 0;
	        }
	        
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
            	SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null)
	            {
	            	editor.putInt("listIndex", position);

	            	if (playlist != null)
	            	{
		            	editor.putString("playerState", playlist.state.name());
		            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	            	}
	            	
	            	editor.commit();
	            }
            }
	    }
	}
    
    /**
     * Builds the toolbar menu: share is pinned or removed, and refresh is kept only when
     * needRefreshAction is set, with its item remembered so the busy indicator can attach to it. A
     * start request recorded before the menu existed runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady)
	    	{
	    		startRefreshAnimation();
	    	}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
    	// The superclass overload receives the inflater and a false flag, and its result is
    	// returned.
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the sub-menu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on. Example: ALL_TRACKS checks
     * repeat_mode_all, while OFF or any unlisted mode leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null)
    	{
	        SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
	    	if (shuffleSubMenu != null)
	    	{
		    	int id = R.id.shuffle_mode_off;
		        if (currentShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
		        {
		        	id = R.id.shuffle_mode_on;
		        }
		        MenuItem menuItem = shuffleSubMenu.findItem(id);
		    	if (menuItem != null)
		    	{
		    		menuItem.setChecked(true);
		    	}
	    	}
    	}

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null)
    	{
	        SubMenu repeatSubMenu = repeatItem.getSubMenu();
	    	if (repeatSubMenu != null)
	    	{
		    	int id = R.id.repeat_mode_off;
		        switch (currentRepeatMode())
		        {
		        case ONE_TRACK:
		        	id = R.id.repeat_mode_single;
		            break;
		        case ALL_TRACKS:
		        	id = R.id.repeat_mode_all;
		            break;
		        default:
		            break;
		        }
		        MenuItem menuItem = repeatSubMenu.findItem(id);
		    	if (menuItem != null)
		    	{
		    		menuItem.setChecked(true);
		    	}
	    	}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Entries that set handled stop here. The others, including the two shuffle entries, are also
     * passed to the superclass after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;

    	switch (item.getItemId())
        {
        // Always reports that there is no current track, and marks the item handled so the
        // superclass does not see it.
        case R.id.goto_current_track:

        	Toast.makeText(
        		this,
        		R.string.no_current_track,
        		Toast.LENGTH_LONG
        	).show();

    		handled = true;
    		
        	break;
            
        // Refresh saves the scroll position first, so restoreListScroll can return to it when the
        // expanded list comes back, and then starts the expansion.
        case R.id.refresh:
        	
        	// About to expand playlist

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
            
        // Repeat entries only act when a list exists; without one they stay unhandled and reach
        // the superclass.
        case R.id.repeat_mode_off:

        	if (playlist != null)
        	{
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled =true;
        	}
        	
        	break;
            
        case R.id.repeat_mode_single:

        	if (playlist != null)
        	{
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
        	}
        	
        	break;
            
        case R.id.repeat_mode_all:

        	if (playlist != null)
        	{
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
        	}
        	
        	break;

        // Stop is sent as an intent with the service's stop action. Without a service nothing
        // happens, but the item still counts as handled.
        case R.id.stop:

			// Stop playback if playing
			
			if (audioService != null)
			{
			    Intent intent = new Intent(
		        	audioService.getStopAction(),
		        	null,
		        	this,
		        	audioService.getClass()
		    	);
		    	startService(intent);
			}
			
        	handled = true;
        	
        	break;
            
        // Share text prefers the service's now-playing text when a track is loaded, skipping the
        // no_track placeholder and appending a shareable URL; otherwise it is built from the
        // current item of our list. Example: now-playing "Song" with a shareable URL U gives
        // listening_to("Song") + " " + U. An empty result falls back to the app name.
        case R.id.share:

        	String sText = "";
    		if (audioService != null && audioService.isTrackLoaded())
    		{
    			String sSubject = audioService.getNowPlayingText();
				if (sSubject != null && sSubject.length() > 0
				    && ! sSubject.equals(getString(R.string.no_track))
				)
    			{
					sText = getString(R.string.listening_to, sSubject);
    			}
				
    			AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null)
    			{
    				if (currentItem.hasShareableUrl())
    				{
						if (sText.length() > 0)
						{
							sText = sText + " ";
						}
						sText = sText + currentItem.url;
    				}
    			}
    		}
    		else if (playlist != null)
    		{
    			// -1 means no current track, so nothing is built from the list.
    			if (playlist.getCurrentIndex() != -1)
    			{
    				sText = buildShareText(playlist.getCurrentItem());
    			}
    		}

        	if (sText.length() == 0)
			{
        		sText = getString(
        			R.string.listening_to,
        			AppNames.getName(
        				this,
        				themeId
        			)
        		);
			}

    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, sText);
    		startActivity(shareIntent);

    		handled = true;
        	
        	break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingThisPlaylist()
    {
    	// Determine if playlist should show pause instead of play button
    	// AudioService can be playing a different list than this activity
    	// is displaying, so service's playlist must be the same as
    	// this activity's playlist
    	
    	boolean result = false;
    	
    	boolean samePlaylist = false;
    	if (audioService != null 
    		&& playlist != null
    	)
    	{
    	    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
    	}
    	
    	if (samePlaylist)
    	{
        	result = true;
    	}
    	
    	return result;
    }

    /**
     * Adds entries for the long-pressed row, each with a group id for the action and the row
     * position as its item id. The info entry needs a non-null item, and the ringtone entry also
     * needs a device with a phone type.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
    	if (playlist != null 
    		&& playlist.isValidIndex(position)
    	)
    	{
	        String sHeaderTitle = "";
	    	AudioItem item = playlist.getItem(position);
    		if (item != null)
    		{
    			sHeaderTitle = item.title;
    			
	    		menu.setHeaderTitle(sHeaderTitle);
	    		menu.add(
	    			MENU_TRACK_INFO_GROUP_ID, // Group id
	                position, // Menu id
	                0,  // Order
	                R.string.audio_context_menu_track_info
	    		);
    		}
    		else
    		{
    			sHeaderTitle = getString(R.string.audio_context_menu_title);
    			
	    		menu.setHeaderTitle(sHeaderTitle);
    		}

    		
    		if (ringtoneEnabled
    		    && isPhoneDevice()
    		)
    		{
	            menu.add(
	            	MENU_SOUND_TYPE_RINGTONE_GROUP_ID, // Group id
	            	position, // Menu id
	                0,  // Order
	                R.string.audio_context_menu_ringtone
	            );
    		}
    		
    		if (notificationSoundEnabled)
    		{
	            menu.add(
	      	        MENU_SOUND_TYPE_NOTIFICATION_SOUND_GROUP_ID, // Group id
	      	        position, // Menu id
	                0,  // Order
	                R.string.audio_context_menu_notification_sound
                );
    		}
    		
    		if (alarmSoundEnabled)
    		{
	            menu.add(
	            	MENU_SOUND_TYPE_ALARM_SOUND_GROUP_ID, // Group id
	                position, // Menu id
	                0,  // Order
	                R.string.audio_context_menu_alarm_sound
	            );
    		}
    		
       		if (shareEnabled)
    		{
	            menu.add(
	            	MENU_SHARE_GROUP_ID, // Group id
	                position, // Menu id
	                0,  // Order
	                R.string.audio_context_menu_share
	            );
    		}
    	}
    }
    
    /**
     * Item id -1, or an unknown group, goes to the superclass. Every handled group returns true,
     * even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem context_item)
    {
        int menuId = context_item.getItemId();
        if (menuId != -1)
        {
           int groupId = context_item.getGroupId();
           switch (groupId)
           {
           // The spinner is shown first; onPrepareDialog then finds pendingTrackInfoItem and
           // starts the lookup for it.
           case Audio540767.MENU_TRACK_INFO_GROUP_ID:
           	{
    	    	if (playlist != null)
    	        {
    		    	AudioItem item = playlist.getItem(menuId);
    	    		if (item != null)
    	    		{
    	    			pendingTrackInfoItem = item;
    	    			showDialog(TRACK_SPINNER_DIALOG_ID);
    	    		}
    	        }
    	    	
           	}
           	
			break;
			
		   // The three sound entries share one flow. With write-settings access they go on to the
		   // storage permission step; without it they ask for the settings screen first, and
		   // onActivityResult continues to the storage step.
		   case Audio540767.MENU_SOUND_TYPE_RINGTONE_GROUP_ID:
	      	{
	      		if (ringtoneEnabled)
	      		{
	    		    if (canWriteSettings())
	    		    {
	                    requestStoragePermission(SOUND_TYPE_RINGTONE_REQUEST_ID, menuId);
	    		    }
	    		    else
	    		    {
	    		    	requestSettingsPermission(SOUND_TYPE_RINGTONE_REQUEST_ID, menuId);
	    		    }
	      		}
	      	}

		      break;
		      
		   case Audio540767.MENU_SOUND_TYPE_NOTIFICATION_SOUND_GROUP_ID:
		   	{
		   		if (notificationSoundEnabled)
		   		{
	    		    if (canWriteSettings())
	    		    {
	                    requestStoragePermission(SOUND_TYPE_NOTIFICATION_SOUND_REQUEST_ID, menuId);
	    		    }
	    		    else
	    		    {
	    		    	requestSettingsPermission(SOUND_TYPE_NOTIFICATION_SOUND_REQUEST_ID, menuId);
	    		    }
		      	}
		   	}
		   	
		      break;
		      
	       case Audio540767.MENU_SOUND_TYPE_ALARM_SOUND_GROUP_ID:
	          {
			  	if (alarmSoundEnabled)
			  	{
	    		    if (canWriteSettings())
	    		    {
	                    requestStoragePermission(SOUND_TYPE_ALARM_SOUND_REQUEST_ID, menuId);
	    		    }
	    		    else
	    		    {
	    		    	requestSettingsPermission(SOUND_TYPE_ALARM_SOUND_REQUEST_ID, menuId);
	    		    }
			  	}
			  }
			  
		      break;
			  
           // Shares text from buildShareText for the chosen row; a missing row or list gives an
           // error toast and no share.
           case Audio540767.MENU_SHARE_GROUP_ID:
			  {
           		if (shareEnabled)
           		{
	            	Intent shareIntent = null;
	            	if (playlist != null)
	    	        {
	    		    	AudioItem item = playlist.getItem(menuId);
	    	    		if (item != null)
	    	    		{
	    	    			String sText = buildShareText(item);
	        	        	if (sText.length() == 0)
	        				{
	        	        		sText = getString(
	        	        			R.string.listening_to,
	        	        			AppNames.getName(
	        	        				this,
	        	        				themeId
	        	        			)
	        		        	);
	        				}

				    		shareIntent = new Intent(Intent.ACTION_SEND);
				    		shareIntent.setType("text/plain");
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, sText);
	    	    		}
	    	    		else
	    	    		{
				    		Toast.makeText(
		                		this,
		                		R.string.error_could_not_get_selected_item,
		                		Toast.LENGTH_LONG
		                	).show();
	    	    		}
	    	        }
	    	    	else
	    	    	{
	    	    		Toast.makeText(
	                		this,
	                		R.string.error_no_playlist,
	                		Toast.LENGTH_LONG
	                	).show();
	    	    	}
	            	
	            	if (shareIntent != null)
	            	{
	    	            startActivity(shareIntent);
	            	}
           		}
           	}
			  
		  	break;
		  	
           // Downloads a remote, non-live track and plays it when done. A PendingIntent to
           // AudioService carries the track index, player type, playlist id, manager prefix, title
           // and a second PendingIntent that reloads the playlist file.
           case Audio540767.MENU_CACHE_ADD_GROUP_ID:
	      	{
				if (playlist != null)
				{
			    	AudioItem item = playlist.getItem(menuId);
		    		if (item != null)
		    		{
    		    		// A break inside these checks leaves the whole switch, so the method still
    		    		// returns true without downloading.
    		    		if (!item.isDownloadable())
    		    		{
    		    			// Local asset, ignore
    		    			
    		    			break;
    		    		}
    		    		
				    	if (item.trackType.isLiveStream())
				    	{
	    		    		// Streaming radio station, ignore
	    		    		
    		    			break;
				    	}
				    	
	    		 		// Each PendingIntent gets a fresh request code from
	    		 		// NotificationIds.nextId, because intents that differ only in their extras
	    		 		// would otherwise match an existing PendingIntent.
	    		 		int notificationId = NotificationIds.nextId();
	    		 		
			        	Intent playIntent = new Intent("com.mivorio.dev455392.app982378.audio.action.PLAY", null, this, AudioService.class);
				    	playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", menuId);
			    		playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
		    			if (playlist != null)
		    			{
							playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_ID", playlist.id);
		    			}
		    			playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_MANAGER_PREFIX", Audio540767_PlaylistManager.getActionPrefix());
		    			if (item.title != null && ! item.title.isEmpty())
		    			{
		    				playIntent.putExtra("com.mivorio.dev455392.app982378.extra.TITLE", item.title);
		    			}
		    			Intent loadIntent = Audio540767_PlaylistManager.createLoadIntent(this, "Audio540767_playlist.json");
    					PendingIntent playlistPendingIntent = PendingIntent.getService(this, 
							NotificationIds.nextId(), 
							loadIntent, 
							0
    						);
		    			playIntent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
				    	
				    	PendingIntent pendingAudioService = PendingIntent.getService(this, 
				    		notificationId, 
				    		playIntent, 
				    		0
				    	);
			    	
			    		// When the cache service is bound it downloads directly; otherwise a
			    		// DOWNLOAD intent with autoplay carries the same PendingIntent.
			    		if (pendingAudioService != null)
			    		{
						    if (audioCacheService != null)
		                    {
		                       	audioCacheService.download(item.url, false, true, pendingAudioService);
		                    }
		                    else
		                    {
				    			Intent downloadIntent = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
				    			downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", true);
				    			downloadIntent.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY_INTENT", pendingAudioService);
				    			startService(downloadIntent);
		                    }

		                    getEventName();
		                    getActivityTitleForAnalytics();
		    		 	}
			    		else
			    		{
	    		    		Toast.makeText(
		    		    		this,
		    		    		R.string.error_unable_to_start_audio_service,
		    		    		Toast.LENGTH_LONG
		    		    	).show();
			    		}
				    }
	      		}
	      	}
			  
	      	break;
	      	
           // Queues a download of a remote, non-live track without autoplay, either directly or
           // through a DOWNLOAD intent.
           case Audio540767.MENU_QUEUE_DOWNLOAD_GROUP_ID:
	      	{
				if (playlist != null)
				{
			    	AudioItem item = playlist.getItem(menuId);
		    		if (item != null && item.isDownloadable() && ! item.trackType.isLiveStream())
		    		{
                  		if (audioCacheService != null)
                  		{
                  	 		audioCacheService.enqueueDownload(item.url);
                      	}
                        else
                        {
			    			Intent service = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			service.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
			    			service.putExtra("com.mivorio.dev455392.app982378.extra.AUTOPLAY", false);
			    			startService(service);
                        }
				    }
	      		}
	      	}
			  
	      	break;
	      	
           // Cancelling needs the bound cache service; without it the entry does nothing.
           case Audio540767.MENU_CANCEL_DOWNLOAD_GROUP_ID:
	      	{
				if (playlist != null && audioCacheService != null)
				{
			    	AudioItem item = playlist.getItem(menuId);
		    		if (item != null)
		    		{
		    			audioCacheService.cancelDownload(item.url);
		    		}
	      		}
	      	}
			  
	      	break;
	      	
           // Both cache play entries simply call playTrack for the row.
           case Audio540767.MENU_CACHE_DOWNLOAD_GROUP_ID:
			  {
		         playTrack(menuId);
		         getEventName();
		         getActivityTitleForAnalytics();
			  }
			  
	      	break;
	      	
           case Audio540767.MENU_CACHE_STREAM_GROUP_ID:
			  {
		         playTrack(menuId);
		         getEventName();
		         getActivityTitleForAnalytics();
			  }
			  
	      	break;
	      	
           // Pause and stop act only when the row is the current track of the list the service
           // plays; for any other row they do nothing.
           case Audio540767.MENU_PAUSE_GROUP_ID:
	          {
	        	  if (audioService != null)
        		  {
	            	 boolean isPlayingItem = false;
   		            if (playlist != null
   		 	            && playlist.isSameAs(audioService.getPlaylist())
   		 	            && playlist.isCurrentIndex(menuId)
   		            )
   		            {
   		            	isPlayingItem = true;
   		            }
   		            
	                if (isPlayingItem)
		            {
		               audioService.startPosition = 0;
                       audioService.setResumeLastPosition(false);
			           
			           Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			           startService(service);
		            }
		         }
	          }
		      
              break;
              
           case Audio540767.MENU_STOP_GROUP_ID:
	          {
        	     if (audioService != null)
		         {
        	    	 boolean isPlayingItem = false;
  		             if (playlist != null
  		            	 && playlist.isSameAs(audioService.getPlaylist())
  		            	 && playlist.isCurrentIndex(menuId)
  		             )
  		             {
  		            	 isPlayingItem = true;
  		             }
  		            
		             if (isPlayingItem)
	    	         {
		            	audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
		            	
	                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(service);
	    	         }
		         }
	          }
		      
              break;
              
           // On the playing row, reset progress also seeks the service to 0; on other rows it only
           // clears the cached progress, which needs the cache service. The list is redrawn when
           // anything was reset.
           case Audio540767.MENU_RESET_PROGRESS_GROUP_ID:
	          {
        	     if (audioService != null && playlist != null)
        	     {
        	    	 boolean isPlayingItem = false;
   		             if (playlist.isSameAs(audioService.getPlaylist())
   		            	 && playlist.isCurrentIndex(menuId)
   		             )
   		             {
   		            	 isPlayingItem = true;
   		             }
        	    	 
   		             if (isPlayingItem)
		             {
			            audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
			            audioService.seekTo(0);
			            
                        if (audioCacheService != null)
                        {
                     	   audioCacheService.setProgress(playlist.getItemUrl(menuId), 0);
                        }
                         
			            isPlayingItem = true;
		             }
   		             else if (audioCacheService != null)
   		             {
	                     audioCacheService.setProgress(playlist.getItemUrl(menuId), 0);
	                      
				         isPlayingItem = true;
   		             }
		                 
	                 if (isPlayingItem)
   		             {
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		        if (adapter != null) adapter.notifyDataSetChanged();
   		             }
	             }
	          }
		      
              break;
              
           // Deletes the cached copy directly, or through a DELETE intent when the cache service
           // is not bound.
           case Audio540767.MENU_DELETE_CACHED_FILE_GROUP_ID:
	          {
        	     if (playlist != null)
        	     {
        	    	AudioItem item = playlist.getItem(menuId);
        	    	if (item != null)
        	    	{
		               if (audioCacheService != null)
		               {
		                  audioCacheService.deleteCachedFile(item.url);
		               }
		               else
		               {
	    	        	   Intent service = new Intent("com.mivorio.dev455392.app982378.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	        	   service.putExtra("com.mivorio.dev455392.app982378.extra.FROM_URI", item.url);
	    	        	   startService(service);
		               }
        	    	}
        	     }
	          }
		      
              break;
           
	           default:
	           
	        	   return super.onContextItemSelected(context_item);
           }
        }
        else
        {
        	return super.onContextItemSelected(context_item);
        }
        
        return true;
    }
    
	/**
	 * Stores the pending request, then acts at once when storage permission is already held, or
	 * asks for it, showing the rationale dialog first when the platform says one is due. The
	 * answer returns in onRequestPermissionsResult under requestId.
	 */
	private void requestStoragePermission(int requestId, int trackIndex)
	{
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED
		)
		{
		    // Should we show an explanation?
		    
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    )
		    {
		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
		        
		        showPermissionDialog(
		            getString(R.string.file_save_permission_request),
		            
		            new DialogInterface.OnClickListener()
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    switch (which)
		                    {
		                    case DialogInterface.BUTTON_POSITIVE:
		                    	// Reads the stored code, which equals requestId while this request
		                    	// is pending.
		                    	ActivityCompat.requestPermissions(Audio540767.this,
		                    	    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                    	    permissionRequestCode
		                    	);
		                    	
		                    	break;
		                    	
		                    // Negative, or any other button, clears the pending request.
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
	                    		permissionRequestCode = -1;
		                    	permissionTrackIndex = -1;
		                    	break;
		                    }
		                }
		            },
		            
				    new DialogInterface.OnCancelListener()
				    {
						@Override
						public void onCancel(DialogInterface dialog) 
						{
	                    	permissionRequestCode = -1;
	                    	permissionTrackIndex = -1;
						}
				    }
		        );
		    }
		    else
		    {
		        // No explanation needed, request the permission
		        
                ActivityCompat.requestPermissions(this,
                	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId
                );
		    }
		}
		else
		{
		    // Permission previously granted, save the file
		    
	    	switch (requestId)
	    	{
		    case SOUND_TYPE_RINGTONE_REQUEST_ID:
		        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		
		        break;
		        
		    case SOUND_TYPE_NOTIFICATION_SOUND_REQUEST_ID:
		        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    
		        break;
		
		    case SOUND_TYPE_ALARM_SOUND_REQUEST_ID:
		        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

		        break;
	        
	        default:
	            break;
	    	}
        	permissionRequestCode = -1;
        	permissionTrackIndex = -1;
		}
	}

    /**
     * One listener serves both buttons and tells them apart by which; backing out of the dialog
     * calls the cancel listener instead.
     */
    private void showPermissionDialog(
    	String sMessage,
    	DialogInterface.OnClickListener clickListener,
    	DialogInterface.OnCancelListener cancelListener

    )
    {
        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this);
        if (permissionDialogBuilder != null)
        {
       		permissionDialogBuilder.setMessage(sMessage)
	    		.setPositiveButton(android.R.string.ok, clickListener)
	    		.setNegativeButton(android.R.string.cancel, clickListener)
	    		.setOnCancelListener(cancelListener);
        	
        	AlertDialog permissionDialog = permissionDialogBuilder.create();
        	if (permissionDialog != null)
        	{
        		permissionDialog.show();
        	}
        }
    }
	
	/**
	 * Empty grantResults mean the request was interrupted. Only a grant for one of the three sound
	 * codes calls setAsSound with the stored track, and every path, including codes passed to the
	 * superclass, clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestId, String permissions[],
	    int[] grantResults)
	{
	    switch (requestId)
	    {
	    case SOUND_TYPE_RINGTONE_REQUEST_ID:
	    {
	        // If request is cancelled, the result arrays are empty.
	        
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED
	        )
	        {
	            // Permission granted
	            
	            setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        
	        break;
	    }
	    
	    case SOUND_TYPE_NOTIFICATION_SOUND_REQUEST_ID:
	    {
	        // If request is cancelled, the result arrays are empty.
	        
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED
	        )
	        {
	            // Permission granted
	            
	            setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        
	        break;
	    }
	    
	    case SOUND_TYPE_ALARM_SOUND_REQUEST_ID:
	    {
	        // If request is cancelled, the result arrays are empty.
	        
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED
	        )
	        {
	            // Permission granted
	            
	            setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
	        
	        break;
	    }
	    
	    default:
	        super.onRequestPermissionsResult(requestId, permissions, grantResults);
	        
	        break;
	    }
    	permissionRequestCode = -1;
    	permissionTrackIndex = -1;
	}
	
	/**
	 * Explains the need, then opens the system screen where the user lets this app modify system
	 * settings; the return lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(int requestId, int trackIndex)
	{
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;
		
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app982378"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    	
                    	break;
                    	
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	permissionRequestCode = -1;
                    	permissionTrackIndex = -1;
                    	break;
                    }
                }
            },
            
		    new DialogInterface.OnCancelListener()
		    {
				@Override
				public void onCancel(DialogInterface dialog)
				{
	            	permissionRequestCode = -1;
	            	permissionTrackIndex = -1;
				}
		    }
       );
	}
	
    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install, so true is assumed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
		boolean can = true;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
		    can =  Settings.System.canWrite(this);
	    }
    	
    	return can;
    }
    
    /**
     * Called by the lookup callbacks with a result, null, or the TrackMetadata.empty() object. The
     * task fields are cleared at once, and the dialog work is posted to the main-thread handler,
     * which removes the spinner, builds the strings and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
		
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
	                // removeDialog dismisses and forgets the spinner, so its next showDialog
	                // builds a new one.
	                removeDialog(TRACK_SPINNER_DIALOG_ID);
	                
		        	// TrackMetadata.empty() is compared by reference; only that exact object counts
		        	// as no result.
		        	if (result != null && result != TrackMetadata.empty())
		        	{
		        		String sLineSeparator = System.getProperty("line.separator");
		        		
						// Example: item title "Song" and stream song title "Tune" give "Song", two
						// line separators, then "Tune"; an empty song title leaves just "Song".
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + sLineSeparator + sLineSeparator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Stream status text, one line each for: online or offline from status,
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// platform line separator.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ sLineSeparator
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners
							)
							+ sLineSeparator
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ sLineSeparator
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ sLineSeparator
							+ getString(R.string.metadata_bitrate, result.bitrate)
							;
		        	}
		        	else
		        	{
		        		trackInfoTitle = item.title;
		        		trackInfoShoutcast = "";
		        	}
		        	
		        	// Artist, album and year are cleared here, so onPrepareDialog hides those
		        	// sections; the description comes from the item, and the scroll starts at the
		        	// top.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
		        	trackInfoDescription = item.description;
		        	trackInfoScrollY = 0;

		        	showingTrackInfo = true;
	        		
	        		// The dialog is shown after the fields are set, because onPrepareDialog copies
	        		// them into the view.
	        		showDialog(TRACK_INFO_DIALOG_ID);
	        		
	        		hasChanged(item.url);
	        	}
	        });
		}
	}
	
	/**
	 * showTrackInfo's steps one at a time, for the helper classes: the lookup is over, the spinner
	 * no longer restarts it, and the next info opens at its top.
	 */
	void clearTrackInfoTask()
	{
		metadataTask = null;
	}

	void clearPendingTrackInfoItem()
	{
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Compare the given URL to the last known bad one.
	 * Returns true if it isn't the same, false if it is the same.
	 */
    
   private boolean hasChanged(final String url)
   {
       // A null URL counts as unchanged. Example: when lastBadHtml holds the stream's URL, the
       // result is false, so onPrepareDialog skips the remote lookup and shows blank info.
       if (url != null
           && ! url.equals(lastBadHtml)
       )
       {
           return true;
       }
       
       return false;
   }
	
    /**
     * Current info dialog contents, set by showTrackInfo and saved and restored with the instance
     * state, so onPrepareDialog can rebuild the dialog after recreation; trackInfoScrollY is the
     * description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Builds each managed dialog once per id. The spinner is removed after each lookup, so it is
     * built afresh each time, while the info dialog is kept and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
	    switch (id)
	    {
	    case TRACK_INFO_DIALOG_ID:
	    	{
        		LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because AlertDialog attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
		    	AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
		    	if (trackInfoDialogBuilder != null)
		    	{
			        dialog = trackInfoDialogBuilder
			        	.setTitle(R.string.track_info_dialog_title)
			        	.setView(trackInfoView)
			       		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			       		{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
						    	// OK and cancel both clear showingTrackInfo, so onPrepareDialog
						    	// and onSaveInstanceState stop treating the dialog as shown.
						    	showingTrackInfo = false;
							}
			       	    })
			       	    
			       		.setOnCancelListener(new DialogInterface.OnCancelListener() 
			       		{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
						    	showingTrackInfo = false;
							}
			       	    })
			        	.create();
		    	}
	    	}
	    	
	        break;
	        
	    case TRACK_SPINNER_DIALOG_ID:
		    	
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	dialog = progressDialog;
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	// Cancelling the spinner stops a running lookup and removes the dialog; with no task
	    	// running, the cancel only dismisses it.
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		@Override
	    		public void onCancel(DialogInterface dialog)
	    		{
	    			if (metadataTask != null)
	    			{
	    				metadataTask.cancel(true);
	    				metadataTask = null;
	    				
	            		pendingTrackInfoItem = null;
	    				
	    				removeDialog(TRACK_SPINNER_DIALOG_ID);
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
     * Runs on every showDialog, including the automatic reshow after recreation. For the info
     * dialog it fills each section from the stored strings; for the spinner it starts the lookup
     * that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
        	// Filled only while showingTrackInfo is set; otherwise the view keeps what it was last
        	// filled with.
        	if (showingTrackInfo
        		&& trackInfoView != null
        	)
        	{
            	TextView title = trackInfoView.findViewById(R.id.title_text);
            	if (title != null)
            	{
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
        			{
        				title.setText(trackInfoTitle);
        			}
        			else
        			{
                		title.setText(getString(R.string.track_has_no_title));
        			}
            	}

            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artist = trackInfoView.findViewById(R.id.artist_text);
            	// A section's heading, rule and text are all shown when its string is non-empty
            	// and all hidden otherwise; the same pattern repeats for album, year, stream
            	// status and description.
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            	{
            		if (artistHeading != null)
            		{
            			artistHeading.setVisibility(View.VISIBLE);
            		}
            		if (artistLine != null)
            		{
            			artistLine.setVisibility(View.VISIBLE);
            		}
            		if (artist != null)
            		{
            			artist.setText(trackInfoArtist);
            			artist.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (artistHeading != null)
            		{
            			artistHeading.setVisibility(View.GONE);
            		}
            		if (artistLine != null)
            		{
            			artistLine.setVisibility(View.GONE);
            		}
            		if (artist != null)
            		{
            			artist.setVisibility(View.GONE);
            		}
            	}

            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView album = trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            	{
            		if (albumHeading != null)
            		{
            			albumHeading.setVisibility(View.VISIBLE);
            		}
            		if (albumLine != null)
            		{
            			albumLine.setVisibility(View.VISIBLE);
            		}
            		if (album != null)
            		{
            			album.setText(trackInfoAlbum);
            			album.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (albumHeading != null)
            		{
            			albumHeading.setVisibility(View.GONE);
            		}
            		if (albumLine != null)
            		{
            			albumLine.setVisibility(View.GONE);
            		}
            		if (album != null)
            		{
            			album.setVisibility(View.GONE);
            		}
            	}

            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView year = trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0)
            	{
            		if (yearHeading != null)
            		{
            			yearHeading.setVisibility(View.VISIBLE);
            		}
            		if (yearLine != null)
            		{
            			yearLine.setVisibility(View.VISIBLE);
            		}
            		if (year != null)
            		{
            			year.setText(trackInfoYear);
            			year.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (yearHeading != null)
            		{
            			yearHeading.setVisibility(View.GONE);
            		}
            		if (yearLine != null)
            		{
            			yearLine.setVisibility(View.GONE);
            		}
            		if (year != null)
            		{
            			year.setVisibility(View.GONE);
            		}
            	}

            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            	{
            		if (shoutcastHeading != null)
            		{
            			shoutcastHeading.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastLine != null)
            		{
            			shoutcastLine.setVisibility(View.VISIBLE);
            		}
            		if (shoutcast != null)
            		{
            			shoutcast.setText(trackInfoShoutcast);
            			shoutcast.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (shoutcastHeading != null)
            		{
            			shoutcastHeading.setVisibility(View.GONE);
            		}
            		if (shoutcastLine != null)
            		{
            			shoutcastLine.setVisibility(View.GONE);
            		}
            		if (shoutcast != null)
            		{
            			shoutcast.setVisibility(View.GONE);
            		}
            	}

            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView description = trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            	{
            		if (descriptionHeading != null)
            		{
            			descriptionHeading.setVisibility(View.VISIBLE);
            		}
            		if (descriptionLine != null)
            		{
            			descriptionLine.setVisibility(View.VISIBLE);
            		}
            		if (description != null)
            		{
            			description.setText(trackInfoDescription);
            			description.setVisibility(View.VISIBLE);
            			
            			// The scroll is posted so it runs after the dialog has laid out its
            			// content; before layout there is no height to scroll into.
            			final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(new Runnable() { 
								@Override
								public void run() { 
									scrollview.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
            		}
            	}
            	else
            	{
            		if (descriptionHeading != null)
            		{
            			descriptionHeading.setVisibility(View.GONE);
            		}
            		if (descriptionLine != null)
            		{
            			descriptionLine.setVisibility(View.GONE);
            		}
            		if (description != null)
            		{
            			description.setVisibility(View.GONE);
            		}
            	}
        	}
        }
	    else if (id == TRACK_SPINNER_DIALOG_ID)
        {
        	final AudioItem item = pendingTrackInfoItem;
    		if (item != null)
    		{
    			// Live streams go to the remote status lookup, unless hasChanged says the URL is
    			// the known bad one; in that case the empty result is shown at once.
    			if (item.trackType.isLiveStream())
    			{
			    	if (hasChanged(item.url))
			    	{
	        			pendingTrackInfoItem = item;
			        	 
			        	final MetadataTask.Listener remoteHandler = (
			        		new MetadataTask.Listener()
			        		{
				                @Override
					            public final void onMetadataLoaded(String url, TrackMetadata result)
					            {
					            	showTrackInfo(item, result);
					            }
			        		});
			        	// This override adds handling for a null result after the superclass step.
			        	RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio540767_DownloadListener(this, item))
			        	{
			        		@Override
			        		protected void onPostExecute(TrackMetadata result)
			        		{
			        			super.onPostExecute(result);
			        			if (result == null)
			        			{
			        				// Audio540767_DownloadListener kept the text of a bad status page;
			        				// hasChanged knows that page by its stream's URL, so the URL is kept.
			        				if (errorText != null && errorText.equals(lastBadHtml))
			        				{
			        					lastBadHtml = item.url;
			        				}
			        				// The null result still reaches showTrackInfo, which shows the
			        				// title alone and removes the spinner.
			        				remoteHandler.onMetadataLoaded(url, null);
			        			}
			        		}
			        	};
			        	metadataTask = remoteTask;
			        	 
			        	remoteTask.execute(item.url);
			    	}
			    	else
			    	{
	                	showTrackInfo(item, TrackMetadata.empty());
			    	}
    			}
    			else
    			{
    	            // Non-stream tracks skip hasChanged: assets are read through a file
    	            // descriptor, other tracks by URL, and both report to
    	            // Audio540767_TrackInfoCallback.
    	            pendingTrackInfoItem = item;

    	        	final Audio540767_TrackInfoCallback listener = new Audio540767_TrackInfoCallback(this, item);
    	            	
    	            if (item.isAsset())
    	            {
    	        		// Don't need to check hasChanged since looking for ID3 data
    	            	
    	        	 	AssetMetadataTask assetTask = new AssetMetadataTask(listener);
    	        	 	metadataTask = assetTask;
           			 	try
           			 	{
           			 		String assetPath = item.url;
           			 		// An asset path is relative to the playlist's folder when it has one,
           			 		// e.g. folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A restored
           			 		// spinner can come before the playlist is loaded again: then no folder.
           			 		String folderName = playlist != null ? playlist.folder : null;
           			 		if (folderName != null && ! "".equals(folderName))
           			 		{
           			 			assetPath = folderName + "/" + assetPath;
       			 			}
       			 			
		                 	// openFd throws for a missing asset, or one stored compressed in the
		                 	// package; the catch then shows blank info.
		                 	assetTask.execute(getAssets().openFd(assetPath));
			        	}
		                catch (IOException e)
		                {
		                	e.printStackTrace();
		                	
		                	// Error, display track info with just track title
	                 		
		                 	metadataTask = null;
		                 	pendingTrackInfoItem = null;
		                 		
	        	        	if (handler != null)
			                {
			        	        handler.post(new Audio540767_ShowBlankInfo(this, item));
			                }
		                }
    	            }
    	            else
    	            {
		    	        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
		    	        metadataTask = streamTask;
	                	
		    	        streamTask.execute(item.url);
    	            }
       			}
    		}
    		else
    		{
    			// Neither metadata task is running so nothing else
    			// will ever clean up this dialog
    			
       			if (handler != null)
                {
       				handler.post(
        	      	    new Runnable()
        	      	    {
               	      	   @Override
               	      	    public void run()
               	      	    {	
	       	      	      	   removeDialog(TRACK_SPINNER_DIALOG_ID);
               	      	    }
        	      	    }
	        	     );
                }
    		}
        }
    }
    
   /**
    * After the settings screen: if writing settings is now allowed and a request is pending, the
    * storage step runs; if not, the request is dropped. Other request codes only reach the
    * superclass, which is called in every case.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
       switch (requestCode)
       {
       case REQUEST_CODE_WRITE_SETTINGS:
       
           // Check if the WRITE_SETTINGS permission was successfully set.
           
           if (canWriteSettings())
           {
               if (permissionRequestCode != -1 && permissionTrackIndex != -1)
               {
                  requestStoragePermission(permissionRequestCode, permissionTrackIndex);
               }
           }
           else
           {
        	   permissionRequestCode = -1;
        	   permissionTrackIndex = -1;
           }
           break;
       }

       super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * A device without a TelephonyManager counts as a phone; otherwise any phone type except
    * PHONE_TYPE_NONE does.
    */
   private boolean isPhoneDevice()
   {
	   TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
	   if (tm == null) return true;
	
	   return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   /**
    * Sends the chosen row to SetRingtoneService with the list's folder and the RingtoneManager
    * type. It first checks that external storage is mounted, that the list and index are valid,
    * that the track is not a live stream and, for ringtones, that the device is a phone; each
    * failed check ends with a toast.
    */
   private void setAsSound(int position, int whichSound)
   {
       	if (isStorageMounted())
        {
   			if (playlist != null)
   			{
   				AudioItem item = null;
   				if (playlist.isValidIndex(position))
   				{
        	    	item = playlist.getItem(position);
   				}
   				if (item != null)
            	{	
   					if (item.trackType.isLiveStream())
   				    {
			            Toast.makeText(
			                this,
			                getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)),
			                Toast.LENGTH_LONG
			            ).show();
			            
			            return;
                	}
                	else
                	{
	      				if (whichSound == RingtoneManager.TYPE_RINGTONE)
					    {
	      					// Non-phone devices cannot have a ringtone set

							if (! isPhoneDevice())
							{
					            Toast.makeText(
					                this,
					                getString(R.string.unable_to_set_ringtone_on_wifi),
					                Toast.LENGTH_LONG
					            ).show();
					            
					            return;
							}
					    }

		                Intent intent = new Intent(
	                        this,
		  	            	SetRingtoneService.class
				        );
					    intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM", item);
					    intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    intent.putExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", whichSound);
				        startService(intent);
	                }
            	}
            	else
            	{
            		Toast.makeText(
            			Audio540767.this,
            			R.string.error_could_not_get_selected_item,
            			Toast.LENGTH_LONG
            		).show();
            	}
        	}
        	else
        	{
        		Toast.makeText(
        			Audio540767.this,
        			R.string.error_no_playlist,
        			Toast.LENGTH_LONG
        		).show();
        	}
        }
        else
        {
            Toast.makeText(
                Audio540767.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)),
                Toast.LENGTH_LONG
            ).show();
        }
    }
	
	/**
	 * Names the sound type for toasts. Any value other than the three RingtoneManager types
	 * throws, and every setAsSound call in this class passes one of those three.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName = "";
	    switch (soundType)
	    {
	    case RingtoneManager.TYPE_RINGTONE:
	    	soundTypeName = getString(R.string.ringtone);
			break;
	    	
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	soundTypeName = getString(R.string.notification_sound);
			break;
			
	    case RingtoneManager.TYPE_ALARM:
	    	soundTypeName = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
	    }
	    
	    return soundTypeName;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
	 */
	private static boolean isStorageMounted()
	{
		boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
            result = true;
        }
        
		return result;
	}
	
	/**
	 * Builds the listening-to text: the title, with album, year and track number in parentheses
	 * where present, then the shareable URL; with no title, the URL alone. Example: title "Song",
	 * album "A", no year, track "3" gives the subject "Song (A, 3)". The subject is always wrapped
	 * in listening_to, even when it is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String sSubject = "";
    	if (item != null)
    	{
    		String sTitle = item.title;
    		if (sTitle != null && sTitle.length() > 0)
    		{
    			// The actual title
    			
				sSubject = sTitle;
				
				// Album name and year, track number
				
				String sAlbum = item.album;
				String sYear = item.year;
				String sTrackNumber = item.trackNumber;
				
				boolean bAlbum = sAlbum != null && sAlbum.length() > 0;
				boolean bYear = sYear != null && sYear.length() > 0;
				boolean bTrackNumber = sTrackNumber != null && sTrackNumber.length() > 0;
				
				if (bAlbum || bYear || bTrackNumber)
				{
					// Parentheses are added only when at least one detail exists, and the parts
					// are joined by ", " in the order album, year, track.
					sSubject += " (";
					
					if (bAlbum)
					{
						sSubject += sAlbum;
						
						if (bYear)
						{
							sSubject += ", " + sYear;
						}
						
						if (bTrackNumber)
						{
							sSubject += ", " + sTrackNumber;
						}
					}
					else if (bYear)
					{
						sSubject += sYear;
						
						if (bTrackNumber)
						{
							sSubject += ", " + sTrackNumber;
						}
					}
					else if (bTrackNumber)
					{
						sSubject += sTrackNumber;
					}
					
					sSubject += ")";
				}
				
				// URL
				
				if (item.hasShareableUrl())
				{
    				if (sSubject.length() > 0)
	    			{
	    				sSubject = sSubject + " ";
	    			}
					sSubject = sSubject + item.url;
				}
	    	}
    		else
    		{
    			sTitle = item.url;
    			if (sTitle != null && sTitle.length() > 0)
    			{
    				sSubject = item.url;
    			}
    		}
    	}
    	
    	return getString(R.string.listening_to, sSubject);
	}
	
	// Implement the OnClickListener callback
    
    @Override
    public void onClick(View view)
    {
    	if (view == null) 
    	{
    		return;
    	}
    	
    	int buttonId = view.getId();
    	
    	if (buttonId == R.id.play)
    	{
        	// Tell service what to play
        	
        	if (audioService != null)
        	{
		    	audioService.setPlaylist(playlist);
		       	audioService.startPosition = 0;
	
	    	    // Play (or resume) the current track index

			    Intent intent = new Intent(
	            	audioService.getPlayAction(),
	            	null,
	            	this,
	            	audioService.getClass()
	        	);
			    // Plays the current index of our list, or 0 when there is no list.
			    intent.putExtra("com.mivorio.dev455392.app982378.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
			    intent.putExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
			    startService(intent);
			    
			    getEventName();
			    getActivityTitleForAnalytics();
        	}
	           
	           return;
    	}
    	else if (buttonId == R.id.pause)
    	{
	           if (audioService != null)
	           {
	        	   Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                   startService(service);
	           }
	           
	           return;
    	}
    	else if (buttonId == R.id.stop)
    	{
    		if (audioService != null)
    		{ 
	    		Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(service);
    		}
    		
			return;
    	}
    	else if (buttonId == R.id.prev)
    	{
	           // isPlayingThisPlaylist only returns true when audioService is non-null, so it is
	           // safe to dereference here.
	           if (isPlayingThisPlaylist())
	           {
	        	   Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	               startService(service);
	           }
	           else if (playlist != null)
	           {
       		    	// Moves only the displayed selection; the service learns of it at the next
       		    	// play.
       		    	playlist.moveToPrevious();
		    		
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
	           }
	           else
	           {
	        		Toast.makeText(
	            		this,
	            		R.string.error_no_playlist,
	            		Toast.LENGTH_LONG
	            	).show();
	           }
	           
	           return;
    	}
    	else if (buttonId == R.id.next)
    	{
	           if (isPlayingThisPlaylist())
	           {
	        	   Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	               startService(service);
	           }
	           else if (playlist != null)
	           {
       		    	playlist.moveToNext(Playlist.AdvanceType.MANUAL);
		    		
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
	           }
	           else
	           {
	        		Toast.makeText(
	            		this,
	            		R.string.error_no_playlist,
	            		Toast.LENGTH_LONG
	            	).show();
	           }
	           
	           return;
    	}
    	else if (buttonId == R.id.indicator_shuffle)
    	{
	           // Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off.
	           if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	           {
	        	    setShuffleMode(
	        	        Playlist.ShuffleMode.SHUFFLE,
	        	        getString(R.string.audio_shuffle_is_on)
	               	);
	           }
	           else
	           {
	        	    setShuffleMode(
	        	        Playlist.ShuffleMode.SEQUENTIAL,
	        	        getString(R.string.audio_shuffle_is_off)
	               	);
	           }
        	
        	return;
    	}
    	else if (buttonId == R.id.indicator_repeat)
    	{
	           // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF;
	           // each step is stored and shown in a toast.
	           switch (currentRepeatMode())
	           {
	           case ONE_TRACK:
	        	   	setRepeatMode(
	        	   		Playlist.RepeatMode.ALL_TRACKS,
	        	   		getString(R.string.repeating_all_songs)
	        	   	);
		               break;

	           case OFF:
	        	   	setRepeatMode(
	        	   		Playlist.RepeatMode.ONE_TRACK,
	        	   		getString(R.string.repeating_current_song)
	        	   	);
		               break;

	           case ALL_TRACKS:
	        	   	setRepeatMode(
	        	   		Playlist.RepeatMode.OFF,
	        	   		getString(R.string.repeat_is_off)
	        	   	);
	                   break;

	           default:
	                   break;
	           }
        	
        	return;
    	}
    }
    
	/**
	 * Shows the busy indicator by expanding the refresh action view; if the menu item does not
	 * exist yet, the request is stored for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the indicator when present and always drops a stored start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Ticks the seek bar while playing. It reads the position, shows it, and reposts itself on the
	 * seek bar every second only while the service says it is playing, so it stops by itself on
	 * pause or stop. A missing service or seek bar ends the chain.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
        {
			if (audioService == null) return;
			
            // Get seekbar and update its position
			
			if (seekBar == null) return;
            
			int position = audioService.getCurrentPosition();
			
			if (position != -1)
			{
                seekBar.setProgress(position);
                
                setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				// -1 means no position; ProgressBar clamps it to its minimum, so the bar shows the
				// start.
				seekBar.setProgress(position);
                
                setCurrentTimeText("0:00");
			}
			
            if (audioService.isPlaying())
            {
            	// Schedule an update if we are playing
            	
                seekBar.postDelayed(progressRunnable, SEEKBAR_REFRESH_INTERVAL_MILLISECS);
            }
        }
	};
	
	/**
	 * Redraws the controls from the service. When the service plays this list and a track is
	 * loaded, the bar is enabled and shows duration, position and title; otherwise it is disabled
	 * and zeroed and the title shows no_track. The seek bar is looked up on every call because
	 * onStop drops it.
	 */
	private void refreshPlaybackUi()
	{
	   	seekBar = findViewById(R.id.seekbar);
	   	if (seekBar != null)
	   	{
		    if (audioService != null
		        && isPlayingThisPlaylist()
		    )
		    {
	           seekBar.setEnabled(true);
	           
	           if (audioService.isTrackLoaded())
	           {
	        	   seekBar.setMax(audioService.getDuration());
	        	   
	        	   // The title is replaced from the service only when the title view was dropped,
	        	   // no status exists, or the placeholder shows, so an error message already in
	        	   // the title stays visible.
	        	   if (trackTitleView == null
	        		   || statusText == null
	        		   || statusText.equals(getString(R.string.no_track))
	        	   )
	        	   {
	        		   setTrackTitle(audioService.getNowPlayingText());
	        	   }
	        	   
                   int position = audioService.getCurrentPosition();
                   
	           	   if (position != -1)
	           	   {
			           seekBar.setProgress(position);
	                   
	                   setCurrentTimeText(TimeFormat.format(position));
	           	   }
	           	   else
	        	   {
	        		  seekBar.setProgress(0);
	                   
		              setCurrentTimeText("0:00");
	        	   }
	           	
	        	  int duration = audioService.getDuration();
                  
	           	  if (duration != -1)
	        	  {
	                  setTotalTimeText(TimeFormat.format(duration));
	        	  }
	        	  else
	        	  {
	                  setTotalTimeText("0:00");
	        	  }
	        	  
	        	  // Starts the one-second ticker while playing.
	        	  if (audioService.isPlaying())
	        	  {
		              // If playing, start the progress bar's periodic updater
		              
		              seekBar.postDelayed(progressRunnable, SEEKBAR_REFRESH_INTERVAL_MILLISECS);
	        	  }
	           }
	           else
	           {
	        	   seekBar.setProgress(0);
	           }
	           
	           // Listen for user events
	           
	           seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	           {
	               @Override
	               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	               {
	            	   if (fromUser)
	            	   {
		                   if (audioService != null)
		                   {
		                	    if (isPlayingThisPlaylist())
		                	    {
		                	 	   audioService.seekTo(progress);
		                	    }
		                	    
		                	    setCurrentTimeText(TimeFormat.format(progress));
		                   }
	            	   }
	               }

	               @Override
	               public final void onStartTrackingTouch(SeekBar seekBar)
	               {
	               }

	               @Override
	               public final void onStopTrackingTouch(SeekBar seekBar)
	               {
	               }
	           });
	           
	    	   // Pause shows only while the service is playing this list.
	    	   setPlayPauseVisibility(audioService.isPlaying());
		    }
		    else
		    {
	           seekBar.setEnabled(false);
		    	
		       seekBar.setProgress(0);	 
	           
	    	   setPlayPauseVisibility(false);
               
               setCurrentTimeText("0:00");
               setTotalTimeText("0:00");
	           
        	   setTrackTitle(getString(R.string.no_track));
	           
	           stopBlinking();
	           
	           // Rows are redrawn so they reflect the stopped state.
	           RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	   if (adapter != null) adapter.notifyDataSetChanged();
		    }
	   	}
	}
	
	/**
	 * Asks the manager service to load the JSON playlist if it is no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the answer, and a not-loaded answer starts an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
        Intent loadIntent = new Intent("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.action.LOAD", null, this, Audio540767_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540767_playlist.json");
        loadIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
	}
	
	/**
	 * The list is placed in the manager's static slot before the SAVE intent starts; the file name
	 * matches the one loadPlaylistFile reads.
	 */
	private void savePlaylistFile()
	{
    	// Save playlist to file
    	
		Intent saveIntent = new Intent("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.action.SAVE", null, this, Audio540767_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", "Audio540767_playlist.json");
        
        Audio540767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause when asked for and the service plays this
	 * list, play otherwise. The button fields are filled here if onCreate did not find them.
	 */
	private void setPlayPauseVisibility(boolean show)
	{
		if (show && isPlayingThisPlaylist())
		{
            show = true;
		}
		else
		{
			show = false;
		}

		if (playButton == null)
		{
	    	playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
        	{
				playButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
		}

		if (pauseButton == null)
		{
	    	pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
        	{
				pauseButton.setVisibility(View.VISIBLE);
        	}   
        	else
        	{
        		pauseButton.setVisibility(View.GONE);
        	}
		}
	}
	
	/**
	 * SHUFFLE keeps whatever drawable is set and tints it primary; SEQUENTIAL and other modes
	 * reset the shuffle drawable and tint it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
			
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
	 * colour; OFF and other modes show the plain one in the secondary colour. In ALL_TRACKS the
	 * second setColorFilter replaces the first, so primaryIconColor is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        	        
                    break;

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        	        
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        	        
                    break;
            }
        }
	}
	
    /**
     * Reuses one Toast, so quick mode changes replace the message instead of queueing several.
     */
    private void showToast(String sTextToDisplay)
	{
    	if (sTextToDisplay != null && sTextToDisplay.length() > 0)
		{
    	    if (statusToast == null)
    	    {
    	        statusToast = Toast.makeText(
    	            this,
    	            "",
    	            Toast.LENGTH_SHORT
    	        );
    	    }
    	    
			if (statusToast != null)
			{
				statusToast.setText(sTextToDisplay);
				statusToast.show();
			}
		}
	}
    
    /**
     * The time text views are found once and cached; unlike the seek bar and title view, onStop
     * does not drop them.
     */
    private void setTotalTimeText(String sText) 
    {
    	if (totalTimeView == null)
    	{
	    	totalTimeView = findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(sText);
    	}
    }
    
    private void setCurrentTimeText(String sText) 
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(sText);
    	}
    }
       
    /**
     * Stores the text even without a view, so onSaveInstanceState and the placeholder checks see
     * the latest title.
     */
    private void setTrackTitle(String sText)
	{
    	statusText = sText;
    	
		if (trackTitleView == null)
		{
	    	trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(sText);
		}
	}
    
    /**
     * Needs the current-time view to be known. The view is left visible, so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking()
    {
    	if (blinker != null && currentTimeView != null)
    	{
	    	blinker.stop();
	    	
	    	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    // Toggles the current time view's visibility each time the blinker fires
    
    private Blinker blinker = new Blinker(new Runnable()
	{
        @Override
		public final void run()
        {
        	if (currentTimeView != null)
        	{
        		if (blinkVisible)
        		{
        			currentTimeView.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			currentTimeView.setVisibility(View.INVISIBLE);
        		}
        		
        		blinkVisible = ! blinkVisible;
        	}
		}
	});
    
    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's path for that name; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
    	return audioCacheService != null
    		&& fileName != null
    		&& fileName.length() > 0
    		&& new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    // Make the service play the given playlist, keeping its current track
    // selected in the new playlist when the service was playing the same list
    
    private void syncPlayer(Playlist newPlaylist)
    {
    	// Gives newPlaylist to the service. The service may be playing a list that no longer
    	// matches ours but is the same list as newPlaylist. In that case the track it is on stays
    	// selected in newPlaylist. If the index found is -1 or out of range, newPlaylist keeps its
    	// own index. The service's player state is copied whenever the service has a playlist, and
    	// startPosition always goes back to 0.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			// prepareComparison runs right before isEqualTo on every call. Keep the two together
    			// and in this order if the comparison is moved.
    			Playlist.prepareComparison();
    			if (! servicePlaylist.isEqualTo(playlist))
    			{
    				if (! servicePlaylist.isSameAs(newPlaylist))
    				{
    					return;
    				}
    				
    				// Example: the service is on index 4 of its list, playing item X, and X sits
    				// at index 2 in newPlaylist; if index 4 no longer matches X, the lookup by
    				// item, then by URL, finds 2 and newPlaylist selects it.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1
    					|| ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())
    				)
    				{
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null)
    					{
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1)
    						{
    							index = newPlaylist.indexOfUrl(currentItem.url);
    						}
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				
    				if (newPlaylist.isValidIndex(index))
    				{
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			newPlaylist.state = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
    	}
    }

    /**
     * Overridden with an empty body, so leaving through the home button runs no superclass step
     * here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Receives the ringtone service's success and error broadcasts; both actions are matched but
     * neither triggers anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Called when SetRingtoneService broadcasts that a ringtone was set
         * or that an error occurred
         *
         * @param context the Context that receives the Intent
         * @param intent  the Intent passed to the Context
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();
   
            if ("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
	        }
            else if ("com.mivorio.dev455392.app982378.SetRingtoneService.ERROR".equals(intentAction))
	        {
	        }
        }
    }
       
    // Implement ServiceConnection for AudioService
     
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On connect: takes the service from the binder and redraws, then starts blinking if the
        // service is paused on this list. Next it makes the list and the service agree, sharing
        // the service's object when it is the same list, or giving ours to a service with an empty
        // list. A pending autoplay then runs, and the mode icons are refreshed.
        @Override
		public final void onServiceConnected(ComponentName name, IBinder service)
        {
        	// Set serviceBound flag
        	
        	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
       		serviceBound = true;
       		
       		refreshPlaybackUi();

    	    if (audioService != null
    	    	&& isPlayingThisPlaylist()
    	    	&& audioService.getState() == AudioService.State.Paused
  	       )
    	    {
    	    	if (blinker != null)
    	    	{
    	    		blinker.start();
    	    	}
    	    }
    	    
    	    if (playlist != null 
    	    	&& audioService != null
    	    )
    	    {
    	    	// Make sure that the playlist displayed by this activity is the
    	    	// same playlist playing in the service. AudioService can play
    	    	// a different list than this activity is displaying.
    	    	
    	    	Playlist servicePlaylist = audioService.getPlaylist();
    	    	if (servicePlaylist != null
    	    		&& servicePlaylist.size() != 0
    	    	)
    	    	{
    	    		// Adopting the service's object keeps selection and modes in one place, and
    	    		// the adapter is pointed at it too.
    	    		if (playlist.isSameAs(servicePlaylist)) 
    	    		{
    	    			playlist = servicePlaylist;
    	    			
                        audioService.startPosition = 0;
                        audioService.setResumeLastPosition(false);
    	    			
    	    			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    	    			if (playlistAdapter != null)
    	    			{
    	    				playlistAdapter.setPlaylist(servicePlaylist);
    	    			}
    	    		}
    	    	}
    	    	else
    	    	{
        			// The service has no playlist yet, give it ours
        			
        			audioService.setPlaylist(playlist);
                    // startPosition and last-position resume are reset whenever the service is handed a list
                    // from here.
                    audioService.startPosition = 0;
                    audioService.setResumeLastPosition(false);
    	    	}
    	    	
	    		// Unlike refreshPlaylistView, autoplay here does not check whether the service is
	    		// stopped or paused.
	    		if (autoPlayTrack >= 0)
	    		{
      	            playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startFromBeginning = false;
    	   		}
    	   		else if (startFromBeginning)
    	    	{
      	            playTrack(0);

                    startFromBeginning = false;
    	   		}
    	    }
       		
	    	updateShuffleIcon(currentShuffleMode());
	    	updateRepeatIcon(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy or the
        // next connection.
        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
    };      
    
    // Implement ServiceConnection for AudioCacheService
     
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Points the cache service at audio_cache.dat, then calls mergeAndDelete with this
        // activity's own Audio540767_cache.dat.
        @Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
        {
        	// Set cacheBound flag
        	
        	audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
       		cacheBound = true;
       		
       		audioCacheService.setCurrentCache("audio_cache.dat");
       		audioCacheService.mergeAndDelete("Audio540767_cache.dat");
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	audioCacheApi = null;
        }
    };        
        
    // Create a BroadcastReceiver for AudioService
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Called when AudioService broadcasts a state, position, now playing
         * text, track or error change
         *
         * @param context the Context that receives the Intent
         * @param intent  the Intent passed to the Context
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();
            
            if (! isPlayingThisPlaylist())
            {
            	return;
            }
   
            if ("com.mivorio.dev455392.app982378.broadcast.STATE_CHANGED".equals(intentAction))
            {
            	RecyclerView.Adapter adapter;
        	    
                String sPlayerState = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.STATE");
                
                intent.getIntExtra("com.mivorio.dev455392.app982378.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name an AudioService.State constant; valueOf throws on a
                // missing or unknown name.
                switch (AudioService.State.valueOf(sPlayerState)) 
                { 
                case Preparing:
    		       	if (audioService != null)
    		       	{
    		       		setTrackTitle(audioService.getNowPlayingText());
    		       	}
    		       	setPlayPauseVisibility(true);
    		       	stopBlinking();
	           		if (seekBar != null)
	           		{
	           			seekBar.setProgress(0);
	           		}
                    setCurrentTimeText("0:00");

                	break;
        	       
                case Stopped:
                	
    		       	if (seekBar == null)
    		       	{
    	       			seekBar = findViewById(R.id.seekbar);
    		       	}
	           		if (seekBar != null)
	           		{
	           			seekBar.setProgress(0);
	           		}
                    
	           		setCurrentTimeText("0:00");
                	
    		       	setPlayPauseVisibility(false);
    		       	stopBlinking();
    		       	
                    // On stop a real title is blanked, while the no_track placeholder is left in
                    // place.
                    if (statusText != null
                    	&& ! (statusText.equals(getString(R.string.no_track)))
                    )
                    {
                    	setTrackTitle("");
                    }
                    
               	    break;
           	       
                case Playing:
                	
                	refreshPlaybackUi();
                	
            	    setPlayPauseVisibility(true);    
            	    
                	stopBlinking();
                	
    	            break;
        	       
                // Paused hides pause and starts blinking the current time until a stop, play or
                // prepare stops it.
                case Paused:
    		       	setPlayPauseVisibility(false);    
    		       	if (blinker != null)
    		       	{
    		       		blinker.start();
    		       	}
    		       	
    		       	break;
                	
                default:
    		       	
                    break;
                }
                
                adapter = recyclerView.getAdapter();
         	    if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.POSITION_CHANGED".equals(intentAction))
            {
               	if (seekBar != null)
               	{
	                // Update current time text and progress bar

	                int position = intent.getIntExtra("com.mivorio.dev455392.app982378.extra.SEEK_POSITION", 0);
	           		seekBar.setProgress(position);
	            	
	                setCurrentTimeText(TimeFormat.format(position));
               	}
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
	           	// Now Playing text changed. Display it

                String sNowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.NOW_PLAYING_TEXT");
            	// Empty text shows the placeholder; a non-empty text that arrives while the
            	// service is stopped is blanked, unless the placeholder is already showing.
            	if (sNowPlayingText == null
            		|| sNowPlayingText.length() == 0
            	)
            	{
            		sNowPlayingText = getString(R.string.no_track);
            	}
            	else if (audioService != null
            		&& audioService.getState() == AudioService.State.Stopped
            	)
            	{
            		if (statusText != null
                        && ! (statusText.equals(getString(R.string.no_track)))
                	)
                	{
            			sNowPlayingText = "";
                	}
            	}
            	
                setTrackTitle(sNowPlayingText);
            }
            else if ("com.mivorio.dev455392.app982378.broadcast.ERROR".equals(intentAction))
	        {
        	    String sErrorMessage = intent.getStringExtra("com.mivorio.dev455392.app982378.extra.ERROR_MESSAGE");
	        	if (sErrorMessage != null)
	        	{
	               	setTrackTitle(sErrorMessage);
	        	}
	        }
        }
    }
        
    /**
     * Receives the manager's results: loaded and expanded lists replace ours and are synced into
     * the service, a not-loaded answer starts an expansion, and an expansion error stops the busy
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();
   
            if ("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
            	// Computed before the list is replaced, so it compares the service's list with the
            	// old one: the service gets the new list if it had none or was on our old list.
            	boolean friendlyPlayer = audioService != null
            		&& (audioService.getPlaylist() == null
            		|| audioService.getPlaylist().isSameAs(playlist));
            	
            	// Modes are read before the swap, so the saved or displayed modes carry over to
            	// the loaded list.
            	Playlist.RepeatMode repeatMode = currentRepeatMode();
            	Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            	
            	Playlist currentPlaylist = Audio540767_PlaylistManager.getCurrentPlaylist();
            	
            	if (currentPlaylist != null)
            	{
		            playlist = currentPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
	            
	            	syncPlayer(playlist);
	            	
		            refreshPlaylistView();
		            
		            updateShuffleIcon(currentShuffleMode());
		            updateRepeatIcon(currentRepeatMode());
		            
		            // Save playlist
		            
		            savePlaylistFile();
		            
	            	if (friendlyPlayer)
	            	{
		            	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
	            	}
					
            		refreshPlaybackUi();
            		
         		    if (audioService != null
         		    	&& isPlayingThisPlaylist()
         		    	&& audioService.getState() == AudioService.State.Paused
         	       )
         		    {
         		    	if (blinker != null)
         		    	{
         		    		blinker.start();
         		    	}
         		    }
            	}
            }
            else if ("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
	        {
            	// A not-loaded answer falls back to expanding from the resource arrays.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
	        {
            	// Same steps as a load, except there is no save, since the expansion was asked to
            	// save afterwards; the busy indicator stops whether or not a list arrived.
            	boolean friendlyPlayer = audioService != null
            		&& (audioService.getPlaylist() == null
            		|| audioService.getPlaylist().isSameAs(playlist));
            	
            	Playlist.RepeatMode repeatMode = currentRepeatMode();
            	Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            	
            	Playlist currentPlaylist = Audio540767_PlaylistManager.getCurrentPlaylist();
            	
            	if (currentPlaylist != null)
            	{
		            playlist = currentPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
           
	            	syncPlayer(playlist);
	            	
		            refreshPlaylistView();
		            
		            updateShuffleIcon(currentShuffleMode());
		            updateRepeatIcon(currentRepeatMode());
		            
	            	if (friendlyPlayer)
	            	{
		            	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
	            	}
            	}
            	
                stopRefreshAnimation();
	        }
            else if ("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
	        {
            	// File has been saved
	        }
            else if ("com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.broadcast.ERROR".equals(intentAction))
	        {
            	String statusString = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS");
            	if (statusString != null)
            	{
            		// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
            		// effect.
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
            		switch (playlistStatus)
            		{
            		case ERROR_SAVING:
            			
            			// Couldn't save file -- quietly ignore

            			break;
            			
            		case ERROR_LOADING:
            			
            			// Couldn't load file -- quietly ignore
            			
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
        
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
		}
    }
    
    /**
     * Reconciles cache entries with the current list off the main thread. The caller must set
     * owner before execute. doInBackground returns whether any entry changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio540767 owner;
    	
        @Override
    	protected final Object doInBackground(Object[] params)
    	{
        	Playlist ownerPlaylist = owner.playlist;
        	boolean changed = false;
        	
    		if (ownerPlaylist != null
    			&& owner.audioCacheService != null
    		)
    		{
    			// Rules for each cached track: the downloaded flag stays only with caching on and
    			// the file present; a DOWNLOADED status becomes the flag when the file exists and
    			// NONE when it does not; queued tracks are queued again when auto-download is on;
    			// PLAYING or STREAMING on any track except the service's current one becomes
    			// STOPPED.
    			boolean cacheEnabled = CachePolicy.isCacheEnabled();
    			boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
    			
            	if (owner.audioService != null)
            	{
	    			boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
	    			
	    			// With another list, AudioItem.empty() is compared instead, and sameTrack is
	    			// only acted on together with samePlaylist.
	    			AudioItem item = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
	            	
	            	int size = owner.playlist.size();
	            	for (int i = 0; i < size; ++i)
	            	{
	    		        // Cancellation is checked before each track, so cancel(true) from onStop
	    		        // ends the loop at the next item.
	    		        if (this.isCancelled()) break;

	    		        AudioItem trackItem = owner.playlist.getItem(i);
	    		        if (trackItem != null)
	    		        {
	    		        	String fileOrUri = trackItem.url;
	    		        	boolean sameTrack = trackItem.isSameTrack(item);
	    		        	
	    				    if (owner.audioCacheService.hasItem(fileOrUri))
	    				    {
	    				    	CacheItem cacheItem = owner.audioCacheService.getItem(fileOrUri);
	    					    if (cacheItem.downloaded)
	    					    {
	    					    	// Archived, unarchive unless the kept file still exists
	    					    	
	    			        		if (! (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)))
	    			        		{
	    	        		    		owner.audioCacheService.setDownloaded(fileOrUri, false);
	    	        		    		changed = true;
	    			        		}
	    					    }
	    					    else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
			        		    {
	    			        		if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
	    			        		{
	    	        		    		owner.audioCacheService.setDownloaded(fileOrUri, true);
			        		    	}
	    							else
	    							{
	    	        		    		owner.audioCacheService.setStatus(fileOrUri, CacheItem.Status.NONE);
	    							}
	    	        		    	
	    							changed = true;
			        		    }
	    	        		    
	    		        		CacheItem.Status cacheStatus = cacheItem.status;
	    		        		if (autoDownload && cacheStatus == CacheItem.Status.QUEUED)
	    		        		{
	    		        			// Queued remote, non-stream tracks get downloaded
	    		        			
	    		        			if (trackItem.isDownloadable() && ! trackItem.trackType.isLiveStream())
	    		        			{
	    		        				owner.audioCacheService.enqueueDownload(trackItem.url);
	    		        			}
	    		        		}
	    		        		else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
	    		        			&& ! (samePlaylist && sameTrack))
	    		        		{
	    		        			owner.audioCacheService.setStatus(fileOrUri, CacheItem.Status.STOPPED);
	    		        			changed = true;
	    		        		}
	    				    }
	    		        	
    		            	// The service's current track gets STREAMING or PLAYING while playing
    		            	// and PAUSED while paused; a stopped service leaves its status as set
    		            	// above.
    		            	if (samePlaylist && sameTrack)
    		            	{
    		            		if (owner.audioService.isPlaying())
		                    	{
    		            			if (owner.audioService.isStreaming())
			                    	{
    		            				owner.audioCacheService.setStatus(
		    			        			fileOrUri,
		    			        			CacheItem.Status.STREAMING
		    			        		);
			                    	}
    		            			else
    		            			{
				    		        	owner.audioCacheService.setStatus(
				    		        		fileOrUri,
				    		        		CacheItem.Status.PLAYING
				    		        	);
    		            			}
    		            			changed = true;
		                    	}
		                    	else if (owner.audioService.isPaused())
		                    	{
		    		        		owner.audioCacheService.setStatus(
		    		        			fileOrUri,
		    		        			CacheItem.Status.PAUSED
		    		        		);
		    		        		changed = true;
		                    	}
    		            	}
	    		        }
	            	}
	            }
            	else
    	        {
	            	// Without a service only the downloaded-file checks run; play statuses and
	            	// queued downloads are left alone.
	            	int size = owner.playlist.size();
	            	for (int i = 0; i < size; ++i)
	            	{
	    		        if (this.isCancelled()) break;

	    		        AudioItem trackItem = owner.playlist.getItem(i);
	    		        if (trackItem != null)
	    		        {
	    		        	String fileOrUri = trackItem.url;
	    		        	
	    				    if (owner.audioCacheService.hasItem(fileOrUri))
	    				    {
	    				    	CacheItem cacheItem = owner.audioCacheService.getItem(fileOrUri);
	    					    if (cacheItem.downloaded)
	    					    {
	    					    	// Archived, unarchive unless the kept file still exists
	    					    	
			        		    	if (! (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)))
			        		    	{
	        		    		     		owner.audioCacheService.setDownloaded(fileOrUri, false);
	        		    		     		changed = true;
			        		    	}
	    					    }
	    					    else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
			        		    {
	    			        		if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
	    			        		{
			        		    		owner.audioCacheService.setDownloaded(fileOrUri, true);
			        		    	}
	    							else
	    							{
	    	        		    		owner.audioCacheService.setStatus(fileOrUri, CacheItem.Status.NONE);
	    							}
	    	        		    	
	        		    	     	changed = true;
			        		    }
	    					}
	    		        }
	            	}
    	        }
    		}
    		
    		return changed;
    	}
    	
        @Override
    	protected final void onPostExecute(Object result)
    	{
            // A cancelled task reports nothing; changed is the Boolean that doInBackground
            // returned.
            if (! this.isCancelled())
            {
                boolean changed = (Boolean)result;
                if (changed)
                {
                	if (owner.recyclerView != null)
                	{
        	               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        	        	   if (adapter != null)
        	        	   {
        	        	       adapter.notifyDataSetChanged();
        	        	   }
                	}
                }
            }
    	}
        
        @Override
    	protected final void onCancelled()
    	{
    	}
    }
}
