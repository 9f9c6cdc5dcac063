// Stand-in (not project code): replaces the search cluster that ElasticFacadeImpl talks to.
package search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the search cluster that ElasticFacadeImpl talks to, for this machine only (JDK HTTP server, Jackson for JSON).
 * Holds the documents of each index in memory and answers the calls the client makes: GET / (server
 * info), HEAD and PUT /{index}, GET /{index}/_doc/{id}, POST /_bulk (index and create actions), POST
 * /{index}/_search (match_all, query_string, match, term, terms, range, bool; from, size, sort; terms,
 * sum, min, max, cardinality, filter and date_histogram aggregations) and POST
 * /{index}/_validate/query. Start it with {@code java -cp target/app-1.0.0-SNAPSHOT.jar stubs/search/SearchClusterStub.java <port>} and
 * point the program at it with its setting ELASTIC_URL=http://localhost:<port>; tests start it
 * in-process with {@link #start(int)}.
 */
public final class SearchClusterStub {
    private final HttpServer server;
    private final Map<String, Map<String, Map<String, Object>>> indexes = new ConcurrentHashMap<>();
    private long autoId = 0;

    private SearchClusterStub(HttpServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        SearchClusterStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Search cluster stand-in listening on " + stub.url());
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static SearchClusterStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SearchClusterStub stub = new SearchClusterStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            Object[] reply = route(method, parts, query, body);
            int status = (Integer) reply[0];
            byte[] bytes = reply[1] == null ? new byte[0] : Json.write(reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            }
        } catch (RuntimeException e) {
            byte[] bytes = Json.write(error(400, "parsing_exception", String.valueOf(e.getMessage()))[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private Object[] route(String method, List<String> parts, String query, String body) {
        if (parts.isEmpty() && "GET".equals(method)) return new Object[]{200, serverInfo()};
        if (parts.size() == 1 && "_bulk".equals(parts.get(0)) && ("POST".equals(method) || "PUT".equals(method)))
            return new Object[]{200, bulk(body)};
        if (parts.size() == 1 && "HEAD".equals(method))
            return new Object[]{indexes.containsKey(parts.get(0)) ? 200 : 404, null};
        if (parts.size() == 1 && "PUT".equals(method)) {
            String index = parts.get(0);
            // Mappings and settings in the request body are ignored and no field types are kept,
            // so later queries see raw JSON values. Elasticsearch applies the body and analyzes
            // text fields.
            if (indexes.putIfAbsent(index, new ConcurrentHashMap<>()) != null)
                return error(400, "resource_already_exists_exception", "index [" + index + "] already exists");
            return new Object[]{200, map("acknowledged", true, "shards_acknowledged", true, "index", index)};
        }
        if (parts.size() == 3 && "_doc".equals(parts.get(1)) && "GET".equals(method)) {
            Map<String, Map<String, Object>> docs = indexes.get(parts.get(0));
            if (docs == null) return error(404, "index_not_found_exception", "no such index [" + parts.get(0) + "]");
            Map<String, Object> source = docs.get(parts.get(2));
            if (source == null) return new Object[]{404, map("_index", parts.get(0), "_id", parts.get(2), "found", false)};
            // In this stub _version is always 1, while Elasticsearch increments it on each write
            // to the same id.
            return new Object[]{200, map("_index", parts.get(0), "_id", parts.get(2), "_version", 1, "found", true, "_source", source)};
        }
        if (parts.size() == 2 && "_search".equals(parts.get(1)) && ("POST".equals(method) || "GET".equals(method))) {
            List<String> names = resolve(parts.get(0));
            // A wildcard that matches no index gives 404 here, while an Elasticsearch search by
            // default answers 200 with no hits. A missing name listed next to an existing one is
            // silently dropped here rather than reported as index_not_found_exception.
            if (names.isEmpty()) return error(404, "index_not_found_exception", "no such index [" + parts.get(0) + "]");
            return new Object[]{200, search(names, body.isBlank() ? Map.of() : asMap(Json.parse(body)))};
        }
        if (parts.size() == 3 && "_validate".equals(parts.get(1)) && "query".equals(parts.get(2))) {
            List<String> names = resolve(parts.get(0));
            if (names.isEmpty()) return error(404, "index_not_found_exception", "no such index [" + parts.get(0) + "]");
            Map<String, Object> request = body.isBlank() ? Map.of() : asMap(Json.parse(body));
            try {
                Object q = request.get("query");
                if (q != null) compile(asMap(q));
                return new Object[]{200, map("valid", true, "_shards", shards())};
            } catch (RuntimeException e) {
                List<Object> explanations = new ArrayList<>();
                if (query != null && query.contains("explain=true"))
                    for (String name : names) explanations.add(map("index", name, "valid", false, "error", e.getMessage()));
                return new Object[]{200, map("valid", false, "_shards", shards(), "explanations", explanations)};
            }
        }
        return error(405, "illegal_argument_exception", "No handler for " + method + " /" + String.join("/", parts));
    }

    private static Object[] error(int status, String type, String reason) {
        return new Object[]{status, map("error", map("type", type, "reason", reason, "root_cause",
                List.of(map("type", type, "reason", reason))), "status", status)};
    }

    private static Map<String, Object> serverInfo() {
        return map("name", "search-stand-in", "cluster_name", "stubs", "cluster_uuid", "stubs",
                "version", map("number", "7.17.0", "distribution", "stand-in"), "tagline", "Search cluster stand-in");
    }

    private static Map<String, Object> shards() { return map("total", 1, "successful", 1, "failed", 0); }

    /** Index names: comma separated, each a name or a pattern with *; only existing indexes. */
    private List<String> resolve(String expression) {
        List<String> names = new ArrayList<>();
        for (String part : expression.split(",")) {
            if ("_all".equals(part) || part.contains("*")) {
                Pattern pattern = wildcard("_all".equals(part) ? "*" : part, false);
                for (String name : indexes.keySet()) if (pattern.matcher(name).matches() && !names.contains(name)) names.add(name);
            } else if (indexes.containsKey(part) && !names.contains(part)) {
                names.add(part);
            }
        }
        return names;
    }

    // ---- bulk

    private synchronized Map<String, Object> bulk(String body) {
        List<Object> items = new ArrayList<>();
        boolean errors = false;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            Map<String, Object> action = asMap(Json.parse(lines[i]));
            String op = action.keySet().iterator().next();
            Map<String, Object> meta = asMap(action.get(op));
            String index = (String) meta.get("_index");
            String id = meta.get("_id") == null ? null : meta.get("_id").toString();
            // Every action is taken to carry a source line. So a delete action, which has none in
            // Elasticsearch, would consume the following action line as its source. An update
            // action stores its whole body, doc wrapper included, instead of merging it into the
            // stored document.
            Map<String, Object> source = i + 1 < lines.length ? asMap(Json.parse(lines[++i])) : Map.of();
            if (index == null) {
                errors = true;
                items.add(map(op, map("status", 400, "error", map("type", "action_request_validation_exception", "reason", "index is missing"))));
                continue;
            }
            // Generated ids are sequential stub-N strings from one counter shared by all indexes.
            // Elasticsearch makes random 20-character ids instead.
            if (id == null) id = "stub-" + (++autoId);
            Map<String, Map<String, Object>> docs = indexes.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
            boolean exists = docs.containsKey(id);
            // A create action on an existing id overwrites it and reports updated with 200, where
            // Elasticsearch rejects it with 409 version_conflict_engine_exception. Written
            // documents are searchable at once, with no refresh step.
            docs.put(id, source);
            items.add(map(op, map("_index", index, "_id", id, "result", exists ? "updated" : "created", "status", exists ? 200 : 201)));
        }
        return map("took", 0, "errors", errors, "items", items);
    }

    // ---- search

    private interface Matcher { boolean test(Map<String, Object> doc); }

    private Map<String, Object> search(List<String> names, Map<String, Object> request) {
        Matcher matcher = request.get("query") == null ? d -> true : compile(asMap(request.get("query")));
        List<Object[]> hits = new ArrayList<>();
        for (String name : names) {
            for (Map.Entry<String, Map<String, Object>> e : indexes.get(name).entrySet())
                if (matcher.test(e.getValue())) hits.add(new Object[]{name, e.getKey(), e.getValue()});
        }
        Object sort = request.get("sort");
        if (sort != null) hits.sort(sortComparator(sort instanceof List<?> l ? l : List.of(sort)));
        int from = request.get("from") == null ? 0 : ((Number) request.get("from")).intValue();
        int size = request.get("size") == null ? 10 : ((Number) request.get("size")).intValue();
        List<Object> page = new ArrayList<>();
        // There is no max_result_window check, while Elasticsearch refuses from + size above
        // 10000.
        for (int i = Math.max(0, from); i < hits.size() && i < from + size; i++) {
            Object[] h = hits.get(i);
            // _score is always 1.0, and without a sort the hits come in map iteration order, not
            // ranked by relevance as in Elasticsearch.
            page.add(map("_index", h[0], "_id", h[1], "_score", 1.0, "_source", h[2]));
        }
        // The total is always exact with relation eq. Elasticsearch by default stops counting at
        // 10000 and then reports gte.
        Map<String, Object> result = map("took", 0, "timed_out", false, "_shards", shards(),
                "hits", map("total", map("value", hits.size(), "relation", "eq"), "max_score", hits.isEmpty() ? null : 1.0, "hits", page));
        Object aggs = request.containsKey("aggs") ? request.get("aggs") : request.get("aggregations");
        if (aggs != null) {
            List<Map<String, Object>> docs = new ArrayList<>();
            for (Object[] h : hits) docs.add(asMap(h[2]));
            result.put("aggregations", aggregations(asMap(aggs), docs));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> sortComparator(List<?> sort) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (Object entry : sort) {
            String field;
            boolean desc;
            if (entry instanceof String s) { field = s; desc = "_score".equals(s); }
            else {
                Map.Entry<String, Object> e = ((Map<String, Object>) entry).entrySet().iterator().next();
                field = e.getKey();
                Object order = e.getValue() instanceof Map<?, ?> m ? m.get("order") : e.getValue();
                desc = "desc".equalsIgnoreCase(String.valueOf(order));
            }
            if ("_score".equals(field)) continue;
            Comparator<Object[]> one = (a, b) -> {
                List<Object> va = values(asMap(a[2]), field), vb = values(asMap(b[2]), field);
                if (va.isEmpty() || vb.isEmpty()) return va.isEmpty() == vb.isEmpty() ? 0 : va.isEmpty() ? 1 : -1;
                int cmp = compareValues(va.get(0), vb.get(0));
                return desc ? -cmp : cmp;
            };
            comparator = comparator.thenComparing(one);
        }
        return comparator;
    }

    // ---- queries

    private Matcher compile(Map<String, Object> query) {
        if (query.size() != 1) throw new IllegalArgumentException("query must have exactly one type, got " + query.keySet());
        String type = query.keySet().iterator().next();
        Object spec = query.get(type);
        switch (type) {
            case "match_all": return d -> true;
            case "match_none": return d -> false;
            case "bool": return bool(asMap(spec));
            case "term": {
                Map.Entry<String, Object> e = fieldSpec(spec, "value");
                // term compares the whole stored value, so on a text field a term such as quick
                // does not match the value Quick Fox here. Elasticsearch matches it against the
                // analyzed tokens. The match query below, conversely, tokenizes keyword values
                // too.
                return d -> values(d, e.getKey()).stream().anyMatch(v -> sameTerm(v, e.getValue()));
            }
            case "terms": {
                Map<String, Object> m = asMap(spec);
                String field = m.keySet().stream().filter(k -> !"boost".equals(k)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("terms query needs a field"));
                List<?> wanted = m.get(field) instanceof List<?> l ? l : List.of(m.get(field));
                return d -> values(d, field).stream().anyMatch(v -> wanted.stream().anyMatch(w -> sameTerm(v, w)));
            }
            case "range": {
                Map<String, Object> m = asMap(spec);
                String field = m.keySet().iterator().next();
                Map<String, Object> bounds = asMap(m.get(field));
                // The range format and time_zone parameters and date math such as now-1d are not
                // supported. Bounds that fail to parse as numbers or dates are compared as text.
                return d -> values(d, field).stream().anyMatch(v -> inRange(v, bounds));
            }
            case "match": {
                Map.Entry<String, Object> e = fieldSpec(spec, "query");
                List<String> wanted = tokens(String.valueOf(e.getValue()));
                return d -> {
                    Set<String> have = new LinkedHashSet<>();
                    for (Object v : values(d, e.getKey())) have.addAll(tokens(String.valueOf(v)));
                    return wanted.stream().anyMatch(have::contains);
                };
            }
            case "query_string": {
                Map<String, Object> m = asMap(spec);
                if (m.get("query") == null) throw new IllegalArgumentException("[query_string] requires query");
                String defaultField = m.get("default_field") == null ? null : m.get("default_field").toString();
                return new QueryStringParser(String.valueOf(m.get("query")), defaultField,
                        "and".equalsIgnoreCase(String.valueOf(m.get("default_operator")))).parse();
            }
            default: throw new IllegalArgumentException("unknown query [" + type + "]");
        }
    }

    private Matcher bool(Map<String, Object> spec) {
        List<Matcher> must = new ArrayList<>(), should = new ArrayList<>(), mustNot = new ArrayList<>();
        for (String key : List.of("must", "filter")) for (Object q : list(spec.get(key))) must.add(compile(asMap(q)));
        for (Object q : list(spec.get("should"))) should.add(compile(asMap(q)));
        for (Object q : list(spec.get("must_not"))) mustNot.add(compile(asMap(q)));
        // Only integer minimum_should_match values parse here. Percentages such as 75% throw and
        // give 400, though Elasticsearch accepts them.
        int minimumShould = spec.get("minimum_should_match") != null
                ? Integer.parseInt(spec.get("minimum_should_match").toString()) : must.isEmpty() && !should.isEmpty() ? 1 : 0;
        return d -> {
            for (Matcher m : must) if (!m.test(d)) return false;
            for (Matcher m : mustNot) if (m.test(d)) return false;
            int count = 0;
            for (Matcher m : should) if (m.test(d)) count++;
            return count >= minimumShould;
        };
    }

    /** {field: value} or {field: {key: value}}. */
    private static Map.Entry<String, Object> fieldSpec(Object spec, String key) {
        Map<String, Object> m = asMap(spec);
        if (m.size() != 1) throw new IllegalArgumentException("query needs exactly one field");
        Map.Entry<String, Object> e = m.entrySet().iterator().next();
        Object value = e.getValue() instanceof Map<?, ?> inner ? inner.get(key) : e.getValue();
        return Map.entry(e.getKey(), value == null ? "" : value);
    }

    private static boolean sameTerm(Object have, Object wanted) {
        if (have instanceof Number || wanted instanceof Number) {
            Double a = number(have), b = number(wanted);
            if (a != null && b != null) return a.doubleValue() == b.doubleValue();
        }
        if (have instanceof Boolean || wanted instanceof Boolean) return String.valueOf(have).equalsIgnoreCase(String.valueOf(wanted));
        return String.valueOf(have).equals(String.valueOf(wanted));
    }

    private static boolean inRange(Object value, Map<String, Object> bounds) {
        for (Map.Entry<String, Object> b : bounds.entrySet()) {
            String op = b.getKey();
            if (!List.of("gt", "gte", "lt", "lte", "from", "to").contains(op) || b.getValue() == null) continue;
            int cmp = compareValues(value, b.getValue());
            boolean ok = switch (op) {
                case "gt" -> cmp > 0;
                case "gte", "from" -> cmp >= 0;
                case "lt" -> cmp < 0;
                default -> cmp <= 0;
            };
            if (!ok) return false;
        }
        return true;
    }

    /** Numbers and dates compare as numbers (dates as epoch millis), anything else as text. */
    static int compareValues(Object a, Object b) {
        Double na = numberOrDate(a), nb = numberOrDate(b);
        if (na != null && nb != null) return Double.compare(na, nb);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double number(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v == null) return null;
        try { return Double.valueOf(v.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    private static Double numberOrDate(Object v) {
        Double n = number(v);
        if (n != null) return n;
        Long millis = dateMillis(v);
        return millis == null ? null : millis.doubleValue();
    }

    private static Long dateMillis(Object v) {
        if (v instanceof Number n) return n.longValue();
        if (v == null) return null;
        String s = v.toString().trim();
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); } catch (RuntimeException ignored) { }
        try { return Instant.parse(s).toEpochMilli(); } catch (RuntimeException ignored) { }
        try { return LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli(); } catch (RuntimeException ignored) { }
        try { return LocalDate.parse(s).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli(); } catch (RuntimeException ignored) { }
        return null;
    }

    /** The values at a dotted path; lists on the way are flattened. "*" in the path matches any key. */
    static List<Object> values(Object node, String path) {
        List<Object> out = new ArrayList<>();
        collect(node, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof Collection<?> c) { for (Object o : c) collect(o, path, i, out); return; }
        if (i == path.length) { if (node != null) out.add(node); return; }
        if (!(node instanceof Map<?, ?> m)) return;
        if (path[i].contains("*")) {
            Pattern p = wildcard(path[i], false);
            for (Map.Entry<?, ?> e : m.entrySet()) if (p.matcher(String.valueOf(e.getKey())).matches()) collect(e.getValue(), path, i + 1, out);
        } else {
            collect(m.get(path[i]), path, i + 1, out);
        }
    }

    /** All leaf values of a document (for query_string terms without a field). */
    private static List<Object> allValues(Object node) {
        List<Object> out = new ArrayList<>();
        if (node instanceof Map<?, ?> m) for (Object v : m.values()) out.addAll(allValues(v));
        else if (node instanceof Collection<?> c) for (Object v : c) out.addAll(allValues(v));
        else if (node != null) out.add(node);
        return out;
    }

    /** Lower-case words (letters and digits) of the text. */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    private static Pattern wildcard(String text, boolean ignoreCase) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return ignoreCase ? Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : Pattern.compile(sb.toString());
    }

    /**
     * Lucene query syntax as the query_string query reads it: terms, "phrases", field:value,
     * wildcards (* ?), ranges [a TO b] and {a TO b} (* for open), AND/&&, OR/||, NOT/!, + and -,
     * and parentheses. Terms match case-insensitively against the words of a value or the whole value.
     */
    private static final class QueryStringParser {
        private final String text;
        private final String defaultField;
        private final boolean defaultAnd;
        private int pos = 0;

        QueryStringParser(String text, String defaultField, boolean defaultAnd) {
            this.text = text; this.defaultField = defaultField; this.defaultAnd = defaultAnd;
        }

        Matcher parse() {
            Matcher m = group();
            skipSpace();
            if (pos < text.length()) throw new IllegalArgumentException("Cannot parse '" + text + "': unexpected '" + text.charAt(pos) + "' at " + pos);
            return m;
        }

        private static final int SHOULD = 0, MUST = 1, MUST_NOT = 2;

        private Matcher group() {
            List<Matcher> clauses = new ArrayList<>();
            List<Integer> occurs = new ArrayList<>();
            boolean nextMust = false;
            while (true) {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) == ')') break;
                if (word("AND") || symbol("&&")) {
                    if (clauses.isEmpty()) throw new IllegalArgumentException("Cannot parse '" + text + "': AND without a left side");
                    if (occurs.get(occurs.size() - 1) == SHOULD) occurs.set(occurs.size() - 1, MUST);
                    nextMust = true;
                    continue;
                }
                if (word("OR") || symbol("||")) {
                    if (clauses.isEmpty()) throw new IllegalArgumentException("Cannot parse '" + text + "': OR without a left side");
                    continue;
                }
                int occur = defaultAnd || nextMust ? MUST : SHOULD;
                nextMust = false;
                if (word("NOT") || symbol("!") || symbol("-")) occur = MUST_NOT;
                else if (symbol("+")) occur = MUST;
                clauses.add(clause());
                occurs.add(occur);
            }
            if (clauses.isEmpty()) throw new IllegalArgumentException("Cannot parse '" + text + "': empty query");
            return d -> {
                boolean anyMust = false, anyShould = false, shouldHit = false;
                for (int i = 0; i < clauses.size(); i++) {
                    int occur = occurs.get(i);
                    boolean hit = clauses.get(i).test(d);
                    if (occur == MUST) { anyMust = true; if (!hit) return false; }
                    else if (occur == MUST_NOT) { if (hit) return false; }
                    else { anyShould = true; shouldHit |= hit; }
                }
                return anyMust || !anyShould || shouldHit;
            };
        }

        private Matcher clause() {
            skipSpace();
            if (symbol("(")) {
                Matcher inner = group();
                if (!symbol(")")) throw new IllegalArgumentException("Cannot parse '" + text + "': missing )");
                return inner;
            }
            String field = null;
            int save = pos;
            String first = pos < text.length() && text.charAt(pos) != '"' ? bareTerm() : null;
            if (first != null && pos < text.length() && text.charAt(pos) == ':') {
                pos++;
                field = first;
            } else {
                pos = save;
            }
            skipSpace();
            if (pos >= text.length()) throw new IllegalArgumentException("Cannot parse '" + text + "': missing value");
            char c = text.charAt(pos);
            String f = field != null ? field : defaultField;
            if (c == '(' ) {
                pos++;
                Matcher inner = fieldGroup(f);
                return inner;
            }
            if (c == '[' || c == '{') return range(f);
            if (c == '"') {
                int end = text.indexOf('"', pos + 1);
                if (end < 0) throw new IllegalArgumentException("Cannot parse '" + text + "': unclosed phrase");
                List<String> phrase = tokens(text.substring(pos + 1, end));
                pos = end + 1;
                return d -> candidates(d, f).stream().anyMatch(v -> containsPhrase(tokens(String.valueOf(v)), phrase));
            }
            String term = bareTerm();
            if (term.isEmpty()) throw new IllegalArgumentException("Cannot parse '" + text + "': unexpected '" + c + "' at " + pos);
            if ("*".equals(term)) return f == null || "*".equals(f) ? d -> true : d -> !values(d, f).isEmpty();
            return termMatcher(f, term);
        }

        /** field:(a b) applies the field to each term of the group. */
        private Matcher fieldGroup(String field) {
            String inner;
            int depth = 1, start = pos;
            while (pos < text.length() && depth > 0) {
                char ch = text.charAt(pos++);
                if (ch == '(') depth++; else if (ch == ')') depth--;
            }
            if (depth != 0) throw new IllegalArgumentException("Cannot parse '" + text + "': missing )");
            inner = text.substring(start, pos - 1);
            return new QueryStringParser(inner, field, defaultAnd).parse();
        }

        private Matcher range(String field) {
            boolean lowInclusive = text.charAt(pos++) == '[';
            int close = pos;
            while (close < text.length() && text.charAt(close) != ']' && text.charAt(close) != '}') close++;
            if (close >= text.length()) throw new IllegalArgumentException("Cannot parse '" + text + "': unclosed range");
            boolean highInclusive = text.charAt(close) == ']';
            String[] ends = text.substring(pos, close).trim().split("\\s+TO\\s+");
            if (ends.length != 2) throw new IllegalArgumentException("Cannot parse '" + text + "': range needs 'a TO b'");
            pos = close + 1;
            String low = unquote(ends[0]), high = unquote(ends[1]);
            if (field == null) throw new IllegalArgumentException("Cannot parse '" + text + "': range needs a field");
            return d -> values(d, field).stream().anyMatch(v -> {
                if (!"*".equals(low)) { int cmp = compareValues(v, low); if (lowInclusive ? cmp < 0 : cmp <= 0) return false; }
                if (!"*".equals(high)) { int cmp = compareValues(v, high); if (highInclusive ? cmp > 0 : cmp >= 0) return false; }
                return true;
            });
        }

        private static String unquote(String s) { return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }

        private Matcher termMatcher(String field, String term) {
            boolean wild = term.contains("*") || term.contains("?");
            Pattern pattern = wild ? wildcard(term, true) : null;
            String lower = term.toLowerCase(Locale.ROOT);
            List<String> termTokens = tokens(term);
            return d -> {
                for (Object v : candidates(d, field)) {
                    String s = String.valueOf(v);
                    if (wild) {
                        if (pattern.matcher(s).matches()) return true;
                        for (String t : tokens(s)) if (pattern.matcher(t).matches()) return true;
                    } else {
                        if (s.equalsIgnoreCase(term) || sameTerm(v, term)) return true;
                        List<String> have = tokens(s);
                        if (termTokens.size() == 1 ? have.contains(lower) || have.contains(termTokens.get(0))
                                : containsPhrase(have, termTokens)) return true;
                    }
                }
                return false;
            };
        }

        private static List<Object> candidates(Map<String, Object> doc, String field) {
            return field == null || "*".equals(field) ? allValues(doc) : values(doc, field);
        }

        private static boolean containsPhrase(List<String> have, List<String> phrase) {
            if (phrase.isEmpty()) return false;
            for (int i = 0; i + phrase.size() <= have.size(); i++) if (have.subList(i, i + phrase.size()).equals(phrase)) return true;
            return false;
        }

        private String bareTerm() {
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '\\' && pos + 1 < text.length()) { sb.append(text.charAt(pos + 1)); pos += 2; continue; }
                if (Character.isWhitespace(c) || "():[]{}\"".indexOf(c) >= 0) break;
                sb.append(c);
                pos++;
            }
            return sb.toString();
        }

        private void skipSpace() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

        private boolean symbol(String s) {
            skipSpace();
            if (text.startsWith(s, pos)) { pos += s.length(); return true; }
            return false;
        }

        private boolean word(String w) {
            skipSpace();
            int end = pos + w.length();
            if (text.startsWith(w, pos) && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
                pos = end;
                return true;
            }
            return false;
        }
    }

    // ---- aggregations

    private Map<String, Object> aggregations(Map<String, Object> aggs, List<Map<String, Object>> docs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : aggs.entrySet()) out.put(e.getKey(), aggregation(asMap(e.getValue()), docs));
        return out;
    }

    private Map<String, Object> aggregation(Map<String, Object> spec, List<Map<String, Object>> docs) {
        Object sub = spec.containsKey("aggs") ? spec.get("aggs") : spec.get("aggregations");
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            String type = e.getKey();
            if ("aggs".equals(type) || "aggregations".equals(type) || "meta".equals(type)) continue;
            Map<String, Object> params = asMap(e.getValue());
            switch (type) {
                case "sum": case "min": case "max": case "avg": case "value_count": return metric(type, params, docs);
                case "cardinality": {
                    Set<String> distinct = new LinkedHashSet<>();
                    for (Map<String, Object> d : docs) for (Object v : values(d, (String) params.get("field"))) distinct.add(String.valueOf(v));
                    // This is an exact count of distinct stringified values, while Elasticsearch
                    // cardinality is approximate.
                    return map("value", distinct.size());
                }
                case "filter": {
                    Matcher m = compile(params);
                    List<Map<String, Object>> kept = new ArrayList<>();
                    for (Map<String, Object> d : docs) if (m.test(d)) kept.add(d);
                    Map<String, Object> out = map("doc_count", kept.size());
                    if (sub != null) out.putAll(aggregations(asMap(sub), kept));
                    return out;
                }
                case "terms": return terms(params, sub == null ? null : asMap(sub), docs);
                case "date_histogram": return dateHistogram(params, sub == null ? null : asMap(sub), docs);
                default: throw new IllegalArgumentException("unknown aggregation [" + type + "]");
            }
        }
        throw new IllegalArgumentException("aggregation without a type");
    }

    private static Map<String, Object> metric(String type, Map<String, Object> params, List<Map<String, Object>> docs) {
        double sum = 0;
        Double min = null, max = null;
        long count = 0;
        for (Map<String, Object> d : docs) for (Object v : values(d, (String) params.get("field"))) {
            Double n = numberOrDate(v);
            if (n == null) continue;
            count++;
            sum += n;
            min = min == null ? n : Math.min(min, n);
            max = max == null ? n : Math.max(max, n);
        }
        switch (type) {
            case "sum": return map("value", sum);
            case "min": return map("value", min);
            case "max": return map("value", max);
            case "avg": return map("value", count == 0 ? null : sum / count);
            // value_count here counts only values that read as numbers or dates, while
            // Elasticsearch also counts keyword values.
            default: return map("value", count);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> terms(Map<String, Object> params, Map<String, Object> sub, List<Map<String, Object>> docs) {
        String field = (String) params.get("field");
        int size = params.get("size") == null ? 10 : ((Number) params.get("size")).intValue();
        Map<String, Object> keys = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> d : docs) {
            Set<String> seen = new LinkedHashSet<>();
            for (Object v : values(d, field)) {
                String k = String.valueOf(v);
                if (!seen.add(k)) continue;
                keys.putIfAbsent(k, v);
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(d);
            }
        }
        List<Map<String, Object>> buckets = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> bucket = map("key", keys.get(g.getKey()), "doc_count", g.getValue().size());
            if (sub != null) bucket.putAll(aggregations(sub, g.getValue()));
            buckets.add(bucket);
        }
        List<Object> orders = params.get("order") == null ? List.of(map("_count", "desc"), map("_key", "asc"))
                : params.get("order") instanceof List<?> l ? (List<Object>) l : List.of(params.get("order"));
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        for (Object o : orders) for (Map.Entry<String, Object> e : asMap(o).entrySet()) {
            boolean desc = "desc".equalsIgnoreCase(String.valueOf(e.getValue()));
            String by = e.getKey();
            comparator = comparator.thenComparing((a, b) -> {
                int cmp = compareValues(orderValue(a, by), orderValue(b, by));
                return desc ? -cmp : cmp;
            });
        }
        buckets.sort(comparator);
        int other = 0;
        for (int i = size; i < buckets.size(); i++) other += ((Number) buckets.get(i).get("doc_count")).intValue();
        return map("doc_count_error_upper_bound", 0, "sum_other_doc_count", other,
                "buckets", new ArrayList<>(buckets.subList(0, Math.min(size, buckets.size()))));
    }

    private static Object orderValue(Map<String, Object> bucket, String by) {
        if ("_count".equals(by)) return bucket.get("doc_count");
        if ("_key".equals(by) || "_term".equals(by)) return bucket.get("key");
        String[] path = by.split("[>.]");
        Object v = bucket.get(path[0]);
        if (v instanceof Map<?, ?> m) v = m.get(path.length > 1 ? path[1] : "value");
        return v == null ? Double.NEGATIVE_INFINITY : v;
    }

    private Map<String, Object> dateHistogram(Map<String, Object> params, Map<String, Object> sub, List<Map<String, Object>> docs) {
        String field = (String) params.get("field");
        String interval = String.valueOf(params.containsKey("calendar_interval") ? params.get("calendar_interval")
                : params.containsKey("fixed_interval") ? params.get("fixed_interval") : params.get("interval"));
        ZoneId zone = params.get("time_zone") == null ? ZoneId.of("UTC") : ZoneId.of(params.get("time_zone").toString());
        // The default key_as_string is the ISO offset form, which omits zero milliseconds, unlike
        // Elasticsearch's default output, which always includes them.
        DateTimeFormatter format = params.get("format") == null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME
                : DateTimeFormatter.ofPattern(params.get("format").toString(), Locale.ROOT);
        // Only the unit letter is kept, so 90m buckets by one minute. Fixed intervals in s or ms
        // and calendar names such as month throw here, whereas Elasticsearch honours them.
        String unit = interval.replaceAll("^\\d+", "");
        Map<Long, List<Map<String, Object>>> groups = new java.util.TreeMap<>();
        for (Map<String, Object> d : docs) {
            Set<Long> seen = new LinkedHashSet<>();
            for (Object v : values(d, field)) {
                Long millis = dateMillis(v);
                if (millis == null) continue;
                long key = bucketStart(Instant.ofEpochMilli(millis).atZone(zone), unit).toInstant().toEpochMilli();
                if (seen.add(key)) groups.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
            }
        }
        List<Map<String, Object>> buckets = new ArrayList<>();
        if (!groups.isEmpty()) {
            long last = ((java.util.TreeMap<Long, ?>) groups).lastKey();
            ZonedDateTime at = Instant.ofEpochMilli(((java.util.TreeMap<Long, ?>) groups).firstKey()).atZone(zone);
            while (at.toInstant().toEpochMilli() <= last) {
                long key = at.toInstant().toEpochMilli();
                List<Map<String, Object>> inBucket = groups.getOrDefault(key, List.of());
                Map<String, Object> bucket = map("key_as_string", format.format(at), "key", key, "doc_count", inBucket.size());
                if (sub != null) bucket.putAll(aggregations(sub, inBucket));
                buckets.add(bucket);
                at = bucketStart(next(at, unit), unit);
            }
        }
        Object order = params.get("order");
        // Only order by _key desc is honoured here. Order by _count and other keys are ignored,
        // unlike in Elasticsearch.
        if (order != null && "desc".equalsIgnoreCase(String.valueOf(asMap(order).get("_key")))) java.util.Collections.reverse(buckets);
        return map("buckets", buckets);
    }

    private static ZonedDateTime bucketStart(ZonedDateTime t, String unit) {
        ZonedDateTime day = t.truncatedTo(ChronoUnit.DAYS);
        switch (unit) {
            case "m": return t.truncatedTo(ChronoUnit.MINUTES);
            case "h": return t.truncatedTo(ChronoUnit.HOURS);
            case "d": return day;
            case "w": return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case "M": return day.withDayOfMonth(1);
            case "q": return day.withDayOfMonth(1).withMonth(((t.getMonthValue() - 1) / 3) * 3 + 1);
            case "y": return day.withDayOfYear(1);
            default: throw new IllegalArgumentException("unknown interval unit [" + unit + "]");
        }
    }

    private static ZonedDateTime next(ZonedDateTime t, String unit) {
        switch (unit) {
            case "m": return t.plusMinutes(1);
            case "h": return t.plusHours(1);
            case "d": return t.plusDays(1);
            case "w": return t.plusWeeks(1);
            case "M": return t.plusMonths(1);
            case "q": return t.plusMonths(3);
            default: return t.plusYears(1);
        }
    }

    // ---- small helpers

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

    private static List<?> list(Object o) { return o == null ? List.of() : o instanceof List<?> l ? l : List.of(o); }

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
