/*
 * Stand-in for the app's remote REST servers (the rain data server behind every base URL, its
 * CCSstorms/extremes/ files and the forecast service), which can't be reached from here: one HTTP
 * server on 127.0.0.1 answering every path the app calls, from a data folder loaded at start (see
 * stubs/data/README.md) and from what the app sent it (devices, reports, subscriptions, kept in
 * memory).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RalvoLinServer {

    /** Text answered by removeDevice.php when the removal is accepted; the app compares it exactly. */
    static final String REMOVED = "The request to remove your device id has been recorded.";

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern EVENT_BOUNDS = Pattern.compile("CCSstorms/extremes/event(\\d{3,})\\.txt");
    private static final Pattern EVENT_FRAME = Pattern.compile("CCSstorms/extremes/(\\d{3,})/event\\1_\\d{2,}(_acc)?\\.gif");
    private static final double NEAR_DEGREES = 1.0;
    private static final int RAIN_VALUES = 24;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String salt;

    // Loaded from the data folder.
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> points = new ArrayList<>();
    private final Map<String, byte[]> frames = new HashMap<>();
    private final String imageTime;

    // Sent by the app.
    private final Set<String> devices = new LinkedHashSet<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> subscriptions = new HashMap<>();
    private final Map<String, String> issuedTokens = new HashMap<>();
    private int nextRequestId = 1;

    private HttpServer server;
    private ExecutorService executor;

    /**
     * Loads events.json, extremes/NNN/*.gif, points.json, reports.json and imagetime.json from
     * [dataDir]; a missing file counts as empty. Ages in minutes are turned into UTC times now.
     */
    public RalvoLinServer(File dataDir) {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        salt = hex(saltBytes);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        try {
            for (JsonElement e : readArray(new File(dataDir, "events.json"))) events.add(e.getAsJsonObject());
            for (JsonElement e : readArray(new File(dataDir, "points.json"))) points.add(e.getAsJsonObject());
            for (JsonElement e : readArray(new File(dataDir, "reports.json"))) {
                JsonObject r = e.getAsJsonObject();
                reports.add(report(r.get("weather").getAsString(), r.get("severity").getAsString(),
                        now.minusMinutes(r.get("age_minutes").getAsLong()).format(DATE_TIME),
                        r.get("lat").getAsDouble(), r.get("lng").getAsDouble(), r.get("address").getAsString()));
            }
            File timeFile = new File(dataDir, "imagetime.json");
            long age = timeFile.isFile() ? read(timeFile).getAsJsonObject().get("age_minutes").getAsLong() : 0;
            imageTime = now.truncatedTo(ChronoUnit.MINUTES).minusMinutes(age).format(DATE_TIME);
            File[] eventDirs = new File(dataDir, "extremes").listFiles(File::isDirectory);
            if (eventDirs != null) {
                for (File dir : eventDirs) {
                    File[] gifs = dir.listFiles((d, name) -> name.endsWith(".gif"));
                    if (gifs == null) continue;
                    for (File gif : gifs) {
                        frames.put("CCSstorms/extremes/" + dir.getName() + "/" + gif.getName(), Files.readAllBytes(gif.toPath()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Set<String> devices() {
        return new LinkedHashSet<>(devices);
    }

    public synchronized List<Map<String, Object>> reports() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> r : reports) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    public synchronized List<Map<String, Object>> subscriptions(String deviceId) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> s : subscriptions.getOrDefault(deviceId, Collections.emptyList())) copy.add(new LinkedHashMap<>(s));
        return copy;
    }

    /** Arguments: the data folder, then the port (default 0 = any free port). */
    public static void main(String[] args) {
        RalvoLinServer server = new RalvoLinServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.url());
    }

    // ---- Requests ----

    /** A request that can't be answered; sent back as plain text with its status. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (Refusal r) {
            answer = text(r.status, r.getMessage());
        } catch (RuntimeException e) {
            answer = text(500, "Server error: " + e);
        }
        if (answer.contentType != null) exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(HttpExchange exchange) throws IOException, Refusal {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = exchange.getRequestMethod();
        switch (path) {
            case "js/extremeCentroids.php":
                expect("GET", method);
                return json(extremeCentroids());
            case "js/extremeTracking.php":
                expect("POST", method);
                return json(extremeTracking(form(exchange)));
            case "js/imagetime.txt":
                expect("GET", method);
                return text(200, imageTime);
            case "js/getRainInfoByPoint.php":
                expect("POST", method);
                return json(rainInfo(form(exchange)));
            case "forecastrss":
                expect("GET", method);
                return json(forecasts(parse(exchange.getRequestURI().getRawQuery())));
            case "js/insert_entry_to_iraindb_app.php":
                expect("POST", method);
                registerDevice(form(exchange));
                return new Answer(200, null, new byte[0]);
            case "js/insertAppLocation.php":
                expect("POST", method);
                return text(200, insertReport(form(exchange)));
            case "js/loadAppMarker.php":
                expect("POST", method);
                return json(loadReports(form(exchange)));
            case "php/subscribe.php":
                expect("POST", method);
                return json(subscribe(form(exchange)));
            case "php/subscribe_retrieve.php":
                expect("POST", method);
                return json(retrieveSubscriptions(form(exchange)));
            case "php/removeDevice.php":
                expect("POST", method);
                return text(200, removeSubscriptions(form(exchange)));
            default:
                break;
        }
        Matcher bounds = EVENT_BOUNDS.matcher(path);
        if (bounds.matches()) {
            expect("GET", method);
            return text(200, eventBounds(bounds.group(1)));
        }
        if (EVENT_FRAME.matcher(path).matches() && frames.containsKey(path)) {
            expect("GET", method);
            return new Answer(200, "image/gif", frames.get(path));
        }
        throw new Refusal(404, "Not found: " + path);
    }

    private JsonArray extremeCentroids() {
        JsonArray result = new JsonArray();
        for (JsonObject event : events) {
            JsonObject info = new JsonObject();
            for (String key : new String[]{"lat", "lon", "max_intensity", "max_acc", "area", "volume", "starttime", "endtime"}) {
                info.add(key, event.get(key));
            }
            result.add(info);
        }
        return result;
    }

    private JsonElement extremeTracking(Map<String, List<String>> form) throws Refusal {
        JsonObject event = event(integer(form, "obj_id"));
        if (event == null) return new JsonPrimitive("No results");
        JsonArray result = new JsonArray();
        for (JsonElement p : event.getAsJsonArray("tracking")) {
            JsonObject point = new JsonObject();
            point.add("lat", p.getAsJsonArray().get(0));
            point.add("lon", p.getAsJsonArray().get(1));
            result.add(point);
        }
        return result;
    }

    /** "swLat swLon neLat neLon" of the event whose id, zero-padded to 3 digits, is [number]. */
    private String eventBounds(String number) throws Refusal {
        int id;
        try {
            id = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new Refusal(404, "Not found: event" + number + ".txt");
        }
        JsonObject event = event(id);
        if (event == null || !String.format(Locale.US, "%03d", id).equals(number)) {
            throw new Refusal(404, "Not found: event" + number + ".txt");
        }
        List<String> values = new ArrayList<>();
        for (JsonElement v : event.getAsJsonArray("bounds")) values.add(v.getAsString());
        return String.join(" ", values) + "\n";
    }

    private JsonArray rainInfo(Map<String, List<String>> form) throws Refusal {
        JsonObject point = nearest(number(form, "lat"), number(form, "lon"));
        required(form, "type");
        List<String> values = new ArrayList<>();
        if (point == null) {
            values.addAll(Collections.nCopies(RAIN_VALUES, "0"));
        } else {
            for (JsonElement v : point.getAsJsonArray("rain")) values.add(v.getAsString());
        }
        JsonObject query = new JsonObject();
        query.addProperty("query", String.join(",", values));
        JsonArray result = new JsonArray();
        result.add(query);
        JsonObject root = new JsonObject();
        root.add("result", result);
        JsonArray answer = new JsonArray();
        answer.add(root);
        return answer;
    }

    /** The nearest point's daily forecasts in F, from today (UTC) on; null forecasts when none is near. */
    private JsonObject forecasts(Map<String, List<String>> query) throws Refusal {
        JsonObject point = nearest(number(query, "lat"), number(query, "lon"));
        JsonObject answer = new JsonObject();
        if (point == null) {
            answer.add("forecasts", JsonNull.INSTANCE);
            return answer;
        }
        JsonArray days = new JsonArray();
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        for (JsonElement f : point.getAsJsonArray("forecasts")) {
            JsonObject day = new JsonObject();
            day.addProperty("day", date.format(DateTimeFormatter.ofPattern("EEE", Locale.US)));
            day.addProperty("date", date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)));
            for (String key : new String[]{"high", "low", "code"}) day.add(key, f.getAsJsonObject().get(key));
            days.add(day);
            date = date.plusDays(1);
        }
        answer.add("forecasts", days);
        return answer;
    }

    private synchronized void registerDevice(Map<String, List<String>> form) throws Refusal {
        devices.add(required(form, "deviceId"));
    }

    private synchronized String insertReport(Map<String, List<String>> form) throws Refusal {
        String weather = String.valueOf(integer(form, "weather"));
        String severity = String.valueOf(integer(form, "severity"));
        String datetime = dateTime(form, "datetime").format(DATE_TIME);
        reports.add(report(weather, severity, datetime, number(form, "lat"), number(form, "lng"), required(form, "address")));
        return "Report recorded.";
    }

    private synchronized JsonElement loadReports(Map<String, List<String>> form) throws Refusal {
        LocalDateTime start = dateTime(form, "startdate");
        LocalDateTime end = dateTime(form, "enddate");
        JsonArray result = new JsonArray();
        for (Map<String, Object> r : reports) {
            LocalDateTime time = LocalDateTime.parse((String) r.get("datetime"), DATE_TIME);
            if (!time.isBefore(start) && !time.isAfter(end)) result.add(gson.toJsonTree(r));
        }
        return result.size() == 0 ? new JsonPrimitive("No results") : result;
    }

    /** Answers [status, hashed token]; the token is the same for a device every time. */
    private synchronized JsonArray subscribe(Map<String, List<String>> form) throws Refusal {
        String deviceId = required(form, "deviceId");
        String thresholdUnit = required(form, "thresholdunit");
        String radiusUnit = required(form, "radiusunit");
        if (!thresholdUnit.equals("in") && !thresholdUnit.equals("mm")) throw new Refusal(400, "Unknown thresholdunit: " + thresholdUnit);
        if (!radiusUnit.equals("mi") && !radiusUnit.equals("km")) throw new Refusal(400, "Unknown radiusunit: " + radiusUnit);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("geolocation", required(form, "geoLocation"));
        s.put("lat", number(form, "latsubs"));
        s.put("lng", number(form, "lngsubs"));
        s.put("threshold", integer(form, "threshold"));
        s.put("hrly", integer(form, "hrly"));
        s.put("thresholdunit", thresholdUnit);
        s.put("radius", integer(form, "radius"));
        s.put("radiusunit", radiusUnit);
        s.put("freq_email", integer(form, "freq_email"));
        required(form, "qlayer");
        required(form, "_domain");
        integer(form, "isandroid");
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("request_id", nextRequestId++);
        stored.putAll(s);
        subscriptions.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(stored);
        String token = sha256(salt + deviceId);
        issuedTokens.put(deviceId, token);
        JsonArray answer = new JsonArray();
        answer.add("success");
        answer.add(token);
        return answer;
    }

    private synchronized JsonElement retrieveSubscriptions(Map<String, List<String>> form) throws Refusal {
        List<Map<String, Object>> list = subscriptions.getOrDefault(required(form, "deviceId"), Collections.emptyList());
        return list.isEmpty() ? new JsonPrimitive("No results") : gson.toJsonTree(list);
    }

    private synchronized String removeSubscriptions(Map<String, List<String>> form) throws Refusal {
        String deviceId = required(form, "deviceId");
        String token = required(form, "token");
        if (!token.equals(issuedTokens.get(deviceId))) throw new Refusal(403, "Invalid token.");
        List<String> requests = form.getOrDefault("request[]", Collections.emptyList());
        List<Map<String, Object>> list = subscriptions.getOrDefault(deviceId, new ArrayList<>());
        if (requests.contains("*")) {
            list.clear();
        } else {
            list.removeIf(s -> requests.contains(String.valueOf(s.get("request_id"))));
        }
        return REMOVED;
    }

    // ---- Helpers ----

    private JsonObject event(int id) {
        return id >= 1 && id <= events.size() ? events.get(id - 1) : null;
    }

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestDistance = NEAR_DEGREES;
        for (JsonObject p : points) {
            double distance = Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lon").getAsDouble() - lon);
            if (distance <= bestDistance) {
                best = p;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static Map<String, Object> report(String weather, String severity, String datetime, double lat, double lng, String address) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("weather", weather);
        r.put("severity", severity);
        r.put("datetime", datetime);
        r.put("lat", lat);
        r.put("lng", lng);
        r.put("address", address);
        return r;
    }

    private static void expect(String expected, String method) throws Refusal {
        if (!expected.equals(method)) throw new Refusal(405, "Method not allowed: " + method);
    }

    private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Parses an application/x-www-form-urlencoded text; repeated keys keep every value in order. */
    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String required(Map<String, List<String>> form, String key) throws Refusal {
        List<String> values = form.get(key);
        if (values == null || values.isEmpty()) throw new Refusal(400, "Missing " + key);
        return values.get(0);
    }

    /** A decimal number; a comma is read as the decimal separator (the app formats some with the default locale). */
    private static double number(Map<String, List<String>> form, String key) throws Refusal {
        String value = required(form, key);
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + key + "=" + value);
        }
    }

    private static int integer(Map<String, List<String>> form, String key) throws Refusal {
        String value = required(form, key);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not an integer: " + key + "=" + value);
        }
    }

    private static LocalDateTime dateTime(Map<String, List<String>> form, String key) throws Refusal {
        String value = required(form, key);
        try {
            return LocalDateTime.parse(value.trim(), DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new Refusal(400, "Not a yyyy-MM-dd HH:mm:ss time: " + key + "=" + value);
        }
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(Files.readString(file.toPath()));
    }

    private static JsonArray readArray(File file) throws IOException {
        return file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
    }

    /** A "No results" answer goes out as the bare word, as the callers' lenient Gson reads it. */
    private Answer json(JsonElement body) {
        if (body.isJsonPrimitive()) return text(200, body.getAsString());
        return new Answer(200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer text(int status, String body) {
        return new Answer(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
