/*
 * Checks that Audio296369, opened through the launcher entry, lists three tracks, plays the first
 * with its own playlist id, and switches to the third track when its row is tapped.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296369Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296369 screen = host.open(Audio296369.class).get();

		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder song 3", ((TextView) ScreenHarness.row(screen, 2).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Placeholder song 1", host.audio.getCurrentItem().title);
		assertEquals("Audio296369/playlist_778367_495624_296369", host.audio.getPlaylist().id);

		// Index 2 is the last of the three rows, and deliver runs the intent that the tap started.
		ScreenHarness.row(screen, 2).itemView.performClick();
		host.deliver();
		assertEquals("Placeholder song 3", host.audio.getCurrentItem().title);
	}
}
