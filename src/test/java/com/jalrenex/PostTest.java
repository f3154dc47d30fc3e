/*
 * Drives the post flows end to end under Robolectric: creating a post from photos through the
 * category and details screens, editing, deleting and marking sold from My Posts, the photo grid's
 * limits, and detail-form validation with the city and allowance alerts. Each test signs a user in
 * over HTTP and opens Activity_Home on a chosen page. It then taps views by id name through App
 * and checks both the texts on screen and the records in App.server.store. postOverHttp seeds
 * posts directly, and posts(user) reads the user's live posts back in the order the list screens
 * use.
 */
package com.jalrenex;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.fragment.Fragment_Ad_Your_Post;
import com.jalrenex.fragment.Fragment_Add_More_Photos;
import com.jalrenex.fragment.Fragment_Contact_Us;
import com.jalrenex.fragment.Fragment_Created_PostDetails;
import com.jalrenex.fragment.Fragment_My_Post;
import com.jalrenex.fragment.Fragment_My_Post_Details;
import com.jalrenex.fragment.Fragment_Post_List;
import com.jalrenex.fragment.Fragment_Select_Category;
import com.jalrenex.model.Language;
import com.jalrenex.model.Me;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /** FileProvider keeps its roots statically: drop the ones of an earlier test's data directory. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is private, so it is reached by reflection, and setAccessible is required.
        // getDeclaredField throws if the field is absent, which fails the setup before any test
        // runs. The map lives in a static and outlives a single Robolectric test in the same JVM.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Photos (camera, gallery, five at most, remove, full size), category, item, details, submit. */
    @Test
    public void createPostFromPhotosShowsInMyPostsAndCategoryList() throws Exception {
        // Keeps the id so the created post can be found in the store afterwards.
        int me = signIn();
        // Page position 0 is the screen whose iv_add_post starts a new post.
        home(0);
        App.tap("iv_add_post");
        assertEquals(Fragment_Ad_Your_Post.class, App.topFragment().getClass());
        // The first camera pick moves to Activity_Create_Post, with the photo grid holding one
        // photo.
        App.tap("iv_camera");
        App.pick();
        assertEquals(Activity_Create_Post.class, App.current().getClass());
        assertEquals(Fragment_Add_More_Photos.class, App.topFragment().getClass());
        // i runs from 1 to 4, so cell i is the trailing add cell each time. Odd i picks from the
        // gallery and even i from the camera, which gives five photos in all.
        for (int i = 1; i < 5; i++) {
            App.item("grd_photos", i);
            App.tap(i % 2 == 0 ? "txt_camera" : "txt_gallery");
            App.pick();
        }
        // The count is the photos plus the add cell: 5 + 1 = 6.
        assertEquals(6, grid("grd_photos").getAdapter().getCount());
        // With five photos present, the add cell shows the limit message instead of picking.
        App.item("grd_photos", 5);
        assertTrue(App.texts().contains("You cannot add more than 5 images."));
        App.tap("btn_ok");
        // Removes the fifth photo. settle lets the adapter refresh before counting, leaving 4
        // photos + 1 = 5 cells.
        App.view("grd_photos", 4, "iv_remove").performClick();
        App.settle();
        assertEquals(5, grid("grd_photos").getAdapter().getCount());
        // Tapping a photo cell opens a dialog with the full-size image, and tapping that image
        // dismisses it.
        App.item("grd_photos", 0);
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing() && full.findViewById(R.id.iv_image) != null);
        App.tap("iv_image");
        assertFalse(full.isShowing());

        App.tap("iv_add_post");
        assertEquals(Fragment_Select_Category.class, App.topFragment().getClass());
        // Category 0, then list rows 0 and 1 for the sub and sub-sub category. These are stored as
        // ids 1, 10 and 100.
        App.item("grd_category", 0);
        App.tap("iv_add_post");
        App.item("lst_category", 0);
        App.item("lst_category", 1);
        App.tap("iv_add_post");
        assertEquals(Fragment_Created_PostDetails.class, App.topFragment().getClass());
        // The details screen names the chosen path and lists the category's Colour and Year
        // attributes.
        assertTrue(App.texts().containsAll(List.of("Cars", "Sedans", "Compact", "Colour", "Year")));
        fillDetails("Blue", "2015", "7500", "Tidy compact car");
        App.type("edt_comment", "One owner");
        App.tap("iv_add_post");
        assertTrue(App.texts().contains("Your post has been sent successfully."));
        // posts() returns newest first, so index 0 is the post just sent.
        Store.Post p = posts(me).get(0);
        assertEquals("Tidy compact car", p.title);
        assertEquals("One owner", p.comment);
        // A delta of 0 compares the double exactly: the typed "7500" is stored as 7500.0.
        assertEquals(7500, p.price, 0);
        // fillDetails picks spinner row 1, which is stored as Cash.
        assertEquals("Cash", p.payment_method);
        // city_id 1 is the city the user registered with in signIn.
        assertEquals(List.of(1, 10, 100, 1), List.of(p.category_id, p.sub_category_id, p.sub_sub_category_id, p.city_id));
        // Five photos were added and one removed, which leaves four media.
        assertEquals(4, p.medias.size());
        // Feature values keep the form's row order, Colour then Year.
        assertEquals("Blue,2015", p.features.stream().map(f -> f.value).collect(Collectors.joining(",")));

        App.tap("btn_ok");
        assertEquals(Activity_Home.class, App.current().getClass());
        // Drawer row 3 opens My Posts, where the new post is listed.
        App.item("listView", 3);
        assertEquals(Fragment_My_Post.class, App.topFragment().getClass());
        assertTrue(App.texts().contains("Tidy compact car"));
        App.back();
        // The new post also shows in the public post list reached through the category screens.
        App.item("grd_category", 2);
        App.item("lst_category", 0);
        App.item("lst_category", 1);
        assertEquals(Fragment_Post_List.class, App.topFragment().getClass());
        assertTrue(App.texts().contains("Tidy compact car"));
    }

    /** My posts; details; edit through the filled-in form; delete and mark sold after asking. */
    @Test
    public void myPostsEditDeleteAndMarkSold() throws Exception {
        int me = signIn();
        // The posts are created in this order, so newest first the grid shows Red sedan at 0,
        // Spare tyre at 1 and Old bike at 2.
        int sold = postOverHttp(me, "Old bike"), gone = postOverHttp(me, "Spare tyre"), edited = postOverHttp(me, "Red sedan");
        // Page position 1 opens on the user's posts in grd_product.
        home(1);
        assertTrue(App.texts().containsAll(List.of("Red sedan", "Spare tyre", "Old bike")));

        App.item("grd_product", 0);
        assertEquals(Fragment_My_Post_Details.class, App.topFragment().getClass());
        // The post code is P followed by the id padded to six digits. For example, id 42 gives
        // P000042.
        assertTrue(App.texts().containsAll(List.of("Red sedan", "P" + String.format("%06d", edited), "Cash", "Blue")));
        App.tap("txt_edit_ad");
        assertEquals("Red sedan", ((EditText) App.view("edt_post_title")).getText().toString());
        // postOverHttp sends "1200", and the form shows the stored double, hence "1200.0".
        assertEquals("1200.0", ((EditText) App.view("edt_price")).getText().toString());
        assertEquals("Blue", ((EditText) App.view("lst_features", 0, "edt_value")).getText().toString());
        App.type("edt_post_title", "Red sedan, new tyres");
        App.type("edt_price", "1100");
        App.type(App.view("lst_features", 0, "edt_value"), "Dark red");
        App.tap("iv_add_post");
        assertTrue(App.texts().contains("Your post has been updated successfully."));
        App.tap("btn_ok");
        assertEquals(Fragment_My_Post.class, App.topFragment().getClass());
        assertTrue(App.texts().contains("Red sedan, new tyres"));
        // Reads the server record itself, not only the refreshed list.
        Store.Post p = App.server.store.post(edited);
        assertEquals(1100, p.price, 0);
        assertEquals("Dark red", p.features.get(0).value);

        // Red sedan stays at 0, so index 1 is Spare tyre.
        App.item("grd_product", 1);
        App.tap("txt_delete_it");
        assertTrue(App.texts().contains("Are you sure you want to delete this post?"));
        App.tap("btn_ok");
        assertTrue(App.texts().contains("Post deleted successfully."));
        App.tap("btn_ok");
        assertEquals(Fragment_My_Post.class, App.topFragment().getClass());
        assertFalse(App.texts().contains("Spare tyre"));
        // Deletion only flags the record, which is why posts() filters on deleted.
        assertTrue(App.server.store.post(gone).deleted);

        // With Spare tyre hidden, index 1 is now Old bike.
        App.item("grd_product", 1);
        App.tap("layout_sold_it");
        assertTrue(App.texts().contains("Are you sure you want to mark this post as sold?"));
        // The first OK confirms, and the second closes the dialog that follows.
        App.tap("btn_ok");
        App.tap("btn_ok");
        assertTrue(App.server.store.post(sold).is_sold);
        // The grid cell shows the sold overlay. The details then show it too, with cb_sold_it
        // selected.
        assertEquals(View.VISIBLE, App.view("grd_product", 1, "layout_sold").getVisibility());
        App.item("grd_product", 1);
        assertEquals(View.VISIBLE, App.view("layout_sold").getVisibility());
        assertTrue(App.view("cb_sold_it").isSelected());
        // Editing a sold post stays on the details screen rather than opening the form.
        App.tap("txt_edit_ad");
        assertEquals(Fragment_My_Post_Details.class, App.topFragment().getClass());
    }

    /** A new pick after closing starts afresh; removing every photo refuses Next and the placeholder still picks. */
    @Test
    public void addMorePhotosLimitAndRemovingEveryPhoto() throws Exception {
        signIn();
        home(0);
        App.tap("iv_add_post");
        App.tap("iv_gallery");
        App.pick();
        // Closing drops the picked photo, so the next pick gives a grid of one photo plus the add
        // cell.
        App.tap("iv_close");
        assertEquals(Fragment_Ad_Your_Post.class, App.topFragment().getClass());
        App.tap("iv_gallery");
        App.pick();
        assertEquals(2, grid("grd_photos").getAdapter().getCount());
        // Removing the only photo leaves just the add cell.
        App.view("grd_photos", 0, "iv_remove").performClick();
        App.settle();
        assertEquals(1, grid("grd_photos").getAdapter().getCount());
        // Next with no photos shows a message and stays on the photo screen.
        App.tap("iv_add_post");
        assertTrue(App.texts().contains("Please add at least one image."));
        App.tap("btn_ok");
        assertEquals(Fragment_Add_More_Photos.class, App.topFragment().getClass());
        // Cell 0 is now the add cell and still offers the camera.
        App.item("grd_photos", 0);
        App.tap("txt_camera");
        App.pick();
        assertEquals(2, grid("grd_photos").getAdapter().getCount());
        App.tap("iv_add_post");
        assertEquals(Fragment_Select_Category.class, App.topFragment().getClass());
    }

    /** Field errors; City Change Alert; NAP from the server on submit and on the home screen both reach Contact Us. */
    @Test
    public void detailsErrorsCityChangeAndUsedUpAllowance() throws Exception {
        int me = signIn();
        // Nine posts keep the user within the allowance until the tenth is sent further down.
        for (int i = 0; i < 9; i++) postOverHttp(me, "Filler " + i);
        home(0);
        // Choosing city row 1 on home makes add post warn with City Change Alert before
        // continuing.
        App.tap("txt_city");
        App.item("lst_items", 1);
        App.tap("iv_add_post");
        assertTrue(App.texts().contains("City Change Alert"));
        App.tap("btn_ok");
        assertEquals(Fragment_Ad_Your_Post.class, App.topFragment().getClass());
        App.tap("iv_gallery");
        App.pick();
        App.tap("iv_add_post");
        App.item("grd_category", 0);
        // The next sub_categories request fails. Back still lands on the category picker, and a
        // retried Next then succeeds.
        App.failNext("sub_categories");
        App.view("iv_add_post").performClick();
        App.back();
        assertEquals(Fragment_Select_Category.class, App.topFragment().getClass());
        App.tap("iv_add_post");
        // Row 1 picks the sub-sub category whose form has Colour and Year rows.
        App.item("lst_category", 1);
        App.tap("iv_add_post");
        // A lone "." is not a price and gets the same error as an empty field.
        App.type("edt_price", ".");
        App.tap("iv_add_post");
        assertEquals("Please enter a price", ((TextView) App.view("edt_price")).getError().toString());
        App.type("edt_price", "");
        App.tap("iv_add_post");
        assertEquals("Please enter a price", ((TextView) App.view("edt_price")).getError().toString());
        assertEquals("Please add a post title", ((TextView) App.view("edt_post_title")).getError().toString());
        assertEquals("Please select a payment method", ((TextView) App.view("edt_payment_method")).getError().toString());
        // Each empty attribute field carries its attribute name as the error.
        assertEquals("Colour", ((EditText) App.view("lst_features", 0, "edt_value")).getError().toString());
        assertEquals("Year", ((EditText) App.view("lst_features", 1, "edt_value")).getError().toString());
        // Nothing was sent, so only the nine fillers exist.
        assertEquals(9, posts(me).size());

        // Fills a valid form, then the tenth post over HTTP uses up the allowance before this form
        // is submitted.
        fillDetails("Grey", "2010", "900", "Late one");
        postOverHttp(me, "Tenth");
        // remaining_days is read from the server's statistics, so the expected message matches
        // whatever day the test runs.
        String limitMessage = "You have reached your post limit for this month. Your limit renews in "
                + Given.call("get_post_statistics", "user_id", "" + me).getAsJsonObject("data").get("remaining_days").getAsString()
                + " days. Please contact us for paid posts.";
        App.tap("iv_add_post");
        assertTrue(App.texts().containsAll(List.of("Post Limit Alert", limitMessage)));
        // Cancel on the limit alert leads to Contact Us instead of submitting, so the count stays
        // at 10.
        App.tap("btn_cancel");
        assertEquals(Activity_Home.class, App.current().getClass());
        assertEquals(Fragment_Contact_Us.class, App.topFragment().getClass());
        assertEquals(10, posts(me).size());

        // The same alert also appears straight from home's add button, not only on submit.
        home(0);
        App.tap("iv_add_post");
        assertTrue(App.texts().containsAll(List.of("Post Limit Alert", limitMessage)));
        App.tap("btn_cancel");
        assertEquals(Fragment_Contact_Us.class, App.topFragment().getClass());
    }

    private static void home(int page) {
        // The page_position extra chooses the page Activity_Home opens on.
        App.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class).putExtra("page_position", page), true);
    }

    /** Registers a user in Damascus and signs in over HTTP, keeping what the app's sign-in keeps in Me (in English). */
    private static int signIn() {
        // Stores English in Me before any screen opens, so the asserted texts are the English
        // strings.
        new Me(RuntimeEnvironment.getApplication()).setLanguage(Language.GET_ENGLISH());
        // Registers with city 1 and an empty mobile, then reads user_id from the sign-in response.
        return Given.signIn(Given.register("Pat", "Seller", 1, "")).get("user_id").getAsInt();
    }

    /** A Cars / Sedans / Compact post in Damascus, paid by cash, colour Blue, with one photo; returns its id. */
    private static int postOverHttp(int user, String title) {
        // Attributes are sent as a JSON array string: id 1 is Blue and id 2 is 2012.
        return Given.post(user, 1, "title", title, "price", "1200", "payment_method", "Cash", "category_id", "1", "sub_category_id", "10",
                "sub_sub_category_id", "100", "city_id", "1",
                "attributes", "[{\"attribute_id\":1,\"attribute_value\":\"Blue\"},{\"attribute_id\":2,\"attribute_value\":\"2012\"}]")
                .get("post_id").getAsInt();
    }

    /** The user's live posts, newest first. */
    private static List<Store.Post> posts(int user) {
        // Filtering out deleted posts and reversing the store's order gives the newest first.
        List<Store.Post> l = App.server.store.posts.stream().filter(p -> p.user_id == user && !p.deleted).collect(Collectors.toList());
        java.util.Collections.reverse(l);
        return l;
    }

    private static AdapterView<?> grid(String id) {
        return (AdapterView<?>) App.view(id);
    }

    /** Fills the details form: two attributes, Cash, price and title. */
    private static void fillDetails(String colour, String year, String price, String title) {
        // Rows 0 and 1 are the Colour and Year attributes of the chosen category.
        App.type(App.view("lst_features", 0, "edt_value"), colour);
        App.type(App.view("lst_features", 1, "edt_value"), year);
        // The payment field opens a spinner, and row 1 is the choice stored as Cash.
        App.tap("edt_payment_method");
        App.item("spinner_payment", 1);
        App.type("edt_price", price);
        App.type("edt_post_title", title);
    }
}
