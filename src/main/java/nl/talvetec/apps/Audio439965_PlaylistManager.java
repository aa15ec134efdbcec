package nl.talvetec.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio439965_PlaylistManager extends IntentService {
	private static final String SHARED_PREFS_NAME = "nl.talvetec.apps.Audio439965.PlaylistManager";
	private static final String STATUS_PROPERTY_NAME = "STATUS";
	/**
	 * Static, so it outlives each service instance between intents. Only the loaded and expanded
	 * broadcasts and setCurrentPlaylist assign it.
	 */
	private static Playlist currentPlaylist = null; // exists only in background service
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand (main thread) and onDestroy write these while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status;

	public static String getActionPrefix() { return "nl.talvetec.apps.Audio439965.PlaylistManager."; }

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored status, the result stays UNKNOWN.
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PROPERTY_NAME)) {
				String statusStr = sharedPreferences.getString(STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name());
				// The stored string must be an exact PlaylistStatus name; valueOf throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("nl.talvetec.apps.Audio439965.PlaylistManager.action.LOAD", null, context, Audio439965_PlaylistManager.class);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Whether the background service is actively 'expanding' a playlist,
	 * in other words is in its processing loop.
	 * @param contextWrapper: the activity (or whatever context) that enquires about the status, necessary while preferences are written to user preferences
	 * @return 'true' if the current status is 'EXPANDING'
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Whether the background service is actively 'loading' or 'expanding' a playlist,
	 * in other words, is in one of its processing loops.
	 * @param contextWrapper: the activity (or whatever context) that enquires about the status, necessary while preferences are written to user preferences
	 * @return 'true' if the current status is 'EXPANDING' or 'LOADING' 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || 
		    status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * Whether the background service is actively 'saving' or 'expanding' a playlist,
	 * in other words, is in one of its processing loops.
	 * @param contextWrapper: the activity (or whatever context) that enquires about the status, necessary while preferences are written to user preferences
	 * @return 'true' if the current status is 'EXPANDING' or 'SAVING' 
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
		    status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	public Audio439965_PlaylistManager() {
		super("Audio439965_PlaylistManager");
		// The status starts as UNKNOWN in memory only. Preferences keep the last value written by
		// any earlier instance until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onDestroy is called after onHandleIntent returns
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only reads, and writes outside the SAVING status,
		// are marked cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isPending() ||
			playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
			playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action;
		String filename;
		String playlistId;
		String[] fileStrArr;
		String[] titleStrArr;
		String[] descStrArr;
		String[] trackTypeStrArr;
		Playlist playlist = null;

		if (workIntent != null) {

			// Handle load playlist request.

			action = workIntent.getAction();
			if ("nl.talvetec.apps.Audio439965.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = workIntent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours. It is used only when the intent carries no max age.
				long maxAgeMillis = workIntent.getLongExtra("nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING and never touches the
				// file system.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // early return on error
				}
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}

			// Handle expand playlist request.

			} else if ("nl.talvetec.apps.Audio439965.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Missing resource ids default to 0, which getStringArray cannot resolve.
					int filesId = workIntent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = workIntent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = workIntent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = workIntent.getIntExtra("nl.talvetec.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = workIntent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : workIntent.getBooleanExtra("nl.talvetec.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								fileStrArr = resources.getStringArray(filesId);
								titleStrArr = resources.getStringArray(titlesId);
								descStrArr = resources.getStringArray(descsId);
								trackTypeStrArr = resources.getStringArray(trackTypesId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.image = currentPlaylist.image;
								playlist = playlistExpander.addTracks(fileStrArr, titleStrArr, descStrArr, trackTypeStrArr)
											               .build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The status is set to EXPANDED before currentPlaylist is replaced, and
						// the save runs after the expanded broadcast.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // early return on error
				}

			// Handle save playlist request.

			} else if ("nl.talvetec.apps.Audio439965.PlaylistManager.action.SAVE".equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME"));

			// Handle cancel request.

			} else if ("nl.talvetec.apps.Audio439965.PlaylistManager.action.CANCEL".equals(action)) {
			    // The real cancelling needs to be done in onStartCommand,
				// but I leave a place marker here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("nl.talvetec.apps.Audio439965.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop running this service's onHandleIntent() method.
				stopSelf();
				// By stopping the service instead of just canceling the
				// current running import/expand/save, any remaining requests
				// waiting in the queue are removed. If we’d only stop the
				// current call to onHandleIntent() any remaining work requests
				// in the queue would still be handled.
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Saves the playlist to the file system under the given name.
	 * If no playlist or no file name is given, an error status is set
	 * and an error message is broadcast to listeners.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// This marks a successful write. Any missing input or IOException leads
		// to ERROR_SAVING plus an error broadcast.
		boolean saveOk = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						saveOk = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
		if (!saveOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the age does not include the time the read
				// takes. Example: timestamp 1000 and now 5000 give an age of 4000, which is fresh
				// under the 86400000 ms default.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.lastModified;
					// A negative age (timestamp after now) counts as stale unless maxAge is 0 or
					// less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file is not converted, so the caller sees a null playlist and
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error broadcast; it ends up as PLAYLIST_NOT_LOADED with
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only when the loaded playlist is not null.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever loadPlaylist last set, for example STALE or NOT_FOUND, so the status
		// must be set before this is sent.
		broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the most recent setStatus value, so every caller sets the status first.
		broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("nl.talvetec.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PROPERTY_NAME, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit(); // return value not used
			}
		}		
	}
	
	/**
	 * Resetting the current playlist is necessary when a playlist main file WITHOUT expansion
	 * is saved to a new file.
	 * @param playlist: the playlist to become the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
