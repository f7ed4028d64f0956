/*
 * onHandleIntent picks the public folder from the ringtone type and builds the file name from the
 * trimmed title or the URL's last path segment. It then has copyTrack write the track there. Only
 * after the copy succeeds does it replace any MediaStore row for that path, insert a new one and
 * point the type's default sound at the new URI. broadcast reports either outcome.
 */
package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.drarivel.bestsong.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.drarivel.bestsong.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.drarivel.bestsong.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.drarivel.bestsong.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.drarivel.bestsong.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The item extra is required, since its url is used below without a check.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directoryType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		String urlName = Uri.parse(item.url).getLastPathSegment();
		String name = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : urlName;
		// The extension keeps the URL name from its last dot only when that dot is not the first
		// character: "song.ogg" gives ".ogg", while "track" or ".hidden" give ".mp3".
		String extension = urlName != null && urlName.lastIndexOf('.') > 0 ? urlName.substring(urlName.lastIndexOf('.')) : ".mp3";
		// Each of \ / : * ? " < > | becomes an underscore, so "AC/DC: Live" becomes "AC_DC_
		// Live.mp3".
		File target = new File(directory, name.replaceAll("[\\\\/:*?\"<>|]", "_") + extension);
		String path = target.getAbsolutePath();

		// A failed copy leaves no partial file and sets nothing
		try {
			// The mkdirs result is ignored; a folder that is still missing makes the copy throw
			// instead.
			directory.mkdirs();
			copyTrack(item, folder, target);
		}
		catch (IOException | RuntimeException e) {
			target.delete();
			broadcast(ACTION_ERROR);
			return;
		}

		// A file set before under the same name is replaced along with its MediaStore entry
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing the row with the same DATA path first keeps the insert from adding a second
		// entry for one file.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, target.length());
		// For the three known types exactly one flag is true; any other type value leaves all
		// three false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(contentUri, values);
		// A failed insert removes the copied file and leaves the default sound unchanged.
		if (uri == null) {
			target.delete();
			broadcast(ACTION_ERROR);
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		broadcast(ACTION_RINGTONE_SET);
	}

	private void broadcast(String action) {
		Intent localIntent = new Intent(action);
		// Local broadcasts stay inside the app; a receiver's filter must hold both the action and
		// the default category.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/** Copies an asset, the downloaded copy in the shared cache, or the url over HTTP, in that order. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		InputStream in;
		File cached = AudioCacheMap.getSharedCopy(item.url);
		// An asset wins over a cached copy even when one exists; its asset path gets the folder as
		// prefix when one is given.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		else if (cached != null) {
			in = new FileInputStream(cached);
		}
		else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			// A stalled server fails the job after these limits instead of blocking the worker.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			// Any answer but 200 throws, which onHandleIntent turns into ERROR after deleting the
			// file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			in = connection.getInputStream();
		}
		// Both streams close when the copy ends or throws; bytes go through an 8 KB buffer until
		// read returns -1.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}
}
