/*
 * Hosts the app's main screen: a navigation drawer whose list items swap fragments into the
 * content frame, a toolbar whose title is drawn in a custom TextView, and two background requests
 * made at startup. onCreate reads the starting page and a deleted-user flag from the launching
 * intent, builds the views and drawer, then places a root fragment and optionally a second one on
 * the back stack. Every screen change goes through addFragment, so each fragment is tagged by its
 * class name, and the "already showing?" checks compare against the fragment currently in the
 * content frame. The post-limit reply fills shared counters on AppController or shows the
 * deactivation dialog, and the alerts reply can put a badge on the last drawer entry.
 */
package com.jalrenex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.adapter.Adapter_Menu_List;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.fragment.Fragment_About_Us;
import com.jalrenex.fragment.Fragment_Advance_Search;
import com.jalrenex.fragment.Fragment_Category_List;
import com.jalrenex.fragment.Fragment_Contact_Us;
import com.jalrenex.fragment.Fragment_Edit_Profile;
import com.jalrenex.fragment.Fragment_My_Alert;
import com.jalrenex.fragment.Fragment_My_Favorites;
import com.jalrenex.fragment.Fragment_My_Messages;
import com.jalrenex.fragment.Fragment_My_Post;
import com.jalrenex.fragment.Fragment_Settings;
import com.jalrenex.fragment.Fragment_Share;
import com.jalrenex.fragment.Fragment_Special_Offers;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Me;
import com.jalrenex.model.Menu;
import com.jalrenex.model.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Home extends AppCompatActivity {
    /**
     * Drawer entries backing the adapter; their order must match the positions handled in
     * DrawerItemClickListener (position = menu id - 1), and updateDrawerCounter assumes the last
     * entry is the alerts item.
     */
    ArrayList<Menu> menus;
    ListView mDrawerList;
    Adapter_Menu_List adapter_menu_list;
    private DrawerLayout drawer;
    /**
     * Profile of the stored user, created in onCreate; the drawer slide animation reads its
     * language id on every slide event.
     */
    private Me me;
    private RelativeLayout main_view;
    private TextView txt_title;
    ActionBarDrawerToggle toggle;
    private LinearLayout layout_shadow;
    /**
     * Set once the drawer starts to open, so the shadow background and status bar colour are
     * applied once per opening and not on every slide frame.
     */
    private boolean isShadowSet = false;
    /**
     * Starting screen chosen by the launcher through the "page_position" extra; it stays 0, the
     * category list, when there are no extras.
     */
    private int page_position = 0;
    /**
     * When true, onCreate shows only the contact screen and ignores page_position.
     */
    private boolean is_deleted_user = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after attachBaseContext has applied the stored locale, so every getString below
        // already returns text in the chosen language.
        super.onCreate(savedInstanceState);
        Helper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        setContentView(R.layout.activity_home);

        me = new Me(this);

        // getInt and getBoolean return 0 and false for missing keys, so a launch that has extras
        // but lacks one of these keys still falls back to the defaults.
        if (getIntent().getExtras() != null) {
            page_position = getIntent().getExtras().getInt("page_position");
            is_deleted_user = getIntent().getExtras().getBoolean("is_deleted_user");
        }

        // Order matters: the views must be looked up before setDrawer, whose slide listener uses
        // main_view and layout_shadow, and before any setTitle call, which writes into txt_title.
        idMappings();
        setDrawer();
        setToolBar();

        // The first fragment is added without a back stack entry so it becomes the root and Back
        // on it asks to exit; a second fragment goes on the back stack so Back returns to the
        // category list. For example, page_position 7 gives category list then alerts, and one
        // Back press shows the list again.
        if (is_deleted_user) {
            addFragment(new Fragment_Contact_Us(), false);
        } else {
            if (page_position == 0) {
                addFragment(new Fragment_Category_List(), false);
            } else if (page_position == 1) {
                addFragment(new Fragment_Category_List(), false);
                addFragment(new Fragment_My_Post(), true);
            } else if (page_position == 3 && new Me(this).getId() != 0) {
                addFragment(new Fragment_Category_List(), false);
                addFragment(new Fragment_My_Messages(), true);
            } else if (page_position == 4) {
                addFragment(new Fragment_Category_List(), false);
            } else if (page_position == 7) {
                addFragment(new Fragment_Category_List(), false);
                addFragment(new Fragment_My_Alert(), true);
            } else if (page_position == 5) {
                // Page 5 puts the contact screen in as root and asks the user to acknowledge the
                // suspended account.
                deactiveUserDialog();
            } else {
                addFragment(new Fragment_Category_List(), false);
            }
        }

        // Both requests run asynchronously; their replies arrive later on the main thread and may
        // update AppController, show a dialog, or change the drawer badge.
        getPostLimit();

        getAlert();
    }

    /**
     * Replaces the content with the contact screen as root, then shows a single-button suspension
     * notice; only a positive dismissal calls logout, using the application context so it does not
     * depend on this activity.
     */
    private void deactiveUserDialog() {
        addFragment(new Fragment_Contact_Us(), false);

        DialogUtil.showDialogSingleButton(this,
                0, getString(R.string.account_suspended),
                getString(R.string.your_account_has_been_deactivated),
                getResources().getString(R.string.ok), new DialogUtil.CallBack() {
                    @Override
                    public void onDismiss(boolean isOkay) {
                        if (isOkay) {
                            new Me(AppController.getInstance().getApplicationContext()).logout();
                        }
                    }
                });
    }



    /**
     * Uses the layout toolbar as the action bar; tapping its navigation icon opens the drawer from
     * the start edge, or closes it if it is already open.
     */
    private void setToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        if (getSupportActionBar() != null) {
            // The built-in title is hidden, so titles appear only through txt_title, which the
            // setTitle override keeps in sync.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
    }


    private void idMappings() {
        main_view = (RelativeLayout) findViewById(R.id.main_view);
        txt_title = (TextView) findViewById(R.id.txt_title);
        layout_shadow = (LinearLayout) findViewById(R.id.layout_shadow);
    }


    /**
     * Passes the title to the activity and also copies it into the custom toolbar TextView,
     * because the action bar's own title is turned off.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        txt_title.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment showing now is looked up before any popping, so the home check below sees
        // what was visible when the item was tapped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        switch (item.getItemId()) {
            case R.id.action_home:
                // Pops every back stack entry at once so home returns to the root; a new category
                // list is added as root only if the visible fragment was not already one.
                clearBackStack();
                if (!(fragment instanceof Fragment_Category_List))
                    addFragment(new Fragment_Category_List(), false);
                return true;
            case R.id.action_search:
                // Search goes on the back stack so Back returns to the previous screen; nothing
                // happens if search is already showing.
                if (!(fragment instanceof Fragment_Advance_Search))
                    addFragment(new Fragment_Advance_Search(), true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Wraps the base context with a Locale built from the stored language code before any
     * resources load, so layouts and strings follow the user's choice and not the device locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(new Me(newBase).getLanguageCode())));
    }


    private void setDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The parsed colour has alpha 00, so the drawer casts no dim scrim over the content; depth
        // comes from the shadow layout and content shift in the slide listener.
        drawer.setScrimColor(Color.parseColor("#00FFFFFF"));
        mDrawerList = (ListView) findViewById(R.id.listView);

        //Add items in the list
        menus = new ArrayList<>();
        // Each Menu is built from an id, a label, an icon and a count; counts start at 0 and only
        // the alerts entry is later rebuilt with a non-zero count.
        menus.add(new Menu(1, getString(R.string.special_offer), R.drawable.ic_specialoffer1, 0));
        menus.add(new Menu(2, getString(R.string.advanced_search), R.drawable.ic_advansesearch, 0));
        menus.add(new Menu(3, getString(R.string.my_favorite), R.drawable.ic_myfavourite, 0));
        menus.add(new Menu(4, getString(R.string.my_post), R.drawable.ic_mypost, 0));
        menus.add(new Menu(5, getString(R.string.my_messages), R.drawable.ic_mymessage, 0));
        menus.add(new Menu(6, getString(R.string.edit_profile), R.drawable.ic_editprofile, 0));
        menus.add(new Menu(7, getString(R.string.settings), R.drawable.ic_setting, 0));
        menus.add(new Menu(8, getString(R.string.contact_us), R.drawable.ic_contecus, 0));
        menus.add(new Menu(9, getString(R.string.about_us), R.drawable.ic_aboutus, 0));
        menus.add(new Menu(10, getString(R.string.share), R.drawable.ic_share1, 0));
        menus.add(new Menu(11, getString(R.string.my_alert), R.drawable.ic_myalert, 0));

        //Set List View Adapter
        adapter_menu_list = new Adapter_Menu_List(this, menus);
        mDrawerList.setAdapter(adapter_menu_list);

        //Set the ItemClickListener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The listener returned by getToggle does the content shift and shadow effects while the
        // drawer moves.
        drawer.addDrawerListener(getToggle());
    }


    //Create toggle icon that is displayed in the Actionbar
    private DrawerLayout.DrawerListener getToggle() {
        // Sets the toolbar as action bar again and syncs a toggle kept in the toggle field; the
        // separate toggle returned below is the one registered as the drawer listener.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        toggle.syncState();

        return new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name) {

            //Called when a drawer has settled in a completely closed state
            public void onDrawerClosed(View view) {
                // Redraws the options menu once the drawer is fully closed so the toolbar items
                // match the drawer state.
                supportInvalidateOptionsMenu();
            }

            //Called when a drawer has settled in a completely open state
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Any visible opening beyond 0.001 counts as open; the shadow drawable and cream
                // status bar are applied only on the first such frame, and at offset 0 the
                // transparent background, zero padding and primary dark status bar come back.
                if (slideOffset > 0.001) {
                    if (!isShadowSet) {
                        isShadowSet = true;
                        layout_shadow.setBackgroundResource(R.drawable.shadow_rectangle);
                        Helper.setStatusBarColor(Activity_Home.this,
                                ContextCompat.getColor(Activity_Home.this, R.color.cream));
                    }
                } else {
                    isShadowSet = false;
                    layout_shadow.setBackgroundColor(Color.TRANSPARENT);
                    layout_shadow.setPadding(0, 0, 0, 0);
                    Helper.setStatusBarColor(Activity_Home.this,
                            ContextCompat.getColor(Activity_Home.this, R.color.colorPrimaryDark));
                }

                // Slides the content with the drawer and shrinks it vertically. For example, with
                // a 280 px drawer at slideOffset 0.5 the content moves 140 px and gets int(0.5 *
                // (280 / 7)) = 20 px of padding top and bottom; the integer division happens
                // before the multiply. Language id 1 moves it in the positive X direction, any
                // other id in the negative one.
                if (me.getLanguage_Id() == 1) {
                    main_view.setTranslationX(slideOffset * drawerView.getWidth());
                    int padding = (int) (slideOffset * (drawerView.getWidth() / 7));

                    main_view.setPadding(0, padding, 0, padding);
                    // Keeps the drawer drawn above the moved content, and requestLayout makes the
                    // new padding take effect.
                    drawer.bringChildToFront(drawerView);
                    drawer.requestLayout();
                } else {
                    main_view.setTranslationX(-(slideOffset * drawerView.getWidth()));
                    int padding = (int) (slideOffset * (drawerView.getWidth() / 7));

                    main_view.setPadding(0, padding, 0, padding);
                    drawer.bringChildToFront(drawerView);
                    drawer.requestLayout();
                }
            }
        };
    }


    /**
     * Maps the tapped position to a fragment. Nothing is added if that fragment type is already
     * showing, and the drawer closes in every case.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hides the soft keyboard first so an input field on the old screen does not leave it
            // open over the new one.
            Helper.hideSoftKeyboard(Activity_Home.this);

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            Fragment new_fragment = null;
            switch (position) {
                case 0:
                    if (!(fragment instanceof Fragment_Special_Offers)) {
                        new_fragment = new Fragment_Special_Offers();
                    }
                    break;
                case 1:
                    if (!(fragment instanceof Fragment_Advance_Search)) {
                        new_fragment = new Fragment_Advance_Search();
                    }
                    break;
                case 2:
                    if (!(fragment instanceof Fragment_My_Favorites)) {
                        // User id 0 is treated as signed out: instead of a screen, a two-button
                        // prompt appears, and OK opens the sign-in screen and finishes this
                        // activity. Cancel leaves new_fragment null, so nothing changes apart from
                        // the drawer closing.
                        if (new Me(Activity_Home.this).getId() != 0) {
                            new_fragment = new Fragment_My_Favorites();
                        } else {
                            DialogUtil.showDialogTwoButton(Activity_Home.this, 0, "",
                                    Activity_Home.this.getResources().getString(R.string.please_login_to_continue),
                                    Activity_Home.this.getResources().getString(R.string.ok),
                                    Activity_Home.this.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isOkay) {
                                            if (isOkay) {
                                                Intent intent = new Intent(Activity_Home.this, Activity_Sign_In.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    break;
                case 3:
                    if (!(fragment instanceof Fragment_My_Post)) {
                        // Same sign-in rule as favourites: posts need a signed-in user.
                        if (new Me(Activity_Home.this).getId() != 0) {
                            new_fragment = new Fragment_My_Post();
                        } else {
                            DialogUtil.showDialogTwoButton(Activity_Home.this, 0, "",
                                    Activity_Home.this.getResources().getString(R.string.please_login_to_continue),
                                    Activity_Home.this.getResources().getString(R.string.ok),
                                    Activity_Home.this.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isOkay) {
                                            if (isOkay) {
                                                Intent intent = new Intent(Activity_Home.this, Activity_Sign_In.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    break;
                case 4:
                    if (!(fragment instanceof Fragment_My_Messages)) {
                        // Same sign-in rule: messages need a non-zero user id.
                        if (new Me(Activity_Home.this).getId() != 0) {
                            new_fragment = new Fragment_My_Messages();
                        } else {
                            DialogUtil.showDialogTwoButton(Activity_Home.this, 0, "",
                                    Activity_Home.this.getResources().getString(R.string.please_login_to_continue),
                                    Activity_Home.this.getResources().getString(R.string.ok),
                                    Activity_Home.this.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isOkay) {
                                            if (isOkay) {
                                                Intent intent = new Intent(Activity_Home.this, Activity_Sign_In.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    break;
                case 5:
                    if (!(fragment instanceof Fragment_Edit_Profile)) {
                        // Same sign-in rule: profile editing needs a non-zero user id.
                        if (new Me(Activity_Home.this).getId() != 0) {
                            new_fragment = new Fragment_Edit_Profile();
                        } else {
                            DialogUtil.showDialogTwoButton(Activity_Home.this, 0, "",
                                    Activity_Home.this.getResources().getString(R.string.please_login_to_continue),
                                    Activity_Home.this.getResources().getString(R.string.ok),
                                    Activity_Home.this.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isOkay) {
                                            if (isOkay) {
                                                Intent intent = new Intent(Activity_Home.this, Activity_Sign_In.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    break;
                case 6:
                    // Settings, contact, about and share open for any user, signed in or not.
                    if (!(fragment instanceof Fragment_Settings)) {
                        new_fragment = new Fragment_Settings();
                    }
                    break;
                case 7:
                    if (!(fragment instanceof Fragment_Contact_Us)) {
                        new_fragment = new Fragment_Contact_Us();
                    }
                    break;
                case 8:
                    if (!(fragment instanceof Fragment_About_Us)) {
                        new_fragment = new Fragment_About_Us();
                    }
                    break;
                case 9:
                    if (!(fragment instanceof Fragment_Share)) {
                        new_fragment = new Fragment_Share();
                    }
                    break;
                case 10:
                    if (!(fragment instanceof Fragment_My_Alert)) {
                        // Same sign-in rule: alerts need a non-zero user id.
                        if (new Me(Activity_Home.this).getId() != 0) {
                            new_fragment = new Fragment_My_Alert();
                        } else {
                            DialogUtil.showDialogTwoButton(Activity_Home.this, 0, "",
                                    Activity_Home.this.getResources().getString(R.string.please_login_to_continue),
                                    Activity_Home.this.getResources().getString(R.string.ok),
                                    Activity_Home.this.getResources().getString(R.string.cancel), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isOkay) {
                                            if (isOkay) {
                                                Intent intent = new Intent(Activity_Home.this, Activity_Sign_In.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    break;
            }

            // new_fragment stays null when the screen is already showing or a sign-in prompt
            // appeared, so only real changes add a back stack entry.
            if (new_fragment != null) {
                addFragment(new_fragment, true);
            }
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Replaces whatever is in the content frame and uses the fragment's class name as both the tag
     * and the back stack entry name. With addToBackStack false the new fragment becomes the root.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // commitAllowingStateLoss does not throw when called after the activity state is saved,
        // which can happen here because network callbacks reach deactiveUserDialog; the cost is
        // that such a change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * popBackStackImmediate runs each pop at once, so the count drops on every loop and the loop
     * ends with only the root fragment left.
     */
    public void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        while (manager.getBackStackEntryCount() != 0) {
            manager.popBackStackImmediate();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; with an empty back stack it asks to confirm leaving,
        // and otherwise it pops one fragment.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                DialogUtil.showDialogTwoButton(this,
                        0,
                        getString(R.string.exit_app),
                        getString(R.string.are_you_sure_you_want_to_exit_the_app),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogUtil.CallBack() {
                            @Override
                            public void onDismiss(boolean isOkay) {
                                if (isOkay) {
                                    finish();
                                }
                            }
                        });
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Fetches the user's alerts. When the reply has the "SFD" error code and more entries than the
     * stored alert count, the difference becomes the drawer badge. For example, 7 alerts with a
     * stored count of 4 give a badge of 3; an equal or smaller count leaves the badge unchanged.
     */
    public void getAlert() {

        RequestJson myReq = new RequestJson(Request.Method.POST,
                WS.POST_ALERTS,
                this.getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.getString("error").equalsIgnoreCase("SFD")) {

                                ArrayList<Notification> notificationList;
                                // Gson turns the "data" array into Notification objects; the null
                                // and size checks below cover an empty or missing list.
                                notificationList = new Gson().fromJson(response.getJSONArray("data").toString(),
                                        new TypeToken<List<Notification>>() {
                                        }.getType());
                                if (notificationList != null && notificationList.size() > 0) {

                                    if (notificationList.size() > new Me(Activity_Home.this).getAlertCount()) {

                                        int count = notificationList.size() - new Me(Activity_Home.this).getAlertCount();
                                        updateDrawerCounter(count);
                                    }

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error", error.toString());

                    }
                }
        );

        // Sets a 6000 ms timeout with Volley's default retry count and backoff multiplier; network
        // failures are only logged.
        myReq.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Add our request in RequestQueue.
        AppController.getInstance().addToRequestQueue(myReq);
    }

    /**
     * Builds the form parameters for the alerts request: the stored language id and user id, both
     * as strings (0 for a signed-out user).
     */
    private Map<String, String> getParam() {
        Map<String, String> params = new HashMap<>();
        params.put("language_id", "" + new Me(Activity_Home.this).getLanguage_Id());
        params.put("user_id", String.valueOf(new Me(Activity_Home.this).getId()));

        Log.e("Param ", "" + params);
        return params;
    }


    /**
     * Fetches the user's post quotas. With the "SFD" code, each key present in data is copied into
     * AppController, and absent keys leave the old values there. With the "UID" code the
     * suspension dialog is shown instead.
     */
    public void getPostLimit() {

        RequestJson myReq = new RequestJson(Request.Method.POST,
                WS.GET_USER_POST_LIMIT,
                this.getPostLimitParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (response.getString("error").equalsIgnoreCase("SFD")) {

                                // data is read as a string and parsed again, so this expects the
                                // reply to carry data as JSON object text; a value that does not
                                // parse ends in the JSONException catch.
                                JSONObject jsonObject = new JSONObject(response.getString("data"));

                                if (jsonObject.has("remaining_free_post")) {
                                    AppController.getInstance().setFree_post_limit(jsonObject.getInt("remaining_free_post"));
                                }
                                if (jsonObject.has("remaining_paid_post")) {
                                    AppController.getInstance().setPaid_post_limit(jsonObject.getInt("remaining_paid_post"));
                                }
                                if (jsonObject.has("remaining_days")) {
                                    AppController.getInstance().setMonthly_refresh_cycle(jsonObject.getString("remaining_days"));

                                }
                                if (jsonObject.has("post_limit")) {
                                    AppController.getInstance().setFree_post_total_limit(jsonObject.getInt("post_limit"));
                                }

                            } else if (response.getString("error").equalsIgnoreCase("UID")) {

                                deactiveUserDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error", error.toString());

                    }
                }
        );

        myReq.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Add our request in RequestQueue.
        AppController.getInstance().addToRequestQueue(myReq);
    }

    /**
     * The post-limit request sends only the user id.
     */
    private Map<String, String> getPostLimitParam() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(new Me(Activity_Home.this).getId()));

        Log.e("Param ", "" + params);
        return params;
    }


    /**
     * Rebuilds the last drawer entry, the alerts item with id 11, using the new count and
     * refreshes the list; the entry is replaced and not changed in place, so the count passed in
     * becomes the badge.
     */
    public void updateDrawerCounter(int notificationCount) {

        // Depends on setDrawer having run, since menus is null before that and an empty list would
        // make index -1 throw.
        menus.remove(menus.size() - 1);
        menus.add(new Menu(11, getString(R.string.my_alert), R.drawable.ic_myalert, notificationCount));

        if (adapter_menu_list != null)
            adapter_menu_list.notifyDataSetChanged();

    }

}
