/*
 * Geocoding stand-in: a small HTTPS server for runs and tests, not part of the app. TaxiApplication
 * calls the geocoding services of where.yahooapis.com (/geocode) and nominatim.openstreetmap.org
 * (/reverse, /search) at fixed https URLs; this server answers those paths on port 443 of the
 * loopback, in the JSON forms that OverviewActivity and TaxiRufenActivity parse, from the address
 * table stubs/geocoder/addresses.csv.
 *  - reverse (Yahoo location=lat,lon; OSM lat/lon): the nearest address within MAX_METRES,
 *    else nothing found;
 *  - forward (Yahoo house/street/city; OSM q="street number city"): the addresses that match
 *    what the request gives, in table order;
 *  - nothing found: Yahoo {"ResultSet":{...,"Found":0}} without Results, OSM reverse
 *    {"error":"Unable to geocode"}, OSM search [].
 * Its key: stubs/geocoder/geocoder.p12 (PKCS12, password "geocoder"; self-signed, SAN
 * where.yahooapis.com and nominatim.openstreetmap.org). The JVM that runs the app finds it
 * through -Djdk.net.hosts.file=stubs/geocoder/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/geocoder/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * (that certificate only). Paths are relative to the project directory. Port 443 needs root.
 */
package stubs.geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GeocoderServer {
    static final String DIR = "stubs/geocoder";
    static final String YAHOO = "where.yahooapis.com";
    static final String OSM = "nominatim.openstreetmap.org";
    static final char[] PASSWORD = "geocoder".toCharArray();
    /** Reverse geocoding finds nothing farther than this from every address of the table. */
    static final double MAX_METRES = 1000;
    /**
     * Set once port 443 is served in this JVM. Robolectric loads this class anew in each sandbox;
     * a later sandbox's start() then uses the server that is already listening.
     */
    static final String SERVING = "stubs.geocoder.serving";

    private static GeocoderServer instance;

    static final class Address {
        String street, house, zip, city, lat, lon;
    }

    final List<Address> addresses = new ArrayList<Address>();
    private HttpsServer server;

    public static synchronized GeocoderServer start() throws Exception {
        if (instance == null) {
            GeocoderServer s = new GeocoderServer();
            if (System.getProperty(SERVING) == null) {
                s.serve();
                System.setProperty(SERVING, "true");
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Geocoding stand-in on https://" + YAHOO + " and https://" + OSM
                + " (port 443 of the loopback)");
    }

    GeocoderServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DIR, "addresses.csv"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            Address a = new Address();
            a.street = f[0].trim();
            a.house = f[1].trim();
            a.zip = f[2].trim();
            a.city = f[3].trim();
            a.lat = f[4].trim();
            a.lon = f[5].trim();
            addresses.add(a);
        }
    }

    private void serve() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(Paths.get(DIR, "geocoder.p12").toFile());
        try {
            ks.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "geocoder");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (host.equalsIgnoreCase(YAHOO) && path.equals("/geocode")) {
                body = yahoo(q);
            } else if (host.equalsIgnoreCase(OSM) && path.equals("/reverse")) {
                List<Address> found = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                body = found.isEmpty() ? "{\"error\":\"Unable to geocode\"}" : osmPlace(found.get(0), true);
            } else if (host.equalsIgnoreCase(OSM) && path.equals("/search")) {
                StringBuilder sb = new StringBuilder("[");
                // Every matching address is returned, whereas Nominatim search returns at most the
                // limit parameter's count, ten by default.
                for (Address a : search(q.get("q"))) {
                    sb.append(sb.length() > 1 ? "," : "").append(osmPlace(a, false));
                }
                body = sb.append("]").toString();
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":" + str(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> m = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String p : rawQuery.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** Yahoo: location=lat,lon is reverse geocoding; house/street/city is forward. */
    String yahoo(Map<String, String> q) {
        List<Address> found;
        int quality;
        String location = q.get("location");
        if (location != null) {
            String[] ll = location.split(",");
            found = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            quality = 99;
        } else {
            found = match(q.get("street"), q.get("house"), q.get("city"));
            quality = isBlank(q.get("house")) ? 80 : 87;
        }
        StringBuilder sb = new StringBuilder("{\"ResultSet\":{\"version\":\"1.0\",\"Error\":0,"
                + "\"ErrorMessage\":\"No error\",\"Locale\":\"us_US\",\"Quality\":")
                .append(found.isEmpty() ? 0 : quality).append(",\"Found\":").append(found.size());
        if (!found.isEmpty()) {
            sb.append(",\"Results\":[");
            for (int i = 0; i < found.size(); i++) {
                Address a = found.get(i);
                sb.append(i > 0 ? "," : "").append("{\"quality\":").append(quality)
                        .append(",\"latitude\":").append(str(a.lat))
                        .append(",\"longitude\":").append(str(a.lon))
                        .append(",\"radius\":500,\"name\":\"\"")
                        .append(",\"line1\":").append(str(a.street + " " + a.house))
                        .append(",\"line2\":").append(str(a.zip + " " + a.city))
                        .append(",\"line3\":\"\",\"line4\":\"Germany\"")
                        .append(",\"house\":").append(str(a.house))
                        .append(",\"street\":").append(str(a.street))
                        .append(",\"postal\":").append(str(a.zip))
                        .append(",\"city\":").append(str(a.city))
                        .append(",\"country\":\"Germany\",\"countrycode\":\"DE\"")
                        .append(",\"uzip\":").append(str(a.zip)).append("}");
            }
            sb.append("]");
        }
        return sb.append("}}").toString();
    }

    String osmPlace(Address a, boolean addressDetails) {
        // place_id is the table position plus one rather than a Nominatim database id, and class
        // and type are always place and house, whereas Nominatim takes them from the object's own
        // tags.
        StringBuilder sb = new StringBuilder("{\"place_id\":").append(addresses.indexOf(a) + 1)
                .append(",\"lat\":").append(str(a.lat))
                .append(",\"lon\":").append(str(a.lon))
                .append(",\"display_name\":")
                .append(str(a.house + ", " + a.street + ", " + a.city + ", " + a.zip + ", Deutschland"))
                .append(",\"class\":\"place\",\"type\":\"house\"");
        if (addressDetails) {
            sb.append(",\"address\":{\"house_number\":").append(str(a.house))
                    .append(",\"road\":").append(str(a.street))
                    .append(",\"city\":").append(str(a.city))
                    .append(",\"postcode\":").append(str(a.zip))
                    .append(",\"country\":\"Deutschland\",\"country_code\":\"de\"}");
        }
        return sb.append("}").toString();
    }

    List<Address> nearest(double lat, double lon) {
        Address best = null;
        double bestMetres = MAX_METRES;
        for (Address a : addresses) {
            double dy = (Double.parseDouble(a.lat) - lat) * 111320;
            double dx = (Double.parseDouble(a.lon) - lon) * 111320 * Math.cos(Math.toRadians(lat));
            double metres = Math.sqrt(dx * dx + dy * dy);
            if (metres <= bestMetres) {
                best = a;
                bestMetres = metres;
            }
        }
        List<Address> found = new ArrayList<Address>();
        if (best != null) {
            found.add(best);
        }
        return found;
    }

    /** Every field the request gives must match; a blank house or city does not narrow. */
    List<Address> match(String street, String house, String city) {
        List<Address> found = new ArrayList<Address>();
        for (Address a : addresses) {
            if (!isBlank(street) && words(street).equals(words(a.street))
                    && (isBlank(house) || house.trim().equalsIgnoreCase(a.house))
                    && (isBlank(city) || words(city).equals(words(a.city)))) {
                found.add(a);
            }
        }
        return found;
    }

    /** Free text: every word must belong to the address, and the whole street must be named. */
    List<Address> search(String text) {
        List<Address> found = new ArrayList<Address>();
        List<String> given = words(text);
        for (Address a : addresses) {
            List<String> own = words(a.street + " " + a.house + " " + a.zip + " " + a.city);
            if (!given.isEmpty() && own.containsAll(given) && given.containsAll(words(a.street))) {
                found.add(a);
            }
        }
        return found;
    }

    static List<String> words(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.GERMAN).replace(',', ' ').trim();
        return t.isEmpty() ? new ArrayList<String>() : Arrays.asList(t.split("\\s+"));
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** JSON string; all but printable ASCII as \\u escapes, so any reader charset reads it right. */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
