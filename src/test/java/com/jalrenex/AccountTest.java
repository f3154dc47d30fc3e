/*
 * Robolectric scenarios that drive the banner, language choice, sign-up, sign-in, forgot-password
 * and guest flows through the App helpers, checking both what the screens show and what the
 * in-process server Store recorded. The Store outlives each test, so @Before snapshots its offer
 * views and @After puts them back, and bannerWithoutWebsiteImageOrOffers restores the offer it
 * edits in a finally block. Users are registered under Given.unique values against that shared
 * Store. Outside intents collect in App.external and are read back by position, with App.settle
 * pumping pending work until they arrive.
 */
package com.jalrenex;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.jalrenex.activity.Activity_Banner;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Language_Selection;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.activity.Activity_Sign_Up;
import com.jalrenex.helper.ShareWith;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Language;
import com.jalrenex.model.Me;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private List<Store.View> views;

    @Before
    public void english() {
        // Me caches the language in a static field that outlives the per-test preferences.
        new Me(RuntimeEnvironment.getApplication()).setLanguage(Language.GET_ENGLISH());
        // Takes a new list because the tests add to and remove from the live one.
        views = new ArrayList<>(App.server().store.offerViews);
    }

    /** Leaves the offer view counts as found, for tests that expect the seed's. */
    @After
    public void forgetViews() {
        // Refills the same list in place rather than replacing it, so the Store keeps the object
        // it owns.
        App.server.store.offerViews.clear();
        App.server.store.offerViews.addAll(views);
    }

    /** Splash, banner with dots and counts; paging counts the shown offer; Next: language without a user, Home with one. */
    @Test
    public void bannerPagesCountViewsAndNextFollowsTheUser() {
        Store store = App.server().store;
        // Taken before launch, so the number shown on the second page is compared against views
        // recorded before this test touches offer 2.
        long seen2 = store.offerViews.stream().filter(v -> v.id == 2).count();
        App.launch(true);
        assertEquals(Activity_Banner.class, App.current().getClass());
        assertEquals(View.VISIBLE, App.view("indicator").getVisibility());
        // Viewer key under which the banner records this device's views.
        String device = Util.getUniquePsuedoID();
        assertTrue(store.offerViews.stream().anyMatch(v -> v.id == 1 && v.viewer.equals(device)));
        // Drops this device's earlier views of offer 2, so the match after paging can only come
        // from the page change itself.
        store.offerViews.removeIf(v -> v.id == 2 && v.viewer.equals(device));
        // Index 1 is the second offer, id 2.
        App.item("view_pager", 1);
        assertEquals(1, ((ViewPager) App.view("view_pager")).getCurrentItem());
        assertEquals(String.valueOf(seen2), text("txt_view"));
        assertTrue(store.offerViews.stream().anyMatch(v -> v.id == 2 && v.viewer.equals(device)));
        App.tap("layout_next");
        assertEquals(Activity_Language_Selection.class, App.current().getClass());

        // With a stored user, the same Next button leads to Home instead of language selection.
        Given.signIn(register());
        App.launch(true);
        App.tap("layout_next");
        assertEquals(Activity_Home.class, App.current().getClass());
    }

    /** The share icon toggles the row; Facebook goes through ShareWith; SMS shares the downloaded image; the site opens. */
    @Test
    public void bannerSharesTheShownOffer() {
        App.launch(true);
        App.tap("iv_share");
        assertEquals(View.VISIBLE, App.view("layout_share").getVisibility());
        assertTrue(App.texts().containsAll(List.of("Visit website", "Share", "Facebook", "Instagram", "Email", "SMS", "Twitter")));
        assertEquals(Color.WHITE, ((TextView) App.view("txt_website")).getCurrentTextColor());
        App.tap("iv_share");
        assertEquals(View.GONE, App.view("layout_share").getVisibility());
        App.tap("iv_share");

        // peekNextStartedActivity below reads the started intent without consuming it.
        App.view("iv_facebook").performClick();
        Intent fb = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ShareWith.class.getName(), fb.getComponent().getClassName());
        assertEquals("Spring sale", fb.getStringExtra("title"));
        // The Facebook message keeps two spaces before Link, while the SMS text in the second
        // share has none; both strings are pinned exactly.
        assertEquals("Phone:+963991000001\n  Link:https://shop.example/spring", fb.getStringExtra("message"));
        // The image URL is the server base with admin/ws/ swapped for the static path, e.g.
        // .../admin/ws/ becomes .../static/offer_banner1.png.
        assertEquals(App.server.baseUrl().replace("admin/ws/", "static/offer_banner1.png"), fb.getStringExtra("image_url"));
        assertEquals("fb", fb.getStringExtra("type"));
        // Lets the image download finish before the first chooser is read.
        App.settle();
        Intent sent = shared(1);
        assertEquals("Spring sale", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("offer_banner1.png"));
        // Sharing leaves the banner on screen.
        assertEquals(Activity_Banner.class, App.current().getClass());

        App.tap("iv_share");
        App.tap("iv_sms");
        // Picking a channel closes the share row again.
        assertEquals(View.GONE, App.view("layout_share").getVisibility());
        sent = shared(2);
        assertEquals("image/*", sent.getType());
        assertEquals("Phone:+963991000001\nLink:https://shop.example/spring", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The downloaded image rides along as a stream, unlike the e-mail share with a missing
        // image.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        App.tap("txt_website");
        // The last outside intent, since the earlier ones are the two share choosers.
        Intent site = App.external.get(App.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://shop.example/spring"), site.getData());
    }

    /** No website: the "no web url" dialog; an image that can't be had is shared as text; no offers: the message. */
    @Test
    public void bannerWithoutWebsiteImageOrOffers() {
        Store store = App.server().store;
        JsonObject spring = store.offer(1);
        // Deep copy so the finally block can restore every property even after the edits below.
        JsonObject copy = spring.deepCopy();
        try {
            spring.addProperty("website", "");
            // A path the server has no file for, so the image download cannot succeed.
            spring.addProperty("image", "static/none.png");
            // Launched after the edits, so the banner loads the changed offer.
            App.launch(true);
            App.tap("txt_website");
            assertTrue(App.texts().contains("No website is available for this offer."));
            App.tap("btn_ok");
            App.tap("iv_share");
            App.tap("iv_email");
            // Without an image, the share falls back to text/plain with no stream.
            Intent sent = shared(1);
            assertEquals("text/plain", sent.getType());
            assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

            // Deactivating every offer leaves the banner with nothing to page.
            store.offers.forEach(o -> o.addProperty("active", false));
            // Relaunched so the banner reloads the now inactive list.
            App.launch(true);
            assertEquals("No offers available", text("txt_error"));
            assertEquals(View.GONE, App.view("view_pager").getVisibility());
        } finally {
            // Runs even when an assertion fails, so later tests see active offers and the original
            // offer 1.
            store.offers.forEach(o -> o.addProperty("active", true));
            // Clears and refills the same JsonObject, because store.offers still holds this
            // instance.
            spring.entrySet().clear();
            copy.entrySet().forEach(e -> spring.add(e.getKey(), e.getValue()));
        }
    }

    /** Arabic is stored as 2; the next screens are Arabic and right to left, the terms come in Arabic; names and password keep what was typed. */
    @Test
    public void arabicIsStoredAndUsed() {
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Language_Selection.class), true);
        App.tap("btn_arabic");
        assertEquals(Activity_Sign_In.class, App.current().getClass());
        // Arabic is stored as id 2, the value Language.GET_ARABIC builds.
        assertEquals(2, new Me(App.current()).getLanguage_Id());
        assertEquals(View.LAYOUT_DIRECTION_RTL, App.current().getResources().getConfiguration().getLayoutDirection());
        assertEquals("تسجيل الدخول", text("btn_login"));
        App.tap("btn_sign_up");
        App.tap("txt_terms_conditions");
        assertTrue(App.texts().contains("انشر فقط ما تملكه. كن صادقا ومهذبا."));
        App.tap("btn_accept");
        String email = Given.unique("maryam") + "@mail.test";
        type("edt_first_name", "مريم");
        type("edt_last_name", "خليل");
        type("edt_email", email);
        type("edt_mobile", "0991234567");
        // Mixed Arabic letters and digits check that the password is stored as typed.
        type("edt_password", "وردة2024");
        type("edt_confirm_password", "وردة2024");
        App.tap("txt_select_city");
        // First city in the sheet.
        App.item("lst_items", 0);
        App.tap("btn_sign_up");
        App.tap("btn_ok");
        App.tap("btn_login");
        assertEquals(Activity_Home.class, App.current().getClass());
        Store.User u = App.server.store.userByEmail(email);
        // The username is the first name plus the last name with nothing between; Arabic has no
        // case, so nothing is lowered.
        assertEquals(List.of("مريم", "خليل", "مريمخليل", "وردة2024"), List.of(u.first_name, u.last_name, u.username, u.password));
        App.tap("iv_add_post");
        // The add-post screen greets the user by that username.
        assertTrue(App.texts().contains(App.current().getString(R.string.hi) + " مريمخليل"));
    }

    /** Terms, city picker, registration; Sign In then has the e-mail and password. */
    @Test
    public void signUpRegistersAndFillsSignIn() {
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_In.class), true);
        App.tap("btn_sign_up");
        assertEquals(Activity_Sign_Up.class, App.current().getClass());
        App.tap("txt_terms_conditions");
        assertTrue(App.texts().contains("Post only items you own. Be honest and polite."));
        App.tap("btn_accept");
        // Given.unique makes both values new on every run against the shared Store.
        String email = Given.unique("new") + "@mail.test", first = Given.unique("Nora");
        fillSignUp(first, "Hadid", email, "secret9", "secret9");
        App.tap("btn_sign_up");
        assertTrue(App.texts().contains("Registration successful."));
        Store.User u = App.server.store.userByEmail(email);
        assertEquals(first, u.first_name);
        assertEquals("Hadid", u.last_name);
        // The username is first plus last name, lower-cased, e.g. "NoraX" and "Hadid" give
        // "noraxhadid".
        assertEquals((first + "hadid").toLowerCase(), u.username);
        assertEquals("0991234567", u.mobile_number);
        // Aleppo, picked at index 1 of the city sheet in fillSignUp, is stored as city 2.
        assertEquals(2, u.city_id);
        // New accounts start with notifications, calls and voice messages all enabled.
        assertTrue(u.notification_enable && u.user_can_call && u.user_can_send_voice_message);
        App.tap("btn_ok");
        assertEquals(Activity_Sign_In.class, App.current().getClass());
        // After OK, Sign In is pre-filled with the registered e-mail and password.
        assertEquals(email, text("edt_user_name"));
        assertEquals("secret9", text("edt_password"));
    }

    /** Every sign-up message, the missing city, and an e-mail that is already registered. */
    @Test
    public void signUpValidatesTheForm() {
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_Up.class), true);
        // An empty form first raises the city dialog; the field errors below are all set by that
        // same tap.
        App.tap("btn_sign_up");
        assertTrue(App.texts().contains("Please select a city."));
        App.tap("btn_ok");
        assertError("edt_first_name", "Please enter your first name");
        assertError("edt_last_name", "Please enter your last name");
        assertError("edt_email", "Please enter your email address");
        assertError("edt_mobile", "Please enter your mobile number");
        assertError("edt_password", "Please enter your password");
        assertError("edt_confirm_password", "Please re-enter your password");

        // Each value breaks its rule: Abc has 3 letters and Xy 2 against a minimum of 4, 12345 has
        // 5 characters against 6, and nomail is not an address.
        fillSignUp("Abc", "Xy", "nomail", "12345", "12345");
        App.tap("btn_sign_up");
        assertError("edt_first_name", "Please enter at least 4 letters");
        assertError("edt_last_name", "Please enter at least 4 letters");
        assertError("edt_password", "Password must be at least 6 characters");
        assertError("edt_email", "Please enter a valid email address");

        // An e-mail that is already registered, so the server's duplicate check is reached once
        // the passwords match.
        String email = register().email;
        fillSignUp(Given.unique("Omar"), "Saleh", email, "secret9", "secret8");
        App.tap("btn_sign_up");
        assertError("edt_password", "Password and confirm password do not match");
        assertError("edt_confirm_password", "Password and confirm password do not match");
        type("edt_confirm_password", "secret9");
        App.tap("btn_sign_up");
        assertTrue(App.texts().contains("This email address is already registered."));
        // The refused sign-up added no second user with that e-mail.
        assertEquals(1, App.server.store.users.stream().filter(u -> u.email.equals(email)).count());
    }

    /** A right password stores the user with the push token and opens Home. */
    @Test
    public void signInStoresTheUserAndOpensHome() {
        Store.User u = register();
        String email = u.email;
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_In.class), true);
        type("edt_user_name", email);
        type("edt_password", "secret1");
        App.tap("btn_login");
        assertEquals(Activity_Home.class, App.current().getClass());
        Me me = new Me(App.current());
        assertEquals(u.user_id, me.getId());
        assertEquals(u.first_name, me.getFirstName());
        assertEquals("Tester", me.getLastNam());
        assertEquals(email, me.getEmail());
        // City 3 is the one register() passes, which the Store names Dubai.
        assertEquals(3, me.getCity().getId());
        assertEquals("Dubai", me.getCity().getName());
        assertTrue(me.isCallEnable() && me.isVoiceMessageEnable() && me.isNotificationEnable());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, me.getFcmToken());
        // The same token reached the server's device list for this user.
        assertTrue(App.server.store.deviceTokens.stream().anyMatch(d -> d.user_id == u.user_id && token.equals(d.device_token)));
    }

    /** Sign-in messages, a wrong password and a deactivated account. */
    @Test
    public void signInRefusesBadInput() {
        String email = register().email;
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_In.class), true);
        App.tap("btn_login");
        // Both empty fields are flagged by a single tap.
        assertError("edt_user_name", "Please enter your email");
        assertError("edt_password", "Please enter your password");
        type("edt_user_name", "nomail");
        type("edt_password", "12345");
        App.tap("btn_login");
        assertError("edt_user_name", "Please enter a valid email address");
        assertError("edt_password", "Password must be at least 6 characters");
        type("edt_user_name", email);
        type("edt_password", "wrong12");
        App.tap("btn_login");
        assertTrue(App.texts().contains("Please check your email and password."));
        App.tap("btn_ok");
        // Deactivated on the server between attempts, so the next login uses the right password
        // and still fails.
        App.server.store.userByEmail(email).active = false;
        type("edt_password", "secret1");
        App.tap("btn_login");
        assertTrue(App.texts().containsAll(List.of("Account Suspended", "Your account has been deactivated. Please contact us.")));
        assertEquals(Activity_Sign_In.class, App.current().getClass());
        // Id 0 shows that nothing was stored for the suspended account.
        assertEquals(0, new Me(App.current()).getId());
    }

    /** The forgot-password dialog checks the e-mail, then the server tells registered from unknown ones. */
    @Test
    public void forgotPasswordSendsAResetForRegisteredEmails() {
        String email = register().email;
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Sign_In.class), true);
        App.tap("txt_forgot_password");
        App.tap("btn_submit");
        assertError("edt_email", "Please enter your email");
        type("edt_email", "nomail");
        App.tap("btn_submit");
        assertError("edt_email", "Please enter a valid email address");
        type("edt_email", email);
        App.tap("btn_submit");
        assertTrue(App.texts().contains("Your password reset request has been sent. Please check your email."));
        // The server logged a reset for the registered e-mail.
        assertTrue(App.server.store.passwordResets.stream().anyMatch(r -> r.email.equals(email)));
        App.tap("btn_ok");
        App.tap("txt_forgot_password");
        // A well-formed but unknown address passes the form check and is refused by the server.
        type("edt_email", Given.unique("nobody") + "@mail.test");
        App.tap("btn_submit");
        assertTrue(App.texts().contains("Please enter a valid registered email address."));
    }

    /** Banner, English, guest: Home; member-only drawer items ask to log in, OK opens Sign In. */
    @Test
    public void guestReachesHomeAndMemberItemsAskToLogIn() {
        App.launch(true);
        App.tap("layout_next");
        App.tap("btn_english");
        assertEquals(1, new Me(App.current()).getLanguage_Id());
        assertEquals("Login", text("btn_login"));
        App.tap("layout_guest");
        assertEquals(Activity_Home.class, App.current().getClass());
        // Member-only drawer positions; Cancel keeps Home, while OK on item 10 opens Sign In.
        for (int item : new int[]{2, 3, 4, 5, 10}) {
            App.item("listView", item);
            assertTrue(App.texts().contains("Please log in to continue."));
            App.tap(item == 10 ? "btn_ok" : "btn_cancel");
            assertEquals(item == 10 ? Activity_Sign_In.class : Activity_Home.class, App.current().getClass());
        }
    }

    private static String text(String id) {
        return ((TextView) App.view(id)).getText().toString();
    }

    private static void type(String id, String text) {
        App.type(id, text);
    }

    private static void assertError(String id, String error) {
        CharSequence e = ((EditText) App.view(id)).getError();
        // The field id is the failure message, and a missing error compares as null.
        assertEquals(id, error, e == null ? null : e.toString());
    }

    /** Fills the sign-up form and picks Aleppo in the city sheet. */
    private static void fillSignUp(String first, String last, String email, String password, String confirm) {
        type("edt_first_name", first);
        type("edt_last_name", last);
        type("edt_email", email);
        type("edt_mobile", "0991234567");
        type("edt_password", password);
        type("edt_confirm_password", confirm);
        App.tap("txt_select_city");
        assertTrue(App.texts().contains("Select City"));
        assertTrue(App.texts().containsAll(List.of("Damascus", "Aleppo", "Dubai")));
        App.item("lst_items", 1);
        assertEquals("Aleppo", text("txt_select_city"));
    }

    /** The chooser the app sent as the n-th outside intent (waiting for the image download), unwrapped. */
    private static Intent shared(int n) {
        // Pumps pending work up to 50 times until the n-th outside intent exists; if it never
        // does, get below throws.
        for (int i = 0; i < 50 && App.external.size() < n; i++) App.settle();
        Intent chooser = App.external.get(n - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A user in Dubai registered through the web service. */
    private static Store.User register() {
        // City 3, Dubai in the Store, matching what signInStoresTheUserAndOpensHome expects.
        return Given.register("Test", "Tester", 3, "0990000000");
    }
}
