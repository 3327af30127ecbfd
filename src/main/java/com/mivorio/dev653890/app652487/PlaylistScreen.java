/*
 * Runs a playlist screen: the track list, transport controls and a track info dialog, with
 * playback done by a bound AudioService. onCreate either builds the Playlist straight from
 * resource arrays, or asks the screen's manager service to load or expand it; the manager's answer
 * arrives through PlaylistManagerReceiver and goes to refreshList and PlaylistAdapter. onStart
 * binds the service and registers both receivers; onStop saves, unbinds and unregisters.
 * audioConnection and syncServicePlaylist make activity and service share one list where they
 * match. Shuffle and repeat live in shared preferences and are pushed to both lists. Track info
 * runs from the context menu through progress dialog 3 and its lookup task to dialog 2.
 */
package com.mivorio.dev653890.app652487;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * What the playlist screens 178593, 178595 and 178598 share. A screen's playlist comes from its
 * resource arrays, through its own playlist manager when it can be expanded; playback runs in
 * AudioService. Each screen supplies its resources and its manager's calls, and keeps the track
 * info fields its lookup pieces write, which this class reaches through the hooks below.
 */
abstract class PlaylistScreen extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Prefix of the action, extra and broadcast names this class sends and filters on; each name
	 * is built by appending a suffix to it.
	 */
	private static final String APP = "com.mivorio.dev653890.app652487.";
	/**
	 * Key prefix for the extras sent to the playlist manager and for the STATUS extra read from
	 * its ERROR broadcast.
	 */
	private static final String EXTRA_PREFIX = APP + "PlaylistManager.extra.";
	private final String playlistId;
	private final String playlistFile;
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;
	private final int rowLayout;
	/**
	 * Taken in onCreate; onStart and onStop register and unregister both receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True when the resource arrays need the manager. It decides whether onStop saves and
	 * onRestart reloads, and it is kept in the bundle across recreation.
	 */
	private boolean playlistIsExpandable;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the menu keeps no refresh item or before onCreateOptionsMenu has run;
	 * startProgress and stopProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can apply
	 * it. It is also kept in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
	 * true.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of dialog 2's text, kept across recreation and restored after layout in
	 * onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * The item whose info dialog 3 is fetching. It is set before showDialog(3), cleared by
	 * endTrackLookup, and saved in the bundle while set.
	 */
	private AudioItem gettingTrackInfo;
	/**
	 * Held so endTrackLookup can cancel whichever lookup is running.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * Mirrors the title text last shown, including error and blank texts.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Created on first use by showToast and then reused.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * activeColor and inactiveColor start at the same fixed value until applyToolbarTheme replaces
	 * them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Null until the connection arrives, and again after onDestroy. Every use outside
	 * isPlayingPlaylist checks it or follows a check that does.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or a disconnect.
	 */
	private boolean audioBound = false;
	/**
	 * True from the moment bindService is called until onStop, so onStart and playTrack never bind
	 * twice.
	 */
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The visibility the next blink tick applies: the first tick hides the time, the next shows
	 * it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the main thread that owns the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time display between visible and invisible to signal a paused track.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			// currentTimeView stays null until setCurrentTime first looks it up; ticks before that
			// do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Moves the seek bar once a second; it reposts itself only while the service is playing.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public final void run() {
			if (audioService != null && seekBar != null) {
				// The service returns -1 when it has no position, and that shows as "0:00".
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				// When playback stops, the loop ends; refreshControls posts it again once the
				// service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * A row to play once, read from the launching intent; -1 means none. The first of refreshList
	 * or onServiceConnected that has both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The activity and the service end up sharing one Playlist instance, so shuffle, repeat and
	 * index changes made on either side are seen by both.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// The checks below allow audioService to be null after this cast.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
			audioBound = true;
			// Runs before the lists are shared below, so controls first reflect whatever the
			// service already had.
			refreshControls();
			// A track that is already paused when the connection arrives starts blinking here; the
			// Paused broadcast case only handles later changes.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes this activity's.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The activity adopts the service's instance and points the adapter at it, so
					// index changes the service makes show in the rows. If the service holds a
					// different, non-empty list, neither branch runs and the activity keeps its
					// own.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An AutoPlayTrack from the launching intent plays once.
				if (autoPlayTrack >= 0) {
					// Unlike refreshList, this plays whatever state the service is in.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
			}
			// The indicators are redrawn from preferences on every connection.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentname) {
			// audioService keeps its old reference. bindPending stays true, so onStart does not
			// bind again until onStop has unbound.
			audioBound = false;
		}
	};

	/**
	 * playlistId names the playlist ("Audio1785xx/playlist_..."), playlistFile is the JSON file its
	 * manager loads and saves; the resource ids are the screen's title, its four track arrays
	 * (files, titles, descriptions, types) and its row layout.
	 */
	PlaylistScreen(String playlistId, String playlistFile, int titleRes, int filesRes, int titlesRes,
			int descriptionsRes, int typesRes, int rowLayout) {
		this.playlistId = playlistId;
		this.playlistFile = playlistFile;
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayout = rowLayout;
	}

	// The screen's playlist manager, through its own statics.

	abstract Intent createLoadIntent(String fileName);

	/**
	 * The manager's action and broadcast prefix.
	 */
	abstract String managerPrefix();

	/**
	 * The manager service class that the expand and save intents start.
	 */
	abstract Class<?> managerClass();

	/**
	 * Read by onRestart to choose between expanding again and reloading.
	 */
	abstract PlaylistStatus managerStatus();

	/**
	 * The list the manager holds when it broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	abstract Playlist getManagerPlaylist();

	/**
	 * Filled by savePlaylist and expandPlaylist before they start the manager.
	 */
	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * True while the manager is busy in the way that makes onCreate wait for its broadcast.
	 */
	abstract boolean managerDelivers();

	/**
	 * True while the manager is busy in the way that makes onCreate show the refresh progress.
	 */
	abstract boolean managerRefreshes();

	/**
	 * True while the manager is busy in the way that stops onStop from saving.
	 */
	abstract boolean managerSaves();

	// The track info fields, kept by each screen under the names its lookup pieces write.

	/**
	 * The info dialog's six texts as held: title, artist, album, year, Shoutcast status and
	 * description.
	 */
	abstract String[] getTrackInfoTexts();

	/**
	 * Arguments in the same order as getTrackInfoTexts; onCreate's restore and onSaveInstanceState
	 * use that order.
	 */
	abstract void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast, String description);

	/**
	 * Set by showLookupResult and cleared by dialog 2's OK and cancel. onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	abstract boolean isTrackInfoShowing();

	abstract void setTrackInfoShowing(boolean showing);

	/**
	 * The last live-stream URL whose lookup failed (codes -3 and -1); it is not looked up again.
	 */
	abstract String getLastFailedUrl();

	/**
	 * Restored from the bundle key "LastBad7Html" in onCreate.
	 */
	abstract void setLastFailedUrl(String url);

	// The screen's lookup pieces.

	abstract MetadataTask.ResultListener newLookupListener(AudioItem audioItem);

	abstract CompletionListener newTagsListener(AudioItem audioItem);

	/**
	 * Shows the item's own title and text when its tags cannot be read.
	 */
	abstract Runnable newNoTagsRunnable(AudioItem audioItem);

	/**
	 * Reports that there is no item to look up.
	 */
	abstract Runnable newNoItemRunnable();

	/**
	 * Runs when a live-stream result has filled the info fields, before dialog 2 shows.
	 */
	abstract void onTrackInfoFilled();

	/**
	 * The rows dialog 2 shows: the held texts, with track_has_no_title for an empty title.
	 */
	String[] trackInfoRows() {
		String[] rows = getTrackInfoTexts();
		// For example, a held title of "" or null shows as the track_has_no_title string.
		rows[0] = rows[0] != null && rows[0].length() > 0 ? rows[0] : getString(R.string.track_has_no_title);
		return rows;
	}

	/**
	 * Whether a playlist loaded by the manager is saved again at once.
	 */
	boolean savesLoadedPlaylist() {
		// False here; a subclass overrides it to have PLAYLIST_LOADED trigger savePlaylist.
		return false;
	}

	/**
	 * The manager reads the file named in createLoadIntent and is given the age limit.
	 * PlaylistManagerReceiver handles its answer: LOADED replaces the list, NOT_LOADED expands
	 * from the arrays.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = createLoadIntent(playlistFile);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. Artist, album and year are always blanked.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, LookupResult lookupResult) {
		// With an empty result, title stays the item's own title and shoutcast stays "", so dialog
		// 2 hides that section.
		String shoutcast = "";
		String title = audioItem.title;
		// Compared by reference: only the LookupResult.empty() instance means no data.
		if (lookupResult != null && lookupResult != LookupResult.empty()) {
			String lineBreak = System.getProperty("line.separator");
			if (lookupResult.getSongTitle().length() > 0) {
				// The song title follows a blank line: "Station" and "Song" give "Station", a line
				// break, another line break, and then "Song".
				title = audioItem.title + lineBreak + lineBreak + lookupResult.getSongTitle();
			}
			// A non-zero status reads online. The five lines are joined with the platform's line
			// separator.
			shoutcast = getString(lookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
					+ getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners) + lineBreak
					+ getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + lineBreak
					+ getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + lineBreak
					+ getString(R.string.metadata_bitrate, lookupResult.bitrate);
		}
		setTrackInfoTexts(title, "", "", "", shoutcast, audioItem.description);
	}

	/**
	 * Called through each screen's lookup listener. The dialog work is posted to the handler made
	 * with the activity, so it runs on that thread whichever thread calls this.
	 */
	void showLookupResult(final AudioItem audioItem, final LookupResult lookupResult) {
		// Runs on the calling thread before the post, so the task reference and gettingTrackInfo
		// are cleared at once.
		endTrackLookup();
		handler.post(new Runnable() {
			public final void run() {
				// removeDialog takes dialog 3 out of the activity's managed dialogs, so a
				// recreated activity does not show it again.
				removeDialog(3);
				setShoutcastTrackInfo(audioItem, lookupResult);
				onTrackInfoFilled();
				// The flag is set before showDialog(2), because onPrepareDialog fills the view
				// only while it is set.
				setTrackInfoShowing(true);
				showDialog(2);
			}
		});
	}

	/**
	 * Ends the running lookup, if any; the next info dialog needs a new one.
	 */
	void endTrackLookup() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// With gettingTrackInfo cleared, onSaveInstanceState stops saving it, so a recreated
		// screen does not restart a finished or cancelled lookup.
		gettingTrackInfo = null;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			// Shuffle-on keeps the drawable and only tints it active.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				imagebutton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, saves it and shows a
	 * toast if a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			// The activity's list takes the mode first; a shuffle reorders it here.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// A shared instance is already shuffled above; it is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// onClick and the menus read the mode from this preference, not from the list, so the
		// write must happen on every change.
		appPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageview = findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK
					? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(repeatMode == Playlist.RepeatMode.ONE_TRACK || repeatMode == Playlist.RepeatMode.ALL_TRACKS
					? activeColor : inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			// The service takes the mode through its setter; the activity's list field is set
			// directly.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		appPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toastMessage);
	}

	/**
	 * The play state only counts when the service is playing this activity's playlist.
	 */
	private void updatePlayPause(boolean playing) {
		// For example, when the service is playing another screen's list, playing=true still shows
		// the Play button here.
		playing = playing && isPlayingPlaylist();
		// Both buttons are looked up once and cached; onStop does not clear them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri counts as not differing, so it is never looked up.
	 */
	private boolean differsFromLastFailedUrl(String uri) {
		// For example, with a last failed URL "u", uri "u" gives false, and onPrepareDialog shows
		// the empty result without a lookup.
		return uri != null && !uri.equals(getLastFailedUrl());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 * A service playing some other playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens. When the service has no list, the new
		// list is handed over without index or state changes.
		if (audioService != null && newPlaylist != null) {
			Playlist loadedPlaylist = audioService.getPlaylist();
			if (loadedPlaylist != null) {
				Playlist.beginUpdate();
				// When the service's list matches the activity's previous one, no index search is
				// done; only the player state is copied below.
				if (!loadedPlaylist.matches(playlist)) {
					if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// A stale index is replaced by the current item's place in the new list,
					// found as an item first and then by its uri.
					int itemIndex = loadedPlaylist.getCurrentIndex();
					AudioItem itemToFind = audioService.getCurrentItem();
					// Example: the service's index 3 no longer holds its current item. The new
					// list is searched by item, then by uri. If neither finds it, the guard below
					// leaves the new list's own index.
					if (itemIndex == -1 || !AudioItem.areSame(loadedPlaylist.itemAt(itemIndex), itemToFind)) {
						itemIndex = -1;
						if (itemToFind != null) {
							itemIndex = newPlaylist.indexOf(itemToFind);
							if (itemIndex == -1) {
								itemIndex = newPlaylist.indexOfUri(itemToFind.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(itemIndex)) {
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// The state is copied into the list because PlaylistAdapter reads it from there to
				// style the current row.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the shown text.
	 */
	private void showToast(String message) {
		// A null or empty message shows nothing, which is why the options-menu mode changes, which
		// pass null, change modes silently.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means no toolbar text colour was supplied, so the active colour comes from the toolbar
	 * theme.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		// attrId is 0 when the theme lacks toolbar_theme; then neither theme colour is read.
		int attrId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextColor != -1) {
			// A real swatch colour from onToolbarSwatchReady wins over the theme's text colour.
			activeColor = toolbarTextColor;
		} else if (attrId != 0) {
			activeColor = ThemeHelper.getTextColor(ThemeHelper.themedContext(this, attrId));
		}
		// Without the theme attribute, inactive equals active, so on and off indicators look
		// alike.
		inactiveColor = activeColor;
		if (attrId != 0) {
			inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.themedContext(this, attrId), activeColor);
		}
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			ImageView imageview = findViewById(id);
			if (imageview != null) {
				imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
			TextView text = findViewById(id);
			if (text != null) {
				text.setTextColor(activeColor);
			}
		}
		// Both indicators start inactive; their update methods tint them active when on.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The index is set before the service is started, so the TRACK_INDEX extra and the playlist
	 * the service receives agree.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The selection moves even when no service is bound, so the current row still changes.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// An index outside the list gives null here, and nothing starts.
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			// The intent targets the service's own class and play action, so it is sent to the
			// running AudioService.
			Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
			// Started before bound, so playback keeps running after onStop unbinds.
			startService(intent);
			// With the view reference cleared, the next setTrackTitle looks it up again, and
			// refreshControls takes that as a reason to show the service's title.
			trackTitleView = null;
			if (!audioBound) {
				bindPending = true;
				// Binding reuses the start intent; onServiceConnected then refreshes the controls.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound, so no connection callback will come; the controls are refreshed
				// here.
				refreshControls();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText keeps the last title for the no_track comparisons and the saved state.
	 */
	private void setTrackTitle(String newTitle) {
		// Set even when the title view is missing, so comparisons and the saved state still see
		// the text.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * The manager fills an empty playlist from the resource arrays passed by id and saves it to
	 * the file that loadPlaylist reads.
	 */
	private void expandPlaylist() {
		// The intent uses the application context and the screen's manager class and action
		// prefix.
		Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());
		// The expander gets no resources here, only the id, modes and owner class; the manager
		// gets the arrays through the extras below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClass = getClass().getName();
		setManagerPlaylist(expander.build());
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesRes);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
		// stops it.
		startProgress();
	}

	/**
	 * Rebinds the adapter, scrolls back to the saved row and handles any pending auto-play.
	 * Playback already running is never interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is made once with this activity as both listeners; later calls only swap
			// its list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
		// listIndex comes from savePlaybackState; 0 when nothing has been saved yet.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		if (playlist != null && audioService != null && autoPlayTrack >= 0) {
			// Auto-play starts only when the service is stopped, or paused on another playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
				playTrack(autoPlayTrack);
			}
			// When the service is not yet connected, this block is skipped and autoPlayTrack
			// survives for onServiceConnected.
			autoPlayTrack = -1;
		}
	}

	private SharedPreferences appPreferences() {
		// A fixed file name, so every screen shares the same shuffle and repeat modes, while
		// getPreferences keeps list positions per screen.
		return getSharedPreferences("com.mivorio.dev653890.app652487.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Enum valueOf throws IllegalArgumentException when the stored name matches no constant.
		return Playlist.RepeatMode.valueOf(appPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		return Playlist.ShuffleMode.valueOf(appPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Saves the first fully visible row and the playlist's state and index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION comes back when no row is fully visible, for example in an empty list, and
		// it is saved as 0.
		int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// getPreferences is per activity class, so each screen restores its own scroll row.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", itemIndex == RecyclerView.NO_POSITION ? 0 : itemIndex);
		if (playlist != null) {
			if (playlist.playerState != null) {
				editor.putString("playerState", playlist.playerState.name());
			}
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * False while unbound, before a playlist exists, or while the service plays another playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * If the refresh item does not exist yet, onCreateOptionsMenu starts the progress later.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			// The progress layout replaces the refresh icon until stopProgress clears it.
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also drops a pending request, so a menu built later shows no progress.
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the player controls from the service. While the service plays another playlist,
	 * or is not bound, they show no track.
	 */
	void refreshControls() {
		// Looked up on every call because onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (!isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Redraws the rows so the current-row styling follows the cleared state.
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress(0);
		// Until the service is prepared, the bar is only enabled and zeroed; the time texts keep
		// their previous values.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// Text from broadcasts, such as an error, is kept unless the title shows no_track.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTitle());
			}
			int currentPos = audioService.getPosition();
			seekBar.setProgress(currentPos != -1 ? currentPos : 0);
			setCurrentTime(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
			int totalTime = audioService.getDuration();
			setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
			if (audioService.isPlaying()) {
				// Starts the one-second updater, which stops reposting once playback ends.
				seekBar.postDelayed(seekBarUpdater, 1000L);
			}
		}
		// A new listener replaces the old one on every refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Only changes made by the user seek.
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					// The time label follows the thumb even when the service is playing another
					// list and no seek happens.
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			public final void onStartTrackingTouch(SeekBar seekbar) {
			}

			public final void onStopTrackingTouch(SeekBar seekbar) {
			}
		});
		// updatePlayPause checks again that this list is the one playing.
		updatePlayPause(audioService.isPlaying());
	}

	/**
	 * The playlist goes to the manager through its static holder, set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
		setManagerPlaylist(playlist);
		startService(intent);
	}

	void stopBlinking() {
		if (currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION from a row being removed, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group id selects the action and the item id carries the playlist position.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.itemAt(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Order 0 puts Track info above the adapter's playback entries, which use orders
				// 20 and up.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Transport controls. Play always gives the service this activity's playlist first.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Play hands over the list and starts the current index, or index 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				intent.putExtra(APP + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// The same player type 0 is sent by onStart's bind intent.
				intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// While this playlist is playing, the service moves the track. Otherwise only the
			// selection in the local list moves.
			if (isPlayingPlaylist()) {
				startService(new Intent(id == R.id.prev ? audioService.prevAction() : audioService.nextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					// MANUAL is passed as the reason for the local step.
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles on the stored preference: SEQUENTIAL becomes SHUFFLE with the on toast, and
			// anything else becomes SEQUENTIAL.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (loadRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Group 6 shows the progress dialog 3, whose onPrepareDialog starts the lookup for
	 * gettingTrackInfo. Groups 14 to 18 are the list's play, pause, stop and rewind entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		// An item id of -1 is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		if (groupId == 6) {
			// The item id is the row position that the group 6 entry was created with.
			AudioItem audioItem = playlist != null ? playlist.itemAt(itemId) : null;
			if (audioItem != null) {
				gettingTrackInfo = audioItem;
				showDialog(3);
			}
			return true;
		}
		// Both play entries go through playTrack with the row's position. Cache groups 11 to 13
		// and 19 are not handled here and go to the superclass.
		if (groupId == 14 || groupId == 15) {
			playTrack(itemId);
			return true;
		}
		// Pause, stop and rewind act only on the current track of the playlist being played.
		if (groupId >= 16 && groupId <= 18 && isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			// 16 sends pause, 17 sends stop, and 18 rewinds by seeking to 0 without a service
			// intent.
			if (groupId == 18) {
				audioService.seekTo(0);
			} else {
				startService(new Intent(groupId == 16 ? audioService.pauseAction() : audioService.stopAction(), null, this, audioService.getClass()));
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Restores dialog and progress state from the bundle, then either starts the playlist manager
	 * or builds the playlist from resources straight away.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls are inflated into the stub, so the list screen always gets the
			// transport bar when the stub is present.
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Only buttons present in the layout get the listener; a missing one is skipped.
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Tracks whether a dialog 2 was open or a lookup was running before recreation, which
		// controls the accepted age of the saved copy.
		boolean trackInfoPending = false;
		if (bundle != null) {
			setTrackInfoShowing(bundle.getBoolean("ShowingTrackInfo"));
			setLastFailedUrl(bundle.getString("LastBad7Html"));
			gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
			// A lookup that was still running counts as track info pending.
			trackInfoPending = isTrackInfoShowing() || gettingTrackInfo != null;
			setTrackInfoTexts(bundle.getString("TrackInfoTitle"), bundle.getString("TrackInfoArtist"),
					bundle.getString("TrackInfoAlbum"), bundle.getString("TrackInfoYear"),
					bundle.getString("TrackInfoShoutcast"), bundle.getString("TrackInfoDescription"));
			infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent carries no AutoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// While the manager is busy, the playlist arrives by broadcast.
		if (!managerDelivers()) {
			// Decided from the resource arrays; when true, the list comes from the manager by
			// broadcast.
			playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A saved copy up to 24 hours old is accepted, and one of any age while a track
				// info dialog was showing or pending.
				loadPlaylist(!trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built synchronously from the arrays, with no manager,
				// and refreshList shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = playlistId;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, filesRes,
						titlesRes, descriptionsRes, typesRes);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (bundle == null) {
				// Set only on first creation; a recreated screen keeps the values restored from
				// the bundle.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
			}
			// A refresh in progress shows the menu progress, applied later if the menu does not
			// exist yet.
			if (managerRefreshes()) {
				startProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// -1 until a swatch is ready; onToolbarSwatchReady applies its text colour later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog, showInfoSection and onSaveInstanceState can
				// reach the inflated views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialoginterface, int which) {
								// Both OK and cancel clear the flag, so a later save does not
								// record dialog 2 as showing.
								setTrackInfoShowing(false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialoginterface) {
								setTrackInfoShowing(false);
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// builds it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialoginterface) {
						endTrackLookup();
						removeDialog(3);
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item is kept only for expandable playlists. There is no share action here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The shared options menu is inflated and then trimmed for this screen.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists; startProgressWhenReady shows a
		// progress request made before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		endTrackLookup();
		// A null service ends the seekBarUpdater loop, which checks it first.
		audioService = null;
		// A paused track's blinking ends with the screen, so its ticks hold the activity no longer.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * The shuffle entries apply their mode but report it as unhandled, so the superclass also sees
	 * the selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			// This screen has no current-track jump; the item only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The visible row is saved before expanding, so refreshList scrolls back to it.
			savePlaybackState();
			expandPlaylist();
		} else if (id == R.id.repeat_mode_all && playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		} else if (id == R.id.repeat_mode_off && playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
		} else if (id == R.id.repeat_mode_single && playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
			}
		} else {
			if (id == R.id.shuffle_mode_off) {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			} else if (id == R.id.shuffle_mode_on) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the row and playlist state every time the screen leaves the foreground.
		savePlaybackState();
	}

	/**
	 * Dialog 2 shows the track info fields. Dialog 3 is the progress dialog, and preparing it
	 * starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (isTrackInfoShowing() && trackInfoView != null) {
				// Rows 0 to 5 are title, artist, album, year, Shoutcast and description.
				String[] rows = trackInfoRows();
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(rows[0]);
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, rows[1]);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, rows[2]);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, rows[3]);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, rows[4]);
				showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, rows[5]);
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so it runs after layout; infoScrollY restores the saved position.
					scrollView.post(new Runnable() {
						public final void run() {
							scrollView.scrollTo(0, infoScrollY);
						}
					});
				}
			}
		} else if (id == 3) {
			// gettingTrackInfo survives recreation through the bundle, so an interrupted lookup is
			// started again here.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem == null) {
				// The screen's runnable reports the missing item, posted to the main thread.
				handler.post(newNoItemRunnable());
				return;
			}
			if (audioItem.source.isLiveStream()) {
				// A stream whose last lookup failed shows the empty result at once.
				if (differsFromLastFailedUrl(audioItem.uri)) {
					MetadataTask metadataTask = new MetadataTask(newLookupListener(audioItem));
					// Stored before execute, so endTrackLookup can cancel it.
					trackInfoTask = metadataTask;
					metadataTask.execute(audioItem.uri);
				} else {
					showLookupResult(audioItem, LookupResult.empty());
				}
				return;
			}
			CompletionListener callback = newTagsListener(audioItem);
			// Asset items are read from the app's packaged assets through a file descriptor.
			if (audioItem.isAsset()) {
				AssetTrackTask assetTask = new AssetTrackTask(callback);
				trackInfoTask = assetTask;
				try {
					// Until a recreated screen has its playlist back, the folder of its id is used.
					String folder = playlist != null ? playlist.folder : playlistId.substring(0, playlistId.lastIndexOf('/'));
					// Folder "music" with uri "a.mp3" opens "music/a.mp3".
					String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
					assetTask.execute(getAssets().openFd(assetPath));
				} catch (IOException e) {
					// An asset that cannot be opened still shows the item's title and text.
					e.printStackTrace();
					handler.post(newNoTagsRunnable(audioItem));
				}
				return;
			}
			// Anything neither a live stream nor an asset goes to RemoteTrackInfoTask with its
			// uri.
			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
			trackInfoTask = remoteTask;
			remoteTask.execute(audioItem.uri);
		}
	}

	/**
	 * A section shows its heading, divider and text only when the text is non-empty.
	 */
	private void showInfoSection(int headingId, int lineId, int textId, String text) {
		// For example, an empty artist hides the artist heading, divider and text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		for (int id : new int[]{headingId, lineId, textId}) {
			View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
		TextView textView = trackInfoView.findViewById(textId);
		// Hidden sections are not re-texted; their old text stays behind the GONE views.
		if (textView != null && visibility == View.VISIBLE) {
			textView.setText(text);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
			// The checked entries follow the stored preferences each time the menu opens.
			MenuItem checkedItem = shuffleItem.getSubMenu().findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null && repeatItem.getSubMenu() != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			MenuItem checkedItem = subMenu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
					: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A finished expansion is redone, and a saved playlist is reloaded if under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.resume();
			PlaylistStatus status = managerStatus();
			// Any other status leaves the current list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saved only while a lookup is pending, so onPrepareDialog can restart it after
		// recreation.
		if (gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", getLastFailedUrl());
		bundle.putBoolean("ShowingTrackInfo", isTrackInfoShowing());
		// The scroll position is read from the live view only while the dialog is showing.
		if (isTrackInfoShowing() && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
			}
		}
		bundle.putInt("TrackInfoScrollY", infoScrollY);
		String[] texts = getTrackInfoTexts();
		bundle.putString("TrackInfoTitle", texts[0]);
		// Index 1 is artist and index 2 is album, matching the order setTrackInfoTexts takes in
		// onCreate.
		bundle.putString("TrackInfoAlbum", texts[2]);
		bundle.putString("TrackInfoArtist", texts[1]);
		bundle.putString("TrackInfoYear", texts[3]);
		bundle.putString("TrackInfoShoutcast", texts[4]);
		bundle.putString("TrackInfoDescription", texts[5]);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds without starting the service; bindPending stops a second bind before the connection
	 * callback sets audioBound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!audioBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(APP + "audio.action.START", null, this, AudioService.class);
			// The same player type 0 extra as the Play button's intent.
			intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
			filter.addAction(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(APP + "broadcast.POSITION_CHANGED");
			filter.addAction(APP + "broadcast.TRACK_CHANGED");
			filter.addAction(APP + "broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			String prefix = managerPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
			filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "PLAYLIST_SAVED");
			filter.addAction(prefix + "PLAYLIST_EXPANDED");
			filter.addAction(prefix + "ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Before the connection arrives, this shows the no-track state.
		refreshControls();
	}

	/**
	 * Saves the playlist unless the manager is already saving, and releases the binding and
	 * receivers taken in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Every stop of an expandable screen saves the list, unless the manager reports it is
		// saving.
		if (playlistIsExpandable && !managerSaves()) {
			savePlaylist();
		}
		// bindPending is cleared only here, so a bind still in flight, or one whose service
		// disconnected and cleared audioBound, is released as well.
		if (audioBound || bindPending) {
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped, so the next refresh looks the views up again.
		trackTitleView = null;
		seekBar = null;
		// Also drops a pending progress request.
		stopProgress();
	}

	/**
	 * -1 means the swatch has no background colour; the text colours are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// This lookup finds the controls only if the music_controls layout's root carries this
			// id, since the stub keeps the root's own id.
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Runs even without a background colour, so a swatch's text colour is always applied.
		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		// Every screen uses the shared audio_main layout; onCreate then fills its stub and lists.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the player controls from service broadcasts, which are ignored while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked first, so broadcasts about another screen's list change nothing here.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ((APP + "broadcast.STATE_CHANGED").equals(action)) {
				switch (AudioService.PlayerState.valueOf(intent.getStringExtra(APP + "extra.STATE"))) {
					case Preparing:
						// A new track shows its title, a Pause button and a zeroed time.
						setTrackTitle(audioService.getTitle());
						updatePlayPause(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPause(false);
						stopBlinking();
						// A real title is blanked on stop, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh sets the bar's maximum and restarts the one-second
						// updates.
						refreshControls();
						stopBlinking();
						break;
					case Paused:
						// The time display blinks until the next state change.
						updatePlayPause(false);
						blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the current row's icon matches.
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else if ((APP + "broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					// Defaults to 0 when the broadcast has no position.
					int position = intent.getIntExtra(APP + "extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ((APP + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// Empty text shows the no_track string.
					text = getString(R.string.no_track);
				} else if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// While stopped, new text does not replace a shown title; it is blanked.
					text = "";
				}
				setTrackTitle(text);
			} else if ((APP + "broadcast.ERROR").equals(action)) {
				String error = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
				if (error != null) {
					// The error stays as the title, because refreshControls replaces only a
					// no_track title.
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Loads and expansions replace the activity's playlist; a missing saved copy is rebuilt from
	 * the arrays; a failed expansion stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = managerPrefix() + "broadcast.";
			if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or the same one as ours.
				boolean selectedIsSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Only a non-null manager list replaces the activity's; a null one leaves the list
				// alone.
				Playlist pl = getManagerPlaylist();
				if (pl != null) {
					// The modes come from the preferences, not from the file.
					playlist = pl;
					playlist.repeatMode = loadRepeatMode();
					playlist.shuffleMode = loadShuffleMode();
					// The service is synced before the list is rebuilt, so refreshList sees its
					// state when it decides whether to auto-play.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is saved again at once by a screen that asks for it; an
					// expanded one is saved by the manager.
					if (savesLoadedPlaylist() && (prefix + "PLAYLIST_LOADED").equals(action)) {
						savePlaylist();
					}
					// Hands the new instance to the service when it had no list or the same list,
					// so both keep sharing one object.
					if (selectedIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					// A paused track resumes blinking after the list has been replaced.
					if (isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						blinkTimer.start();
					}
				}
				if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
					// Only an expansion stops the progress; a plain load leaves it running.
					stopProgress();
				}
			} else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ((prefix + "ERROR").equals(action)) {
				String playlistStatus = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
				// Other error statuses leave the progress running.
				if (playlistStatus != null && PlaylistStatus.valueOf(playlistStatus) == PlaylistStatus.ERROR_EXPANDING) {
					stopProgress();
				}
			}
		}
	}
}
