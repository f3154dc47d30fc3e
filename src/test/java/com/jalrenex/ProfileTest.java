/*
 * Exercises the account screens reached from the drawer list of Activity_Home: favourites, alerts
 * and their badge, settings switches and logout, edit profile, contact us, about us, share and
 * report abuse. Users and posts are seeded over HTTP through Given. signIn goes through the real
 * sign-in screen, and openPost pushes Fragment_Post_Details with the post as getpostads returns it
 * for that viewer. Assertions compare the views, dialog texts and the intents in App.external with
 * the records in App.server.store. Drawer rows are addressed by position in listView: 2
 * favourites, 5 edit profile, 6 settings, 7 contact us, 8 about us, 9 share, 10 alerts.
 */
package com.jalrenex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrenex.activity.Activity_Banner;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Language_Selection;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.fragment.Fragment_About_Us;
import com.jalrenex.fragment.Fragment_Contact_Seller;
import com.jalrenex.fragment.Fragment_Contact_Us;
import com.jalrenex.fragment.Fragment_Edit_Profile;
import com.jalrenex.fragment.Fragment_My_Alert;
import com.jalrenex.fragment.Fragment_My_Favorites;
import com.jalrenex.fragment.Fragment_Post_Details;
import com.jalrenex.fragment.Fragment_Report_Abuse;
import com.jalrenex.fragment.Fragment_Settings;
import com.jalrenex.fragment.Fragment_Share;
import com.jalrenex.model.Me;
import com.jalrenex.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Favourites, alerts, settings, edit profile, contact us, about us, share and report abuse. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    // ---- tests

    /** A post favourited from its details is listed; it opens its details; the delete icon asks, then removes it. */
    @Test
    public void myFavouritesListOpenAndRemove() {
        // Two users, so the favourite link belongs to the buyer on the seller's post.
        Store.User seller = register("Sella"), buyer = register("Buyer");
        Post post = createPost(seller, "Red bicycle");
        signIn(buyer);
        openPost(post.getPost_id(), buyer);
        App.tap("btn_favorite");
        // A non-null link shows that the tap reached the server's favourites.
        assertNotNull(link(App.server.store.favourites, buyer, post));

        App.item("listView", 2);
        assertEquals(Fragment_My_Favorites.class, App.topFragment().getClass());
        AdapterView<?> grid = (AdapterView<?>) App.view("grd_product");
        assertEquals(1, grid.getAdapter().getCount());
        // row reads the cell's own text views, here the title of the one favourite.
        assertEquals("Red bicycle", text(row(grid, 0), "txt_name"));
        App.item("grd_product", 0);
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
        assertEquals("Red bicycle", shown("txt_name"));
        App.back();

        grid = (AdapterView<?>) App.view("grd_product");
        click(row(grid, 0), "iv_delete");
        assertTrue(App.texts().contains(string(R.string.remove_item_from_favorite_list)));
        App.tap("btn_ok");
        // The count is read on the same grid object after OK, so the removal updates this adapter
        // in place.
        assertEquals(0, grid.getAdapter().getCount());
        assertNull(link(App.server.store.favourites, buyer, post));
    }

    /** Alerts raised for the user, newest first; the card opens the post; the badge counts unseen ones; delete empties. */
    @Test
    public void myAlertsListBadgeOpenAndDelete() {
        Store.User seller = register("Sella"), me = register("Wanda"), other = register("Otto");
        Post own = createPost(me, "Old sofa"), watched = createPost(seller, "Blue car");
        // Three events raise three alerts for Wanda. Otto comments on her post, then the post she
        // watches is edited and sold.
        Given.call("add_comment", "user_id", "" + other.user_id, "post_id", "" + own.getPost_id(), "comment", "Still there?", "language_id", "1");
        Given.call("add_remove_watch", "user_id", "" + me.user_id, "post_id", "" + watched.getPost_id(), "type", "add");
        Given.call("addeditpostads", "user_id", "" + seller.user_id, "post_id", "" + watched.getPost_id(), "category_id", "1",
                "sub_category_id", "10", "title", "Blue car 2", "price", "900", "payment_method", "cash");
        Given.call("soldmypostads", "user_id", "" + seller.user_id, "post_id", "" + watched.getPost_id());

        signIn(me);
        // The badge shows the three unseen alerts.
        assertEquals("3", badge());
        App.item("listView", 10);
        assertEquals(Fragment_My_Alert.class, App.topFragment().getClass());
        AdapterView<?> list = (AdapterView<?>) App.view("lst_message");
        assertEquals(3, list.getAdapter().getCount());
        // Alerts are newest first: sold, updated, then the comment.
        assertEquals("A post you follow was marked as sold", text(row(list, 0), "txt_message"));
        assertEquals("A post you follow was updated", text(row(list, 1), "txt_message"));
        assertEquals("A new comment was added to a post", text(row(list, 2), "txt_message"));
        // The comment alert names the post that was commented on.
        assertEquals("Old sofa", text(row(list, 2), "txt_name"));
        // Opening the list marks the alerts seen, so the badge hides.
        assertNull(badge());
        click(row(list, 0), "layout_post");
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
        // The sold alert opens the watched post under its edited title.
        assertEquals("Blue car 2", shown("txt_name"));

        // Home is restarted twice to show the badge stays hidden after reopening and the list
        // still opens.
        for (int visit = 0; visit < 2; visit++) {
            App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
            assertNull(badge());
            App.item("listView", 10);
        }
        // Delete in the options menu asks first, then clears all of the user's alerts on the
        // server.
        App.menu("action_delete");
        assertTrue(App.texts().contains(string(R.string.are_you_sure_you_want_to_delete_alert)));
        App.tap("btn_ok");
        assertTrue(App.texts().contains(string(R.string.your_alerts_have_been_deleted)));
        App.tap("btn_ok");
        assertEquals(string(R.string.no_alerts_available), shown("txt_error"));
        assertFalse(App.server.store.alerts.stream().anyMatch(a -> a.user_id == me.user_id));
        // With nothing left, delete shows no confirmation.
        App.menu("action_delete");
        assertFalse(App.texts().contains(string(R.string.are_you_sure_you_want_to_delete_alert)));
        // A new comment from the seller raises one fresh alert, which the badge shows after home
        // restarts.
        Given.call("add_comment", "user_id", "" + seller.user_id, "post_id", "" + own.getPost_id(), "comment", "Price?", "language_id", "1");
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        assertEquals("1", badge());
    }

    /** Post allowance; the three switches change the stored setting, the replacement and others' post details; logout. */
    @Test
    public void settingsAllowanceSwitchesAndLogout() {
        Store.User me = register("Sami"), other = register("Olga");
        Post post = createPost(me, "Old lamp");
        signIn(me);
        App.item("listView", 6);
        assertEquals(Fragment_Settings.class, App.topFragment().getClass());
        // Days until the first of next month. For example, on the 20th of a 30-day month this
        // gives 11.
        java.time.LocalDate today = java.time.LocalDate.now();
        long days = java.time.temporal.ChronoUnit.DAYS.between(today, today.withDayOfMonth(1).plusMonths(1));
        // With one post already created, the free count shown is 9 and the paid count is 0.
        assertEquals("9", shown("txt_free_post_limit"));
        assertEquals("0", shown("txt_paid_post_limit"));
        assertEquals(days + " " + string(R.string.days), shown("txt_refresh_day"));
        assertEquals(string(R.string.logout), shown("txt_logout"));

        // One tap turns each switch off, so all three started on. The change reaches both the
        // stored Me and the server's user record.
        App.tap("switch_user_call");
        App.tap("switch_voice_message");
        App.tap("switch_notification");
        // Me is read through the current activity to see what the app stored.
        Me stored = new Me(App.current());
        assertFalse(stored.isCallEnable() || stored.isVoiceMessageEnable() || stored.isNotificationEnable());
        // The fields of me are read without reloading, so the object register returned is the
        // record the server updates.
        assertFalse(me.user_can_call || me.user_can_send_voice_message || me.notification_enable);
        App.tap("switch_notification");
        assertTrue(stored.isNotificationEnable() && me.notification_enable);

        // Language opens its own activity, so home is restarted to get back to settings.
        App.tap("layout_language");
        assertEquals(Activity_Language_Selection.class, App.current().getClass());
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        App.item("listView", 6);
        // Taken before logout to show that logout updated the device token record.
        long before = System.currentTimeMillis();
        App.tap("layout_logout");
        assertEquals(Activity_Banner.class, App.current().getClass());
        assertTrue(App.server.store.deviceTokens.stream().anyMatch(d -> d.user_id == me.user_id && d.updated >= before));
        // After logout, Me holds id 0, an empty username and no e-mail.
        Me gone = new Me(App.current());
        assertEquals(0, gone.getId());
        assertEquals("", gone.getUsername());
        assertNull(gone.getEmail());

        // Calls were turned off for me, so another user trying to call is told only messages work,
        // while contact still opens.
        signIn(other);
        openPost(post.getPost_id(), other);
        App.tap("btn_call");
        assertTrue(App.texts().contains(string(R.string.no_calling_feature_only_mesage)));
        App.tap("btn_ok");
        App.tap("btn_contact");
        assertEquals(Fragment_Contact_Seller.class, App.topFragment().getClass());
    }

    /** A guest's settings offer "login", hide the allowance and disable the switches; reporting asks to sign in. */
    @Test
    public void guestSettingsOfferLoginAndReportNeedsSignIn() {
        Post post = createPost(register("Sella"), "Fake watch");
        // No sign-in happens here, so openPost passes user id 0 for the guest.
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        openPost(post.getPost_id(), null);
        App.tap("btn_report");
        assertTrue(App.texts().contains(string(R.string.please_login_to_continue)));
        // Cancel on the sign-in prompt stays on the post.
        App.tap("btn_cancel");
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
        App.item("listView", 6);
        assertEquals(string(R.string.login), shown("txt_logout"));
        assertEquals(View.GONE, App.view("layout_post_details").getVisibility());
        assertFalse(App.view("switch_user_call").isEnabled());
        // For a guest the logout row acts as login and leads to Activity_Banner.
        App.tap("layout_logout");
        assertEquals(Activity_Banner.class, App.current().getClass());
    }

    /** Without favourites or alerts each list says so, and delete asks nothing. */
    @Test
    public void emptyFavouritesAndAlertsSaySo() {
        signIn(register("Nina"));
        App.item("listView", 2);
        assertEquals(string(R.string.no_favourites_available), shown("txt_error"));
        App.item("listView", 10);
        assertEquals(string(R.string.no_alerts_available), shown("txt_error"));
        App.menu("action_delete");
        assertFalse(App.texts().contains(string(R.string.are_you_sure_you_want_to_delete_alert)));
    }

    /** Edit profile refuses each invalid field with its message and sends nothing; a taken e-mail changes nothing. */
    @Test
    public void editProfileValidationAndTakenEmail() {
        Store.User me = register("Vito"), other = register("Olga");
        // Kept to compare after the refused attempts.
        String first = me.first_name, email = me.email;
        signIn(me);
        App.item("listView", 5);
        // With every field empty, each required field gets its own error.
        form("", "", "", "", "", "");
        assertEquals(string(R.string.please_enter_your_first_name), error("edt_first_name"));
        assertEquals(string(R.string.please_enter_your_last_name), error("edt_last_name"));
        assertEquals(string(R.string.please_enter_your_email_id), error("edt_email"));
        assertEquals(string(R.string.please_enter_your_mobile_number), error("edt_mobile"));
        // Three-letter names, an e-mail without @ and a four-digit mobile each fail their own
        // check.
        form("Ann", "Lee", "not-an-email", "1234", "", "");
        assertEquals(string(R.string.please_enter_at_least_4_letters), error("edt_first_name"));
        assertEquals(string(R.string.please_enter_at_least_4_letters), error("edt_last_name"));
        assertEquals(string(R.string.please_enter_valid_email_address), error("edt_email"));
        assertEquals(string(R.string.please_enter_valid_mobile_number), error("edt_mobile"));
        // With valid fields, mismatched passwords flag both password fields.
        form("Vitor", me.last_name, me.email, "0991234567", "newpass1", "newpass2");
        assertEquals(string(R.string.password_and_confirm_password_doesnt_matct), error("edt_password"));
        assertEquals(string(R.string.password_and_confirm_password_doesnt_matct), error("edt_confirm_password"));
        // The e-mail belongs to another user, so neither the new name nor the e-mail is saved.
        form("Vitor", me.last_name, other.email, "0991234567", "", "");
        assertFalse(App.texts().contains(string(R.string.your_profile_has_been_updated_successfully)));
        // secret1 is the password signIn types, so the password also stays unchanged.
        assertEquals(first + "|secret1|" + email, me.first_name + "|" + me.password + "|" + me.email);
    }

    /** Contact us refuses an empty form field by field and sends nothing. */
    @Test
    public void contactUsValidation() {
        // Opened as a guest, so the form starts empty.
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        App.item("listView", 7);
        // Counted first to show that no request gets stored.
        int before = App.server.store.supportRequests.size();
        App.tap("btn_submit");
        assertEquals(string(R.string.please_enter_valid_emailid), error("edt_email"));
        assertEquals(string(R.string.please_enter_your_first_name), error("edt_first_name"));
        assertEquals(string(R.string.please_enter_message), error("edt_message"));
        assertEquals(string(R.string.please_enter_your_mobile_number), error("edt_mobile"));
        // "a@b" is still refused as an e-mail, so nothing is sent even with the other fields
        // filled.
        App.type("edt_email", "a@b");
        App.type("edt_first_name", "Guest");
        App.type("edt_message", "Hi");
        App.type("edt_mobile", "0991");
        App.tap("btn_submit");
        assertEquals(string(R.string.please_enter_valid_emailid), error("edt_email"));
        assertEquals(before, App.server.store.supportRequests.size());
    }

    /** The form shows the stored user; a new photo and city and name are saved and show on reopening and to others. */
    @Test
    public void editProfileSavesPhotoCityAndNames() throws Exception {
        Store.User me = register("Mira");
        Post post = createPost(me, "Green chair");
        signIn(me);
        App.item("listView", 5);
        assertEquals(Fragment_Edit_Profile.class, App.topFragment().getClass());
        assertEquals(me.first_name, shown("edt_first_name"));
        assertEquals(me.last_name, shown("edt_last_name"));
        assertEquals(me.email, shown("edt_email"));
        // This is the mobile that register passes, and city 1 shows as Damascus.
        assertEquals("0991234567", shown("edt_mobile"));
        assertEquals("Damascus", shown("txt_select_city"));

        App.tap("iv_photo");
        App.tap("txt_gallery");
        // pick returns the bytes of the chosen image, compared later with the uploaded file.
        byte[] photo = App.pick();
        App.tap("txt_select_city");
        // City row 1 is Aleppo, stored as city_id 2.
        App.item("lst_items", 1);
        assertEquals("Aleppo", shown("txt_select_city"));
        // An Arabic first name checks that non-Latin text is saved and shown as typed.
        App.type("edt_first_name", "مارتا");
        App.type("edt_mobile", "0997654321");
        App.tap("btn_edit");
        assertTrue(App.texts().contains(string(R.string.your_profile_has_been_updated_successfully)));
        App.tap("btn_ok");
        assertEquals("مارتا", me.first_name);
        assertEquals(2, me.city_id);
        assertEquals("0997654321", me.mobile_number);
        // The image URL is the server base with /admin/ws/ replaced by /uploads/. The files map is
        // keyed by the path from "uploads/" on.
        assertTrue(me.user_image.startsWith(App.server.baseUrl().replace("/admin/ws/", "/uploads/")));
        assertTrue(java.util.Arrays.equals(photo, App.server.store.files.get(me.user_image.substring(me.user_image.indexOf("uploads/")))));

        // Reopening the form shows the saved values.
        App.back();
        App.item("listView", 5);
        assertEquals("مارتا", shown("edt_first_name"));
        assertEquals("Aleppo", shown("txt_select_city"));
        assertEquals("0997654321", shown("edt_mobile"));
        openPost(post.getPost_id(), null);
        // The post details show the seller's new first name followed by the last name.
        assertEquals("مارتا " + me.last_name, shown("txt_user_name"));
    }

    /** Contact details from the replacement; the form is filled for a signed-in user; sending stores it; links open mail and dialer. */
    @Test
    public void contactUsSendsRequestAndOpensLinks() {
        Store.User me = register("Cora");
        signIn(me);
        App.item("listView", 7);
        assertEquals(Fragment_Contact_Us.class, App.topFragment().getClass());
        assertEquals("+963 11 000000", shown("txt_mobile"));
        assertEquals("support@mail.test", shown("txt_email"));
        assertEquals("Main Street 1, Damascus", shown("txt_locate_us"));
        // For a signed-in user the name field is filled with the username, along with the e-mail
        // and mobile.
        assertEquals(me.username, shown("edt_first_name"));
        assertEquals(me.email, shown("edt_email"));
        assertEquals("0991234567", shown("edt_mobile"));

        App.type("edt_message", "Please enable 5 paid posts");
        App.tap("btn_submit");
        assertTrue(App.texts().contains(string(R.string.your_request_has_been_submited_to_customer_supporyt)));
        App.tap("btn_ok");
        // The message field is cleared once the request is accepted.
        assertEquals("", shown("edt_message"));
        // The newest request is the last one in the list.
        Store.SupportRequest s = App.server.store.supportRequests.get(App.server.store.supportRequests.size() - 1);
        assertEquals(me.user_id, s.user_id);
        assertEquals(me.username + "|" + me.email + "|0991234567|Please enable 5 paid posts",
                s.name + "|" + s.email + "|" + s.mobile_number + "|" + s.message);

        // The e-mail opens a mailto SENDTO intent, and the phone number opens the dialer.
        App.tap("txt_email");
        assertEquals(Intent.ACTION_SENDTO, last().getAction());
        assertEquals("mailto:support@mail.test", last().getData().toString());
        App.tap("txt_mobile");
        assertEquals(Intent.ACTION_DIAL, last().getAction());
        // The tel URI is decoded so the plus and spaces compare as shown.
        assertEquals("tel:+963 11 000000", Uri.decode(last().getData().toString()));
    }

    /** The about text from the replacement, shown formatted. */
    @Test
    public void aboutUsShowsFormattedText() {
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        App.item("listView", 8);
        assertEquals(Fragment_About_Us.class, App.topFragment().getClass());
        // trim drops the whitespace left by formatting, and no raw <p> tag remains.
        assertEquals("A marketplace for buying and selling in your city.", shown("txt_about_us").trim());
        assertFalse(shown("txt_about_us").contains("<p>"));
    }

    /** The drawer's Share and a post's share buttons open the chooser with the text each screen builds. */
    @Test
    public void shareOpensChooserWithText() {
        Store.User seller = register("Sella");
        Post post = createPost(seller, "Red bicycle");
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), true);
        App.item("listView", 9);
        assertEquals(Fragment_Share.class, App.topFragment().getClass());
        App.tap("iv_whatsapp");
        // The drawer's share text is the app message, a blank line, then Constant.ShareURL.
        assertEquals(string(R.string.checkout_this_shop_in_syria_app) + "\n\n" + com.jalrenex.controller.Constant.ShareURL, shared());

        openPost(post.getPost_id(), null);
        // The post text adds the title and the price as a double with SYP, so 150 becomes 150.0.
        String text = string(R.string.check_out_this_post_on_shop_in_syria_app) + " - Red bicycle 150.0 SYP\n\n"
                + com.jalrenex.controller.Constant.ShareURL;
        App.tap("iv_facebook");
        assertEquals(text, shared());
        // Send message on the details opens Fragment_Share, whose buttons share the same post
        // text.
        App.tap("btn_send_message");
        assertEquals(Fragment_Share.class, App.topFragment().getClass());
        App.tap("iv_email");
        assertEquals(text, shared());
    }

    /** A signed-in user reports a post: an empty reason is refused; a reason alone, then with a picture, is stored. */
    @Test
    public void reportAbuseWithAndWithoutPicture() throws Exception {
        Store.User seller = register("Sella"), me = register("Rita");
        Post post = createPost(seller, "Fake watch");
        signIn(me);
        openPost(post.getPost_id(), me);
        App.tap("btn_report");
        assertEquals(Fragment_Report_Abuse.class, App.topFragment().getClass());
        App.tap("btn_send");
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(string(R.string.please_write_your_message), String.valueOf(((TextView) App.view("edt_message")).getError()));
        assertTrue(reports(post).isEmpty());

        App.type("edt_message", "Fake ad");
        App.tap("btn_send");
        assertTrue(App.texts().contains(string(R.string.your_message_has_been_sent_successfully)));
        App.tap("btn_ok");
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
        assertEquals(1, reports(post).size());
        // Without a picture the image is empty, so the joined string ends with a bare separator.
        assertEquals(me.user_id + "|Fake ad|", reports(post).get(0).user_id + "|" + reports(post).get(0).reason + "|" + reports(post).get(0).image);

        App.tap("btn_report");
        // layout_add attaches a picture to the report.
        App.tap("layout_add");
        byte[] photo = App.pick();
        App.type("edt_message", "Stolen photo");
        App.tap("btn_send");
        App.tap("btn_ok");
        // The second report for this post is at index 1, because reports keeps the store's order.
        Store.Report r = reports(post).get(1);
        assertEquals("Stolen photo", r.reason);
        // The file stored under the path from "uploads/" on matches the picked bytes.
        assertTrue(java.util.Arrays.equals(photo, App.server.store.files.get(r.image.substring(r.image.indexOf("uploads/")))));
    }

    // ---- helpers

    private static String string(int id) {
        // Resolves a string resource through the test application.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Registers a user through userregistration; names are unique per call. */
    private static Store.User register(String first) {
        // A unique last name for each call keeps users apart; everyone is in city 1 with the same
        // mobile.
        return Given.register(first, Given.unique("User"), 1, "0991234567");
    }

    /** Signs in through the sign-in screen; ends on Home. */
    private static void signIn(Store.User u) {
        // Logs in with the e-mail and the fixed password secret1 used for every registered user.
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_In.class), true);
        App.type("edt_user_name", u.email);
        App.type("edt_password", "secret1");
        App.tap("btn_login");
        assertEquals(Activity_Home.class, App.current().getClass());
        // Checks that the sign-in was stored in Me, not only that Home opened.
        assertEquals(u.user_id, new Me(App.current()).getId());
    }

    /** Creates a post of the user through addeditpostads with one photo. */
    private static Post createPost(Store.User u, String title) {
        // Gson maps the JSON returned by Given.post onto the app's Post model.
        return new Gson().fromJson(Given.post(u.user_id, 1, "category_id", "1", "sub_category_id", "10", "city_id", "1", "title", title,
                "comment", "As new", "price", "150", "payment_method", "cash"), Post.class);
    }

    /** The post as the viewer gets it from getpostads, opened in its details as the post list does. */
    private static void openPost(int postId, Store.User viewer) {
        // A null viewer is sent as user id 0, and the post is looked up among category 1's posts.
        JsonObject r = Given.call("getpostads", "language_id", "1", "user_id", "" + (viewer == null ? 0 : viewer.user_id),
                "category_id", "1");
        Post post = null;
        // If the id is not in the response, post stays null and the fragment gets null.
        for (Post p : new Gson().fromJson(r.get("data"), Post[].class)) if (p.getPost_id() == postId) post = p;
        ((Activity_Home) App.current()).addFragment(Fragment_Post_Details.newInstance(post), true);
        // settle lets the fragment transaction run before callers look up views.
        App.settle();
    }

    private static Store.Link link(List<Store.Link> links, Store.User u, Post p) {
        // Returns the first link matching both ids, or null.
        for (Store.Link l : links) if (l.user_id == u.user_id && l.post_id == p.getPost_id()) return l;
        return null;
    }

    /** The shown row of a list or grid (or, when not laid out, the one its adapter makes). */
    private static View row(AdapterView<?> list, int position) {
        // Child views are indexed from the first visible position, so the position is offset by
        // it.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(id(id))).getText().toString();
    }

    private static void click(View row, String id) {
        row.findViewById(id(id)).performClick();
        App.settle();
    }

    private static int id(String name) {
        // getIdentifier returns 0 for an unknown name, so a misspelt id fails on the following
        // lookup.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.jalrenex");
    }

    private static String shown(String id) {
        return ((TextView) App.view(id)).getText().toString();
    }

    /** The My Alerts badge of the drawer, null when hidden. */
    private static String badge() {
        // Drawer row 10 is My Alerts.
        View row = row((AdapterView<?>) App.view("listView"), 10);
        TextView counter = row.findViewById(id("txt_counter"));
        // Any visibility other than VISIBLE counts as hidden.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    private static String error(String id) {
        CharSequence e = ((TextView) App.view(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Fills the edit-profile form and taps save. */
    private static void form(String first, String last, String email, String mobile, String password, String confirm) {
        App.type("edt_first_name", first);
        App.type("edt_last_name", last);
        App.type("edt_email", email);
        App.type("edt_mobile", mobile);
        App.type("edt_password", password);
        App.type("edt_confirm_password", confirm);
        // All six fields are overwritten on each call, so earlier values never carry over.
        App.tap("btn_edit");
    }

    private static Intent last() {
        // The most recent intent in App.external, which the mail, dialer and share checks read.
        return App.external.get(App.external.size() - 1);
    }

    /** The text handed to the last share chooser. */
    private static String shared() {
        assertEquals(Intent.ACTION_CHOOSER, last().getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<Store.Report> reports(Post p) {
        List<Store.Report> l = new ArrayList<>();
        // Keeps the store's order, so reports come oldest first.
        for (Store.Report r : App.server.store.reports) if (r.post_id == p.getPost_id()) l.add(r);
        return l;
    }
}
