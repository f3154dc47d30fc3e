// Web-service replacement (a stand-in for the app's backend) for local runs and tests: its in-memory state.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the replacement, read by tests through StubServer.store. Admin data comes from seed.json and stays as
 * Gson JsonObjects in seed form (settings, appDetail/aboutUs/terms {en, ar}, cities, offers; categories flattened by
 * id with added "parent_id" (0 = top) and "level", attributes by attribute_id with added "category_id").
 * Everything else is made by requests: the public lists below hold plain objects in creation order, their fields
 * named as the JSON fields the app sends and reads; an int id of 0 means none/guest. Uploaded and static files are in
 * files ("uploads/<name>", "static/<name>" -> bytes). The server answers one request at a time on one thread.
 */
public final class Store {
    public JsonObject settings, appDetail, aboutUs, terms;
    public final List<JsonObject> cities = new ArrayList<>(), offers = new ArrayList<>();
    public final Map<Integer, JsonObject> categories = new LinkedHashMap<>(), attributes = new LinkedHashMap<>();

    /** Admin-only flags (vip_user, active, paid_post_credits) by e-mail, given to that account when it signs up. */
    public final List<JsonObject> adminFlags = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Device> deviceTokens = new ArrayList<>();
    public final List<PasswordReset> passwordResets = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Link> favourites = new ArrayList<>(), watches = new ArrayList<>();
    public final List<View> offerViews = new ArrayList<>(), postViews = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    /** "ownerId:otherId" -> id of the last message of that pair the owner has cleared. */
    public final Map<String, Integer> chatCleared = new HashMap<>();
    public final List<Alert> alerts = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<SupportRequest> supportRequests = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();

    public static final class User {
        public int user_id, city_id, paid_post_credits;
        public String email = "", username = "", password = "", first_name = "", last_name = "", mobile_number = "",
                user_image = "";
        public boolean user_can_call, user_can_send_voice_message, notification_enable, vip_user, active = true;
        public long created;
    }

    public static final class Device {
        public int user_id;
        public String device_id, device_token = "", device_name = "";
        public long updated;
    }

    public static final class PasswordReset {
        public String email, token;
        public long time;
    }

    public static final class Post {
        public int post_id, user_id, category_id, sub_category_id, sub_sub_category_id, city_id;
        public String unique_code, title, comment, payment_method, allowance; // allowance: "free" or "paid"
        public double price;
        public boolean is_sold, deleted;
        public long created, updated;
        public final List<Media> medias = new ArrayList<>();
        public List<Feature> features = new ArrayList<>();
    }

    public static final class Media {
        public int media_id;
        public String url;
    }

    public static final class Feature {
        public int attribute_id;
        public String value;
    }

    /** A favourite or a watch of user_id on post_id. */
    public static final class Link {
        public int user_id, post_id;
        public long time;
    }

    /** An offer view (id = offer id, viewer = device id) or a post view (id = post id, viewer = user or device id). */
    public static final class View {
        public int id;
        public String viewer;
    }

    public static final class Comment {
        public int id, post_id, user_id;
        public String comment;
        public long time;
    }

    public static final class Message {
        public int message_id, sender_id, receiver_id, post_id;
        public String message_type, message, status;
        public long time;
    }

    /** event: "edited", "sold", "comment" or "deleted". */
    public static final class Alert {
        public int id, user_id, post_id;
        public String event;
        public long time;
    }

    public static final class Report {
        public int id, post_id, user_id;
        public String reason, image;
        public long time;
    }

    public static final class SupportRequest {
        public int id, user_id;
        public String name, email, mobile_number, message;
        public long time;
    }

    /** Reads dir/seed.json and every file of dir/static. */
    Store(Path dir) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("seed.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        appDetail = seed.getAsJsonObject("app_detail");
        aboutUs = seed.getAsJsonObject("about_us");
        terms = seed.getAsJsonObject("terms");
        seed.getAsJsonArray("cities").forEach(c -> cities.add(c.getAsJsonObject()));
        seed.getAsJsonArray("offers").forEach(o -> offers.add(o.getAsJsonObject()));
        addCategories(seed.getAsJsonArray("categories"), 0, 1);
        if (seed.has("users")) seed.getAsJsonArray("users").forEach(u -> adminFlags.add(u.getAsJsonObject()));
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("static"))) {
            for (Path p : ds) files.put("static/" + p.getFileName(), Files.readAllBytes(p));
        }
    }

    private void addCategories(Iterable<JsonElement> list, int parent, int level) {
        if (list == null) return;
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("id").getAsInt();
            c.addProperty("parent_id", parent);
            c.addProperty("level", level);
            categories.put(id, c);
            if (c.has("attributes")) {
                for (JsonElement a : c.getAsJsonArray("attributes")) {
                    a.getAsJsonObject().addProperty("category_id", id);
                    attributes.put(a.getAsJsonObject().get("attribute_id").getAsInt(), a.getAsJsonObject());
                }
            }
            addCategories(c.has("sub_categories") ? c.getAsJsonArray("sub_categories") : null, id, level + 1);
            c.remove("sub_categories");
        }
    }

    /** Next id (from 1) of the given kind. */
    public int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    public User user(int id) {
        for (User u : users) if (u.user_id == id) return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public Post post(int id) {
        for (Post p : posts) if (p.post_id == id) return p;
        return null;
    }

    public JsonObject city(int id) {
        for (JsonObject c : cities) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    public JsonObject offer(int id) {
        for (JsonObject o : offers) if (o.get("id").getAsInt() == id) return o;
        return null;
    }

    /** Categories whose parent is the given id (0 = the top level), in seed order. */
    public List<JsonObject> children(int parent) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : categories.values()) if (c.get("parent_id").getAsInt() == parent) l.add(c);
        return l;
    }
}
