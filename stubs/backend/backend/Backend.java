/*
 * Stand-in for the app's backend (the *.example hosts on port 25599: city lookup, version check,
 * user id, and the city server with its /api endpoints and the /api/l listener). The real backend
 * dispatches drivers and cannot be had, so this is a small in-memory HTTP/1.1 server that speaks
 * the app's wire format (bodies through JniUtil) and answers from what the app sent and from the
 * data files in stubs/backend/data. The driver's phone is replaced by the public driver methods
 * below, also reachable as GET or POST /driver/<event>?user=<userid>[&lat=..&lng=..].
 */
package backend;

import com.rallevik.passenger.util.JniUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import javax.imageio.ImageIO;

public class Backend {
	public static final int PORT = 25599;
	public static final String DEFAULT_DATA_DIR = "stubs/backend/data";
	private static final Charset UTF8 = StandardCharsets.UTF_8;

	static class City { String name, code, plate, url; double minLat, maxLat, minLng, maxLng, startPrice, startKm, price, waitPrice, rate; }
	static class Poi { String city, name, road; double lat, lng; }
	static class Place { String id, name; double lat, lng; }
	static class User { String id, telno, name, sex = "男"; byte[] photo; int breaches; double lat, lng; List<Place> places = new ArrayList<>(); }
	static class Order {
		String id, state, pickName; User user; City city; Place dest; double pickLat, pickLng; int passers; boolean carpool, driver;
		long meterStart, charged; List<double[]> track = new ArrayList<>(); // {time ms, lat, lng}
	}
	static class Receipt { String id; long time; Order order; double[] bill; }
	static class Fail extends Exception { Fail(String m) { super(m); } }

	private final String dataDir;
	private final List<City> cities = new ArrayList<>();
	private final List<Poi> pois = new ArrayList<>();
	private final Properties conf = new Properties();
	private String minVersion;

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<String, Receipt> receipts = new LinkedHashMap<>();
	private final Map<String, Deque<String[]>> events = new HashMap<>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<>();
	private final Map<String, Integer> counts = new HashMap<>();
	private final Map<String, String> failNext = new HashMap<>();
	private final Set<String> stalled = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, byte[]> images = new HashMap<>();
	private double driverLat, driverLng, driverDirect;
	private int nextId = 10000;
	private final Random random = new Random();

	private volatile ServerSocket server;
	private ExecutorService pool;
	private Thread acceptor;

	public Backend() throws IOException {
		this(DEFAULT_DATA_DIR);
	}

	public Backend(String dataDir) throws IOException {
		this.dataDir = dataDir;
		for (String[] f : rows("cities.txt")) {
			City c = new City();
			c.name = f[0]; c.code = f[1]; c.plate = f[2];
			c.minLat = d(f[3]); c.maxLat = d(f[4]); c.minLng = d(f[5]); c.maxLng = d(f[6]); c.url = f[7];
			c.startPrice = d(f[8]); c.startKm = d(f[9]); c.price = d(f[10]); c.waitPrice = d(f[11]); c.rate = d(f[12]);
			cities.add(c);
		}
		for (String[] f : rows("pois.txt")) {
			Poi p = new Poi();
			p.city = f[0]; p.name = f[1]; p.lat = d(f[2]); p.lng = d(f[3]); p.road = f[4];
			pois.add(p);
		}
		try (Reader r = Files.newBufferedReader(Paths.get(dataDir, "server.properties"), UTF8)) {
			conf.load(r);
		}
		minVersion = conf.getProperty("minversion");
		driverLat = d(conf.getProperty("driver.lat"));
		driverLng = d(conf.getProperty("driver.lng"));
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dataDir, file), UTF8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				out.add(line.trim().split("\\|"));
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- server

	public synchronized void start() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName("city-server.example"), PORT));
		server = s;
		pool = Executors.newFixedThreadPool(8);
		final ExecutorService p = pool;
		acceptor = new Thread(() -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					try {
						p.execute(() -> serve(c));
					} catch (RejectedExecutionException e) {
						c.close(); // stopping: the client sees the connection end at once
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "backend-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		log("listening on " + s.getInetAddress() + ":" + PORT + ", data " + dataDir);
	}

	public void stop() {
		ServerSocket s = server;
		server = null;
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
		try {
			acceptor.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log("stopped");
	}

	public static void main(String[] args) throws Exception {
		Backend b = new Backend(args.length > 0 ? args[0] : DEFAULT_DATA_DIR);
		b.start();
		b.acceptor.join();
	}

	private void serve(Socket socket) {
		try (Socket sock = socket) {
			sock.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			String[] rl = line.split(" ");
			String target = rl.length > 1 ? rl[1] : "/";
			int len = 0;
			String h;
			while ((h = readLine(in)) != null && !h.isEmpty()) {
				int c = h.indexOf(':');
				if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
					len = Integer.parseInt(h.substring(c + 1).trim());
				}
			}
			byte[] body = in.readNBytes(len);
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String query = q < 0 ? "" : target.substring(q + 1);
			int status = 200;
			String type = "application/octet-stream";
			byte[] out;
			if (path.startsWith("/api/")) {
				out = api(path.substring(5), body);
				if (stalled.contains(path.substring(5))) {
					in.read(); // no answer: waits until the app gives up and closes
					return;
				}
			} else if (path.equals("/img")) {
				// images are named in the query: ?name=<name>.png or ?user=<userid>
				Map<String, String> named = parse(query);
				String name = named.containsKey("user") ? "user/" + named.get("user") + ".jpg" : named.getOrDefault("name", "");
				out = image(name);
				type = name.endsWith(".jpg") ? "image/jpeg" : "image/png";
			} else if (path.startsWith("/driver/")) {
				type = "text/plain; charset=utf-8";
				try {
					out = ("ok " + control(path.substring(8), query)).getBytes(UTF8);
				} catch (RuntimeException e) {
					status = 409;
					out = String.valueOf(e.getMessage()).getBytes(UTF8);
				}
			} else {
				out = null;
			}
			if (out == null) {
				status = 404;
				out = new byte[0];
			}
			OutputStream os = sock.getOutputStream();
			os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Conflict")
					+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
			os.write(out);
			os.flush();
		} catch (IOException | RuntimeException e) {
			if (server != null) {
				log("connection error: " + e);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), UTF8);
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				m.put(kv.substring(0, e), kv.substring(e + 1));
			}
		}
		return m;
	}

	private static void log(String s) {
		System.out.println("[backend] " + s);
	}

	// ---------------------------------------------------------------- the app's API

	private byte[] api(String name, byte[] body) {
		Map<String, String> p;
		byte[] photo = null;
		if (name.equals("passengerperson/setpasserimage")) {
			// 4-byte little-endian length, the params in clear, then a JPEG
			int n = body.length < 4 ? 0 : (body[0] & 0xff) | (body[1] & 0xff) << 8 | (body[2] & 0xff) << 16 | (body[3] & 0xff) << 24;
			n = Math.max(0, Math.min(n, body.length - 4));
			p = parse(new String(body, 4, n, UTF8));
			photo = Arrays.copyOfRange(body, 4 + n, body.length);
		} else {
			p = parse(new String(JniUtil.decrypt(body), UTF8));
		}
		String text;
		synchronized (this) {
			log(name + " " + p + (photo != null ? " +" + photo.length + " bytes" : ""));
			lastParams.put(name, p);
			counts.merge(name, 1, Integer::sum);
			String fail = failNext.remove(name);
			try {
				if (fail != null) {
					throw new Fail(fail);
				}
				text = "ret=1&textmsg=" + answer(name, p, photo);
			} catch (Fail f) {
				text = "ret=0&textmsg=" + f.getMessage();
			}
		}
		return JniUtil.encryption(text.getBytes(UTF8));
	}

	private String answer(String name, Map<String, String> p, byte[] photo) throws Fail {
		switch (name) {
		case "commoncity/getlocationcity": {
			City c = cityAt(num(p, "lat"), num(p, "lng"));
			if (c == null) {
				throw new Fail("系统暂时没有覆盖到您所在的城市");
			}
			return lines("cityname", c.name, "cityurl", c.url, "carplatehead", c.plate, "citycode", c.code);
		}
		case "passengerdata/isupdate":
			return lines("isupdate", compareVersions(p.get("verno"), minVersion) < 0 ? "1" : "0",
					"androidurl", conf.getProperty("androidurl"));
		case "commonperson/getphoneverifycode": {
			String phone = phone(p.get("phoneno"));
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(phone, code);
			log("SMS to " + phone + ": verify code " + code);
			return "";
		}
		case "passengerperson/setusertelno": {
			String phone = phone(p.get("telno"));
			String code = codes.get(phone);
			if (code == null || !code.equals(p.get("verifycode"))) {
				throw new Fail("验证码错误");
			}
			codes.remove(phone);
			User u = null;
			for (User x : users.values()) {
				if (phone.equals(x.telno)) {
					u = x;
				}
			}
			return lines("userid", (u != null ? u : newUser(phone)).id);
		}
		case "passengerperson/getuserid":
			return lines("userid", newUser(null).id);
		case "passengerperson/getuserinfo": {
			User u = user(p);
			return lines("userid", u.id, "makename", u.name, "sex", u.sex, "image", photoUrl(u), "modelimage", img("model"));
		}
		case "passengerperson/setpasserimage": {
			User u = user(p);
			if (!p.getOrDefault("makename", "").isEmpty()) {
				u.name = p.get("makename");
			}
			if (!p.getOrDefault("sex", "").isEmpty()) {
				u.sex = p.get("sex");
			}
			if (photo != null && photo.length > 0) {
				u.photo = photo;
			}
			return lines("userid", u.id);
		}
		case "common/getservicephone":
			return lines("telno", conf.getProperty("servicephone"));
		case "passengerdata/getbreachcount":
			return lines("breachcount", String.valueOf(user(p).breaches));
		case "passengerdata/setmylocation": {
			User u = user(p);
			String point = p.getOrDefault("pointname", "");
			if (point.isEmpty() || point.equals("null")) {
				throw new Fail("请输入目的地");
			}
			return lines("locationid", addPlace(u, point, num(p, "lat"), num(p, "lng")).id);
		}
		case "passengerdata/getmyquicklocation": {
			List<String> out = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			for (Place pl : user(p).places) {
				if (seen.add(pl.name)) {
					out.add(fields("locationid", pl.id, "locationname", pl.name, "lat", f6(pl.lat), "lng", f6(pl.lng)));
				}
			}
			return String.join("\n", out);
		}
		case "commoncity/getpoi": {
			String kw = p.getOrDefault("keyword", "");
			List<String> out = new ArrayList<>();
			for (Poi x : pois) {
				if (x.city.equals(p.get("citycode")) && x.name.contains(kw)) {
					out.add(fields("poiname", x.name, "lat", f6(x.lat), "lng", f6(x.lng)));
				}
			}
			return String.join("\n", out);
		}
		case "passengeroperation/startcarpool": {
			User u = user(p);
			Place dest = null;
			for (Place pl : u.places) {
				if (pl.id.equals(p.get("locationid"))) {
					dest = pl;
				}
			}
			if (dest == null) {
				throw new Fail("目的地不存在，请重新选择");
			}
			double lat = num(p, "lat"), lng = num(p, "lng");
			City c = cityAt(lat, lng);
			if (c == null) {
				throw new Fail("系统暂时没有覆盖到您所在的城市");
			}
			Order cur = openOrder(u);
			if (cur != null) {
				if (!cur.state.equals("matching") && !cur.state.equals("failed")) {
					throw new Fail("您还有未完成的订单");
				}
				cur.state = "cancelled";
			}
			Order o = new Order();
			o.id = id();
			o.user = u;
			o.city = c;
			o.dest = dest;
			o.pickLat = u.lat = lat;
			o.pickLng = u.lng = lng;
			Poi near = nearest(c, lat, lng, 1000);
			o.pickName = near != null ? near.name + "附近" : "当前位置";
			o.passers = Math.max(1, (int) num(p, "passernumber"));
			o.carpool = "1".equals(p.get("iscarpool"));
			o.state = "matching";
			orders.add(o);
			events.remove(u.id);
			return lines("orderid", o.id);
		}
		case "passengeroperation/querymatchingstate": {
			// the app always sends userid=-1: then the newest order is meant
			User u = users.get(p.get("userid"));
			Order o = u != null ? lastOrder(u) : orders.isEmpty() ? null : orders.get(orders.size() - 1);
			if (o == null) {
				throw new Fail("此订单不存在");
			}
			int n = 0;
			String msg;
			if (o.state.equals("matching")) {
				n = dist(driverLat, driverLng, o.pickLat, o.pickLng) <= 5000 ? 1 : 0;
				msg = n > 0 ? "已通知附近" + n + "辆车，请耐心等待" : "附近暂无空车，请耐心等待";
			} else if (o.driver) {
				n = 1;
				msg = "司机已接单";
			} else {
				msg = "暂时没有合适的车辆";
			}
			return lines("matchnumber", String.valueOf(n), "message", msg);
		}
		case "passengeroperation/cancelmatching": {
			User u = user(p);
			Order o = openOrder(u);
			if (o == null) {
				throw new Fail("此订单不存在");
			}
			if (o.driver) {
				u.breaches++;
			}
			o.state = "cancelled";
			return "";
		}
		case "passengeroperation/tryagainwait": {
			Order o = order(p, true);
			if (o.state.equals("bounced")) {
				o.state = "arrived";
			}
			return "";
		}
		case "passengeroperation/setconfirmbill": {
			Order o = order(p, true);
			if (o.state.equals("confirm")) {
				o.state = "metering";
				o.meterStart = System.currentTimeMillis();
				o.track.add(new double[] { o.meterStart, driverLat, driverLng });
			} else if (!o.state.equals("metering")) {
				throw new Fail("司机尚未开始计价");
			}
			return "";
		}
		case "passengeroperation/getcharging": {
			Order o = order(p, false);
			double[] b = bill(o);
			return lines("price", f2(o.city.price), "waittime", f0(b[0]), "mileage", f0(b[1]), "speed", f1(b[2]),
					"timecon", f0(b[3]), "getontime", String.valueOf(o.meterStart), "total", f2(b[4]),
					"state", o.state.equals("charged") ? "1" : "0", "rate", f2(b[5]), "payment", "现金",
					"saving", f2(b[6]), "geton", o.pickName, "getoff", o.dest.name);
		}
		case "passengerdata/getcarpooldriver": {
			Order o = driven(order(p, false));
			double dd = dist(driverLat, driverLng, o.pickLat, o.pickLng);
			return lines("carplate", conf.getProperty("driver.carplate"), "image", img("driver"), "carimage", img("car"),
					"pretime", f1(dd / 1000 / 25 * 60), "number", String.valueOf(o.passers), "distance", f0(dd),
					"cartel", conf.getProperty("driver.tel"), "prerate", f2(o.carpool ? o.city.rate : 0),
					"startprice", f2(o.city.startPrice), "price", f2(o.city.price));
		}
		case "passengerdata/getdriverlocation":
			driven(order(p, false));
			return lines("lat", f6(driverLat), "lng", f6(driverLng), "image", img("car"), "direct", f1(driverDirect));
		case "passengerdata/getgetonlocation": {
			Order o = order(p, false);
			return lines("lat", f6(o.pickLat), "lng", f6(o.pickLng));
		}
		case "passengerdata/getgetofflocation": {
			Order o = order(p, false);
			return lines("lat", f6(o.dest.lat), "lng", f6(o.dest.lng));
		}
		case "passengerdata/getpasslocation": {
			Order o = order(p, false);
			return lines("lat", f6(o.user.lat), "lng", f6(o.user.lng), "passerimage", photoUrl(o.user));
		}
		case "passengerdata/getpassgetonlocationimage":
		case "passengerdata/getpassgetofflocationimage": {
			Order o = order(p, false);
			boolean on = name.endsWith("getonlocationimage");
			double lat = on ? o.pickLat : o.dest.lat, lng = on ? o.pickLng : o.dest.lng;
			List<String> roads = new ArrayList<>();
			List<Poi> near = new ArrayList<>();
			for (Poi x : pois) {
				if (x.city.equals(o.city.code)) {
					near.add(x);
				}
			}
			near.sort(Comparator.comparingDouble(x -> dist(lat, lng, x.lat, x.lng)));
			for (Poi x : near) {
				if (roads.size() < 4 && !roads.contains(x.road)) {
					roads.add(x.road);
				}
			}
			while (roads.size() < 4) {
				roads.add("");
			}
			Poi offPoi = nearest(o.city, o.dest.lat, o.dest.lng, Double.MAX_VALUE);
			return lines("roadimage", img(on ? "road_on" : "road_off"), "roadname1", roads.get(0), "roadname2", roads.get(1),
					"roadname3", roads.get(2), "roadname4", roads.get(3), "roadtype", String.valueOf(roads.indexOf("") < 0 ? 4 : roads.indexOf("")),
					"geton1", o.pickName, "geton2", near.isEmpty() ? "" : near.get(0).road,
					"getoff1", o.dest.name, "getoff2", offPoi == null ? "" : offPoi.road,
					"getonover", distText(dist(o.user.lat, o.user.lng, o.pickLat, o.pickLng)),
					"getoffover", distText(dist(o.pickLat, o.pickLng, o.dest.lat, o.dest.lng)),
					"dest", o.dest.name, "getonpoi", near.isEmpty() ? o.pickName : near.get(0).name);
		}
		case "passengerdata/getpasstogetondistance": {
			Order o = order(p, false);
			return lines("distance", distText(dist(o.user.lat, o.user.lng, o.pickLat, o.pickLng)));
		}
		case "driverdata/getpassdistance": {
			Order o = driven(order(p, false));
			return lines("distance", distText(dist(driverLat, driverLng, o.pickLat, o.pickLng)));
		}
		case "l": {
			User u = user(p);
			try {
				double lat = num(p, "lat"), lng = num(p, "lng");
				u.lat = lat;
				u.lng = lng;
			} catch (Fail f) {
				// no fix yet: keep the last position
			}
			Deque<String[]> q = events.get(u.id);
			String[] e = q == null ? null : q.poll();
			if (e == null) {
				Order o = lastOrder(u);
				e = new String[] { "0", o == null ? "" : o.id, "" };
			}
			return lines("state", e[0], "userid", e[1], "msgimage", e[2]);
		}
		case "passengercomplaint/setcomplaint": {
			Order o = order(p, false);
			log("complaint on order " + o.id + ": " + p.get("complainttype") + " / " + p.get("content"));
			if (!o.state.equals("charged") && !o.state.equals("cancelled")) {
				o.state = "closed";
			}
			return lines("complaintid", id(), "msgimage", img("complaint_received"));
		}
		case "passengerperson/getcontribution": {
			User u = user(p);
			double km = 0;
			int rides = 0, shared = 0;
			for (Receipt r : receipts.values()) {
				if (r.order.user == u) {
					rides++;
					km += r.bill[1] / 1000;
					shared += r.order.carpool ? 1 : 0;
				}
			}
			double sharedKm = rides == 0 ? 0 : km * shared / rides;
			return lines("totalmileage", f2(sharedKm), "totalcar", String.valueOf(shared), "totalpm25", f2(sharedKm * 0.03),
					"totalco", f2(sharedKm * 2.2), "totalrides", String.valueOf(rides), "totalexhaust", f2(sharedKm * 0.16),
					"rate", f2(rides == 0 ? 0 : (double) shared / rides));
		}
		case "passengerreceipt/getreceiptmonth":
		case "passengerreceipt/getreceiptday":
		case "passengerreceipt/getreceipt": {
			User u = user(p);
			int level = name.endsWith("month") ? 0 : name.endsWith("day") ? 1 : 2;
			Map<String, Double> sums = new LinkedHashMap<>();
			List<String> out = new ArrayList<>();
			List<Receipt> list = new ArrayList<>(receipts.values());
			Collections.reverse(list);
			for (Receipt r : list) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(r.time);
				String y = String.valueOf(c.get(Calendar.YEAR)), m = String.format("%02d", c.get(Calendar.MONTH) + 1),
						dd = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
				if (r.order.user != u || level > 0 && !(same(y, p.get("year")) && same(m, p.get("month")))
						|| level > 1 && !same(dd, p.get("day"))) {
					continue;
				}
				if (level == 2) {
					out.add(fields("receiptid", r.id, "receiptname", String.valueOf(r.time), "amount", f2(r.bill[4])));
				} else {
					sums.merge(level == 0 ? y + "|" + m : dd, r.bill[4], Double::sum);
				}
			}
			for (Map.Entry<String, Double> e : sums.entrySet()) {
				String[] k = e.getKey().split("\\|");
				out.add(level == 0 ? fields("year", k[0], "month", k[1], "amount", f2(e.getValue()))
						: fields("day", k[0], "amount", f2(e.getValue())));
			}
			return String.join("\n", out);
		}
		case "passengerreceipt/getreceiptdetail": {
			User u = user(p);
			Receipt r = receipts.get(p.get("receiptid"));
			if (r == null || r.order.user != u) {
				throw new Fail("此账单不存在");
			}
			Order o = r.order;
			double[] b = r.bill;
			return lines("geton", o.pickName, "getoff", o.dest.name, "price", f2(o.city.price), "waittime", f0(b[0]),
					"milage", f0(b[1]), "speed", f1(b[2]), "timeconsuming", f0(b[3]), "billtime", String.valueOf(r.time),
					"amount", f2(b[4]), "msg", "感谢您乘坐" + conf.getProperty("driver.carplate"), "payment", "现金",
					"memo", o.carpool ? "拼车" + o.passers + "人" : "不拼车", "rate", f2(b[5]), "saving", f2(b[6]));
		}
		default:
			throw new Fail("未知接口");
		}
	}

	// ---------------------------------------------------------------- helpers of the API

	private City cityAt(double lat, double lng) {
		for (City c : cities) {
			if (lat >= c.minLat && lat <= c.maxLat && lng >= c.minLng && lng <= c.maxLng) {
				return c;
			}
		}
		return null;
	}

	private Poi nearest(City c, double lat, double lng, double within) {
		Poi best = null;
		for (Poi x : pois) {
			if (x.city.equals(c.code) && dist(lat, lng, x.lat, x.lng) <= within
					&& (best == null || dist(lat, lng, x.lat, x.lng) < dist(lat, lng, best.lat, best.lng))) {
				best = x;
			}
		}
		return best;
	}

	private User user(Map<String, String> p) throws Fail {
		User u = users.get(p.get("userid"));
		if (u == null) {
			throw new Fail("此用户不存在");
		}
		return u;
	}

	private String id() {
		return String.valueOf(++nextId);
	}

	private User newUser(String telno) {
		User u = new User();
		u.id = id();
		u.telno = telno;
		u.name = telno != null && telno.length() >= 4 ? "乘客" + telno.substring(telno.length() - 4) : "乘客" + u.id;
		users.put(u.id, u);
		return u;
	}

	private Place addPlace(User u, String name, double lat, double lng) {
		Place pl = new Place();
		pl.id = id();
		pl.name = name;
		pl.lat = lat;
		pl.lng = lng;
		u.places.add(0, pl);
		return pl;
	}

	private static String phone(String s) throws Fail {
		if (s == null || !s.matches("1\\d{10}")) {
			throw new Fail("手机号码格式不正确");
		}
		return s;
	}

	private Order lastOrder(User u) {
		for (int i = orders.size() - 1; i >= 0; i--) {
			if (orders.get(i).user == u) {
				return orders.get(i);
			}
		}
		return null;
	}

	private static boolean isOpen(Order o) {
		return !Arrays.asList("cancelled", "rejected", "complained", "closed", "charged").contains(o.state);
	}

	private Order openOrder(User u) {
		Order o = lastOrder(u);
		return o != null && isOpen(o) ? o : null;
	}

	private Order order(Map<String, String> p, boolean mustBeOpen) throws Fail {
		User u = user(p);
		for (Order o : orders) {
			if (o.id.equals(p.get("orderid")) && o.user == u && (!mustBeOpen || isOpen(o))) {
				return o;
			}
		}
		throw new Fail("此订单不存在");
	}

	private static Order driven(Order o) throws Fail {
		if (!o.driver) {
			throw new Fail("此司机不存在");
		}
		return o;
	}

	/** {waittime s, mileage m, speed km/h, timecon s, total, rate, saving}, all 0 before the meter starts. */
	private double[] bill(Order o) {
		double[] b = new double[7];
		if (o.meterStart == 0) {
			return b;
		}
		long end = o.charged > 0 ? o.charged : System.currentTimeMillis();
		List<double[]> t = o.track;
		for (int i = 1; i < t.size(); i++) {
			double m = dist(t.get(i - 1)[1], t.get(i - 1)[2], t.get(i)[1], t.get(i)[2]);
			double s = (t.get(i)[0] - t.get(i - 1)[0]) / 1000;
			b[1] += m;
			b[2] = s > 0 ? m / s * 3.6 : 0;
			if (b[2] < 10) {
				b[0] += s;
			}
		}
		double idle = (end - t.get(t.size() - 1)[0]) / 1000;
		if (idle > 10) {
			b[0] += idle;
			b[2] = 0;
		}
		b[3] = (end - o.meterStart) / 1000.0;
		City c = o.city;
		double fare = c.startPrice + Math.max(0, b[1] / 1000 - c.startKm) * c.price + b[0] / 60 * c.waitPrice;
		b[5] = o.carpool ? c.rate : 0;
		b[4] = Math.round(fare * (1 - b[5]) * 100) / 100.0;
		b[6] = Math.round((fare - b[4]) * 100) / 100.0;
		return b;
	}

	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), o = Math.sin((lng2 - lng1) * r / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * o * o));
	}

	/** "已到达" within 10 m, else metres or kilometres. */
	static String distText(double m) {
		return m <= 10 ? "已到达" : m < 1000 ? Math.round(m) + "米" : String.format(Locale.US, "%.1f公里", m / 1000);
	}

	private static int compareVersions(String a, String b) {
		String[] x = (a == null ? "0" : a).split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length ? intOf(x[i]) : 0, v = i < y.length ? intOf(y[i]) : 0;
			if (u != v) {
				return Integer.compare(u, v);
			}
		}
		return 0;
	}

	private static int intOf(String s) {
		String digits = s.replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static boolean same(String a, String b) {
		try {
			return Integer.parseInt(a) == Integer.parseInt(b);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static double num(Map<String, String> p, String k) throws Fail {
		try {
			return Double.parseDouble(p.get(k));
		} catch (RuntimeException e) {
			throw new Fail("参数错误：" + k);
		}
	}

	private static double d(String s) {
		return Double.parseDouble(s.trim());
	}

	private static String f0(double v) { return String.format(Locale.US, "%.0f", v); }
	private static String f1(double v) { return String.format(Locale.US, "%.1f", v); }
	private static String f2(double v) { return String.format(Locale.US, "%.2f", v); }
	private static String f6(double v) { return String.format(Locale.US, "%.6f", v); }

	/** key=value lines joined by \n */
	private static String lines(String... kv) {
		return join(kv, "\n");
	}

	/** one list record: key=value fields joined by \r */
	private static String fields(String... kv) {
		return join(kv, "\r");
	}

	private static String join(String[] kv, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : sep).append(kv[i]).append('=').append(kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- images

	private String img(String name) {
		return conf.getProperty("imagebase") + "?name=" + name + ".png";
	}

	private String photoUrl(User u) {
		return u.photo != null ? conf.getProperty("imagebase") + "?user=" + u.id : img("avatar");
	}

	private synchronized byte[] image(String path) throws IOException {
		if (path.startsWith("user/") && path.endsWith(".jpg")) {
			User u = users.get(path.substring(5, path.length() - 4));
			return u == null ? null : u.photo;
		}
		if (!path.matches("[a-z_]+\\.png")) {
			return null;
		}
		byte[] png = images.get(path);
		if (png == null) {
			// a plain placeholder: a square in a colour made from the name, with a frame
			BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(new Color(0x404040 | path.hashCode() & 0xbfbfbf));
			g.fillRect(0, 0, 48, 48);
			g.setColor(Color.WHITE);
			g.drawRect(4, 4, 39, 39);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			png = out.toByteArray();
			images.put(path, png);
		}
		return png;
	}

	// ---------------------------------------------------------------- the driver's side

	private String control(String event, String query) {
		Map<String, String> q = new HashMap<>();
		for (Map.Entry<String, String> e : parse(query).entrySet()) {
			q.put(e.getKey(), URLDecoder.decode(e.getValue(), UTF8));
		}
		log("driver " + event + " " + q);
		String u = q.get("user");
		switch (event) {
		case "accept": return driverAccepts(u);
		case "at": driverAt(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))); return "";
		case "arrived": return arrived(u);
		case "bounce": return bounce(u);
		case "reject": return reject(u);
		case "complain": return complain(u);
		case "nocarpool": return noCarpool(u);
		case "meterstart": return meterStarted(u);
		case "meter": return meterUpdate(u);
		case "charge": return charge(u);
		default: throw new IllegalArgumentException("unknown driver event " + event);
		}
	}

	/** The open order of the user, in one of the given states. */
	private Order need(String userId, String... states) {
		User u = users.get(userId);
		Order o = u == null ? null : openOrder(u);
		if (o == null || !Arrays.asList(states).contains(o.state)) {
			throw new IllegalStateException("no order of user " + userId + " in state " + Arrays.toString(states)
					+ (o == null ? "" : " (it is " + o.state + ")"));
		}
		return o;
	}

	private String push(Order o, int state, String image) {
		events.computeIfAbsent(o.user.id, k -> new ArrayDeque<>()).add(new String[] { String.valueOf(state), o.id, image });
		log("queued state " + state + " for user " + o.user.id + ", order " + o.id);
		return o.id;
	}

	/** State 11: the driver takes the user's matching order. Returns the order id. */
	public synchronized String driverAccepts(String userId) {
		Order o = need(userId, "matching");
		o.state = "agreed";
		o.driver = true;
		return push(o, 11, "");
	}

	/** The driver's phone reports a position; it adds to the mileage of every running meter. */
	public synchronized void driverAt(double lat, double lng) {
		if (dist(driverLat, driverLng, lat, lng) > 1) {
			double r = Math.PI / 180, y = Math.sin((lng - driverLng) * r) * Math.cos(lat * r);
			double x = Math.cos(driverLat * r) * Math.sin(lat * r) - Math.sin(driverLat * r) * Math.cos(lat * r) * Math.cos((lng - driverLng) * r);
			driverDirect = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		}
		driverLat = lat;
		driverLng = lng;
		for (Order o : orders) {
			if (o.state.equals("metering")) {
				o.track.add(new double[] { System.currentTimeMillis(), lat, lng });
			}
		}
	}

	/** State 13. */
	public synchronized String arrived(String userId) {
		Order o = need(userId, "agreed", "arrived", "bounced");
		o.state = "arrived";
		return push(o, 13, "");
	}

	/** State 12: the driver gives up waiting; the app may answer with tryagainwait. */
	public synchronized String bounce(String userId) {
		Order o = need(userId, "agreed", "arrived");
		o.state = "bounced";
		return push(o, 12, img("driver_bounce"));
	}

	/** State 15: the driver drops the order. */
	public synchronized String reject(String userId) {
		Order o = need(userId, "agreed", "arrived", "bounced");
		o.state = "rejected";
		return push(o, 15, "");
	}

	/** State 14: the driver complains about the passenger; counts as a breach. */
	public synchronized String complain(String userId) {
		Order o = need(userId, "agreed", "arrived", "bounced", "confirm", "metering");
		o.state = "complained";
		o.user.breaches++;
		return push(o, 14, img("driver_complaint"));
	}

	/** State 10: no car for this request. */
	public synchronized String noCarpool(String userId) {
		Order o = need(userId, "matching");
		o.state = "failed";
		return push(o, 10, "");
	}

	/** State 16: the driver starts the meter; it runs once the app confirms (setconfirmbill). */
	public synchronized String meterStarted(String userId) {
		Order o = need(userId, "agreed", "arrived", "bounced");
		o.state = "confirm";
		return push(o, 16, "");
	}

	/** State 17: new meter figures (the app then asks getcharging). */
	public synchronized String meterUpdate(String userId) {
		return push(need(userId, "metering"), 17, "");
	}

	/** State 19: the driver charges; the bill is fixed and a receipt written. */
	public synchronized String charge(String userId) {
		Order o = need(userId, "confirm", "metering");
		o.charged = System.currentTimeMillis();
		Receipt r = new Receipt();
		r.id = id();
		r.time = o.charged;
		r.order = o;
		r.bill = bill(o);
		receipts.put(r.id, r);
		o.state = "charged";
		return push(o, 19, "");
	}

	// ---------------------------------------------------------------- for tests

	/** A registered user, as after setusertelno. Returns the user id. */
	public synchronized String addUser(String telno) {
		return newUser(telno).id;
	}

	/** A saved point of the user (as after setmylocation). Returns the location id. */
	public synchronized String addPlace(String userId, String name, double lat, double lng) {
		return addPlace(users.get(userId), name, lat, lng).id;
	}

	/** A breach of the user's, as a cancel after the driver accepted leaves it. */
	public synchronized void addBreach(String userId) {
		users.get(userId).breaches++;
	}

	/** The code last sent to this phone number, null if none is pending. */
	public synchronized String verifyCode(String phone) {
		return codes.get(phone);
	}

	/** The decoded params of the last request to an endpoint ("passengerdata/setmylocation", "l", ...). */
	public synchronized Map<String, String> lastParams(String endpoint) {
		return lastParams.get(endpoint);
	}

	public synchronized int requestCount(String endpoint) {
		return counts.getOrDefault(endpoint, 0);
	}

	/** The next request to the endpoint gets ret=0 with this message. */
	public synchronized void failNext(String endpoint, String message) {
		failNext.put(endpoint, message);
	}

	/** The endpoint's requests get no answer from now on. */
	public void stall(String endpoint) {
		stalled.add(endpoint);
	}

	/** The server forgets the user's quick locations. */
	public synchronized void clearPlaces(String userId) {
		users.get(userId).places.clear();
	}

	public synchronized void setMinVersion(String version) {
		minVersion = version;
	}

	/** The user's newest order id, or null. */
	public synchronized String orderOf(String userId) {
		Order o = users.containsKey(userId) ? lastOrder(users.get(userId)) : null;
		return o == null ? null : o.id;
	}

	/** matching, failed, agreed, arrived, bounced, confirm, metering, charged, cancelled, rejected, complained or closed. */
	public synchronized String orderState(String userId) {
		Order o = users.containsKey(userId) ? lastOrder(users.get(userId)) : null;
		return o == null ? null : o.state;
	}

	/** makename and sex as stored, and the uploaded JPEG (null if none). */
	public synchronized String userName(String userId) {
		return users.get(userId).name;
	}

	public synchronized String userSex(String userId) {
		return users.get(userId).sex;
	}

	public synchronized byte[] userPhoto(String userId) {
		return users.get(userId).photo;
	}
}
