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

public class Audio439965 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemSelectListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; other methods
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved as "StatusText".
     */
    private String statusText;
    /**
     * Background color of the music_controls layout; applyColors changes it only when it receives
     * a value other than -1.
     */
    private int controlsColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The bound service object, taken from the binder in onServiceConnected and cleared in
     * onDestroy; almost every playback call checks it for null first, so controls do nothing until
     * the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a running cache reconciliation does not touch the views
     * after the activity stops.
     */
    private Audio439965.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState captures
     * it and onPrepareDialog restores it, and every freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled before showDialog(2) and read by onPrepareDialog; a null
     * or empty value hides the matching heading, rule line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is shown; saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was under way, and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    BaseInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml returns false for that
     * uri, so asking again shows empty stream info at once instead of starting another fetch. It
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves it through ThemeHelper; the share fallback text uses it to look
     * up a display name.
     */
    int themeColor;
    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; both places clear it
     * once it is used.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only when needRefreshAction keeps it in the menu; null otherwise,
     * which makes showRefreshSpinner defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; it is also saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; the dialog's dismiss and cancel
     * listeners clear it, and it survives recreation through the saved bundle.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; once the service adopts it, it may be the very same object
     * the service plays.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingWork pendingWork;
    /**
     * Kind of ringtone request waiting for a permission answer, or -1 for none; 1, 2 and 3 stand
     * for ringtone, notification and alarm and map to ringtone types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting for a permission answer, or -1; it must survive the trip
     * through the permission dialogs and the settings screen.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;
    /**
     * Single toast reused by showToast so quick successive messages replace each other rather than
     * queue.
     */
    private Toast toast;
    /**
     * Tint for the active controls; the constructor's value is replaced by applyThemeColor, which
     * onCreate calls.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound follows the connection callbacks; bindRequested marks a bind already in
     * progress so onStart does not bind twice before the connection arrives; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean bindRequested;
    /**
     * Feature switches that decide which context menu entries and whether the share action appear.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Views looked up lazily; onStop clears seekBar and trackTitleView so the next use looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick and chooses whether the current time view is visible or
     * invisible on that tick.
     */
    private boolean trackInfoBlinking;
    /**
     * Created on the thread that constructs the activity; dialog and toast work from the info
     * tasks is posted through it.
     */
    private final Handler handler;
    private static boolean sFirstRun = true;
    /**
     * Static, so one ad helper is shared by every instance of this activity.
     */
    private static AdHelper adHelper = new AdHelper();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; onServiceConnected or
     * refreshList consumes it once.
     */
    private int autoPlayTrack;
    /**
     * Toggles the current time view on and off while playback is not steady; the repeat timing
     * lives in BlinkRunnable.
     */
    private BlinkRunnable blinker;

    /**
     * Sets the defaults and builds the anonymous callbacks here because they capture this instance
     * and its fields.
     */
    public Audio439965() {
        themeColor = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        cacheServiceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        trackInfoBlinking = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        blinker = new BlinkRunnable(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int visibility;
                    // When the flag is true the view becomes VISIBLE (0), otherwise INVISIBLE (4),
                    // which keeps its layout space so the controls row does not shift while
                    // blinking.
                    if (trackInfoBlinking)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    trackInfoBlinking = !trackInfoBlinking;
                }
            }
        });
        // Runs once the bind started in onStart or playTrack completes, and reconciles the
        // activity's playlist with whatever the service already holds.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname,
                    IBinder ibinder) {
                // The binder is expected to be a ServiceBinder whose serviceRef points at the
                // AudioService; any other binder type would throw ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef
                        .get();
                serviceBound = true;
                // The UI is refreshed first so the controls reflect the service before the
                // playlist handoff below.
                updatePlayerUi();
                // A paused service gets a blinking time display.
                if ((audioService != null) && (isPlayingThisPlaylist()))
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without tracks receives this playlist without starting playback; a
                    // service holding an equivalent playlist is kept, and the activity adopts the
                    // service's instance so list and service share one current index and playback
                    // state. In any other case the service keeps playing its own playlist
                    // untouched.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit autoplay request wins over a pending refresh; whichever fires,
                    // refreshPending is cleared so refreshList does not start a second track.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // The indicators are redrawn from the stored preferences, which is also where
                // getShuffleMode and getRepeatMode look first.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }
        };
        // Connection for the cache service; on connect it switches to the shared cache file and
        // then merges this activity's own cache file into it, in that order.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname,
                    IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef
                        .get();
                cacheServiceBound = true;
                audioCacheService.changeCurrentFile("audio_cache.dat");
                audioCacheService
                        .loadAndMerge("Audio439965_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                // Work queued for the cache service is dropped once the service goes away.
                pendingWork = null;
            }
        };
        // Polls the service once per second while it plays; it re-posts itself only while
        // isPlaying is true, so the loop stops on its own when playback stops or pauses.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if ((audioService == null) || (seekBar == null))
                    return;
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the time text then reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Builds the share text for a track, wrapped in the listening_to string. With a title it
     * appends whatever of artist, album and year exist: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)"; only an album gives "Song (B)". An item flagged by isUrl also
     * gets a space and its uri appended. Without a title the uri alone is used, and an item with
     * neither, or a null item, gives an empty text.
     */
    private String describeItem(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            if ((audioitem.title == null) || (audioitem.title.length() <= 0)) {
                if ((audioitem.uri != null) && (audioitem.uri.length() > 0))
                    text = audioitem.uri;
            } else {
                String title = audioitem.title;
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String label;
                if ((artist != null) && (artist.length() > 0))
                    hasArtist = true;
                else
                    hasArtist = false;
                if ((album != null) && (album.length() > 0))
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if ((year != null) && (year.length() > 0))
                    hasYear = true;
                else
                    hasYear = false;
                label = title;
                // The parentheses are added only when at least one of the three extra fields is
                // present, so a bare title stays "Song".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    label = title + " (";
                    if (hasArtist) {
                        String withArtist = label + artist;
                        if (hasAlbum)
                            withArtist = withArtist + ", " + album;
                        if (hasYear)
                            label = withArtist + ", " + year;
                        else
                            label = withArtist;
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasYear)
                        label += year;
                    label = label + ")";
                }
                text = label;
                // Only URL items get their address appended, so assets and local files never
                // expose their paths in the shared text.
                if (audioitem.isWebLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text = text + audioitem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * age in milliseconds; callers pass 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "nl.talvetec.apps.Audio439965.PlaylistManager.action.LOAD", null,
                this, Audio439965_PlaylistManager.class);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME",
                "Audio439965_playlist.json");
        intent.putExtra(
                "nl.talvetec.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows a confirmation dialog with the message; the listeners passed in receive DialogInterface
     * button ids, which callers test as -1 for positive and -2 for negative, and the cancel
     * listener covers back or outside dismissal.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener)
                .setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Fills the track info fields for a live stream and opens dialog 2. Clearing trackInfoTask and
     * trackInfoItem first marks the fetch as finished, so a later save or cancel does not think it
     * still runs. The UI work is posted through handler so it runs on the handler's thread rather
     * than inside the calling task's callback.
     */
    void showTrackInfo(final AudioItem audioItem,
            final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // An identity check: StreamMetadata.empty() is what failed fetches pass, and
                    // it is treated like no metadata.
                    if ((metadata != null)
                            && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current title, it goes under the track title
                        // after a blank line; item "Radio" with stream title "Now" gives "Radio",
                        // two line separators, then "Now".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : audioItem.title;
                        // The stream block lists the online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // each from a formatted string resource.
                        shoutcast = new StringBuilder()
                                .append(getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(lineSeparator)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(lineSeparator)
                                .append(getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams supply no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog(3) ran first, so the progress dialog is gone before the info
                    // dialog replaces it.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor, SHUFFLE keeps the current drawable and
     * tints it activeColor, and any other mode falls back to the inactive look.
     */
    void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to the preferences, then shows the hint as a toast when it is non-empty; menu callers pass null
     * for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String hint) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service playlist is reshuffled only when it does not hold the same tracks as the
        // local one; when both share the tracks, the local shuffle above already gave the order,
        // and shuffling again would put the list and the player out of step.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" with commit(), which writes synchronously, so an
                // immediate getShuffleMode read sees the new value.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if ((hint != null) && (hint.length() > 0))
            showToast(hint);
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, ALL_TRACKS the plain icon in activeColor; any other value falls back to the
     * inactive look.
     */
    void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The colorPrimary filter set here is replaced by the shared SRC_IN call below, so
                // the icon ends up tinted activeColor like the ONE_TRACK case.
                imageview.setColorFilter(
                        ThemeUtils.getAttrColor(this,
                                R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator,
     * persists it under "REPEAT_MODE" and toasts the hint when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String hint) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if ((hint != null) && (hint.length() > 0))
            showToast(hint);
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * otherwise play shows. Exactly one of the two is ever visible, the other set to GONE (8).
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing)
            showPause = isPlayingThisPlaylist();
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            int visibility;
            if (showPause)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            int visibility;
            if (showPause)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * True for a non-null uri other than the last one that failed, so a stream that just failed is
     * not fetched again; a null uri gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service maps it to; with no cache service it is false even if the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Second step of the ringtone flow, after write-settings access is granted. The request is
     * remembered first so any answer path can find it. If storage permission is missing (0 is
     * PERMISSION_GRANTED), either a rationale dialog leads to the system request or the system
     * request is made directly, using the request type as the request code; the answer comes back
     * in onRequestPermissionsResult. If the permission is already held, the ringtone is set right
     * away.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks first; only the positive button (-1) goes on to the system
            // request, while negative, other buttons or cancelling forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialoginterface, int which) {
                                switch (which) {
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio439965.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                    break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialoginterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            return;
        }
        // Request type to ringtone type: 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives 4
        // (alarm), the values getRingtoneTypeName accepts.
        switch (requestType) {
        case 1:
            setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared after acting so a later permission answer cannot repeat the request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null text shows nothing; otherwise the one reused toast gets the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared shuffle state is reset before the service playlist is compared or
                // replaced.
                Playlist.prepareComparison();
                // When the service already holds the activity's playlist, the current index is
                // left as it is; otherwise a service playlist that does not match the new one is
                // left alone and the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is searched in the new playlist by
                    // identity and then by uri. If the service plays item X at index 3 and X sits
                    // at index 5 in newPlaylist, newPlaylist's current index becomes 5. An index
                    // not found stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list draws the current track as
                // playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. The pending
     * request is stored, and the positive button opens the system screen that grants
     * write-settings access for this package with request code 50. onActivityResult picks up from
     * there and goes on to requestStoragePermission with the stored values.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface,
                            int which) {
                        switch (which) {
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:nl.talvetec.apps"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks up the total time view on first use and silently skips updating if the layout has
     * none.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * With -1 the active color comes from the toolbar theme attribute, and if that attribute is
     * missing activeColor keeps its old value. The inactive color starts equal to the active color
     * and is then derived from the toolbar style when there is one. Playback buttons and time
     * texts get activeColor; shuffle and repeat get inactiveColor until their update methods tint
     * them again for the current mode.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, resId);
                activeColor = ThemeUtils.getContrastColor(primaryColor);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, resId);
            inactiveColor = ThemeUtils.getSecondaryColor(primaryColor, activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Last step of the ringtone flow, with ringtoneType 1, 2 or 4. It needs mounted
     * external storage, a playlist, a valid index, and an item that is not a live stream; ringtone
     * type 1 is also refused on a device without telephony. Each failure shows a long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through its RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService is false on a device with no phone radio, which cannot use a
                    // ringtone.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("nl.talvetec.apps.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("nl.talvetec.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the current time view on first use; the blinker reads the same field.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * True only when a service is bound and its playlist matches the activity's; the broadcast
     * receiver, seek handling and button visibility all depend on it so another playlist's
     * playback never drives these controls.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null)
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        return false;
    }

    /**
     * Request codes 1 to 3 are the ones requestStoragePermission uses; results[0] of 0 means
     * granted, and the stored track index is used because the callback carries no index. The
     * pending request is cleared in every case, including a denial or another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * statusText is updated even when the view is missing, so later no_track checks still see the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Plays a track: sets it as current locally, reads the item through the adapter so the index
     * is a list position, hands the whole playlist to the service without autostart, then sends the play
     * action with TRACK_INDEX through startService. Does nothing unless both the adapter item and
     * the service exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // The same play intent is used to bind when no connection exists yet; bindRequested
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display string; any other value throws
     * IllegalArgumentException, so type 3 gives "Invalid type: 3". Callers pass already mapped
     * types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case RingtoneManager.TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;
        }
        return getString(labelResId);
    }

    private static String getEventName() {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes the playlist manager rebuild the playlist from the resource arrays. A playlist with
     * this name, the stored modes and the class name as id is published as the manager's current
     * playlist before the EXPAND intent is sent, and the intent asks for the result to be saved to
     * the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("nl.talvetec.apps.Audio439965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio439965_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio439965/playlist_865144_266178_439965";
        playlistbuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio439965_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio439965_track_files);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio439965_track_titles);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio439965_track_descriptions);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio439965_track_types);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", "Audio439965_playlist.json");
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist
     * afterwards, restores the scroll position saved as "listIndex", and may start playback.
     * Without a recycler view it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio439965));
        else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Since && binds tighter than ||, playback starts when the service is preparing, or when
        // it is paused on a different playlist; a service paused on this playlist is left alone.
        // Example: paused on another playlist with autoPlayTrack 2 starts track 2. autoPlayTrack
        // is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, playback starts only when a refresh asked for it,
                // and in that case it starts at track 0.
                if (!refreshPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings; the list position lives in the
     * activity-private getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("nl.talvetec.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored "REPEAT_MODE" wins, with OFF as default; an unknown stored name makes valueOf
     * throw IllegalArgumentException. The playlist, then the service, then OFF are consulted only
     * when the preferences are unavailable.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same lookup order as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, so
     * refreshList can scroll back there; the playback state name and current index are added only
     * when a playlist exists. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition != -1)
                listIndex = visiblePosition;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    // True when the device has telephony (or its type can't be determined).
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonymanager != null) {
            // PHONE_TYPE_NONE means no telephony radio.
            if(telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * With the refresh item present, it is passed to the support helper now and nothing is
     * deferred; without it, refreshSpinning records the request so onCreateOptionsMenu can replay
     * it once the menu exists.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Also clears the deferred flag so a later menu creation does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call because onStop clears it.
     */
    void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    String time;
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached yet or the
                    // title still shows nothing or no_track, so a now-playing text from a
                    // broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1)
                        total = TimeFormat.format(duration);
                    else
                        total = "0:00";
                    setTimeTotal(total);
                    // The per-second position updates start only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekbar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // When the service is absent or on another playlist the controls are reset, the title
            // shows no_track, the time view stops blinking, and the rows are redrawn so no row
            // appears as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Publishes the playlist to the manager through setCurrentPlaylist before sending SAVE, so it
     * is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("nl.talvetec.apps.Audio439965.PlaylistManager.action.SAVE", null, this, Audio439965_PlaylistManager.class);
        intent.putExtra("nl.talvetec.apps.PlaylistManager.extra.FILENAME", "Audio439965_playlist.json");
        Audio439965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible; both the blinker and the time view must exist.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The navigation bar color colors the controls bar background and is skipped when -1; the
     * toolbar color goes to applyThemeColor, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int navBarColor, int toolBarColor) {
        if (navBarColor != -1) {
            controlsColor = navBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(toolBarColor);
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with telephony), 2
     * notification sound, 3 alarm sound and 4 share, each subject to its switch; an invalid index
     * gives no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextmenu.setHeaderTitle(audioItem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addRowActions(contextmenu, position, audioItem);
            }
        }
    }

    /**
     * Adds the row actions of groups 11 to 19, each only where onContextItemSelected acts on it.
     */
    private void addRowActions(ContextMenu contextmenu, int position, AudioItem audioItem) {
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
            contextmenu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            contextmenu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && !audioService.isStopped()) {
            contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (audioService != null && (current && audioService.isPrepared()
                || audioCacheService != null && audioCacheService.containsItem(audioItem.uri))) {
            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
            CacheItem.CacheState state = audioCacheService != null
                    ? audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
            if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                contextmenu.add(19, position, 0, R.string.audio_context_menu_erase);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextmenu.add(11, position, 0, R.string.audio_context_menu_download_play);
                contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Starts the cache sync once both the audio service and the cache service are connected, and
     * again when the playlist or the cache file arrives; a sync still running gives way to it.
     */
    private void startCacheSync() {
        if (audioService != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(false);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio439965_activity_title);
    }

    /**
     * Negative positions are ignored; any other selection plays that row.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Audio439965.getEventName();
        getString(R.string.Audio439965_activity_title);
    }

    @Override
    protected final boolean loadAds() {
        return adHelper.loadAds(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access was granted and a
     * request is still pending, the flow goes on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current track (0 without a playlist),
     * and pause and stop forward to the service; all three need a bound service. Previous and next
     * go to the service only when it plays this playlist, otherwise they just move the local
     * current index and redraw the rows without playing. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio439965.getEventName();
                getString(R.string.Audio439965_activity_title);
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles both the menu built in createContextMenu and the cache and playback groups 11 to 19;
     * the item id is always the track index, and -1 passes the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Track info: the item is remembered and progress dialog 3 shown; onPrepareDialog for
        // dialog 3 starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Ringtone groups 1 to 3 go through write-settings access first and storage permission
        // second, each carrying the group as request type.
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            return true;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            return true;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            return true;
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String desc = describeItem(audioItem);
                        // An empty description falls back to a listening_to text with the app's
                        // display name.
                        String text = desc.length() == 0
                                ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor))
                                : desc;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
        // Download-then-play: builds a play intent carrying the track index, playlist id, manager
        // prefix, title and a pending intent that reloads the playlist, wraps it in a
        // PendingIntent and lets the cache service fire it after the download. Each PendingIntent
        // gets its own RequestCodeGenerator code, because PendingIntents that differ only in
        // extras would otherwise be the same one.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("nl.talvetec.apps.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("nl.talvetec.apps.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio439965_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("nl.talvetec.apps.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio439965_PlaylistManager.createLoadIntent(this,
                            "Audio439965_playlist.json");
                    playIntent.putExtra("nl.talvetec.apps.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service takes the download directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY set carries the PendingIntent to the service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("nl.talvetec.apps.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("nl.talvetec.apps.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    Audio439965.getEventName();
                    getString(R.string.Audio439965_activity_title);
                    return true;
                }
            }
            return true;
        // Download only, with no autoplay; live streams and unplayable items are skipped.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("nl.talvetec.apps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("nl.talvetec.apps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(itemId);
            Audio439965.getEventName();
            getString(R.string.Audio439965_activity_title);
            return true;
        // Pause and stop act only when this playlist is the service's and the chosen track is its
        // current one; autostart is turned off first.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        // Restarting the current track seeks to 0 and resets its cached progress; for any other
        // track only the cached progress is reset, which needs the cache service. The rows are
        // redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached copy directly through a bound cache service, or through a DELETE
        // intent otherwise.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("nl.talvetec.apps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("nl.talvetec.apps.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler view gets its layout manager before refreshList may run. Saved state is restored,
     * and the playlist is either loaded by the manager or built from resources unless the manager
     * is already busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio439965_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;
        if (bundle != null) {
            // Track info counts as pending when the dialog was open or a fetch was running, since
            // "GettingTrackInfo" is saved only while trackInfoItem is set.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist, and on a fresh start only the expandable flags are
        // computed.
        if (!Audio439965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio439965_track_types, R.array.Audio439965_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the JSON file with a 24 hour age limit
                // (86400000 ms), or with 0 when track info was showing or pending.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built right here from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = "Audio439965/playlist_865144_266178_439965";
                Playlist.PlaylistBuilder tracksBuilder = playlistbuilder.fromResources(this,
                        R.array.Audio439965_track_files, R.array.Audio439965_track_titles,
                        R.array.Audio439965_track_descriptions, R.array.Audio439965_track_types);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio439965_track_types, R.array.Audio439965_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio439965_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children; closing it either way clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed rather than only hidden, so the next
                            // showDialog(3) builds it anew and onPrepareDialog starts a fresh
                            // fetch.
                            Audio439965.this.removeDialog(3);
                        }
                    }

                });
                return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so share stays on the action bar.
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateMenu(menuinflater, menu);
    }

    /**
     * Cancels a running info task so its callback does not show dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshList can scroll back after the
            // new playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                Audio439965.getEventName();
                getString(R.string.Audio439965_activity_title);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Shares the service's current title and, for URL items, its address; without a
            // service track it describes the local current item, and with nothing at all a
            // listening_to text with the app's display name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries set handled to false, so after the mode change the item also
            // goes to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves the list position and current track whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it fills the sections from the trackInfo*
     * fields; for dialog 3 it starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together or hidden together with
                // GONE (8).
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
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
                } else {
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
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // has content to scroll; this brings back the offset saved across
                            // rotation.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView
                                            .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Live streams go through CacheTrackInfoTask unless this uri failed last time, in
            // which case empty info is shown at once.
            final AudioItem audioitem = trackInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isStream()) {
                    if (isNewHtml(audioitem.uri)) {
                        trackInfoItem = audioitem;

                        CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(
                            new Audio439965StreamInfoListener(this, audioitem)
                        );
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[] { audioitem.uri });
                        return;
                    }
                    showTrackInfo(audioitem, StreamMetadata.empty());
                    return;
                }
                // Files and assets are read by tasks handing back the title, album, artist and
                // year; the callback builds the dialog on the handler thread.
                this.trackInfoItem = audioitem;

                MediaInfoTask.Listener baseInfoCallback =
                        new MediaInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final String foundTitle, final String foundAlbum,
                        final String foundArtist, final String foundYear) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // Metadata wins over the playlist title only when it is
                                    // non-empty; a missing artist, album or year becomes "" so its
                                    // section is hidden.
                                    trackInfoTitle = (foundTitle != null && foundTitle.length() > 0)
                                            ? foundTitle : audioitem.title;
                                    trackInfoArtist = foundArtist != null ? foundArtist : "";
                                    trackInfoAlbum = foundAlbum != null ? foundAlbum : "";
                                    trackInfoYear = foundYear != null ? foundYear : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask =
                                new AssetInfoTask(baseInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist.folder;
                        // Asset paths are prefixed with the playlist folder when there is one:
                        // folder "music" and uri "a.mp3" give "music/a.mp3", an empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(
                                new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                                });
                        return;
                    }
                    catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio439965TrackInfoFailed(this));
                        }
                        return;
                    }
                }
                MediaInfoTask fileInfoTask = new MediaInfoTask(baseInfoCallback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { audioitem.uri });
                return;
            }
            // Without a remembered item there is nothing to fetch, so the progress dialog is
            // removed with an error toast.
            if (handler != null) {
                handler.post(new Audio439965TrackInfoFailed(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int shuffleItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                else
                    shuffleItemId = R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, and a SAVED status reloads
     * the file if it is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus playliststatus = Audio439965_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the scroll offset is refreshed from the live scroll view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is read before binding so the service connection works with current
        // preferences.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and PLAYER_TYPE 0; bindRequested blocks a second bind until
        // onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "nl.talvetec.apps.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("nl.talvetec.apps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them; the null checks keep a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("nl.talvetec.apps.broadcast.STATE_CHANGED");
            intentfilter.addAction("nl.talvetec.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("nl.talvetec.apps.broadcast.POSITION_CHANGED");
            intentfilter.addAction("nl.talvetec.apps.broadcast.TRACK_CHANGED");
            intentfilter.addAction("nl.talvetec.apps.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("nl.talvetec.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("nl.talvetec.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("nl.talvetec.apps.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Refreshes the controls at once, even before the service connection arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters every receiver, drops cached views that onStart
     * and updatePlayerUi look up again, and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio439965_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        seekBar = null;
        trackTitleView = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Built in the constructor because the anonymous classes refer to the activity's fields.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"nl.talvetec.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "nl.talvetec.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results: loaded or expanded playlists replace the local one, a missing
     * saved playlist triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            boolean assignToService = true;
            if ("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist is given to the service only when the service is bound and
                // either has no playlist or plays one matching the current local playlist, so
                // loading never replaces what a different playlist is playing.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    assignToService = false;
                }
                // The stored modes are read before the swap and override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio439965_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the playlist is saved back through the manager.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    startCacheSync();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio439965_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    startCacheSync();
                }
                hideRefreshSpinner();
                return;
            }
            // For ERROR broadcasts the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING
            // changes the UI by stopping the spinner, and an unknown status name makes valueOf
            // throw.
            if (!"nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "nl.talvetec.apps.Audio439965.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("nl.talvetec.apps.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                switch (playliststatus) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                    hideRefreshSpinner();
                    return;
                default:
                    return;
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

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("nl.talvetec.apps.broadcast.STATE_CHANGED".equals(action)) {
                String stringPlaybackState = intent.getStringExtra("nl.talvetec.apps.extra.STATE");
                // Preparing shows the new title, the pause button and a still zero time; Stopped
                // resets to zero, shows play and blanks the title unless it already reads
                // no_track; Playing does a full refresh; Paused shows play and blinks the time.
                // The rows are redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(stringPlaybackState)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        setTrackTitle("");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("nl.talvetec.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes with the broadcast, so the seek bar moves without asking
                    // the service.
                    int position = intent.getIntExtra("nl.talvetec.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                return;
            }
            if ("nl.talvetec.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("nl.talvetec.apps.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped and the
                // title shows something other than no_track, the title is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast with a message shows that message in the title.
            if (!"nl.talvetec.apps.broadcast.TRACK_CHANGED".equals(action) && "nl.talvetec.apps.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("nl.talvetec.apps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the playlist and with what the service is
     * playing, in the background. It reads the activity's fields directly through activity, checks
     * cancellation on each loop step, and reports whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio439965 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePrefs.keepFiles();
                boolean resumeQueued = CachePrefs.resumeQueued();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentItem is only ever used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked complete keeps its flag only when keepFiles
                                // is set and its file exists; a DOWNLOADED but incomplete record
                                // becomes complete under the same condition, otherwise it returns
                                // to NONE.
                                if (cacheItem.complete) {
                                    if (!(keepFiles && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheItem.state;
                                // With resumeQueued set, queued downloads of playable non-live
                                // tracks are started again; a record left PLAYING or STREAMING for
                                // a track the service is not playing is set to STOPPED.
                                if (resumeQueued && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other state its record is left as it
                            // was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the completion checks run, with the same rules
                    // as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (keepFiles && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
