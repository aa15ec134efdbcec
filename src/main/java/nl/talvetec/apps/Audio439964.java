/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip and mode choices to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded files. onStart binds both services and registers four local
 * broadcast receivers; onStop saves an expandable playlist, cancels the cache sync, and undoes the
 * binds and registrations. Playback state comes back through AudioServiceReceiver, and playlist
 * loads and expansions run in Audio439964_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver. Many steps act only when isCurrentPlaylistPlaying holds, that is, when
 * the service holds this activity's playlist, and CacheSyncTask reconciles per-item cache records
 * once both services are connected.
 */
package nl.talvetec.apps;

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

public class Audio439964 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemSelectListener {
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * ringtone request that was waiting on that permission.
	 */
	private static final int ACTIVITY_WRITE_SETTINGS_ID = 50;

	// Dialog ids
	static final int DIALOG_TRACKINFO = 2;
	/**
	 * showDialog with DIALOG_GETTING_TRACKINFO shows a spinner, and onPrepareDialog starts the
	 * background lookup for pendingItem. The result callbacks remove the spinner and show
	 * DIALOG_TRACKINFO from the trackInfo fields.
	 */
	static final int DIALOG_GETTING_TRACKINFO = 3;

	// Context menu groups
	private static final int ROW_GROUP_RINGTONE = 1;
	/**
	 * Context menu entries use these as group ids to carry the action, and the row position as the
	 * item id. onContextItemSelected switches on the group and reads the position back from the
	 * item id.
	 */
	private static final int ROW_GROUP_NOTIFICATION_SOUND = 2;
	private static final int ROW_GROUP_ALARM_SOUND = 3;
	private static final int ROW_GROUP_SHARE = 4;
	private static final int ROW_GROUP_TRACKINFO = 6;
	private static final int ROW_GROUP_DOWNLOAD = 11;
	private static final int ROW_GROUP_CACHE = 12;
	private static final int ROW_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int ROW_GROUP_PLAYPAUSE = 14;
	private static final int ROW_GROUP_TOGGLEPLAYPAUSE = 15;
	private static final int ROW_GROUP_PAUSE = 16;
	private static final int ROW_GROUP_STOP = 17;
	private static final int ROW_GROUP_REWIND = 18;
	private static final int ROW_GROUP_ERASE = 19;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to tell a status or error message apart from the idle title.
	 */
	private String statusText;
	private static boolean ready = true;

	/**
	 * Turns audio service broadcasts into UI updates for the title, seek bar, time and play/pause
	 * buttons. It is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// None of the events here are intended for an audio source other than the one belonging
				// to this activity.
				return;
			}

			if ("nl.talvetec.apps.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must name a PlaybackState constant, because valueOf below throws on a
				// null or unknown name.
				String playbackStateName = intent.getStringExtra("nl.talvetec.apps.extra.STATE");

				// Update the UI elements with the current playback state
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
				// Preparing shows the pause button and resets the position to 0:00 before any
				// progress arrives, so the previous track's position does not linger.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked unless it already shows the no-track text, so neither
					// the last track name nor an error message stays after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused shows the play button and starts blinking the current time. Preparing,
				// Stopped and Playing each call stopBlink, which makes the time visible again.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}
				// Rows show the active track's state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("nl.talvetec.apps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in the same units as the seek bar, whose maximum
					// refreshPlaybackUi sets from getDuration. A missing extra reads as 0.
					int seekPosition = intent.getIntExtra("nl.talvetec.apps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormat.format(seekPosition));
				}
			}
			else if ("nl.talvetec.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("nl.talvetec.apps.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A real text can
				// still be blanked below while the service is stopped and a message is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// If audio is stopped, clear the display if a status message is set
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("nl.talvetec.apps.broadcast.ERROR".equals(action)) {
				// An error replaces the title. A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("nl.talvetec.apps.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache file that has been loaded brings items the last sync has not seen.
			if ("nl.talvetec.apps.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("nl.talvetec.apps.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces this
	 * activity's playlist, a failed load starts an expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service with the old
				// playlist. It is true when the service has no playlist or holds the one being
				// replaced.
				boolean resumeNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes saved in preferences override whatever the loaded playlist carried.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				// The manager hands its result over through a static holder rather than through
				// the intent. A null result leaves the current playlist and UI unchanged.
				Playlist loadedPlaylist = Audio439964_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Synchronize the loaded playlist with the playlist being used by the service
					syncServicePlaylist(playlist);
					refreshList();
					// Set the shuffle and repeat button images
					updateModeIcons();
					// Sends the loaded playlist back to the manager for saving, now carrying the
					// preference modes.
					savePlaylist();
					// The new instance goes to the service only if the service was idle or on the
					// old playlist, so a different playlist playing in the service is not
					// replaced.
					if (resumeNeeded) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// The cache records are reconciled against the new item list. startCacheSync
					// does nothing until both services are bound.
					startCacheSync();
					// Restore playing/paused UI state
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the list
				expandPlaylist();
			}
			else if ("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here, because expandPlaylist
				// asks the manager to save after expanding. refreshPlaybackUi is not called, and
				// the refresh animation stops even when no playlist came back.
				boolean resumeNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio439964_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Synchronize the loaded playlist with the playlist being used by the service
					syncServicePlaylist(playlist);
					refreshList();
					// Set the shuffle and repeat button images
					updateModeIcons();
					if (resumeNeeded) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					startCacheSync();
				}
				stopRefreshAnimation();
			}
			else if ("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.ERROR".equals(action)) {
				// When present, the status must name a PlaylistStatus constant, because valueOf
				// throws on an unknown name.
				String playlistManagerStatusText = intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS");
				if (playlistManagerStatusText != null) {
					PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusText);
					// Only an expansion error changes the UI here, by stopping the refresh
					// animation. Load and save errors are ignored.
					switch (playlistManagerStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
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

	/**
	 * Walks the playlist on a background thread and brings each item's cache record in line with
	 * the files on disk and with what the audio service is playing. It returns whether any record
	 * changed, so onPostExecute knows whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute. The task reads the activity's playlist and both
		 * services through it.
		 */
		Audio439964 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Nothing is done, and false is returned, until a playlist exists and the cache
			// service is bound.
			if (activity.playlist != null && activity.cacheService != null) {
				// keepFiles decides whether finished downloads may stay cached. clearQueued makes
				// queued downloads start again.
				boolean keepFiles = CachePrefs.keepFiles();
				boolean clearQueued = CachePrefs.resumeQueued();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// When the service is on another playlist, an empty item stands in for the
						// current one when the rows are compared below.
						currentItem = AudioItem.empty();
					}
					int numItems = activity.playlist.size();
					// isCancelled is checked on each pass, so a newer sync started by
					// startCacheSync stops this one between items.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if (audioitem != null) {
							String fromUri = audioitem.uri;
							boolean currentTrack = audioitem.matches(currentItem);
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheitem = activity.cacheService.getItem(fromUri);
								// A complete record stays complete only when files are kept and
								// the cached file still exists. Otherwise it is marked incomplete
								// and counts as a change.
								if (cacheitem.complete) {
									boolean keepIt = keepFiles && activity.isItemContentsAvailable(fromUri);
									if (!keepIt) {
										activity.cacheService.setItemComplete(fromUri, false);
										changed = true;
									}
								}
								else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes complete when it may be kept and
									// its file exists, and is reset to NONE otherwise. Either way
									// the record counts as a change.
									boolean keepIt = keepFiles && activity.isItemContentsAvailable(fromUri);
									if (keepIt) {
										activity.cacheService.setItemComplete(fromUri, true);
									}
									else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheitem.state;
								// With the resume preference on, a queued item that is a
								// downloadable non-stream file is handed to downloadFile again.
								if (clearQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioitem.isDownloadable() && !audioitem.type.isStream()) {
										activity.cacheService.downloadFile(audioitem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming is set to STOPPED
									// unless it is the current track of the playlist the service
									// holds.
									if (!playlistPlaying || !currentTrack) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused. In any other service
							// state, continue leaves the record as the steps above set it.
							if (playlistPlaying && currentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(fromUri, state);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the file state is reconciled and no playback
					// state is written.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.containsItem(fromUri)) {
								CacheItem cacheitem = activity.cacheService.getItem(fromUri);
								// A complete record whose file may be kept is skipped with
								// continue and does not count as a change. Otherwise it is marked
								// incomplete.
								if (cacheitem.complete) {
									boolean keepIt = keepFiles && activity.isItemContentsAvailable(fromUri);
									if (keepIt) {
										continue;
									}
									activity.cacheService.setItemComplete(fromUri, false);
								}
								else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepIt = keepFiles && activity.isItemContentsAvailable(fromUri);
									if (keepIt) {
										activity.cacheService.setItemComplete(fromUri, true);
									}
									else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								else {
									// Records in any other state, such as queued or playing, are
									// left alone and do not count as a change.
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is boxed into a Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// The whole list is redrawn only when some record changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the text used when sharing the specified item.
	 * @param item The item to use to build the shared text.
	 * @return Returns the string text to use for sharing the specified item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" and leaves out empty parts. For example, title "A",
		// artist "B" and year "1999" give "A (B, 1999)". A web link appends its URI after a space.
		// With no title, the URI alone is used. An item with neither, or a null item, gives an
		// empty text, so the callers fall back to the app's name.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				boolean haveArtist = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				boolean haveYear = false;
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else {
						if (haveArtist) {
							title += artist;
							if (haveYear) {
								title += ", " + year;
							}
						}
						else if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				title = "";
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
			text = title;
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Inflates the controls, wires their clicks, and restores saved dialog and status state. It
	 * then either asks the playlist manager for the playlist, takes no action on the playlist
	 * while the manager is already busy, or builds a static playlist from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio439964_activity_title);

		// Open (inflate) the view stub that has other layout elements specific to this activity
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id given in the music_controls layout instead
			// of being assigned a new one.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				// Inflation failed. Remove the view stub element anyway.
				viewStub.setVisibility(View.GONE);
			}
		}
		// Set up the UI element event listeners
		if (playButton == null) {
			// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps
			// their visibility. The other buttons only need the click listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Becomes true when a track info dialog, or the wait for one, was showing before
		// recreation. The load below then uses an age limit of zero.
		boolean showingInfo = false;

		// Set up the UI elements
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the theme color has not been read yet. A value already present is kept.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}

			// Restore the information on the currently displayed track info dialog
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text puts the last title or message back before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags matter when the manager is busy during recreation, because the branch
			// below then does not recompute them.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the intent options
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically. refreshList and the service connection
			// consume a value of 0 or more.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayOnLoad = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so only the menu flags and the animation are set up here.
		if (!Audio439964_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist must be expanded is worked out from the track type and file
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio439964_track_types, R.array.Audio439964_track_files);

			if (playlistExpandable) {
				// Load the saved playlist if it is recent enough, otherwise it gets expanded again
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || showingInfo) {
					maxAgeMilliseconds = 0;
				}
				loadPlaylist(maxAgeMilliseconds);
			}
			else {
				// Create a static non-expandable playlist.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.path = "Audio439964/playlist_865144_266178_439964";
				b = b.fromResources(this,
					R.array.Audio439964_track_files, R.array.Audio439964_track_titles, R.array.Audio439964_track_descriptions, R.array.Audio439964_track_types);
				// The static list gets the saved modes and this class as owner, the same settings
				// that expandPlaylist gives an expandable list.
				b.type = Playlist.PlaylistType.AUTOMATIC;
				b.shuffleMode = getSavedShuffleMode();
				b.repeatMode = getSavedRepeatMode();
				b.ownerClassName = getClass().getName();

				playlist = b.build();

				// Set the list adapter
				refreshList();
			}
		}
		else {
			// On a fresh start during a busy load, the expandable flag and the refresh action
			// still need working out. After recreation, the flags restored above already hold
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio439964_track_types, R.array.Audio439964_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner. A plain load does not.
			if (Audio439964_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the initial theme color
		applyThemeColor(-1);
	}

	/**
	 * Refreshes the content advertisement.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Records the navigation bar color as the controls' background unless it is -1, then passes
	 * the toolbar color on.
	 */
	@Override
	protected final void applyColors(int navBarColor, int toolBarColor) {
		// Apply the navigation bar color unless it is -1.
		if (navBarColor != -1) {
			controlsColor = navBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(toolBarColor);
	}

	/**
	 * Works out accentColor and secondaryColor and tints the controls with them. Transport buttons
	 * and time texts get the accent color, and the shuffle and repeat indicators get the secondary
	 * color.
	 */
	private void applyThemeColor(int color) {
		// -1 means no color was chosen. The accent then becomes the contrast color of the toolbar
		// theme's primary color, or keeps its previous value if the theme attribute is missing.
		if (color == -1) {
			// If a theme color has not been selected, fall back on the
			// color specified by the theme resource.
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, resId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		// The secondary color starts equal to the accent color and is replaced below when the
		// toolbar theme attribute resolves.
		secondaryColor = accentColor;
		int actionBarColor = color;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			// The secondary color is derived from the toolbar's primary color and the accent, so
			// the mode indicators stay distinct from the transport buttons.
			actionBarColor = ThemeUtils.getPrimaryColor(this, resId);

			// Get the secondary color, a variation of the accent color.
			this.secondaryColor = ThemeUtils.getSecondaryColor(actionBarColor, this.accentColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	// Called when the user long-clicks on an item within the list.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only for a real item. The other entries below are offered
				// for any valid row.
				menu.add(ROW_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs telephony. Notification and alarm sounds do not.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(ROW_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ROW_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ROW_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ROW_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null) {
				// The playback and download actions need a real item, because they read its URI
				// and type.
				addRowActions(menu, position, audioItem);
			}
		}
	}

	/**
	 * Adds the row actions of groups 11 to 19, each only where onContextItemSelected acts on it.
	 */
	private void addRowActions(ContextMenu menu, int position, AudioItem audioItem) {
		// current is true only for the row the service is on while it holds this playlist. The
		// calls to audioService before the rewind check run only when current is true.
		boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
		// Exactly one of pause, resume or play is offered. Pause appears while playing, resume
		// (group 15) while paused, and play otherwise.
		if (current && audioService.isPlaying()) {
			menu.add(ROW_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		}
		else if (current && audioService.isPaused()) {
			menu.add(ROW_GROUP_TOGGLEPLAYPAUSE, position, 0, R.string.audio_context_menu_resume);
		}
		else {
			menu.add(ROW_GROUP_PLAYPAUSE, position, 0, R.string.audio_context_menu_play);
		}
		if (current && !audioService.isStopped()) {
			menu.add(ROW_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		// Rewind needs the service bound. It appears for the current prepared row, or for any item
		// with a cache record, whose saved progress onContextItemSelected resets.
		if (audioService != null && (current && audioService.isPrepared() || cacheService != null && cacheService.containsItem(audioItem.uri))) {
			menu.add(ROW_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
		}
		// The download actions apply only to downloadable files, not to streams.
		if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
			CacheItem.CacheState state = cacheService != null ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
			// A cached file offers erase, a queued or downloading file offers cancel, and anything
			// else offers both download-and-play and download-only.
			if (cacheService != null && cacheService.isCached(audioItem.uri)) {
				menu.add(ROW_GROUP_ERASE, position, 0, R.string.audio_context_menu_erase);
			}
			else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(ROW_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else {
				menu.add(ROW_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_play);
				menu.add(ROW_GROUP_CACHE, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Starts the cache sync once both the audio service and the cache service are connected, and
	 * again when the playlist or the cache file arrives; a sync still running gives way to it.
	 */
	private void startCacheSync() {
		// Runs only with both services bound. The audio service connection, the cache connection
		// and the receivers each call it, so whichever arrives last starts the real sync.
		if (audioService != null && cacheService != null) {
			if (cacheTask != null) {
				// cancel(false) lets the running pass stop at its next isCancelled check instead
				// of interrupting the thread.
				cacheTask.cancel(false);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio439964_activity_title);
	}

	/**
	 * Sets up the advertisements for the current ad provider.
	 */
	@Override
	protected final boolean loadAds() {
		return adHelper.loadAds(this, "none");
	}

	/**
	 * Returns the name used for this activity's events.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemSelected(int position) {
	// Called when the user selects an item within the list.
		if (position < 0) {
			return;
		}
		// The tapped row starts playing through playTrack, which also hands this playlist to the
		// service.
		playTrack(position);
		getEventName();
		getString(R.string.Audio439964_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
			case ACTIVITY_WRITE_SETTINGS_ID: {
				// Back from the write-settings screen: if the right was granted, the ringtone
				// request saved by requestWriteSettings moves on to the storage permission step;
				// otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Callback method to be invoked when the audio control buttons (such as prev, next and stop) are clicked in
	 * this activity's UI.
	 * @param view The view that is being clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// The intent names the service's own class and play action, so startService
					// delivers the command to that service.
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					serviceIntent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getString(R.string.Audio439964_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, the service steps back. Otherwise only
				// the playlist's current index moves and the rows redraw, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							// This should update the active track rows
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							// This should update the active track rows
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles based on the mode saved in preferences, not on the
				// playlist field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap moves repeat from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	// Called when the user makes a selection in the context menu.
		Intent intent = null;
		// The item id is the row position set when the menu was built. -1 falls through to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			boolean refreshListAfter = false;
			switch (item.getGroupId()) {
			// The codes 1, 2 and 3 passed on here stand for ringtone, notification and alarm. They
			// also serve as permission request codes, which onRequestPermissionsResult maps back
			// to RingtoneManager types.
			case ROW_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case ROW_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case ROW_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case ROW_GROUP_TRACKINFO:
				// Storing pendingItem before showDialog lets onPrepareDialog for the progress
				// dialog start the background lookup for that item.
				if (playlist != null) {
					AudioItem anItem = playlist.getItem(position);
					if (anItem != null) {
						pendingItem = anItem;
						showDialog(DIALOG_GETTING_TRACKINFO);
					}
				}
				break;

			case ROW_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem anItem = playlist.getItem(position);
						if (anItem != null) {
							// An item with neither a title nor a URI gives an empty text, which is
							// replaced by the listening_to text built with the app's name.
							String nowPlayingText = buildNowPlayingText(anItem);
							if (nowPlayingText.length() == 0) {
								// If the now playing text is empty, use a default now playing string
								nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

			case ROW_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem anItem = playlist.getItem(position);
					if (anItem != null && anItem.isDownloadable() && !anItem.type.isStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						int notificationId = IdGenerator.nextId();
						Playlist curPlaylist = playlist;
						String itemTitle = anItem.title;
						// The play intent carries the track index, the playlist id, the manager's
						// action prefix, the title and a playlist load intent. It is handed to the
						// cache service as the action to run when the download completes.
						Intent playIntent = new Intent("nl.talvetec.apps.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", position);
						playIntent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null) {
							playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_ID", curPlaylist.id);
						}
						playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio439964_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("nl.talvetec.apps.extra.TITLE", itemTitle);
						}
						// The nested load intent, wrapped as a PendingIntent, lets the receiver of
						// the play intent ask the manager to load the saved playlist file.
						Intent sourceIntent = Audio439964_PlaylistManager.createLoadIntent(this, "Audio439964_playlist.json");
						playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), sourceIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (playPendingIntent != null) {
							// If the cache service is not bound, the same download with autoplay
							// is requested through a DOWNLOAD intent to AudioCacheService.
							if (cacheService != null) {
								cacheService.startDownload(anItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent autoPlayIntent = new Intent("nl.talvetec.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								autoPlayIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", anItem.uri);
								autoPlayIntent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", true);
								autoPlayIntent.putExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(autoPlayIntent);
							}
							getEventName();
							getString(R.string.Audio439964_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download-only. It goes through the bound service if possible, otherwise through a
			// DOWNLOAD intent with AUTOPLAY set to false.
			case ROW_GROUP_CACHE:
				if (playlist != null) {
					AudioItem anItem = playlist.getItem(position);
					if (anItem != null && anItem.isDownloadable() && !anItem.type.isStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(anItem.uri);
						}
						else {
							intent = new Intent("nl.talvetec.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.talvetec.apps.extra.FROM_URI", anItem.uri);
							intent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case ROW_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem anItem = playlist.getItem(position);
					if (anItem != null) {
						cacheService.cancelDownload(anItem.uri);
					}
				}
				break;

			// Play and resume share playTrack, which restarts the row through the service's play
			// action.
			case ROW_GROUP_PLAYPAUSE:
			case ROW_GROUP_TOGGLEPLAYPAUSE:
				playTrack(position);
				getEventName();
				getString(R.string.Audio439964_activity_title);
				break;

			case ROW_GROUP_PAUSE:
				// Acts only on the row the service is on within this playlist. The resume position
				// is cleared and resume disabled before the pause action is sent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case ROW_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track, the service seeks to 0 and the cached progress resets. Any
			// other row only has its cached progress reset, and only if the cache service is
			// bound.
			case ROW_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						refreshListAfter = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						refreshListAfter = true;
					}
					if (refreshListAfter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// The cached file is deleted through the bound service, or through a DELETE intent
			// when it is not bound.
			case ROW_GROUP_ERASE:
				if (playlist != null) {
					AudioItem anItem = playlist.getItem(position);
					if (anItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(anItem.uri);
						}
						else {
							intent = new Intent("nl.talvetec.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("nl.talvetec.apps.extra.FROM_URI", anItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACKINFO:
				// Create progress dialog to wait for the track info to be received
				ProgressDialog result = new ProgressDialog(this);
				result.setMessage(getString(R.string.getting_track_info));
				result.setIndeterminate(true);
				// Cancelling the wait stops the info task and drops pendingItem, but only if a
				// task is running. removeDialog makes the next request build a fresh dialog.
				result.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel if running
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				});
				return result;

			case DIALOG_TRACKINFO:
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing or cancelling clears showingTrackInfo, so a later
								// recreation does not treat the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon, or removed when sharing is off.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// If a refresh started before the menu existed, startRefreshAnimation set
		// startProgressWhenReady, and the animation starts here now that refreshItem exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled, so its callback does not show a dialog on a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// The service reference is dropped. The unbind itself happens in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the current list position, then rebuild the playlist
				saveListPosition();
				// The scroll position is saved first, so refreshList can scroll back to it after
				// the expanded playlist arrives.
				expandPlaylist();
				handled = true;
				getEventName();
				getString(R.string.Audio439964_activity_title);
				break;

			case R.id.share:

				String nowPlayingText = "";
				// A prepared service supplies the text as shown on screen, skipping the no-track
				// text, plus the URI of a web link. Otherwise, the playlist's current item is
				// described by buildNowPlayingText.
				if (audioService != null && audioService.isPrepared()) {
					// Use the now playing text shown on the display
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					// Add the link of the current item if it has one
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// If nothing gave a text, the share falls back to the listening_to text built with
				// the app's name.
				if (nowPlayingText.length() == 0) {
					// If the now playing text is still empty, use a default now playing string
					nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				// Turn shuffle mode off
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				// Turn shuffle mode on
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			// The repeat menu entries act only when a playlist exists. The shuffle entries set the
			// mode even without one.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Turn repeat mode off
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Repeat a single item
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Repeat all tracks in the playlist
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		// Items not marked handled go to the superclass.
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position, player state and current track are saved each time the activity
		// leaves the foreground.
		saveListPosition();
		retaining = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields each time it is shown, or, for the
	 * progress dialog, starts the background lookup of pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {

			// Once the dialog has been closed, showingTrackInfo is false and the views are left as
			// they are.
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set the artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream metadata and description) shows its
				// heading, rule and text only when its value is non-empty, and hides all three
				// otherwise.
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

				// Set the album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				// Set the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				// Set the Shoutcast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				// Set the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the view is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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

		}
		else if (id == DIALOG_GETTING_TRACKINFO) {
			// Read the track info for the selected item in the background
			final AudioItem anItem = pendingItem;
			// Without a pending item there is nothing to look up, so the failure runnable is
			// posted instead.
			if (anItem != null) {
				if (anItem.type.isStream()) {

					// isNewHtml is false for a null URI or one equal to lastBadHtml.
					if (isNewHtml(anItem.uri)) {
						// Get the stream metadata for this item
						pendingItem = anItem;

						// infoTask holds the task so cancelling the progress dialog can stop it.
						// The listener receives the result.
						CacheTrackInfoTask streamInfoTask = new CacheTrackInfoTask(new Audio439964StreamInfoListener(this, anItem));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {anItem.uri});
					}
					else {
						// The same page failed before, so show the item without stream metadata
						showTrackInfo(anItem, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = anItem;

					// File lookups report title, album, artist and year. An empty title falls back
					// to the playlist's title, and the description always comes from the playlist
					// item.
					MediaInfoTask.Listener cb = new MediaInfoTask.Listener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
							trackInfoTitle = title != null && title.length() > 0 ? title : anItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = anItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACKINFO);
						}
					};

					// Assets are opened under the playlist folder when one is set; for example,
					// folder "music" and uri "a.mp3" open "music/a.mp3".
					if (anItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
						infoTask = assetInfoTask;

						try {
							String fileName = anItem.uri;
							String folder = playlist.folder;
							String contentPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(contentPath)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// scroll offset reset before the fallback is posted.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							trackInfoScrollY = 0;

							if (handler != null) {
								// Show what the playlist knows about the item
								handler.post(new Audio439964ShowItemInfo(this, anItem));
							}
						}
					}
					else {
						// Any other URI is read by MediaInfoTask, which reports back through the
						// same callback.
						MediaInfoTask mediaInfoTask = new MediaInfoTask(cb);
						infoTask = mediaInfoTask;
						mediaInfoTask.execute(new String[] {anItem.uri});
					}
				}

			}
			else {
				if (handler != null) {
					handler.post(new Audio439964TrackInfoFailed(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the current mode indicator in the menus
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// Checks the submenu entry that matches the saved shuffle mode. Any mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu menuItems = shuffleModeItem.getSubMenu();
			if (menuItems != null) {
				// Check the appropriate shuffle mode
				MenuItem modeItem = null;
				shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = menuItems.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeItem = menuItems.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu menuItems = repeatModeItem.getSubMenu();
			if (menuItems != null) {
				// Check the appropriate repeat mode
				MenuItem modeItem = null;
				// OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
				// off entry.
				int id = R.id.repeat_mode_off;

				repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				modeItem = menuItems.findItem(id);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types chosen in the context menu. On a grant, each
	 * one sets the pending track as the matching sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A denied or cancelled request leaves the sound unchanged. An empty
					// grantResults array counts as a denial.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared only after setRingtone has read pendingTrackIndex, and cleared whatever the
		// outcome or request code.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// User returned to the activity after leaving it, but before
		// it was destroyed.
		super.onRestart();

		// For an expandable playlist, the manager's last status picks the step: EXPANDED expands
		// again, SAVED reloads a copy up to one day old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.resetAds();
			PlaylistStatus playlistStatus = Audio439964_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup still waiting is saved, so onCreate can restore pendingItem after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);
		// bindingStarted blocks a second bind while the first connection is pending. playTrack
		// also sets it when it has to bind.
		if (!serviceBound && !bindingStarted) {
			// Connect the activity to the audio service
			bindingStarted = true;
			Intent intent = new Intent("nl.talvetec.apps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in onServiceConnected, so this check allows a second bind
		// call while the first is still pending.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the service event receivers if they don't exist already

		if (audioServiceReceiver == null) {
			// Each receiver is created only when its field is null. onStop unregisters and nulls
			// each one, so the next onStart registers it again.
			IntentFilter intentFilter = new IntentFilter("nl.talvetec.apps.broadcast.STATE_CHANGED");
			intentFilter.addAction("nl.talvetec.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("nl.talvetec.apps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("nl.talvetec.apps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("nl.talvetec.apps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver and register it to receive these events
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Build the intent filter and register it to receive set ringtone events
			IntentFilter intentFilter = new IntentFilter("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("nl.talvetec.apps.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Build the intent filter and register it to receive playlist manager events
			IntentFilter intentFilter = new IntentFilter("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("nl.talvetec.apps.Audio439964.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.talvetec.apps.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// The UI is drawn from whatever the service reports before any new broadcast arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the playlist manager is busy with it
		if (playlistExpandable) {
			// The save is skipped while the manager is saving or expanding, because a save is then
			// already running or follows the expansion.
			if (!Audio439964_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			// The sync is cancelled before the services are unbound, because it reads both
			// services through the activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect the activity from the audio service
		if (serviceBound || bindingStarted) {
			// Unbinds even when a bind is only pending, then clears both flags so onStart binds
			// again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are dropped. setTrackTitle and refreshPlaybackUi look them up again on
		// their next use.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	/**
	 * Needs mounted external storage, a valid index, a non-stream item and, for a ringtone,
	 * telephony. It then hands the item, folder and type to SetRingtoneService; each failed check
	 * shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("nl.talvetec.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
	 * result comes back as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("nl.talvetec.apps.Audio439964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio439964_PlaylistManager.class);
		// Create a new playlist so that the initial state matches that used for a new playlist load.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.path = "Audio439964/playlist_865144_266178_439964";
		b.type = Playlist.PlaylistType.AUTOMATIC;
		b.shuffleMode = getSavedShuffleMode();
		b.repeatMode = getSavedRepeatMode();
		b.ownerClassName = getClass().getName();

		Playlist newPlaylist = b.build();
		// The empty playlist goes into the manager's static holder, which the receiver later reads
		// back with getCurrentPlaylist.
		Audio439964_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio439964_track_files);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio439964_track_titles);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio439964_track_descriptions);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio439964_track_types);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", "Audio439964_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation stops in the PLAYLIST_EXPANDED handler, on an ERROR_EXPANDING status, and
		// in onStop.
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager to load the saved playlist, if it is not older than the given age.
		Intent intent = new Intent("nl.talvetec.apps.Audio439964.PlaylistManager.action.LOAD", null, this, Audio439964_PlaylistManager.class);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", "Audio439964_playlist.json");
		// The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
		// the playlist instead.
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument. Back or
		// outside taps go to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		// The pending pair survives the trip to system settings and is read back in
		// onActivityResult. A negative answer or a cancel clears it.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(
			R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI opens the write-settings page for this app's package.
						intent.setData(Uri.parse("package:" + "nl.talvetec.apps"));
						startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS_ID);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE using the ringtone type as the request code. If the
	 * permission is already held, the sound is set at once and the pending pair is cleared.
	 */
	private void requestStoragePermission(final int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, a confirm dialog comes first, and the request
			// is sent only on the positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it
				showConfirmDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingRingtoneType when the
								// button is clicked, which is still the type stored above.
								ActivityCompat.requestPermissions(
									Audio439964.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType
				);
			}
		}
		else {
			// Permission already granted
			switch (ringtoneType) {
			// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same
			// mapping onRequestPermissionsResult uses.
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Publishes playlist through the manager's static holder, then asks the manager to write it to
	 * the JSON file. The holder must be set before the intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("nl.talvetec.apps.Audio439964.PlaylistManager.action.SAVE", null, this, Audio439964_PlaylistManager.class);
		intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", "Audio439964_playlist.json");
		Audio439964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved position and, with the service bound,
	 * starts any pending autoplay track.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Create and install a new list adapter if needed
		if (recyclerView.getAdapter() == null) {
			// This activity acts as context, context menu creator and selection listener for the
			// new adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio439964));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set the position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by saveListPosition. It defaults to 0, the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the autoplay track, if there is one
		if (playlist != null && audioService != null) {
			int trackIndex = 0;
			// A requested track plays when the service is stopped, or paused on another playlist.
			// The request is consumed either way, so it runs at most once.
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without autoPlayOnLoad, the method returns here. With it, track 0 plays under
				// the same stopped-or-paused rule.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(trackIndex);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	private SharedPreferences getPrefs() {
		// This named preferences file holds the shuffle and repeat modes. getPreferences, used for
		// the list position, is a separate file.
		return getSharedPreferences("nl.talvetec.apps.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// With prefs present, the default name keeps the result non-null, though valueOf
			// throws on an unknown stored name. The fallbacks below apply only when prefs is null.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service is bound and holds a playlist that isSamePlaylist as this one,
		// whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime grant exists for system settings, so the check passes.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		TelephonyManager telepManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
		// none.
		if (telepManager == null || telepManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private boolean isItemContentsAvailable(String fileName) {
		// True only when the cache service is bound and the file at its cache path for this URI
		// exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Points the audio service at the given playlist, keeping the service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist wasPlaylist = audioService.getPlaylist();
			if (wasPlaylist != null) {
				Playlist.prepareComparison();
				// Compares with the playlist field, which the shown callers have already set to
				// newPlaylist. If the service's playlist matches it, no index is copied over.
				if (!wasPlaylist.matches(playlist)) {
					// A service playlist that is a different playlist is left untouched, and the
					// method returns without calling setPlaylist.
					if (!wasPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int wasTrackIndex = wasPlaylist.getCurrentIndex();
					// If the old index still holds the service's item, it is reused; for example,
					// index 2 stays index 2. Otherwise the item is searched in the new list, first
					// by item and then by URI; if both miss, the new playlist keeps its own index.
					if (wasTrackIndex == -1 || !AudioItem.areSame(wasPlaylist.getItem(wasTrackIndex), audioService.getCurrentItem())) {
						AudioItem wasAudioItem = audioService.getCurrentItem();
						if (wasAudioItem != null) {
							wasTrackIndex = newPlaylist.indexOf(wasAudioItem);
							if (wasTrackIndex == -1) {
								// Try matching on file name instead
								wasTrackIndex = newPlaylist.indexOfUri(wasAudioItem.uri);
							}
						}
						else {
							wasTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(wasTrackIndex)) {
						newPlaylist.setCurrentIndex(wasTrackIndex);
					}
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Rebuilds the seek bar, times, title and play/pause buttons from the service. With no
	 * service, or a service holding another playlist, it shows the idle no-track state instead.
	 */
	void refreshPlaybackUi() {

		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// Set the seek bar range to the track duration
					int duration = audioService.getDuration();
					// The duration becomes the seek bar's range, so the positions from broadcasts
					// and from progressUpdater fit directly.
					seekBar.setMax(duration);

					// Set the track title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is replaced from the service unless the title view is cached
						// and a status message other than the no-track text is showing.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the time and total displays to the current position of the track
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					// Start the progress updater if currently playing
					if (audioService.isPlaying()) {
						// Starts the one-second updater, which reposts itself while the service
						// keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags move playback, and only while this playlist is the service's;
				// the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormat.format(progress));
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

				if (audioService.isPlaying()) {
					updatePlayPauseButtons(true);
				}
				else {
					updatePlayPauseButtons(false);
				}
			}
			else {
				// The bar is disabled so it cannot be dragged while another playlist plays or
				// nothing is loaded.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// Show only the play button while nothing of this playlist is loaded
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// This should update the active track rows
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing request shows the pause button only while this playlist is the service's.
		// Otherwise the play button shows, even if something else is playing.
		if (isPlaying) {
			isPlaying = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText always mirrors the text shown, including before the view is found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, reshuffling each in SHUFFLE
	 * mode. It then updates the icon and stores the mode name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String hint) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		// Apply the mode to the playlist used by the audio service too
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only if its order differs from the freshly
			// shuffled local list, so a list that shares that order is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode reads the new mode right
				// away.
				editor.commit();
			}
		}

		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	/**
	 * The service receives the mode first, then the local playlist. The icon and the REPEAT_MODE
	 * preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String hint) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		// Set the current mode indicator icon
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;
			// SEQUENTIAL resets the icon and tints it with the secondary color. SHUFFLE keeps the
			// icon and tints it with the accent color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		// Set the current mode indicator icon
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int resId;
			int color = secondaryColor;
			// OFF keeps the secondary tint. ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS
			// and ONE_TRACK use the accent color.
			switch (repeatMode) {
			case OFF:
			default:
				resId = R.drawable.ic_repeat_black_24dp;
				break;
			case ALL_TRACKS:
				color = accentColor;
				resId = R.drawable.ic_repeat_black_24dp;
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				color = accentColor;
				resId = R.drawable.ic_repeat_one_black_24dp;
				break;
			}
			repeatImage.setImageDrawable(getResources().getDrawable(resId));
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a quick second tap replaces the text instead of
			// queueing another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when no row is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// Save the current list index and player state
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current track are stored next to the scroll
						// position when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Acts only when the time view is cached, and forces the time visible so stopping
		// mid-blink does not leave it hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the flag defers the animation to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu is not ready yet, start when it is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Marks the index, looks the item up through the adapter, hands the playlist to the service
	 * and sends the play action. If the item or the service is missing, only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Mark the item before starting the audio
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track from the list adapter
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected refreshes the UI instead.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Clears the pending lookup, then posts the dialog switch to the handler, so it runs on the
	 * thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress indicator and show the track info
					removeDialog(DIALOG_GETTING_TRACKINFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Empty metadata is recognised by identity with StreamMetadata.empty(). For example, item
		// title "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Set the artist, album, year and description
		trackInfoArtist = "";
		// Streams carry no artist, album or year here, so the dialog hides those sections. The
		// description comes from the playlist item.
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	int themeColor = -1;

	/**
	 * Posted on the seek bar's queue. It moves the bar and the time label each second and stops
	 * reposting once the service stops playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormat.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setTimeCurrent("0:00");
				}
				// Update again in one second if still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			// blinkOn holds the visibility for the next run. Each run applies it and flips it, so
			// the time shows and hides on alternate runs.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * This activity's playlist. It is replaced by loaded or expanded playlists, and by the
	 * service's instance when the service already holds a non-empty copy of the same playlist.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when an expansion starts before the menu exists, so onCreateOptionsMenu starts the
	 * animation later.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is set by the connection callback. bindingStarted is set as soon as a bind is
	 * requested; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * 1 is ringtone, 2 notification, 3 alarm and -1 none. It is kept with pendingTrackIndex across
	 * the settings and permission round trips.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean autoPlayOnLoad;
	/**
	 * A track index of 0 or more is played once the playlist and the service are both available,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private CacheSyncTask cacheTask;
	private PendingWork pendingTask;
	private boolean retaining;

	private boolean blinkOn = false;
	private int displayRotation = -1;
	private View trackInfoView;
	private MenuItem refreshItem;

	/**
	 * Contents of the track info dialog. They are filled by the lookup callbacks and setTrackInfo,
	 * and saved in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only between the menu choice and the
	 * lookup's result or cancel.
	 */
	AudioItem pendingItem;
	BaseInfoTask infoTask;
	/**
	 * Compared by isNewHtml to skip a stream page lookup, and saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	private int controlsColor;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Receives audio service events that notify of status
	 * changes to the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private static AdHelper adHelper = new AdHelper();
	private Toast toast = null;
	/**
	 * Created with the activity, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Makes a service connection to the audio service and saves the service to a field.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			// The service runs in the same process, so the binder holds the running service instance.
			ServiceBinder binder = (ServiceBinder) iservice;
			// The activity then marks itself bound and redraws from the service's state.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// If the service already holds a non-empty copy of this playlist, the activity adopts
			// the service's instance, so both share the current index and state. An empty or
			// missing service playlist is replaced by this one.
			if (playlist != null && audioService != null) {
				Playlist wasPlaylist = audioService.getPlaylist();
				if (wasPlaylist != null && wasPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(wasPlaylist)) {
						playlist = wasPlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(wasPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}

				// Start playing if an autoplay track has been specified
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
			updateModeIcons();
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Makes a service connection to the audio cache service and saves the service to a field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder) iservice;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;

			// Set the file names for the cache status backing stores
			cacheService.changeCurrentFile("audio_cache.dat");
			// The cache file for this screen is merged into the current one. The sync then runs
			// once the audio service is also bound.
			cacheService.loadAndMerge("Audio439964_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The pending work reference is dropped together with the connection.
			pendingTask = null;
		}
	};
	private boolean cacheBound;
}
