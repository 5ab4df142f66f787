package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each load, expand or save intent in turn on one worker thread. Status is also written to
 * shared preferences so that other components can read it through the static helpers without a
 * service instance.
 */
public class Audioplayer_1613947480_213194ac7c_PlaylistManager extends IntentService {
	
	// Action definitions for intents
    private static final String ACTION_LOAD = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.action.CANCEL";

    // Extra keys for intents
    private static final String EXTRA_FILENAME = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRS_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrivia.djimutboomaboomayeviralpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Action definitions for broadcast intents
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.broadcast.ERROR";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager";

    /**
     * Static, so it outlives each service instance. Load and expand set it, and expand and save
     * read from it.
     */
    private static Playlist lastPlaylist;               // The last loaded or expanded playlist.
    private volatile Playlist.PlaylistLoader playlistLoader;// Loader used for the current load or save operation.
    private volatile Playlist.PlaylistExpander playlistExpander;// Expander used for the current expand operation.
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Current status of the service
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;                // True if the operation was cancelled, false otherwise
    
    // Sends local broadcasts
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Constructor for the service.
	 */
	public Audioplayer_1613947480_213194ac7c_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audioplayer_1613947480_213194ac7c_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that contains the relevant extras for loading a playlist.
	 * @param context context for the intent
	 * @param filename filename of the playlist
	 * @return the constructed intent
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audioplayer_1613947480_213194ac7c_PlaylistManager.class );
    	loadIntent.putExtra( EXTRA_FILENAME, filename );
    	// Any value of 0 or less turns the age check off. The 24 hour default in onHandleIntent
    	// applies only when this extra is absent.
    	loadIntent.putExtra( EXTRA_MAX_AGE, 0L );	// Do not restrict how old the saved playlist can be
    	return loadIntent;
	}
	
	/**
	 * Loads the last saved playlist.
	 * 
	 * @param filename file to load from
	 * @param maxAgeMillisecs maximum age of the saved playlist; 0 or less for no limit
	 * @return the loaded playlist, or null if none could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs ) {
		playlistLoader = new Playlist.PlaylistLoader();
		try {        	        	
        	// Load from saved file.
        	final long now = System.currentTimeMillis();
        	playlistLoader.load(this, filename);
        	if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
            	// Check age of loaded playlist. Treat negative age as stale, too.
	        	if( ( maxAgeMillisecs > 0 ) && ( ( now - playlistLoader.lastModifiedMillis < 0 ) || ( now - playlistLoader.lastModifiedMillis > maxAgeMillisecs ) ) ) {
	        		setStatus( PlaylistStatus.STALE );
	        		return null;
	        	}
	        	
        		// AudioService is notified on the worker thread, before the loaded broadcast goes
        		// out.
        		Playlist playlist = playlistLoader.createPlaylist(this);
        		setStatus( PlaylistStatus.FRESH ); 
        		AudioService.onPlaylistLoaded( playlist );
        		return playlist;
        	}
        	// A file that holds no playlist fails without an exception.
        	if( playlistLoader.hasFailed() )
        		setStatus( PlaylistStatus.ERROR_LOADING );
        } catch (FileNotFoundException e) {
			setStatus( PlaylistStatus.NOT_FOUND ); 	        	
        } catch (IOException e) {
    		e.printStackTrace();
    		setStatus( PlaylistStatus.ERROR_LOADING ); 
		}
		// A cancelled load reaches here without an exception, and the caller reports it as
		// CANCELLED_LOADING.
		return null;
	}
	
	/**
	 * Reads the status of the service from the preferences.
	 * @param context context in which to read status
	 * @return the status
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( ( prefs != null ) && prefs.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored name is not a current
        	// constant. Renaming a constant breaks status values that were saved earlier.
        	status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }	
        return status;
	}
	
	/**
	 * Returns the prefix of this service's actions and broadcasts.
	 * @return the prefix
	 */
	public static String getPrefix() {
		return "com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613947480_213194ac7c.PlaylistManager.";
	}
	
	/**
	 * Sets the last playlist to the given value.
	 * @param last the new last playlist
	 */
	static void setLastPlaylist( Playlist last ) {
        lastPlaylist = last;    	
	}
	
	/**
	 * Saves the given playlist to a file.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {
		// An empty or null filename is treated like a missing playlist.
		if ((aPlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The same field holds the loader for both loads and saves. onDestroy tells them apart
		// only by the SAVING status.
		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the service.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the preferences must stay in step. Static readers see only the
		// preferences.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Informs interested parties that the playlist was saved.
	 * @param filename filename of the saved playlist file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves an item to the service's preferences.
	 * @param key key to save
	 * @param value value to save
	 */
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences saved = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( saved != null ) {
			SharedPreferences.Editor editor = saved.edit();
			if( editor != null ) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns. This blocks only the worker thread.
				editor.commit(); 
			}
        }
	}

	/**
	 * Informs interested parties that an error ocurred.
	 * @param filename Filename which was being used when the error occurred. May be null.
	 * @param playlistId ID for the playlist with which the error occurred. May be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so every caller sets the error status before calling this.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Getter for the {@link Playlist}.
	 * @return the Playlist
	 */
	static Playlist getLastPlaylist() {
    	return lastPlaylist;
	}
	
	/**
	 * Checks if the service is expanding the playlist.
	 * @param context context to read status from
	 * @return {@code true} if it is, {@code false} otherwise
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the service is loading a saved playlist.
	 * @param context context to read status from
	 * @return {@code true} if it is, {@code false} otherwise
	 */
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Checks if the service is saving a playlist.
	 * @param context context to read status from
	 * @return {@code true} if it is, {@code false} otherwise
	 */
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return (status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
    @Override
    public void onCreate() {
      super.onCreate();
      
      // Receivers must register through LocalBroadcastManager in the same process to get these
      // broadcasts.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels running load and expand operations if this Service is destroyed.
     */
    @Override
    public void onDestroy() {	
		// A save that is in progress is left to run. Only loads and expansions are cancelled.
		if( ( status != PlaylistStatus.SAVING ) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending() ))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( ( playlistExpander != null ) && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
			playlistExpander.cancel();
      
      super.onDestroy();
    }
    
    /**
     * Handles load, expand and save requests in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {    	
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus( PlaylistStatus.LOADING );
		        final String filename = intent.getStringExtra( EXTRA_FILENAME );		        
		        // The default of one day is used only when the extra is missing.
		        final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS );
		        if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
		        }
		        final Playlist playlist = loadPlaylist( filename, maxAge );
	            // Even a successful load is reported as cancelled if a cancel arrived before this
	            // check.
	            if( cancelled || (( playlistLoader != null ) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) { // Check the cancelled flag because the loader may already have finished even if we cancelled in the meantime
	        		setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null);
	        	} else if( playlist != null ) {
					// Notify receivers that the playlist was loaded.
					if( playlist != null ) {
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Set before the broadcast, so receivers that call getLastPlaylist get
				    	// this playlist.
				    	setLastPlaylist( playlist );
				    	broadcastIntent.putExtra( EXTRA_FILENAME, filename ); 
				    	broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ); 
				    	
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
	        	} else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                    // Carries STALE, NOT_FOUND, ERROR_LOADING or whatever status loadPlaylist
                    // left.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
	        	}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	
		    	setStatus( PlaylistStatus.EXPANDING );
		    	
		    	// Read once into a local, so a concurrent setLastPlaylist cannot change the source
		    	// halfway through.
		    	final Playlist sourcePlaylist = lastPlaylist;
		    	if( sourcePlaylist == null ) {
		    		setStatus( PlaylistStatus.ERROR_EXPANDING );
		    		broadcastError( null, null );
		    		return;
		    	}
		    	String sourcePlaylistId = sourcePlaylist.id;
				// All four extras must name string-array resources. A missing one stays 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descrsResId = intent.getIntExtra( EXTRA_DESCRS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
		    	if( cancelled ) {	// Cancelled before we even started.
		    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, sourcePlaylist.id );
					return;
		    	} else {
		    		Resources res = getResources();
		    		if( res != null ) {
		    	    	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title );
		    	    	
		    	    	if( playlistExpander != null ) {
		    	    		String[]filenames = res.getStringArray(filesResId);
		    	    		String[] titles = res.getStringArray(titlesResId);
		    	    		String[] descriptions = res.getStringArray(descrsResId);
		    	    		String[] trackTypes = res.getStringArray(trackTypesResId);
		    	    		// Keeps the playback index, position, repeat and shuffle of the source
		    	    		// playlist.
		    	    		playlistExpander.currentIndex = sourcePlaylist.currentIndex;
		    	    		playlistExpander.currentPosition = sourcePlaylist.currentPosition;
		    	    		playlistExpander.repeatMode = sourcePlaylist.repeatMode;
		    	    		playlistExpander.shuffle = sourcePlaylist.shuffle;
		    	    		expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
		    	    	}
		    		}
		    	}
		        // Cancellation wins even if build() already returned a playlist.
		        if( ( playlistExpander != null ) && playlistExpander.isCancelled()) { // Check whether the expander was cancelled
	        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        		broadcastError( null, sourcePlaylistId );
		        } else if( expandedPlaylist != null ) {		        
		        	setStatus( PlaylistStatus.EXPANDED );
		        	// AudioService receives the expanded playlist.
		        	AudioService.onPlaylistExpanded( expandedPlaylist );
					if( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Replaced so that a later ACTION_SAVE writes the expanded playlist.
				    	lastPlaylist = expandedPlaylist;
				    	broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id ); 
				    	
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
					if( saveAfterExpanding ) {
						// Runs after the EXPANDED broadcast. Status moves on to SAVING and then to
						// SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, sourcePlaylistId);
		        }
		    } else if( ACTION_SAVE.equals(action)) {
		    	setStatus( PlaylistStatus.SAVING );
		        final String filename = intent.getStringExtra( EXTRA_FILENAME );
		        // A null lastPlaylist ends in ERROR_SAVING and an error broadcast.
		        savePlaylist(lastPlaylist, filename);
		    } else if( ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand.
		    }   
		}
    }

    /**
     * Cancels running load and expand operations when a cancel intent arrives.
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A cancel can therefore reach an
        // operation that the worker thread is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
        		if( playlistLoader != null )
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if( playlistExpander != null )
        			playlistExpander.cancel();
                // stopSelf() with no start id ends the service even if other intents are still
                // waiting.
                stopSelf();
            }
        }

        // Still queues the cancel intent, which onHandleIntent ignores.
        return super.onStartCommand(intent,flags,startId);
    }
}
