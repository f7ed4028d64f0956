/*
 * Robolectric tests for setting a track as the ringtone, notification sound or alarm sound from
 * the activity's context menu, by way of SetRingtoneService. Media is a fake content provider
 * under the "media" authority that records inserted rows, and results collects the service's
 * RINGTONE_SET and ERROR broadcasts. The tests control the write-settings app op with canWrite and
 * the storage permission with grants. Then they check the copied file in the public folder, the
 * last inserted row, and the system default URI for that sound type.
 */
package com.drarivel.bestsong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * insert records the values and returns the uri with the new row count as its id, so the first
	 * insert gets id 1; the other operations change nothing, and query returns null.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the rows outlast each provider instance; start clears them before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public int delete(Uri uri, String w, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String w, String[] a, String o) { return null; }
	}

	private Host host;
	private Audio529167 activity;
	private final List<Intent> results = new ArrayList<>();

	@Before
	public void start() {
		Host.startServer();
		host = new Host();
		Media.rows.clear();
		// MediaStore audio uris use the "media" authority, so the service's inserts land here.
		Robolectric.setupContentProvider(Media.class, "media");
		activity = host.launch().get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { results.add(i); }
		}, filter);
	}

	/**
	 * MODE_ERRORED denies the write-settings op for this app's uid, which makes the activity ask
	 * for the settings screen.
	 */
	private void canWrite(boolean allowed) {
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Waits for a broadcast and removes the oldest, so successive calls return results in order.
	 */
	private Intent result() {
		host.waitFor("a result", () -> !results.isEmpty());
		return results.remove(0);
	}

	private Intent set(int row, int titleRes) {
		Host.choose(activity, row, titleRes);
		return result();
	}

	/**
	 * Drains the started-service queue and returns true if any entry is SetRingtoneService; the
	 * entries read are consumed.
	 */
	private boolean serviceStarted() {
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().endsWith(".SetRingtoneService")) return true;
		return false;
	}

	private void assertSet(Intent result, int type, String folder, String name, byte[] audio, String flag) throws Exception {
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		ContentValues row = Media.rows.get(Media.rows.size() - 1);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(flag));
		// The expected default URI uses the row count as its id, matching the id that Media.insert
		// returned for the last row.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Media.rows.size()), getActualDefaultRingtoneUri(host.app, type));
	}

	private static byte[] bytes(InputStream in) throws Exception {
		// Try-with-resources on the parameter closes the stream after it is read in full.
		try (in) { return in.readAllBytes(); }
	}

	@Test // ringtone from an asset: explanation, write-settings screen, storage permission, then the copy is set
	public void ringtoneFromAsset() throws Exception {
		canWrite(false);
		Host.choose(activity, 0, R.string.audio_context_menu_ringtone);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the pending tasks so the settings activity start is recorded.
		host.advance(0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		canWrite(true);
		// The result arrives after the op is allowed, so the flow goes on to request the storage
		// permission.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The copy is named after the track title plus ".mp3", and its bytes must equal the
		// asset's.
		assertSet(result(), TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Morning Tone.mp3",
				bytes(host.app.getAssets().open("Audio529167/track1.mp3")), MediaStore.Audio.Media.IS_RINGTONE);
	}

	@Test // notification sound from the remote file
	public void notificationFromRemote() throws Exception {
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The expected bytes are fetched from the test server directly; row 3 is the "Remote
		// Sample" track.
		byte[] audio = bytes(new URL("http://localhost:8000/remote_sample.mp3").openStream());
		assertSet(set(3, R.string.audio_context_menu_notification_sound), TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				"Remote Sample.mp3", audio, MediaStore.Audio.Media.IS_NOTIFICATION);
	}

	@Test // live stream, no storage: toasts; no phone: no ringtone item; a refusal drops the request
	public void refusals() {
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 4 is the live stream, which is refused with a toast before any service start.
		Host.choose(activity, 4, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertFalse(serviceStarted());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.choose(activity, 0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
		assertFalse(serviceStarted());

		// With no phone radio, the ringtone entry is gone from the menu but the alarm entry
		// remains.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(Host.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
		assertNotNull(Host.contextItem(activity, 0, R.string.audio_context_menu_alarm_sound));

		canWrite(false);
		Host.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.advance(0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		canWrite(true);
		// A later result for request code 50, with the op now allowed, still starts no service,
		// which shows the declined request was dropped.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertFalse(serviceStarted());
	}

	@Test // a copy that fails broadcasts ERROR and sets nothing
	public void failedCopy() {
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 3 now points at a URL the test server does not serve, so the copy fails.
		Host.shown(activity).items.set(3,
				new AudioItem("http://localhost:8000/missing.mp3", "Missing", "", null));
		assertEquals(SetRingtoneService.ACTION_ERROR, set(3, R.string.audio_context_menu_notification_sound).getAction());
		assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
		assertTrue(Media.rows.isEmpty());
		// A failed copy leaves no partial file in the notifications folder.
		assertArrayEquals(new String[0], Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).list());
	}
}
