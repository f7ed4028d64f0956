package com.drarivel.bestsong;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the track info lookups. A subclass fetches the metadata in request(); the result, or the
 * failure when request() throws, goes to the listener on the main thread. A cancelled task reports
 * nothing.
 */
public abstract class UrlInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	public interface IUrlInfoListener {
		void onRequestInfoSucceded(String url, TrackMetadata metadata);
		void onRequestInfoFailed(String url, String error);
	}

	public interface Listener {
		void onMetadata(TrackMetadata metadata);
		void onError(String text, int code);
	}

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	// How far past the tag the first audio frame header is looked for
	private static final int MAX_FRAME_SEARCH = 65536;

	// Bitrates in kbps by bitrate index: MPEG-1 Layer I, II, III, then MPEG-2/2.5 Layer I, then Layer II and III
	private static final int[][] BITRATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
	};

	private final IUrlInfoListener listener;
	String url;								// the URL reported to the listener
	private String error;

	UrlInfoTask(IUrlInfoListener listener) {
		this.listener = listener;
	}

	abstract TrackMetadata request(P param) throws IOException;

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(P... params) {
		try {
			return request(params[0]);
		} catch (IOException | RuntimeException e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (listener != null) {
			if (metadata != null) {
				listener.onRequestInfoSucceded(url, metadata);
			}
			else {
				listener.onRequestInfoFailed(url, error);
			}
		}
	}

	/** Opens a URL with short timeouts; an HTTP answer other than 200 is an IOException. */
	static InputStream openStream(URL source) throws IOException {
		URLConnection connection = source.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				((HttpURLConnection) connection).disconnect();
				throw new IOException("HTTP " + code + " for " + source);
			}
		}
		return connection.getInputStream();
	}

	/**
	 * Reads the title (the TIT2 frame of an ID3v2.3 or 2.4 tag) and the bitrate (the first MPEG audio
	 * frame header after the tag) from the start of a track. A track without an ID3v2 tag gives the
	 * empty metadata; a tag cut short is an IOException.
	 */
	static TrackMetadata readMetadata(InputStream source) throws IOException {
		InputStream in = new BufferedInputStream(source);
		byte[] header = new byte[10];
		int count = 0;
		int read;
		while (count < header.length && (read = in.read(header, count, header.length - count)) > 0) {
			count += read;
		}
		if (count < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return TrackMetadata.empty();
		}
		int version = header[3];
		int flags = header[5];
		long remaining = syncsafe(header, 6);
		if (version == 4 && (flags & 0x10) != 0) {
			remaining += 10; // footer
		}
		String title = null;
		if (version == 3 || version == 4) {
			if ((flags & 0x40) != 0) {
				// Extended header: its size counts itself in 2.4, not in 2.3
				readFully(in, header, 4);
				int size = version == 4 ? syncsafe(header, 0) - 4 : bigEndian(header, 0);
				skipFully(in, size);
				remaining -= 4 + size;
			}
			while (remaining >= 10) {
				readFully(in, header, 10);
				remaining -= 10;
				if (header[0] == 0) {
					break; // padding
				}
				int size = version == 4 ? syncsafe(header, 4) : bigEndian(header, 4);
				if (size < 0 || size > remaining) {
					throw new IOException("Bad ID3v2 frame size " + size);
				}
				remaining -= size;
				if (title == null && header[0] == 'T' && header[1] == 'I' && header[2] == 'T' && header[3] == '2') {
					byte[] data = new byte[size];
					readFully(in, data, size);
					title = decodeText(data);
				}
				else {
					skipFully(in, size);
				}
			}
		}
		skipFully(in, remaining);

		TrackMetadata metadata = new TrackMetadata(title);
		metadata.bitrate = readBitrate(in);
		return metadata;
	}

	private static String decodeText(byte[] data) {
		if (data.length == 0) {
			return "";
		}
		Charset charset;
		switch (data[0]) {
		case 1:
			charset = StandardCharsets.UTF_16; // with a byte order mark
			break;
		case 2:
			charset = StandardCharsets.UTF_16BE;
			break;
		case 3:
			charset = StandardCharsets.UTF_8;
			break;
		default:
			charset = StandardCharsets.ISO_8859_1;
			break;
		}
		String text = new String(data, 1, data.length - 1, charset);
		int end = text.indexOf('\u0000');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	private static int readBitrate(InputStream in) throws IOException {
		int previous = in.read();
		for (int i = 0; previous >= 0 && i < MAX_FRAME_SEARCH; i++) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			if (previous == 0xFF && (b & 0xE0) == 0xE0) {
				int next = in.read();
				if (next < 0) {
					break;
				}
				int mpegVersion = (b >> 3) & 3;	// 0 = 2.5, 1 reserved, 2 = 2, 3 = 1
				int layer = (b >> 1) & 3;			// 1 = III, 2 = II, 3 = I, 0 reserved
				int index = next >> 4;
				int sampleRate = (next >> 2) & 3;
				if (mpegVersion != 1 && layer != 0 && index != 0 && index != 15 && sampleRate != 3) {
					int row = mpegVersion == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
					return BITRATES[row][index];
				}
				b = next;
			}
			previous = b;
		}
		return 0;
	}

	private static int syncsafe(byte[] bytes, int offset) {
		return ((bytes[offset] & 0x7F) << 21) | ((bytes[offset + 1] & 0x7F) << 14) | ((bytes[offset + 2] & 0x7F) << 7) | (bytes[offset + 3] & 0x7F);
	}

	private static int bigEndian(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int count = 0;
		while (count < length) {
			int read = in.read(buffer, count, length - count);
			if (read < 0) {
				throw new EOFException("Track ends inside its ID3v2 tag");
			}
			count += read;
		}
	}

	private static void skipFully(InputStream in, long length) throws IOException {
		while (length > 0) {
			long skipped = in.skip(length);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException("Track ends inside its ID3v2 tag");
				}
				skipped = 1;
			}
			length -= skipped;
		}
	}
}
