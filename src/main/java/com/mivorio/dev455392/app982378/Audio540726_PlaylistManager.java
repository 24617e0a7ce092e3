/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. A CANCEL intent is handled in onStartCommand on the main thread, so
 * it can stop the loader or builder that the worker is using, which is why those fields are
 * volatile. Results go to the static currentPlaylist, to AudioService callbacks and to local
 * broadcasts. Each status change is also written to SharedPreferences so that other components can
 * poll it through readStatus and the is… helpers.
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

public class Audio540726_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance and by callers using the accessors. It is replaced
     * after a successful load or expand, before the broadcast goes out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for this instance, and later
     * LOAD or EXPAND jobs report cancellation.
     */
    private volatile boolean cancelRequested;
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio540726_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio540726_PlaylistManager.currentPlaylist;
    }
    
    public Audio540726_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio540726_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent runs only after onCreate, and every broadcast helper
        // relies on this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that a file write in progress is not cut off.
        // Loading and expanding work is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so cancelling takes effect at
        // once instead of waiting behind the current job. The CANCEL intent is still passed on and
        // queued, but onHandleIntent has no branch for it.
        if (intent != null && "com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME");
                // With no extra, the default is 86400000 ms, which is 24 hours. createLoadIntent
                // passes 0 instead, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Any of the three cancel signals overrides a playlist that was loaded
                // successfully.
                if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio540726_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                
            } else {
                if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // A local snapshot keeps one playlist throughout, even if setCurrentPlaylist
                    // is called from another thread.
                    final Playlist sourcePlaylist = Audio540726_PlaylistManager.currentPlaylist;
                    if (sourcePlaylist != null) {
						String playlistId = sourcePlaylist.id;
						// The default of 0 is not a valid resource id, and getStringArray throws
						// Resources.NotFoundException for it, so callers must supply all four ids.
						int filesResId = intent.getIntExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String saveFileName = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME");
						// A null file name passes the empty-string test. In that case savePlaylist
						// later rejects it and reports ERROR_SAVING.
						boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
						Playlist newPlaylist = null;
						
						if (this.cancelRequested) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, sourcePlaylist.id);
							return;
						} else {
							if (sourcePlaylist != null) {
								Resources resources = this.getResources();
								if (resources != null) {
									// The builder is kept in a field so that CANCEL or onDestroy
									// can cancel it while addTracks is running.
									this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
									if (this.expander != null) {
										
										String[] fileNames = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										
										Playlist.Builder builder = this.expander;
										// Metadata, state, options and extras are carried over
										// from the source, so the expanded playlist differs only
										// by the tracks added from the four resource arrays.
										builder.metadata = sourcePlaylist.metadata;
										builder.state = sourcePlaylist.state;
										builder.options = sourcePlaylist.options;
										builder.extras = sourcePlaylist.extras;
										newPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						
						// Checked after build because a cancel can arrive on the main thread while
						// the tracks are being added.
						if (this.expander != null && this.expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
							return;
						}
						
						if (newPlaylist == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						} else {
							this.setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast so that
							// receivers calling getCurrentPlaylist see the expanded one.
							Audio540726_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
							// Saving comes after the EXPANDED broadcast, then sends its own SAVED
							// or ERROR broadcast.
							if (saveAfterExpanding) {
								this.savePlaylist(newPlaylist, saveFileName);
							}
						}
                    }
					else {
						// With no current playlist there is nothing to expand, so the error
						// broadcast carries only the status.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
                    return;
                }
                if ("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whatever is current at that moment. A null playlist ends in
                    // ERROR_SAVING.
                    final Playlist playlistToSave = Audio540726_PlaylistManager.currentPlaylist;
                    final String fileName = intent.getStringExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(playlistToSave, fileName);
                    return;
                }
            }
        }
    }
    
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started. For example, with the 24-hour limit, a timestamp 25 hours old gives an
                // age of 90000000, which is over the limit, so the result is STALE. A timestamp in
                // the future gives a negative age, which is also STALE.
                long systemTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = systemTime - this.loader.timestamp;
                    // A non-positive maximum age accepts any saved copy
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
            	ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one that wraps the playlist. Because the status is
            // SAVING, onDestroy will not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
        // Reached by a null playlist, a null or empty name, or an IOException. A successful save
        // returns earlier.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * The status is kept in memory for broadcasts and in preferences for readers outside this
     * service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Only names written by putStatus are stored here. valueOf would throw
            // IllegalArgumentException on any other string.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean expanding = false;
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        boolean loadingOrExpanding = false;
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        boolean savingOrExpanding = false;
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.action.LOAD", null, context, Audio540726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 makes loadPlaylist accept a saved copy of any age.
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes out. The file name and playlist id are added only when they are
        // not null.
        intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev455392.app982378.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * This prefix covers the action strings only. Extra keys use the shorter
     * "com.mivorio.dev455392.app982378.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app982378.Audio540726.PlaylistManager.";
    }
}
