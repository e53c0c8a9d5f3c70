// Stand-in for the app's backend (a server that cannot be had here): a small working HTTP server
// answering every address the REST tasks build (see res/values/strings.xml, rest_* and
// download_*), with the JSON they read and the codes of ResponseCodes. It keeps users,
// installations, openings, joins, posts, likes, reports and uploaded files in memory; cities and
// events come from stubs/backend-data.json, their dates given in hours from the server's start.
// Run it alone with: mvn -q compile exec:java (see README); the tests start it in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    public static final int PORT = 18080;
    public static final String DATA_FILE = "stubs/backend-data.json";

    private static final Pattern TAG = Pattern.compile("@([a-z0-9._\u00f1]+)");

    /** An account. */
    public static class User {
        public int id;
        public String email, username, name, birthDate, fbId, password, file;
        public int gender;
        public boolean passwordRequested;
    }

    /** A comment on an event, with or without a picture. */
    public static class Post {
        public int id, eventId, userId;
        public String body, created, file;
        public List<Integer> tags = new ArrayList<Integer>();
        public Set<Integer> likes = new HashSet<Integer>();
        public Set<Integer> reports = new HashSet<Integer>();
    }

    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<String, Integer> installations = new HashMap<String, Integer>();
    public final Map<Integer, Integer> openings = new HashMap<Integer, Integer>();
    public final Map<Integer, Set<Integer>> joins = new HashMap<Integer, Set<Integer>>();
    public final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final JSONArray cities;
    public final Map<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    private int nextUserId = 1, nextPostId = 1;

    public BackendServer(int port, String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        cities = data.getJSONArray("cities");
        JSONArray list = data.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            events.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port, String dataFile) throws IOException, JSONException {
        BackendServer backend = new BackendServer(port, dataFile);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    /* ---------------------------------------------------------------- dispatch */

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/files/") || path.startsWith("/graph/")) {
                byte[] file = file(path);
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "image/png");
                return;
            }
            Object reply;
            if (path.equals("/api/upload")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (exchange.getRequestMethod().equals("GET")) {
                reply = get(path, query);
            } else {
                reply = post(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
            if (reply == null) {
                send(exchange, 404, "{\"error\":\"unknown address\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                send(exchange, 200, new JSONObject().put("data", reply).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private Object get(String path, Map<String, String> q) throws JSONException {
        String[] parts = path.replaceAll("/+$", "").split("/");
        if (path.equals("/api/cities")) {
            return cities;
        }
        if (path.equals("/api/events/full") || path.equals("/api/events/short")) {
            return events(q, path.endsWith("full"));
        }
        if (path.equals("/api/comments")) {
            return comments(q);
        }
        if (parts.length == 4 && parts[2].equals("events")) {
            return eventDetails(Integer.parseInt(parts[3]));
        }
        if (parts.length == 4 && parts[2].equals("users")) {
            return profile(Integer.parseInt(parts[3]));
        }
        return null;
    }

    private Object post(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/api/join": return join(in);
            case "/api/login": return login(in);
            case "/api/installation": return addInstallation(in);
            case "/api/forgotPassword": return forgotPassword(in);
            case "/api/changeDatas": return changeDatas(in);
            default: break;
        }
        // Every other request is made on behalf of a logged-in user and carries its token.
        User user = userOf(in);
        int owner = check(in, user);
        if (owner != -1) {
            return message(owner);
        }
        switch (path) {
            case "/api/opening":
                openings.merge(user.id, 1, Integer::sum);
                return message(101);
            case "/api/changeProfileDatas": return changeProfileDatas(user, in);
            case "/api/setUsername": return setUsername(user, in);
            case "/api/attend/add": return attend(user, in.getInt("eventId"), true);
            case "/api/attend/delete": return attend(user, in.getInt("eventId"), false);
            case "/api/post/add": return addPost(user, in);
            case "/api/like/add": return like(user, in.getInt("postId"), true);
            case "/api/like/delete": return like(user, in.getInt("postId"), false);
            case "/api/post/remove": return removePost(user, in.getInt("postId"));
            case "/api/post/report": return report(user, in.getInt("postId"));
            default: return null;
        }
    }

    /* ---------------------------------------------------------------- accounts */

    private JSONObject join(JSONObject in) throws JSONException {
        for (User u : users.values()) {
            if (in.getString("username").equalsIgnoreCase(u.username)) {
                return message(50);
            }
            if (in.getString("email").equalsIgnoreCase(u.email)) {
                return message(51);
            }
        }
        User u = new User();
        u.id = nextUserId++;
        u.email = in.getString("email");
        u.username = in.getString("username");
        u.name = in.getString("name");
        u.gender = in.getInt("gender");
        u.birthDate = isoDate(in.optString("birthDate"));
        u.fbId = in.optString("fbId");
        u.password = in.getString("password");
        users.put(u.id, u);
        return message(100).put("id", u.id);
    }

    /**
     * The date dialog sends dd-MM-yyyy, an unedited profile its stored ISO form (yyyy-MM-dd, with a
     * time after an edit); either is read strictly and kept as yyyy-MM-dd.
     */
    private static String isoDate(String date) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat form = new SimpleDateFormat("dd-MM-yyyy");
        iso.setLenient(false);
        form.setLenient(false);
        try {
            return iso.format(form.parse(date));
        } catch (ParseException e) {
            try {
                return iso.format(iso.parse(date));
            } catch (ParseException e2) {
                return date;
            }
        }
    }

    private JSONObject login(JSONObject in) throws JSONException {
        User u = findUser(in.getString("email/username"));
        if (u == null) {
            return message(0);
        }
        if (!u.password.equals(in.getString("password"))) {
            return message(40);
        }
        return message(101).put("id", u.id).put("username", u.username == null || u.username.isEmpty() ? 0 : 1);
    }

    private User findUser(String mailOrUsername) {
        for (User u : users.values()) {
            if (mailOrUsername.equalsIgnoreCase(u.email) || mailOrUsername.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject addInstallation(JSONObject in) throws JSONException {
        int userId = in.getInt("userId");
        if (!users.containsKey(userId)) {
            return message(0);
        }
        String token = UUID.randomUUID().toString();
        installations.put(token, userId);
        return new JSONObject().put("token", token).put("message", 101);
    }

    private JSONObject forgotPassword(JSONObject in) throws JSONException {
        User u = findUser(in.getString("email"));
        if (u == null || !u.email.equalsIgnoreCase(in.getString("email"))) {
            return message(0);
        }
        if (u.passwordRequested) {
            return message(53);
        }
        u.passwordRequested = true;
        return message(102);
    }

    private JSONObject changeDatas(JSONObject in) throws JSONException {
        User u = findUser(in.getString("email"));
        if (u == null) {
            return message(0);
        }
        int owner = check(in, u);
        if (owner != -1) {
            return message(owner);
        }
        if (!u.password.equals(in.getString("password"))) {
            return message(40);
        }
        String newEmail = in.optString("newEmail"), newPassword = in.optString("newPassword");
        if (!newEmail.isEmpty() && !newEmail.equalsIgnoreCase(u.email) && findUser(newEmail) != null) {
            return message(51);
        }
        if (!newEmail.isEmpty()) {
            u.email = newEmail;
        }
        if (!newPassword.isEmpty()) {
            u.password = newPassword;
        }
        return message(103);
    }

    private JSONObject changeProfileDatas(User u, JSONObject in) throws JSONException {
        u.name = in.getString("name");
        u.gender = in.getInt("gender");
        if (in.has("birthDate")) {
            u.birthDate = isoDate(in.getString("birthDate"));
        }
        return message(103);
    }

    private JSONObject setUsername(User u, JSONObject in) throws JSONException {
        String username = in.getString("username");
        User other = findUser(username);
        if (other != null && other != u) {
            return message(50);
        }
        u.username = username;
        return message(103);
    }

    private JSONArray profile(int id) throws JSONException {
        JSONArray out = new JSONArray();
        User u = users.get(id);
        if (u != null) {
            JSONObject o = new JSONObject().put("name", u.name).put("gender", u.gender).put("birthDate", u.birthDate)
                    .put("username", u.username).put("email", u.email);
            if (u.file != null) {
                o.put("file", u.file);
            }
            out.put(o);
        }
        return out;
    }

    /** The user the request names, by id or (for the profile change) by mail, or null. */
    private User userOf(JSONObject in) {
        return in.has("userId") ? users.get(in.optInt("userId", -1)) : findUser(in.optString("email"));
    }

    /** -1 when the token is an installation of the user; else the code to answer. */
    private int check(JSONObject in, User user) {
        if (user == null) {
            return 0;
        }
        Integer owner = installations.get(in.optString("restToken"));
        if (owner == null) {
            return 1;
        }
        return owner == user.id ? -1 : 42;
    }

    /* ---------------------------------------------------------------- events */

    private String date(double hoursFromStart) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(startMillis + (long) (hoursFromStart * 3600000)));
    }

    /** Either form the app sends: yyyy-MM-dd'T'HH:mm:ssZ (the list) or dd-MM-yyyy (the map). */
    private static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("dd-MM-yyyy").parse(date);
            } catch (ParseException e2) {
                throw new IllegalArgumentException("Unreadable date " + date);
            }
        }
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONArray events(Map<String, String> q, boolean full) throws JSONException {
        double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
        double radius = Double.parseDouble(q.get("radius"));
        Date from = parseDate(q.get("from")), to = parseDate(q.get("to"));
        int userId = Integer.parseInt(q.get("userId"));
        Set<String> excluded = new HashSet<String>();
        for (String id : q.getOrDefault("exclude", "").split(",")) {
            excluded.add(id.trim());
        }
        JSONArray out = new JSONArray();
        for (JSONObject e : events.values()) {
            double start = e.getDouble("startInHours");
            Date startDate = new Date(startMillis + (long) (start * 3600000));
            Date endDate = new Date(startMillis + (long) ((start + e.getDouble("hours")) * 3600000));
            if (excluded.contains("" + e.getInt("id")) || endDate.before(from) || startDate.after(to)
                    || distanceKm(lat, lng, e.getDouble("latitude"), e.getDouble("longitude")) > radius) {
                continue;
            }
            JSONObject o = new JSONObject().put("id", e.getInt("id")).put("name", e.getString("name"))
                    .put("venue", e.getString("venue")).put("latitude", e.getDouble("latitude"))
                    .put("longitude", e.getDouble("longitude"));
            if (full) {
                Set<Integer> going = joins.getOrDefault(e.getInt("id"), new HashSet<Integer>());
                o.put("file", "event_" + e.getInt("id") + ".png").put("planner", e.getString("planner"))
                        .put("minPrice", e.getInt("minPrice")).put("maxPrice", e.getInt("maxPrice"))
                        .put("iJoin", going.contains(userId) ? 1 : 0).put("joinCount", going.size())
                        .put("start", date(start)).put("end", date(start + e.getDouble("hours")))
                        .put("streaming", e.optBoolean("streaming"));
            }
            out.put(o);
        }
        return out;
    }

    private JSONArray eventDetails(int id) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject e = events.get(id);
        if (e == null) {
            return out;
        }
        JSONObject o = new JSONObject();
        for (String key : new String[]{"description", "address", "djs", "malesAge", "femalesAge", "genres",
                "dressCode", "serviceEmail", "services", "promotion", "streamingUrl"}) {
            if (e.has(key)) {
                o.put(key, e.get(key));
            }
        }
        JSONArray prices = new JSONArray();
        JSONArray given = e.optJSONArray("prices");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject p = given.getJSONObject(i);
            JSONObject price = new JSONObject().put("amount", p.getInt("amount")).put("gender", p.getInt("gender"));
            if (p.has("untilInHours")) {
                price.put("dateLimit", date(p.getDouble("untilInHours")));
            }
            prices.put(price);
        }
        out.put(o.put("prices", prices));
        return out;
    }

    private JSONObject attend(User u, int eventId, boolean add) throws JSONException {
        if (!events.containsKey(eventId)) {
            return message(2);
        }
        Set<Integer> going = joins.computeIfAbsent(eventId, k -> new HashSet<Integer>());
        if (add) {
            return message(going.add(u.id) ? 105 : 54);
        }
        return message(going.remove(u.id) ? 106 : 3);
    }

    /* ---------------------------------------------------------------- comments */

    private JSONObject addPost(User u, JSONObject in) throws JSONException {
        int eventId = in.getInt("eventId");
        if (!events.containsKey(eventId)) {
            return message(2);
        }
        Post p = new Post();
        p.id = nextPostId++;
        p.eventId = eventId;
        p.userId = u.id;
        p.body = in.getString("body");
        p.created = date((System.currentTimeMillis() - startMillis) / 3600000.0);
        JSONArray tags = new JSONArray();
        Matcher m = TAG.matcher(p.body.toLowerCase());
        while (m.find()) {
            User tagged = findUser(m.group(1));
            if (tagged != null && tagged.username != null && tagged.username.equalsIgnoreCase(m.group(1)) && !p.tags.contains(tagged.id)) {
                p.tags.add(tagged.id);
                tags.put(new JSONObject().put("username", tagged.username).put("id", tagged.id));
            }
        }
        posts.put(p.id, p);
        return message(109).put("id", p.id).put("tags", tags);
    }

    private JSONArray comments(Map<String, String> q) throws JSONException {
        int eventId = Integer.parseInt(q.get("eventId")), userId = Integer.parseInt(q.get("userId"));
        Date date = parseDate(q.get("date"));
        boolean older = "old".equals(q.get("option"));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        List<Post> found = new ArrayList<Post>();
        for (Post p : posts.values()) {
            Date created = parseDate(p.created);
            if (p.eventId == eventId && (older ? created.before(date) : created.after(date))) {
                found.add(p);
            }
        }
        found.sort((a, b) -> b.id - a.id);
        JSONArray out = new JSONArray();
        for (Post p : found.subList(0, Math.min(limit, found.size()))) {
            User author = users.get(p.userId);
            JSONArray tags = new JSONArray();
            for (int id : p.tags) {
                tags.put(new JSONObject().put("username", users.get(id).username).put("id", id));
            }
            JSONObject o = new JSONObject().put("id", p.id).put("body", p.body).put("created", p.created)
                    .put("likes", p.likes.size()).put("iLike", p.likes.contains(userId) ? 1 : 0)
                    .put("name", author.name).put("uId", author.id).put("tags", tags);
            if (author.file != null) {
                o.put("uFile", author.file);
            }
            if (p.file != null) {
                o.put("pFile", p.file);
            }
            out.put(o);
        }
        return out;
    }

    private JSONObject like(User u, int postId, boolean add) throws JSONException {
        Post p = posts.get(postId);
        if (p == null) {
            return message(4);
        }
        if (add) {
            return message(p.likes.add(u.id) ? 108 : 56);
        }
        p.likes.remove(u.id);
        return message(108);
    }

    private JSONObject removePost(User u, int postId) throws JSONException {
        Post p = posts.get(postId);
        // Only the author may remove a post; to anyone else it does not exist.
        if (p == null || p.userId != u.id) {
            return message(4);
        }
        posts.remove(postId);
        return message(110);
    }

    private JSONObject report(User u, int postId) throws JSONException {
        Post p = posts.get(postId);
        if (p == null) {
            return message(4);
        }
        return message(p.reports.add(u.id) ? 111 : 57);
    }

    /* ---------------------------------------------------------------- files */

    private JSONObject upload(String contentType, byte[] body) throws JSONException {
        Map<String, byte[]> parts = parseMultipart(contentType, body);
        JSONObject in = new JSONObject();
        for (String key : new String[]{"userId", "restToken", "Entity", "entityId"}) {
            in.put(key, new String(parts.getOrDefault(key, new byte[0]), StandardCharsets.UTF_8));
        }
        User u = users.get(in.optInt("userId", -1));
        int owner = check(in, u);
        if (owner != -1) {
            return message(owner);
        }
        int entityId = in.optInt("entityId", -1);
        String name = new String(parts.get("fileName"), StandardCharsets.UTF_8);
        if (in.getString("Entity").equals("Post")) {
            Post p = posts.get(entityId);
            if (p == null || p.userId != u.id) {
                return message(5);
            }
            p.file = name;
            files.put("post/" + name, parts.get("file"));
        } else {
            u.file = name;
            files.put("user/" + name, parts.get("file"));
            files.put("user_big/" + name, parts.get("file"));
        }
        return message(112);
    }

    private byte[] file(String path) throws IOException {
        String[] parts = path.split("/");
        if (path.startsWith("/graph/")) {
            return placeholder(new Color(59, 89, 152));
        }
        String key = parts[2] + "/" + (parts.length > 3 ? parts[3] : "");
        if (files.containsKey(key)) {
            return files.get(key);
        }
        Matcher m = Pattern.compile("event/event_(\\d+)\\.png").matcher(key);
        if (m.matches() && events.containsKey(Integer.parseInt(m.group(1)))) {
            int id = Integer.parseInt(m.group(1));
            return placeholder(Color.getHSBColor((id * 0.17f) % 1f, 0.6f, 0.8f));
        }
        return null;
    }

    /** A plain image of one colour. */
    private static byte[] placeholder(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by name; a file part's file name under "fileName". */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            throw new IllegalArgumentException("Not a multipart body");
        }
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fileName.find()) {
                parts.put("fileName", fileName.group(1).getBytes(StandardCharsets.UTF_8));
            }
            if (name.find()) {
                String content = part.substring(split + 4, part.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /* ---------------------------------------------------------------- helpers */

    private static JSONObject message(int code) throws JSONException {
        return new JSONObject().put("message", code);
    }

    /** Query values as sent; a '+' stays a '+', as in the dates' zone offsets. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
