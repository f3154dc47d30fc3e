/*
 * Checks cold start: the app is launched from its launcher activity against the seeded server and
 * must land on the banner screen, whose pager holds the two seeded offers and whose view counter
 * shows offer 1's view count as it stood before this launch.
 */
package com.jalrenex;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.jalrenex.activity.Activity_Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** AppController and Activity_Splash from the manifest; after 1.5 s the banner shows the seeded offers. */
    @Test
    public void launcherReachesBannerWithSeededOffersAndCountsTheView() {
        // Counted before launch, since the launch itself records a view of offer 1 in the store.
        long seen = App.server().store.offerViews.stream().filter(v -> v.id == 1).count();
        App.launch(true);
        assertEquals(Activity_Banner.class, App.current().getClass());
        ViewPager pager = (ViewPager) App.view("view_pager");
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(App.server.store.offerViews.stream().anyMatch(v -> v.id == 1));
        assertEquals(String.valueOf(seen), ((TextView) App.view("txt_view")).getText().toString());
    }
}
