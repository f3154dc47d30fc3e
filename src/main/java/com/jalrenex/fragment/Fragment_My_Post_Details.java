/*
 * Shows one of the user's own posts, passed in as a serialized Post argument, and lets the user
 * edit it, delete it or mark it sold. newInstance stores the Post under the key post. onCreateView
 * reads it back on every view creation, fills the views in setDetails and then wires the buttons
 * in setOnClickListeners, and both of those expect post to be set. Clicks go through onClick:
 * editing opens Fragment_Created_PostDetails, while delete and sold first ask for confirmation and
 * then send a POST built from the user id and post id. A successful delete or sold reply shows a
 * message, and dismissing it backs out of this screen through the activity.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.Adapter_Feature;
import com.jalrenex.adapter.Adapter_Product_Gallery;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.Constant;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Me;
import com.jalrenex.model.Post;
import com.jalrenex.views.ExpandedHeightListView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_My_Post_Details extends Fragment implements View.OnClickListener {
    private Context context;
    private View rootView;

    private ImageView iv_image;
    private ExpandedHeightListView lst_features;
    private CircleIndicator circleIndicator;
    private ViewPager view_pager;
    private TextView txt_edit_ad;
    private TextView txt_delete_it;
    private LinearLayout layout_sold_it;
    private TextView txt_price;
    private TextView txt_payment_method;
    private TextView txt_post_id;
    private TextView txt_created_date;
    private TextView txt_name;
    private TextView txt_currency;
    private RelativeLayout layout_sold;
    private ImageView cb_sold_it;
    private TextView txt_category;
    private TextView txt_sub_category;
    private TextView txt_type;

    /**
     * Package-private; reassigned from the arguments each time onCreateView runs and read by
     * setDetails, the click handlers and both parameter builders.
     */
    Post post;

    /**
     * The Post goes into the argument bundle, which requires it to be Serializable; arguments are
     * kept when the framework recreates the fragment.
     */
    public static Fragment newInstance(Post post) {
        Fragment fragment = new Fragment_My_Post_Details();
        Bundle bundle = new Bundle();
        bundle.putSerializable("post", post);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        ((Activity_Home) context).setTitle(getString(R.string.my_post));
        // Views are inflated and bound only once; filling them with data below happens on every
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_post_details, container, false);
            idMapping();
        }
        // Without arguments no data is bound and no listener is set, so the layout stays blank and
        // the buttons do nothing.
        if (getArguments() != null) {
            post = (Post) getArguments().getSerializable("post");
            setDetails();
            // Runs after setDetails. On later calls setOnClickListener replaces the earlier
            // listener, so a click is not handled twice.
            setOnClickListeners();
        }
        return rootView;
    }

    private void idMapping() {
        iv_image = (ImageView) rootView.findViewById(R.id.iv_image);
        cb_sold_it = (ImageView) rootView.findViewById(R.id.cb_sold_it);
        lst_features = (ExpandedHeightListView) rootView.findViewById(R.id.lst_features);
        circleIndicator = (CircleIndicator) rootView.findViewById(R.id.circleIndicator);
        view_pager = (ViewPager) rootView.findViewById(R.id.view_pager);
        txt_edit_ad = (TextView) rootView.findViewById(R.id.txt_edit_ad);
        txt_delete_it = (TextView) rootView.findViewById(R.id.txt_delete_it);
        layout_sold_it = (LinearLayout) rootView.findViewById(R.id.layout_sold_it);
        txt_price = (TextView) rootView.findViewById(R.id.txt_price);
        txt_payment_method = (TextView) rootView.findViewById(R.id.txt_payment_method);
        txt_post_id = (TextView) rootView.findViewById(R.id.txt_post_id);
        txt_created_date = (TextView) rootView.findViewById(R.id.txt_created_date);
        txt_name = (TextView) rootView.findViewById(R.id.txt_name);
        txt_currency = (TextView) rootView.findViewById(R.id.txt_currency);
        txt_category = (TextView) rootView.findViewById(R.id.txt_category);
        txt_sub_category = (TextView) rootView.findViewById(R.id.txt_sub_category);
        txt_type = (TextView) rootView.findViewById(R.id.txt_type);
        layout_sold = (RelativeLayout) rootView.findViewById(R.id.layout_sold);
    }

    private void setOnClickListeners() {
        // A sold post cannot be edited or marked sold again: those two controls get no listener
        // and are set to half opacity, while delete stays active either way.
        if (!post.isIs_sold()) {
            layout_sold_it.setOnClickListener(this);
            txt_edit_ad.setOnClickListener(this);
        } else {
            layout_sold_it.setAlpha(0.5f);
            txt_edit_ad.setAlpha(0.5f);
        }
        txt_delete_it.setOnClickListener(this);
        Helper.setAlpha(layout_sold_it);
        Helper.setAlpha(txt_edit_ad);
        Helper.setAlpha(txt_delete_it);
    }

    private void setDetails() {
        if (post != null)
            ((Activity_Home) context).setTitle(post.getTitle());
        txt_name.setText(post.getTitle());
        // Locale.ENGLISH keeps the formatted price's decimal separator a dot whatever the device
        // locale; the pattern comes from Constant.TWO_DECIMAL.
        txt_price.setText(String.format(Locale.ENGLISH, Constant.TWO_DECIMAL, Double.valueOf(post.getPrice())));
        txt_created_date.setText(post.getCreated_datetime());
        txt_post_id.setText(post.getPost_code());
        txt_payment_method.setText(Helper.sentenceCaseString(post.getPayment_method()));
        // A missing category or sub-category leaves the layout's text as it is, while a missing
        // third level shows N/A.
        if (post.getCategory() != null)
            txt_category.setText(post.getCategory().getName());
        if (post.getSub_category() != null)
            txt_sub_category.setText(post.getSub_category().getName());
        if (post.getSub_sub_category() != null)
            txt_type.setText(post.getSub_sub_category().getName());
        else
            txt_type.setText("N/A");
        // Only a null features list hides the list view; an empty list still gets an adapter.
        if (post.getFeatures() != null)
            lst_features.setAdapter(new Adapter_Feature(context, post.getFeatures()));
        else
            lst_features.setVisibility(View.GONE);
        // layout_sold and the selected state of cb_sold_it both follow is_sold.
        if (post.isIs_sold()) {
            layout_sold.setVisibility(View.VISIBLE);
            cb_sold_it.setSelected(true);
        } else {
            layout_sold.setVisibility(View.GONE);
            cb_sold_it.setSelected(false);
        }
        // When media is present, the gallery pager and its indicator replace the single image.
        // Otherwise Glide loads the cover photo and shows the placeholder while it loads.
        if (post.getMedia() != null) {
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
        // The currency comes from the post's city, falling back to the default_currency resource
        // when the city is null.
        if (post.getCity() != null)
            txt_currency.setText(post.getCity().getCity_currency());
        else
            txt_currency.setText(context.getResources().getString(R.string.default_currency));
    }

    @Override
    public void onClick(View v) {
        // Only the views registered in setOnClickListeners reach here, so for a sold post only
        // delete does.
        switch (v.getId()) {
            case R.id.txt_edit_ad:
                ((Activity_Home) context).addFragment(Fragment_Created_PostDetails.newInstance(true, post), true);
                break;
            case R.id.txt_delete_it:
                // deletePost runs only if the user presses OK; cancel does nothing.
                DialogUtil.showDialogTwoButton(context, 0, context.getString(R.string.alert), getString(R.string.are_you_sure_you_want_to_delete_this_post), context.getString(R.string.ok), context.getString(R.string.cancel), new DialogUtil.CallBack() {
                    @Override
                    public void onDismiss(boolean isOkClicked) {
                        if (isOkClicked) {
                            deletePost();
                        }
                    }
                });
                break;
            case R.id.layout_sold_it:
                // Checks is_sold again, even though a sold post never gets this listener.
                if (!post.isIs_sold()) {
                    DialogUtil.showDialogTwoButton(context, 0, context.getString(R.string.alert), getString(R.string.are_you_sure_you_want_to_mark_this_post_as_sold), context.getString(R.string.ok), context.getString(R.string.cancel), new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean isOkClicked) {
                            if (isOkClicked) {
                                postSold();
                                // The checkbox is selected right after the request is queued,
                                // without waiting for the reply.
                                cb_sold_it.setSelected(true);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shows an indeterminate progress dialog and posts the user id and post id. On success it
     * shows a confirmation, and dismissing that leaves the screen.
     */
    public void deletePost() {
        final ProgressDialog progressDialog = ProgressDialog.show(context, getString(R.string.deleting_post), getString(R.string.please_wait), true);
        RequestJson jsonObjReq = new RequestJson(Request.Method.POST,
                WS.DELETE_POST,
                getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The screen may be gone (rotated) before the reply; its dialogs are left alone then.
                        if (!isAdded())
                            return;
                        try {
                            // Only an error field equal to SFD, ignoring case, counts as deleted;
                            // any other value just closes the progress dialog without a message.
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                DialogUtil.showDialogSingleButton(context, R.string.post_deleted_successfully, new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isOkClicked) {
                                        // Backs out to whatever screen opened this one.
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the progress dialog on every path after the isAdded check,
                            // including a missing error field.
                            progressDialog.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // A failure shows no message; the dialog is only closed, and only while the
                // fragment is attached.
                if (isAdded())
                    progressDialog.dismiss();
            }
        });
        // Same 6000 ms timeout policy as the grid request on the post list screen.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Used by deletePost only; the map it builds is the same as getSoldParam's.
     */
    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<>();
        param.put("user_id", "" + new Me(context).getId());
        param.put("post_id", String.valueOf(post.getPost_id()));
        Log.e("Param ", "" + param);
        return param;
    }

    /**
     * Works like deletePost but against MARK_POST_AS_SOLD: same dialog handling and same success
     * check, and on success a sold confirmation followed by leaving the screen.
     */
    public void postSold() {
        final ProgressDialog progressDialog = ProgressDialog.show(context, getString(R.string.changing_post_status), getString(R.string.please_wait), true);
        RequestJson jsonObjReq = new RequestJson(Request.Method.POST,
                WS.MARK_POST_AS_SOLD,
                getSoldParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The screen may be gone (rotated) before the reply; its dialogs are left alone then.
                        if (!isAdded())
                            return;
                        try {
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                DialogUtil.showDialogSingleButton(context, R.string.your_post_is_marked_sold, new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isOkClicked) {
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            progressDialog.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                if (isAdded())
                    progressDialog.dismiss();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Kept separate from getParam even though the keys and values are the same.
     */
    private Map<String, String> getSoldParam() {
        Map<String, String> param = new HashMap<>();
        param.put("user_id", "" + new Me(context).getId());
        param.put("post_id", String.valueOf(post.getPost_id()));
        Log.e("Param ", "" + param);
        return param;
    }
}
