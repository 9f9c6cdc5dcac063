// Stand-in (not project code): replaces the outside HTTP hosts the code calls (maps, carrier labels, remote systems).
package hosts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside HTTP hosts the code calls, for this machine only (JDK HTTP server, Jackson for JSON), one route
 * per host:
 * <ul>
 * <li>/maps/api/geocode/json, /maps/api/place/textsearch/json, /maps/api/place/details/json: the
 * maps host of GooglePartyServicesJava (pointed at it with the program's setting GOOGLE_MAPS_URL).
 * Answers from a gazetteer of places added with {@link #addPlace} or POST /_stub/places.</li>
 * <li>/labels/{trackingCode}.png|.zpl: a carrier's label host (labelUrl of download#Label); draws a
 * barcode label of the tracking code.</li>
 * <li>/system-messages/**: a remote system receiving messages of send#SystemMessageRest (sendUrl of
 * the SystemMessageRemote); checks Basic auth against users added with {@link #addUser}.</li>
 * <li>/rpc: a remote system's JSON-RPC 2.0 endpoint (sendUrl for call#JsonRpcReceive), taking
 * receive#IncomingSystemMessage calls.</li>
 * </ul>
 * Start it with {@code java -cp target/app-1.0.0-SNAPSHOT.jar stubs/hosts/OutboundHostsStub.java <port> [<username> <password>]}; tests start it in-process with
 * {@link #start(int)}.
 */
public final class OutboundHostsStub {
    private final HttpServer server;
    private final List<Map<String, Object>> places = new CopyOnWriteArrayList<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();

    private OutboundHostsStub(HttpServer server) { this.server = server; }

    /** Arguments: port [username password], the user the remote system accepts (a SystemMessageRemote's username and password). */
    public static void main(String[] args) throws IOException {
        OutboundHostsStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9280);
        if (args.length > 2) stub.addUser(args[1], args[2]);
        System.out.println("Outbound hosts stand-in listening on " + stub.url());
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static OutboundHostsStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OutboundHostsStub stub = new OutboundHostsStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Adds a place: place_id, name, street, city, postal_code, country (ISO code), lat, lng, types (list). */
    public void addPlace(Map<String, Object> place) { places.add(new LinkedHashMap<>(place)); }

    /** Adds a user the remote system accepts in Basic auth. */
    public void addUser(String username, String password) { users.put(username, password); }

    /** The messages the remote system routes received, oldest first. */
    public List<Map<String, Object>> received() { return received; }

    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = Reply.json(400, map("error", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body()); }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (path.startsWith("/maps/api/")) return "GET".equals(method) ? Reply.json(200, maps(path, query)) : Reply.json(405, map("error", "GET only"));
        if ("/_stub/places".equals(path) && "POST".equals(method)) {
            Object value = Json.parse(body);
            for (Object p : value instanceof List<?> l ? l : List.of(value)) addPlace(asMap(p));
            return Reply.json(200, map("placeCount", places.size()));
        }
        if (path.startsWith("/labels/") && "GET".equals(method)) return label(path.substring("/labels/".length()));
        if (path.startsWith("/system-messages/") && "POST".equals(method)) return systemMessage(exchange, path, body);
        if ("/rpc".equals(path) && "POST".equals(method)) return Reply.json(200, jsonRpc(body));
        return Reply.json(404, map("error", "No route for " + method + " " + path));
    }

    // ---- maps host

    private Map<String, Object> maps(String path, Map<String, String> q) {
        if (q.get("key") == null || q.get("key").isBlank())
            return map("status", "REQUEST_DENIED", "error_message", "You must use an API key to authenticate each request.", "results", List.of());
        switch (path) {
            case "/maps/api/geocode/json": {
                String address = q.get("address");
                // An address is required here, unlike the Google Geocoding API, which also accepts
                // components alone or latlng for reverse geocoding; such requests get
                // INVALID_REQUEST from this stub.
                if (address == null || address.isBlank()) return map("status", "INVALID_REQUEST", "results", List.of());
                Map<String, String> components = new LinkedHashMap<>();
                // Only the postal_code and country filters are applied below; other component
                // filters the real API honours, such as locality or route, are parsed and then
                // ignored.
                if (q.get("components") != null) for (String c : q.get("components").split("\\|")) {
                    int colon = c.indexOf(':');
                    if (colon > 0) components.put(c.substring(0, colon), c.substring(colon + 1));
                }
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> p : places) {
                    // Every word of the address, lower-cased and split on non-letters and
                    // non-digits, must appear among the place's words, unlike the real geocoder's
                    // fuzzy matching. For example, "Main Berlin" matches a place on Main St in
                    // Berlin, but "Mainstrasse" does not.
                    if (!containsAllWords(placeText(p), address)) continue;
                    if (components.containsKey("postal_code") && !components.get("postal_code").equalsIgnoreCase(str(p.get("postal_code")))) continue;
                    if (components.containsKey("country") && !components.get("country").equalsIgnoreCase(str(p.get("country")))) continue;
                    if (q.get("result_type") != null && !hasAnyType(p, q.get("result_type").split("\\|"))) continue;
                    results.add(geocodeResult(p));
                }
                return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
            }
            case "/maps/api/place/textsearch/json": {
                String text = q.get("query");
                if (text == null || text.isBlank()) return map("status", "INVALID_REQUEST", "results", List.of());
                List<Object> results = new ArrayList<>();
                for (Map<String, Object> p : places) {
                    if (!containsAllWords(placeText(p), text)) continue;
                    if (q.get("type") != null && !hasAnyType(p, new String[]{q.get("type")})) continue;
                    // region and location plus radius filter strictly here, whereas Places Text
                    // Search only biases results by them and may still return places outside.
                    if (q.get("region") != null && !q.get("region").equalsIgnoreCase(str(p.get("country")))) continue;
                    if (q.get("location") != null && q.get("radius") != null && !within(p, q.get("location"), Double.parseDouble(q.get("radius")))) continue;
                    Map<String, Object> r = geocodeResult(p);
                    r.put("name", p.get("name"));
                    results.add(r);
                }
                // Every match comes back in one response, with no next_page_token paging as in
                // Places Text Search.
                return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
            }
            case "/maps/api/place/details/json": {
                String placeId = q.get("place_id");
                if (placeId == null || placeId.isBlank()) return map("status", "INVALID_REQUEST");
                for (Map<String, Object> p : places) if (placeId.equals(p.get("place_id"))) {
                    Map<String, Object> full = geocodeResult(p);
                    full.put("name", p.get("name"));
                    String fields = q.get("fields");
                    if (fields == null || fields.isBlank()) return map("status", "OK", "result", full);
                    Map<String, Object> picked = new LinkedHashMap<>();
                    for (String f : fields.split(",")) {
                        // Only the part before a slash is used, so fields=geometry/location
                        // returns the whole geometry object, where Place Details would return only
                        // the location inside it.
                        String top = f.trim().split("/")[0];
                        if (full.containsKey(top)) picked.put(top, full.get(top));
                    }
                    return map("status", "OK", "result", picked);
                }
                return map("status", "NOT_FOUND");
            }
            default: return map("status", "INVALID_REQUEST", "error_message", "Unknown maps API " + path);
        }
    }

    private static String placeText(Map<String, Object> p) {
        return str(p.get("name")) + " " + str(p.get("street")) + " " + str(p.get("city")) + " " + str(p.get("postal_code")) + " " + str(p.get("country"));
    }

    private static boolean containsAllWords(String haystack, String words) {
        List<String> have = words(haystack);
        for (String w : words(words)) if (!have.contains(w)) return false;
        return true;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static boolean hasAnyType(Map<String, Object> p, String[] wanted) {
        Object types = p.get("types");
        if (!(types instanceof Collection<?> c)) return false;
        for (String w : wanted) if (c.contains(w.trim())) return true;
        return false;
    }

    /** Great-circle distance in metres from "lat,lng" to the place, at most radius. */
    private static boolean within(Map<String, Object> p, String location, double radius) {
        String[] ll = location.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(ll[0].trim())), lng1 = Math.toRadians(Double.parseDouble(ll[1].trim()));
        double lat2 = Math.toRadians(num(p.get("lat"))), lng2 = Math.toRadians(num(p.get("lng")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a)) <= radius;
    }

    private static Map<String, Object> geocodeResult(Map<String, Object> p) {
        List<Object> components = new ArrayList<>();
        if (p.get("street") != null) components.add(map("long_name", p.get("street"), "short_name", p.get("street"), "types", List.of("route")));
        if (p.get("city") != null) components.add(map("long_name", p.get("city"), "short_name", p.get("city"), "types", List.of("locality", "political")));
        if (p.get("postal_code") != null) components.add(map("long_name", p.get("postal_code"), "short_name", p.get("postal_code"), "types", List.of("postal_code")));
        if (p.get("country") != null) components.add(map("long_name", p.get("country"), "short_name", p.get("country"), "types", List.of("country", "political")));
        String formatted = String.join(", ", List.of(str(p.get("street")), (str(p.get("postal_code")) + " " + str(p.get("city"))).trim(), str(p.get("country"))))
                .replaceAll("(, )+", ", ").replaceAll("^, |, $", "");
        return map("place_id", p.get("place_id"), "formatted_address", formatted, "address_components", components,
                "geometry", map("location", map("lat", num(p.get("lat")), "lng", num(p.get("lng")))),
                "types", p.get("types") == null ? List.of() : p.get("types"));
    }

    // ---- carrier label host

    private static Reply label(String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String code = dot < 0 ? name : name.substring(0, dot), kind = dot < 0 ? "" : name.substring(dot + 1);
        if (!code.matches("[A-Za-z0-9]{1,40}")) return Reply.json(400, map("error", "Invalid tracking code " + code));
        if ("zpl".equals(kind)) {
            String zpl = "^XA^CF0,40^FO50,40^FDTracking " + code + "^FS^FO50,100^BY3^BCN,150,Y,N,N^FD" + code + "^FS^XZ\n";
            return new Reply(200, "application/zpl", zpl.getBytes(StandardCharsets.US_ASCII));
        }
        if (!"png".equals(kind)) return Reply.json(404, map("error", "Unknown label format " + kind));
        // One bar pattern per character: each of the 8 bits of the character code gives a wide
        // (1) or narrow (0) bar, with a gap between bars.
        int x = 20, width = 40 + code.length() * 8 * 5, height = 120;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.BLACK);
        for (char c : code.toCharArray()) for (int bit = 7; bit >= 0; bit--) {
            int bar = ((c >> bit) & 1) == 1 ? 3 : 1;
            g.fillRect(x, 10, bar, height - 20);
            x += 5;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- remote system

    private Reply systemMessage(HttpExchange exchange, String path, String body) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        // The scheme must be spelled exactly "Basic " here, though HTTP makes authentication
        // scheme names case-insensitive.
        if (auth != null && auth.startsWith("Basic ")) {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String name = colon < 0 ? decoded : decoded.substring(0, colon), password = colon < 0 ? "" : decoded.substring(colon + 1);
            if (users.containsKey(name) && users.get(name).equals(password)) user = name;
        }
        if (user == null) return Reply.json(401, map("error", "Authentication required"));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/json")) {
            try { Json.parse(body); } catch (RuntimeException e) { return Reply.json(400, map("error", "Invalid JSON: " + e.getMessage())); }
        }
        String id = "R" + (received.size() + 1);
        received.add(map("receivedId", id, "path", path, "username", user, "contentType", contentType, "messageText", body));
        return Reply.json(200, map("systemMessageId", id));
    }

    private Map<String, Object> jsonRpc(String body) {
        Object id = null;
        try {
            // A batch (a JSON array) or any other non-object body fails in asMap and is answered
            // with -32700 Parse error. JSON-RPC 2.0 instead processes batches and answers valid
            // JSON that is not a request with -32600.
            Map<String, Object> request = asMap(Json.parse(body));
            // A request with no id, which JSON-RPC 2.0 treats as a notification needing no reply,
            // still gets a response here with a null id.
            id = request.get("id");
            if (!"2.0".equals(request.get("jsonrpc")) || !(request.get("method") instanceof String method))
                return map("jsonrpc", "2.0", "id", id, "error", map("code", -32600, "message", "Invalid Request"));
            if (!method.endsWith(".receive#IncomingSystemMessage"))
                return map("jsonrpc", "2.0", "id", id, "error", map("code", -32601, "message", "Method not found: " + method));
            Map<String, Object> params = request.get("params") == null ? Map.of() : asMap(request.get("params"));
            if (params.get("messageText") == null)
                return map("jsonrpc", "2.0", "id", id, "error", map("code", -32602, "message", "messageText is required"));
            String receivedId = "R" + (received.size() + 1);
            received.add(map("receivedId", receivedId, "path", "/rpc", "method", method, "systemMessageTypeId", params.get("systemMessageTypeId"),
                    "remoteMessageId", params.get("remoteMessageId"), "messageText", params.get("messageText")));
            return map("jsonrpc", "2.0", "id", id, "result", map("systemMessageIdList", List.of(receivedId)));
        } catch (RuntimeException e) {
            return map("jsonrpc", "2.0", "id", id, "error", map("code", -32700, "message", "Parse error: " + e.getMessage()));
        }
    }

    // ---- small helpers

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    private static double num(Object o) { return o instanceof Number n ? n.doubleValue() : o == null ? 0 : Double.parseDouble(o.toString()); }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (o instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new IllegalArgumentException("expected an object, got " + o);
    }

    /** JSON through Jackson (objects keep their key order). */
    static final class Json {
        private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper();

        static Object parse(String text) {
            try { return MAPPER.readValue(text, Object.class); }
            catch (IOException e) { throw new IllegalArgumentException(e.getMessage(), e); }
        }

        static String write(Object o) {
            try { return MAPPER.writeValueAsString(o); }
            catch (IOException e) { throw new IllegalStateException(e); }
        }
    }
}
