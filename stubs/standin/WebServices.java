// Stand-in for the web services the app fetches over HTTP: Google's directions (XML), street view
// image, places text search and place details (JSON), the app maker's remote settings and splash
// description with the splash image it names, the add-ons catalogue and the connectivity probe.
// Java's own HTTP server answers them on 127.0.0.1. Google's answers are computed from each
// request over a world without roads: straight lines between the points asked. The maker's files
// are the data files beside this one, served with "{base}" replaced by this server's address and
// "{md5}" by the MD5 of the splash image.
package standin;

import com.google.gson.Gson;
import com.selmeza.navigator.app.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Paths answered (the paths of today's addresses, see {@link #pointSettingsHere()}):
 * <ul>
 * <li>/maps/api/directions/xml: origin, destination and waypoints ("via:lat,lng" joined by "|")
 * must be "lat,lng" coordinates, else status NOT_FOUND (INVALID_REQUEST without origin or
 * destination). One route with one leg through all points, one straight step per stretch, with
 * haversine distances, durations from the mode's speed, maneuvers from the turn between stretches,
 * an encoded polyline with a point every 10 m, via_waypoint entries and bounds. alternatives=true
 * adds a second route with a detour point beside the midpoint, when no via points were asked (the
 * real service gives alternatives only then). units=imperial writes the distance texts in ft/mi.</li>
 * <li>/maps/api/streetview: a JPEG of the size asked (size=WxH, at most 640 a side as the real
 * service), plain sky and ground fills; 400 for a size that is not WxH.</li>
 * <li>/maps/api/place/textsearch/json: three places named from the query, 1200, 2700 and 300 m
 * (within radius) from the location given, in directions taken from the query. ZERO_RESULTS when
 * the query has no letter or digit or there is no "lat,lng" location (a search of the whole world
 * is beyond this stand-in); INVALID_REQUEST without a query.</li>
 * <li>/maps/api/place/details/json: a place at a position worked out from the cid (decimal or
 * 0x hex), with the fields asked; NOT_FOUND for a cid that is not a number.</li>
 * <li>/gearnavigator/settings_v3.json, /gearnavigator/splash/splash.json, /catalog/addons_v3.json:
 * the data files; /gearnavigator/splash/splash.9.png: a 360x360 PNG made at start.</li>
 * <li>/: the connectivity probe, 200.</li>
 * </ul>
 */
public class WebServices {

    /** Metres per second by travel mode; any other mode is driven, as the real default. */
    private static final Map<String, Double> SPEEDS = Map.of(
            "walking", 1.4, "bicycling", 4.2, "transit", 8.3, "driving", 13.9);
    private static final double EARTH_RADIUS = 6371009;
    private static final String JSON = "application/json; charset=UTF-8";

    private final HttpServer server;
    private final File dataDir;
    private final byte[] splashImage;
    private final String splashMd5;

    private WebServices(HttpServer server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        BufferedImage img = new BufferedImage(360, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 360, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        splashImage = out.toByteArray();
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(splashImage)) {
                sb.append(String.format("%02X", b));
            }
            splashMd5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1, serving the data files of stubs/standin. */
    public static WebServices start() throws IOException {
        return start(new File("stubs/standin"), 0);
    }

    /** Port 0 takes a free port. */
    public static WebServices start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        WebServices ws = new WebServices(server, dataDir);
        server.createContext("/", ws::handle);
        server.start();
        return ws;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Points every address in Settings at this server, keeping today's paths. */
    public void pointSettingsHere() {
        Settings.googleApisUrl = baseUrl();
        Settings.remoteSettingsUrl = baseUrl() + "/gearnavigator/settings_v3.json";
        Settings.remoteSplashUrl = baseUrl() + "/gearnavigator/splash/splash.json";
        Settings.addonsCatalogUrl = baseUrl() + "/catalog/addons_v3.json";
        Settings.connectivityProbeUrl = baseUrl() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port [data folder]]; prints the base address and serves until killed. */
    public static void main(String[] args) throws IOException {
        WebServices ws = start(new File(args.length > 1 ? args[1] : "stubs/standin"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(ws.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            // No key parameter is ever read, so every request gets an answer; the real Google
            // services refuse a request without a valid key with REQUEST_DENIED.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestURI().getPath()) {
                case "/maps/api/directions/xml":
                    reply(ex, 200, "application/xml; charset=UTF-8", directions(q));
                    break;
                case "/maps/api/streetview":
                    streetView(ex, q.get("size"));
                    break;
                case "/maps/api/place/textsearch/json":
                    reply(ex, 200, JSON, textSearch(q));
                    break;
                case "/maps/api/place/details/json":
                    reply(ex, 200, JSON, placeDetails(q));
                    break;
                case "/gearnavigator/settings_v3.json":
                    dataFile(ex, "settings_v3.json");
                    break;
                case "/gearnavigator/splash/splash.json":
                    dataFile(ex, "splash.json");
                    break;
                case "/gearnavigator/splash/splash.9.png":
                    reply(ex, 200, "image/png", splashImage);
                    break;
                case "/catalog/addons_v3.json":
                    dataFile(ex, "addons_v3.json");
                    break;
                case "/":
                    reply(ex, 200, "text/plain", "OK");
                    break;
                default:
                    reply(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private void dataFile(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        reply(ex, 200, JSON, text.replace("{base}", baseUrl()).replace("{md5}", splashMd5));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** "lat,lng" within range, else null. */
    private static double[] latLng(String s) {
        String[] p = (s == null ? "" : s).split(",");
        if (p.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(p[0].trim());
            double lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- directions ----

    private String directions(Map<String, String> q) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n";
        if (q.get("origin") == null || q.get("destination") == null) {
            return head + " <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n";
        }
        List<double[]> points = new ArrayList<>();
        points.add(latLng(q.get("origin")));
        String waypoints = q.get("waypoints");
        if (waypoints != null) {
            // The real service accepts "optimize:true" as the first entry, but here latLng rejects
            // it and the whole answer becomes NOT_FOUND. Nor is the number of waypoints limited,
            // whereas the real service answers MAX_WAYPOINTS_EXCEEDED past its limit.
            for (String w : waypoints.split("\\|")) {
                points.add(latLng(w.startsWith("via:") ? w.substring(4) : w));
            }
        }
        points.add(latLng(q.get("destination")));
        if (points.contains(null)) {
            return head + " <status>NOT_FOUND</status>\n</DirectionsResponse>\n";
        }
        String mode = SPEEDS.containsKey(q.get("mode")) ? q.get("mode") : "driving";
        boolean metric = !"imperial".equals(q.get("units"));
        StringBuilder x = new StringBuilder(head).append(" <status>OK</status>\n");
        route(x, points, mode, metric, waypoints != null, "Straight line");
        if ("true".equals(q.get("alternatives")) && waypoints == null) {
            double[] a = points.get(0);
            double[] b = points.get(1);
            double d = distance(a, b);
            double[] mid = offset(a, d / 2, bearing(a, b));
            points.add(1, offset(mid, Math.max(100, d * 0.2), bearing(a, b) + 90));
            route(x, points, mode, metric, false, "Detour");
        }
        return x.append("</DirectionsResponse>\n").toString();
    }

    private static void route(StringBuilder x, List<double[]> p, String mode, boolean metric,
                              boolean via, String summary) {
        x.append(" <route>\n  <summary>").append(summary).append("</summary>\n  <leg>\n");
        int totalDistance = 0;
        int totalDuration = 0;
        double previousBearing = 0;
        for (int i = 0; i + 1 < p.size(); i++) {
            double[] a = p.get(i);
            double[] b = p.get(i + 1);
            int dist = (int) Math.round(distance(a, b));
            int dur = (int) Math.round(dist / SPEEDS.get(mode));
            double bearing = bearing(a, b);
            String maneuver = (i == 0 || mode.equals("transit") ? null : maneuver(bearing - previousBearing));
            previousBearing = bearing;
            // Instructions are always in English, since the language parameter is never read; the
            // real service translates them.
            String html = (mode.equals("transit") ? "Bus towards " + stopName(b)
                    : i == 0 ? "Head <b>" + compass(bearing) + "</b>" : instruction(maneuver));
            x.append("   <step>\n    <travel_mode>").append(mode.toUpperCase(Locale.ROOT)).append("</travel_mode>\n");
            location(x, "    ", "start_location", a);
            location(x, "    ", "end_location", b);
            // A point every 10 m, as a road's shape points, so guidance can tell the distance left
            List<double[]> line = new ArrayList<>();
            for (int m = 0; m < dist; m += 10) {
                line.add(offset(a, m, bearing));
            }
            line.add(b);
            x.append("    <polyline>\n     <points>").append(esc(encode(line)))
                    .append("</points>\n    </polyline>\n");
            value(x, "    ", "duration", dur, durationText(dur));
            x.append("    <html_instructions>").append(esc(html)).append("</html_instructions>\n");
            if (maneuver != null) {
                x.append("    <maneuver>").append(maneuver).append("</maneuver>\n");
            }
            value(x, "    ", "distance", dist, distanceText(dist, metric));
            // Each stretch is one bus ride with no departure or arrival times and no walking
            // sub-steps, which real transit steps carry. num_stops counts one per whole 500 m, at
            // least 1, so an 1800 m stretch gives 3.
            if (mode.equals("transit")) {
                x.append("    <transit_details>\n     <departure_stop>\n      <name>").append(stopName(a))
                        .append("</name>\n     </departure_stop>\n     <arrival_stop>\n      <name>")
                        .append(stopName(b)).append("</name>\n     </arrival_stop>\n     <headsign>")
                        .append(stopName(b)).append("</headsign>\n     <num_stops>")
                        .append(Math.max(1, dist / 500)).append("</num_stops>\n     <line>\n      <short_name>")
                        .append(i + 1).append("</short_name>\n      <vehicle>\n       <name>Bus</name>\n")
                        .append("       <type>BUS</type>\n      </vehicle>\n     </line>\n    </transit_details>\n");
            }
            x.append("   </step>\n");
            totalDistance += dist;
            totalDuration += dur;
        }
        value(x, "   ", "duration", totalDuration, durationText(totalDuration));
        value(x, "   ", "distance", totalDistance, distanceText(totalDistance, metric));
        double[] start = p.get(0);
        double[] end = p.get(p.size() - 1);
        location(x, "   ", "start_location", start);
        location(x, "   ", "end_location", end);
        // Addresses are just the coordinates to five decimals, such as "48.85837, 2.29448", where
        // the real service gives a street address.
        x.append("   <start_address>").append(address(start)).append("</start_address>\n");
        x.append("   <end_address>").append(address(end)).append("</end_address>\n");
        // A via point is where step i starts, so it lies at the start of that step.
        for (int i = 1; via && i + 1 < p.size(); i++) {
            x.append("   <via_waypoint>\n");
            location(x, "    ", "location", p.get(i));
            x.append("    <step_index>").append(i).append("</step_index>\n")
                    .append("    <step_interpolation>0.0</step_interpolation>\n   </via_waypoint>\n");
        }
        x.append("  </leg>\n  <copyrights>Stand-in map data: straight lines</copyrights>\n")
                .append("  <overview_polyline>\n   <points>").append(esc(encode(p)))
                .append("</points>\n  </overview_polyline>\n");
        if (mode.equals("walking") || mode.equals("bicycling")) {
            x.append("  <warning>").append(mode.equals("walking") ? "Walking" : "Bicycling")
                    .append(" directions follow straight lines. Use caution.</warning>\n");
        }
        double[] sw = {90, 180};
        double[] ne = {-90, -180};
        for (double[] pt : p) {
            sw = new double[] {Math.min(sw[0], pt[0]), Math.min(sw[1], pt[1])};
            ne = new double[] {Math.max(ne[0], pt[0]), Math.max(ne[1], pt[1])};
        }
        x.append("  <bounds>\n");
        location(x, "   ", "southwest", sw);
        location(x, "   ", "northeast", ne);
        x.append("  </bounds>\n </route>\n");
    }

    private static void location(StringBuilder x, String indent, String tag, double[] p) {
        x.append(indent).append('<').append(tag).append(">\n").append(indent)
                .append(String.format(Locale.ROOT, " <lat>%.7f</lat>\n", p[0])).append(indent)
                .append(String.format(Locale.ROOT, " <lng>%.7f</lng>\n", p[1])).append(indent)
                .append("</").append(tag).append(">\n");
    }

    private static void value(StringBuilder x, String indent, String tag, int value, String text) {
        x.append(indent).append('<').append(tag).append(">\n").append(indent).append(" <value>").append(value)
                .append("</value>\n").append(indent).append(" <text>").append(text).append("</text>\n")
                .append(indent).append("</").append(tag).append(">\n");
    }

    private static String address(double[] p) {
        return String.format(Locale.ROOT, "%.5f, %.5f", p[0], p[1]);
    }

    private static String stopName(double[] p) {
        return "Stop " + address(p);
    }

    /** The turn from the previous stretch's bearing to this one's, in the real format's names. */
    private static String maneuver(double turn) {
        double t = ((turn % 360) + 540) % 360 - 180;
        String side = (t < 0 ? "left" : "right");
        double a = Math.abs(t);
        return a < 20 ? "straight" : a < 60 ? "turn-slight-" + side : a < 120 ? "turn-" + side
                : a < 170 ? "turn-sharp-" + side : "uturn-" + side;
    }

    private static String instruction(String maneuver) {
        String side = maneuver.substring(maneuver.lastIndexOf('-') + 1);
        if (maneuver.equals("straight")) {
            return "Continue <b>straight</b>";
        }
        if (maneuver.startsWith("uturn")) {
            return "Make a <b>U-turn</b>";
        }
        return (maneuver.startsWith("turn-slight") ? "Slight" : maneuver.startsWith("turn-sharp")
                ? "Sharp" : "Turn") + " <b>" + side + "</b>";
    }

    private static String compass(double bearing) {
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
    }

    private static String durationText(int seconds) {
        int m = Math.max(1, (int) Math.round(seconds / 60.0));
        if (m < 60) {
            return m + (m == 1 ? " min" : " mins");
        }
        int h = m / 60;
        m %= 60;
        return h + (h == 1 ? " hour" : " hours") + (m == 0 ? "" : " " + m + (m == 1 ? " min" : " mins"));
    }

    private static String distanceText(int meters, boolean metric) {
        if (metric) {
            return meters < 1000 ? meters + " m"
                    : String.format(Locale.ROOT, meters < 100000 ? "%.1f km" : "%.0f km", meters / 1000.0);
        }
        double miles = meters / 1609.344;
        return miles < 0.1 ? Math.round(meters * 3.28084) + " ft"
                : String.format(Locale.ROOT, miles < 100 ? "%.1f mi" : "%.0f mi", miles);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The encoded polyline format: 1e-5 degree deltas, zig-zag signed, 5-bit chunks plus 63. */
    private static String encode(List<double[]> points) {
        StringBuilder s = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(s, lat - lastLat);
            encode(s, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return s.toString();
    }

    private static void encode(StringBuilder s, long v) {
        v = (v < 0 ? ~(v << 1) : v << 1);
        while (v >= 0x20) {
            s.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        s.append((char) (v + 63));
    }

    // ---- spherical geometry ----

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b, degrees clockwise from north. */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
    }

    /** The point the given metres away from a along the given bearing. */
    private static double[] offset(double[] a, double meters, double bearing) {
        double d = meters / EARTH_RADIUS;
        double br = Math.toRadians(bearing);
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(br));
        double lng2 = Math.toRadians(a[1]) + Math.atan2(Math.sin(br) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new double[] {Math.toDegrees(lat2), ((Math.toDegrees(lng2) + 540) % 360) - 180};
    }

    // ---- street view ----

    private static void streetView(HttpExchange ex, String size) throws IOException {
        // Only size is read; location, heading, pitch and fov are ignored, so every place gets the
        // same picture, where the real service shows imagery of the location asked.
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(size == null ? "" : size);
        if (!m.matches() || Integer.parseInt(m.group(1)) == 0 || Integer.parseInt(m.group(2)) == 0) {
            reply(ex, 400, "text/plain", "Invalid size");
            return;
        }
        int w = Math.min(640, Integer.parseInt(m.group(1)));
        int h = Math.min(640, Integer.parseInt(m.group(2)));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, w, h / 2);
        g.setColor(new Color(0x808080));
        g.fillRect(0, h / 2, w, h - h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        reply(ex, 200, "image/jpeg", out.toByteArray());
    }

    // ---- places ----

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> geometry(double[] p) {
        return obj("location", obj("lat", p[0], "lng", p[1]));
    }

    private static String placeId(double[] p) {
        return String.format(Locale.ROOT, "standin:%.6f,%.6f", p[0], p[1]);
    }

    private static String textSearch(Map<String, String> q) {
        String query = q.get("query");
        if (query == null) {
            return new Gson().toJson(obj("html_attributions", List.of(), "results", List.of(), "status", "INVALID_REQUEST"));
        }
        double[] at = latLng(q.get("location"));
        List<Object> results = new ArrayList<>();
        // No next_page_token is ever returned, where the real service pages through further
        // results.
        if (at != null && query.matches("(?s).*[\\p{L}\\p{N}].*")) {
            double radius = 50000;
            try {
                radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
            } catch (NumberFormatException e) {
                // the real service's largest radius stays
            }
            String name = query.trim();
            name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            Matcher word = Pattern.compile("[\\p{L}\\p{N}_]+").matcher(name.toLowerCase(Locale.ROOT));
            // The first word of the query stands in as the place type, where the real service
            // gives its own categories: "Coffee shop" gives "coffee".
            String type = (word.find() ? word.group() : "");
            // Places are made from the query, not looked up. The same query always gives the same
            // three points, 120 degrees apart, and radius=500 puts them at 500, 500 and 300 m.
            for (int i = 0; i < 3; i++) {
                // Listed as the real service lists them, by prominence rather than distance
                double[] p = offset(at, Math.min(radius, new double[] {1200, 2700, 300}[i]),
                        Math.floorMod(query.hashCode(), 360) + 120 * i);
                // The rating comes from the query's hash, from 3.0 to 5.0 in tenths, not from
                // reviews as in the real service.
                results.add(obj("formatted_address", address(p), "geometry", geometry(p),
                        "name", name + " " + (i + 1), "place_id", placeId(p),
                        "rating", 3.0 + Math.floorMod(query.hashCode() + i, 21) / 10.0,
                        "types", List.of(type, "point_of_interest", "establishment")));
            }
        }
        return new Gson().toJson(obj("html_attributions", List.of(), "results", results,
                "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    private static String placeDetails(Map<String, String> q) {
        String cid = q.get("cid");
        // Only cid is read, so a request by place_id, the real service's usual parameter, gets
        // INVALID_REQUEST. The "standin:" ids that text search returns are never looked up here.
        if (cid == null) {
            return new Gson().toJson(obj("html_attributions", List.of(), "status", "INVALID_REQUEST"));
        }
        long n;
        try {
            n = cid.startsWith("0x") ? Long.parseUnsignedLong(cid.substring(2), 16) : Long.parseUnsignedLong(cid);
        } catch (NumberFormatException e) {
            return new Gson().toJson(obj("html_attributions", List.of(), "status", "NOT_FOUND"));
        }
        // The cid alone fixes the position. Latitude is n mod 170000001 millionths above -85, and
        // longitude is (n / 170000001) mod 360000001 millionths above -180. So 0 gives -85, -180
        // and 1000000 gives -84, -180.
        double[] p = {Long.remainderUnsigned(n, 170000001L) / 1e6 - 85,
                Long.remainderUnsigned(Long.divideUnsigned(n, 170000001L), 360000001L) / 1e6 - 180};
        // Without fields only these four come back, where the real service returns every field.
        List<String> fields = Arrays.asList(q.getOrDefault("fields", "name,geometry,formatted_address,place_id").split(","));
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> all = obj("formatted_address", address(p), "geometry", geometry(p),
                "name", "Place " + cid, "place_id", placeId(p));
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (fields.contains(e.getKey())) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return new Gson().toJson(obj("html_attributions", List.of(), "result", result, "status", "OK"));
    }
}
