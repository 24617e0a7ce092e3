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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Every status change is also stored in shared preferences, where readStatus and the is* helpers
 * read it.
 */
public class Audio540767_PlaylistManager extends IntentService {
	private static final String TAG = "Audio540767_PlaylistManager";
		
	private static final String PACKAGE_NAME = "com.mivorio.dev455392.app982378";

	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app982378.Audio540767.PlaylistManager.";

	// Name of the shared preferences holding the stored status
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio540767.PlaylistManager";

	/**
    * Action to load a playlist. 
    *
    * Parameters:
    * - EXTRA_FILENAME - full path name of file
    * - EXTRA_MAX_AGE_MILLISECS - number of milliseconds since loaded before file is considered 
    * 	 as stale (optional): default value is 24 hours, 0 => do not check file age
    */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
    * Action to expand a playlist loaded by action LOAD.
    * Parameters:
    * - EXTRA_FILES_RES_ID: resource id of string array of file names
    * - EXTRA_TITLES_RES_ID: resource id of string array of track titles
    * - EXTRA_DESCRIPTIONS_RES_ID: resource id of a string array of track descriptions
    * - EXTRA_TRACK_TYPES_RES_ID: resource id of a string array of track types
    * - EXTRA_FILENAME: full path name of file to save the expanded playlist to
    * - EXTRA_SAVE_AFTER_EXPANDING: true if should save playlist after expanding
    * 
    * Return broadcasts for this action are either
    * - BROADCAST_PLAYLIST_EXPANDED: id of the expanded playlist is returned in extra EXTRA_PLAYLIST_ID
    * - BROADCAST_ERROR: status of playlist is returned in extra EXTRA_STATUS
    */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
    * Action to cancel ongoing loads and expands.
    */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action to save playlist.
	 * Parameters:
	 * - EXTRA_FILENAME - full path name of file
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
    * Broadcast receiver should register filters for BROADCAST_* values that they are interested in.
    * 
    * BROADCAST_PLAYLIST_LOADED: returns EXTRA_FILENAME and EXTRA_PLAYLIST_ID 
    * BROADCAST_PLAYLIST_NOT_LOADED: returns EXTRA_FILENAME, EXTRA_STATUS
    */
   private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio540767.PlaylistManager.broadcast.";
   
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
   private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
   
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.Builder expander;
   
   /**
    * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
    * ends as cancelled. A new instance starts at false.
    */
   private volatile boolean cancelled = false;
   
   private static final String STORAGE_KEY_STATUS = "STATUS";
   
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Static, so it outlives the service instance. EXPAND and SAVE read it, so they need an earlier
    * successful LOAD or EXPAND, or a call to setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
	public Audio540767_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(TAG);
	}

   @Override
   public void onCreate() {
      super.onCreate();
      
      // Created in onCreate, so it exists before any intent reaches onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      
      // Cancel any on-going loads
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
         }
      }
      
      // Cancel any on-going expands
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // CANCEL must be handled here and not in onHandleIntent. Queued intents run one after
         // another, so handling it there would only happen once the current load or expand had
         // finished.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            
            // Cancel any on-going loads
            if (loader != null) {
               loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }
            
            // Cancel any on-going expands
            if (expander != null) {
               expander.cancel();
            }
            
            // stopSelf() without a start id ends the service even if other intents are still
            // queued; onDestroy then cancels whatever is running.
            stopSelf();
         }
      }
      
      // Every intent is still passed on and queued, CANCEL included; onHandleIntent ignores
      // CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
   
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	   if (intent != null) {
	      String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
	         setStatus(PlaylistStatus.LOADING);
	         
	         final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	         // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. Any value of 0 or below turns
	         // the age check off.
	         final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

	         if (fileName != null && !"".equals(fileName)) {
	            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

	            // If this intent service has not been cancelled, then handle any post 
	            // processing
	            if (!cancelled 
	                  && (loader == null || !loader.isCancelled())
                  && (expander == null || !expander.isCancelled())) {

	               // Broadcast results of loading
	               if (playlist != null) {
                     broadcastLoaded(fileName, playlist);
	               } else {
                     broadcastNotLoaded(fileName);
	               }
	            } else {
	               // A cancellation overrides whatever status loadPlaylist set.
	               setStatus(PlaylistStatus.CANCELLED_LOADING);
	               broadcastError(fileName, null);
	            }
	         } else {
	            // Cannot load without a file name
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(fileName, null);
	         }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            final Playlist loadedPlaylist = Audio540767_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               final String loadedPlaylistId = loadedPlaylist.id;
               
               // A missing extra leaves the id at 0, and getStringArray(0) throws
               // Resources.NotFoundException, which is not caught here.
               final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this check. If the extra is true, savePlaylist then
               // reports ERROR_SAVING for the null name.
               final boolean saveAfterExpanding = 
                     !"".equals(filename) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;
               
               if (cancelled) {
                  // If request was cancelled before we started expanding, then abort
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
                  return;
               } else if (loadedPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Kept in a field so that CANCEL and onDestroy can cancel it from the main
                     // thread.
                     expander = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.title);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        
                        String[] titles = resources.getStringArray(titlesResourceId);
                        
                        String[] descriptions = resources.getStringArray(descriptionResourceId);
                        
                        String[] types = resources.getStringArray(typesResourceId);
                        
                        // Construct an expanded playlist using the loaded playlist + files
                        // information
                        Playlist.Builder builder = expander;
                        // Copies the play position and modes, so the expanded playlist resumes
                        // where the loaded one was.
                        builder.currentTrack = loadedPlaylist.currentTrack;
                        builder.trackPosition = loadedPlaylist.trackPosition;
                        builder.repeatMode = loadedPlaylist.repeatMode;
                        builder.shuffleMode = loadedPlaylist.shuffleMode;

                        expandedPlaylist = builder.addTracks(files, titles, descriptions, types)
                              .build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }
               
               // If expanding was cancelled or encountered an exception, then
               // don't broadcast an expanded playlist.
               if (expander != null && expander.isCancelled()) {
                  // If request was cancelled, then abort
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylistId);
               } else if (expandedPlaylist == null) {
                  // Playlist was not expanded
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, loadedPlaylistId);
               } else {
                  // Status is set before broadcasting because the broadcast's receivers may read
                  // the stored status.
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // Hand the expanded playlist to the audio service
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  // If we were able to expand the loaded playlist, then
                  // return the expanded playlist
                  broadcastExpanded(expandedPlaylist);
                  
                  // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                  // and then SAVED or ERROR.
                  if (saveAfterExpanding) {
                     // Save the expanded playlist
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
            } else {
               // Cannot expand a null playlist
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // The SAVING status also makes onDestroy leave the loader's stop mode alone.
            setStatus(PlaylistStatus.SAVING);
            
            // Save the currently loaded playlist
            final Playlist playlistToSave = Audio540767_PlaylistManager.getCurrentPlaylist();
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or an empty file name ends in ERROR_SAVING and an error
            // broadcast.
            savePlaylist(playlistToSave, fileName);
         } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here - this is handled in onStartCommand
         }
	   }
	}
	
	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed. Only a
	 * fresh load updates AudioService. On cancel the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	   
	   Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Current time, used to compute the age of the loaded file
            long fileLastLoadedMSecs = System.currentTimeMillis();
            
            loader.load(this, fileName);

            if (!loader.isCancelled() && !loader.hasFailed()) {

               // Example: with maxAgeMillis 86,400,000, a file modified 90,000,000 ms before the
               // load is stale. A negative age (modified in the future) is also treated as stale.
               long fileAge = fileLastLoadedMSecs - loader.timestamp;
               if (maxAgeMillis > 0) {
                  if (fileAge < 0 || fileAge > maxAgeMillis) {
                     // File has expired
                     setStatus(PlaylistStatus.STALE);
                  } else {
                     // File still fresh - return result of load
                     playlist = loader.createPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);

                     // Update the currently loaded playlist
                     AudioService.onPlaylistLoaded(playlist);
                  }
               } else {
                  // No max age checking - just return result of load
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Update the currently loaded playlist
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Replaces the loader field with a loader built around the playlist. A null or empty name
	 * never reaches load or save.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         // Store the playlist using the specified filename
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         } else {
            try {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(fileName);
            } catch (IOException e) {
               e.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
   }
   
   /**
    * Updates the field and the stored copy together. Broadcasts read the field, so call this
    * before any broadcast.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      storeStatus(STORAGE_KEY_STATUS, status);
   }
   
   private void storeStatus(String key, PlaylistStatus status) {
      SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously on the worker thread, so readStatus sees the new value
            // as soon as this returns.
            editor.commit();
         }
      }
   }
   
   /**
    * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
    * stored string is not a PlaylistStatus constant name, for example after a constant is renamed.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null && preferences.contains(STORAGE_KEY_STATUS)) {
         String statusString = preferences.getString(
               STORAGE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         
         status = PlaylistStatus.valueOf(statusString);
      }

      return status;
   }
   
   /**
    * These report the last stored status, which persists after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus currentStatus = readStatus(context);
      return (currentStatus == PlaylistStatus.LOADING 
            || currentStatus == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus currentStatus = readStatus(context);
      return (currentStatus == PlaylistStatus.SAVING 
            || currentStatus == PlaylistStatus.EXPANDING);
   }
 
   /**
    * Sends a max age of 0, so any successful load through this intent is treated as FRESH.
    */
   static Intent createLoadIntent(Context context, final String fileName) {
      Intent playlistIntent = new Intent(ACTION_LOAD, null, 
            context, Audio540767_PlaylistManager.class);
      playlistIntent.putExtra(Audio540767_PlaylistManager.EXTRA_FILENAME, 
            fileName);
      
      // Do not check the file age
      playlistIntent.putExtra(Audio540767_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            0L);
      
      return playlistIntent;
   }
   
   /**
    * Broadcast that playlist was saved to filename
    * @param fileName
    */
   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Broadcast that an error occurred (check status for details)
    * @param fileName
    * @param loadedPlaylistId
    */
   private void broadcastError(String fileName, String loadedPlaylistId) {
      // EXTRA_STATUS comes from the status field, so setStatus must run first. The file name and
      // playlist id are added only when non-null.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      
      if (fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      
      if (loadedPlaylistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
      }
      
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastNotLoaded(String filename) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastLoaded(final String filename, final Playlist playlist) {
      // The current playlist is set before sending, so receivers calling getCurrentPlaylist see
      // the new one.
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // Update the currently loaded playlist
         Audio540767_PlaylistManager.setCurrentPlaylist(playlist);

         // Broadcast that the playlist has been loaded, along with the filename
         // it was loaded from and the playlist id
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

         broadcastManager.sendBroadcast(intent);
      }
   }
   
   private void broadcastExpanded(Playlist playlist) {
      // The expanded playlist replaces the loaded one as the current playlist before the broadcast
      // goes out.
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // Update the currently loaded playlist
         Audio540767_PlaylistManager.setCurrentPlaylist(playlist);

         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         
         broadcastManager.sendBroadcast(intent);
      }
   }
   
   /**
    * Prefix shared by all actions to obtain, store, or manipulate a playlist.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
}
