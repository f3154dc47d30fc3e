/*
 * Shows the detail screen for one post passed in as a Serializable argument, and handles every
 * action a viewer can take on it. onCreateView inflates the layout once and keeps it, then
 * setDetails fills the views from the Post and starts two network calls: one loads the comment
 * list and one records a view. setOnClickListeners wires the buttons, and on a sold post it leaves
 * the contact-style ones without listeners and dims them. onClick routes each tap, allows most
 * actions only when Me reports a non-zero id, and offers guests the sign-in screen. Favourite,
 * watch and comment taps post to the server through RequestJson on the shared AppController queue,
 * and every navigation step casts the host to Activity_Home.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.adapter.Adapter_Comment;
import com.jalrenex.adapter.Adapter_Feature;
import com.jalrenex.adapter.Adapter_Product_Gallery;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.Constant;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Comment;
import com.jalrenex.model.Me;
import com.jalrenex.model.Post;
import com.jalrenex.model.User;
import com.jalrenex.views.ExpandedHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch on the view id serves every tappable
 * view wired in setOnClickListeners.
 */
public class Fragment_Post_Details extends Fragment implements View.OnClickListener {

    /**
     * Host activity, taken from getActivity in onCreateView; the code casts it to Activity_Home
     * for the title and for fragment navigation, so any other host fails with a
     * ClassCastException.
     */
    private Context context;
    private TextView txt_name, txt_user_name, txt_posted_date, txt_price, txt_post_views, txt_description, txt_payment_method, txt_post_id, txt_currency;
    private TextView btn_view_profile, btn_report;
    /**
     * Post being shown, read once from the arguments; favourite and watch taps update its flags,
     * so a later setDetails call redraws the toggles as the user left them.
     */
    private Post post;
    /**
     * Contact-style buttons; setOnClickListeners gives them listeners only when the post is not
     * sold.
     */
    private LinearLayout btn_call, btn_send_message, btn_contact, btn_favorite, btn_alert;
    private ExpandedHeightListView lst_features;
    private ImageView iv_image, iv_photo;
    private CircleIndicator circleIndicator;
    private ViewPager view_pager;

    private RelativeLayout layout_sold;

    private ImageView ic_alert, iv_favourite, iv_twitter, iv_facebook, iv_instgram, iv_email, iv_sms;
    private AppCompatRatingBar rating;
    /**
     * Inflated layout kept across onCreateView calls, so view lookup and the argument read happen
     * only once per fragment instance.
     */
    private View rootView;

    private EditText edt_comment;
    private Button btn_send;
    private ProgressBar progressBar_comment, progressBar_comments;
    private RelativeLayout layout_comments;
    private ExpandedHeightListView lst_comments;
    /**
     * Last comment list parsed from the server; only a successful fetch replaces it, so it can
     * still hold an earlier result after a later fetch fails.
     */
    ArrayList<Comment> comments;

    public Fragment_Post_Details() {
    }

    /**
     * Factory that stores the post under the "post" key; onCreateView reads the post only from
     * these arguments and setDetails dereferences it, so create the fragment through this method,
     * not through the empty constructor.
     */
    public static Fragment newInstance(Post post) {
        Fragment fragment = new Fragment_Post_Details();
        Bundle bundle = new Bundle();
        bundle.putSerializable("post", post);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Inflation, id lookup and the argument read run only on the first call, but setDetails
        // and setOnClickListeners below run on every call, so each new view creation reloads
        // comments and sends another view-counter request.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_product_deatils, container, false);

            idMapping();

            if (getArguments() != null) {
                post = (Post) getArguments().getSerializable("post");
            }

        }

        // Both calls need post, which is set in the block above, so this order must stay.
        setDetails();
        setOnClickListeners();

        return rootView;
    }

    /**
     * Copies every view from rootView into the fields; setDetails and setOnClickListeners use
     * these fields without checks, so this must run first.
     */
    private void idMapping() {

        btn_call = (LinearLayout) rootView.findViewById(R.id.btn_call);
        btn_send_message = (LinearLayout) rootView.findViewById(R.id.btn_send_message);
        btn_contact = (LinearLayout) rootView.findViewById(R.id.btn_contact);
        btn_favorite = (LinearLayout) rootView.findViewById(R.id.btn_favorite);
        btn_alert = (LinearLayout) rootView.findViewById(R.id.btn_alert);

        iv_image = (ImageView) rootView.findViewById(R.id.iv_image);
        iv_photo = (ImageView) rootView.findViewById(R.id.iv_photo);
        iv_facebook = (ImageView) rootView.findViewById(R.id.iv_facebook);
        iv_instgram = (ImageView) rootView.findViewById(R.id.iv_instgram);
        iv_email = (ImageView) rootView.findViewById(R.id.iv_email);
        iv_sms = (ImageView) rootView.findViewById(R.id.iv_sms);
        iv_twitter = (ImageView) rootView.findViewById(R.id.iv_twitter);
        ic_alert = (ImageView) rootView.findViewById(R.id.ic_alert);
        iv_favourite = (ImageView) rootView.findViewById(R.id.iv_favourite);
        rating = (AppCompatRatingBar) rootView.findViewById(R.id.rating);
        btn_send = (Button) rootView.findViewById(R.id.btn_send);

        lst_features = (ExpandedHeightListView) rootView.findViewById(R.id.lst_features);

        edt_comment = (EditText) rootView.findViewById(R.id.edt_comment);

        circleIndicator = (CircleIndicator) rootView.findViewById(R.id.circleIndicator);
        view_pager = (ViewPager) rootView.findViewById(R.id.view_pager);

        txt_name = (TextView) rootView.findViewById(R.id.txt_name);
        txt_user_name = (TextView) rootView.findViewById(R.id.txt_user_name);
        txt_posted_date = (TextView) rootView.findViewById(R.id.txt_posted_date);
        txt_price = (TextView) rootView.findViewById(R.id.txt_price);
        txt_description = (TextView) rootView.findViewById(R.id.txt_description);
        txt_payment_method = (TextView) rootView.findViewById(R.id.txt_payment_method);
        txt_post_id = (TextView) rootView.findViewById(R.id.txt_post_id);
        txt_currency = (TextView) rootView.findViewById(R.id.txt_currency);
        txt_post_views = (TextView) rootView.findViewById(R.id.txt_post_views);

        btn_report = (TextView) rootView.findViewById(R.id.btn_report);
        btn_view_profile = (TextView) rootView.findViewById(R.id.btn_view_profile);

        layout_sold = (RelativeLayout) rootView.findViewById(R.id.layout_sold);

        btn_send = (Button) rootView.findViewById(R.id.btn_send);
        edt_comment = (EditText) rootView.findViewById(R.id.edt_comment);
        progressBar_comment = (ProgressBar) rootView.findViewById(R.id.progressBar_comment);
        progressBar_comments = (ProgressBar) rootView.findViewById(R.id.progressBar_comments);
        layout_comments = (RelativeLayout) rootView.findViewById(R.id.layout_comments);
        lst_comments = (ExpandedHeightListView) rootView.findViewById(R.id.lst_comments);
    }

    /**
     * On a sold post the five contact-style buttons get no listener and are drawn at alpha 0.5,
     * half opacity, so taps on them do nothing; profile, report, the share icons and comment send
     * stay active either way.
     */
    private void setOnClickListeners() {
        if (!post.isIs_sold()) {
            btn_call.setOnClickListener(this);
            btn_send_message.setOnClickListener(this);
            btn_contact.setOnClickListener(this);
            btn_favorite.setOnClickListener(this);
            btn_alert.setOnClickListener(this);
        } else {
            btn_call.setAlpha(0.5f);
            btn_send_message.setAlpha(0.5f);
            btn_contact.setAlpha(0.5f);
            btn_favorite.setAlpha(0.5f);
            btn_alert.setAlpha(0.5f);
        }

        btn_view_profile.setOnClickListener(this);
        btn_report.setOnClickListener(this);
        iv_twitter.setOnClickListener(this);
        iv_facebook.setOnClickListener(this);
        iv_instgram.setOnClickListener(this);
        iv_email.setOnClickListener(this);
        iv_sms.setOnClickListener(this);
        btn_send.setOnClickListener(this);

        Helper.setAlpha(btn_report);
        Helper.setAlpha(btn_view_profile);
    }

    /**
     * Fills every view from post and then starts the two network calls; because it runs on each
     * onCreateView, it also resets the gallery adapter, the toggles and the sold banner from the
     * current Post fields.
     */
    private void setDetails() {

        // The title goes to the host activity's toolbar through the Activity_Home cast.
        if (post != null) {
            ((Activity_Home) context).setTitle(post.getTitle());
        }
        txt_name.setText(post.getTitle());
        txt_description.setText(post.getComment());
        // Locale.ENGLISH fixes the digits and the decimal separator used by the
        // Constant.TWO_DECIMAL format, so the price reads the same whatever the device language.
        txt_price.setText(String.format(Locale.ENGLISH, Constant.TWO_DECIMAL, post.getPrice()));
        txt_posted_date.setText(post.getCreated_datetime());
        txt_post_id.setText(post.getPost_code());
        txt_payment_method.setText(Helper.sentenceCaseString(post.getPayment_method()));
        // Concatenating turns the count into a CharSequence; TextView.setText given a bare int
        // would treat it as a string resource id.
        txt_post_views.setText("" + post.getPost_view_count());

        // The seller block is skipped when the post has no user details, leaving the photo, name
        // and VIP badge as the layout defines them.
        User user = post.getUser_details();
        if (user != null) {
            Glide.with(context).load(user.getUser_image()).placeholder(R.drawable.default_user).into(iv_photo);
            txt_user_name.setText(user.getFirst_name() + " " + user.getLast_name());

            // The VIP badge is looked up by id on each call rather than held in a field, and it
            // shows only for VIP sellers.
            if (user.isVip_user())
                rootView.findViewById(R.id.iv_vip_user).setVisibility(View.VISIBLE);
            else
                rootView.findViewById(R.id.iv_vip_user).setVisibility(View.GONE);
        }

        // The selected state of btn_favorite is what onClick reads later to decide add or remove;
        // the colorPrimary tint on iv_favourite mirrors it, and every branch sets the two
        // together.
        if (post.isIs_favourite()) {
            btn_favorite.setSelected(true);
            iv_favourite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            btn_favorite.setSelected(false);
            iv_favourite.setColorFilter(null);
        }

        // The watch toggle follows the same pattern, with btn_alert's selected state and
        // ic_alert's tint.
        if (post.isIs_watching()) {
            btn_alert.setSelected(true);
            ic_alert.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            btn_alert.setSelected(false);
            ic_alert.setColorFilter(null);
        }

        // A null feature list hides the list view, while an empty but non-null list still gets an
        // adapter.
        if (post.getFeatures() != null) {
            lst_features.setAdapter(new Adapter_Feature(context, post.getFeatures()));
        } else {
            lst_features.setVisibility(View.GONE);
        }

        // Sold banner visibility follows isIs_sold, matching the disabled buttons in
        // setOnClickListeners.
        if (post.isIs_sold()) {
            layout_sold.setVisibility(View.VISIBLE);
        } else {
            layout_sold.setVisibility(View.GONE);
        }

        //Show post image
        if (post.getMedia() != null) {
            // Any non-null media list, even an empty one, chooses the swipeable gallery with its
            // dot indicator; only a null list falls back to one cover photo loaded by Glide.
            iv_image.setVisibility(View.GONE);
            view_pager.setVisibility(View.VISIBLE);
            circleIndicator.setVisibility(View.VISIBLE);
            view_pager.setAdapter(new Adapter_Product_Gallery(context, post.getMedia()));
            circleIndicator.setViewPager(view_pager);
        } else {
            iv_image.setVisibility(View.VISIBLE);
            view_pager.setVisibility(View.GONE);
            circleIndicator.setVisibility(View.GONE);
            Glide.with(context).load(post.getPost_cover_photo()).placeholder(R.drawable.placeholder).into(iv_image);
        }

        // The currency comes from the post's city, or from the default_currency string when there
        // is no city; the share text in onClick uses the same fallback.
        if (post.getCity() != null) {
            txt_currency.setText(post.getCity().getCity_currency());
        } else {
            txt_currency.setText(context.getResources().getString(R.string.default_currency));
        }

        // Both requests are asynchronous: getComments shows and hides the comments area itself,
        // and addViewPost ignores its reply.
        getComments();

        addViewPost();
    }

    /**
     * Called only from getComments with a non-empty list; each call builds a new Adapter_Comment
     * over the current comments rather than updating the old one.
     */
    private void setComments() {
        Adapter_Comment adapter_comment = new Adapter_Comment(context, comments);
        lst_comments.setAdapter(adapter_comment);
        lst_comments.setExpanded(true);
    }

    /**
     * Dispatches on view id; every branch that needs an account treats a Me id of 0 as a guest and
     * shows the same two-button login prompt.
     */
    @Override
    public void onClick(View view) {
        Intent sendIntent;
        switch (view.getId()) {
            case R.id.btn_call:

                // The call flow checks, in order, that the viewer is signed in, that seller
                // details exist, that the seller is not the viewer and that the seller allows
                // calls; each failed check shows its own dialog, and only when all pass is the
                // seller's mobile dialled through Helper.MakeCall.
                if (new Me(context).getId() != 0) {
                    if (post.getUser_details() != null) {
                        if (post.getUser_details().getUser_id() != new Me(context).getId()) {
                            if (post.getUser_details().isUser_can_call()) {
                                Helper.MakeCall(context, post.getUser_details().getMobile());
                            } else {
                                DialogUtil.showDialogSingleButton(context, R.string.no_calling_feature_only_mesage, null);
                            }
                        } else {
                            DialogUtil.showDialogSingleButton(context, R.string.cannot_contact_on_own_post, null);
                        }
                    } else {
                        DialogUtil.showDialogSingleButton(context, R.string.no_user_details_for_this_post, null);
                    }
                } else {
                    // Guest prompt: on OK the sign-in screen starts and the host activity
                    // finishes, so back from sign-in does not land here; Cancel only closes the
                    // dialog.
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });
                }
                break;
            // Opens Fragment_Share with a prepared text of title, price, currency and
            // Constant.ShareURL; it needs no sign-in but is reachable only on unsold posts,
            // because sold ones get no listener.
            case R.id.btn_send_message:

                ((Activity_Home) context).addFragment(Fragment_Share.newInstance(getString(R.string.check_out_this_post_on_shop_in_syria_app) + " - " + post.getTitle() + " " + post.getPrice() + " " + (post
                        .getCity() != null ? post.getCity().getCity_currency() : getString(R.string.default_currency)) + "\n\n" + Constant.ShareURL), true);

                break;
            // Uses the same checks as the call button; a seller who accepts voice messages gets
            // Fragment_Send_Message, any other gets Fragment_Contact_Seller, and both receive the
            // whole post.
            case R.id.btn_contact:

                if (new Me(context).getId() != 0) {

                    if (post.getUser_details() != null) {

                        if (post.getUser_details().getUser_id() != new Me(context).getId()) {
                            if (post.getUser_details().isUser_can_send_voice_message()) {
                                ((Activity_Home) context).addFragment(Fragment_Send_Message.newInstance(post), true);
                            } else {
                                ((Activity_Home) context).addFragment(Fragment_Contact_Seller.newInstance(post), true);
                            }
                        } else {
                            DialogUtil.showDialogSingleButton(context, R.string.cannot_message_on_own_post, null);
                        }
                    } else {
                        DialogUtil.showDialogSingleButton(context, R.string.no_user_details_for_this_post, null);
                    }
                } else {
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });
                }

                break;
            // Owners are blocked only when seller details exist and the ids match; with no seller
            // details a signed-in user may toggle freely.
            case R.id.btn_favorite:
                if (new Me(context).getId() != 0) {
                    if (post.getUser_details() != null && post.getUser_details().getUser_id() == new Me(context).getId()) {
                        DialogUtil.showDialogSingleButton(context, R.string.you_can_fav_your_own_post, null);
                    } else {
                        // The toggle and tint flip at once and the request follows with "add" or
                        // "remove"; the server reply is never used to change the toggle back.
                        if (btn_favorite.isSelected()) {
                            btn_favorite.setSelected(false);
                            iv_favourite.setColorFilter(null);
                            addFavourite("remove");
                        } else {
                            btn_favorite.setSelected(true);
                            iv_favourite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                            addFavourite("add");
                        }
                        // Copies the toggle into post so that a view rebuilt by setDetails shows
                        // the same state.
                        post.setIs_favourite(btn_favorite.isSelected());
                    }
                } else {
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });
                }
                break;
            // Unlike favourite, the watch toggle has no own-post check; otherwise it flips first
            // and then calls addAlert.
            case R.id.btn_alert:
                if (new Me(context).getId() != 0) {
                    if (btn_alert.isSelected()) {
                        btn_alert.setSelected(false);
                        ic_alert.setColorFilter(null);
                        addAlert("remove");
                    } else {
                        btn_alert.setSelected(true);
                        ic_alert.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        addAlert("add");
                    }
                    // Keeps post's watching flag in step with the toggle for later redraws.
                    post.setIs_watching(btn_alert.isSelected());
                } else {
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });
                }
                break;
            // Opens Fragment_Report_Abuse with this post's id, for signed-in users only.
            case R.id.btn_report:
                if (new Me(context).getId() != 0) {
                    ((Activity_Home) context).addFragment(Fragment_Report_Abuse.newInstance(post.getPost_id()), true);
                } else {
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });

                }
                break;
            // Opens Fragment_Seller_Post with the post's user details, with no sign-in check.
            case R.id.btn_view_profile:
                ((Activity_Home) context).addFragment(Fragment_Seller_Post.newInstance(post.getUser_details()), true);
                break;
            case R.id.btn_send:

                if (new Me(context).getId() != 0) {
                    // Empty input sends nothing, but text made only of spaces is not empty and is
                    // sent as it is.
                    if (!edt_comment.getText().toString().isEmpty()) {
                        addComment(edt_comment.getText().toString());
                    }
                } else {
                    DialogUtil.showDialogTwoButton(context, 0, "", context.getResources().getString(R.string.please_login_to_continue), context.getResources().getString(R.string.ok), context
                            .getResources().getString(R.string.cancel), new DialogUtil.CallBack() {

                        @Override
                        public void onDismiss(boolean isOk) {
                            if (isOk) {
                                Intent iLogin = new Intent(context, Activity_Sign_In.class);
                                context.startActivity(iLogin);
                                ((Activity_Home) context).finish();
                            }
                        }
                    });
                }
                break;
            // All five share icons fall through to one plain-text ACTION_SEND chooser, so the icon
            // tapped does not pick the target app.
            case R.id.iv_twitter:
            case R.id.iv_facebook:
            case R.id.iv_instgram:
            case R.id.iv_email:
            case R.id.iv_sms:

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // For a post titled Bike with no city, the text is the check_out string, " - Bike
                // ", the price, the default currency, a blank line and Constant.ShareURL; the
                // price is appended as it is, not through the TWO_DECIMAL format used on screen.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out_this_post_on_shop_in_syria_app) + " - " + post.getTitle() + " " + post.getPrice() + " " + (post.getCity() != null
                        ? post.getCity().getCity_currency() : getString(R.string.default_currency)) + "\n\n" + Constant.ShareURL);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share Post Using"));

                break;
        }
    }

    /**
     * setHasOptionsMenu(true) makes the framework call onPrepareOptionsMenu below for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Makes the host's search and home items visible while this screen shows; findItem returns
     * null when an id is absent, so the host menu must contain both items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);

        item = menu.findItem(R.id.action_home);
        item.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sends a favourite change of type "add" or "remove"; the reply's error field is read but not
     * acted on, and network failures are only logged.
     */
    public void addFavourite(String type) {

        RequestJson request = new RequestJson(Method.POST, WS.ADD_REMOVE_FAVOURITE, getParam(type),

                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jobj) {
                        try {
                            jobj.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
            }
        });

        // The first attempt times out after 6000 ms, with Volley's default retry count and
        // backoff; under those defaults (one retry, multiplier 1) the retry gets 6000 + 6000 × 1 =
        // 12000 ms. Every request here uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests go onto the app-wide queue held by AppController, so a reply can arrive after
        // the user has left this screen.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Body for the favourite call: the viewer's user id, the type and the post id; onClick calls
     * addFavourite only after it has confirmed a non-zero id.
     */
    private Map<String, String> getParam(String type) {

        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", "" + new Me(context).getId());
        param.put("type", type);
        param.put("post_id", String.valueOf(post.getPost_id()));

        Log.e("Param ", "" + param);

        return param;
    }

    /**
     * Same request pattern as addFavourite, sent to WS.ADD_POST_TO_WATCH, with its own parameter
     * builder that makes the same three entries.
     */
    public void addAlert(String type) {

        RequestJson request = new RequestJson(Method.POST, WS.ADD_POST_TO_WATCH, getAlertParam(type),

                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jobj) {
                        try {
                            jobj.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);
    }

    private Map<String, String> getAlertParam(String type) {

        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", "" + new Me(context).getId());
        param.put("type", type);
        param.put("post_id", String.valueOf(post.getPost_id()));

        Log.e("Param ", "" + param);

        return param;
    }

    /**
     * Shows the small progress bar and posts the comment; the reply decides what follows, and the
     * bar is hidden on every outcome: success, parse failure or network error.
     */
    public void addComment(String comment) {

        progressBar_comment.setVisibility(View.VISIBLE);

        RequestJson request = new RequestJson(Method.POST, WS.COMMENT_ON_POST, getCommnetParam(comment),

                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jobj) {
                        try {
                            String error = jobj.getString("error");
                            // "SFD" clears the input and reloads the whole list through
                            // getComments; "AE" shows the already_comment_added dialog; any other
                            // code only hides the progress bar and keeps the typed text.
                            if (error.equalsIgnoreCase("SFD")) {
                                edt_comment.setText("");
                                getComments();
                            } else if (error.equalsIgnoreCase("AE")) {
                                DialogUtil.showDialogSingleButton(context, R.string.already_comment_added, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even after a JSONException, so the progress bar never stays
                            // visible once a reply has arrived.
                            progressBar_comment.setVisibility(View.GONE);
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                progressBar_comment.setVisibility(View.GONE);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * The comment text goes through Util.encodeToNonLossyAscii before sending, and the viewer's
     * language id travels with it.
     */
    private Map<String, String> getCommnetParam(String comment) {

        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", String.valueOf(new Me(context).getId()));
        param.put("comment", Util.encodeToNonLossyAscii(comment));
        param.put("post_id", String.valueOf(post.getPost_id()));
        param.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));

        Log.e("Param ", "" + param);

        return param;
    }

    /**
     * Shows the comments area with its spinner and hides the list, then fills or hides the area
     * when the reply arrives; setDetails calls it, and so does each successful comment post.
     */
    public void getComments() {

        progressBar_comments.setVisibility(View.VISIBLE);
        layout_comments.setVisibility(View.VISIBLE);
        lst_comments.setVisibility(View.GONE);

        RequestJson request = new RequestJson(Method.POST, WS.POST_COMMENT_LIST, getCommentParam(),

                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jobj) {
                        try {
                            String error = jobj.getString("error");
                            // Gson turns the "data" array into Comment objects; a missing "data"
                            // key throws JSONException, which skips the assignment, but the
                            // finally block still runs.
                            if (error.equalsIgnoreCase("SFD")) {

                                comments = new Gson().fromJson(jobj.getJSONArray("data")
                                                .toString(),
                                        new TypeToken<List<Comment>>() {
                                        }.getType());

                            } else {
                                // For any other code the spinner hides here, but the finally block
                                // still decides from whatever comments already holds.
                                progressBar_comments.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // A non-empty list is bound and shown, and a null or empty one hides
                            // the whole comments area with its spinner; if an earlier call loaded
                            // comments and this one did not succeed, the earlier list is shown
                            // again.
                            if (comments != null && comments.size() > 0) {
                                setComments();
                                progressBar_comments.setVisibility(View.GONE);
                                lst_comments.setVisibility(View.VISIBLE);
                            } else {
                                layout_comments.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // A network failure hides the whole section and leaves comments and the list
                // adapter as they were.
                layout_comments.setVisibility(View.GONE);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * The comment list is requested only by post id and the viewer's language id, with no user id,
     * so guests can load it too.
     */
    private Map<String, String> getCommentParam() {

        Map<String, String> param = new HashMap<String, String>();
        param.put("language_id", "" + new Me(context).getLanguage_Id());
        param.put("post_id", String.valueOf(post.getPost_id()));

        Log.e("Param ", "" + param);

        return param;
    }

    /**
     * Records one view of the post on every setDetails run, for guests too; the reply is read and
     * otherwise ignored.
     */
    public void addViewPost() {

        RequestJson request = new RequestJson(Method.POST, WS.ADD_POST_VIEW_COUNTER, getParam(),

                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jobj) {
                        try {
                            jobj.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * No-argument overload used only by addViewPost; unlike getParam(type) it has no type entry,
     * and it sends Util.getUniquePsuedoID() as the user id when Me reports 0.
     */
    private Map<String, String> getParam() {

        Map<String, String> param = new HashMap<String, String>();
        param.put("post_id", "" + post.getPost_id());
        // Guests are identified by a device-derived pseudo id
        param.put("user_id", new Me(context).getId() != 0 ? String.valueOf(new Me(context).getId()) : String.valueOf(Util.getUniquePsuedoID()));

        Log.e("Param ", "" + param);

        return param;
    }
}
