/*
 * Runs a music player screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService and manages downloads through a bound AudioCacheService. Both services are bound
 * and four receivers registered in onStart, then released in onStop; the receivers feed playback,
 * cache and playlist events back into the views. The playlist is either built from resource arrays
 * or loaded and expanded by Audio296366_PlaylistManager, whose broadcasts replace the playlist
 * field and pass it to the service. Shuffle and repeat modes live in shared preferences. Ringtone
 * permission requests and track-info lookups keep their state in pending fields between dialogs
 * and callbacks.
 */
package com.pelverel.lagubaliunited;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.pelverel.lagubaliunited.CacheItem.CacheState;
import com.pelverel.lagubaliunited.Playlist.RepeatMode;
import com.pelverel.lagubaliunited.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own click listener for the control buttons. It also receives row taps and
 * context-menu requests from PlaylistAdapter, which refreshPlaylistAdapter constructs with this
 * activity in both roles.
 */
@SuppressWarnings("unused")
public class Audio296366 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{

	private static boolean layoutReady = true;
	/**
	 * Starts as -1 and is filled once in onCreate from AppUtils.getSourceId; both share paths pass
	 * it to AppUtils.getAppName for their fallback text.
	 */
	int playerTheme = -1;
    
    /**
     * Inflated by onCreateDialog for dialog 2 and read afterwards by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    View trackInfoView;
    /**
     * Vertical offset of the description scroll view. onSaveInstanceState copies it from the live
     * view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the dialog 2 text between the lookup and its display, and
     * they survive recreation through the saved bundle; in onPrepareDialog a null or empty value
     * hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before dialog 3 is shown, read there to pick
     * the lookup task, and cleared on result, failure, cancel or destroy. It is saved as a
     * parcelable so a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoPendingItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy;
     * null when no lookup is in flight.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose HTML lookup failed, set by
     * HtmlTrackInfoListener.onLookupError and cleared on a successful lookup; for a live stream
     * equal to it, dialog 3 shows empty info instead of querying again.
     */
    volatile String lastBadHtml;
    
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position, kept while a
	 * confirm dialog, the system permission prompt or the write-settings screen is open; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackPosition = -1;
	
	/**
	 * File name the playlist manager gets for both LOAD and SAVE requests, so the file saved in
	 * onStop is the one loadPlaylist reads back.
	 */
	private static final String PLAYLIST_FILENAME = "Audio296366_playlist.json";
	
	/**
	 * Static and shared by every instance of the activity; only isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same Toast.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * primaryColor tints active controls and text, and secondaryColor tints inactive shuffle and
	 * repeat indicators; applyThemeColors recomputes both from the toolbar theme or a suggested
	 * color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBindRequested is set as soon as bindService is called and serviceBound when the
	 * connection arrives. onStop unbinds if either is set, so a bind that has not yet connected is
	 * undone as well, and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Holds the boolean returned by bindService and is set again on connection; it guards the
	 * single bind in onStart and the unbind in onStop.
	 */
	private boolean cacheServiceBound;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the manager to expand
	 * them. The playlist then comes from the manager, is saved in onStop and is reloaded or
	 * re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set together with playlistExpandable
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels it;
	 * onCreate also reads it to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * True only for a launch without saved state. It permits one automatic play of track 0 and is
	 * cleared as soon as that has been decided.
	 */
	private boolean firstLaunch;
	private boolean configChanging;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu and the share action of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase flipped by the blinker runnable on each run.
	 */
	private boolean blinkVisible = false;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, after which index changes made through either
	 * reference are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Refresh action item found in onCreateOptionsMenu. It is null before the menu is built or
	 * when the refresh item was removed, and the start and stop animation methods check for that.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and reapplied in onCreate.
	 */
	private String statusText;
	
	/**
	 * Service references taken from the binders in the connection callbacks and null until the
	 * first connection. audioService is cleared only in onDestroy, not when the service is
	 * unbound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private AudioCacheConnection playlistLoadTask;
	
	/**
	 * Current cache reconciliation task, replaced by startCacheSync and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;

	/**
	 * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar, and
	 * playTrackAt clears trackTitleView so the next updateSeekBarState fetches the now-playing
	 * text again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Created together with the activity, so runnables that lookup listeners post here run on the
	 * activity's looper thread, where dialogs and toasts can be touched.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private int rotation = -1;
	
	public Audio296366()
	{
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (menuHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio296366_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
    
    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Streams also get " "
     * plus the URL. Non-empty text is then wrapped in the listening_to string; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        
        if (item != null)
        {
            s = item.title;
            if ((s != null) && (s.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                
                // Parentheses are added only when at least one of artist, album or year exists,
                // and ", " goes only between parts that exist. For example, album "B" and year "Y"
                // with no artist give "T (B, Y)", and year alone gives "T (Y)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    s = s + " (";
                    if (haveArtist)
                    {
                        s = s + artist;
                        if (haveAlbum)
                        {
                            s = s + ", " + album;
                        }
                        
                        if (haveYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        s = s + album;
                        if (haveYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        s = s + year;
                    }
                    s = s + ")";
                }
                
                // showsUri lets an item append its URI after the title part, separated by one
                // space; an item without a title skips this step and uses the URI alone below.
                if (item.showsUri())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else
            {
                // Without a title the URI is the whole text, so a null or empty URI leaves s empty
                // and the method returns "" instead of wrapping it.
                s = item.uri;
                if ((s == null) || (s.length() == 0))
                {
                    s = "";
                }
            }
        }
        
        s = ((s.length() > 0) ? getString(R.string.listening_to, s) : "");
        
        return s;
    }
    
    /**
     * Stores the request code and position first, because every later step (dialog buttons, the
     * system prompt, onRequestPermissionsResult) reads them from the fields rather than from
     * parameters. With storage write access already granted, the ringtone is set at once and the
     * pending state is cleared; otherwise the system prompt or an explanation dialog takes over.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackPosition)
    {
        pendingRequestType = requestCode;
        pendingTrackPosition = trackPosition;
        // Check if already granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog appears only when the platform says a rationale should be
            // shown. Its OK button then requests the permission with the stored code, so
            // onRequestPermissionsResult can map the answer back to the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once the explanation has been shown
                                    ActivityCompat.requestPermissions(Audio296366.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                // The Cancel button and backing out of the dialog both drop the
                                // pending request, so a later result cannot act on a stale
                                // position.
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestType = -1;
                            pendingTrackPosition = -1;
                        }
                    });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm, matching
            // the context menu groups and onRequestPermissionsResult; any other code sets nothing
            // but still clears the pending fields.
            switch (requestCode)
            {
                case 1:
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to read the saved playlist file, sending maxAgeMillis
     * along as the maximum accepted age. The answer arrives as PLAYLIST_LOADED, which adopts the
     * playlist, or as PLAYLIST_NOT_LOADED, which expands it from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.LOAD", null, Audio296366.this, Audio296366_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Called by the lookup listeners once a result is ready. It clears the task and the pending
     * item at once, then posts the dialog work to the handler so that work runs on the activity's
     * looper thread. The fields filled here are only displayed later, when showDialog(2) leads to
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
    	trackInfoTask = null;
        trackInfoPendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    String NEWLINE = System.getProperty("line.separator");
                    
                    // A null result, or the shared empty instance compared by identity, shows only
                    // the item title and an empty listener section, which onPrepareDialog hides.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String iw = info.getSongTitle();
                        if (iw.length() > 0)
                        {
                            // When the stream reports a song title, the dialog title stacks the
                            // item title, a blank line and the song title.
                            trackInfoTitle = item.title + NEWLINE + NEWLINE +
                                info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        
                        String shoutcastInfo = "";
                        // A non-zero status reads as online. The block then adds current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        if (info.status != 0)
                        {
                            shoutcastInfo = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            shoutcastInfo = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo += NEWLINE +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate, info.bitrate);
                        
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are reset to empty here, so those sections stay
                    // hidden for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    
                    // Each new result starts scrolled to the top instead of at the offset of an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. When shuffling, the service's list is reshuffled only if there is no
     * activity playlist or hasSameOrder reports a different order, so a list that already matches
     * the activity's new order keeps it. The mode is then stored under PLAYLIST_MODE by enum name,
     * which loadShuffleMode reads back, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist pl;
		
		pl = playlist;

		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				pl.shuffle();
			}
		}
		
		pl = null;
		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}
		
		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !pl.hasSameOrder(playlist))
				{
					pl.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * The sequential mode and any unknown mode reset the standard shuffle icon with the inactive
	 * color; SHUFFLE only recolors the current icon with the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and to the activity's playlist, updates the indicator, and
	 * stores the mode under REPEAT_MODE by enum name for loadRepeatMode. A toast appears only for
	 * a non-empty message, so the options menu, which passes null, shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS back to the plain repeat icon, both
	 * in the active color; OFF and unknown values use the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			switch (repeat)
			{
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttrColor(Audio296366.this, R.attr.colorPrimary));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel, so callers tell them apart by the which
	 * argument; backing out of the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create()
		    .show();
	}
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this activity's playlist, so playback of another playlist leaves the
     * play button showing.
     */
    private void updatePlayPauseButtons(boolean updated)
    {
        boolean isNowPlaying = (updated && isServiceOnCurrentPlaylist());
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isNowPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isNowPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty URL; otherwise it checks that the file
     * at the path the cache service gives for that URL exists on disk.
     */
    private boolean isCacheFilePresent(String url)
    {
        return ((audioCacheService != null) && (url != null) && (url.length() > 0) &&
            new File(audioCacheService.getPath(url)).exists());
    }

    /**
     * True only for a non-null value that differs from the last failing lookup URI. Null always
     * gives false, and with no recorded failure any non-null value passes.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio296366.this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
    
    /**
     * Records the pending ringtone request, then explains why write-settings access is needed. OK
     * opens the system screen for this package with request code 50, after which onActivityResult
     * checks the outcome and resumes through setRingtoneWithPermission. Cancel or backing out
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackPosition)
	{
		pendingRequestType = requestCode;
		pendingTrackPosition = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track.
	 * Both callers assign newPlaylist to the playlist field first, so the isEqualTo check compares
	 * the service's list with the new one. A service list that is neither equal nor the same
	 * playlist is left in place by returning early, so playback of another playlist is not
	 * replaced.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist apl = audioService.getPlaylist();
			if (apl != null)
			{
				Playlist.ensureLoaded();
				
				if (!apl.isEqualTo(playlist))
				{
					if (!apl.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service list's own index is trusted only when its item at that index is
					// the service's current item; otherwise the current item is looked up in the
					// new list, first as an item and then by URI. Example: the service plays X at
					// index 2 of its list and X sits at 5 in the new list, so the index becomes 5;
					// if X cannot be found, the index is -1.
					int index = apl.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem curr = audioService.getCurrentItem();
						if (curr != null)
						{
							index = newPlaylist.indexOf(curr);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(curr.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// The index is applied only when the new list accepts it, so -1 or an index
					// beyond a shorter list leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Also reached when the service has no playlist yet; the new list is then handed over
			// without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String text)
	{
		if ((totalTimeView == null))
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if ((totalTimeView != null))
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each with a long toast naming the sound
	 * type: external storage mounted, a playlist present, a valid index with an item, not a live
	 * stream, and a cellular radio for the ringtone type. SetRingtoneService does the work,
	 * started with the item, the playlist folder and the type; its RINGTONE_SET or ERROR broadcast
	 * reaches SetRingtoneReceiver.
	 */
	private void setRingtone(int trackPosition, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(
				Audio296366.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition))
				{
					item = playlist.getItem(trackPosition);
				}
				
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(
							Audio296366.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are allowed without a phone radio; only
						// the ringtone type is refused there.
						if (!hasCellularRadio() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(
								Audio296366.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(Audio296366.this, SetRingtoneService.class);
							intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(
						Audio296366.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
					Audio296366.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A suggestedColor of -1 means none: primary then comes from the primary text color of the
	 * toolbar theme, and keeps its previous value when the theme has no toolbar style. Play,
	 * pause, prev, next, the title and both time labels get primary; the shuffle and repeat
	 * indicators get secondary until their update methods recolor them.
	 */
	private void applyThemeColors(int suggestedColor)
	{
		int styleId;

		if (suggestedColor == -1)
		{
			styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		}
		else
		{
			primaryColor = suggestedColor;
		}

		// The secondary color defaults to the primary color; if a toolbar
		// theme style is set, it is blended from that style instead.
		secondaryColor = primaryColor;
		styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (styleId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
				Audio296366.this, styleId), primaryColor);
		}

		ImageView v;

		v = (ImageView)findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView t;
		
		t = (TextView)findViewById(R.id.track_title);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
		
		t = (TextView)findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
		
		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if ((currentTimeView == null))
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if ((currentTimeView != null))
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity playlist to the index, reads the item from the adapter, and plays only
	 * when both an item and a service exist; otherwise only the index changes. The service gets
	 * the whole playlist and a play intent carrying the index through startService, so playback
	 * does not depend on the binding. Clearing trackTitleView makes the next updateSeekBarState
	 * fetch the new now-playing text, because it sets the title only while that view is null.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio296366.this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", index);
			startService(intent);
			
			trackTitleView = null;
			// When not bound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the seek bar; when bound, the seek bar is refreshed at once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarState();
			}
		}
	}

	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}
	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept even when the view is
	 * missing.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if ((trackTitleView == null))
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if ((trackTitleView != null))
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the four track resource arrays. A blank descriptor
	 * with the playlist id, the stored shuffle and repeat modes and the owner class is published
	 * through the manager's static setCurrentPlaylist before the EXPAND request, which also asks
	 * the manager to save the result to the playlist file. PLAYLIST_EXPANDED, or an ERROR carrying
	 * ERROR_EXPANDING, stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
			"com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio296366_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio296366.this);
		
		builder.id = "Audio296366/playlist_778367_495624_296366";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
        
		Audio296366_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio296366_track_files);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio296366_track_titles);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio296366_track_descriptions);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio296366_track_types);
		
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners,
	 * and with the cache service, which may still be null until cacheServiceConnection sets it;
	 * later calls only swap in the current playlist. The scroll position that savePlaylistState
	 * stored under listIndex is restored each time.
	 */
	void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(
					Audio296366.this,
					Audio296366.this,
					Audio296366.this,
					playlist,
                            R.layout.audio_list_row_audio296366));
				((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheService);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if ((layoutManager != null))
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// Example: a service paused on this same playlist gives pSame true and play false, so
			// the paused track is left alone; a stopped service gives play true and track 0
			// starts. The flag is cleared either way.
			if ((firstLaunch) && (playlist != null) && (audioService != null))
			{
				boolean pSame = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean play = (audioService.isStopped() ||
					(audioService.isPaused() && !pSame));

				if (play)
				{
					playTrackAt(0);
				}
				
				firstLaunch = false;
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. Enum.valueOf never returns null, so the
	 * fallback to the playlist, then the service, then SEQUENTIAL runs only when
	 * getSharedPreferences returns null; a stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same scheme for REPEAT_MODE, with OFF as the default and as the final fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Skipped entirely before the layout manager exists. The first fully visible row is stored as
	 * listIndex, with NO_POSITION (for example an empty list) saved as 0; the playback state name
	 * and the current index are added when a playlist exists. All of it goes to this activity's
	 * private preferences, which refreshPlaylistAdapter reads for the scroll position.
	 */
	private void savePlaylistState()
	{
		if ((layoutManager != null))
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Gates most interaction with the service: controls, the seek bar and state broadcasts act on
	 * it only when it holds the same playlist as this activity.
	 */
	private boolean isServiceOnCurrentPlaylist()
	{
		boolean result = (
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return result;
	}
    
    /**
     * Before API 23 (Marshmallow) the check is skipped and the result is true; from API 23 on the
     * result is Settings.System.canWrite.
     */
    private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
    
    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does. Without a radio the ringtone entry is left out of the track menu and
     * setRingtone refuses the ringtone type.
     */
    private boolean hasCellularRadio()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Replaces the refresh item's action view with the progress layout. Before the menu exists the
	 * request is only remembered in startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and any remembered request, so creating the menu later does not
	 * restart the animation.
	 */
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on every call, since onStop clears the cached one. With the service
	 * on this playlist and holding a track, the bar's range is the duration, progress and time
	 * labels come from the service (0:00 for a position or duration of -1), and progressUpdater is
	 * scheduled one second later while playing. Otherwise the bar is disabled, or reset to 0 when
	 * there is no track.
	 */
	void updateSeekBarState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if ((seekBar != null))
		{
			if ((audioService != null) && isServiceOnCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// Sets the title only while trackTitleView is null, as it is right after
					// onStop or playTrackAt cleared it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int value = audioService.getPosition();
					
					if ((value != -1))
					{
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					value = audioService.getDuration();
					if ((value != -1))
					{
						setTotalTimeText(TimeFormatter.format(value));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only drags by the user seek, and only on the service's current playlist; the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isServiceOnCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// The play and pause buttons are derived from isPlaying, so a service that is not
				// playing shows the play button here.
				boolean isPlaying = (audioService.isPlaying());
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is first published through the
	 * manager's static setCurrentPlaylist and the SAVE request follows.
	 */
	private void savePlaylistToFile()
	{
		final Intent intent = new Intent(
			"com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.SAVE",
			null,
			this,
			Audio296366_PlaylistManager.class);
		
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio296366_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
    
    /**
     * Request codes 1 to 3 are those sent by setRingtoneWithPermission. Only the first result is
     * checked because a single permission is requested, and an empty array counts as denied. The
     * pending request is cleared after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access was
     * granted and a request is pending, the flow resumes with the storage permission step; the
     * superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackPosition != -1)
                    {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackPosition);
                    }
                }
                else
                {
                    // The user did not grant the permission to modify system settings.
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Group ids encode the action and item ids carry the row position, and onContextItemSelected
     * switches on them: 6 track info, 1 ringtone (only with a phone radio), 2 notification, 3
     * alarm, 4 share. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        MenuItem item;
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                
                // create menu items for track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasCellularRadio())
            {
                item = menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                item = menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                item = menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                item = menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            
            // The cache entries, for a remote file the cache can download.
            if (audioItem != null && audioItem.isCacheable() && audioCacheService != null)
            {
                // Playback entries depend on whether this row is the service's current track:
                // playing gives pause (16) and stop (17), paused gives resume (15) and stop,
                // anything else gives play (14); rewind (18) is always added.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying())
                {
                    menu.add(16, position, Menu.NONE, R.string.pause);
                    menu.add(17, position, Menu.NONE, R.string.stop);
                }
                else if (current && audioService.isPaused())
                {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                    menu.add(17, position, Menu.NONE, R.string.stop);
                }
                else
                {
                    menu.add(14, position, Menu.NONE, R.string.play);
                }
                
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                
                // Download entries follow the cache state: cancel (13) while downloading, delete
                // (19) once downloaded, otherwise download and play (11) and download only (12).
                if (audioCacheService.getStatus(audioItem.uri) == CacheState.DOWNLOADING)
                {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else if (audioCacheService.isDownloaded(audioItem.uri))
                {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if ((id == R.id.play))
			{
                if (audioService != null)
                {
                    // Play hands the whole playlist to the service and plays the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio296366.this, audioService.getClass());
                    intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			}
			else if ((id == R.id.pause))
			{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio296366.this, audioService.getClass());
                    startService(intent);
                }
			}
			else if ((id == R.id.stop))
			{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio296366.this, audioService.getClass());
                    startService(intent);
                }
			}
			else if ((id == R.id.prev))
			{
				// Prev and next drive the service only when it is on this playlist; otherwise they
				// move the activity playlist's current index and redraw the rows without starting
				// playback.
				if (isServiceOnCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, Audio296366.this, audioService.getClass());
						startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
						Audio296366.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if ((id == R.id.next))
			{
				if (isServiceOnCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio296366.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
						Audio296366.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if ((id == R.id.indicator_shuffle))
			{
				// The toggle reads the stored mode rather than the playlist's, so it flips between
				// SEQUENTIAL and SHUFFLE relative to what was last saved.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ((id == R.id.indicator_repeat))
			{
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Can be -1 for title
        int trackPosition = menuItem.getItemId();
        // Each handled group returns true even when its feature flag is off or its target is
        // missing, so such selections are consumed without any action.
        if (trackPosition != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
					{
						// With system settings writable the flow goes straight to the storage
						// permission step; otherwise write-settings access is requested first and
						// onActivityResult continues from there.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(
								1,
								trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(
								1,
								trackPosition);
						}
					}
                    return true;
                    
                case 2:
                    if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(
								2,
								trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(
								2,
								trackPosition);
						}
					}
                    return true;
                    
                case 3:

                    if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(
								3,
								trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(
								3,
								trackPosition);
						}
					}
                    return true;
                    
                case 4:
					
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackPosition);
							if (item != null)
							{
								// Share text comes from buildNowPlayingText; an item with neither
								// title nor URI falls back to the listening_to text with the app
								// name.
								String shareText = buildNowPlayingText(item);
								if ((shareText.length() == 0))
								{
									shareText = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, playerTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(
									Audio296366.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
								Audio296366.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
                    return true;
                    
                case 6:
                    
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackPosition);
                        if (item != null)
                        {
                            item.source.isLiveStream();
                            
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // for dialog 3 starts the actual lookup.
                            trackInfoPendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
					
				case 11:

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackPosition);
						if (item != null)
						{
							// Live streams are not downloaded. With the cache service bound the
							// download starts directly; otherwise a DOWNLOAD intent starts the
							// cache service. Groups 11 and 12 differ only in the last
							// startDownload argument and in the AUTOPLAY extra.
							if (item.isCacheable() && !item.source.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true);
								}
								else
								{
									Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					return true;
					
				case 12:

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackPosition);
						if (item != null)
						{
							if (item.isCacheable() && !item.source.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, false);
								}
								else
								{
									Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					return true;

				case 13:

					if (playlist != null)
					{
						// Cancelling needs the bound cache service; without it the selection does
						// nothing.
						if (audioCacheService != null)
						{
							AudioItem item = playlist.getItem(trackPosition);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					return true;
					
				case 19:

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackPosition);
						if (item != null)
						{
							// Deleting goes through the bound cache service or, when it is not
							// bound, through a DELETE intent to it.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item.uri);
								startService(serviceIntent);
							}
						}
					}
					return true;

					case 14:

						// Play and resume both restart through playTrackAt at the selected row.
						playTrackAt(trackPosition);

						getEventName();
						getActivityTitleForAnalytics();
					return true;

				case 15:

					playTrackAt(trackPosition);

					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 16:
					
					if (audioService != null)
					{
						// Pause and stop act only when this row is the service's current track on
						// this playlist.
						boolean onCurrentPlaylist = ((playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackPosition));
						if (onCurrentPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								Audio296366.this,
								audioService.getClass());

							startService(intent);
						}
					}
					return true;
					
				case 17:
					
					if (audioService != null)
					{
						boolean onCurrentPlaylist = ((playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackPosition));
						if (onCurrentPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Audio296366.this,
								audioService.getClass());

							startService(intent);
						}
					}
					return true;
				
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						// Rewind seeks the service to 0 when this row is its current track, and
						// resets the cached position of the row's URI to 0 when the cache service
						// is bound; the rows are redrawn only when something changed.
						boolean onCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackPosition));
						boolean changed = false;
						if (onCurrentPlaylist)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
							}
							
							changed = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getUri(trackPosition), 0);
								changed = true;
							}
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
            }
        }
        
        return super.onContextItemSelected(menuItem);
    }

	/**
	 * Builds the controls, restores track-info and menu state from the bundle, and starts getting
	 * the playlist. An expandable playlist is requested from the manager unless the manager is
	 * already loading; a plain one is built from resources and shown at once. Theme colors are
	 * applied last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio296366_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
			// layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton b;
		
		b = (ImageButton)findViewById(R.id.prev);
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.next);
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		// The layout must contain the recycler: neither this call nor later uses of recyclerView
		// check it for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (playerTheme == -1)
		{
			playerTheme = AppUtils.getSourceId(this);
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoPendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup pending at save time counts as restoring track info even if the dialog had
			// not yet been shown.
			restoringTrackInfo = (trackInfoPendingItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		// Only a launch without saved state may auto-play, so recreating the activity does not
		// restart playback.
		firstLaunch = (savedInstanceState == null);
		
		if (!Audio296366_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio296366_track_types,
				R.array.Audio296366_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The usual maximum age is 86400000 ms, that is 24 hours; while track info is
				// being shown or restored it is 0.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Not expandable: the playlist comes straight from the four resource arrays with
				// the stored modes, and the adapter is filled right away without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio296366/playlist_778367_495624_296366";
				Playlist.PlaylistExpander loaded = builder.fromResources(this,
					R.array.Audio296366_track_files,
					R.array.Audio296366_track_titles,
					R.array.Audio296366_track_descriptions,
					R.array.Audio296366_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already loading, so no new request is made; a fresh launch only
			// recomputes the flags that saved state would have carried, and an expansion in
			// progress shows the refresh animation.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio296366_track_types,
					R.array.Audio296366_track_files);
			}
			
			if (Audio296366_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}

	/**
	 * When sharing is enabled the share item is shown as an action with its icon; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction is set, and a refresh
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * One-second polling loop: it updates the bar and time label from the service and reposts
	 * itself only while the service is playing. It also stops once seekBar is null, which onStop
	 * sets.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					
					if ((pos != -1))
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Cancels any running lookup, then drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoPendingItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();

		switch (id)
		{
			// Refresh stores the scroll position first, then rebuilds the playlist through
			// expandPlaylist.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(
					Audio296366.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items are handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				
				String shareText = "";
				// Share text prefers the service's now-playing text, skipped when it is the
				// no_track placeholder, plus the current item's URI when showsUri allows; for
				// example text "Song" and URI "u" give the listening_to text for "Song", a space
				// and "u". Without a service track, the playlist's current item is formatted by
				// buildNowPlayingText, and empty text falls back to the app name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String t = audioService.getNowPlayingText();
					if ((t != null) && (t.length() > 0) && !t.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, t);
					}
					
					AudioItem ai = audioService.getCurrentItem();
					if ((ai != null) && (ai.showsUri()))
					{
						if ((shareText.length() > 0))
						{
							shareText += " ";
						}
						shareText += ai.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem ai = playlist.getCurrentItem();
					shareText = buildNowPlayingText(ai);
				}
				
				if ((shareText.length() == 0))
				{
					shareText = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, playerTheme));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
					Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
	
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Audio296366.this,
						audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		
		configChanging = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it copies the stored trackInfo
	 * strings into the inflated view; for dialog 3 it starts the lookup for trackInfoPendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView tv;
					
					if ((tv = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
					{
						// A missing title shows the track_has_no_title text instead of hiding the
						// row.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View  artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, line and text only for a non-empty
					// value and hides all three otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					View  albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					View  yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					View  shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					View  descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// The scroll restore is posted so it runs after the description
								// text has been laid out; it happens only when a description
								// exists.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(
											0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
        else if (id == 3)
		{
			AudioItem trackToGet = trackInfoPendingItem;
			if (trackToGet != null)
			{
				boolean isLiveStream = trackToGet.source.isLiveStream();
				// Live streams use the HTML lookup unless the same URI failed last time, in which
				// case empty info is shown right away without a network request.
				if (isLiveStream)
				{
					if (isDifferentFromLastHtml(trackToGet.uri))
					{
						trackInfoPendingItem = trackToGet;
						
						HtmlTrackInfoListener listener =
							new HtmlTrackInfoListener(Audio296366.this, trackToGet);
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(trackToGet.uri);
					}
					else
					{
						showTrackInfo(trackToGet, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoPendingItem = trackToGet;
					
					TrackInfoListener listener = new TrackInfoListener(Audio296366.this, trackToGet);
					// Assets are opened from the playlist folder when one is set; for example
					// folder "music" and URI "a.mp3" give "music/a.mp3". A file that cannot be
					// opened clears the lookup state and posts a runnable that closes both dialogs
					// and shows a toast.
					if (trackToGet.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String fileName = trackToGet.uri;
							String folder = ((playlist != null) ? playlist.folder : null);
							if ((folder != null) &&
								!"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
							trackInfoTask = null;
							trackInfoPendingItem = null;
							if (handler != null)
							{
								handler.post(new AssetLoadFailedRunnable(Audio296366.this, trackToGet));
							}
						}
					}
					else
					{
						// Other items that are not live streams are looked up remotely by their
						// URI.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(trackToGet.uri);
					}
				}
			}
			else
			{
				// With no pending item, as when dialog 3 is shown without a selection, both
				// dialogs are closed and the user is told that no track is selected.
				if (handler != null)
				{
					handler.post(new NoPendingTrackRunnable(Audio296366.this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				item = submenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int index = 0;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						index = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						index = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						index = R.id.repeat_mode_all;
						break;
					default:
						index = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(index);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists react: EXPANDED status triggers a new expansion, SAVED a load
		// of the file with a maximum age of 86400000 ms (24 hours); other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status =	Audio296366_PlaylistManager.getStatus(
				Audio296366.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when present, so
     * onCreate's getParcelable returns null otherwise; the dialog scroll position is read from the
     * live scroll view only while dialog 2 is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (trackInfoPendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the playback service with a START intent, guarded by serviceBindRequested so repeated
	 * starts do not bind twice, binds the cache service, and registers each receiver that is not
	 * already registered. audioService is not cleared in onStop, so the closing updateSeekBarState
	 * can use the reference from an earlier binding until onServiceConnected replaces it.
	 */
	@Override
	protected void onStart()
    {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, Audio296366.this, AudioService.class);
				intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBarState();
		
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. Dropping the cached title and seek bar
	 * views also ends the progressUpdater loop.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio296366_PlaylistManager.isSaving(this))
			{
				savePlaylistToFile();
			}
		}
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
		
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; theme colors are recomputed in every
	 * case, and a suggested color of -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int suggestedColor)
	{
		if ((swatchColor != -1))
		{
			toolbarColor = swatchColor;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null)
			{
				v.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(suggestedColor);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while a lookup runs; cancelling it
	 * cancels the task, forgets the pending item and removes the dialog, but only when a task
	 * exists. Dialog 2 inflates trackInfoView, which onPrepareDialog fills; OK or backing out
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;
    	
        switch (id)
		{
			case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
                        if (trackInfoTask != null)
						{
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
							
							removeDialog(3);
						}
					}
				});
				
                return progressDialog;
				
			case 2:
				trackInfoView = LayoutInflater.from(Audio296366.this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				
				return dialog;
			
			default:
                break;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The service reference is taken from the binder and the seek bar refreshed before the
            // playlists are reconciled.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            
            // Handle the case where the activity is restored while playback is paused.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
                if (blinker != null)
				{
                    blinker.stop();
                }
			}
            
            // A service already holding this same playlist wins: the activity adopts the service's
            // instance so both share index and state, and the adapter is pointed at it. A service
            // with no playlist or an empty one is given the activity's. A service on a different
            // non-empty playlist keeps it.
            if ((playlist != null) && (audioService != null))
            {
                Playlist pl = audioService.getPlaylist();

                if ((pl != null) && (pl.size() != 0))
                {
					if ((playlist.isSamePlaylist(pl)))
					{
						playlist = pl;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
                }
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
                // Track 0 may be auto-started once per fresh launch, under the same rule as in
                // refreshPlaylistAdapter. Whichever of this callback and refreshPlaylistAdapter
                // first sees both the playlist and the service decides it and clears the flag.
                if (firstLaunch)
                {
                    boolean pSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !pSame))
                    {
                        playTrackAt(0);
                    }
                    firstLaunch = false;
                }
            }
            
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
	
	/**
	 * Once connected, the cache service is told its record file, the adapter gets it for row
	 * status, and a cache sync runs against the current playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService =	(AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFile("Audio296366_cache.dat");
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
			
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};
	
	/**
	 * Each run flips the current-time label between visible and invisible; state broadcasts start
	 * the blinker on Playing, Preparing and Stopped and stop it on Paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
    
    /**
     * Listener for asset and remote lookups. A null result is treated as a failed read; any other
     * result shows the dialog with the item's own title and description and an empty listener
     * section.
     */
    class TrackInfoListener implements com.pelverel.lagubaliunited.TrackInfoListener
    {
        private final AudioItem item;

        TrackInfoListener(Audio296366 activity, AudioItem item)
        {
            this.item = item;
        }
        
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // The task reports a file it could not read with null.
            if (info == null)
            {
                onTaskFailed(0);
                return;
            }
            showTrackInfo(item, TrackInfo2.empty());
        }
        
        /**
         * Posts the cleanup to the handler, so the progress dialog is removed and the toast shown
         * on the activity's looper thread.
         */
        public void onTaskFailed(int reason)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
				{
                    @Override
                    public void run()
					{
                        removeDialog(3);
                        trackInfoTask = null;
                        trackInfoPendingItem = null;
                        showToast(getString(R.string.could_not_get_track_info));
                    }
                });
            }
        }
    }
    
    /**
     * Posted when an asset cannot be opened; it closes both track-info dialogs, forgets the
     * pending item and shows a toast.
     */
    class AssetLoadFailedRunnable implements Runnable
    {
        private Audio296366 m_activity;
        private AudioItem m_item;
        
        AssetLoadFailedRunnable(Audio296366 activity, AudioItem item)
        {
            m_activity = activity;
            m_item = item;
        }
        
        @Override
        public void run()
        {
            m_activity.removeDialog(3);
            m_activity.removeDialog(2);
            m_activity.trackInfoPendingItem = null;
            m_activity.showToast(m_activity.getString(R.string.could_not_get_track_info));
        }
    }
    
    /**
     * Posted when dialog 3 opens without a pending item.
     */
    class NoPendingTrackRunnable implements Runnable
    {
        private Audio296366 m_activity;
        
        NoPendingTrackRunnable(Audio296366 activity)
        {
            m_activity = activity;
        }
        
        @Override
        public void run()
        {
            m_activity.removeDialog(3);
            m_activity.removeDialog(2);
            m_activity.showToast(m_activity.getString(R.string.no_track_is_selected));
        }
    }
    
    /**
     * Listener for live-stream HTML lookups. A result clears the recorded failure before showing
     * the info; an error, besides recording the URI, removes the progress dialog and shows a toast
     * on the handler's thread.
     */
    class HtmlTrackInfoListener implements LookupCallbacks.LookupListener
    {
        private final AudioItem item;

        HtmlTrackInfoListener(Audio296366 activity, AudioItem item)
        {
            this.item = item;
        }
        
        @Override
        public void onLookupResult(TrackInfo2 info)
        {
            TrackInfo2 info2 = ((info instanceof TrackInfo2) ? (TrackInfo2)info : null);
            
            if (info2 != null)
            {
                lastBadHtml = null;
            }
            
            showTrackInfo(item, info2);
        }
        
        @Override
        public void onLookupError(String html, int reason)
        {
            // Remember the failing address so it is not queried again.
            lastBadHtml = item.uri;
            
            if (handler != null)
            {
                handler.post(new Runnable()
				{
                    @Override
					public void run()
					{
						removeDialog(3);
						trackInfoTask = null;
						trackInfoPendingItem = null;
						showToast(getString(R.string.could_not_get_track_info));
                    }
                });
            }
        }
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync()
    {
        // A running task is asked to stop with cancel(true), and the new task starts at once
        // without waiting for it.
        if (syncTask != null)
        {
            syncTask.cancel(true);
        }
        
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }
    
    /**
     * Background pass that reconciles cache records with reality for every item of the activity's
     * playlist. A cached entry is marked unavailable when caching is off or its file is gone, and
     * with auto-download on, QUEUED entries start downloading. When a service exists, PLAYING or
     * STREAMING marks on other tracks become STOPPED, and the service's current track gets
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio296366 activity;
        
        @Override
		protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist pl = activity.playlist;
            AudioService player = activity.audioService;
            if ((pl != null) &&
				(activity.audioCacheService != null))
			{
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                
                if (player != null)
                {
                    boolean matches = pl.isSamePlaylist(player.getPlaylist());
                    // On another playlist the current item is AudioItem.empty() and matches is
                    // false, so the status block below is skipped for every row.
                    AudioItem currentItem = (matches ? player.getCurrentItem() : AudioItem.empty());
                    
                    int limit = pl.size();
                    for (int i = 0; (i < limit); i++)
                    {
                        // The cancel check runs once per row, so a cancelled pass stops between
                        // rows.
                        if (isCancelled())
                        {
                            break;
                        }
                        
                        AudioItem item = pl.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available)
                                {
                                    // Example: caching disabled or a deleted file makes
                                    // isReallyAvailable false, so the record is set unavailable
                                    // and the rows are redrawn afterwards.
                                    boolean isReallyAvailable = keepCache && activity.isCacheFilePresent(url);
                                    if (!isReallyAvailable)
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING) ||
									     (cacheState == CacheState.STREAMING))
								{
                                    if (!matches || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // This status update runs even for rows without a cache record; a
                            // current track that is neither playing nor paused keeps whatever
                            // status it had.
                            if (matches && isCurrentItem)
                            {
                                if (player.isPlaying())
								{
									if (player.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
									}
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused())
								{
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int limit = pl.size();
                    for (int i = 0; (i < limit); i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        
                        AudioItem item = pl.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available)
                                {
                                    boolean isReallyAvailable = keepCache && activity.isCacheFilePresent(url);
                                    if (!isReallyAvailable)
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (pl != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            
            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }
        
        @Override
        protected void onCancelled()
        {
        }
        
        /**
         * Redraws the rows only after a finished, uncancelled pass that changed something.
         */
        @Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			if ((!isCancelled()) && changed)
			{
				if ((activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // pSame is computed before the playlist field is replaced, so it compares the
                // service's list with the old playlist: true when the service has no list or the
                // same one.
                boolean pSame = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSamePlaylist(playlist));
                
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist pl = Audio296366_PlaylistManager.getCurrentPlaylist();
				
				if ((pl != null))
				{
					// The loaded list takes the stored modes, is synced into the service, shown
					// and saved back to the file; if the service was on the old list, it is given
					// the new object outright.
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylistWithService(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					savePlaylistToFile();
					
                    if (pSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
					updateSeekBarState();
					if (audioService != null)
					{
						if (isServiceOnCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
                                if (blinker != null)
								{
                                    blinker.stop();
                                }
							}
						}
					}
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean pSame = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSamePlaylist(playlist));
                
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist pl = Audio296366_PlaylistManager.getCurrentPlaylist();
				
				if ((pl != null))
				{
					// Same adoption as after loading but without saving, since expandPlaylist
					// already asked the manager to save after expanding; the refresh animation
					// stops whether or not a playlist arrived.
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylistWithService(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
                    if (pSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}
				
				stopRefreshAnimation();
			}
			else if ("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName =
				intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// The status name is turned back into a PlaylistStatus; only an expansion
					// error stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		public AudioServiceReceiver()
		{
			
		}
		
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Every broadcast is ignored unless the service is on this activity's playlist, so
            // events from another playlist's playback leave the views untouched.
            if (isServiceOnCurrentPlaylist())
            {
                if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action))
                {
                    String s = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                    intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE",  0);
                    
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
					
                    switch (state)
					{
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the progress
                            // loop, and shows the pause button.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            break;
                            
                        case Preparing:
                            if (audioService != null)
							{
								// Preparing shows the new title and resets the bar and the time
								// label to zero.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
                            break;
							
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
							{
                                blinker.stop();
                            }
							break;
							
						case Stopped:
							// Stopped resets the bar and time and blanks the title unless it
							// already shows the no_track placeholder.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null))
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}
                    
					// The rows are redrawn after every state change so they reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                    
                }
				else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
                }
				else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; non-empty text arriving while
					// stopped blanks the title unless it already shows the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					
					setTrackTitle(nowPlayingText);

                }
				else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the title line.
					String message = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
					
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any of the five cache broadcasts redraws the rows below; LOADED also reruns the
			// cache sync.
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheSync();
			}
			
			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null)
			{
				// The broadcast's URI is matched against the playlist, so a track that is not in
				// it is not played.
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
				if (index != -1)
				{
					playTrackAt(index);
				}
			}
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
}
