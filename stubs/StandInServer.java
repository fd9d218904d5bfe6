// Stand-in for the video-surveillance server (not the real one): answers the app's /rsapi/ protocol on loopback.
// Start: java stubs/StandInServer.java <port> <login> <password> [cameras file, default stubs/cameras.txt]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInServer {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	static final String BOUNDARY = "--myboundary";
	static final int RATE = 8000;

	/** One camera of the data file: id;name;sound;disabled;hours of archive before now. */
	public static class Camera {
		public String id, name;
		public boolean audio, disabled;
		public long archiveHours;

		public Camera(String line) {
			String[] f = line.split(";");
			id = f[0];
			name = f[1];
			audio = Boolean.parseBoolean(f[2]);
			disabled = Boolean.parseBoolean(f[3]);
			archiveHours = Long.parseLong(f[4]);
		}
	}

	/** An archive session: a camera, a time that moves by speed x elapsed time in its direction. */
	static class Playback {
		Camera camera;
		LocalDateTime time;
		int direction;
		double speed;
		long lastMillis = System.currentTimeMillis();

		synchronized LocalDateTime advance(Double newSpeed) {
			long now = System.currentTimeMillis();
			time = time.plusNanos((long) ((now - lastMillis) * speed * direction * 1_000_000L));
			lastMillis = now;
			if (newSpeed != null)
				speed = newSpeed;
			return time;
		}
	}

	public final List<Camera> cameras = new ArrayList<>();
	final Map<String, Playback> sessions = new ConcurrentHashMap<>();
	final AtomicInteger nextSession = new AtomicInteger(1);
	final String login, password;
	HttpServer http;

	public StandInServer(String login, String password, String camerasFile) throws IOException {
		this.login = login;
		this.password = password;
		for (String line : Files.readAllLines(Paths.get(camerasFile), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				cameras.add(new Camera(line));
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args[1], args[2], args.length > 3 ? args[3] : "stubs/cameras.txt");
		server.start(Integer.parseInt(args[0]));
		System.out.println("stand-in server on 127.0.0.1:" + server.port());
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/rsapi/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	Camera camera(String id) {
		for (Camera c : cameras)
			if (c.id.equals(id))
				return c;
		return null;
	}

	void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder()
					.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"rsapi\"");
				send(ex, 401, "text/plain", "unauthorized\n".getBytes());
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			Camera camera = camera(q.getOrDefault("id", ""));
			Playback playback = sessions.get(q.getOrDefault("sessionid", ""));
			switch (path) {
			case "/rsapi/cameras":
				send(ex, 200, "text/xml", camerasXml().getBytes(StandardCharsets.UTF_8));
				break;
			case "/rsapi/archive/start":
				if (camera == null || !q.containsKey("time")) {
					send(ex, 404, "text/plain", "no such camera\n".getBytes());
					break;
				}
				Playback p = new Playback();
				p.camera = camera;
				p.time = LocalDateTime.parse(q.get("time"), TIME);
				p.direction = "BACKWARD".equals(q.get("direction")) ? -1 : 1;
				String id = String.valueOf(nextSession.getAndIncrement());
				sessions.put(id, p);
				send(ex, 200, "text/plain", ("sessionid=" + id + "\n").getBytes());
				break;
			case "/rsapi/archive/time":
				if (playback == null) {
					send(ex, 404, "text/plain", "no such session\n".getBytes());
					break;
				}
				send(ex, 200, "text/plain", ("time=" + TIME.format(playback.advance(null)) + "\n").getBytes());
				break;
			case "/rsapi/archive/snapshot":
				if (playback != null) {
					LocalDateTime t = playback.advance(Double.parseDouble(q.getOrDefault("speed", "0")));
					send(ex, 200, "image/jpeg", frame(playback.camera, t, "archive"));
				} else if (camera != null) {
					send(ex, 200, "image/jpeg", frame(camera, LocalDateTime.now(), "live"));
				} else {
					send(ex, 404, "text/plain", "no such camera or session\n".getBytes());
				}
				break;
			case "/rsapi/video":
				if (camera == null || camera.disabled) {
					send(ex, 404, "text/plain", "no such camera\n".getBytes());
					break;
				}
				int fps = Math.max(1, Integer.parseInt(q.getOrDefault("fps", "5")));
				stream(ex, "image/jpeg", 1000 / fps, n -> frame(camera, LocalDateTime.now(), "live"));
				break;
			case "/rsapi/audio":
				if (camera == null || !camera.audio) {
					send(ex, 404, "text/plain", "no sound\n".getBytes());
					break;
				}
				stream(ex, "audio/pcm;samplerate=" + RATE, 250, n -> tone(n, RATE / 4));
				break;
			default:
				send(ex, 404, "text/plain", "unknown path\n".getBytes());
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent a bad request: this exchange ends here
		}
	}

	String camerasXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Cameras>\n");
		LocalDateTime now = LocalDateTime.now();
		for (Camera c : cameras) {
			xml.append("<Camera><ID>").append(c.id).append("</ID><Name>").append(c.name)
					.append("</Name><ModelName>stand-in</ModelName><PtzMoveEnabled>false</PtzMoveEnabled>")
					.append("<PtzZoomEnabled>false</PtzZoomEnabled><ReceiveAudio>").append(c.audio)
					.append("</ReceiveAudio><SecondSourceEnabled>false</SecondSourceEnabled><ArchiveStart>")
					.append(TIME.format(now.minusHours(c.archiveHours))).append("</ArchiveStart><ArchiveEnd>")
					.append(TIME.format(now)).append("</ArchiveEnd><Disabled>").append(c.disabled)
					.append("</Disabled></Camera>\n");
		}
		return xml.append("</Cameras>\n").toString();
	}

	interface Part {
		byte[] make(long n) throws IOException;
	}

	/** Endless multipart parts, one every periodMillis, until the client closes the connection. */
	void stream(HttpExchange ex, String type, long periodMillis, Part part) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=myboundary");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		for (long n = 0;; n++) {
			byte[] body = part.make(n);
			out.write((BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.write("\r\n".getBytes());
			out.flush();
			try {
				Thread.sleep(periodMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A JPEG drawn from the state: the camera's name and the frame's time on the camera's own colour. */
	static byte[] frame(Camera camera, LocalDateTime time, String kind) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((camera.id.hashCode() & 0xff) / 255f, 0.5f, 0.4f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(camera.name, 16, 40);
		g.drawString(kind, 16, 80);
		g.drawString(TIME.format(time), 16, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Part n of a 440 Hz tone: samples 16-bit mono little-endian PCM. */
	static byte[] tone(long n, int samples) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			long t = n * samples + i;
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / RATE));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}
}
