// Stands in for the app's own server (http://server.example/, http://api.example/) and for the two
// maps.google.com services of the map (geocoder, static map). The app reaches it through the JVM setting
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Every answer is computed from the request and from the
// plain-text content set (content.txt beside this file); pictures are drawn here. The app looks its reply
// headers up by exact lower-case name (error_code, picid, ...), and com.sun.net.httpserver capitalises
// header names, so this class speaks HTTP/1.1 itself on a loopback ServerSocket.
package dtvserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class DtvServer {

	/** One request as received (script = last path segment), with the reply sent for it. */
	public static final class Request {
		public final String script;
		public final Map<String, String> params = new LinkedHashMap<>();
		/** File parts: file name to contents; params maps the part's field name to the file name. */
		public final Map<String, byte[]> files = new LinkedHashMap<>();
		/** Reply headers (lower case): content-type and error_code, picid, mobilechannel, ... */
		public final Map<String, String> replyHeaders = new LinkedHashMap<>();
		public byte[] replyBody = new byte[0];

		Request(String script) {
			this.script = script;
		}

		public String toString() {
			StringBuilder line = new StringBuilder(script);
			for (Map.Entry<String, String> p : params.entrySet()) {
				byte[] file = files.get(p.getValue());
				line.append(' ').append(p.getKey()).append('=').append(p.getValue()).append(file == null ? "" : "(" + file.length + " bytes)");
			}
			return line.append(" -> ").append(replyHeaders).append(' ').append(replyBody.length).append(" bytes").toString();
		}
	}

	/** Field kinds of each item type's body, in read order: S UTF, B u8, b i8, I i32, P pairs, L strings. */
	private static final String[] ITEM_FIELDS = {"S", "SS", "S", "SSSP", "SSP", "S", "SPB", "SSB", "SLBB", "SS",
		"SS", "SSSI", "SS", "bSS", "BSS", "SSI", "SSbSSS", "SSP", "SSbI", "SS", "S", "SS", "SS"};
	private static final List<String> BASE_PARAMS = Arrays.asList("version", "pin", "old_pin", "platform", "partner");
	private static final int BUS_HOP_SECONDS = 30;

	private final ServerSocket socket;
	private final Thread acceptor;
	private final List<Request> log = Collections.synchronizedList(new ArrayList<Request>());
	/** "page <id>" and "route <id>": the header line, then the rows below it. */
	private final Map<String, List<String[]>> blocks = new HashMap<>();
	private final Map<String, String> cameraTitles = new HashMap<>();
	private final List<String[]> places = new ArrayList<>();
	/** What map pictures show: label, lat, lon of each place and stop. */
	private final List<String[]> points = new ArrayList<>();
	private final Set<String> tileIcons = new HashSet<>();
	private String update = "";
	/** One sequence for PINs, picids, upload ids and channel frames. */
	private final AtomicInteger counter = new AtomicInteger(new Random().nextInt(800000) + 100000);
	private final Set<String> issuedPins = Collections.synchronizedSet(new HashSet<String>());
	/** Picture-player snapshots by picid: camera id, time taken. */
	private final Map<String, String[]> snapshots = Collections.synchronizedMap(new HashMap<String, String[]>());
	private final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private final List<String> paymentClaims = Collections.synchronizedList(new ArrayList<String>());
	private volatile byte[] lastUpload;

	private DtvServer(int port, String contentFile) throws IOException {
		load(contentFile);
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = daemon(() -> {
			try {
				while (true) {
					Socket client = socket.accept();
					daemon(() -> serve(client));
				}
			} catch (IOException closed) {
			}
		});
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task, "dtvserver");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Starts on 127.0.0.1; port 0 takes any free port. */
	public static DtvServer start(int port, String contentFile) throws IOException {
		return new DtvServer(port, contentFile);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	public List<Request> requests() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	public byte[] lastUpload() {
		return lastUpload;
	}

	/** The file kept under the id FileUploader.php answered, or null. */
	public byte[] upload(String id) {
		return uploads.get(id);
	}

	/** PINs that claimed a payment through GetPaid.php; none is ever taken as paid. */
	public List<String> paymentClaims() {
		return new ArrayList<>(paymentClaims);
	}

	/** Arguments or properties: port (dtvserver.port, default 8080), content file (dtvserver.content). */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("dtvserver.port", "8080"));
		String content = args.length > 1 ? args[1] : System.getProperty("dtvserver.content", "stubs/dtvserver/content.txt");
		DtvServer server = start(port, content);
		System.out.println("dtvserver: listening on 127.0.0.1:" + server.port() + ", content " + content);
		server.acceptor.join();
	}

	private void load(String file) throws IOException {
		List<String[]> block = null;
		for (String line : Files.readAllLines(Paths.get(file), UTF_8)) {
			String[] parts = line.split("\\|", -1), f = Arrays.copyOf(parts, Math.max(8, parts.length));
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i] == null ? "" : f[i].trim();
			}
			switch (f[0]) {
				case "": break;
				case "page": case "route": blocks.put(f[0] + " " + f[1], block = new ArrayList<>()); block.add(f); break;
				case "camera": cameraTitles.put(f[1], f[2]); break;
				case "place": places.add(f); points.add(new String[] {f[1], f[3], f[4]}); break;
				case "update": update = f[1]; break;
				default:
					if (f[0].startsWith("#")) {
						break;
					} else if (f[0].equals("stop")) {
						points.add(new String[] {f[2], f[3], f[4]});
					} else if (f[0].equals("13")) {
						tileIcons.add(f[2]);
					}
					block.add(f);
			}
		}
	}

	// ---- HTTP ----

	private void serve(Socket client) {
		try (Socket connection = client) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			OutputStream out = connection.getOutputStream();
			String target = readLine(in).split(" ")[1];
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty(); ) {
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			}
			if (String.valueOf(headers.get("expect")).contains("100-continue")) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			new DataInputStream(in).readFully(body);
			if (target.startsWith("http://")) {
				target = target.indexOf('/', 7) < 0 ? "/" : target.substring(target.indexOf('/', 7));
			}
			int query = target.contains("?") ? target.indexOf('?') : target.length();
			Request r = new Request(target.substring(target.lastIndexOf('/', query) + 1, query));
			for (String pair : target.substring(Math.min(query + 1, target.length())).split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.contains("=") ? pair.indexOf('=') : pair.length();
					r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(Math.min(eq + 1, pair.length())), "UTF-8"));
				}
			}
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(headers.get("content-type")));
			if (boundary.find()) {
				readMultipart(body, boundary.group(1), r);
			}
			r.replyHeaders.put("content-type", "application/octet-stream");
			try {
				r.replyBody = answer(r);
			} catch (Exception e) {
				e.printStackTrace();
				r.replyBody = fail(r, 500, String.valueOf(e).getBytes(UTF_8));
			}
			log.add(r);
			System.out.println("dtvserver: " + r);
			StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nconnection: close\r\n");
			for (Map.Entry<String, String> h : r.replyHeaders.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			out.write(head.append("content-length: ").append(r.replyBody.length).append("\r\n\r\n").toString().getBytes(UTF_8));
			out.write(r.replyBody);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new EOFException();
			} else if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), UTF_8);
	}

	/** Cut on bytes, so file contents stay binary. */
	private static void readMultipart(byte[] body, String boundary, Request r) {
		byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
		int part = indexOf(body, delimiter, 0);
		while (part >= 0) {
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), part);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
			if (next < 0) {
				return;
			}
			String head = new String(body, part, headEnd - part, UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("[; ]filename=\"([^\"]*)\"").matcher(head);
			String field = name.find() ? name.group(1) : "";
			if (file.find()) {
				r.params.put(field, file.group(1));
				r.files.put(file.group(1), value);
			} else {
				r.params.put(field, new String(value, UTF_8));
			}
			part = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] fail(Request r, int errorCode, byte[] body) {
		r.replyHeaders.put("error_code", Integer.toString(errorCode));
		return body;
	}

	private static byte[] text(Request r, String text) {
		r.replyHeaders.put("content-type", "text/plain; charset=utf-8");
		return text.getBytes(UTF_8);
	}

	private static int number(String value, int fallback, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(value)));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---- the scripts ----

	private byte[] answer(Request r) throws IOException {
		Map<String, String> p = r.params;
		switch (r.script) {
			case "RegistrateNewUser.php":
				return page(blocks.get("page register"), "key=" + newPin() + "&");
			case "RoamUser.php":
				return page(blocks.get("page roam"), "");
			case "DTVPage.php":
			case "DoActionOnPage.php":
				return p.containsKey("action") ? page(formAnswer(p), "") : requestedPage(r);
			case "GetPaid.php":
				paymentClaims.add(p.get("pin"));
				return fail(r, 402, page(blocks.get("page pay"), ""));
			case "Update.php":
				return pairs(update, true);
			case "GetImageOnPage.php":
				return picture(r, p.get("obj"), "картинка " + p.get("obj"));
			case "Banner.php":
				r.replyHeaders.put("dtvadvlink", p.get("link"));
				return picture(r, "banner", "баннер: страница " + p.get("link"));
			case "GetImageFromInsideCamera.php":
				return picture(r, p.get("camId"), "камера " + p.get("camId"));
			case "GetImageFromOutsideCamera.php":
				return picture(r, p.get("camId"), "камера " + p.get("camId") + " / " + p.get("RealId"));
			case "MobileChannel.php":
				String frame = Integer.toString(counter.incrementAndGet());
				r.replyHeaders.put("mobilechannel", p.get("ChannelId"));
				r.replyHeaders.put("imageindex", frame);
				return picture(r, p.get("ChannelId"), "канал " + p.get("ChannelId") + " кадр " + frame);
			case "GetTiledImageFromCamera2.php":
				return pictureTile(r);
			case "GetInterfaceImage.php":
				return icon(r, p.get("id"), number(p.get("screen_width"), 176, 64, 2000), number(p.get("screen_height"), 220, 64, 2000));
			case "FileUploader.php":
				if (r.files.isEmpty()) {
					return fail(r, 400, new byte[0]);
				}
				String id = Integer.toString(counter.incrementAndGet());
				uploads.put(id, lastUpload = r.files.values().iterator().next());
				return text(r, id);
			case "GetMapTile2.php":
				int level = number(p.get("Level"), 8, 0, 19), x = number(p.get("x"), -1, -1, 1 << level), y = number(p.get("y"), -1, -1, 1 << level);
				if (x < 0 || y < 0 || x == 1 << level || y == 1 << level) {
					return fail(r, 404, new byte[0]); // no such tile: outside the world at this level
				}
				return map(r, x * 256.0, y * 256.0, level, "1".equals(p.get("png")) ? "png" : "jpg", "L" + level + " x" + x + " y" + y,
					latitude((double) y / (1 << level)) + ", " + (x * 360.0 / (1 << level) - 180));
			case "staticmap":
				String[] center = String.valueOf(p.get("center")).split(",");
				int zoom = number(p.get("zoom"), 8, 0, 19);
				double world = 256.0 * (1 << zoom), lat = Double.parseDouble(center[0]), lon = Double.parseDouble(center[1]);
				// This stub always draws a 256x256 picture and ignores the size parameter, unlike
				// Google's Static Maps, which returns an image of the requested size.
				return map(r, (lon + 180) / 360 * world - 128, mercator(lat) * world - 128, zoom, String.valueOf(p.get("format")),
					"Google " + lat + ", " + lon, "zoom " + zoom);
			// This stub finds only the content set's places and stops, by a case-insensitive
			// substring of their labels, and gives every other query the not-found line, unlike
			// Google's geocoder, which resolves general addresses.
			case "geo":
				for (String[] point : points) {
					if (point[0].toLowerCase().contains(String.valueOf(p.get("q")).toLowerCase())) {
						return text(r, "200,4," + point[1] + "," + point[2]);
					}
				}
				return text(r, "602,0,0,0");
			case "GetGPSObjects.php":
				return gpsObjects(p);
			case "GetRouteInfo.php":
				return routeInfo(r);
			default:
				return fail(r, 404, new byte[0]);
		}
	}

	private String newPin() {
		String pin = Integer.toString(counter.incrementAndGet());
		issuedPins.add(pin);
		return pin;
	}

	/** A page of the content set by obj; 1110 is built from the places. Flags: paid (402), renew (351 until re-sent), forbidden (403). */
	private byte[] requestedPage(Request r) throws IOException {
		String obj = r.params.get("obj");
		List<String[]> page = "1110".equals(obj) ? placesInside(r.params.get("bound")) : blocks.get("page " + obj);
		if (page == null) {
			return fail(r, 404, new byte[0]);
		} else if (page.get(0)[4].contains("paid")) {
			return fail(r, 402, page(blocks.get("page pay"), ""));
		} else if (page.get(0)[4].contains("forbidden")) {
			return fail(r, 403, new byte[0]);
		} else if (page.get(0)[4].contains("renew") && !(r.params.containsKey("old_pin") && issuedPins.contains(r.params.get("pin")))) {
			return fail(r, 351, newPin().getBytes(UTF_8));
		}
		return page(page, "");
	}

	/** Page 1110: the places inside bound = topLat,leftLon:bottomLat,rightLon (all places when it is empty). */
	private List<String[]> placesInside(String bound) {
		List<String[]> page = new ArrayList<>();
		page.add(new String[] {"page", "1110", "page_title=Объекты на карте", "", ""});
		double[] b = new double[4];
		String[] corners = String.valueOf(bound).split("[,:]");
		for (int i = 0; i < 4 && corners.length == 4; i++) {
			b[i] = Double.parseDouble(corners[i]);
		}
		for (String[] place : places) {
			double lat = Double.parseDouble(place[3]), lon = Double.parseDouble(place[4]);
			if (corners.length < 4 || (lat <= b[0] && lat >= b[2] && lon >= b[1] && lon <= b[3])) {
				page.add(new String[] {"16", "place", place[1], place[2], place[3], place[4], place[5]});
			}
		}
		if (page.size() == 1) {
			page.add(new String[] {"0", "Здесь нет объектов"});
		}
		return page;
	}

	/** A form submit: a page showing the values received. */
	private static List<String[]> formAnswer(Map<String, String> params) {
		List<String[]> page = new ArrayList<>();
		page.add(new String[] {"page", "form", "page_title=Отправлено", "", ""});
		page.add(new String[] {"20", "Получено:"});
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (!BASE_PARAMS.contains(p.getKey())) {
				page.add(new String[] {"0", p.getKey() + ": " + p.getValue()});
			}
		}
		return page;
	}

	/** GetGPSObjects.php: with key a search (type 5 places, 8 routes), with id that object's coordinates (a route's stops). */
	private byte[] gpsObjects(Map<String, String> p) throws IOException {
		String type = p.get("type"), key = p.containsKey("key") ? p.get("key").toLowerCase() : null;
		List<String[]> found = new ArrayList<>();
		for (int i = 0; type.equals("5") && i < places.size(); i++) {
			String[] place = places.get(i);
			if (key != null ? place[1].toLowerCase().contains(key) : p.get("id").equals(Integer.toString(i))) {
				found.add(new String[] {Integer.toString(i), place[1], place[3], place[4]});
			}
		}
		for (List<String[]> route : type.equals("8") ? blocks.values() : Collections.<List<String[]>>emptyList()) {
			String[] head = route.get(0);
			if (head[0].equals("route") && key != null && (head[1] + " " + head[2]).toLowerCase().contains(key)) {
				found.add(new String[] {head[1], head[2]});
			} else if (head[0].equals("route") && head[1].equals(p.get("id"))) {
				for (String[] stop : route.subList(1, route.size())) {
					found.add(new String[] {stop[1], stop[2], stop[3], stop[4]});
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(found.size());
		for (String[] object : found) {
			out.writeByte(Integer.parseInt(type));
			out.writeInt(Integer.parseInt(object[0]));
			if (key != null) {
				out.writeUTF(object[1]);
			} else {
				out.writeUTF(object[2]);
				out.writeUTF(object[3]);
			}
		}
		return bytes.toByteArray();
	}

	/** GetRouteInfo.php: BusFlag 0 the stops (direction 1 reversed), 1 the buses, each moving one stop per BUS_HOP_SECONDS. */
	private byte[] routeInfo(Request r) throws IOException {
		List<String[]> route = blocks.get("route " + r.params.get("RouteId"));
		if (route == null) {
			return fail(r, 404, new byte[0]);
		}
		List<String[]> stops = new ArrayList<>(route.subList(1, route.size()));
		if ("1".equals(r.params.get("direction"))) {
			Collections.reverse(stops);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if ("0".equals(r.params.get("BusFlag"))) {
			out.writeInt(stops.size());
			for (String[] stop : stops) {
				out.writeUTF(stop[1]);
				out.writeUTF(stop[2]);
			}
			return bytes.toByteArray();
		}
		int buses = stops.size() < 2 ? 0 : Integer.parseInt(route.get(0)[3]);
		long trip = (stops.size() - 1) * BUS_HOP_SECONDS, now = System.currentTimeMillis() / 1000;
		out.writeInt(buses);
		for (int i = 0; i < buses; i++) {
			long t = (now + i * trip / buses) % trip;
			out.writeInt(Integer.parseInt(stops.get((int) (t / BUS_HOP_SECONDS))[1]));
			out.writeByte((int) (t % BUS_HOP_SECONDS * 100 / BUS_HOP_SECONDS));
			out.writeInt((int) (t % BUS_HOP_SECONDS));
		}
		return bytes.toByteArray();
	}

	// ---- the binary page format ----

	/** Sections 0 (header), 1 (scripts), 3 (settings: extraSettings, then the page's own) and 2 (items). */
	private static byte[] page(List<String[]> rows, String extraSettings) throws IOException {
		ByteArrayOutputStream scripts = new ByteArrayOutputStream(), items = new ByteArrayOutputStream();
		DataOutputStream scriptOut = new DataOutputStream(scripts), itemOut = new DataOutputStream(items);
		int scriptCount = 0;
		for (String[] row : rows) {
			scriptCount += row[0].equals("script") ? 1 : 0;
		}
		scriptOut.writeByte(scriptCount);
		itemOut.writeByte(rows.size() - 1 - scriptCount);
		for (String[] row : rows.subList(1, rows.size())) {
			if (row[0].equals("script")) {
				scriptOut.write(new byte[] {0, 1, 1});
				scriptOut.writeUTF(row[1]);
				scriptOut.write(pairs(row[2], false));
			} else {
				byte[] body = item(row);
				itemOut.writeByte(Integer.parseInt(row[0]));
				itemOut.writeInt(body.length);
				itemOut.write(body);
			}
		}
		String settings = extraSettings + rows.get(0)[3];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		section(bytes, 0, pairs(rows.get(0)[2], false));
		if (scriptCount > 0) {
			section(bytes, 1, scripts.toByteArray());
		}
		if (!settings.isEmpty()) {
			section(bytes, 3, pairs(settings, false));
		}
		section(bytes, 2, items.toByteArray());
		return bytes.toByteArray();
	}

	private static void section(ByteArrayOutputStream bytes, int id, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(id);
		out.writeInt(body.length);
		out.write(body);
	}

	/** One item body from its row: the type, then the fields in ITEM_FIELDS order. */
	private static byte[] item(String[] row) throws IOException {
		String kinds = ITEM_FIELDS[Integer.parseInt(row[0])];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < kinds.length(); i++) {
			String field = row[i + 1];
			switch (kinds.charAt(i)) {
				case 'S': out.writeUTF(field); break;
				case 'I': out.writeInt(Integer.parseInt(field)); break;
				case 'P': out.write(pairs(field, false)); break;
				case 'L':
					String[] list = field.isEmpty() ? new String[0] : field.split("&");
					out.writeByte(list.length);
					for (String s : list) {
						out.writeUTF(s);
					}
					break;
				default: out.writeByte(Integer.parseInt(field)); break;
			}
		}
		return bytes.toByteArray();
	}

	/** "k=v&k=v" as a count (u8, or i32 when wide) and (UTF key, UTF value) pairs. */
	private static byte[] pairs(String pairs, boolean wide) throws IOException {
		String[] list = pairs.isEmpty() ? new String[0] : pairs.split("&");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (wide) {
			out.writeInt(list.length);
		} else {
			out.writeByte(list.length);
		}
		for (String pair : list) {
			out.writeUTF(pair.substring(0, pair.indexOf('=')));
			out.writeUTF(pair.substring(pair.indexOf('=') + 1));
		}
		return bytes.toByteArray();
	}

	// ---- pictures ----

	private static String now() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/** A camera, channel or page picture of hsz x vsz in frm (0 jpg of quality cpr, 1 png), brightness bright. */
	private byte[] picture(Request r, String id, String what) throws IOException {
		Map<String, String> p = r.params;
		int width = number(p.get("hsz"), 176, 8, 2048), height = number(p.get("vsz"), 208, 8, 2048);
		BufferedImage image = drawing(width, height, shade(id, number(p.get("bright"), 50, 0, 100)),
			cameraTitles.getOrDefault(id, String.valueOf(id)), what, now(), width + "x" + height);
		return encode(r, image, "1".equals(p.get("frm")) ? "png" : "jpg", number(p.get("cpr"), 75, 1, 100));
	}

	/** One 128x128 tile of a (128 << zoom)-pixel snapshot; a request without a known picid takes a new snapshot. */
	private byte[] pictureTile(Request r) throws IOException {
		Map<String, String> p = r.params;
		String picId = p.get("picid");
		String[] snapshot = picId == null ? null : snapshots.get(picId);
		if (snapshot == null) {
			String camera = p.containsKey("url") ? p.get("url") : p.containsKey("camid") ? p.get("camid") : String.valueOf(p.get("channelid")).split(";")[0];
			snapshots.put(picId = Integer.toString(counter.incrementAndGet()), snapshot = new String[] {camera, now()});
		}
		r.replyHeaders.put("picid", picId);
		int zoom = number(p.get("zoom"), 0, 0, 4), x = number(p.get("x"), 0, 0, (1 << zoom) - 1), y = number(p.get("y"), 0, 0, (1 << zoom) - 1);
		BufferedImage whole = drawing(128 << zoom, 128 << zoom, shade(snapshot[0], 50),
			cameraTitles.getOrDefault(snapshot[0], snapshot[0]), "снимок " + picId + " " + snapshot[1]);
		BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.drawImage(whole.getSubimage(x * 128, y * 128, 128, 128), 0, 0, null);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.drawString("zoom " + zoom + " x" + x + " y" + y, 4, 124);
		g.dispose();
		return encode(r, tile, "png", 0);
	}

	/** A grid icon: a strip of two square frames (normal, focused) sized for a 3x3 grid; any other name: a map marker. */
	private byte[] icon(Request r, String name, int screenWidth, int screenHeight) throws IOException {
		if (!tileIcons.contains(name)) {
			return encode(r, drawing(16, 16, shade(name, 80)), "png", 0);
		}
		int size = Math.max(16, Math.min(screenWidth, screenHeight - 30) / 3 - 6);
		BufferedImage strip = new BufferedImage(2 * size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = strip.createGraphics();
		g.drawImage(drawing(size, size, shade(name, 40), name), 0, 0, null);
		g.drawImage(drawing(size, size, shade(name, 90), name), size, 0, null);
		g.setColor(Color.YELLOW);
		g.drawRect(size + 1, 1, size - 3, size - 3);
		g.dispose();
		return encode(r, strip, "png", 0);
	}

	/** A 256x256 map picture whose top left is world pixel (left, top) at level, places and stops as dots. */
	private byte[] map(Request r, double left, double top, int level, String format, String... caption) throws IOException {
		BufferedImage image = drawing(256, 256, new Color(70, 110, 80), caption);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		double world = 256.0 * (1 << level);
		for (String[] point : points) {
			int x = (int) ((Double.parseDouble(point[2]) + 180) / 360 * world - left);
			int y = (int) (mercator(Double.parseDouble(point[1])) * world - top);
			if (x >= 0 && x < 256 && y >= 0 && y < 256) {
				g.setColor(Color.RED);
				g.fillOval(x - 3, y - 3, 7, 7);
				g.setColor(Color.WHITE);
				g.drawString(point[0], x + 5, y + 4);
			}
		}
		g.dispose();
		return encode(r, image, format, 75);
	}

	/** Web Mercator: latitude to the world's y share (0 top .. 1 bottom), and back. */
	private static double mercator(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitude(double share) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * share))));
	}

	/** A colour of its own for each id, at brightness percent. */
	private static Color shade(String id, int brightness) {
		return Color.getHSBColor((String.valueOf(id).hashCode() & 0xff) / 255f, 0.6f, 0.2f + brightness * 0.006f);
	}

	/** Background with diagonal stripes and a frame, lines of text centred, each font sized to fit the width. */
	private static BufferedImage drawing(int width, int height, Color background, String... lines) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(background.darker());
		for (int i = 0; i < width + height; i += 16) {
			g.drawLine(i, 0, i - height, height);
		}
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, width - 1, height - 1);
		int lineHeight = height / (lines.length + 1);
		for (int i = 0; i < lines.length; i++) {
			int size = Math.max(6, Math.min(lineHeight, 24));
			do {
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--));
			} while (size > 5 && g.getFontMetrics().stringWidth(lines[i]) > width - 4);
			g.drawString(lines[i], (width - g.getFontMetrics().stringWidth(lines[i])) / 2, lineHeight * (i + 1) + g.getFontMetrics().getAscent() / 2);
		}
		g.dispose();
		return image;
	}

	/** png, gif, or jpg (quality percent); any other format name gives png. */
	private static byte[] encode(Request r, BufferedImage image, String format, int quality) throws IOException {
		format = format.equals("jpg") || format.equals("gif") ? format : "png";
		r.replyHeaders.put("content-type", "image/" + (format.equals("jpg") ? "jpeg" : format));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (format.equals("jpg")) {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			writer.setOutput(ImageIO.createImageOutputStream(bytes));
			writer.write(null, new IIOImage(image, null, null), param);
			writer.dispose();
		} else {
			ImageIO.write(image, format, bytes);
		}
		return bytes.toByteArray();
	}
}
