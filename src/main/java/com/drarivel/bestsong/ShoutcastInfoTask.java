package com.drarivel.bestsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast server's statistics page, /7.html on the stream's host:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * inside the page body (the song title may hold commas). Any other answer is a failure.
 */
public class ShoutcastInfoTask extends UrlInfoTask<String> {

	private static final int MAX_PAGE_LENGTH = 8192;
	/**
	 * Non-greedy and DOTALL, so the first body is matched even across line breaks.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public ShoutcastInfoTask(IUrlInfoListener listener) {
		super(listener);
	}

	@Override
	TrackMetadata request(String streamUrl) throws IOException {
		// The listener gets the stream URL, not the statistics page URL.
		url = streamUrl;
		URL stream = new URL(streamUrl);
		String page;
		// Same scheme, host and port as the stream; a URL without a port gives -1, the protocol's
		// default.
		try (InputStream in = openStream(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"))) {
			// A server that answers with audio instead of the page must not keep the task reading
			page = Playlist.readText(in, MAX_PAGE_LENGTH);
		}
		Matcher matcher = BODY.matcher(page);
		if (!matcher.find()) {
			throw new IOException("No Shoutcast statistics at " + streamUrl);
		}
		// Limit 7 keeps commas in the song title: "5,1,9,100,7,128,A, B" gives the title "A, B".
		String[] fields = matcher.group(1).split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Bad Shoutcast statistics: " + matcher.group(1));
		}
		TrackMetadata metadata = new TrackMetadata(fields[6].trim());
		// A non-numeric field throws NumberFormatException, which the base task reports as a
		// failure.
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.status = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		return metadata;
	}
}
