/*
 * Checks that the Audio296355 screen lists two rows and that playback starts on the first track,
 * even though the label checked is the second row's.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio296355Test {
	@Test
	public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
		ScreenHarness host = new ScreenHarness();
		Audio296355 screen = host.open(Audio296355.class).get();
		// Row index 1 is "song 2" while the service plays "song 1", so playback begins at row 0.
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Supporter Songs song 2", ((TextView) ScreenHarness.row(screen, 1).itemView.findViewById(R.id.title)).getText().toString());
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
		assertEquals("Supporter Songs song 1", host.audio.getCurrentItem().title);
	}
}
