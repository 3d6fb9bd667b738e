/*
 * Tests, under Robolectric, the screen's row-menu actions that copy a track into public storage
 * and make it the default ringtone, notification or alarm sound. A provider registered under the
 * media-store authority keeps each inserted row in a static list, and the list's size becomes the
 * id of the returned uri. The setup step clears that list, so row ids start from 1 in each test.
 * assertSet checks the copied bytes against the bundled asset, checks the row's columns, and
 * checks that the default sound points at the newest row. The other tests switch the
 * write-settings app-op and the storage state to drive the permission dialog and the refusal
 * messages.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio296330RingtoneTest {
	/**
	 * Granted before the first menu choice in the tests that expect a copy or a refusal message at
	 * once; the dialog test leaves it ungranted so the screen has to request it.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/** The host's media store: keeps what is inserted, answers its type, and (as a device's does) deletes a row's file with it. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the tests can read what the provider received without a handle on the instance
		 * Robolectric builds; cleared in open so ids do not carry over from one test to the next.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * The id is the list size after adding, so the first insert answers .../1 and the fourth
		 * .../4; assertSet expects the default sound at exactly that uri.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Reads the first selection argument as a file path and removes that file, answering 1
		 * when the delete succeeds and 0 otherwise, so deleting a row also removes its copied
		 * file.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return new File(args[0]).delete() ? 1 : 0; }
		@Override public String getType(Uri uri) { return "audio/ogg"; }
		/**
		 * Queries answer no cursor and updates change no row; the tests assert only on inserted
		 * rows and on files.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Built fresh for each test; its app field is the application whose permissions and app-ops
	 * the helpers change.
	 */
	private ScreenHarness host;
	private Audio296330 screen;

	/**
	 * The list is cleared before the provider is registered, so ids restart at 1; the storage
	 * state is set to mounted because, as the last test shows, removed storage makes the screen
	 * refuse with a message instead of copying.
	 */
	@Before
	public void open() {
		MediaStoreProvider.rows.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new ScreenHarness();
		screen = host.open(Audio296330.class).get();
	}

	private void grant(String permission) {
		shadowOf(host.app).grantPermissions(permission);
	}

	/** The "modify system settings" switch of the system settings screen. */
	private void allowWriteSettings(boolean allowed) {
		// MODE_ALLOWED lets the action go ahead; MODE_ERRORED for this app's uid and package is
		// what makes the screen show its dialog in the second test.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Reads the system setting for that sound type; it stays null while the screen has set
	 * nothing, which the tests use to show that a step was refused.
	 */
	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	/**
	 * The expected file is song1.ogg inside the public folder for the type. Its bytes must equal
	 * the asset's, and the row must hold its absolute path, the title and the type flag set to
	 * true. The expected id is rows.size(), which is the newest row: after the third choice it is
	 * .../media/3.
	 */
	private void assertSet(int type, String folder, ContentValues row, String flag) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), "song1.ogg");
		try (InputStream asset = screen.getAssets().open("Audio296330/song1.ogg")) {
			assertArrayEquals(readAll(asset), Files.readAllBytes(file.toPath()));
		}
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Placeholder song 1", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(flag));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStoreProvider.rows.size()), defaultSound(type));
	}

	/**
	 * Copies in 4096-byte chunks until read answers -1; for example, a 10000-byte asset takes
	 * reads of 4096, 4096 and 1808 bytes.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Picks entry group from the popup menu of row 0; the first test pairs 1 with ringtone, 2 with
	 * notification and 3 with alarm.
	 */
	private void choose(int group) {
		ScreenHarness.chooseFromRowMenu(screen, 0, group);
		host.deliver();
	}

	/**
	 * The four choices make four rows in order. The last one sets the ringtone again with the same
	 * folder and file name, so the file must be there with full content after the earlier entry's
	 * delete, and the expected id becomes 4.
	 */
	@Test
	public void eachMenuEntrySetsTheTrackAsThatDefaultSound() throws Exception {
		grant(STORAGE);

		choose(1);
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStoreProvider.rows.get(0), MediaStore.Audio.AudioColumns.IS_RINGTONE);
		choose(2);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStoreProvider.rows.get(1), MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		choose(3);
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStoreProvider.rows.get(2), MediaStore.Audio.AudioColumns.IS_ALARM);
		// Set again: the earlier entry goes, the new copy stays.
		choose(1);
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStoreProvider.rows.get(3), MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	/**
	 * Covers both buttons of the write-settings dialog. Accepting leads to the settings screen
	 * and, on return, to the storage request; cancelling drops the action even if the settings
	 * screen later reports back.
	 */
	@Test
	public void withoutWriteSettingsTheDialogAsksAndTheActionResumesOnReturn() {
		allowWriteSettings(false);
		choose(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		// The intent is kept so that the result can be sent back to the screen later, both here
		// and in the cancelled case.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Granted on the settings screen; back in the app the storage permission is asked next.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertArrayEquals(new String[]{STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		grant(STORAGE);
		// Answers the storage request with code 2 and result 0, which is
		// PackageManager.PERMISSION_GRANTED, after the grant itself is in place.
		screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});
		host.deliver();
		// Only the notification choice inserted anything, so there is one row and the default
		// notification sound is id 1.
		assertEquals(1, MediaStoreProvider.rows.size());
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), defaultSound(RingtoneManager.TYPE_NOTIFICATION));

		// Cancelled: coming back from the settings screen later sets nothing.
		allowWriteSettings(false);
		choose(3);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		allowWriteSettings(true);
		// The same result arrives after the negative button; the row count stays 1 and the alarm
		// sound stays unset, so the cancelled choice was not kept for resumption.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.deliver();
		assertEquals(1, MediaStoreProvider.rows.size());
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Both refusals name the sound type in the screen's message, and neither inserts a row or
	 * changes a default sound.
	 */
	@Test
	public void aLiveStreamOrUnmountedStorageIsRefusedWithTheScreensMessage() {
		grant(STORAGE);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(1);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Builds a one-item playlist whose only entry is a network address with type "stream",
		// sets it as the manager's current playlist, and broadcasts the loaded action with the
		// default category so the screen takes it up before row 0 is chosen.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio296330/playlist_778367_495624_296330", "Live");
		Audio296330_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"http://127.0.0.1:9/live"}, new String[]{"Live radio"}, new String[]{""}, new String[]{"stream"}).build());
		screen.sendBroadcast(new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.deliver();
		choose(3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}
}
