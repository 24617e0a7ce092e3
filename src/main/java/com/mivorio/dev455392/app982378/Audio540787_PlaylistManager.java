/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread. Each handler moves
 * through PlaylistStatus values, and setStatus mirrors each one into private SharedPreferences so
 * other code can poll it through the static readStatus helpers without reaching this instance.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The last loaded or expanded playlist is kept in a static field that expand and save read, so
 * those actions only have something to work on after a load or a call to setCurrentPlaylist.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540787_PlaylistManager extends IntentService {

    /* Broadcast intent sent when a playlist has been loaded.
	 */
    public final static String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/* Broadcast intent sent when loading finished without producing a playlist.
	 */
    public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

	/* Broadcast intent sent when a play list has been successfully expanded from anchor lists.
	 */
    public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/* Broadcast intent sent when a play list has been successfully saved.
	 */
    public final static String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/* Broadcast intent sent when an error has occurred during any operation.
	 */
    public final static String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /* Intent actions
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * These action strings are private, so only this class can build such intents;
     * createLoadIntent is the one shown builder, and it always sends a load with no age limit.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /* Intent extra fields
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by the expand action, and ignored there when the filename extra is the empty
	 * string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for a load, in milliseconds. When the extra is missing it defaults to one day
     * (86,400,000), and zero or a negative value accepts a stored copy of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four hold ids of string-array resources for the expand action. Each defaults to 0 when
     * absent, and 0 names no Android resource, so all four must be supplied.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so a receiver can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds the latest status under the PREFS_STATUS key. persistStatus
	 * writes it and readStatus reads it.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev455392.app982378.Audio540787.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Replaced on every load and on every save, so it always refers to whichever of those
     * operations ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of the get/set
     * helpers. Load and expand replace it; save only reads it.
     */
    private static Playlist currentPlaylist;

    public Audio540787_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio540787_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so no handler may run before onCreate
        // has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field for writing, so leaving the loader alone while
            // status is SAVING lets a save finish. A running load is only asked to stop through
            // stopMode, not interrupted.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
        }
        // The builder is cancelled whatever the status is, because no save path uses it.
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * When this service receives a cancel intent, it doesn't go through the normal intents queue,
     * but via this method. This allows us to cancel a currently executing operation.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may be mid-operation. The handlers see
            // the cancel only when they next check the flags.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop the loader and expander
                if (loader != null) {
                    loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on, so IntentService queues it, and onHandleIntent
        // later reaches it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // We should never be handling this action since it has been handled in onStartCommand() above
            }
        }
    }

    private void handleActionLoad(Intent intent) {
        // LOADING is persisted first, so isBusyLoading reports true for the whole load, including
        // an early error return.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // Load the playlist file in this thread
        Playlist pl = null;
        // A null or empty filename never reaches the loader. broadcastError leaves out a null
        // filename but includes an empty one.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        } else {
            pl = loadPlaylist(filename, maxAge);
        }
        // finished loading...make sure cancelation flags are either cleared or we
        // enter the cancelation sequence
        if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            // Cancellation takes priority over a successful load: a playlist that was loaded is
            // dropped, and currentPlaylist keeps its earlier value.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        // playlist has been loaded...send a message back to any listeners
        if (pl != null) {
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist finds this list. The status stays FRESH, as loadPlaylist set it.
            currentPlaylist = pl;
            outIntent.putExtra(EXTRA_FILENAME, filename);
            outIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(outIntent);
            return;
        }
        // No playlist was loaded...report the resulting status
        Intent outIntent = new Intent();
        // Reached when loadPlaylist returned null without a cancel. The status then holds whatever
        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
        outIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        outIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Load the current anchor playlist
        String playlistId = null;
        Playlist newPlaylist = null;
        // Expanding starts from the static current playlist, so a load or setCurrentPlaylist must
        // happen first.
        Playlist anchorList = currentPlaylist;
        if (anchorList == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        playlistId = anchorList.id;

        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A filename of "" gives save false whatever the flag says. A missing filename (null)
        // passes this test, and savePlaylist then reports ERROR_SAVING.
        final boolean save = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Only the cancel flag is checked here. A cancel that arrives while the list is being
        // built is caught through builder.isCancelled below.
        if (cancelled) {
            // the user cancelled before expanding could begin
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else {
            // Load the playlist data
            if (anchorList != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder goes into the field before it is used, so onStartCommand and
                    // onDestroy can cancel it while tracks are being added.
                    builder = new Playlist.Builder(anchorList.id, anchorList.title);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copy the anchor list's properties to the new builder
                        builder.version = anchorList.version;
                        // The expanded list keeps the anchor's version, creation time, revision
                        // and modified time instead of taking fresh values.
                        builder.created = anchorList.created;
                        builder.revision = anchorList.revision;
                        builder.modified = anchorList.modified;
                        // Now add the new tracks to the cloned playlist information
                        newPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
        }

        // The cancel test comes first, so a cancelled build reports CANCELLED_EXPANDING even if
        // build() still returned a list.
        if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (newPlaylist != null) {
            // expanded...send a message back to any listeners
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded list.
            AudioService.onPlaylistExpanded(newPlaylist);
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded list replaces the anchor as currentPlaylist, so a later save action
            // writes the expanded version.
            currentPlaylist = newPlaylist;
            outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(outIntent);
            // The save runs after the EXPANDED broadcast, so listeners hear about the expansion
            // first and then get a SAVED or ERROR broadcast. The status ends as SAVED or
            // ERROR_SAVING, not EXPANDED.
            if (save) {
                savePlaylist(newPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Saves the current playlist to the file named in the intent.
     */
    private void handleActionSave(Intent intent) {
        // Set here so isBusySaving reports true at once. savePlaylist sets the same status again
        // only when its inputs pass its checks.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist, or a missing or empty filename, ends in an ERROR_SAVING
        // broadcast.
        savePlaylist(currentPlaylist, filename);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count towards the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or stopped load yields no playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long then = loader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, diff exceeds maxAge and the copy is STALE. A timestamp later than now
                    // gives a negative diff and is also treated as stale.
                    long diff = now - then;

					/* If maxAge is zero then we override the normal behavior
                     * and return whatever was loaded.
					 */
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        // The loaded copy is older than maxAge
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh copy becomes a Playlist and is handed to AudioService. For
                        // a stale copy, pl stays null.
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader sets no status here, so LOADING remains, and
                    // handleActionLoad detects the cancel through loader.isCancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; swapping them would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // All three conditions must hold. Otherwise the code falls through to the ERROR_SAVING
        // status and broadcast below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Putting a saving loader into the shared field is what the SAVING check in onDestroy
            // relies on to leave it running.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }

            // Save the playlist data
            try {
                loader.save(this, filename);

                // SAVED is persisted before the broadcast, so a receiver calling isBusySaving
                // already gets false.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // There is no playlist or filename, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The playlist id is not included, and the filename is included only when it is non-null.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is written straight through, so the stored value matches the last status
        // set in memory.
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so once setStatus returns, the
                // new status is stored for readStatus.
                editor.commit();
            }
        } // else do nothing
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the result is UNKNOWN. A stored value is a name written by
            // persistStatus, which valueOf maps back to its constant.
            if (prefs.contains(PREFS_STATUS)) {
                value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Test to see if the playlist manager is actively loading or expanding
     * a playlist.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);
        // Any status other than these two, including UNKNOWN when nothing has been stored, counts
        // as not busy.
        boolean busy = value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
        return busy;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);
        // EXPANDING counts here too, so both busy checks answer true during an expand, which may
        // end in a save.
        boolean busy = value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
        return busy;
    }

    /**
     * Creates an intent configured to load a playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent service = new Intent(Audio540787_PlaylistManager.ACTION_LOAD, null,
                context, Audio540787_PlaylistManager.class);
        service.putExtra(Audio540787_PlaylistManager.EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the stale check in loadPlaylist, so any stored copy is accepted.
        service.putExtra(Audio540787_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return service;
    }

    private void broadcastSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read when the broadcast is sent, so each caller calls setStatus
        // before broadcastError.
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(outIntent);
    }

    public static String getActionPrefix() {
        // The static action and broadcast constants call this during class initialization to build
        // their names.
        return "com.mivorio.dev455392.app982378.Audio540787.PlaylistManager.";
    }
}
