package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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
 * RINGTONE_SET (with the type and the content uri) or ERROR (with a message).
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	// Request extras
	public static final String EXTRA_AUDIO_ITEM = "com.drarivel.bestsong.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.drarivel.bestsong.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.drarivel.bestsong.SetRingtoneService.RINGTONE_TYPE";

	// Result actions and extras. RINGTONE_SET carries EXTRA_RINGTONE_TYPE and EXTRA_RINGTONE_URI.
	public static final String ACTION_RINGTONE_SET = "com.drarivel.bestsong.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.drarivel.bestsong.SetRingtoneService.ERROR";
	public static final String EXTRA_RINGTONE_URI = "com.drarivel.bestsong.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = "com.drarivel.bestsong.SetRingtoneService.ERROR_MESSAGE";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;
	// A stream that does not end is cut off here rather than filling the storage.
	private static final long MAX_SIZE = 32L * 1024 * 1024;

	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		String directoryType = getDirectoryType(type);
		if (directoryType == null) {
			broadcastError("Invalid sound type: " + type);
			return;
		}
		if (item == null || (!item.isAsset() && !item.hasStream())) {
			broadcastError("No track to set");
			return;
		}
		if (item.streamInfo.isLive()) {
			broadcastError("A live stream cannot be set as a sound");
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError("External storage is not available");
			return;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
			broadcastError("Could not create folder " + directory);
			return;
		}
		File target = new File(directory, makeFileName(item));

		// The audio is copied to a temporary file first, so a failed copy leaves no partial
		// file and does not touch a file of the same name that is already there.
		File temp = null;
		try {
			temp = File.createTempFile(".ringtone", ".part", directory);
			long size = copyTrack(item, folder, temp);
			if (size <= 0) {
				throw new IOException("No audio data in " + item.url);
			}
		}
		catch (IOException | RuntimeException e) {
			Log.w(TAG, "Could not copy " + item.url, e);
			if (temp != null) {
				temp.delete();
			}
			broadcastError("Could not copy " + item.url + ": " + e.getMessage());
			return;
		}

		// A file of the same name is replaced, together with its MediaStore entry.
		String path = target.getAbsolutePath();
		// The public folders are on external storage, so the entry goes to the external volume.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try {
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		}
		catch (RuntimeException e) {
			Log.w(TAG, "Could not remove the old entry of " + path, e);
		}
		if (target.exists()) {
			target.delete();
		}
		if (!temp.renameTo(target)) {
			temp.delete();
			broadcastError("Could not write " + path);
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, makeTitle(item, target));
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, target.length());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = null;
		try {
			uri = getContentResolver().insert(contentUri, values);
		}
		catch (RuntimeException e) {
			Log.w(TAG, "Could not add " + path + " to the MediaStore", e);
		}
		if (uri == null) {
			target.delete();
			broadcastError("Could not add " + path + " to the media store");
			return;
		}

		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (RuntimeException e) {
			// For example a SecurityException when the app may not write the system settings
			Log.w(TAG, "Could not set " + uri, e);
		}
		// The platform ignores a uri it cannot resolve without throwing, so the setting is read back.
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			try {
				getContentResolver().delete(uri, null, null);
			}
			catch (RuntimeException e) {
				Log.w(TAG, "Could not remove " + uri, e);
			}
			target.delete();
			broadcastError("Could not set " + path + " as the default sound");
			return;
		}

		Intent localIntent = new Intent(ACTION_RINGTONE_SET);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
		localIntent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String message) {
		Intent localIntent = new Intent(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(localIntent);
	}

	/** The public folder for a RingtoneManager type, or null for any other value. */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Copies the track to the file: an asset, the downloaded copy in the shared cache, or the
	 * url over HTTP, in that order. Returns the number of bytes copied.
	 */
	private long copyTrack(AudioItem item, String folder, File file) throws IOException {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			if (item.isAsset()) {
				String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
				in = getAssets().open(assetPath);
			}
			else {
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				String cachedPath = (cache != null && cache.isDownloaded(item.url)) ? cache.getFilePath(item.url) : null;
				if (cachedPath != null && new File(cachedPath).isFile()) {
					in = new FileInputStream(cachedPath);
				}
				else {
					connection = (HttpURLConnection)new URL(item.url).openConnection();
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setInstanceFollowRedirects(true);
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code);
					}
					in = connection.getInputStream();
				}
			}
			return copy(in, file);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					// Nothing more to do
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static long copy(InputStream in, File file) throws IOException {
		long total = 0;
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				total += count;
				if (total > MAX_SIZE) {
					throw new IOException("Track is too large");
				}
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
		return total;
	}

	/** The last path part of the url, without a query or fragment. */
	private static String getUrlFileName(String url) {
		String name = url;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		int slash = name.lastIndexOf('/');
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		return Uri.decode(name);
	}

	/** The extension of the url file name with its dot, ".mp3" when it has none. */
	private static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot > 0 && dot < fileName.length() - 1 && fileName.length() - dot <= 5) {
			String extension = fileName.substring(dot);
			if (extension.substring(1).matches("[A-Za-z0-9]+")) {
				return extension;
			}
		}
		return ".mp3";
	}

	/** Leaves out the characters a file name cannot hold. */
	private static String cleanFileName(String name) {
		String clean = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		while (clean.startsWith(".")) {
			clean = clean.substring(1);
		}
		if (clean.length() > 100) {
			clean = clean.substring(0, 100).trim();
		}
		return clean;
	}

	/** The file name: the title with the extension of the url, else the url file name. */
	private static String makeFileName(AudioItem item) {
		String urlName = getUrlFileName(item.url);
		String extension = getExtension(urlName);
		String name = (item.title != null) ? cleanFileName(item.title) : "";
		if (name.length() <= 0) {
			name = cleanFileName(urlName);
		}
		if (name.length() <= 0) {
			name = "sound";
		}
		if (!name.toLowerCase().endsWith(extension.toLowerCase())) {
			name += extension;
		}
		return name;
	}

	private static String makeTitle(AudioItem item, File file) {
		if (item.title != null && item.title.trim().length() > 0) {
			return item.title.trim();
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}
}
