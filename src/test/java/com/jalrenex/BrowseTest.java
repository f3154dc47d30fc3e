/*
 * Robolectric tests of browsing, each starting as a guest and setting up data through Given calls
 * to the stub server or by editing App.server.store directly. Each test starts Activity_Home
 * through App, drives it with App gestures, and asserts on fragments, view texts, adapter
 * contents, recorded external intents and the store's records. The stub server and its store
 * outlive single tests, so titles and keywords carry Given.unique suffixes to keep lists from
 * matching posts left by other tests. Post list rows are read by binding adapter holders directly,
 * which also reaches rows off screen.
 */
package com.jalrenex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.adapter.Adapter_Post;
import com.jalrenex.controller.AppController;
import com.jalrenex.fragment.*;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Category;
import com.jalrenex.model.Me;
import com.jalrenex.model.Offer;
import com.jalrenex.model.Post;
import com.jalrenex.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing: home and drawer, category grid, sub-categories, post lists, search, post details, VIP users, offers. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static Context APP;

    @Before
    public void guest() {
        // App.server() runs before any app code so the app talks to the stub. The logout makes
        // every test begin as a guest, whatever an earlier test signed in.
        APP = RuntimeEnvironment.getApplication();
        App.server();
        new Me(APP).logout();
    }

    /** Drawer rows open their screens for a member; the badge counts unseen alerts; post statistics are kept. */
    @Test
    public void homeDrawerOpensEveryRowCountsUnseenAlertsAndKeepsPostStatistics() throws Exception {
        Store.User owner = register("Olga", 1);
        int post = id(createPost(owner.user_id, "Desk " + Given.unique("t"), 80, 3, 31, 0, 1, 1, "[]"), "post_id");
        for (String name : new String[]{"Carl", "Cora"}) {
            // Two other users comment on the owner's post, giving activity on a post the owner
            // has.
            Given.call("add_comment", "user_id", "" + register(name, 1).user_id, "post_id", "" + post, "comment", "Hi", "language_id", "1");
        }
        Given.signIn(owner);
        // Seeds the unseen alert count locally; the badge on drawer row 10 must show it.
        new Me(APP).setAlertCount(1);
        home();
        App.drawer();
        assertTrue(((DrawerLayout) App.view("drawer_layout")).isDrawerOpen(GravityCompat.START));
        assertEquals(11, ((ListView) App.view("listView")).getAdapter().getCount());
        // Row 10 is the last of the 11 drawer rows, the one the screens array maps to
        // Fragment_My_Alert.
        TextView badge = (TextView) App.view("listView", 10, "txt_counter");
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
        // These limits are filled in from the server's answer during home's settle. With the one
        // post this owner made, the free limit 9 sits one below the total 10.
        assertEquals(9, AppController.getInstance().getFree_post_limit());
        assertEquals(0, AppController.getInstance().getPaid_post_limit());
        assertEquals(10, AppController.getInstance().getFree_post_total_limit());
        assertFalse(AppController.getInstance().getMonthly_refresh_cycle().isEmpty());
        Class<?>[] screens = {Fragment_Special_Offers.class, Fragment_Advance_Search.class, Fragment_My_Favorites.class,
                Fragment_My_Post.class, Fragment_My_Messages.class, Fragment_Edit_Profile.class, Fragment_Settings.class,
                Fragment_Contact_Us.class, Fragment_About_Us.class, Fragment_Share.class, Fragment_My_Alert.class};
        // Rows are opened one after another without going back; row i must show screens[i].
        for (int i = 0; i < screens.length; i++) {
            App.item("listView", i);
            assertEquals(screens[i], App.topFragment().getClass());
        }
    }

    /** A guest sees the first city; member rows ask to log in; OK opens sign-in. */
    @Test
    public void guestIsAskedToLogInOnMemberRows() {
        home();
        assertEquals("Damascus", text("txt_city"));
        // The rows that need an account, per the screens array of the first test: favourites, my
        // posts, messages, edit profile and alerts.
        for (int row : new int[]{2, 3, 4, 5, 10}) {
            App.item("listView", row);
            assertTrue(App.texts().contains(APP.getString(R.string.please_login_to_continue)));
            App.tap("btn_cancel");
            // Cancel must leave the home grid in place.
            assertEquals(Fragment_Category_List.class, App.topFragment().getClass());
        }
        App.item("listView", 2);
        App.tap("btn_ok");
        // The sign-in activity arrives through follow, which pushed it on App's stack.
        assertEquals(Activity_Sign_In.class, App.current().getClass());
    }

    /** A UID answer to get_post_statistics: "account suspended" over Contact Us, OK logs out. */
    @Test
    public void suspendedAccountSeesDialogOverContactUsAndIsLoggedOut() throws Exception {
        Store.User user = register("Sven", 1);
        Given.signIn(user);
        // Made inactive after sign-in, so the home screen's load is what meets the suspended
        // account.
        App.server.store.user(user.user_id).active = false; // admin-only flag: no endpoint sets it
        home();
        assertTrue(App.texts().contains(APP.getString(R.string.account_suspended)));
        assertEquals(Fragment_Contact_Us.class, App.topFragment().getClass());
        App.tap("btn_ok");
        // Id 0 stands for a logged-out member here, as after the @Before logout.
        assertEquals(0, new Me(APP).getId());
    }

    /** Menu search opens Advanced search (Back returns), home clears the back stack, Back on an empty stack asks to exit. */
    @Test
    public void menuSearchAndHomeAndBackAsksToExitOnAnEmptyStack() {
        Activity_Home home = home();
        App.item("listView", 0);
        App.menu("action_search");
        assertEquals(Fragment_Advance_Search.class, App.topFragment().getClass());
        App.back();
        // Back returns to the row opened before the search, and the search screen's sub-category
        // text must be gone with it.
        assertEquals(Fragment_Special_Offers.class, App.topFragment().getClass());
        assertFalse(App.texts().contains(APP.getString(R.string.select_sub_category)));
        // Row 8 (About Us) builds up a back stack that action_home must then clear.
        App.item("listView", 8);
        App.menu("action_home");
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Fragment_Category_List.class, App.topFragment().getClass());
        App.back();
        // With an empty back stack, Back asks before leaving; Cancel keeps the activity and OK
        // finishes it.
        assertTrue(App.texts().contains(APP.getString(R.string.are_you_sure_you_want_to_exit_the_app)));
        App.tap("btn_cancel");
        assertFalse(home.isFinishing());
        App.back();
        App.tap("btn_ok");
        assertTrue(home.isFinishing());
    }

    /** The grid: VIP tile, latest tile, then the server's categories; the city label and its picker. */
    @Test
    public void categoryGridShowsTilesAndTheCityPickerChangesTheCity() throws Exception {
        // City 2 is the member's city, so the label shows it rather than the guest's first city.
        Given.signIn(register("Gina", 2));
        home();
        AdapterView<?> grid = (AdapterView<?>) App.view("grd_category");
        // Two fixed tiles come before the server's root categories: VIP with id -1, then latest
        // with id 0.
        assertEquals(App.server.store.children(0).size() + 2, grid.getAdapter().getCount());
        assertEquals(-1, ((Category) grid.getAdapter().getItem(0)).getId());
        assertEquals(APP.getString(R.string.vip), ((Category) grid.getAdapter().getItem(0)).getName());
        assertEquals(0, ((Category) grid.getAdapter().getItem(1)).getId());
        assertEquals("Cars", ((Category) grid.getAdapter().getItem(2)).getName());
        assertEquals("Aleppo", text("txt_city"));
        App.tap("txt_city");
        // Picker position 2 must give the third city, and the filter city id must follow the
        // label.
        App.item("lst_items", 2);
        assertEquals("Dubai", text("txt_city"));
        assertEquals(3, AppController.getInstance().getFilter_city().getId());
        // Tile 1 is the latest tile, which opens a post list directly.
        App.item("grd_category", 1);
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
    }

    /** A tile lists its sub-categories, one group open at a time; an item or an item-less group opens its posts. */
    @Test
    public void subCategoriesKeepOneGroupOpenAndOpenPostLists() throws Exception {
        int seller = register("Sami", 1).user_id;
        String sedan = "Sedan " + Given.unique("t"), other = "Jeep " + Given.unique("t");
        // One post sits under an item (sub-sub-category 101); the other sits in sub-category 11
        // with no item (0), so that group opens posts itself.
        createPost(seller, sedan, 9000, 1, 10, 101, 1, 1, "[]");
        createPost(seller, other, 7000, 1, 11, 0, 1, 1, "[]");
        home();
        App.item("grd_category", 2);
        assertEquals(Fragment_Sub_Category_List.class, App.topFragment().getClass());
        ExpandableListView list = (ExpandableListView) App.view("lst_category");
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Expanding group 0 turns flat positions into: 0 the group, then its items, then group 1.
        // Position 3 is expected to reach group 1, and position 2 an item of group 0.
        App.item("lst_category", 0);
        assertTrue(list.isGroupExpanded(0));
        App.item("lst_category", 3);
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
        assertTrue(rows().contains(other + " 7000.00"));
        App.back();
        list = (ExpandableListView) App.view("lst_category");
        // Coming back rebuilds the fragment with all groups collapsed. Expanding group 0 again
        // must leave group 1 closed.
        assertFalse(list.isGroupExpanded(0));
        App.item("lst_category", 0);
        assertFalse(list.isGroupExpanded(1));
        App.item("lst_category", 2);
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
        assertEquals("Family", ((Category) App.topFragment().getArguments().getParcelable("category")).getName());
        assertTrue(rows().contains(sedan + " 9000.00"));
        // The item list holds only its own post, not the group-level one.
        assertFalse(rows().contains(other + " 7000.00"));
    }

    /** The category's posts of the filter city with a list offer after the fourth; grid/list switch; sort sheet. */
    @Test
    public void postListShowsCityPostsWithOffersSwitchesLayoutAndSorts() throws Exception {
        int seller = register("Pia", 1).user_id;
        String t = Given.unique("t");
        for (int price : new int[]{50, 10, 40, 20, 30}) createPost(seller, "Case " + price + t, price, 3, 30, 301, 1, 1, "[]");
        // Same category in city 2, so the list filtered to city 1 must not show it.
        createPost(seller, "Case 99" + t, 99, 3, 30, 301, 2, 1, "[]");
        home();
        // The first open gets a timed-out offer request. The list must still load its posts, hide
        // the spinner, and show no ad row.
        App.failNext("offerlist");
        open(Fragment_Post_List.newInstance(new Category(301, "Accessories", ""), null, null, null));
        assertEquals(View.GONE, App.view("progress_bar").getVisibility());
        assertTrue(rows().contains("Case 50" + t + " 50.00"));
        assertFalse(rows().contains("AD"));
        App.back();
        open(Fragment_Post_List.newInstance(new Category(301, "Accessories", ""), null, null, null));
        List<String> rows = rows();
        // With offers loaded, an ad row sits at index 4, after the fourth post.
        assertEquals("AD", rows.get(4));
        for (int price : new int[]{50, 10, 40, 20, 30}) assertTrue(rows.contains("Case " + price + t + " " + price + ".00"));
        assertFalse(rows.toString().contains("Case 99" + t));
        RecyclerView list = (RecyclerView) App.view("lst_product");
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        App.tap("iv_list");
        list = (RecyclerView) App.view("lst_product");
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Fragment_Post_List.LIST, ((Adapter_Post) list.getAdapter()).getTYPE());
        App.tap("iv_grid");
        assertEquals(Fragment_Post_List.GRID, ((Adapter_Post) ((RecyclerView) App.view("lst_product")).getAdapter()).getTYPE());
        // Each triple is a sort sheet position, a price expected earlier and a price expected
        // later: position 1 ascending, position 2 descending.
        int[][] orders = {{1, 10, 50}, {2, 50, 10}};
        for (int[] o : orders) {
            App.tap("txt_sort");
            App.item("lst_items", o[0]);
            rows = rows();
            assertEquals("AD", rows.get(4));
            assertTrue(rows.indexOf("Case " + o[1] + t + " " + o[1] + ".00") < rows.indexOf("Case " + o[2] + t + " " + o[2] + ".00"));
            List<Double> prices = prices(rows), sorted = new ArrayList<>(prices);
            // Prices are read from the non-AD rows. Ascending must give 10, 20, 30, 40, 50, and
            // the ad stays at index 4 whatever the order.
            sorted.sort(o[0] == 1 ? Double::compare : (a, b) -> Double.compare(b, a));
            assertEquals(sorted, prices);
        }
        App.tap("txt_sort");
        App.item("lst_items", 0);
        rows = rows();
        assertTrue(rows.indexOf("Case 10" + t + " 10.00") < rows.indexOf("Case 20" + t + " 20.00"));
        // The ad row links to offer 3's website, which must be the first external intent.
        tapRow(4, R.id.iv_ads);
        assertEquals(App.server.store.offer(3).get("website").getAsString(), App.external.get(0).getDataString());
        tapRow(rows.indexOf("Case 10" + t + " 10.00"), R.id.layout_default);
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
        assertEquals("Case 10" + t, text("txt_name"));

        // With no app for the ad's link, or no link at all (the admin left it empty), a tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.back();
        tapRow(4, R.id.iv_ads);
        JsonObject offer = App.server.store.offer(3);
        String website = offer.get("website").getAsString();
        // The website is blanked only while the list loads, so the app holds the empty link;
        // restoring it afterwards keeps the store intact for later tests.
        offer.addProperty("website", "");
        open(Fragment_Post_List.newInstance(new Category(301, "Accessories", ""), null, null, null));
        offer.addProperty("website", website);
        App.external.clear();
        tapRow(4, R.id.iv_ads);
        assertTrue(App.external.isEmpty());
    }

    /** Category, sub-category and item from the sheets, price range, keyword and city: only matching posts. */
    @Test
    public void advancedSearchListsOnlyMatchingPosts() throws Exception {
        int seller = register("Sara", 1).user_id;
        String k = Given.unique("t");
        // Only a and b should match. c costs 50, above 45; d lacks the keyword; e is in city 1; f
        // sits under item 300 instead of 301.
        createPost(seller, "Lamp " + k + " a", 20, 3, 30, 301, 2, 1, "[]");
        createPost(seller, "Lamp " + k + " b", 30, 3, 30, 301, 2, 1, "[]");
        createPost(seller, "Lamp " + k + " c", 50, 3, 30, 301, 2, 1, "[]");
        createPost(seller, "Lamp other d", 25, 3, 30, 301, 2, 1, "[]");
        createPost(seller, "Lamp " + k + " e", 25, 3, 30, 301, 1, 1, "[]");
        createPost(seller, "Lamp " + k + " f", 25, 3, 30, 300, 2, 1, "[]");
        home();
        App.menu("action_search");
        App.tap("txt_category");
        App.item("lst_items", 2);
        App.tap("txt_sub_category");
        App.item("lst_items", 0);
        App.tap("txt_item");
        App.item("lst_items", 1);
        assertEquals(Arrays.asList("Electronics", "Phones", "Accessories"), Arrays.asList(text("txt_category"), text("txt_sub_category"), text("txt_item")));
        App.tap("txt_city");
        App.item("lst_items", 1);
        assertEquals("Aleppo", text("txt_city"));
        App.type("edt_from", "15");
        App.type("edt_to", "45");
        // The keyword is typed in upper case, so matching must ignore case.
        App.type("edt_key_word", k.toUpperCase());
        App.tap("btn_search");
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
        // Exactly the two matches, with the 30 post listed before the 20 post.
        assertEquals(Arrays.asList("Lamp " + k + " b 30.00", "Lamp " + k + " a 20.00"), rows());
    }

    /** Missing category and price range show their dialogs; items need a sub-category; no match: "no post available". */
    @Test
    public void advancedSearchRefusesMissingFieldsAndShowsNoPosts() {
        home();
        App.menu("action_search");
        App.tap("btn_search");
        List<String> shown = new ArrayList<>();
        // Both dialogs show at once and App.texts only reads the topmost, so every showing
        // dialog's message is collected.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(((TextView) d.findViewById(R.id.txt_message)).getText().toString());
        assertTrue(shown.contains(APP.getString(R.string.please_select_category)));
        assertTrue(shown.contains(APP.getString(R.string.please_select_price_range)));
        // Each dialog is closed through its own OK, since App.tap would only reach the topmost.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.findViewById(R.id.btn_ok).performClick();
        assertEquals(Fragment_Advance_Search.class, App.topFragment().getClass());
        App.tap("txt_item");
        // Asking for items before any sub-category shows the parent-first dialog.
        assertTrue(App.texts().contains(APP.getString(R.string.please_select_parent_category_firt)));
        App.tap("btn_ok");
        App.tap("txt_category");
        App.item("lst_items", 0);
        App.type("edt_from", "1");
        App.type("edt_to", "2");
        // A fresh unique keyword together with a 1 to 2 price range guarantees no post matches.
        App.type("edt_key_word", Given.unique("t"));
        App.tap("btn_search");
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
        assertEquals(APP.getString(R.string.no_post_available), text("txt_error"));
    }

    /** Gallery with dots, seller, features, price and currency, comments, favourite/watch, view count, call, share, profile. */
    @Test
    public void postDetailsShowsThePostAndItsActionsWork() throws Exception {
        Store.User seller = register("Sam", 3);
        // Two photos and one Arabic attribute under attribute_id 4. Any backslash in Util.encode's
        // output is doubled so it survives inside the JSON string literal.
        JsonObject json = createPost(seller.user_id, "Phone " + Given.unique("t"), 1500, 3, 30, 300, 3, 2, "[{\"attribute_id\":4,\"attribute_value\":\"" + Util.encode("جديد").replace("\\", "\\\\") + "\"}]");
        int post = id(json, "post_id");
        Given.call("add_comment", "user_id", "" + register("Cleo", 1).user_id, "post_id", "" + post, "comment", "First", "language_id", "1");
        Store.User viewer = register("Vic", 1);
        int me = viewer.user_id;
        Given.signIn(viewer);
        home();
        // The Post is built from the saved JSON, so the screen starts from the server's fields.
        open(Fragment_Post_Details.newInstance(new Gson().fromJson(json, Post.class)));
        assertEquals(2, ((ViewPager) App.view("view_pager")).getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) App.view("circleIndicator")).getChildCount());
        assertEquals("Sam Smith", text("txt_user_name"));
        assertEquals("1500.00", text("txt_price"));
        assertEquals("AED", text("txt_currency"));
        ListView features = (ListView) App.view("lst_features");
        // The feature row is built from the adapter directly, so it is read even when off screen.
        View feature = features.getAdapter().getView(0, null, features);
        assertEquals("جديد", ((TextView) feature.findViewById(R.id.txt_value)).getText().toString());
        assertEquals("نقدا", text("txt_payment_method"));
        // Opening the details must record a view by this member's id in the store.
        assertTrue(App.server.store.postViews.stream().anyMatch(v -> v.id == post && v.viewer.equals("" + me)));
        assertEquals(1, ((ListView) App.view("lst_comments")).getAdapter().getCount());
        App.type("edt_comment", "Still there?");
        App.tap("btn_send");
        assertEquals(2, ((ListView) App.view("lst_comments")).getAdapter().getCount());
        assertTrue(App.server.store.comments.stream().anyMatch(c -> c.post_id == post && c.user_id == me && c.comment.equals("Still there?")));
        App.type("edt_comment", "Again");
        App.tap("btn_send");
        // A second comment on the same post is refused.
        assertTrue(App.texts().contains(APP.getString(R.string.already_comment_added)));
        App.tap("btn_ok");
        App.tap("btn_favorite");
        assertTrue(App.server.store.favourites.stream().anyMatch(l -> l.post_id == post && l.user_id == me));
        App.tap("btn_alert");
        assertTrue(App.server.store.watches.stream().anyMatch(l -> l.post_id == post && l.user_id == me));
        // Going to drawer row 2 and back rebuilds the details, so the selected buttons must
        // reflect the server's favourite and watch records.
        App.item("listView", 2);
        App.back();
        assertTrue(App.view("btn_favorite").isSelected() && App.view("btn_alert").isSelected());
        App.tap("btn_favorite");
        assertFalse(App.server.store.favourites.stream().anyMatch(l -> l.post_id == post && l.user_id == me));
        App.tap("btn_alert");
        assertFalse(App.server.store.watches.stream().anyMatch(l -> l.post_id == post && l.user_id == me));
        // These share captions must be visible on the details screen.
        assertTrue(App.texts().containsAll(List.of("Call", "Facebook", "Instagram", "Email", "SMS", "Twitter")));
        App.tap("btn_call");
        Intent dial = App.external.get(App.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer gets the seller's mobile number, unchanged, as a tel URI.
        assertEquals("tel:" + seller.mobile_number, dial.getDataString());
        App.tap("iv_twitter");
        Intent share = App.external.get(App.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The Twitter share goes through a chooser whose inner intent's text contains the post
        // title.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(json.get("title").getAsString()));
        App.tap("btn_view_profile");
        assertEquals(Fragment_Seller_Post.class, App.topFragment().getClass());
        AdapterView<?> grid = (AdapterView<?>) App.view("grd_product");
        assertEquals(post, ((Post) grid.getAdapter().getItem(0)).getPost_id());
    }

    /** A seller who takes no calls: "only message"; guests are asked to log in; on one's own post contact and favourite refuse. */
    @Test
    public void postDetailsRefuseCallsWhenNotTakenAndContactOrFavouriteOnOwnPost() throws Exception {
        Store.User seller = register("Nora", 1);
        // The seller turns off calls, so a call tap must show the only-message dialog and start
        // nothing.
        Given.call("updateusersetting", "user_id", "" + seller.user_id, "user_can_call", "false", "user_can_send_voice_message", "true", "notification_enable", "true");
        Post post = new Gson().fromJson(createPost(seller.user_id, "Sofa " + Given.unique("t"), 300, 2, 20, 200, 1, 1, "[]"), Post.class);
        Given.signIn(register("Ivan", 1));
        home();
        open(Fragment_Post_Details.newInstance(post));
        App.tap("btn_call");
        assertTrue(App.texts().contains(APP.getString(R.string.no_calling_feature_only_mesage)));
        assertTrue(App.external.isEmpty());
        App.tap("btn_ok");
        // As a guest, favouriting asks for a login.
        new Me(APP).logout();
        home();
        open(Fragment_Post_Details.newInstance(post));
        App.tap("btn_favorite");
        assertTrue(App.texts().contains(APP.getString(R.string.please_login_to_continue)));
        App.tap("btn_cancel");
        // Signed in as the seller, contact and favourite on the own post must both refuse, and no
        // favourite is stored.
        Given.signIn(seller);
        home();
        open(Fragment_Post_Details.newInstance(post));
        App.tap("btn_contact");
        assertTrue(App.texts().contains(APP.getString(R.string.cannot_message_on_own_post)));
        App.tap("btn_ok");
        App.tap("btn_favorite");
        assertTrue(App.texts().contains(APP.getString(R.string.you_can_fav_your_own_post)));
        App.tap("btn_ok");
        assertFalse(App.server.store.favourites.stream().anyMatch(l -> l.post_id == post.getPost_id()));
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
    }

    /** The VIP tile lists the VIP users; a user opens their posts. */
    @Test
    public void vipTileListsVipUsersAndOpensTheirPosts() throws Exception {
        // The store outlives tests, so the account is registered only once per server.
        if (App.server().store.userByEmail("vip@mail.test") == null)
            Given.call("userregistration", "firstname", "Vera", "lastname", "Prime", "username", "veraprime", "email", "vip@mail.test",
                    "password", "secret1", "mobile_number", "0991000000", "city_id", "1", "device_id", "vip");
        JsonObject vip = Given.call("userlogin", "email", "vip@mail.test", "password", "secret1").getAsJsonObject("data");
        int post = id(createPost(id(vip, "user_id"), "Villa " + Given.unique("t"), 90000, 2, 20, 200, 1, 1, "[]"), "post_id");
        home();
        App.item("grd_category", 0);
        assertEquals(Fragment_VIP_User.class, App.topFragment().getClass());
        AdapterView<?> list = (AdapterView<?>) App.view("lst_message");
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every listed user must be VIP. If the registered user is missing, row stays -1 and
            // getView below fails.
            assertTrue(((User) list.getAdapter().getItem(i)).isVip_user());
            if (((User) list.getAdapter().getItem(i)).getUser_id() == id(vip, "user_id")) row = i;
        }
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("Vera Prime", ((TextView) view.findViewById(R.id.txt_name)).getText().toString());
        App.item("lst_message", row);
        assertEquals(Fragment_Seller_Post.class, App.topFragment().getClass());
        AdapterView<?> grid = (AdapterView<?>) App.view("grd_product");
        assertEquals(post, ((Post) grid.getAdapter().getItem(0)).getPost_id());
        App.item("grd_product", 0);
        assertEquals(Fragment_Post_Details.class, App.topFragment().getClass());
    }

    /** The special-offer pager; an offer opens View Offer: view counted, call, website, share, Facebook. */
    @Test
    public void specialOfferOpensViewOfferThatCountsTheViewAndActs() throws Exception {
        home();
        App.tap("btn_special_offer");
        assertEquals(Fragment_Special_Offers.class, App.topFragment().getClass());
        assertEquals(2, ((ViewPager) App.view("view_pager")).getAdapter().getCount());
        App.tap(App.view("view_pager", 1, "iv_view"));
        assertEquals(Fragment_View_Offer.class, App.topFragment().getClass());
        Offer offer = App.topFragment().getArguments().getParcelable("offer");
        // As a guest, the view is recorded under the device's pseudo id.
        assertTrue(App.server.store.offerViews.stream().anyMatch(v -> v.id == offer.getId() && v.viewer.equals(Util.getUniquePsuedoID())));
        assertEquals("" + offer.getNumber_of_view(), text("txt_views"));
        App.tap("txt_call");
        assertEquals("tel:" + offer.getCall(), App.external.get(0).getDataString());
        App.tap("txt_visit_website");
        assertEquals(offer.getWebsite(), App.external.get(1).getDataString());
        App.tap("iv_facebook");
        Intent fb = App.external.get(2);
        assertEquals(Intent.ACTION_CHOOSER, fb.getAction());
        assertTrue(((Intent) fb.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(offer.getName()));
        App.tap("iv_email");
        // The email share arrives later than the other intents, so settle is repeated up to 50
        // times until a fourth external intent exists.
        for (int i = 0; i < 50 && App.external.size() < 4; i++) App.settle();
        Intent mail = App.external.get(3);
        // The mail share must carry an attachment stream.
        assertNotNull(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- helpers

    private static Activity_Home home() {
        // Replaces App's whole stack and settles, so tests may call it again to begin on a fresh
        // home screen.
        return (Activity_Home) App.start(new Intent(APP, Activity_Home.class), true);
    }

    private static void open(android.support.v4.app.Fragment fragment) {
        ((Activity_Home) App.current()).addFragment(fragment, true);
        App.settle();
    }

    private static String text(String id) {
        return ((TextView) App.view(id)).getText().toString();
    }

    /** Post list rows as shown: "AD" or "<title> <price>". */
    private static List<String> rows() {
        RecyclerView list = (RecyclerView) App.view("lst_product");
        List<String> rows = new ArrayList<>();
        // A hidden list, as when the error text shows instead, yields no rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            View v = row(i);
            // Example: a post titled "Case 10x" at price 10 gives "Case 10x 10.00"; a row showing
            // its ad image gives "AD".
            rows.add(v.findViewById(R.id.iv_ads).getVisibility() == View.VISIBLE ? "AD"
                    : ((TextView) v.findViewById(R.id.txt_name)).getText() + " " + ((TextView) v.findViewById(R.id.txt_price)).getText());
        }
        return rows;
    }

    /** The post list's row at that position, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    private static View row(int position) {
        RecyclerView list = (RecyclerView) App.view("lst_product");
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A new holder is created and bound, detached from the list, so any position can be read
        // or clicked, including ones off screen.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(h, position);
        return h.itemView;
    }

    private static void tapRow(int position, int id) {
        // The click runs the listener the adapter bound to the detached row, then settles.
        row(position).findViewById(id).performClick();
        App.settle();
    }

    private static List<Double> prices(List<String> rows) {
        List<Double> l = new ArrayList<>();
        // The price is the text after the last space: "Case 10x 10.00" gives 10.0; AD rows are
        // skipped.
        for (String r : rows) if (!r.equals("AD")) l.add(Double.parseDouble(r.substring(r.lastIndexOf(' ') + 1)));
        return l;
    }

    private static int id(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    /** Registers a user through userregistration. */
    private static Store.User register(String first, int city) {
        // All registered users share the surname Smith and one phone number; only the first name
        // and the city vary.
        return Given.register(first, "Smith", city, "0991234567");
    }

    /** Creates a post through addeditpostads with photos, as the post screen sends it; returns the saved post. */
    private static JsonObject createPost(int user, String title, double price, int cat, int sub, int subSub, int city, int photos, String attributes) {
        // The price goes as Double.toString, e.g. 9000.0 sends "9000.0", while the list shows
        // "9000.00". The payment method is an Arabic word passed through Util.encode, and the
        // comment is always empty.
        return Given.post(user, photos, "title", title, "comment", "", "payment_method", Util.encode("نقدا"), "price", Double.toString(price),
                "language_id", "1", "category_id", "" + cat, "sub_category_id", "" + sub, "attributes", attributes, "city_id", "" + city,
                "sub_sub_category_id", "" + subSub);
    }
}
