/*
 * Drives the test server's HTTP endpoints as the app would, so tests can set up users, sign-ins
 * and posts without going through the screens. call, upload and post each build a multipart form
 * with form and hand it to send. send POSTs the form to App.server().baseUrl() plus the endpoint
 * name, parses the JSON reply and fails the test unless its error field reads SFD. register and
 * signIn chain on this: register creates an account and returns the server's own stored record,
 * and signIn logs that record in and copies the returned profile into Me, so a user must be
 * registered before being signed in.
 */
package com.jalrenex;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrenex.helper.Util;
import com.jalrenex.model.City;
import com.jalrenex.model.Me;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import server.Store;

import static org.junit.Assert.assertEquals;

/** Set-up through the web-service replacement's HTTP API and Me, shared by the tests. */
final class Given {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Every text part is encoded and labelled as UTF-8, so values outside ASCII are sent the way
     * the server will decode them.
     */
    private static final ContentType TEXT = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);

    private Given() {
    }

    /** The prefix and a suffix of letters only (it may be typed in name fields), unique in this JVM. */
    static String unique(String prefix) {
        StringBuilder s = new StringBuilder(prefix);
        // The base-26 digits 0-9 become a-j and the letters a-p become k-z, a one-to-one mapping
        // onto a-z, so distinct nanoTime values give distinct suffixes; for example 27 is "11" in
        // base 26 and becomes "bb".
        for (char c : Long.toString(System.nanoTime(), 26).toCharArray()) s.append((char) (c <= '9' ? 'a' + c - '0' : c + 10));
        return s.toString();
    }

    /** POSTs the text fields as a multipart form; asserts the reply is SFD and returns it. */
    static JsonObject call(String endpoint, String... kv) {
        return send(endpoint, form(kv));
    }

    /** As call, with one file part. */
    static JsonObject upload(String endpoint, String field, String fileName, byte[] bytes, String... kv) {
        // The file part goes after the text fields, typed application/octet-stream and carrying
        // the given file name.
        return send(endpoint, form(kv).addBinaryBody(field, bytes, ContentType.APPLICATION_OCTET_STREAM, fileName));
    }

    /** Registers a user through userregistration with password secret1, a unique username and e-mail; returns the stored user. */
    static Store.User register(String first, String last, int city, String mobile) {
        // The same unique name serves as username and as the local part of the e-mail, so neither
        // collides with an earlier registration in this JVM.
        String name = unique(first.toLowerCase());
        JsonObject data = call("userregistration", "firstname", first, "lastname", last, "username", name, "email", name + "@mail.test",
                "password", "secret1", "mobile_number", mobile, "city_id", "" + city).getAsJsonObject("data");
        // The user is read back from the server's store rather than built from the reply, and
        // signIn relies on this record's email and password fields.
        return App.server.store.user(data.get("user_id").getAsInt());
    }

    /** Signs the user in through userlogin and stores the profile in Me as Activity_Sign_In does; returns the profile. */
    static JsonObject signIn(Store.User u) {
        // The same token is sent as device_token and saved in Me, so the device and the profile
        // agree on it.
        String token = FirebaseInstanceId.getInstance().getToken();
        JsonObject d = call("userlogin", "email", u.email, "password", u.password, "device_name", "android",
                "device_token", token, "device_id", Util.getUniquePsuedoID()).getAsJsonObject("data");
        Me me = new Me(RuntimeEnvironment.getApplication());
        me.setId(d.get("user_id").getAsInt());
        me.setFcmToken(token);
        me.setPassword(u.password);
        me.setFirstName(d.get("first_name").getAsString());
        me.setLastName(d.get("last_name").getAsString());
        me.setUsername(d.get("username").getAsString());
        me.setThumb(d.get("user_image").getAsString());
        me.setMobileNumber(d.get("mobile_number").getAsString());
        me.setEmail(d.get("email").getAsString());
        me.setVoiceMessageEnable(d.get("can_send_voice_message").getAsBoolean());
        me.setCallEnable(d.get("allow_user_to_call").getAsBoolean());
        me.setNotificationEnable(d.get("notification_enable").getAsBoolean());
        // The city is JSON null for a user without one; setCity is only called when it is present,
        // so Me keeps whatever city it held before.
        if (!d.get("city").isJsonNull()) me.setCity(new Gson().fromJson(d.get("city"), City.class));
        return d;
    }

    /** Creates a post of the user through addeditpostads with that many photos (the PNG); returns the saved post. */
    static JsonObject post(int user, int photos, String... kv) {
        // user_id is added after the caller's fields, so it is always sent whatever kv holds.
        MultipartEntityBuilder b = form(kv).addTextBody("user_id", "" + user, TEXT);
        // Parts are named medias[0], medias[1] and so on, one per photo; with zero photos no file
        // part is sent.
        for (int i = 0; i < photos; i++) b.addBinaryBody("medias[" + i + "]", PNG, ContentType.APPLICATION_OCTET_STREAM, "photo" + i + ".png");
        return send("addeditpostads", b).getAsJsonObject("data");
    }

    private static MultipartEntityBuilder form(String... kv) {
        MultipartEntityBuilder b = MultipartEntityBuilder.create();
        // kv holds name, value pairs; an odd count fails with ArrayIndexOutOfBoundsException when
        // the last name has no value.
        for (int i = 0; i < kv.length; i += 2) b.addTextBody(kv[i], kv[i + 1], TEXT);
        return b;
    }

    private static JsonObject send(String endpoint, MultipartEntityBuilder b) {
        try {
            HttpEntity entity = b.build();
            HttpURLConnection c = (HttpURLConnection) new URL(App.server().baseUrl() + endpoint).openConnection();
            // Turning on output makes HttpURLConnection send the request as a POST.
            c.setDoOutput(true);
            // The multipart content type carries the boundary string, without which the server
            // could not split the body into parts.
            c.setRequestProperty("Content-Type", entity.getContentType().getValue());
            try (OutputStream out = c.getOutputStream()) {
                entity.writeTo(out);
            }
            // getInputStream throws IOException when the status is an HTTP error, so such a reply
            // fails the test as an UncheckedIOException instead of being parsed.
            try (InputStream in = c.getInputStream()) {
                JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // The endpoint name is the assertion message, so a failure says which call was
                // refused.
                assertEquals(endpoint, "SFD", reply.get("error").getAsString());
                return reply;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
