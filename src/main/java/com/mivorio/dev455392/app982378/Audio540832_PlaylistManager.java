/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step goes through setStatus,
 * which keeps the status in memory and in SharedPreferences, so the static is* helpers can report
 * it to other components without a service instance. Results go out as local broadcasts. A loaded
 * or expanded playlist is published in the static currentPlaylist, so EXPAND and SAVE need a prior
 * load or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main thread, where
 * it sets flags that the worker checks after loading or building.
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
 * Loads (and optionally expands) a playlist.
 */
public class Audio540832_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action below begins with this prefix, which getActionPrefix
     * exposes; the extra keys use a different prefix.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.action.SAVE";

    /**
     * Sent through the LocalBroadcastManager, so only receivers in this process see them; ERROR
     * and PLAYLIST_NOT_LOADED carry the status name in STATUS_EXTRA.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by the request intents and the result broadcasts.
     */
    private static final String STATUS_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS";
    private static final String FILENAME = "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file; STATUS_KEY holds the enum name of the last status set.
     */
    private static final String PREFS_FILE = "com.mivorio.dev455392.app982378.Audio540832.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread to stop work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all service instances; replaced only after a successful load or expansion, and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio540832_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio540832_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio540832_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ensure the loader/expander are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel reaches the loader and
        // expander while the worker is still busy with an earlier job instead of waiting in the
        // queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Even a CANCEL intent is passed on and queued, so it also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(FILENAME);
                // The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
                // sends 0, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 1000L * 60 * 60 * 24);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after loadPlaylist returns; a cancel from any of the three sources
                    // replaces whatever status the load set with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(FILENAME, fileName);
                        bcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    } else {
                        // Reached for a stale, missing or unreadable file; STATUS_EXTRA tells
                        // which.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(STATUS_EXTRA, status.name());
                        bcastIntent.putExtra(FILENAME, fileName);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String playListId;
                final Playlist playlist;
                final Playlist expandedPlaylist;
                final int filesArrayId;
                final int titlesArrayId;
                final int descriptionsArrayId;
                final int trackTypesArrayId;
                final String filename;
                final boolean saveAfterExpanding;

                // Expansion works on the published playlist, so with nothing loaded the job ends
                // at once with ERROR_EXPANDING and an error broadcast without a file name or id.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playListId = playlist.id;
                filesArrayId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                titlesArrayId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                filename = intent.getStringExtra(FILENAME);
                // Saving needs the extra set to true and a file name that is not empty; a null
                // name still passes this test (for example null with the extra true gives true),
                // and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the extras and are
                                // passed to addTracks together, while the playlist's id, title and
                                // other fields are copied from the current playlist.
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // A cancel from onStartCommand can stop the builder part way, so this is checked
                // before anything built is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one only after AudioService has
                    // it and before the broadcast goes out.
                    currentPlaylist = expandedPlaylist;
                    bcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bcastIntent);

                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty file name makes savePlaylist end with
                // ERROR_SAVING and an error broadcast.
                final Playlist playlist = currentPlaylist;

                final String fileName = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action in this case. The onStartCommand handler stops the loader.
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without being cancelled or failing and is
     * fresh enough; otherwise it returns null, with the reason left in status. The loader is kept
     * in the field so that a cancel can reach it.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the read.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // The status stays LOADING here, and onHandleIntent then sets CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // Leave the status unchanged.
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Playlist file was loaded successfully.
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // A limit of 0 or less accepts any age, and a timestamp later than now counts
                    // as stale. Example: a limit of 86,400,000 with a file written 2 h earlier
                    // (age 7,200,000) is FRESH, and one written 25 h earlier (age 90,000,000) is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before it is returned and before
                        // onHandleIntent publishes it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early with SAVED and a saved broadcast; bad arguments and a
     * failed write both fall through to ERROR_SAVING and an error broadcast with the given file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being saved; onDestroy sees the SAVING
            // status and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is written to preferences with commit, which blocks until it is stored,
     * so the static getters read the new value right after this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so callers do not need a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540832_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // A max age of 0 disables the staleness check, so any file read successfully is accepted.
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    private void broadcastSaved(final String fileName) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * STATUS_EXTRA takes the status current at the time of the call, so setStatus must come first;
     * the file name and playlist id are added only when not null.
     */
    private void broadcastError(final String fileName, final String playListId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            bcastIntent.putExtra(FILENAME, fileName);
        }
        if (playListId != null) {
            bcastIntent.putExtra(PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    public static String getActionPrefix() {
        return Audio540832_PlaylistManager.ACTION_PREFIX;
    }

}
