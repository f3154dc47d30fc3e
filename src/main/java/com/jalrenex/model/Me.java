/*
 * Reads and writes the signed-in user's profile, settings, city and language in one private
 * SharedPreferences file, so every Me built from any Context sees the same values. Each setter
 * writes only its own key, using apply(), which stores in the background. City and language are
 * also cached in static fields that all instances share. They are saved as Gson JSON and parsed
 * from preferences only when the cache is empty. logout clears the account keys and the city cache
 * but leaves the language, the names and the enable flags in place.
 */
package com.jalrenex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalrenex.controller.AppController;

public class Me {
    /**
     * These values are stored under user_type; getUserType falls back to TYPE_NORMAL when nothing
     * is stored.
     */
    public static final String TYPE_NORMAL = "normal_user";
    public static final String TYPE_FACEBOOK = "facebook";
    public static final String TYPE_TWITTER = "twitter";
    public static final String TYPE_GOOGLE = "googleplus";
    private SharedPreferences sp;
    private static City city;
    private static Language language;
    private Context context;

    public Me(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("com.syria.shops", Context.MODE_PRIVATE);
    }

    public void setUserType(String userType) {
        sp.edit().putString("user_type", userType).apply();
    }

    public String getUserType() {
        return sp.getString("user_type", Me.TYPE_NORMAL);
    }

    /**
     * Reads user_id through a fresh instance over the same preferences file, so the result matches
     * getUserId(); returns 0 when no id is stored.
     */
    public int getId() {
        return new Me(context).getUserId();
    }

    private int getUserId() {
        return sp.getInt("user_id", 0);
    }

    public void setId(int id) {
        sp.edit().putInt("user_id", id).apply();
    }

    public void setUsername(String username) {
        sp.edit().putString("username", username).apply();
    }

    public String getUsername() {
        return sp.getString("username", "");
    }

    public String getFirstName() {
        return sp.getString("first_name", null);
    }

    public void setFirstName(String firstName) {
        sp.edit().putString("first_name", firstName).apply();
    }

    public String getLastNam() {
        return sp.getString("last_name", null);
    }

    public void setLastName(String lastName) {
        sp.edit().putString("last_name", lastName).apply();
    }

    public String getFcmToken() {
        return sp.getString("token", null);
    }

    public void setFcmToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    public String getPassword() {
        return sp.getString("password", null);
    }

    public void setPassword(String password) {
        sp.edit().putString("password", password).apply();
    }

    public String getThumb() {
        return sp.getString("profile_image", null);
    }

    public void setThumb(String thumb) {
        sp.edit().putString("profile_image", thumb).apply();
    }

    public String getEmail() {
        return sp.getString("email", null);
    }

    public void setEmail(String email) {
        sp.edit().putString("email", email).apply();
    }

    public String getMobileNumber() {
        return sp.getString("mobile_no", null);
    }

    public void setMobileNumber(String mobileNumber) {
        sp.edit().putString("mobile_no", mobileNumber).apply();
    }

    public boolean isCallEnable() {
        return sp.getBoolean("is_call_enable", false);
    }

    public void setCallEnable(boolean enable) {
        sp.edit().putBoolean("is_call_enable", enable).apply();
    }

    public boolean isVoiceMessageEnable() {
        return sp.getBoolean("can_send_voice_message", false);
    }

    public void setVoiceMessageEnable(boolean enable) {
        sp.edit().putBoolean("can_send_voice_message", enable).apply();
    }

    public boolean isNotificationEnable() {
        return sp.getBoolean("is_notification_enable", false);
    }

    public void setNotificationEnable(boolean enable) {
        sp.edit().putBoolean("is_notification_enable", enable).apply();
    }

    /**
     * Each removal is applied separately. city and me are also written as null, and the static
     * city cache is cleared, so the next getCity rereads preferences instead of returning the old
     * city.
     */
    public void logout() {
        sp.edit().remove("user_id").apply();
        sp.edit().remove("username").apply();
        sp.edit().remove("email").apply();
        sp.edit().remove("password").apply();
        sp.edit().remove("mobile_no").apply();
        sp.edit().remove("profile_image").apply();
        sp.edit().remove("user_type").apply();
        sp.edit().remove("alert_count").apply();
        sp.edit().remove("city").apply();
        sp.edit().putString("city", null).apply();
        city = null;
        sp.edit().remove("me").apply();
        sp.edit().putString("me", null).apply();
        sp.edit().remove("token").apply();
    }

    /**
     * Returns the cached city, or on first use parses the stored JSON into the cache; returns null
     * while no city has been saved.
     */
    public City getCity() {
        if (city == null) {
            String json = sp.getString("city", null);
            if (json == null)
                return null;
            Me.city = (new Gson()).fromJson(json, City.class);
        }
        return Me.city;
    }

    /**
     * Updates the static cache before persisting the JSON, so reads in this process see the new
     * city at once, even before apply() finishes writing.
     */
    public City setCity(City city) {
        Me.city = city;
        sp.edit().putString("city", (new Gson()).toJson(city)).apply();
        return Me.city;
    }

    public Language setLanguage(Language lang) {
        Me.language = lang;
        sp.edit().putString("language", (new Gson()).toJson(Me.language)).apply();
        return Me.language;
    }

    /**
     * When no language is stored, the English value from Language.GET_ENGLISH() is saved and
     * returned, so the first call on an empty preferences file also writes the language key.
     */
    private Language getLanguage() {
        if (language == null) {
            String json = sp.getString("language", null);
            if (json == null) {
                return setLanguage(Language.GET_ENGLISH());
            } else {
                language = (new Gson()).fromJson(json, Language.class);
            }
        }
        return language;
    }

    /**
     * Id 2 is what getLanguageCode and isArabic treat as Arabic; -1 is returned only when
     * getLanguage yields null.
     */
    public int getLanguage_Id() {
        Me.language = getLanguage();
        if (Me.language == null) {
            return -1;
        } else {
            return Me.language.getId();
        }
    }

    /**
     * Maps language id 2 to "ar" and every other id to "en".
     */
    public String getLanguageCode() {
        if (getLanguage().getId() == 2) {
            return "ar";
        } else {
            return "en";
        }
    }

    /**
     * Builds a Me from the application context held by AppController, so callers need no Context
     * of their own.
     */
    public static boolean isArabic() {
        return (new Me(AppController.getInstance().getApplicationContext())).getLanguage_Id() == 2;
    }

    public int getAlertCount() {
        return sp.getInt("alert_count", 0);
    }

    public void setAlertCount(int count) {
        sp.edit().putInt("alert_count", count).apply();
    }
}
