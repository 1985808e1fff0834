/*
 * A plain stand-in for the taxi company's dispatch server, which can't be had. It lets the app's
 * own code run on this machine: it answers from what it was sent, with users, orders, favourites
 * and complaints kept in memory, in the formats the app's TaxiButtonResponse and DataManager read.
 * Push goes through the local prosody (see PushDispatcher and stubs/prosody).
 *
 *   GET  /config.json                the configuration JSON (DataManager.parseWhiteLabelJSON)
 *   GET  /help.html, /about.html, /radar.html
 *   POST /newuser                    Register: new user (update=1: the device's known user)
 *   POST /order                      TaxiEvaluate with <options>: answers the order's token
 *   POST /jobs/{token}/status        GetTaxis: the order's status, its job and providers
 *   POST /tb_setfavorite.xml         SetFavorite
 *   POST /tb_misuse.xml              Misuse (a complaint about a taxi)
 *
 * An order ages by the status polls it gets: the first answers "pending" with no providers, the
 * second the fitting taxis ("offered": seats, vehicle, features, non-smoking from its options) or
 * "rejected" when none fits, the third "accepted" with the nearest one; each change is pushed to
 * the user as an XMPP chat message. An unknown token answers status "error". An order still open
 * when the same user orders again is dropped and gives the user a yellow card (<yellow>).
 * Refusals are <error> with errorid = TaxiButtonResponse.ErrorCodes ordinal and value = field
 * (for /newuser and /order with HTTP status 400).
 *
 * Start: TaxiServer.start(port) in the tests' JVM, or main (port 18080). Test hooks:
 * setConfigStatus, setConfigAvailable. Settings (system properties): taxiserver.xmpp.host
 * (localhost), taxiserver.xmpp.port (5222), taxiserver.xmpp.service (localhost).
 */
package stubs.taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TaxiServer {

	/** TaxiButtonResponse.ErrorCodes ids (their ordinals). */
	static final int GENERAL = 1, MISSING_REQUEST_PARAM = 3, INVALID_REQUEST_PARAM = 4, LOGIN_FAILED = 7,
			NO_TAXI_REQUESTED = 13, COMPLAINT_ALREADY_EXIST = 16;

	/** The app's DateConversion format. */
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ssZ";
	/** Pickup point when an order comes without coordinates (the app sends them empty). */
	private static final double CENTRE_LAT = 53.5503, CENTRE_LON = 9.9927;
	private static final int ADVANCE_ORDER_DAYS = 7;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static TaxiServer running;

	static final class User {
		String name, password, deviceid, firstname, lastname, phone;
		String xmppPassword;
		volatile boolean xmppAccountMade;
		int yellowCards;
		final Set<String> favourites = new LinkedHashSet<String>();
		final Map<String, String> complaints = new LinkedHashMap<String, String>(); // taxi id -> reason: text
	}

	static final class Taxi {
		final String id, name, phone, vehicle;
		final int seats;
		final boolean nonSmoking;
		final Set<String> features;
		final double lat, lon;

		Taxi(String id, String name, String phone, String vehicle, int seats, boolean nonSmoking, double lat,
				double lon, String... features) {
			this.id = id;
			this.name = name;
			this.phone = phone;
			this.vehicle = vehicle;
			this.seats = seats;
			this.nonSmoking = nonSmoking;
			this.lat = lat;
			this.lon = lon;
			this.features = new LinkedHashSet<String>(Arrays.asList(features));
		}
	}

	static final class Order {
		String token, street, city, zip, status = "pending", message = "Ihre Bestellung wird an die Taxis vermittelt.";
		User user;
		int passengers, polls;
		Date pickup; // null: as soon as possible
		double lat = CENTRE_LAT, lon = CENTRE_LON;
		Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
		List<Taxi> candidates = new ArrayList<Taxi>();
		Taxi taxi; // the one that accepted

		boolean open() {
			return status.equals("pending") || status.equals("offered");
		}
	}

	/** Thrown by the handlers; becomes <error> with errorid and value. */
	@SuppressWarnings("serial")
	static final class Refusal extends Exception {
		final int id;
		final String value;

		Refusal(int id, String value, String debug) {
			super(debug);
			this.id = id;
			this.value = value;
		}
	}

	private final HttpServer http;
	private final String base;
	private final PushDispatcher push;
	private final List<Taxi> fleet = new ArrayList<Taxi>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> usersByDevice = new HashMap<String, User>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private String configStatus = "active";
	private boolean configAvailable = true;

	private TaxiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + port + "/";
		push = new PushDispatcher(System.getProperty("taxiserver.xmpp.host", "localhost"),
				Integer.getInteger("taxiserver.xmpp.port", 5222),
				System.getProperty("taxiserver.xmpp.service", "localhost"));
		fleet.add(new Taxi("t12", "Taxi 12 (Mercedes E-Klasse)", "040 0000 1012", "sedan", 4, true, 53.5610, 9.9600, "card"));
		fleet.add(new Taxi("t7", "Taxi 7 (VW Passat Variant)", "040 0000 1007", "estate", 4, false, 53.5400, 10.0200, "childseat", "pets"));
		fleet.add(new Taxi("t31", "Taxi 31 (VW Touran)", "040 0000 1031", "van", 6, true, 53.5700, 10.0400, "childseat", "card"));
		fleet.add(new Taxi("t44", "Taxi 44 (Ford Tourneo)", "040 0000 1044", "van", 8, true, 53.5200, 9.9400, "card", "pets"));
		fleet.add(new Taxi("t3", "Taxi 3 (Toyota Prius)", "040 0000 1003", "sedan", 4, true, 53.5900, 9.9800));
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "taxiserver-http");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the stand-in on 127.0.0.1:port; a later call in this JVM returns the running one. */
	public static synchronized TaxiServer start(int port) throws IOException {
		if (running == null) {
			try {
				running = new TaxiServer(port);
			} catch (java.net.BindException e) {
				throw new IOException("port " + port + " in use (a TaxiServer started by main or another class loader?)", e);
			}
			log("listening on " + running.base + ", push via " + running.push.host + ":" + running.push.port
					+ " (" + running.push.service + ")");
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(18080);
		Thread.currentThread().join();
	}

	/** Test hook: "active", "inactive" or "deprecated", as the config's status. */
	public synchronized void setConfigStatus(String status) {
		configStatus = status;
	}

	/** Test hook: false makes /config.json answer 503, so the app's config load fails. */
	public synchronized void setConfigAvailable(boolean available) {
		configAvailable = available;
	}

	/** Names of the taxis this user made favourites (tb_setfavorite.xml). */
	public synchronized List<String> favouritesOf(String username) {
		return taxiNames(users.containsKey(username) ? users.get(username).favourites : new LinkedHashSet<String>());
	}

	/** Names of the taxis this user complained about (tb_misuse.xml). */
	public synchronized List<String> complaintsOf(String username) {
		return taxiNames(users.containsKey(username) ? users.get(username).complaints.keySet() : new LinkedHashSet<String>());
	}

	// ------------------------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "text/xml; charset=UTF-8";
		String answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean post = ex.getRequestMethod().equals("POST");
			Map<String, String> f = post ? fields(body) : new HashMap<String, String>();
			if (path.equals("/config.json")) {
				type = "application/json; charset=UTF-8";
				synchronized (this) {
					answer = configAvailable ? configJson() : null;
				}
				if (answer == null) {
					code = 503;
					answer = "{}";
				}
			} else if (path.equals("/help.html") || path.equals("/about.html") || path.equals("/radar.html")) {
				type = "text/html; charset=UTF-8";
				answer = page(path);
			} else if (post && (path.equals("/newuser") || path.equals("/order"))) {
				answer = answerOf(() -> path.equals("/order") ? order(f, body) : register(f), null);
				// The app reads only <registration> or <token> from these answers; a refusal
				// reaches its error dialog as a failed HTTP status.
				if (answer.startsWith("<response><error>")) {
					code = 400;
				}
			} else if (post && path.matches("/jobs/[^/]*/status")) {
				answer = status(path.split("/")[2], f);
			} else if (post && path.equals("/tb_setfavorite.xml")) {
				answer = answerOf(() -> setFavourite(f), f.get("userid"));
			} else if (post && path.equals("/tb_misuse.xml")) {
				answer = answerOf(() -> misuse(f), f.get("userid"));
			} else {
				code = 404;
				type = "text/plain";
				answer = "not found";
			}
		} catch (Exception e) {
			code = 400;
			type = "text/plain";
			answer = "bad request: " + e;
		}
		log(ex.getRequestMethod() + " " + path + " -> " + code);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	interface Handler {
		String run() throws Refusal;
	}

	/**
	 * Runs a handler and wraps its XML in <response>; a refusal becomes <error>. For a known
	 * userid, <yellow> (the user's yellow cards) follows, as the app's parseXML reads it.
	 */
	private String answerOf(Handler handler, String userid) {
		String inner;
		try {
			inner = handler.run();
		} catch (Refusal r) {
			inner = "<error><errorid>" + r.id + "</errorid><value>" + xml(r.value) + "</value><debugmessage>"
					+ xml(r.getMessage()) + "</debugmessage></error>";
		}
		synchronized (this) {
			if (userid != null && users.containsKey(userid)) {
				inner += "<yellow>" + users.get(userid).yellowCards + "</yellow>";
			}
		}
		return "<response>" + inner + "</response>";
	}

	/** The root's direct children (as XStream writes a request) by name, text trimmed. */
	private static Map<String, String> fields(byte[] body) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		for (Node n = parse(body).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		return result;
	}

	private static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	// ------------------------------------------------------------------------------- requests

	private String register(Map<String, String> f) throws Refusal {
		String deviceid = required(f, "deviceid", "deviceid");
		boolean update = "1".equals(f.get("update"));
		String lastname = required(f, "lastname", "lastname");
		String firstname = required(f, "firstname", "forename");
		String phone = required(f, "phone", "phone");
		User user;
		boolean fresh;
		synchronized (this) {
			user = usersByDevice.get(deviceid);
			fresh = !update;
			if (update && user == null) {
				throw new Refusal(LOGIN_FAILED, deviceid, "update for a device with no user");
			}
			if (fresh) {
				user = new User();
				do {
					user.name = "k" + randomHex(8);
				} while (users.containsKey(user.name));
				user.password = randomHex(12);
				user.xmppPassword = randomHex(12);
				user.deviceid = deviceid;
			}
			user.firstname = firstname;
			user.lastname = lastname;
			user.phone = phone;
		}
		if (fresh) {
			user.xmppAccountMade = push.createAccount(user.name, user.xmppPassword);
			synchronized (this) {
				users.put(user.name, user);
				usersByDevice.put(deviceid, user);
			}
		}
		log((fresh ? "registered " : "updated ") + user.name + " (" + firstname + " " + lastname + ", " + phone + ")");
		return "<registration><username>" + xml(user.name) + "</username><password>" + xml(user.password)
				+ "</password><androidPushRegistrationData><xmppserver>" + xml(push.host) + "</xmppserver><xmpport>"
				+ push.port + "</xmpport><xmppservice>" + xml(push.service) + "</xmppservice><deviceid>"
				+ xml(deviceid) + "</deviceid><xmppid>" + xml(user.name) + "</xmppid><xmpppass>"
				+ xml(user.xmppPassword) + "</xmpppass></androidPushRegistrationData></registration>";
	}

	private synchronized String order(Map<String, String> f, byte[] body) throws Refusal {
		if (!configStatus.equals("active")) {
			throw new Refusal(GENERAL, configMessage(), "service " + configStatus);
		}
		User user = login(f.get("username"), f.get("password"));
		Order o = new Order();
		o.user = user;
		o.street = required(f, "street", "street");
		o.city = required(f, "city", "city");
		o.zip = f.get("zip");
		try {
			o.passengers = Integer.parseInt(f.getOrDefault("passengers", "1"));
		} catch (NumberFormatException e) {
			o.passengers = 0;
		}
		if (o.passengers < 1 || o.passengers > 8) {
			throw new Refusal(INVALID_REQUEST_PARAM, "passengers", "passengers 1 to 8");
		}
		String time = f.get("pickuptime");
		if (time != null && !time.isEmpty()) {
			try {
				o.pickup = new SimpleDateFormat(ISO, Locale.ROOT).parse(time);
			} catch (ParseException e) {
				throw new Refusal(INVALID_REQUEST_PARAM, "time", "pickuptime not " + ISO);
			}
			if (o.pickup.getTime() > System.currentTimeMillis() + ADVANCE_ORDER_DAYS * 86400000L) {
				throw new Refusal(INVALID_REQUEST_PARAM, "time", "more than " + ADVANCE_ORDER_DAYS + " days ahead");
			}
		}
		try {
			o.lat = Double.parseDouble(f.get("latitude"));
			o.lon = Double.parseDouble(f.get("longitude"));
		} catch (RuntimeException e) {
			o.lat = CENTRE_LAT; // the app sends them empty
			o.lon = CENTRE_LON;
		}
		o.options = options(body);
		for (Order earlier : orders.values()) {
			if (earlier.user == user && earlier.open()) {
				// left without waiting for an answer: a yellow card
				earlier.status = "error";
				earlier.message = "Die Bestellung wurde durch eine neue ersetzt.";
				user.yellowCards++;
			}
		}
		do {
			o.token = randomHex(12);
		} while (orders.containsKey(o.token));
		orders.put(o.token, o);
		log("order " + o.token + " by " + user.name + ": " + o.street + ", " + o.city + ", " + o.passengers
				+ " Pers., options " + o.options);
		return "<token>" + o.token + "</token>";
	}

	/** The <options> the app appended, checked against the form; a "multiple" gives a list. */
	private Map<String, List<String>> options(byte[] body) throws Refusal {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		Element root;
		try {
			root = parse(body);
		} catch (Exception e) {
			throw new Refusal(GENERAL, "", e.toString());
		}
		for (Node opts = root.getFirstChild(); opts != null; opts = opts.getNextSibling()) {
			if (!opts.getNodeName().equals("options")) {
				continue;
			}
			for (Node n = opts.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				List<String> values = new ArrayList<String>();
				Element e = (Element) n;
				for (int i = 0; i < e.getElementsByTagName("value").getLength(); i++) {
					values.add(e.getElementsByTagName("value").item(i).getTextContent().trim());
				}
				if (values.isEmpty()) {
					values.add(e.getTextContent().trim());
				}
				result.put(e.getNodeName(), values);
			}
		}
		for (Map.Entry<String, List<String>> option : result.entrySet()) {
			String name = option.getKey();
			List<String> allowed = name.equals("vehicle") ? Arrays.asList("any", "sedan", "estate", "van")
					: name.equals("features") ? Arrays.asList("childseat", "pets", "card")
					: name.equals("nonsmoking") ? Arrays.asList("0", "1") : null;
			for (String value : option.getValue()) {
				if (allowed != null ? !allowed.contains(value) : name.equals("returndate") && !isDate(value)) {
					throw new Refusal(INVALID_REQUEST_PARAM, name, "option " + name + "=" + value);
				}
			}
		}
		return result;
	}

	private static boolean isDate(String s) {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		f.setLenient(false);
		try {
			f.parse(s);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/** The polling answer, read by the app's mapXMLResponse(2): status first, then the job. */
	private synchronized String status(String token, Map<String, String> f) {
		Order o = orders.get(token);
		User user = users.get(f.get("username"));
		if (o == null || user == null || o.user != user || !user.password.equals(f.get("password"))) {
			int id = o == null ? NO_TAXI_REQUESTED : LOGIN_FAILED;
			return "<response><status>error</status><error><errorid>" + id + "</errorid><value>" + xml(token)
					+ "</value><debugmessage>" + (o == null ? "no such order" : "not this user's order")
					+ "</debugmessage></error></response>";
		}
		o.polls++;
		if (o.open()) {
			String before = o.status;
			age(o);
			if (!o.status.equals(before)) {
				push.send(o.user, o.message);
			}
		}
		StringBuilder sb = new StringBuilder("<response><status>ok</status><jobs><job><status>").append(o.status)
				.append("</status><message>").append(xml(o.message)).append("</message>");
		List<Taxi> shown = o.taxi != null ? Arrays.asList(o.taxi)
				: o.status.equals("offered") ? o.candidates : new ArrayList<Taxi>();
		for (Taxi t : shown) {
			double[] at = position(o, t);
			double lat = at[0], lon = at[1];
			sb.append("<provider><icon>").append(t.vehicle).append("</icon><name>").append(xml(t.name))
					.append("</name><phone>").append(xml(t.phone)).append("</phone><latitude>")
					.append(String.format(Locale.ROOT, "%.5f", lat)).append("</latitude><longitude>")
					.append(String.format(Locale.ROOT, "%.5f", lon)).append("</longitude><pickuptime>")
					.append(new SimpleDateFormat(ISO, Locale.ROOT).format(pickupTime(o, t)))
					.append("</pickuptime></provider>");
		}
		return sb.append("</job></jobs></response>").toString();
	}

	/** An open order after its n-th poll: 1 pending, 2 offered (or rejected), 3 accepted. */
	private void age(Order o) {
		if (o.polls == 2) {
			for (Taxi t : fleet) {
				if (fits(t, o)) {
					o.candidates.add(t);
				}
			}
			o.candidates.sort(Comparator.comparingDouble(t -> km(t.lat, t.lon, o.lat, o.lon)));
			if (o.candidates.isEmpty()) {
				o.status = "rejected";
				o.message = "Leider ist kein passendes Taxi f\u00fcr " + o.passengers + " Personen frei.";
			} else {
				o.status = "offered";
				o.message = (o.candidates.size() == 1 ? "Ein Taxi hat" : o.candidates.size() + " Taxis haben")
						+ " Ihre Bestellung f\u00fcr " + o.street + " erhalten.";
			}
		} else if (o.polls == 3) {
			o.taxi = o.candidates.get(0);
			o.status = "accepted";
			o.message = o.taxi.name + " holt Sie um "
					+ new SimpleDateFormat("HH:mm").format(pickupTime(o, o.taxi)) + " Uhr ab.";
		}
	}

	private static boolean fits(Taxi t, Order o) {
		List<String> vehicle = o.options.get("vehicle");
		List<String> features = o.options.get("features");
		List<String> nonSmoking = o.options.get("nonsmoking");
		return t.seats >= o.passengers
				&& (vehicle == null || vehicle.contains("any") || vehicle.contains(t.vehicle))
				&& (features == null || t.features.containsAll(features))
				&& (nonSmoking == null || !nonSmoking.contains("1") || t.nonSmoking);
	}

	/** Where the taxi is: from the third poll on, the one that accepted draws nearer each poll. */
	private static double[] position(Order o, Taxi t) {
		double share = Math.min(1, Math.max(0, o.polls - 2) * 0.3);
		return new double[] { t.lat + (o.lat - t.lat) * share, t.lon + (o.lon - t.lon) * share };
	}

	/** The wished time, or when the taxi can be there at 30 km/h plus two minutes if later. */
	private static Date pickupTime(Order o, Taxi t) {
		double[] at = position(o, t);
		long arrival = System.currentTimeMillis() + (long) ((2 + km(at[0], at[1], o.lat, o.lon) * 2) * 60000);
		return new Date(o.pickup != null ? Math.max(o.pickup.getTime(), arrival) : arrival);
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dy = (lat2 - lat1) * 111.2, dx = (lon2 - lon1) * 111.2 * Math.cos(Math.toRadians(lat1));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private synchronized String setFavourite(Map<String, String> f) throws Refusal {
		User user = login(f.get("userid"), f.get("password"));
		Taxi taxi = takenTaxi(user, f.get("nickid"));
		user.favourites.add(taxi.id);
		log(user.name + " favourite " + taxi.name);
		return "";
	}

	private synchronized String misuse(Map<String, String> f) throws Refusal {
		User user = login(f.get("userid"), f.get("password"));
		Taxi taxi = takenTaxi(user, f.get("nickid"));
		String reason = f.getOrDefault("reason", "");
		String text = f.getOrDefault("text", "");
		if (!Arrays.asList("1", "4", "10").contains(reason)) {
			throw new Refusal(INVALID_REQUEST_PARAM, "reason", "reason 1, 4 or 10");
		}
		if (reason.equals("10") && text.isEmpty()) {
			throw new Refusal(MISSING_REQUEST_PARAM, "text", "reason 10 (other) needs a text");
		}
		if (user.complaints.containsKey(taxi.id)) {
			throw new Refusal(COMPLAINT_ALREADY_EXIST, taxi.name, "complaint about this taxi exists");
		}
		user.complaints.put(taxi.id, reason + ": " + text);
		log(user.name + " complaint about " + taxi.name + " (" + reason + ": " + text + ")");
		return "";
	}

	/** The taxi named by nickid, or with none (the app sends it empty) the one of the last ride. */
	private Taxi takenTaxi(User user, String nickid) throws Refusal {
		Taxi last = null;
		for (Order o : orders.values()) {
			if (o.user == user && o.taxi != null && (nickid == null || nickid.isEmpty() || o.taxi.id.equals(nickid))) {
				last = o.taxi;
			}
		}
		if (last == null) {
			throw new Refusal(NO_TAXI_REQUESTED, nickid != null ? nickid : "", "no ride with such a taxi");
		}
		return last;
	}

	private User login(String name, String password) throws Refusal {
		if (name == null || name.isEmpty()) {
			throw new Refusal(MISSING_REQUEST_PARAM, "username", "no user named");
		}
		User user = users.get(name);
		if (user == null || !user.password.equals(password)) {
			throw new Refusal(LOGIN_FAILED, name, "unknown user or wrong password");
		}
		return user;
	}

	private static String required(Map<String, String> f, String field, String reportedAs) throws Refusal {
		String value = f.get(field);
		if (value == null || value.isEmpty()) {
			throw new Refusal(MISSING_REQUEST_PARAM, reportedAs, field + " missing");
		}
		return value;
	}

	private List<String> taxiNames(Set<String> ids) {
		List<String> names = new ArrayList<String>();
		for (Taxi t : fleet) {
			if (ids.contains(t.id)) {
				names.add(t.name);
			}
		}
		return names;
	}

	// ------------------------------------------------------------------------------- config, pages

	private String configMessage() {
		return configStatus.equals("inactive")
				? "Die Taxibestellung per App ist zur Zeit nicht m\u00f6glich. Bitte rufen Sie uns an."
				: configStatus.equals("deprecated")
				? "Diese Version der App wird nicht mehr unterst\u00fctzt. Bitte laden Sie die neue Version."
				: "";
	}

	/** The configuration as DataManager.parseWhiteLabelJSON and MoreOptionsActivity read it. */
	private String configJson() {
		int open = 0;
		for (Order o : orders.values()) {
			open += o.open() ? 1 : 0;
		}
		return "{\"status\":" + json(configStatus) + ",\"message\":" + json(configMessage())
				+ ",\"url\":" + json(base + "about.html") + ",\"phone\":\"040 0000 1000\""
				+ ",\"advance_order\":\"" + ADVANCE_ORDER_DAYS + "\",\"geoservice\":\"osm\""
				+ ",\"radar\":{\"mintaxis\":1,\"maxtaxis\":" + fleet.size() + ",\"minstations\":0,\"maxstations\":0"
				+ ",\"stationmarkers\":0,\"taximarkers\":1,\"objectmarkers\":0}"
				+ ",\"info\":{\"infostring\":" + json(fleet.size() + " Taxis im Dienst, " + open + " Bestellungen in Vermittlung")
				+ ",\"infostringspeed\":\"1.5\",\"radarinterval\":\"30\"}"
				+ ",\"form\":["
				+ "[\"select\",{\"label\":\"Fahrzeug\",\"name\":\"vehicle\",\"options\":["
				+ "{\"label\":\"egal\",\"value\":\"any\"},{\"label\":\"Limousine\",\"value\":\"sedan\"},"
				+ "{\"label\":\"Kombi\",\"value\":\"estate\"},{\"label\":" + json("Gro\u00dfraumtaxi") + ",\"value\":\"van\"}]}],"
				+ "[\"multiple\",{\"label\":\"Ausstattung\",\"name\":\"features\",\"options\":["
				+ "{\"label\":\"Kindersitz\",\"value\":\"childseat\"},{\"label\":\"Tiere erlaubt\",\"value\":\"pets\"},"
				+ "{\"label\":\"Kartenzahlung\",\"value\":\"card\"}]}],"
				+ "[\"checkbox\",{\"label\":\"Nichtraucherfahrzeug\",\"name\":\"nonsmoking\"}],"
				+ "[\"text\",{\"label\":\"Hinweis an den Fahrer\",\"name\":\"note\"}],"
				+ "[\"date\",{\"label\":" + json("R\u00fcckfahrt am (TT.MM.JJJJ)") + ",\"name\":\"returndate\"}]"
				+ "]}";
	}

	private String page(String path) {
		StringBuilder body = new StringBuilder();
		if (path.equals("/help.html")) {
			body.append("<h1>Hilfe</h1><p>Legen Sie den Abholort auf der Karte fest oder geben Sie ihn ein, w\u00e4hlen Sie")
					.append(" Personenzahl und Zeit und bestellen Sie. Die Zentrale vermittelt Ihre Bestellung an die")
					.append(" Taxis in der N\u00e4he; sobald eines zusagt, erhalten Sie eine Nachricht.</p>")
					.append("<p>Telefonisch erreichen Sie uns unter 040 0000 1000.</p>");
		} else if (path.equals("/about.html")) {
			body.append("<h1>\u00dcber diese App</h1><p>Taxibestellung der Taxizentrale, ").append(fleet.size())
					.append(" Taxis im Dienst. Telefon 040 0000 1000.</p>");
		} else {
			body.append("<h1>Taxis im Dienst</h1><ul>");
			for (Taxi t : fleet) {
				body.append("<li>").append(xml(t.name)).append(", ").append(t.seats).append(" Pl\u00e4tze, ")
						.append(String.format(Locale.ROOT, "%.4f, %.4f", t.lat, t.lon)).append("</li>");
			}
			body.append("</ul>");
		}
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Taxi</title></head><body>"
				+ xml(body.toString(), false) + "</body></html>";
	}

	// ------------------------------------------------------------------------------- helpers

	/**
	 * XML/HTML text with non-ASCII as character references, so the app's readers decode it alike
	 * whatever their default charset.
	 */
	private static String xml(String s) {
		return xml(s, true);
	}

	private static String xml(String s, boolean escapeMarkup) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (escapeMarkup && (c == '<' || c == '>' || c == '&')) {
				sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : "&amp;");
			} else if (c > 126) {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A JSON string, non-ASCII as \\u escapes. */
	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 32 || c > 126) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	static String randomHex(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(RANDOM.nextInt(16)));
		}
		return sb.toString();
	}

	static void log(String line) {
		System.err.println("[taxiserver] " + line);
	}
}
