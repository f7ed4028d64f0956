/**
 * A small stand-in for a Shoutcast server, written for this app's sample tracks; not the real product.
 * It listens on localhost (127.0.0.1), answers HTTP/1.0 with a thread per connection, and serves:
 * /remote_sample.mp3 and /pls_song.mp3 (short mp3 files made in code: an ID3v2.3 title tag and
 * silent MPEG-1 Layer III frames, 128 kbps, 44.1 kHz), /playlist.pls (the live stream and
 * pls_song.mp3 on the port it really listens on), /live (an endless stream of silent frames, sent
 * at about real time; each open connection is a listener) and /7.html (the Shoutcast statistics of
 * /live, computed from its own state). Anything else is 404.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer {

	private static final int BITRATE = 128;
	private static final int SAMPLE_RATE = 44100;
	private static final int SAMPLES_PER_FRAME = 1152;
	private static final int FRAME_SIZE = 144 * BITRATE * 1000 / SAMPLE_RATE; // 417 bytes, no padding
	private static final int MAX_LISTENERS = 32;
	private static final long SONG_MILLIS = 60000;	// the live "song" changes every minute
	private static final long BURST_MILLIS = 1000;	// audio sent ahead on connect, so players start quickly

	private final ServerSocket serverSocket;
	private final Set<String> listenerAddresses = new HashSet<>();
	private final byte[] remoteSample = mp3("Remote Sample", 8);
	private final byte[] plsSong = mp3("Pls Song", 5);
	private final long startTime = System.currentTimeMillis();
	private Thread acceptThread;
	private int currentListeners;
	private int peakListeners;

	private ShoutcastServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	/** Starts a server on the port (0 = any free port) and returns once it accepts connections. */
	public static ShoutcastServer start(int port) throws IOException {
		final ShoutcastServer server = new ShoutcastServer(port);
		server.acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				server.acceptLoop();
			}
		}, "ShoutcastServer:" + server.getPort());
		server.acceptThread.setDaemon(true);
		server.acceptThread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		ShoutcastServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("Shoutcast stand-in listening on http://localhost:" + server.getPort() + "/");
		server.acceptThread.join();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				break;
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						handle(socket);
					} catch (IOException e) {
						// the client went away
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							// already closed
						}
					}
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void handle(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		if (requestLine == null) {
			return;
		}
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			// headers are not used
		}
		String[] parts = requestLine.split(" ");
		String path = parts.length > 1 ? parts[1] : "/";
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}

		OutputStream out = socket.getOutputStream();
		switch (path) {
		case "/remote_sample.mp3":
			send(out, "200 OK", "audio/mpeg", remoteSample);
			break;
		case "/pls_song.mp3":
			send(out, "200 OK", "audio/mpeg", plsSong);
			break;
		case "/playlist.pls":
			send(out, "200 OK", "audio/x-scpls", playlist().getBytes(StandardCharsets.UTF_8));
			break;
		case "/7.html":
			send(out, "200 OK", "text/html", statistics().getBytes(StandardCharsets.UTF_8));
			break;
		case "/live":
			stream(socket, out);
			break;
		default:
			send(out, "404 Not Found", "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
			break;
		}
	}

	private static void send(OutputStream out, String status, String contentType, byte[] body) throws IOException {
		String headers = "HTTP/1.0 " + status + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private String playlist() {
		String base = "http://localhost:" + getPort();
		return "[playlist]\n"
				+ "NumberOfEntries=2\n"
				+ "File1=" + base + "/live\n"
				+ "Title1=Live radio\n"
				+ "Length1=-1\n"
				+ "File2=" + base + "/pls_song.mp3\n"
				+ "Title2=Pls Song\n"
				+ "Length2=5\n"
				+ "Version=2\n";
	}

	// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	private synchronized String statistics() {
		// Stream status is always 1 in this stub; a real Shoutcast server reports 0 while no
		// source is connected.
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE + "," + songTitle() + "</body></html>";
	}

	private String songTitle() {
		return "Live Song " + (1 + (System.currentTimeMillis() - startTime) / SONG_MILLIS);
	}

	/** Sends silent frames at about real time until the client goes. */
	private void stream(Socket socket, OutputStream out) throws IOException {
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(socket.getInetAddress().getHostAddress());
		}
		try {
			// Plain HTTP headers only, with no icy- fields or in-stream metadata, unlike a
			// Shoutcast v1 server, which answers a stream request with ICY 200 OK and icy-
			// headers.
			String headers = "HTTP/1.0 200 OK\r\n"
					+ "Content-Type: audio/mpeg\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
			byte[] frame = silentFrame();
			long start = System.currentTimeMillis();
			long sent = 0;
			while (true) {
				long due = (System.currentTimeMillis() - start + BURST_MILLIS) * SAMPLE_RATE / SAMPLES_PER_FRAME / 1000;
				for (; sent < due; sent++) {
					out.write(frame);
				}
				out.flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/** An mp3 file of about the given length: an ID3v2.3 tag with a TIT2 title, then silent frames. */
	private static byte[] mp3(String title, int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
		int frameSize = 1 + text.length;		// encoding byte (0 = ISO-8859-1) and the text
		int tagSize = 10 + frameSize;
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) ((tagSize >> 21) & 0x7F), (byte) ((tagSize >> 14) & 0x7F), (byte) ((tagSize >> 7) & 0x7F), (byte) (tagSize & 0x7F)}, 0, 10);
		out.write(new byte[] {'T', 'I', 'T', '2',
				(byte) (frameSize >> 24), (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize, 0, 0}, 0, 10);
		out.write(0);
		out.write(text, 0, text.length);
		byte[] frame = silentFrame();
		int frames = (seconds * SAMPLE_RATE + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
		for (int i = 0; i < frames; i++) {
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono, no CRC; all-zero side info and data decode to silence. */
	private static byte[] silentFrame() {
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		return frame;
	}
}
