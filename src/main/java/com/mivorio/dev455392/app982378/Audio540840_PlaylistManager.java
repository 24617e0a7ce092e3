/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a saved playlist through Playlist.PlaylistLoader
 * and rejects it if it is older than a maximum age. EXPAND rebuilds the static current playlist
 * with tracks from four string-array resources and can then save it, and SAVE writes the current
 * playlist to a file. CANCEL is acted on in onStartCommand on the main thread, so it can flag the
 * loader, the builder and a shared cancelled field while another intent is still being handled.
 * Each status change is stored in SharedPreferences for the static query helpers, and a successful
 * load or expand replaces the static current playlist before receivers are told.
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

public class Audio540840_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.dev455392.app982378.Audio540840.";
	/**
	 * Broadcast actions share the action namespace and differ from the ACTION constants only by
	 * their ".broadcast." segment.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX;

	public static final String ACTION_CANCEL 
			= ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD 
			= ACTION_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 
			= ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE 
			= ACTION_PREFIX + "PlaylistManager.action.SAVE";
	
	public static final String EXTRA_FILENAME 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Spells out the same leading text as the four EXTRA constants above, so every extra key
	 * shares one namespace.
	 */
	private static final String EXTRA_PREFIX 
			= "com.mivorio.dev455392.app982378.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	
	private static final String BROADCAST_PLAYLIST_LOADED 
		= BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED 
		= BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 
		= BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";


	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Only ever set to true here, so once a CANCEL arrives it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and outlives the service for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;


	/**
	 * Creates an IntentService
	 */
	public Audio540840_PlaylistManager() {
		super(Audio540840_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){ return currentPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while a save is in progress
		if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

        super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
	 * onHandleIntent is busy. The CANCEL intent is still passed to super, so it also reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
                    playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a saved playlist
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Any value of zero or
				// less turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				setStatus(PlaylistStatus.LOADING);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// The flags are read after loading because a CANCEL can arrive while the load is
				// running.
				final boolean loaderNotCancelled = playlistLoader == null || !playlistLoader.isCancelled();
				final boolean expanderNotCancelled = playlistExpander == null || !playlistExpander.isCancelled();
				if (cancelled || !loaderNotCancelled || !expanderNotCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);				
				}
				else {
					if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					}
					else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING. The broadcast carries the
						// status so receivers can tell these apart.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below can name the playlist that failed to expand.
				final String oldPlaylistId = sourcePlaylist.id; 
				// Each id must name a string-array resource, because all four are passed to
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
                    return;
				}
				else if (sourcePlaylist != null){
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.Builder(sourcePlaylist.id,
                                sourcePlaylist.title);
						if (playlistExpander != null) {
							// The four arrays are handed to addTracks in the order files, titles,
							// descriptions, track types.
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] fileNames = res.getStringArray(filesResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carry the playlist's properties over to the expanded playlist
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.album = sourcePlaylist.album;
							playlistExpander.genre = sourcePlaylist.genre;
							playlistExpander.image = sourcePlaylist.image;
							playlist = playlistExpander
									.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				else
					playlist = null;
				// Checked after build because a CANCEL can flag the builder while tracks are being
				// added.
				final boolean expanderNotCancelled = playlistExpander == null || !playlistExpander.isCancelled();
				if (!expanderNotCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);					
				}
				else {
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. The broadcast then makes this the current
                        // playlist, and an optional save follows, which moves the status on from
                        // EXPANDED to SAVING and then SAVED.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);						
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts so that onDestroy leaves the loader
				// running. If there is no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null and leaves the status as
	 * STALE, NOT_FOUND or ERROR_LOADING, or as LOADING if the loader was cancelled without
	 * failing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
		// Assigned before load starts so that onStartCommand and onDestroy can set its stopMode
		// while it runs.
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				// N.B. this may throw FileNotFoundException
	        	this.playlistLoader.load(this, fileName);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long age = now - this.playlistLoader.timestamp;
					// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the maximum and the result is STALE. A timestamp
					// later than now gives a negative age, which is also treated as stale.
					final boolean tooOld = maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs);
					if (tooOld) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistLoader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Replaces playlistLoader with one wrapping the playlist, so the SAVING check in onDestroy
	 * applies to this save. On the expand path, SAVING is set here for the first time.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (this.playlistLoader == null) {
				return;
			}
			else {
				try {
	        	this.playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


    /**
     * Keeps the in-memory copy for broadcast extras and stores the same value for other components
     * to read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit() writes synchronously, so the status is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until any status has been stored. It reads only the stored value, not the
     * field of a running instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Default status
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            statusValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return statusValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the common leading text of the four ACTION constants.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "PlaylistManager."; }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.LOADING ||
                statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.SAVING ||
                statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so any playlist that loads without error
     * is returned.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio540840_PlaylistManager.ACTION_LOAD, null,
                context, Audio540840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist gets the new
     * playlist.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the loaded broadcast, the expanded playlist becomes current before receivers
            // are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name. The file name and playlist id are added only when
     * they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) { intent.putExtra(EXTRA_FILENAME, fileName); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(intent);
    }

}
