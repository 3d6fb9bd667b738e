/*
 * Drives Audio296330 through track endings under each repeat and shuffle mode, through Previous
 * from the first track, and through a track whose file cannot be opened. Every track reports a
 * length of one second, so idling the main looper for 1.1 s ends the current track. deliver then
 * hands the resulting intents to the audio service. playRow and trackEnds must each be followed by
 * a read of host.audio, since state only changes after deliver.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** What happens when a track ends, by repeat and shuffle mode, and when a track cannot be played. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	private ScreenHarness host;
	private Audio296330 screen;

	@Before
	public void openWithOneSecondTracks() {
		host = new ScreenHarness();
		// This replaces the 90-second media info that the ScreenHarness constructor set, and it
		// must happen before the screen opens so its tracks get the one-second length.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		screen = host.open(Audio296330.class).get();
	}

	private String playing() {
		return host.audio.getCurrentItem().title;
	}

	private void playRow(int index) {
		ScreenHarness.row(screen, index).itemView.performClick();
		host.deliver();
	}

	private void trackEnds() {
		// 1100 ms is past the 1000 ms track length, so the player's completion fires within this
		// idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.deliver();
	}

	@Test
	public void atTheEndRepeatDecidesWhatPlaysNext() {
		// In the starting repeat mode, the end of song 1 moves on to song 2.
		trackEnds();
		assertEquals("Placeholder song 2", playing());

		// Row 2 is the last track. With no repeat, its end stops playback instead of wrapping
		// around.
		playRow(2);
		trackEnds();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// Under single repeat, song 2 plays again after it ends.
		playRow(1);
		trackEnds();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 2", playing());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Under repeat all, the end of the last track wraps to the first.
		playRow(2);
		trackEnds();
		assertEquals("Placeholder song 1", playing());
	}

	@Test
	public void shufflePlaysEachTrackOnceARound() {
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		Set<String> heard = new HashSet<>();
		// Three endings over three tracks give three distinct titles only if no track comes up
		// twice in one round.
		for (int i = 0; i < 3; i++) {
			heard.add(playing());
			trackEnds();
		}
		assertEquals(3, heard.size());
	}

	@Test
	public void previousFromTheFirstTrackGoesToTheLast() {
		// Previous from the first of three tracks wraps to the third.
		screen.findViewById(R.id.prev).performClick();
		host.deliver();
		assertEquals("Placeholder song 3", playing());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithItsMessage() {
		// This playlist's second entry names a file that the player cannot open.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio296330/playlist_778367_495624_296330", null);
		Audio296330_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"song1.ogg", "gone.ogg"},
				new String[]{"Placeholder song 1", "Gone"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build());
		// The PLAYLIST_LOADED broadcast makes the screen pick up the manager's new current
		// playlist.
		screen.sendBroadcast(new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.deliver();

		playRow(1);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
		// The title view shows the open-error string with the failing file's name, here
		// "gone.ogg".
		assertEquals(screen.getString(R.string.error_open_file, "gone.ogg"), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
