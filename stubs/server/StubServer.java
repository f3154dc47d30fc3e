// Web-service replacement (a stand-in for the app's backend) for local runs and tests: HTTP server and endpoints.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's web service: GET or POST /admin/ws/name answers HTTP 200
 * {"error": CODE, "data": ...}; GET /uploads/name and /static/name serve files. Bound to 127.0.0.1; returned file
 * URLs are absolute on http://127.0.0.1:port. Seeded from stubs/server/seed.json (relative to the working
 * directory); tests read the state through {@link #store} (see Store). One log line per request on stdout.
 */
public final class StubServer {
    public final Store store;
    private final HttpServer http;
    private final String origin;
    private final Map<String, Endpoint> routes = new HashMap<>();

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
            Map.entry("webp", "image/webp"), Map.entry("m4a", "audio/mp4"), Map.entry("mp4", "audio/mp4"),
            Map.entry("aac", "audio/aac"), Map.entry("3gp", "audio/3gpp"), Map.entry("amr", "audio/amr"),
            Map.entry("mp3", "audio/mpeg"), Map.entry("ogg", "audio/ogg"));
    /** Alert titles by event: {English, Arabic}. */
    private static final Map<String, String[]> TITLES = Map.of(
            "edited", new String[] {"A post you follow was updated",
                    "\u062a\u0645 \u062a\u0639\u062f\u064a\u0644 \u0625\u0639\u0644\u0627\u0646 \u062a\u062a\u0627\u0628\u0639\u0647"},
            "sold", new String[] {"A post you follow was marked as sold",
                    "\u062a\u0645 \u0628\u064a\u0639 \u0625\u0639\u0644\u0627\u0646 \u062a\u062a\u0627\u0628\u0639\u0647"},
            "comment", new String[] {"A new comment was added to a post",
                    "\u062a\u0645\u062a \u0625\u0636\u0627\u0641\u0629 \u062a\u0639\u0644\u064a\u0642 \u062c\u062f\u064a\u062f \u0639\u0644\u0649 \u0625\u0639\u0644\u0627\u0646"},
            "deleted", new String[] {"A post you follow was removed",
                    "\u062a\u0645 \u062d\u0630\u0641 \u0625\u0639\u0644\u0627\u0646 \u062a\u062a\u0627\u0628\u0639\u0647"});

    private interface Endpoint {
        JsonElement run(Req r);
    }

    /** Ends a request with a code other than SFD. */
    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    /** Text parameters (query, form or multipart) and file parts of a request. */
    private static final class Req {
        final Map<String, String> text = new LinkedHashMap<>();
        final Map<String, Multipart.Upload> files = new LinkedHashMap<>();

        boolean has(String k) {
            return text.containsKey(k);
        }

        String opt(String k, String def) {
            return text.getOrDefault(k, def);
        }

        String str(String k) {
            if (!has(k)) throw new Fail("NRF");
            return text.get(k);
        }

        int num(String k) {
            return Integer.parseInt(str(k).trim());
        }

        int optNum(String k) {
            return has(k) ? num(k) : 0;
        }

        String lang() {
            return "2".equals(opt("language_id", opt("lang_id", "1")).trim()) ? "ar" : "en";
        }
    }

    private StubServer(int port) throws IOException {
        store = new Store(Path.of("stubs", "server"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        routes.put("userlogin", this::userLogin);
        routes.put("forgotpassword", this::forgotPassword);
        routes.put("userregistration", this::userRegistration);
        routes.put("updatetoken", this::updateToken);
        routes.put("updateusersetting", this::updateUserSetting);
        routes.put("get_post_statistics", this::postStatistics);
        routes.put("citylist", r -> { JsonArray a = new JsonArray(); store.cities.forEach(a::add); return a; });
        routes.put("categories", r -> categoryList(children(r.optNum("category_id")), r.lang()));
        routes.put("sub_categories", this::subCategories);
        routes.put("terms", r -> description(store.terms, r.lang()));
        routes.put("about_us", r -> description(store.aboutUs, r.lang()));
        routes.put("get_app_detail", r -> byLang(store.appDetail, r.lang()).deepCopy());
        routes.put("supportcontact", this::supportContact);
        routes.put("offerlist", this::offerList);
        routes.put("add_view_counter", this::addViewCounter);
        routes.put("getpostads", this::getPosts);
        routes.put("getmypostads", this::getMyPosts);
        routes.put("addeditpostads", this::addEditPost);
        routes.put("deletemypostads", this::deletePost);
        routes.put("soldmypostads", this::markSold);
        routes.put("add_post_view", r -> { view(store.postViews, live(r.num("post_id")).post_id, r.str("user_id")); return null; });
        routes.put("add_remove_favourite", r -> toggle(r, store.favourites, true));
        routes.put("get_favourites", this::getFavourites);
        routes.put("add_remove_watch", r -> toggle(r, store.watches, false));
        routes.put("getalert", this::getAlerts);
        routes.put("deletealert", r -> { int u = known(r, "user_id").user_id; store.alerts.removeIf(a -> a.user_id == u); return null; });
        routes.put("add_comment", this::addComment);
        routes.put("get_comment_list", this::getComments);
        routes.put("vipuserlist", this::vipUsers);
        routes.put("get_chat_user_list", this::chatUsers);
        routes.put("deletechatuserfromlist", this::deleteChat);
        routes.put("get_message", this::getMessages);
        routes.put("deletechat", r -> clearChat(r, 0));
        routes.put("send_message", this::sendMessage);
        routes.put("report_post", this::reportPost);
        http.createContext("/admin/ws/", this::ws);
        http.createContext("/uploads/", this::file);
        http.createContext("/static/", this::file);
        http.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one), seeded from stubs/server/seed.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for ws.main: "http://127.0.0.1:port/admin/ws/". */
    public String baseUrl() {
        return origin + "/admin/ws/";
    }

    public void stop() {
        http.stop(0);
    }

    /** args[0]: port, default 8080. Runs until killed. */
    public static void main(String[] args) {
        try {
            System.out.println("web-service replacement at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- transport

    private void ws(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/admin/ws/".length());
        Endpoint endpoint = routes.get(name);
        Req r = new Req();
        String code = "SFD";
        JsonElement data = null;
        try {
            Multipart.read(ex, r.text, r.files);
            if (endpoint != null) data = endpoint.run(r);
        } catch (Fail f) {
            code = f.code;
        } catch (RuntimeException e) {
            System.err.println(name + ": " + e);
            code = "NRF";
        }
        List<String> names = new ArrayList<>(r.text.keySet());
        names.addAll(r.files.keySet());
        System.out.println("ws " + name + " " + names + " -> " + (endpoint == null ? "404" : code));
        if (endpoint == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        if (data != null) reply.add("data", data);
        StringBuilder json = new StringBuilder();
        for (char c : GSON.toJson(reply).toCharArray()) {
            if (c < 0x80) json.append(c);
            else json.append(String.format("\\u%04x", (int) c));
        }
        send(ex, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private void file(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(1);
        byte[] bytes = store.files.get(key);
        System.out.println(ex.getRequestMethod() + " /" + key + " -> " + (bytes == null ? 404 : 200));
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, TYPES.getOrDefault(extension(key), "application/octet-stream"), bytes);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Keeps an uploaded file under a new unique name and returns its absolute URL. */
    private String saveUpload(Multipart.Upload f) {
        String ext = extension(f.filename);
        if (!ext.matches("[a-z0-9]{1,5}")) {
            String head = new String(f.bytes, 0, Math.min(12, f.bytes.length), StandardCharsets.ISO_8859_1);
            ext = head.startsWith("\u0089PNG") ? "png" : head.startsWith("\u00ff\u00d8") ? "jpg"
                    : head.startsWith("GIF8") ? "gif" : head.startsWith("RIFF") && head.endsWith("WEBP") ? "webp" : "bin";
        }
        String name = "f" + store.next("upload") + "_" + String.format("%08x", RANDOM.nextInt()) + "." + ext;
        store.files.put("uploads/" + name, f.bytes);
        return origin + "/uploads/" + name;
    }

    private static String extension(String name) {
        return name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    // ---- accounts

    private JsonElement userLogin(Req r) {
        Store.User u = store.userByEmail(r.str("email"));
        if (u == null) throw new Fail("NRE");
        String given = r.str("password");
        boolean ok = u.password.equals(given) || u.password.equals(URLEncoder.encode(given, StandardCharsets.UTF_8));
        try {
            ok |= URLDecoder.decode(u.password, StandardCharsets.UTF_8).equals(given);
        } catch (IllegalArgumentException e) {
            // the stored value is no URL encoding
        }
        if (!ok) throw new Fail("PIW");
        if (!u.active) throw new Fail("UID");
        device(u.user_id, r);
        return user(u);
    }

    private JsonElement forgotPassword(Req r) {
        Store.User u = store.userByEmail(r.str("email"));
        if (u == null) throw new Fail("NRE");
        Store.PasswordReset reset = new Store.PasswordReset();
        reset.email = u.email;
        reset.token = String.format("%016x", RANDOM.nextLong());
        reset.time = System.currentTimeMillis();
        store.passwordResets.add(reset);
        return null;
    }

    /** Sign-up without user_id (or 0), profile edit with user_id > 0. */
    private JsonElement userRegistration(Req r) {
        int id = r.optNum("user_id");
        Store.User u = id > 0 ? active(id) : new Store.User();
        String email = r.str("email"), username = unescape(r.str("username"));
        for (Store.User o : store.users) if (o != u && o.email.equalsIgnoreCase(email)) throw new Fail("EAE");
        for (Store.User o : store.users) if (o != u && o.username.equalsIgnoreCase(username)) throw new Fail("UAE");
        int city = r.num("city_id");
        if (store.city(city) == null) throw new Fail("NRF");
        String first = unescape(r.str("firstname")), last = unescape(r.str("lastname"));
        String password = id > 0 && !r.has("password") ? u.password : unescape(r.str("password"));
        if (id <= 0) {
            u.user_id = store.next("user");
            u.created = System.currentTimeMillis();
            u.user_can_call = flag(r, "user_can_call", true);
            u.user_can_send_voice_message = flag(r, "user_can_send_voice_message", true);
            u.notification_enable = flag(r, "notification_enable", true);
            store.users.add(u);
        }
        u.email = email;
        u.username = username;
        u.first_name = first;
        u.last_name = last;
        u.password = password;
        u.mobile_number = r.opt("mobile_number", u.mobile_number);
        u.city_id = city;
        for (JsonObject flags : store.adminFlags) {
            if (id <= 0 && flags.get("email").getAsString().equalsIgnoreCase(email)) {
                Store.User admin = new Gson().fromJson(flags, Store.User.class);
                u.vip_user = admin.vip_user;
                u.active = admin.active;
                u.paid_post_credits = admin.paid_post_credits;
            }
        }
        if (r.files.containsKey("user_image")) u.user_image = saveUpload(r.files.get("user_image"));
        device(u.user_id, r);
        return user(u);
    }

    private JsonElement updateToken(Req r) {
        Store.User u = known(r, "user_id");
        if (!r.has("device_id")) throw new Fail("NRF");
        device(u.user_id, r);
        return null;
    }

    private JsonElement updateUserSetting(Req r) {
        Store.User u = known(r, "user_id");
        u.user_can_call = flag(r, "user_can_call", u.user_can_call);
        u.user_can_send_voice_message = flag(r, "user_can_send_voice_message", u.user_can_send_voice_message);
        u.notification_enable = flag(r, "notification_enable", u.notification_enable);
        return null;
    }

    private JsonElement postStatistics(Req r) {
        int id = r.optNum("user_id");
        if (id <= 0) throw new Fail("NRF");
        Store.User u = active(id);
        LocalDate today = LocalDate.now();
        JsonObject o = new JsonObject();
        o.addProperty("remaining_free_post", freeLeft(u));
        o.addProperty("remaining_paid_post", u.paid_post_credits);
        o.addProperty("remaining_days", String.valueOf(ChronoUnit.DAYS.between(today, today.withDayOfMonth(1).plusMonths(1))));
        o.addProperty("post_limit", store.settings.get("free_posts_per_month").getAsInt());
        return o;
    }

    /** Free posts left this calendar month (deleted posts count). */
    private int freeLeft(Store.User u) {
        YearMonth month = YearMonth.now();
        long used = store.posts.stream().filter(p -> p.user_id == u.user_id && "free".equals(p.allowance)
                && YearMonth.from(Instant.ofEpochMilli(p.created).atZone(ZoneId.systemDefault())).equals(month)).count();
        return (int) Math.max(0, store.settings.get("free_posts_per_month").getAsInt() - used);
    }

    private void device(int userId, Req r) {
        if (!r.has("device_id")) return;
        Store.Device d = null;
        for (Store.Device x : store.deviceTokens) if (x.device_id.equals(r.str("device_id"))) d = x;
        if (d == null) {
            d = new Store.Device();
            d.device_id = r.str("device_id");
            store.deviceTokens.add(d);
        }
        d.user_id = userId;
        d.device_token = r.opt("device_token", d.device_token);
        d.device_name = r.opt("device_name", d.device_name);
        d.updated = System.currentTimeMillis();
    }

    private static boolean flag(Req r, String k, boolean old) {
        return r.has(k) ? Boolean.parseBoolean(r.str(k)) : old;
    }

    /** The user of that id, else NRF. */
    private Store.User known(Req r, String key) {
        Store.User u = store.user(r.num(key));
        if (u == null) throw new Fail("NRF");
        return u;
    }

    /** The active user of that id, else UID. */
    private Store.User active(int id) {
        Store.User u = store.user(id);
        if (u == null || !u.active) throw new Fail("UID");
        return u;
    }

    // ---- reference data

    private JsonElement subCategories(Req r) {
        int parent = r.optNum("category_id");
        List<JsonObject> l = new ArrayList<>();
        if (parent != 0) l = children(parent);
        else for (JsonObject c : store.categories.values()) if (c.get("level").getAsInt() == 2) l.add(c);
        return categoryList(l, r.lang());
    }

    private List<JsonObject> children(int parent) {
        if (parent != 0 && !store.categories.containsKey(parent)) throw new Fail("NRF");
        return store.children(parent);
    }

    private JsonArray categoryList(List<JsonObject> list, String lang) {
        JsonArray a = new JsonArray();
        for (JsonObject c : list) a.add(category(c, lang, true));
        return a;
    }

    /** deep: with attributes and the sub_categories subtree. */
    private JsonObject category(JsonObject c, String lang, boolean deep) {
        int id = c.get("id").getAsInt(), parent = c.get("parent_id").getAsInt();
        List<JsonObject> kids = store.children(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", text(c.get("name"), lang));
        o.addProperty("logo", url(c, "logo"));
        o.addProperty("parent_id", parent == 0 ? null : parent);
        o.addProperty("level", c.get("level").getAsInt());
        o.addProperty("has_child", !kids.isEmpty());
        if (deep) {
            JsonArray attributes = new JsonArray();
            if (c.has("attributes")) {
                for (JsonElement a : c.getAsJsonArray("attributes")) attributes.add(attribute(a.getAsJsonObject(), lang, ""));
            }
            o.add("attributes", attributes);
            o.add("sub_categories", categoryList(kids, lang));
        }
        return o;
    }

    private JsonElement categoryRef(int id, String lang) {
        return id == 0 ? JsonNull.INSTANCE : category(store.categories.get(id), lang, false);
    }

    /** An attribute definition (value "") or a post feature; extra seed keys pass through. */
    private JsonObject attribute(JsonObject def, String lang, String value) {
        JsonObject o = def.deepCopy();
        o.remove("name");
        o.remove("image");
        o.addProperty("attribute_name", text(def.get("name"), lang));
        o.addProperty("attribute_image", url(def, "image"));
        o.addProperty("attribute_value", value);
        return o;
    }

    private JsonElement cityRef(int id) {
        JsonObject c = store.city(id);
        return c == null ? JsonNull.INSTANCE : c.deepCopy();
    }

    private static JsonElement byLang(JsonObject texts, String lang) {
        return texts.has(lang) ? texts.get(lang) : texts.get("en");
    }

    /** A seed text: a plain string or {en, ar}; never null. */
    private static String text(JsonElement e, String lang) {
        if (e != null && e.isJsonObject()) e = byLang(e.getAsJsonObject(), lang);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject description(JsonObject texts, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("description", text(texts, lang));
        return o;
    }

    /** Absolute URL of a seed file path (kept when already absolute), or "". */
    private String url(JsonObject o, String key) {
        String s = text(o.get(key), "en");
        return s.isEmpty() || s.startsWith("http") ? s : origin + "/" + s;
    }

    private JsonElement supportContact(Req r) {
        Store.SupportRequest s = new Store.SupportRequest();
        s.id = store.next("support");
        s.user_id = r.optNum("user_id");
        s.name = r.opt("name", "");
        s.email = r.opt("email", "");
        s.mobile_number = r.opt("mobile_number", "");
        s.message = r.opt("message", "");
        s.time = System.currentTimeMillis();
        store.supportRequests.add(s);
        return null;
    }

    private JsonElement offerList(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject offer : store.offers) {
            if (!text(offer.get("type"), "en").equalsIgnoreCase(r.opt("type", ""))
                    || offer.has("active") && !offer.get("active").getAsBoolean()) continue;
            int id = offer.get("id").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("type", text(offer.get("type"), "en"));
            o.addProperty("name", text(offer.get("name"), r.lang()));
            o.addProperty("image", url(offer, "image"));
            o.addProperty("call", text(offer.get("call"), "en"));
            o.addProperty("website", text(offer.get("website"), "en"));
            o.addProperty("number_of_view", store.offerViews.stream().filter(v -> v.id == id).count());
            a.add(o);
        }
        return a;
    }

    private JsonElement addViewCounter(Req r) {
        int id = r.num("offer_id");
        if (store.offer(id) == null) throw new Fail("NRF");
        view(store.offerViews, id, r.opt("device_id", ""));
        return null;
    }

    private static void view(List<Store.View> views, int id, String viewer) {
        for (Store.View v : views) if (v.id == id && v.viewer.equals(viewer)) return;
        Store.View v = new Store.View();
        v.id = id;
        v.viewer = viewer;
        views.add(v);
    }

    // ---- posts

    private JsonElement getPosts(Req r) {
        int viewer = r.optNum("user_id"), category = r.optNum("category_id"), city = r.optNum("city_id");
        long since = r.has("is_for_latest") ? System.currentTimeMillis() - r.num("is_for_latest") * 86_400_000L : 0;
        double[] range = null;
        try {
            range = new double[] {Double.parseDouble(r.str("starting_price")), Double.parseDouble(r.str("ending_price"))};
        } catch (RuntimeException e) {
            // no price filter unless both bounds are numbers
        }
        String key = r.opt("key_word", "").toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        for (int i = store.posts.size() - 1; i >= 0; i--) {
            Store.Post p = store.posts.get(i);
            if (p.deleted || !store.user(p.user_id).active || p.created < since || city != 0 && p.city_id != city) continue;
            if (category != 0 && p.category_id != category && p.sub_category_id != category
                    && p.sub_sub_category_id != category) continue;
            if (range != null && (p.price < range[0] || p.price > range[1])) continue;
            if (!key.isEmpty() && !decode(p.title).toLowerCase(Locale.ROOT).contains(key)
                    && !decode(p.comment).toLowerCase(Locale.ROOT).contains(key)) continue;
            a.add(post(p, viewer, r.lang()));
        }
        return a;
    }

    /** Undoes the app's \\uXXXX and %XX encodings of stored text (for keyword search). */
    private static String decode(String s) {
        s = unescape(s);
        return URLDecoder.decode(s.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8);
    }

    /** Undoes Util.encode's \\uXXXX escapes, so that the text the user typed is stored. */
    private static String unescape(String s) {
        return Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s)
                .replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
    }

    private JsonElement getMyPosts(Req r) {
        int owner = r.num("user_id");
        JsonArray a = new JsonArray();
        for (int i = store.posts.size() - 1; i >= 0; i--) {
            Store.Post p = store.posts.get(i);
            if (p.user_id == owner && !p.deleted) a.add(post(p, 0, r.lang()));
        }
        return a;
    }

    /** Creates a post, or edits one when post_id is given. */
    private JsonElement addEditPost(Req r) {
        int uid = r.num("user_id");
        if (uid <= 0) throw new Fail("NRF");
        Store.User u = active(uid);
        Store.Post p = r.has("post_id") ? own(r, uid) : null;
        String allowance = freeLeft(u) > 0 ? "free" : u.paid_post_credits > 0 ? "paid" : null;
        if (p == null && allowance == null) throw new Fail("NAP");
        int category = r.num("category_id"), sub = r.num("sub_category_id"), subSub = r.optNum("sub_sub_category_id");
        if (level(category) != 1 || parent(sub) != category || subSub != 0 && parent(subSub) != sub) throw new Fail("NRF");
        int city = r.has("city_id") ? r.num("city_id") : u.city_id;
        if (store.city(city) == null) throw new Fail("NRF");
        String title = r.str("title"), comment = r.opt("comment", ""), payment = unescape(r.opt("payment_method", ""));
        double price = Double.parseDouble(r.str("price"));
        List<Store.Feature> features = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(r.opt("attributes", "[]")).getAsJsonArray()) {
            Store.Feature f = new Store.Feature();
            f.attribute_id = e.getAsJsonObject().get("attribute_id").getAsInt();
            f.value = unescape(text(e.getAsJsonObject().get("attribute_value"), "en"));
            if (!store.attributes.containsKey(f.attribute_id)) throw new Fail("NRF");
            features.add(f);
        }
        List<Multipart.Upload> photos = new ArrayList<>();
        for (int i = 0; r.files.containsKey("medias[" + i + "]"); i++) photos.add(r.files.get("medias[" + i + "]"));
        if (p == null && photos.isEmpty()) throw new Fail("NRF");
        if (p == null) {
            p = new Store.Post();
            p.post_id = store.next("post");
            p.unique_code = String.format(Locale.ROOT, "P%06d", p.post_id);
            p.user_id = uid;
            p.created = System.currentTimeMillis();
            p.allowance = allowance;
            if (allowance.equals("paid")) u.paid_post_credits--;
            store.posts.add(p);
        } else {
            alert(watchers(p.post_id, uid), "edited", p.post_id);
        }
        p.title = title;
        p.comment = comment;
        p.payment_method = payment;
        p.price = price;
        p.category_id = category;
        p.sub_category_id = sub;
        p.sub_sub_category_id = subSub;
        p.city_id = city;
        p.features = features;
        p.updated = System.currentTimeMillis();
        for (Multipart.Upload photo : photos) {
            Store.Media m = new Store.Media();
            m.media_id = store.next("media");
            m.url = saveUpload(photo);
            p.medias.add(m);
        }
        return post(p, uid, r.lang());
    }

    private int level(int category) {
        JsonObject c = store.categories.get(category);
        return c == null ? -1 : c.get("level").getAsInt();
    }

    private int parent(int category) {
        JsonObject c = store.categories.get(category);
        return c == null ? -1 : c.get("parent_id").getAsInt();
    }

    /** The live post of post_id, else NRF. */
    private Store.Post live(int id) {
        Store.Post p = store.post(id);
        if (p == null || p.deleted) throw new Fail("NRF");
        return p;
    }

    /** The live post of post_id owned by uid, else NRF. */
    private Store.Post own(Req r, int uid) {
        Store.Post p = live(r.num("post_id"));
        if (p.user_id != uid) throw new Fail("NRF");
        return p;
    }

    private JsonElement deletePost(Req r) {
        Store.Post p = own(r, r.num("user_id"));
        p.deleted = true;
        p.updated = System.currentTimeMillis();
        alert(watchers(p.post_id, 0), "deleted", p.post_id);
        store.favourites.removeIf(l -> l.post_id == p.post_id);
        store.watches.removeIf(l -> l.post_id == p.post_id);
        return null;
    }

    private JsonElement markSold(Req r) {
        Store.Post p = own(r, r.num("user_id"));
        if (!p.is_sold) {
            p.is_sold = true;
            p.updated = System.currentTimeMillis();
            alert(watchers(p.post_id, 0), "sold", p.post_id);
        }
        return null;
    }

    private JsonObject post(Store.Post p, int viewer, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("post_id", p.post_id);
        o.addProperty("unique_code", p.unique_code);
        o.addProperty("title", p.title);
        o.addProperty("comment", p.comment);
        o.addProperty("price", p.price);
        o.addProperty("payment_method", p.payment_method);
        o.addProperty("created_datetime", DATE.format(Instant.ofEpochMilli(p.created)));
        o.addProperty("post_view_count", store.postViews.stream().filter(v -> v.id == p.post_id).count());
        o.addProperty("is_sold", p.is_sold);
        o.addProperty("is_favourite", link(store.favourites, viewer, p.post_id) != null);
        o.addProperty("is_watching", link(store.watches, viewer, p.post_id) != null);
        o.add("category", categoryRef(p.category_id, lang));
        o.add("sub_category", categoryRef(p.sub_category_id, lang));
        o.add("sub_sub_category", categoryRef(p.sub_sub_category_id, lang));
        o.add("city", cityRef(p.city_id));
        o.add("user_details", user(store.user(p.user_id)));
        JsonArray medias = new JsonArray();
        for (Store.Media m : p.medias) {
            JsonObject j = new JsonObject();
            j.addProperty("media_id", m.media_id);
            j.addProperty("url", m.url);
            j.addProperty("type", 1);
            medias.add(j);
        }
        o.add("medias", medias);
        JsonArray features = new JsonArray();
        for (Store.Feature f : p.features) features.add(attribute(store.attributes.get(f.attribute_id), lang, f.value));
        o.add("features", features);
        String photo = p.medias.isEmpty() ? "" : p.medias.get(0).url;
        o.addProperty("post_photo", photo);
        o.addProperty("post_cover_photo", photo);
        return o;
    }

    // ---- favourites, watches, alerts

    /** Idempotent add/remove of a favourite (not on an own post) or a watch. */
    private JsonElement toggle(Req r, List<Store.Link> links, boolean notOwn) {
        Store.User u = known(r, "user_id");
        Store.Post p = live(r.num("post_id"));
        if (notOwn && p.user_id == u.user_id) throw new Fail("NRF");
        String type = r.str("type");
        Store.Link l = link(links, u.user_id, p.post_id);
        if (type.equals("remove")) {
            links.remove(l);
        } else if (!type.equals("add")) {
            throw new Fail("NRF");
        } else if (l == null) {
            l = new Store.Link();
            l.user_id = u.user_id;
            l.post_id = p.post_id;
            l.time = System.currentTimeMillis();
            links.add(l);
        }
        return null;
    }

    private static Store.Link link(List<Store.Link> links, int user, int post) {
        for (Store.Link l : links) if (l.user_id == user && l.post_id == post) return l;
        return null;
    }

    private JsonElement getFavourites(Req r) {
        int uid = r.optNum("user_id");
        JsonArray a = new JsonArray();
        for (int i = store.favourites.size() - 1; i >= 0; i--) {
            Store.Link l = store.favourites.get(i);
            if (l.user_id == uid && !store.post(l.post_id).deleted) a.add(post(store.post(l.post_id), uid, r.lang()));
        }
        return a;
    }

    private List<Integer> watchers(int post, int except) {
        List<Integer> l = new ArrayList<>();
        for (Store.Link w : store.watches) if (w.post_id == post && w.user_id != except) l.add(w.user_id);
        return l;
    }

    private void alert(Collection<Integer> users, String event, int post) {
        for (int user : users) {
            Store.Alert a = new Store.Alert();
            a.id = store.next("alert");
            a.user_id = user;
            a.event = event;
            a.post_id = post;
            a.time = System.currentTimeMillis();
            store.alerts.add(a);
        }
    }

    private JsonElement getAlerts(Req r) {
        int uid = r.optNum("user_id");
        JsonArray list = new JsonArray();
        for (int i = store.alerts.size() - 1; i >= 0; i--) {
            Store.Alert a = store.alerts.get(i);
            if (a.user_id != uid) continue;
            Store.Post p = store.post(a.post_id);
            boolean live = p != null && !p.deleted;
            JsonObject o = new JsonObject();
            o.addProperty("notification_id", a.id);
            o.addProperty("type", live ? "alert" : "info");
            o.addProperty("title", TITLES.get(a.event)[r.lang().equals("ar") ? 1 : 0]);
            o.addProperty("created_datetime", DATE.format(Instant.ofEpochMilli(a.time)));
            o.add("post", live ? post(p, uid, r.lang()) : JsonNull.INSTANCE);
            list.add(o);
        }
        return list;
    }

    // ---- comments

    private JsonElement addComment(Req r) {
        Store.User u = known(r, "user_id");
        Store.Post p = live(r.num("post_id"));
        String text = r.str("comment");
        for (Store.Comment c : store.comments) {
            if (c.post_id == p.post_id && c.user_id == u.user_id) throw new Fail("AE");
        }
        Store.Comment c = new Store.Comment();
        c.id = store.next("comment");
        c.post_id = p.post_id;
        c.user_id = u.user_id;
        c.comment = text;
        c.time = System.currentTimeMillis();
        store.comments.add(c);
        Set<Integer> to = new LinkedHashSet<>();
        to.add(p.user_id);
        to.addAll(watchers(p.post_id, 0));
        to.remove(u.user_id);
        alert(to, "comment", p.post_id);
        return comment(c);
    }

    private JsonElement getComments(Req r) {
        int post = r.num("post_id");
        JsonArray a = new JsonArray();
        for (Store.Comment c : store.comments) if (c.post_id == post) a.add(comment(c));
        return a;
    }

    private JsonObject comment(Store.Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("post_id", c.post_id);
        o.addProperty("comment", c.comment);
        o.addProperty("created_datetime", c.time);
        o.add("user_details", user(store.user(c.user_id)));
        return o;
    }

    // ---- users and chat

    private JsonObject user(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.user_id);
        o.addProperty("first_name", u.first_name);
        o.addProperty("last_name", u.last_name);
        o.addProperty("username", u.username);
        o.addProperty("user_image", u.user_image.isEmpty() || u.user_image.startsWith("http")
                ? u.user_image : origin + "/" + u.user_image);
        o.addProperty("mobile", u.mobile_number);
        o.addProperty("mobile_number", u.mobile_number);
        o.addProperty("email", u.email);
        o.addProperty("vip_user", u.vip_user);
        o.addProperty("user_can_call", u.user_can_call);
        o.addProperty("user_can_send_voice_message", u.user_can_send_voice_message);
        o.addProperty("allow_user_to_call", u.user_can_call);
        o.addProperty("can_send_voice_message", u.user_can_send_voice_message);
        o.addProperty("notification_enable", u.notification_enable);
        o.add("city", cityRef(u.city_id));
        return o;
    }

    private JsonElement vipUsers(Req r) {
        List<Store.User> vips = new ArrayList<>();
        for (Store.User u : store.users) if (u.vip_user && u.active) vips.add(u);
        vips.sort(Comparator.comparing((Store.User u) -> (u.first_name + " " + u.last_name).toLowerCase(Locale.ROOT)));
        JsonArray a = new JsonArray();
        for (Store.User u : vips) a.add(user(u));
        return a;
    }

    private int cleared(int owner, int other) {
        return store.chatCleared.getOrDefault(owner + ":" + other, 0);
    }

    /** Counterparts with messages visible to user_id, newest conversation first. */
    private JsonElement chatUsers(Req r) {
        int me = r.num("user_id");
        Map<Integer, Store.Message> last = new HashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Store.Message m : store.messages) {
            int other = m.sender_id == me ? m.receiver_id : m.sender_id;
            if (m.sender_id != me && m.receiver_id != me || m.message_id <= cleared(me, other)) continue;
            last.put(other, m);
            if (m.receiver_id == me && m.status.equals("unread")) unread.merge(other, 1, Integer::sum);
        }
        List<Integer> others = new ArrayList<>(last.keySet());
        others.sort(Comparator.comparing((Integer o) -> -last.get(o).message_id));
        JsonArray a = new JsonArray();
        for (int other : others) {
            JsonObject u = user(store.user(other));
            u.add("last_message", message(last.get(other)));
            u.addProperty("total_unread_message", unread.getOrDefault(other, 0));
            a.add(u);
        }
        return a;
    }

    private JsonElement deleteChat(Req r) {
        return clearChat(r, r.optNum("last_message_id"));
    }

    /** Hides the pair's messages up to upTo (0 = all current ones) for created_by only. */
    private JsonElement clearChat(Req r, int upTo) {
        int me = known(r, "created_by").user_id, other = r.num("user_id");
        if (upTo <= 0) {
            for (Store.Message m : store.messages) {
                if (m.sender_id == me && m.receiver_id == other || m.sender_id == other && m.receiver_id == me) {
                    upTo = m.message_id;
                }
            }
        }
        store.chatCleared.merge(me + ":" + other, upTo, Math::max);
        return null;
    }

    /** The whole conversation visible to created_by, oldest first; marks the counterpart's messages read. */
    private JsonElement getMessages(Req r) {
        int me = known(r, "created_by").user_id, other = r.num("user_id");
        JsonArray a = new JsonArray();
        for (Store.Message m : store.messages) {
            if (m.message_id <= cleared(me, other)) continue;
            if (m.sender_id == other && m.receiver_id == me) {
                m.status = "read";
            } else if (m.sender_id != me || m.receiver_id != other) {
                continue;
            }
            a.add(message(m));
        }
        return a;
    }

    private JsonElement sendMessage(Req r) {
        Store.User from = known(r, "created_by"), to = known(r, "user_id");
        if (from == to) throw new Fail("NRF");
        String type = r.str("message_type"), text;
        if (type.equals("text")) {
            text = r.str("message");
            if (text.isEmpty()) throw new Fail("NRF");
        } else if ((type.equals("image") || type.equals("audio")) && r.files.containsKey("message")) {
            text = saveUpload(r.files.get("message"));
        } else {
            throw new Fail("NRF");
        }
        Store.Message m = new Store.Message();
        m.message_id = store.next("message");
        m.sender_id = from.user_id;
        m.receiver_id = to.user_id;
        m.post_id = r.optNum("post_id");
        m.message_type = type;
        m.message = text;
        m.status = "unread";
        m.time = System.currentTimeMillis();
        store.messages.add(m);
        return message(m);
    }

    private JsonObject message(Store.Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("message_id", m.message_id);
        o.addProperty("message_type", m.message_type);
        o.addProperty("message", m.message);
        o.addProperty("date_time", String.valueOf(m.time));
        o.addProperty("create_by", String.valueOf(m.sender_id));
        o.addProperty("status", m.status);
        o.addProperty("post_id", m.post_id == 0 ? null : m.post_id);
        o.add("sender", user(store.user(m.sender_id)));
        return o;
    }

    // ---- abuse reports

    private JsonElement reportPost(Req r) {
        Store.Report report = new Store.Report();
        report.post_id = live(r.num("post_id")).post_id;
        report.id = store.next("report");
        report.user_id = r.optNum("user_id");
        report.reason = r.opt("reason", "");
        report.image = r.files.containsKey("image") ? saveUpload(r.files.get("image")) : "";
        report.time = System.currentTimeMillis();
        store.reports.add(report);
        return null;
    }
}
