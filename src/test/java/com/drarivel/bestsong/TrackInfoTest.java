package com.drarivel.bestsong;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/** The platform's managed dialogs (removeDialog dismisses, rotation restores), which ShadowActivity replaces. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected void showDialog(int id) {
			reflector(Platform.class, realActivity).showDialog(id, null);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Platform.class, realActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	private final Host host;
	private final AtomicInteger hits = new AtomicInteger();
	private String page;

	public TrackInfoTest() {
		Host.startServer();
		host = new Host();
	}

	private Dialog info(Audio529167 activity, int row) {
		Host.choose(activity, row, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private HttpServer serve() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String get(String url) throws IOException {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test // the live stream shows the server's song and figures at that moment
	public void liveStreamInfo() throws Exception {
		Audio529167 activity = host.launch().get();
		try (InputStream live = new URL("http://localhost:8000/live").openStream()) {
			live.read();
			Dialog dialog = info(activity, 4);
			String[] f = get("http://localhost:8000/7.html").replaceAll(".*<body>|</body>.*", "").split(",", 7);
			assertEquals("Live Stream\n\n" + f[6], text(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: " + f[0] + " (" + f[4] + " unique)\nPeak listeners: " + f[2]
					+ "\nMaximum listeners: " + f[3] + "\nBitrate: " + f[5] + " kbps", text(dialog, R.id.shoutcast_text));
			assertEquals("The endless stream of the sample server", text(dialog, R.id.description_text));
		}
	}

	@Test // asset and remote tracks show the title from their tags; a tag-less one its item's title and description
	public void trackInfoFromTags() {
		Audio529167 activity = host.launch().get();
		Dialog dialog = info(activity, 0);
		assertEquals("Morning Tone\n\nMorning Tone", text(dialog, R.id.title_text));
		assertEquals("A short tone in the assets", text(dialog, R.id.description_text));
		dialog.dismiss();
		dialog = info(activity, 3);
		assertEquals("Remote Sample\n\nRemote Sample", text(dialog, R.id.title_text));
		dialog.dismiss();
		dialog = info(activity, 2);
		assertEquals("Plain Tone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("An asset track without tags", text(dialog, R.id.description_text));
	}

	@Test // a live stream whose /7.html is not Shoutcast's is remembered; asking again queries nothing
	public void badStatisticsPage() throws Exception {
		page = "<html><body>Welcome</body></html>";
		HttpServer server = serve();
		try {
			Audio529167 activity = host.launch().get();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			Host.shown(activity).items.set(4, new AudioItem(url, "Odd Stream", "Not a radio", new AudioItem.StreamInfo(-1)));
			for (int i = 0; i < 2; i++) {
				Dialog dialog = info(activity, 4);
				assertEquals("Odd Stream", text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				assertEquals("Not a radio", text(dialog, R.id.description_text));
				assertEquals(url, activity.lastBadHtml);
				assertEquals(1, hits.get());
				dialog.dismiss();
			}
		} finally {
			server.stop(0);
		}
	}

	@Test // an asset that can't be opened closes the progress dialog and opens nothing else
	public void missingAsset() {
		Audio529167 activity = host.launch().get();
		Host.shown(activity).items.set(1, new AudioItem("missing.mp3", "Missing", "Gone", null));
		Host.choose(activity, 1, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		host.waitFor("the progress dialog to close", () -> !progress.isShowing());
		host.settle(300);
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(activity.pendingItem);
	}

	@Test // rotating keeps the info dialog, its texts and its scroll position
	public void rotationKeepsDialog() {
		ActivityController<Audio529167> controller = host.launch();
		StringBuilder description = new StringBuilder("Long");
		for (int i = 0; i < 200; i++) {
			description.append("\nline ").append(i);
		}
		Host.shown(controller.get()).items.set(2, new AudioItem("track3.mp3", "Plain Tone", description.toString(), null));
		Dialog dialog = info(controller.get(), 2);
		View scroll = dialog.findViewById(R.id.scrollview);
		host.waitFor("the dialog's layout", () -> scroll.getHeight() > 0);
		scroll.scrollTo(0, 150);
		assertEquals(150, scroll.getScrollY());
		controller.recreate();
		host.waitFor("the dialog again", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("Plain Tone", text(again, R.id.title_text));
		assertEquals(description.toString(), text(again, R.id.description_text));
		host.waitFor("the scroll position", () -> again.findViewById(R.id.scrollview).getScrollY() == 150);
	}

	@Test // a 7.html body, with commas in the song title; malformed answers fail
	public void statisticsPage() throws Exception {
		HttpServer server = serve();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			page = "<HTML><BODY class=x>3,1,7,32,2,64, Hits, Vol. 2, Live </BODY></HTML>";
			TrackMetadata m = new ShoutcastInfoTask(null).doInBackground(url);
			assertEquals("Hits, Vol. 2, Live", m.getStreamTitle());
			assertArrayEquals(new int[] {3, 1, 7, 32, 2, 64},
					new int[] {m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
			for (String bad : new String[] {"3,1,7,32,2,64,Song", "<body>3,1,7,32,2,Song</body>", "<body>x,1,7,32,2,64,Song</body>"}) {
				page = bad;
				assertNull(bad, new ShoutcastInfoTask(null).doInBackground(url));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test // tag-less bytes give the empty metadata; an ID3v2.4 UTF-8 title is read; a tag cut short fails
	public void trackTags() throws Exception {
		byte[] frames = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0, 0, 0, 0, 0};
		assertSame(TrackMetadata.empty(), UrlInfoTask.readMetadata(new ByteArrayInputStream(frames)));
		byte[] title = "\u0003Caf\u00e9".getBytes(StandardCharsets.UTF_8);
		byte[] tag = new byte[20 + title.length + frames.length];
		System.arraycopy(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + title.length), 'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length}, 0, tag, 0, 18);
		System.arraycopy(title, 0, tag, 20, title.length);
		System.arraycopy(frames, 0, tag, 20 + title.length, frames.length);
		TrackMetadata m = UrlInfoTask.readMetadata(new ByteArrayInputStream(tag));
		assertEquals("Caf\u00e9", m.getStreamTitle());
		assertEquals(128, m.bitrate);
		assertThrows(IOException.class, () -> UrlInfoTask.readMetadata(new ByteArrayInputStream(tag, 0, 16)));
	}
}
