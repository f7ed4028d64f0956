package com.drarivel.bestsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads a remote track's title and bitrate from the first bytes of its stream. */
public class StreamInfoTask extends UrlInfoTask<String> {

	public StreamInfoTask(IUrlInfoListener listener) {
		super(listener);
	}

	@Override
	TrackMetadata request(String streamUrl) throws IOException {
		// Set before the request, so a failure is also reported with this URL.
		url = streamUrl;
		try (InputStream in = openStream(new URL(streamUrl))) {
			return readMetadata(in);
		}
	}
}
