/*
 * Stand-in for the app's server (backend.example) and its announces feed, which can't be had here:
 * a plain Java HTTP server on a loopback port that answers every path the app calls, keeping users,
 * pranks, credit, tokens and phone checks in memory. Its status flags, prank catalogue, examples and
 * languages come from the data files in stubs/server/resources/stubserver, whose audio and image
 * addresses point back at it. The phone-check paths play a call-verification service: each issued
 * code is written to the log. purchase.lua, as a billing stand-in, always refuses.
 *
 * It also serves the recordings of in-app calls (/f/stage/...), as the media store does.
 * Run it alone with the README's command; tests start it in-process on a free port.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class StubServer {
    private static final Logger LOG = Logger.getLogger("StubServer");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The flags of get_status.lua, from status.json; tests may change them. */
    public final JSONObject status;
    /** How long after its creation a recorded prank's recording is ready, in milliseconds. */
    public volatile long recordingDelayMs = 1500;

    private final HttpServer http;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> phoneCodes = new ConcurrentHashMap<>();

    public StubServer(int port) throws Exception {
        status = new JSONObject(resource("status.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The user that has this device id among its ids, or null. */
    public JSONObject findUser(String did) {
        if (did == null) {
            return null;
        }
        for (JSONObject user : users.values()) {
            JSONArray ids = user.optJSONArray("id");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (did.equals(ids.optJSONObject(i).optString("did"))) {
                    return user;
                }
            }
        }
        return null;
    }

    /** The user's pranks, newest first. */
    public List<JSONObject> tasksOf(JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (tasks) {
            for (JSONObject task : tasks.values()) {
                if (user != null && user.optString("_id").equals(task.optString("owner"))) {
                    list.add(0, task);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                serveGet(exchange, path, query);
                return;
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            Object answer = answer(path, query, body);
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString());
            }
        } catch (Exception e) {
            LOG.warning(path + ": " + e);
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object answer(String path, String query, JSONObject in) throws Exception {
        switch (path) {
            case "/usr":
                JSONObject found = findUser(in.optJSONObject("id") == null ? null : in.optJSONObject("id").optString("did"));
                return found == null ? null : new JSONObject().put("usr", publicUser(found));
            case "/usr/set-tags":
                return setTags(in);
            case "/usr/add-device":
                return addDevice(in);
            case "/lua/bromapp/user/create.lua":
                return create(in);
            case "/lua/bromapp/get_status.lua":
                return getStatus(in);
            case "/lua/bromapp/get_country_config.lua":
                return ok(status.optJSONArray("countries").toString().contains("\"" + in.optString("cou").toLowerCase(Locale.ROOT) + "\"") ? "OK" : "KO");
            case "/lua/bromapp/user/reactivate_user":
                return byDid(in.optString("did"), user -> user.put("banned", false));
            case "/lua/bromapp/user/delete_user":
                JSONObject deleted = findUser(in.optString("did"));
                return ok(deleted != null && users.remove(deleted.optString("_id")) != null ? "OK" : "KO");
            case "/lua/bromapp/user/add_adr_token":
                JSONObject owner = findUser(in.optString("uid"));
                if (owner == null) {
                    return ok("ko");
                }
                owner.put("token", in.optString("token"));
                return ok("ok");
            case "/lua/bromapp/user/getCredit.lua":
                JSONObject creditUser = findUser(in.optString("did"));
                return creditUser == null ? ok("ko") : ok("ok").put("credit", creditUser.optInt("credit"));
            case "/lua/bromapp/user/get_dialplan.lua":
                return catalogue("dialplans.json", in.optString("chc", status.optString("default_language")));
            case "/lua/bromapp/user/get_top_ten.lua":
                return catalogue("top_ten.json", in.optString("chc", status.optString("default_language")));
            case "/lua/bromapp/user/get_dialplan_list":
                return new JSONArray(resource("languages.json"));
            case "/lua/bromapp/user/create_task.lua":
                return createTask(in, false);
            case "/lua/bromapp/user/create_sip_task_join.lua":
                return createTask(in, true);
            case "/lua/bromapp/user/get_mis_bromas.lua":
                return misBromas(in);
            case "/lua/bromapp/user/modify_task.lua":
                return modifyTask(in);
            case "/lua/bromapp/user/generate_task.lua":
                JSONObject generated = tasks.get(in.optString("oid"));
                if (generated == null) {
                    return ok("KO");
                }
                generated.put("gnt", true).put("url", baseUrl() + "/media/recording/" + generated.optString("_id") + ".wav");
                return ok("OK");
            case "/lua/bromapp/user/mcall_register.lua":
                return phoneRegister(in, true);
            case "/lua/bromapp/user/call_register.lua":
                return phoneRegister(in, false);
            case "/lua/bromapp/user/mcall_check_code.lua":
            case "/lua/bromapp/user/call_check_code.lua":
                String issued = phoneCodes.get(in.optString("did") + "|" + in.optString("msisdn"));
                return ok(issued != null && issued.equals(in.optString("code")) ? "OK" : "KO");
            case "/lua/bromapp/user/check_code_firebase.lua":
                return ok("OK");
            case "/lua/bromapp/user/getMembershipInfo":
                return membership(in);
            case "/lua/bromapp/user/registerFacebookAndroid.lua":
                return linkAccount(in);
            case "/lua/bromapp/user/purchase.lua":
                return ok("KO").put("content", "Purchases are not taken here");
            default:
                return null;
        }
    }

    private static JSONObject ok(String res) throws Exception {
        return new JSONObject().put("res", res);
    }

    private interface UserChange {
        void apply(JSONObject user) throws Exception;
    }

    private JSONObject byDid(String did, UserChange change) throws Exception {
        JSONObject user = findUser(did);
        if (user == null) {
            return ok("KO");
        }
        change.apply(user);
        return ok("OK");
    }

    private JSONObject create(JSONObject in) throws Exception {
        if (findUser(in.optString("did")) == null) {
            JSONObject user = new JSONObject()
                    .put("_id", UUID.randomUUID().toString())
                    .put("id", new JSONArray().put(new JSONObject().put("dtype", in.optString("dtype", "adr")).put("did", in.optString("did"))))
                    .put("tags", in.optJSONObject("tags") == null ? new JSONObject() : in.optJSONObject("tags"))
                    .put("creat_t", System.currentTimeMillis() / 1000)
                    .put("credit", status.optInt("initial_credit"))
                    .put("srl", Integer.toString(100000 + RANDOM.nextInt(900000)))
                    .put("recommender", in.optString("recommender"));
            users.put(user.getString("_id"), user);
        }
        return ok("OK").put("content", new JSONObject());
    }

    /** The user as /usr?i=1 gives it: tags as an array of {k, v}. */
    private JSONObject publicUser(JSONObject user) throws Exception {
        JSONArray tags = new JSONArray();
        JSONObject flat = user.getJSONObject("tags");
        for (Iterator<String> keys = flat.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(new JSONObject().put("k", key).put("v", flat.get(key)));
        }
        return new JSONObject().put("_id", user.get("_id")).put("id", user.get("id")).put("tags", tags)
                .put("creat_t", user.get("creat_t")).put("extra", new JSONObject().put("credit", user.optInt("credit")));
    }

    private JSONObject setTags(JSONObject in) throws Exception {
        JSONObject user = in.has("uid") ? users.get(in.optString("uid"))
                : findUser(in.optJSONObject("id") == null ? null : in.optJSONObject("id").optString("did"));
        if (user == null || in.optJSONObject("tags") == null) {
            return ok("ko");
        }
        JSONObject tags = in.getJSONObject("tags");
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.getJSONObject("tags").put(key, tags.get(key));
        }
        return ok("ok");
    }

    private JSONObject addDevice(JSONObject in) throws Exception {
        JSONObject user = findUser(in.optString("did"));
        JSONObject id = in.optJSONObject("id");
        if (user == null || id == null) {
            return ok("ko");
        }
        if (findUser(id.optString("did")) == null) {
            user.getJSONArray("id").put(new JSONObject().put("dtype", id.optString("dtype")).put("did", id.optString("did")));
        }
        return ok("ok");
    }

    private JSONObject getStatus(JSONObject in) throws Exception {
        JSONObject answer = new JSONObject(status.toString());
        answer.remove("countries");
        JSONObject user = findUser(in.optString("uid"));
        answer.put("banned", user != null && user.optBoolean("banned"));
        answer.put("share_url", baseUrl() + "/share?id=");
        return answer;
    }

    private JSONArray catalogue(String file, String language) throws Exception {
        JSONArray all = new JSONArray(resource(file).replace("{base}", baseUrl()));
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (language.isEmpty() || language.equals(item.optString("lang"))) {
                chosen.put(item);
            }
        }
        return chosen;
    }

    private JSONObject createTask(JSONObject in, boolean join) throws Exception {
        JSONObject user = findUser(in.optString("uid"));
        if (user == null) {
            return ok("KO").put("content", "Usuario desconocido");
        }
        synchronized (user) {
            if (user.optInt("credit") <= 0) {
                return ok("KO").put("content", "No tienes créditos suficientes");
            }
            user.put("credit", user.optInt("credit") - 1);
        }
        long now = System.currentTimeMillis();
        String id = in.optString("_id", UUID.randomUUID().toString());
        JSONObject task = new JSONObject()
                .put("_id", id).put("owner", user.getString("_id"))
                .put("dst", in.optString("dst")).put("dial", in.optString("dial")).put("titulo", in.optString("titulo"))
                .put("rec", in.optBoolean("rec")).put("landline", in.optBoolean("landline")).put("IA_name", in.optString("IA_name"))
                .put("create_t", now / 1000).put("ready_at", now + recordingDelayMs)
                .put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date(now)))
                .put("url", "").put("returned", false).put("gnt", false).put("queued", true).put("rmv", false)
                .put("amd", false).put("visible", true).put("pic", baseUrl() + "/media/joke.png");
        tasks.put(id, task);
        if (!join) {
            return ok("OK");
        }
        String taskId = Integer.toString(100000 + RANDOM.nextInt(900000));
        task.put("task_id", taskId);
        return ok("OK").put("content", new JSONObject().put("task_id", taskId).put("phone", "sip.voice-gateway.example").put("prefix", 698));
    }

    private JSONArray misBromas(JSONObject in) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject task : tasksOf(findUser(in.optString("uid")))) {
            if (!task.optBoolean("visible")) {
                continue;
            }
            if (task.optBoolean("queued") && System.currentTimeMillis() >= task.optLong("ready_at")) {
                task.put("queued", false);
                if (task.optBoolean("rec") && !task.optBoolean("rmv")) {
                    task.put("url", baseUrl() + "/media/recording/" + task.optString("_id") + ".wav");
                }
            }
            list.put(task);
        }
        return list;
    }

    private JSONObject modifyTask(JSONObject in) throws Exception {
        JSONObject task = tasks.get(in.optString("oid"));
        if (task == null) {
            return ok("KO");
        }
        if (in.optBoolean("onlydelete")) {
            task.put("url", "").put("rmv", true);
        } else if (in.has("visible")) {
            task.put("visible", in.optBoolean("visible"));
        }
        return ok("OK");
    }

    /** Missed call: the code is the last three digits of the calling number. Call: answering is the check. */
    private JSONObject phoneRegister(JSONObject in, boolean missedCall) throws Exception {
        String msisdn = in.optString("msisdn");
        if (!msisdn.matches("\\+?\\d{6,15}")) {
            return ok("KO").put("error", "wrong_msisdn");
        }
        String code = missedCall ? String.format(Locale.ROOT, "%03d", RANDOM.nextInt(1000)) : "";
        phoneCodes.put(in.optString("did") + "|" + msisdn, code);
        String caller = "+34911234" + (missedCall ? code : "567");
        LOG.info((missedCall ? "Missed call" : "Call") + " to " + msisdn + " from " + caller);
        return missedCall ? ok("OK").put("mask", "+34911234XXX") : ok("OK").put("cli", caller);
    }

    private JSONObject membership(JSONObject in) throws Exception {
        JSONObject user = findUser(in.optString("did"));
        if (user == null) {
            return ok("ko");
        }
        return ok("ok").put("srl", user.optString("srl")).put("msrl", user.optString("recommender"))
                .put("deeplink", baseUrl() + "/invite/" + user.optString("srl"));
    }

    private JSONObject linkAccount(JSONObject in) throws Exception {
        JSONObject user = findUser(in.optString("did"));
        if (user == null) {
            return ok("KO").put("content", "Usuario desconocido");
        }
        JSONObject other = findUser(in.optString("fbid"));
        if (other != null && other != user) {
            return ok("KO").put("content", "Esta cuenta ya está unida a otro usuario");
        }
        if (other == null) {
            user.getJSONArray("id").put(new JSONObject().put("dtype", "google").put("did", in.optString("fbid")));
        }
        return ok("OK");
    }

    private void serveGet(HttpExchange exchange, String path, String query) throws IOException {
        if (path.equals("/lua/bromapp/announces")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            long now = System.currentTimeMillis();
            String url = baseUrl() + "/pages/promo.html?from=announce&amp;lang=es";
            String xml = "<AnnounceList><promos><promo id=\"1\">"
                    + "<StartDate>" + format.format(new Date(now - 86400000L)) + "</StartDate>"
                    + "<EndDate>" + format.format(new Date(now + 86400000L)) + "</EndDate>"
                    + "<data>promo</data><text_ES>Promoción</text_ES><text_EN>Promotion</text_EN>"
                    + "<url_ES>" + url + "</url_ES><url_IT>" + url + "</url_IT><url_FR>" + url + "</url_FR><url_EN>" + url + "</url_EN>"
                    + "<width>300</width><height>400</height></promo></promos></AnnounceList>";
            send(exchange, 200, "text/xml; charset=utf-8", xml);
        } else if (path.startsWith("/messages/")) {
            // A push message's link: its body and content type are what the message dialog shows,
            // here the page of the same name in the dialog's web view.
            send(exchange, 200, "url/ext", baseUrl() + "/pages/" + path.substring(10));
        } else if (path.startsWith("/pages/")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + path.substring(7) + "</h1><p>"
                    + (query == null ? "" : query) + "</p></body></html>");
        } else if (path.startsWith("/media/") || path.startsWith("/f/stage/")) {
            boolean image = path.endsWith(".png");
            byte[] bytes = bytes(image ? "media/joke.png" : "media/audio.wav");
            exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "audio/wav");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static byte[] bytes(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            return in.readAllBytes();
        }
    }

    private static String resource(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Server stand-in at " + server.baseUrl());
    }
}
