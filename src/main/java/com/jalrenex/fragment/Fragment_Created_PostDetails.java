/*
 * Shows a post (ad) for review before it is sent, and sends it to the server as a multipart
 * request. A new post comes from the hosting Activity_Create_Post; a post being edited arrives
 * through the fragment arguments. onCreateView inflates and wires the views once and reads the
 * arguments, then setDetails fills the screen from the Post. Tapping iv_add_post runs valid(),
 * then addPost builds file parts with getFile and text fields with getParamHashMap and
 * getAttributes, and handles the reply by its "error" code. The shared postAds object collects the
 * user's input: the spinner listener, valid() and onClick all write into it before it is
 * serialized.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Create_Post;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.Adapter_Post_Elements;
import com.jalrenex.adapter.Adapter_Product_Gallery;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.MultipartRequest;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Attributes;
import com.jalrenex.model.Me;
import com.jalrenex.model.Media;
import com.jalrenex.model.Post;
import com.jalrenex.views.ExpandedHeightListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Created_PostDetails extends Fragment implements View.OnClickListener {

    private ImageView iv_image, iv_add_post;
    private CircleIndicator circleIndicator;
    private ViewPager view_pager;
    /**
     * Set from the arguments. It decides which Post source setDetails uses, whether post_id is
     * sent, and which success message and home page follow a successful send.
     */
    private boolean isEditMode = false;
    private Button btn_send;
    private ExpandedHeightListView lst_features;
    private EditText edt_comment,edt_price,edt_post_title;
    private TextView txt_title, txt_category, txt_sub_category, txt_type,edt_payment_method;
    private ScrollView scrollView;
    private LinearLayout layout_comment;
    private View rootView;
    /**
     * Shared by every step: filled by setDetails, changed by the spinner listener, valid() and
     * onClick, and read by the request builders.
     */
    private Post postAds;
    /**
     * Stays null when the Post has no features, which is why valid() checks it before refreshing
     * the list.
     */
    private Adapter_Post_Elements adapter_post_elements;
    private Spinner spinner_payment;
    /**
     * Set on every onCreateView. In create mode it is cast to Activity_Create_Post, so the
     * fragment must be hosted there.
     */
    private Context context;

    /**
     * Packs the mode and post into the arguments bundle, so both values survive the fragment being
     * recreated. putSerializable requires Post to be Serializable.
     */
    public static Fragment newInstance(boolean isEditMode, Post postAds) {
        Fragment myFragment = new Fragment_Created_PostDetails();
        Bundle args = new Bundle();
        args.putBoolean("isEditMode", isEditMode);
        args.putSerializable("post", postAds);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // rootView is kept across onCreateView calls, so inflation, view lookup, listener wiring
        // and argument reading happen only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_post_detail, container, false);
            // Mapping
            idMapping();
            // OnClicks
            setOnClickListeners();
            if (getArguments() != null) {
                isEditMode = getArguments().getBoolean("isEditMode");
                postAds = (Post) getArguments().getSerializable("post");
            }
        }
        // setDetails runs on every call and must come after the arguments are read, because edit
        // mode dereferences postAds.
        setDetails();
        return rootView;
    }

    private void idMapping() {
        iv_image = rootView.findViewById(R.id.iv_image);
        circleIndicator = rootView.findViewById(R.id.circleIndicator);
        view_pager = rootView.findViewById(R.id.view_pager);
        btn_send = rootView.findViewById(R.id.btn_send);
        lst_features = rootView.findViewById(R.id.lst_features);
        edt_comment = rootView.findViewById(R.id.edt_comment);
        iv_add_post = rootView.findViewById(R.id.iv_add_post);
        txt_title = rootView.findViewById(R.id.txt_title);
        txt_category = rootView.findViewById(R.id.txt_category);
        txt_sub_category = rootView.findViewById(R.id.txt_sub_category);
        txt_type = rootView.findViewById(R.id.txt_type);
        scrollView = rootView.findViewById(R.id.scrollView);
        layout_comment = rootView.findViewById(R.id.layout_comment);
        edt_payment_method = rootView.findViewById(R.id.edt_payment_method);
        spinner_payment = rootView.findViewById(R.id.spinner_payment);
        edt_price = rootView.findViewById(R.id.edt_price);
        edt_post_title = rootView.findViewById(R.id.edt_post_title);
    }

    private void setOnClickListeners() {
        iv_add_post.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        edt_payment_method.setOnClickListener(this);
        Helper.ImageSelector(iv_add_post);
    }

    /**
     * Fills the screen from the Post. Both modes require postAds and its category to be non-null.
     * Edit mode prefills price, comment and title and passes true to the adapter. Create mode
     * replaces the Post's features with the category's attributes, so the list always matches the
     * chosen category.
     */
    private void setDetails() {
        if (isEditMode) {
            txt_title.setText(getString(R.string.edit_ad));
            // setPadding takes pixels, so this padding does not scale with screen density.
            scrollView.setPadding(0, 12, 0, 80);
            layout_comment.setVisibility(View.VISIBLE);
            if (postAds.getFeatures() != null)
                lst_features.setAdapter(adapter_post_elements = new Adapter_Post_Elements(context, postAds.getFeatures(),true));
            // Concatenating with "" turns the price into text for the EditText; valid() later
            // parses it back.
            edt_price.setText(postAds.getPrice()+"");
            edt_comment.setText(postAds.getComment());
            edt_post_title.setText(postAds.getTitle());
        } else {
            ((Activity_Create_Post) context).setTitle(getString(R.string.post_your_ad));
            txt_title.setText(getString(R.string.post_your_ad));
            // Create mode always takes the Post from the activity, ignoring any Post passed in the
            // arguments.
            postAds = ((Activity_Create_Post) context).getPost();
            if (postAds.getCategory().getAttributes() != null){
                postAds.setFeatures(postAds.getCategory().getAttributes());
                adapter_post_elements = new Adapter_Post_Elements(context, postAds.getFeatures(),false);
                lst_features.setAdapter(adapter_post_elements);
            }
        }

        txt_category.setText(postAds.getCategory().getName());
        // With no sub-category the label keeps its layout text, while a missing type shows "N/A".
        if (postAds.getSub_category() != null)
            txt_sub_category.setText(postAds.getSub_category().getName());

        if (postAds.getSub_sub_category() != null)
            txt_type.setText(postAds.getSub_sub_category().getName());
        else
            txt_type.setText("N/A");

        // The gallery and indicator are set up only when media exists. The indicator is attached
        // after the adapter so it can read the page count.
        if (postAds.getMedia() != null) {
            view_pager.setAdapter(new Adapter_Product_Gallery(context, postAds.getMedia()));
            circleIndicator.setViewPager(view_pager);
        }

    }

    @Override
    public void onClick(View view) {
        // Both iv_add_post branches do the same thing; the mode only matters later, inside addPost
        // and getParamHashMap. btn_send has no action.
        switch (view.getId()) {
            case R.id.iv_add_post:
                if (isEditMode) {
                    if (valid()) {
                        postAds.setTitle(edt_post_title.getText().toString());
                        // An empty comment box leaves the Post's existing comment in place instead
                        // of clearing it.
                        if (!edt_comment.getText().toString().isEmpty())
                            postAds.setComment(edt_comment.getText().toString());
                        // The progress dialog is indeterminate and not cancelable. It is handed to
                        // addPost so the response callbacks can dismiss it.
                        addPost(ProgressDialog.show(context, null, getString(R.string.please_wait), true, false));
                    }
                } else {
                    if (valid()) {
                        postAds.setTitle(edt_post_title.getText().toString());
                        if (!edt_comment.getText().toString().isEmpty())
                            postAds.setComment(edt_comment.getText().toString());
                        addPost(ProgressDialog.show(context, null, getString(R.string.please_wait), true, false));
                    }
                }
                break;
            case R.id.edt_payment_method:
                // Swaps the payment label for the spinner. Because the label is then hidden,
                // setUpSpinner normally runs only once.
                spinner_payment.setVisibility(View.VISIBLE);
                edt_payment_method.setVisibility(View.GONE);
                setUpSpinner();
                break;
            case R.id.btn_send:
                break;
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show together. It
     * also has side effects: it stores the parsed price in the Post and flags empty attributes.
     * For example, "12.5" stores 12.5, while "abc" raises NumberFormatException and shows the
     * price error.
     */
    private boolean valid() {
        boolean isValid = true;
        // Only the spinner listener sets the payment method, so the user must have opened the
        // spinner. A Spinner reports its initial selection, so opening it is normally enough to
        // set the first option.
        if (postAds.getPayment_method() == null){
            edt_payment_method.setError(getString(R.string.please_select_payment_method));
            isValid = false;
        }

        if (edt_price.getText().toString().isEmpty()) {
            edt_price.setError(getString(R.string.please_enter_price));
            isValid = false;
        } else {
            try {
                postAds.setPrice(Double.parseDouble(edt_price.getText().toString()));
            } catch (NumberFormatException e) {
                edt_price.setError(getString(R.string.please_enter_price));
                isValid = false;
            }
        }

        if (edt_post_title.getText().toString().isEmpty()) {
            edt_post_title.setError(context.getResources().getString(R.string.please_add_post_title));
            isValid = false;
        }

        // Any attribute with a null or empty value fails the whole form. The adapter is refreshed
        // so the flagged rows redraw with their error state.
        if (postAds.getFeatures() != null) {
            for (Attributes attribute : postAds.getFeatures()) {
                if (attribute.getAttribute_value() == null || attribute.getAttribute_value().isEmpty()) {
                    attribute.setError(true);
                    if (adapter_post_elements != null)
                        adapter_post_elements.notifyDataSetChanged();
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    private void setUpSpinner() {
        // The stored payment method is the localized display text of the chosen item, and
        // getParamHashMap sends that text.
        String[] items = new String[]{getString(R.string.card), getString(R.string.cash)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);

        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner_payment.setAdapter(adapter);

        spinner_payment.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                postAds.setPayment_method((String)parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds a multipart request to the single add/edit endpoint and queues it on the shared
     * AppController queue. Success, suspension, post-limit and other server codes are told apart
     * by the "error" field.
     */
    private void addPost(final ProgressDialog dialog_) {
        MultipartRequest req = new MultipartRequest(WS.ADD_EDIT_POST, getFile(), getParamHashMap(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On "SFD", getJSONObject("data") throws if "data" is missing. Control then
                    // goes to the catch, so no success dialog appears, while the finally block
                    // still dismisses the progress dialog.
                    if (response.getString("error").equals("SFD")) {
                        response.getJSONObject("data");
                        // After the dialog closes, an update returns to Activity_Home at page 1
                        // and a new post returns to page 0.
                        if (isEditMode) {
                            DialogUtil.showDialogSingleButton(context, 0, getString(R.string.add_your_post),
                                    getString(R.string.your_post_has_been_updated_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isConfirmed) {
                                            Intent i = new Intent(context, Activity_Home.class);
                                            i.putExtra("page_position", 1);
                                            Helper.clearAllPreviousActivity(i);
                                            startActivity(i);
                                        }
                                    });
                        }
                        else {
                            DialogUtil.showDialogSingleButton(context, 0, getString(R.string.add_your_post),
                                    getString(R.string.your_post_has_been_sent_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
                                        @Override
                                        public void onDismiss(boolean isConfirmed) {
                                            Intent i = new Intent(context, Activity_Home.class);
                                            i.putExtra("page_position", 0);
                                            Helper.clearAllPreviousActivity(i);
                                            startActivity(i);
                                        }
                                    });
                        }
                    } else if (response.getString("error").equals("UID")) {
                        DialogUtil.showDialogSingleButton(context, 0, getString(R.string.account_suspended),
                                getString(R.string.your_account_has_been_deactivated), context.getResources().getString(R.string.ok), new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isConfirmed) {
                                        if (isConfirmed) {
                                            new Me(context).logout();
                                            Intent intent = new Intent(context, Activity_Home.class);
                                            intent.putExtra("is_deleted_user",true);
                                            Helper.clearAllPreviousActivity(intent);
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }
                                });
                    } else if (response.getString("error").equals("NAP")) {
                        DialogUtil.showDialogTwoButton(context, 0, getString(R.string.post_limit_alert),
                                context.getResources().getString(R.string.your_post_limit_for_this_month_reached) + " " + AppController.getInstance().getMonthly_refresh_cycle() + " " + context.getResources().getString(R.string.please_contact_us_for_paid_post),
                                context.getResources().getString(R.string.ok), getString(R.string.request_paid_ads), new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isConfirmed) {
                                        // Home opens Contact Us itself when this screen is hosted by Activity_Create_Post.
                                        if (!isConfirmed && context instanceof Activity_Home)
                                            ((Activity_Home)context).addFragment(new Fragment_Contact_Us(),false);
                                        else if (!isConfirmed)
                                            startActivity(new Intent(context, Activity_Home.class).putExtra("is_deleted_user", true));
                                    }
                                });
                    } else {
                        // Any other error code shows a generic failure dialog and stays on this
                        // screen.
                        DialogUtil.showDialogSingleButton(context, 0, getString(R.string.add_your_post),
                                getString(R.string.failed_to_create_post), getString(R.string.ok), new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isConfirmed) {
                                    }
                                });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // This runs after every parsed or failed response, so the progress dialog
                    // never stays up once the server answers.
                    if (dialog_ != null && dialog_.isShowing())
                        dialog_.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the dialog is closed and the error is only logged;
                // the user sees no message.
                dialog_.dismiss();
                Log.e("error", error.toString() + "");

            }
        });

        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Keys are numbered only over media that carry a File, so skipped items leave no gaps. For
     * example, media [no file, A, B] gives medias[0]=A and medias[1]=B. With no media the map is
     * empty.
     */
    private Map<String, File> getFile() {
        Map<String, File> map = new HashMap<>();
        int i = 0;
        if (postAds.getMedia() != null) {
            for (Media media : postAds.getMedia()) {
                if (media.getFile() != null){
                    map.put("medias[" + i +"]", media.getFile());
                    i++;
                }
            }
        }
        Log.e("file param", map.toString());
        return map;
    }

    /**
     * Title and comment go through encodeToNonLossyAscii, while the payment method and attribute
     * values use Util.encode. The comment key is always present and holds "" when there is no
     * comment.
     */
    private Map<String, String> getParamHashMap() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", String.valueOf(new Me(context).getId()));
        map.put("title", Util.encodeToNonLossyAscii(postAds.getTitle()));
        if (postAds.getComment() != null && !postAds.getComment().isEmpty()) {
            map.put("comment", Util.encodeToNonLossyAscii(postAds.getComment()));
        }else
            map.put("comment", "");

        map.put("payment_method", Util.encode(postAds.getPayment_method()));

        // The price comes from valid(), which must have run first for this to be the value the
        // user typed.
        map.put("price", String.valueOf(postAds.getPrice()));
        map.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
        map.put("category_id", String.valueOf(postAds.getCategory().getId()));
        // Sub-category, type and city ids are added only when present. post_id is added only in
        // edit mode, which lets the shared endpoint tell an edit from a new post.
        if (postAds.getSub_category() != null)
            map.put("sub_category_id", String.valueOf(postAds.getSub_category().getId()));

        if (postAds.getSub_sub_category() != null)
            map.put("sub_sub_category_id", String.valueOf(postAds.getSub_sub_category().getId()));
        map.put("attributes", getAttributes());
        if (isEditMode)
            map.put("post_id", String.valueOf(postAds.getPost_id()));
        if (new Me(context).getCity() != null)
            map.put("city_id", String.valueOf(new Me(context).getCity().getId()));
        Log.e("param", map.toString());
        return map;
    }

    /**
     * Serializes the features as a JSON array of {attribute_id, attribute_value}, for example
     * [{"attribute_id":3,"attribute_value":"red"}]. With no features it returns "[]". On a fresh
     * object accumulate acts like put. If a JSONException occurs, the array holds only the entries
     * built before it.
     */
    private String getAttributes() {
        JSONArray jsonArray = new JSONArray();
        if (postAds.getFeatures() != null) {
            try {
                    for (Attributes attribute : postAds.getFeatures()) {
                        JSONObject object = new JSONObject();
                        object.accumulate("attribute_id", attribute.getAttribute_id());
                        object.accumulate("attribute_value", Util.encode(attribute.getAttribute_value()));
                        jsonArray.put(object);
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

}
