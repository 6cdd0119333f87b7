/*
 * Stand-in for the outside Shoutcast-style stream server that the app's live stream, remote
 * files and M3U playlist come from; the real one cannot be had here. It serves on localhost:
 *   GET /stream              a live stream: an endless generated tone (8 kHz, 8-bit mono PCM in
 *                            a WAV header of unknown length), counted as a listener while connected
 *   GET /7.html              the Shoutcast v1 status page, from the server's own state:
 *                            current,status,peak,max,unique,bitrate,song
 *   GET /files/<name>.wav    a generated WAV tone, a few seconds long (length from the name)
 *   GET /playlists/mix.m3u   an M3U listing some of the /files/ tracks
 * The port is the system property "streamserver.port" (default 8765) for main().
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves generated tones and its own listener counts, where a real Shoutcast server relays the
 * audio and song titles that a source encoder sends it.
 */
public final class StreamServer
{
	private static final int SAMPLE_RATE = 8000;
	/** kbps of 8-bit mono PCM */
	private static final int BITRATE = SAMPLE_RATE * 8 / 1000;
	/** Listener capacity; /stream refuses further clients. */
	private static final int MAX_LISTENERS = 32;
	/** The current show changes every this many milliseconds. */
	private static final long SHOW_MILLIS = 60000;
	private static final String[] SHOW_TITLES = {"Morning Tones", "Midday Hum", "Evening Drone"};
	private static final int[] SHOW_HERTZ = {440, 523, 330};
	private static final String[] MIX_TRACKS = {"midnight", "city_lights", "last_train"};

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startMillis = System.currentTimeMillis();
	/** Remote address of each connected /stream client; guarded by itself. */
	private final List<String> listeners = new ArrayList<>();
	private int peakListeners;
	private volatile boolean running = true;

	private StreamServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts serving on the port (0: any free port). */
	public static StreamServer start(int port) throws IOException
	{
		return new StreamServer(port);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		StreamServer streamServer = start(Integer.getInteger("streamserver.port", 8765));
		System.out.println("Stream server on http://localhost:" + streamServer.port() + "/");
		// The server's dispatcher thread keeps the JVM running until it is killed.
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod()))
				send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/stream"))
				stream(exchange);
			else if (path.equals("/7.html"))
				send(exchange, 200, "text/html; charset=utf-8", statusPage().getBytes(StandardCharsets.UTF_8));
			else if (path.matches("/files/[A-Za-z0-9_-]+\\.wav"))
				send(exchange, 200, "audio/x-wav", file(path.substring(7, path.length() - 4)));
			else if (path.equals("/playlists/mix.m3u"))
				send(exchange, 200, "audio/x-mpegurl", mix().getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Index of the show now on air. */
	private int show()
	{
		return (int)((System.currentTimeMillis() - startMillis) / SHOW_MILLIS % SHOW_TITLES.length);
	}

	private String statusPage()
	{
		int current;
		int unique;
		int peak;
		synchronized (listeners)
		{
			current = listeners.size();
			unique = new HashSet<>(listeners).size();
			peak = peakListeners;
		}
		int show = show();
		String song = SHOW_TITLES[show] + " - " + SHOW_HERTZ[show] + " Hz";
		song = song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The status field is always 1 here, whereas a real Shoutcast v1 server reports 0 while no
		// source is connected.
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
				+ BITRATE + "," + song + "</body></html>";
	}

	/** Sends the tone of the current show in real time until the client leaves or the server stops. */
	private void stream(HttpExchange exchange) throws IOException
	{
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners)
		{
			if (listeners.size() >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// The reply uses an ordinary HTTP 200 status line and ignores any Icy-MetaData request
			// header, so it never sends icy-metaint or in-stream song titles. A real Shoutcast v1
			// server answers ICY 200 OK and interleaves title metadata into the audio when the
			// client asks for it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// The length is unknown, so the header claims the largest size.
			out.write(wavHeader(Integer.MAX_VALUE - 36));
			byte[] chunk = new byte[SAMPLE_RATE / 10];
			long sample = 0;
			long next = System.nanoTime();
			while (running)
			{
				int hertz = SHOW_HERTZ[show()];
				for (int i = 0; i < chunk.length; i++, sample++)
					chunk[i] = tone(hertz, sample);
				out.write(chunk);
				out.flush();
				next += 100000000L;
				long wait = (next - System.nanoTime()) / 1000000L;
				if (wait > 0)
					Thread.sleep(wait);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client left or the server stopped.
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(address);
			}
		}
	}

	/** A tone of 2 to 5 seconds whose length and pitch come from the name. */
	private static byte[] file(String name)
	{
		int hash = name.hashCode() & 0x7fffffff;
		int samples = seconds(name) * SAMPLE_RATE;
		int hertz = 220 + hash % 660;
		byte[] header = wavHeader(samples);
		byte[] wav = new byte[header.length + samples];
		System.arraycopy(header, 0, wav, 0, header.length);
		for (int i = 0; i < samples; i++)
			wav[header.length + i] = tone(hertz, i);
		return wav;
	}

	private static int seconds(String name)
	{
		return 2 + (name.hashCode() & 0x7fffffff) % 4;
	}

	private String mix()
	{
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (String name : MIX_TRACKS)
		{
			// "city_lights" is titled "City Lights".
			StringBuilder title = new StringBuilder();
			for (String word : name.split("_"))
				title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0)))
					.append(word.substring(1));
			m3u.append("#EXTINF:").append(seconds(name)).append(',').append(title).append('\n')
				.append("http://localhost:").append(port()).append("/files/").append(name).append(".wav\n");
		}
		return m3u.toString();
	}

	/** Unsigned 8-bit sample of a sine tone. */
	private static byte tone(int hertz, long sample)
	{
		return (byte)(128 + (int)Math.round(48 * Math.sin(2 * Math.PI * hertz * sample / SAMPLE_RATE)));
	}

	/** 44-byte RIFF/WAVE header for 8 kHz 8-bit mono PCM data of the given length. */
	private static byte[] wavHeader(int dataLength)
	{
		byte[] header = new byte[44];
		ascii(header, 0, "RIFF");
		int32(header, 4, dataLength + 36);
		ascii(header, 8, "WAVE");
		ascii(header, 12, "fmt ");
		int32(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = 1; // mono
		int32(header, 24, SAMPLE_RATE);
		int32(header, 28, SAMPLE_RATE); // bytes per second
		header[32] = 1; // block align
		header[34] = 8; // bits per sample
		ascii(header, 36, "data");
		int32(header, 40, dataLength);
		return header;
	}

	private static void ascii(byte[] buffer, int offset, String text)
	{
		for (int i = 0; i < text.length(); i++)
			buffer[offset + i] = (byte)text.charAt(i);
	}

	private static void int32(byte[] buffer, int offset, int value)
	{
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte)(value >>> (8 * i));
	}
}
