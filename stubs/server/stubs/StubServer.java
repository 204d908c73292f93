// Stand-in for the company's REST server (which can't be had): a small in-memory HTTP server on
// 127.0.0.1, seeded from stubs/seed.json (or the file named by -Dstubs.seed), used by the tests and
// the start command. Every answer is computed from its store and the request.
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class StubServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final Pattern REL_DATE = Pattern.compile("@(-?\\d+)T(\\d\\d):(\\d\\d)");
    private static final List<String> SERVICE_EDITABLE = Arrays.asList("status", "employeeObjectID", "start_date",
        "end_date", "real_start_date", "real_start_date_geolocation", "real_transit_start",
        "real_transit_start_geolocation", "real_end_date", "real_end_date_geolocation", "action", "note", "memo",
        "bom", "event_location", "event_location_noapt", "addressGeocode", "addressGeocode1", "worksheetNumber",
        "proxyEmployeeIDs");
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new Gson(); // HTML-safe escaping, for JSON put into pages
    private static final Gson API = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>(), employees = new LinkedHashMap<>(),
        clients = new LinkedHashMap<>(), services = new LinkedHashMap<>(), reports = new LinkedHashMap<>(),
        worksheets = new LinkedHashMap<>(), equipmentTypes = new LinkedHashMap<>(),
        equipments = new LinkedHashMap<>(), pendingUploads = new HashMap<>(); // fileGUID -> upload params
    private final Map<String, List<JsonObject>> files = new HashMap<>(); // objectId -> FileEntry list
    private final Map<String, byte[]> blobs = new HashMap<>();           // objectId + "/" + serverName -> bytes
    private final Map<String, byte[]> uploaded = new HashMap<>();        // upload "key" part -> bytes
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // connect.sid -> user _id
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final JsonArray positions = new JsonArray(), emails = new JsonArray();
    private volatile boolean refuseUploadConfirm;
    private int nextWorksheetCounter = 1;
    private HttpServer http;
    private ExecutorService pool;

    // ---- life cycle and test helpers

    /** Starts a server with a fresh store on 127.0.0.1:port (0 = a free port, see port()). */
    public static StubServer start(int port) throws IOException {
        Path p = Paths.get(System.getProperty("stubs.seed", "stubs/seed.json"));
        StubServer s = new StubServer((JsonObject) resolveDates(JsonParser.parseString(new String(Files.readAllBytes(p), UTF8))));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** Start command: java stubs.StubServer [port]  (default 8080). */
    public static void main(String[] args) throws Exception {
        System.out.println("Stub server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseURL());
        Thread.currentThread().join();
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseURL() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The service as GET /api/v1/services/{_id} answers it (by _id or numeric id), or null. */
    public synchronized JsonObject service(String id) { JsonObject s = findService(id); return s == null ? null : serviceView(s, null); }
    public synchronized JsonObject worksheet(String id) { return copy(worksheets.get(id)); }
    public synchronized JsonObject equipment(String id) { return copy(equipments.get(id)); }
    /** FileEntry list of a service, client or equipment (empty if none). */
    public synchronized JsonArray files(String objectId) { return API.toJsonTree(files.getOrDefault(objectId, new ArrayList<>())).getAsJsonArray(); }
    public synchronized byte[] fileBytes(String objectId, String serverName) { return blobs.get(objectId + "/" + serverName); }
    /** Every location received by POST /api/v1/mobile/position, each with its batch's "username". */
    public synchronized JsonArray positions() { return positions.deepCopy(); }
    /** The e-mails sent by the worksheet form page's sendEmail(): {worksheet, to, by, when}. */
    public synchronized JsonArray sentEmails() { return emails.deepCopy(); }
    /** Forgets all sessions: the next /api call answers 401. */
    public void dropSessions() { sessions.clear(); }
    /** Raises the version of a service, worksheet or equipment (by _id) as if someone else edited it; -1 if unknown. */
    public synchronized long bumpVersion(String id) {
        JsonObject o = findService(id);
        if (o == null) o = worksheets.containsKey(id) ? worksheets.get(id) : equipments.get(id);
        if (o == null) return -1;
        touch(o, "someone-else");
        return o.get("version").getAsLong();
    }
    /** While true, POST /api/v1/files/upload/confirm answers 500 and attaches nothing. */
    public void setRefuseUploadConfirm(boolean refuse) { refuseUploadConfirm = refuse; }
    /** Number of requests received for a path (without query string or trailing slash). */
    public int requestCount(String path) { return counts.getOrDefault(path, 0); }

    // ---- store

    private StubServer(JsonObject seed) {
        this.seed = seed;
        String[] keys = {"users", "employees", "clients", "services", "reports", "worksheets", "equipmentTypes", "equipments"};
        List<Map<String, JsonObject>> tables = Arrays.asList(users, employees, clients, services, reports, worksheets, equipmentTypes, equipments);
        for (int i = 0; i < keys.length; i++) for (JsonElement e : arr(seed, keys[i])) tables.get(i).put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        for (JsonObject w : worksheets.values()) {
            w.addProperty("requiredFieldsValue", w.has("values") ? GSON.toJson(w.remove("values")) : nz(str(w, "requiredFieldsValue"), "{}"));
            if (nz(str(w, "worksheetCounter")).matches("\\d+")) nextWorksheetCounter = Math.max(nextWorksheetCounter, Integer.parseInt(str(w, "worksheetCounter")) + 1);
        }
        for (JsonElement e : arr(seed, "files")) { // {"objectId", "base64", FileEntry keys...}
            JsonObject f = e.getAsJsonObject();
            String obj = f.remove("objectId").getAsString();
            byte[] bytes = Base64.getDecoder().decode(f.remove("base64").getAsString());
            if (!f.has("size")) f.addProperty("size", bytes.length);
            files.computeIfAbsent(obj, k -> new ArrayList<>()).add(f);
            blobs.put(obj + "/" + str(f, "serverName"), bytes);
        }
    }

    /** Replaces every "@<days>T<HH:mm>" string by an ISO date (today + days, JVM default zone). */
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(resolveDates(m.getValue()));
        else if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i))); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = REL_DATE.matcher(e.getAsString());
            if (m.matches()) return new JsonPrimitive(ISO.format(LocalDate.now().plusDays(Long.parseLong(m.group(1)))
                .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(ZoneId.systemDefault())));
        }
        return e;
    }

    private JsonObject findService(String id) {
        if (services.containsKey(id)) return services.get(id);
        for (JsonObject s : services.values()) if (s.get("id").getAsString().equals(id)) return s;
        return null;
    }

    /** A service as the app reads it: the client expanded, and for a proxy copy the id "<number>:<employee>". */
    private JsonObject serviceView(JsonObject s, String proxyFor) {
        JsonObject o = s.deepCopy(), c = clients.get(str(s, "customerObjectID"));
        if (c != null) o.add("customerObjectID", c.deepCopy()); else o.remove("customerObjectID");
        if (proxyFor != null) o.addProperty("id", s.get("id").getAsLong() + ":" + proxyFor);
        return o;
    }

    private static void touch(JsonObject o, String by) {
        o.addProperty("version", (o.has("version") ? o.get("version").getAsLong() : 0) + 1);
        o.addProperty("lastModificationDate", now());
        o.addProperty("lastModificationBy", by);
    }

    private static boolean stale(Req r, JsonObject body, JsonObject stored) {
        return !r.flag("fo") && (!body.has("version") || body.get("version").getAsLong() != stored.get("version").getAsLong());
    }

    // ---- HTTP plumbing

    private static final class Reply {
        final int code; final String type; final byte[] data; final Map<String, String> headers = new LinkedHashMap<>();
        boolean noStore = true;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }
    private static Reply json(int code, JsonElement body) { return new Reply(code, "application/json; charset=utf-8", API.toJson(body).getBytes(UTF8)); }
    private static Reply ok(JsonElement body) { return json(200, body); }
    private static Reply err(int code, String msg) { return json(code, jo("error", msg)); }
    private static Reply html(String page) { return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF8)); }

    private static final class Req {
        String method, path, user; String[] seg; Map<String, String> q; byte[] body; Headers headers;
        String p(String k) { return q.get(k); }
        boolean flag(String k) { return "true".equalsIgnoreCase(q.get(k)); }
        JsonObject obj() {
            try { JsonElement e = JsonParser.parseString(new String(body, UTF8)); return e.isJsonObject() ? e.getAsJsonObject() : null; }
            catch (JsonParseException ex) { return null; }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            counts.merge(q.path, 1, Integer::sum);
            q.seg = q.path.split("/"); // "", "api", "v1", resource, ...
            q.q = parseQuery(ex.getRequestURI().getRawQuery());
            q.headers = ex.getRequestHeaders();
            q.body = readAll(ex.getRequestBody());
            q.user = sessions.get(nz(sessionId(q.headers)));
            synchronized (this) { r = route(q); }
        } catch (Exception e) {
            r = err(500, "stub server error: " + e);
        }
        if (r.noStore) ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(r.code, r.data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.data); }
    }

    private Reply route(Req r) {
        String m = r.method, path = r.path;
        if (path.equals("/login.html") && m.equals("POST")) return login(r);
        if (path.equals("/logout")) { sessions.remove(nz(sessionId(r.headers))); return ok(new JsonObject()); }
        if (path.equals("/upload") && m.equals("POST")) return upload(r);
        if (!path.startsWith("/api/")) return err(404, "no such page");
        if (r.user == null) return err(401, "not logged in");
        String[] s = r.seg;
        int n = s.length;
        String a = n > 4 ? s[4] : null, b = n > 5 ? s[5] : "";
        JsonObject user = users.get(r.user), me = employees.get(str(user, "employeeObjectID"));
        switch ((n > 3 ? s[3] : "") + ":" + m) {
            case "employees:GET":
                if ("current".equals(a)) return me == null ? err(404, "no employee for this user") : ok(me);
                if ("unassigned".equals(a)) return ok(employees.get(str(seed, "unassignedEmployeeID")));
                if ("assignable".equals(a)) return ok(assignable());
                break;
            case "users:GET": if ("current".equals(a) && b.equals("permissions")) return ok(user.get("permissions")); break;
            case "mobile:POST":
                if ("check".equals(a)) return check(r);
                if ("position".equals(a)) return storePositions(r);
                break;
            case "services:GET":
                if (a == null) return serviceList(r);
                JsonObject sv = findService(a);
                return sv == null ? err(404, "no such service") : ok(serviceView(sv, null));
            case "services:POST": if (a == null) return updateService(r, user); break;
            case "files:GET":
                if (a == null) return knownObject(r.p("objectId")) ? ok(files(r.p("objectId"))) : err(404, "no such object");
                if (a.equals("download") && b.equals("url")) return downloadURL(r);
                if (a.equals("content") && n == 7) return fileContent(b, s[6], r.flag("attachment"));
                if (a.equals("upload") && b.equals("url")) return uploadURL();
                break;
            case "files:POST": if ("upload".equals(a) && b.equals("confirm")) return confirmUpload(r, user); break;
            case "files:DELETE": if (n == 5) return deleteFile(a, nz(r.p("objectId"))); break;
            case "equipments:GET": return equipmentList(r);
            case "equipments:PUT": return updateEquipment(r, user);
            case "equipments_type:GET":
                if (!"withids".equals(a)) break;
                JsonArray types = new JsonArray();
                for (String id : b.split(",")) if (equipmentTypes.containsKey(id)) types.add(equipmentTypes.get(id));
                return ok(types);
            case "worksheet:GET":
                if (a == null) return worksheetList(r);
                if (a.equals("form") && n == 6) return worksheetForm(r, b);
                if (a.equals("signature") && n == 5) return html(signaturePage(nz(r.p("propertyName"))));
                if (n == 5) return worksheets.containsKey(a) ? ok(worksheets.get(a)) : err(404, "no such worksheet");
                break;
            case "worksheet:PUT": if (a == null) return updateWorksheet(r, user); break;
            case "worksheet:POST":
                if (a == null) return createWorksheet(r, user);
                if (b.equals("email") && n == 6) return sendEmail(r, a, user);
                break;
            case "worksheet:DELETE": if (n == 5) return worksheets.remove(a) == null ? err(404, "no such worksheet") : ok(new JsonObject()); break;
            case "reports:GET":
                if (a == null) return reportList(r);
                if (a.equals("pdf") && n == 6) return worksheetPdf(r, b);
                break;
            default:
        }
        return err(404, "no such call: " + m + " " + path);
    }

    // ---- session, users, version gate

    /** The app posts JSON {"username", "password"} (DataSource.logIn), not form fields. */
    private Reply login(Req r) {
        JsonObject b = r.obj();
        for (JsonObject u : users.values()) {
            if (b != null && str(u, "password") != null && str(u, "userName").equals(str(b, "username")) && str(u, "password").equals(str(b, "password"))) {
                String sid = hex(24);
                sessions.put(sid, str(u, "_id"));
                // No HttpOnly: with a CookieHandler set, the JDK hides HttpOnly Set-Cookie headers from Volley, and the app
                // copies this header into the WebView store; no Cache-Control either, or Volley drops the entry it reads it from.
                Reply rep = ok(jo("retStatus", "Success", "redirectTo", "/")).header("Set-Cookie", "connect.sid=" + sid + "; Path=/");
                rep.noStore = false;
                return rep;
            }
        }
        return json(401, jo("retStatus", "Failure", "redirectTo", "/login.html", "message", "unknown user name or wrong password"));
    }

    private JsonArray assignable() {
        JsonArray out = new JsonArray();
        for (JsonObject e : employees.values()) {
            if (!e.get("_id").getAsString().equals(str(seed, "unassignedEmployeeID")))
                out.add(jo("_id", str(e, "_id"), "name", nz(str(e, "name")), "isMobile", e.has("isMobile") && e.get("isMobile").getAsBoolean(),
                    "userName", nz(str(e, "userName")), "userObjectID", nz(str(e, "userObjectID"))));
        }
        return out;
    }

    /** authorized: 0 below minMobileVersion, 1 below currentMobileVersion, else 2. */
    private Reply check(Req r) {
        JsonObject b = r.obj();
        if (b == null) return err(400, "JSON body expected");
        String v = nz(str(b, "mobileVersion"));
        int auth = compareVersions(v, str(seed, "minMobileVersion")) < 0 ? 0 : compareVersions(v, str(seed, "currentMobileVersion")) < 0 ? 1 : 2;
        return ok(jo("accessTimeSpan", seed.get("accessTimeSpan").getAsInt(), "authorized", auth));
    }

    /** Dotted versions compared numerically ("1.10.0" > "1.8.1"); a part's non-digit tail is ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0, d; i < Math.max(x.length, y.length); i++)
            if ((d = Long.compare(num(i < x.length ? x[i] : ""), num(i < y.length ? y[i] : ""))) != 0) return d;
        return 0;
    }

    private static long num(String part) { String d = part.trim().replaceAll("\\D.*", ""); return d.isEmpty() ? 0 : Long.parseLong(d); }

    private Reply storePositions(Req r) {
        JsonObject b = r.obj();
        if (b == null || !b.has("locations") || !b.get("locations").isJsonArray()) return err(400, "{username, locations[]} expected");
        if (!employees.containsKey(nz(str(b, "username")))) return err(400, "unknown employee " + str(b, "username"));
        for (JsonElement e : b.getAsJsonArray("locations"))
            if (!e.isJsonObject() || !e.getAsJsonObject().has("latitude") || !e.getAsJsonObject().has("longitude")) return err(400, "bad location " + e);
        for (JsonElement e : b.getAsJsonArray("locations")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("username", str(b, "username"));
            positions.add(p);
        }
        return ok(jo("stored", b.getAsJsonArray("locations").size()));
    }

    // ---- services

    /** query=employee: the employee's services (and proxy copies if pc=true) whose start is on a day from..to in the
     *  zone given by timeshift (minutes west of UTC); filterPreferedEmployeeID keeps those preferring that employee.
     *  query=client: all the client's services in the range, no proxy copies. */
    private Reply serviceList(Req r) {
        String query = nz(r.p("query")), id = nz(r.p("id")), preferred = r.p("filterPreferedEmployeeID");
        LocalDate from, to;
        ZoneId zone = ZoneId.systemDefault();
        try {
            from = LocalDate.parse(nz(r.p("from")));
            to = LocalDate.parse(nz(r.p("to")));
            if (r.p("timeshift") != null) zone = ZoneOffset.ofTotalSeconds(-60 * Integer.parseInt(r.p("timeshift")));
        } catch (RuntimeException e) { return err(400, "bad from/to/timeshift"); }
        boolean byClient = query.equals("client"), proxies = r.flag("pc") && !r.flag("preventProxyServiceCreation");
        if (!byClient && !query.equals("employee")) return err(400, "query must be employee or client");
        if (!(byClient ? clients : employees).containsKey(id)) return err(404, "no such " + query);
        List<JsonObject> list = new ArrayList<>(services.values());
        list.sort(Comparator.comparing(x -> OffsetDateTime.parse(x.get("start_date").getAsString()).toInstant()));
        JsonArray out = new JsonArray();
        for (JsonObject s : list) {
            LocalDate day = OffsetDateTime.parse(s.get("start_date").getAsString()).atZoneSameInstant(zone).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) continue;
            if (byClient) { if (id.equals(str(s, "customerObjectID"))) out.add(serviceView(s, null)); continue; }
            if (preferred != null && !preferred.equals(str(s, "preferredEmployeeObjectID"))) continue;
            if (id.equals(str(s, "employeeObjectID"))) out.add(serviceView(s, null));
            else if (proxies && arr(s, "proxyEmployeeIDs").contains(new JsonPrimitive(id))) out.add(serviceView(s, id));
        }
        return ok(out);
    }

    /** Status change, (un)assignment or edit, found by the numeric "id"; 409 on a stale version unless fo=true. */
    private Reply updateService(Req r, JsonObject user) {
        JsonObject b = r.obj();
        if (b == null || !b.has("id") || b.get("id").isJsonNull()) return err(400, "service JSON with \"id\" expected");
        if (!nz(str(b, "!nativeeditor_status"), "updated").equals("updated")) return err(400, "only \"updated\" is supported");
        JsonObject s = findService(b.get("id").getAsString().split(":")[0]);
        if (s == null) return err(404, "service deleted or unknown");
        if (stale(r, b, s)) return conflict(s);
        for (String k : SERVICE_EDITABLE) {
            JsonElement v = b.get(k);
            if (v == null || v.isJsonNull()) continue;
            if (k.equals("status") && (v.getAsInt() < 1 || v.getAsInt() > 6)) return err(400, "status must be 1..6");
            if (k.equals("employeeObjectID") && !employees.containsKey(v.getAsString())) return err(400, "unknown employee " + v);
            try { if (k.endsWith("_date") || k.equals("real_transit_start")) OffsetDateTime.parse(v.getAsString()); }
            catch (RuntimeException e) { return err(400, k + " is not an ISO date with offset"); }
        }
        for (String k : SERVICE_EDITABLE) if (b.has(k) && !b.get(k).isJsonNull()) s.add(k, b.get(k).deepCopy());
        touch(s, str(user, "userName"));
        return ok(serviceView(s, null));
    }

    private static Reply conflict(JsonObject o) { return json(409, jo("error", "version conflict", "version", o.get("version"))); }

    // ---- files

    private boolean knownObject(String id) { return services.containsKey(id) || clients.containsKey(id) || equipments.containsKey(id); }

    private Reply downloadURL(Req r) {
        String obj = nz(r.p("objectId")), name = nz(r.p("file"));
        if (!blobs.containsKey(obj + "/" + name)) return err(404, "no such file");
        return ok(jo("url", baseURL() + "/api/v1/files/content/" + obj + "/" + name + (r.flag("forceAttachment") ? "?attachment=true" : "")));
    }

    private Reply fileContent(String obj, String serverName, boolean attachment) {
        byte[] bytes = blobs.get(obj + "/" + serverName);
        if (bytes == null) return err(404, "no such file");
        String name = serverName;
        for (JsonObject f : files.getOrDefault(obj, Collections.emptyList())) if (serverName.equals(str(f, "serverName"))) name = str(f, "name");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("pdf") ? "application/pdf" : ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, type, bytes).header("Content-Disposition", (attachment ? "attachment" : "inline") + "; filename=\"" + name.replace("\"", "") + "\"");
    }

    /** An S3-style POST policy whose URL points back here (/upload); the key and signature must come back with the file. */
    private Reply uploadURL() {
        String guid = hex(24), key = "uploads/" + guid, date = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(ZonedDateTime.now(ZoneOffset.UTC));
        String policy = Base64.getEncoder().encodeToString(API.toJson(jo("expiration", ISO.format(ZonedDateTime.now().plusHours(1)), "key", key)).getBytes(UTF8));
        JsonObject params = jo("key", key, "acl", "private", "success_action_status", "201", "policy", policy,
            "x-amz-algorithm", "AWS4-HMAC-SHA256", "x-amz-credential", "STUB/" + date.substring(0, 8) + "/local/s3/aws4_request",
            "x-amz-date", date, "x-amz-signature", hex(32));
        pendingUploads.put(guid, params);
        return ok(jo("url", baseURL() + "/upload", "params", params.deepCopy(), "fileGUID", guid));
    }

    /** The multipart POST to the upload URL (no session, like S3): keeps the "file" part under the "key" part. */
    private Reply upload(Req r) {
        Map<String, String> text = new HashMap<>();
        Map<String, byte[]> parts = multipart(r.body, nz(r.headers.getFirst("Content-Type")));
        if (parts == null || !parts.containsKey("key") || !parts.containsKey("file")) return err(400, "multipart form with key and file expected");
        for (Map.Entry<String, byte[]> e : parts.entrySet()) text.put(e.getKey(), new String(e.getValue(), UTF8));
        JsonObject params = null;
        for (JsonObject p : pendingUploads.values()) if (text.get("key").equals(str(p, "key"))) params = p;
        if (params == null) return err(403, "unknown key");
        // Only checks that x-amz-signature equals the random hex uploadURL handed out; S3 instead
        // recomputes an HMAC-SHA256 signature over the policy and rejects an expired policy, while
        // this stub never reads the expiration inside the policy.
        if (!str(params, "x-amz-signature").equals(text.get("x-amz-signature"))) return err(403, "signature does not match");
        uploaded.put(text.get("key"), parts.get("file"));
        // S3 answers a POST upload with 204 and an empty body when success_action_status is
        // absent, with an empty body for 200 and with an XML document for 201; this stub answers
        // 201 unless the part says "200", each time with a JSON body of key and size.
        return json("200".equals(text.get("success_action_status")) ? 200 : 201, jo("key", text.get("key"), "size", parts.get("file").length));
    }

    /** Attaches the uploaded bytes of fileGUID to objectId; unique=true renames "a.jpg" to "a (1).jpg" if taken. */
    private Reply confirmUpload(Req r, JsonObject user) {
        if (refuseUploadConfirm) return err(500, "upload confirmation refused");
        String obj = nz(r.p("objectId")), guid = nz(r.p("fileGUID"));
        if (!knownObject(obj)) return err(404, "no such object");
        JsonObject params = pendingUploads.get(guid), b = r.obj();
        if (params == null) return err(404, "unknown fileGUID");
        byte[] bytes = uploaded.get(str(params, "key"));
        if (bytes == null) return err(400, "nothing was uploaded for this fileGUID");
        String name = b == null ? "" : nz(str(b, "name")), base = name;
        if (name.isEmpty()) return err(400, "name expected");
        List<JsonObject> list = files.computeIfAbsent(obj, k -> new ArrayList<>());
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; r.flag("unique") && nameTaken(list, name); i++) name = base.substring(0, dot) + " (" + i + ")" + base.substring(dot);
        JsonObject f = jo("name", name, "serverName", guid, "documentType", documentType(name),
            "size", b.has("fileSize") ? b.get("fileSize").getAsLong() : bytes.length, "generatedSource", "upload",
            "lastModificationBy", str(user, "userName"), "uploadBy", str(user, "userName"), "uploadByObjectID", str(user, "_id"),
            "uploadTime", now());
        list.add(f);
        blobs.put(obj + "/" + guid, bytes);
        uploaded.remove(str(params, "key"));
        pendingUploads.remove(guid);
        return ok(f);
    }

    private static boolean nameTaken(List<JsonObject> list, String name) {
        for (JsonObject f : list) if (name.equalsIgnoreCase(str(f, "name"))) return true;
        return false;
    }

    private static String documentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return ext.matches("jpe?g|png|gif|bmp|webp|heic") ? "image" : ext.equals("pdf") ? "pdf" : ext.matches("xlsx?|csv") ? "excel"
            : ext.matches("docx?") ? "word" : ext.matches("pptx?") ? "powerpoint" : "general";
    }

    private Reply deleteFile(String serverName, String obj) {
        for (Iterator<JsonObject> it = files.getOrDefault(obj, new ArrayList<>()).iterator(); it.hasNext(); ) {
            if (serverName.equals(str(it.next(), "serverName"))) { it.remove(); blobs.remove(obj + "/" + serverName); return ok(new JsonObject()); }
        }
        return err(404, "no such file");
    }

    // ---- equipment

    private Reply equipmentList(Req r) {
        String client = nz(r.p("id"));
        if (!clients.containsKey(client)) return err(404, "no such client");
        JsonArray out = new JsonArray();
        for (JsonObject e : equipments.values())
            if (client.equals(str(e, "customerObjectID")) && (r.flag("incdeleted") || !(e.has("deleted") && e.get("deleted").getAsBoolean()))) out.add(e);
        return ok(out);
    }

    /** Stores the sent customFieldsListValue values (matched by controlName, case-insensitive); 409 on a stale version. */
    private Reply updateEquipment(Req r, JsonObject user) {
        JsonObject b = r.obj();
        if (b == null || str(b, "_id") == null) return err(400, "equipment JSON with _id expected");
        JsonObject e = equipments.get(str(b, "_id"));
        if (e == null) return err(404, "equipment deleted or unknown");
        if (stale(r, b, e)) return conflict(e);
        JsonArray values = arr(e, "customFieldsListValue");
        for (JsonElement el : arr(b, "customFieldsListValue")) {
            JsonObject v = el.getAsJsonObject(), old = null;
            if (str(v, "controlName") == null) return err(400, "controlName expected");
            for (JsonElement o : values) if (str(v, "controlName").equalsIgnoreCase(str(o.getAsJsonObject(), "controlName"))) old = o.getAsJsonObject();
            if (old == null) values.add(old = jo("controlName", str(v, "controlName")));
            old.add("controlValue", v.has("controlValue") ? v.get("controlValue").deepCopy() : JsonNull.INSTANCE);
            if (str(v, "type") != null) old.addProperty("type", str(v, "type"));
        }
        e.add("customFieldsListValue", values);
        touch(e, str(user, "userName"));
        return ok(e);
    }

    // ---- worksheets and reports

    private Reply worksheetList(Req r) {
        String sid = nz(r.p("id"));
        if (!"service".equals(r.p("query"))) return err(400, "query=service expected");
        if (!services.containsKey(sid)) return err(404, "no such service");
        JsonArray out = new JsonArray();
        for (JsonObject w : worksheets.values()) if (sid.equals(str(w, "serviceObjectID"))) out.add(w);
        return ok(out);
    }

    /** Stores requiredFieldsValue (the form's getDocumentProperties() string); 409 on a stale version unless fo=true. */
    private Reply updateWorksheet(Req r, JsonObject user) {
        JsonObject b = r.obj();
        if (b == null || str(b, "_id") == null) return err(400, "worksheet JSON with _id expected");
        JsonObject w = worksheets.get(str(b, "_id"));
        if (w == null) return err(404, "worksheet deleted or unknown");
        if (stale(r, b, w)) return conflict(w);
        if (b.has("requiredFieldsValue")) {
            JsonElement v = b.get("requiredFieldsValue");
            String text = v.isJsonPrimitive() ? v.getAsString() : API.toJson(v);
            try { JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException ex) { return err(400, "requiredFieldsValue must be a JSON object (as a string)"); }
            w.addProperty("requiredFieldsValue", text);
        }
        touch(w, str(user, "userName"));
        return ok(w);
    }

    /** A new worksheet with the client-generated _id: counter, dates, version 1, no values yet. */
    private Reply createWorksheet(Req r, JsonObject user) {
        JsonObject b = r.obj();
        if (b == null || !nz(str(b, "_id")).matches("[A-Za-z0-9_-]+")) return err(400, "worksheet JSON with an _id expected");
        if (worksheets.containsKey(str(b, "_id"))) return err(409, "worksheet exists already");
        JsonObject report = reports.get(nz(str(b, "reportObjectID"))), service = services.get(nz(str(b, "serviceObjectID")));
        if (report == null || service == null) return err(400, "unknown reportObjectID or serviceObjectID");
        JsonObject w = jo("_id", str(b, "_id"), "name", nz(str(b, "name"), str(report, "title")), "version", 1,
            "reportObjectID", str(report, "_id"), "clientObjectID", nz(str(b, "clientObjectID"), str(service, "customerObjectID")),
            "serviceObjectID", str(service, "_id"), "worksheetCounter", String.valueOf(nextWorksheetCounter++), "creationDate", now(),
            "lastModificationBy", str(user, "userName"), "lastModificationDate", now(), "requiredFieldsValue", "{}");
        worksheets.put(str(b, "_id"), w);
        return ok(w);
    }

    private Reply sendEmail(Req r, String wsId, JsonObject user) {
        JsonObject b = r.obj();
        if (!worksheets.containsKey(wsId)) return err(404, "no such worksheet");
        if (b == null || !nz(str(b, "to")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(400, "a valid \"to\" address is expected");
        emails.add(jo("worksheet", wsId, "to", str(b, "to"), "by", str(user, "userName"), "when", now()));
        return ok(new JsonObject());
    }

    private Reply reportList(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject rep : reports.values())
            if (nz(r.p("mediaType"), str(rep, "mediaType")).equals(str(rep, "mediaType")) && nz(r.p("reportType"), str(rep, "reportType")).equals(str(rep, "reportType")))
                out.add(jo("_id", str(rep, "_id"), "title", str(rep, "title")));
        return ok(out);
    }

    /** The form of a worksheet: one element per field of its report template (id = field name), filled from
     *  requiredFieldsValue, with the JavaScript functions WorksheetActivity calls. */
    private Reply worksheetForm(Req r, String wsId) {
        JsonObject w = worksheets.get(wsId), rep = w == null ? null : reports.get(str(w, "reportObjectID"));
        if (rep == null) return err(404, "no such worksheet");
        JsonObject client = clients.get(str(w, "clientObjectID"));
        StringBuilder f = new StringBuilder();
        for (JsonElement el : arr(rep, "fields")) {
            JsonObject fd = el.getAsJsonObject();
            String n = esc(str(fd, "name")), kind = nz(str(fd, "type")), req = String.valueOf(fd.has("required") && fd.get("required").getAsBoolean());
            String attrs = " id=\"" + n + "\" data-kind=\"" + esc(kind) + "\" data-required=\"" + req + "\"";
            f.append("<div class=\"f\"><label for=\"").append(n).append("\">").append(esc(str(fd, "label"))).append(req.equals("true") ? " *" : "").append("</label>")
                .append(kind.equals("signature") ? "<img class=\"sig\" alt=\"signature\"" + attrs + " onclick=\"editSignature(this.id)\">"
                    : "<input type=\"" + (kind.matches("checkbox|number") ? kind : "text") + "\"" + attrs + ">").append("</div>\n");
        }
        String title = esc(str(rep, "title")) + " #" + esc(str(w, "worksheetCounter"));
        return html("<!DOCTYPE html>\n<html lang=\"" + esc(r.p("lang")) + "\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>" + title + "</title>\n<style>label{display:block}input{width:95%}input[type=checkbox]{width:auto}"
            + ".sig{width:300px;height:120px;border:1px solid #888}.missing{outline:2px solid red}#share{display:none}</style></head>\n<body><form id=\"wsForm\" onsubmit=\"return false\"><h1>" + title + "</h1><p>"
            + esc(str(w, "name")) + " &mdash; " + esc(client == null ? "" : str(client.getAsJsonObject("profile"), "company")) + "</p>\n" + f
            + "</form>\n<div id=\"share\"><label for=\"shareEmail\">E-mail</label><input type=\"text\" id=\"shareEmail\"></div>\n<script>\n"
            + "var RO = " + !"false".equals(r.p("ro")) + ", WSID = " + GSON.toJson(wsId) + ", VALUES = " + GSON.toJson(values(w)) + ", emailState = 0;\n"
            + "function $(id) { return document.getElementById(id); }\n"
            + "function fields() { return document.querySelectorAll('[data-kind]'); }\n"
            + "function valueOf(el) { var k = el.getAttribute('data-kind'); return k === 'checkbox' ? el.checked : k === 'signature' ? (el.getAttribute('src') || '') : el.value; }\n"
            + "(function () { var fs = fields(); for (var i = 0; i < fs.length; i++) { var el = fs[i], v = VALUES[el.id], k = el.getAttribute('data-kind');\n"
            + "  if (k === 'checkbox') el.checked = v === true || v === 'true' || v === 1 || v === '1';\n"
            + "  else if (k === 'signature') { if (v) el.setAttribute('src', v); } else if (v !== undefined && v !== null) el.value = v;\n"
            + "  if (RO && k !== 'signature') el.disabled = true; } })();\n"
            + "function getDocumentProperties() { var o = {}, fs = fields(); for (var i = 0; i < fs.length; i++) o[fs[i].id] = valueOf(fs[i]); return JSON.stringify(o); }\n"
            + "function validate() { var ok = true, fs = fields(); for (var i = 0; i < fs.length; i++) { var el = fs[i], v = valueOf(el);\n"
            + "  if (el.getAttribute('data-required') === 'true' && (v === '' || v === false)) { ok = false; el.classList.add('missing'); } else el.classList.remove('missing'); }\n"
            + "  return ok; }\n"
            + "function showShareWSView(email) { $('share').style.display = 'block'; $('shareEmail').value = email || ''; return true; }\n"
            + "function validateShareForm() { return validate() && /^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$/.test($('shareEmail').value); }\n"
            + "function sendEmail() { emailState = 1; var x = new XMLHttpRequest(); x.open('POST', '/api/v1/worksheet/' + encodeURIComponent(WSID) + '/email');\n"
            + "  x.setRequestHeader('Content-Type', 'application/json'); x.onload = function () { emailState = x.status === 200 ? 2 : 3; };\n"
            + "  x.onerror = function () { emailState = 3; }; x.send(JSON.stringify({ to: $('shareEmail').value })); return true; }\n"
            + "function emailSent() { return emailState === 2; }\n"
            + "function closeAndDismiss() { $('share').style.display = 'none'; emailState = 0; return true; }\n"
            + "function resizeWorksheetForm() { $('wsForm').style.width = Math.max(200, window.innerWidth - 16) + 'px'; return true; }\n"
            + "function editSignature(id) { if (!RO && window.mobileInterface) window.mobileInterface.editSignatureClicked(\n"
            + "  '/api/v1/worksheet/signature?propertyName=' + encodeURIComponent(id) + '&wsid=' + encodeURIComponent(WSID)); }\n"
            + "</script></body></html>\n");
    }

    private static String signaturePage(String propertyName) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Signature "
            + esc(propertyName) + "</title><style>body{margin:0}canvas{border:1px solid #888;touch-action:none}</style></head>\n"
            + "<body><canvas id=\"pad\" width=\"600\" height=\"250\"></canvas><br><button onclick=\"signaturePad.clear()\">Clear</button>\n<script>\n"
            + "var signaturePad = (function (c) { var ctx = c.getContext('2d'), down = false, empty = true;\n"
            + "  function white() { ctx.fillStyle = '#fff'; ctx.fillRect(0, 0, c.width, c.height); }\n"
            + "  function at(e) { var r = c.getBoundingClientRect(); return [(e.clientX - r.left) * c.width / r.width, (e.clientY - r.top) * c.height / r.height]; }\n"
            + "  c.addEventListener('pointerdown', function (e) { down = true; var p = at(e); ctx.beginPath(); ctx.moveTo(p[0], p[1]); });\n"
            + "  c.addEventListener('pointermove', function (e) { if (!down) return; var p = at(e); ctx.lineWidth = 2; ctx.lineTo(p[0], p[1]); ctx.stroke(); empty = false; });\n"
            + "  window.addEventListener('pointerup', function () { down = false; }); white();\n"
            + "  return { toDataURL: function (type, quality) { return c.toDataURL(type || 'image/png', quality); },\n"
            + "    clear: function () { white(); empty = true; }, isEmpty: function () { return empty; } };\n"
            + "})(document.getElementById('pad'));\n</script></body></html>\n";
    }

    private static JsonObject values(JsonObject w) { return JsonParser.parseString(str(w, "requiredFieldsValue")).getAsJsonObject(); }

    /** The PDF of a worksheet, written from its report template, client, service and stored values. */
    private Reply worksheetPdf(Req r, String reportId) {
        JsonObject w = worksheets.get(nz(r.p("worksheet"))), rep = reports.get(reportId);
        if (w == null || rep == null || !reportId.equals(str(w, "reportObjectID"))) return err(404, "no such worksheet for this report");
        JsonObject client = clients.get(str(w, "clientObjectID")), service = services.get(nz(str(w, "serviceObjectID"))), vals = values(w);
        List<String> lines = new ArrayList<>(Arrays.asList(str(rep, "title") + " - " + str(w, "name"),
            "Worksheet #" + str(w, "worksheetCounter") + "   version " + w.get("version").getAsLong(),
            "Client: " + (client == null ? "" : str(client.getAsJsonObject("profile"), "company")),
            "Service: " + (service == null ? "" : service.get("id").getAsLong() + " " + nz(str(service, "action"))),
            "Date: " + nz(r.p("date")) + " " + nz(r.p("tzname")), ""));
        for (JsonElement el : arr(rep, "fields")) {
            JsonObject fd = el.getAsJsonObject();
            JsonElement v = vals.get(str(fd, "name"));
            String text = v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString(), kind = nz(str(fd, "type"));
            if (kind.equals("signature")) text = text.startsWith("data:image") ? "[signed]" : "[not signed]";
            if (kind.equals("checkbox")) text = text.matches("true|1") ? "yes" : "no";
            lines.add(str(fd, "label") + ": " + text);
        }
        return new Reply(200, "application/pdf", pdf(lines)).header("Content-Disposition", "inline; filename=\"" + str(rep, "title").replaceAll("\\W+", "_") + ".pdf\"");
    }

    /** A one-page PDF 1.4 document with the lines in Helvetica (Latin-1; other characters become '?'). */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (String l : lines.subList(0, Math.min(lines.size(), 46))) {
            c.append('(');
            for (char ch : l.substring(0, Math.min(l.length(), 90)).toCharArray()) c.append(ch == '\\' || ch == '(' || ch == ')' ? "\\" + ch : ch < 32 || ch > 255 ? "?" : "" + ch);
            c.append(") Tj T*\n");
        }
        c.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {  // one char per byte: all text is Latin-1
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(LATIN1);
    }

    // ---- small helpers

    /** Parts of a multipart/form-data body by name (null if malformed). */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !bm.find()) return null;
        byte[] first = ("--" + bm.group(1)).getBytes(LATIN1), next = ("\r\n--" + bm.group(1)).getBytes(LATIN1), blank = "\r\n\r\n".getBytes(LATIN1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) return null;
        for (pos += first.length; pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-'); ) {
            int he = indexOf(body, blank, pos), end = he < 0 ? -1 : indexOf(body, next, he + 4);
            if (end < 0) return null;
            Matcher nm = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(new String(body, pos, he - pos, UTF8));
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(body, he + 4, end));
            pos = end + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = from; i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : nz(raw).split("&")) {
            int i = kv.indexOf('=');
            try { if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8")); }
            catch (UnsupportedEncodingException | IllegalArgumentException ignored) { }
        }
        return m;
    }

    private static String sessionId(Headers h) {
        for (String line : h.getOrDefault("Cookie", Collections.emptyList()))
            for (String c : line.split(";")) if (c.trim().startsWith("connect.sid=")) return c.trim().substring(12);
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A JSON object from key, value, key, value... (values: String, Number, Boolean or JsonElement). */
    private static JsonObject jo(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : kv[i + 1] == null ? JsonNull.INSTANCE
                : kv[i + 1] instanceof Number ? new JsonPrimitive((Number) kv[i + 1]) : kv[i + 1] instanceof Boolean
                ? new JsonPrimitive((Boolean) kv[i + 1]) : new JsonPrimitive(kv[i + 1].toString()));
        return o;
    }

    private static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }
    private static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    private static String str(JsonObject o, String k) { return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? null : o.get(k).getAsString(); }
    private static String nz(String s) { return nz(s, ""); }
    private static String nz(String s, String dflt) { return s == null ? dflt : s; }
    private static String now() { return ISO.format(ZonedDateTime.now()); }
    private static String hex(int n) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(Integer.toHexString(RND.nextInt(16))); return b.toString(); }
    private static String esc(String s) { return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
