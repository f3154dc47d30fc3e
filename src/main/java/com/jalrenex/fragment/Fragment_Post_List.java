/*
 * Shows the posts of one category as a two-column grid or a single-column list, with offers mixed
 * in between posts. On first view creation it reads the category, price range and keyword
 * arguments and requests posts. A non-empty result triggers an offer request, and whether that
 * request succeeds or fails, addOfferToPost merges offers into a working list and setListSelector
 * builds a new adapter and layout manager. original_posts and orginal_offers hold the server
 * results, while posts and offers are rebuilt from them on every render. The sort sheet returns a
 * reordered list through response, which goes through the same merge.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.activity.Activity_Sign_In;
import com.jalrenex.adapter.Adapter_Post;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.BottomSheetSortList;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.ResponseListener;
import com.jalrenex.model.Category;
import com.jalrenex.model.Me;
import com.jalrenex.model.Offer;
import com.jalrenex.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Post_List extends Fragment implements View.OnClickListener, ResponseListener {

    /**
     * These constants pick the layout branch in setListSelector and are also passed to
     * Adapter_Post.
     */
    public final static int GRID = 1;
    public final static int LIST = 2;

    /**
     * These are compared with adapter_post.getItemViewType in the grid span lookup: a default item
     * takes one column and an ad item takes the whole row.
     */
    public static final int DEFAULT_ITEM_TYPE = 3;
    public static final int AD_ITEM_TYPE = 4;

    private View rootView;
    private Context context;
    private LinearLayout layout_error;
    private TextView txt_error;
    private ProgressBar progress_bar;
    private RecyclerView lst_product;
    /**
     * original_posts keeps the order the server returned. posts is the list actually shown,
     * rebuilt from original_posts or from a sorted list, with offers inserted.
     */
    private ArrayList<Post> posts, original_posts;
    private ArrayList<Offer> orginal_offers,offers;
    private Adapter_Post adapter_post;
    private ImageView  iv_list, iv_grid;
    /**
     * Starts as grid and is reused by every later render, so a sorted list keeps the layout the
     * user chose.
     */
    private int Type = Fragment_Post_List.GRID;
    private TextView txt_sort,btn_special_offer;
    private BottomSheetSortList bottomSheetSortList;
    private Category category;
    String start_range,end_range,key_word;
    private ImageView iv_add_post;

    /**
     * Arguments go into a Bundle so the framework can recreate the fragment with the same filter.
     * The ranges and the keyword may be null, and getParam then leaves them out of the request.
     */
    public static Fragment newInstance(Category category, String start_range,String end_range,String key_word) {
        Fragment fragment = new Fragment_Post_List();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category", category);
        bundle.putString("start_range", start_range);
        bundle.putString("end_range", end_range);
        bundle.putString("key_word", key_word);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The fetch sits inside the rootView check, so posts are requested only the first time.
        // Returning to this fragment shows the cached list without a new request, while setDetails
        // runs every time to restore the title.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_list, container, false);
            idMapping();
            setOnClickListeners();
            if (getArguments() != null) {
                category = getArguments().getParcelable("category");
                start_range = getArguments().getString("start_range");
                end_range = getArguments().getString("end_range");
                key_word = getArguments().getString("key_word");
            }

            getPosts();
        }
        setDetails();
        return rootView;
    }

    private void idMapping() {
        layout_error = (LinearLayout) rootView.findViewById(R.id.layout_error);
        txt_error = (TextView) rootView.findViewById(R.id.txt_error);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        txt_sort = (TextView) rootView.findViewById(R.id.txt_sort);
        iv_add_post = (ImageView) rootView.findViewById(R.id.iv_add_post);

        iv_grid = (ImageView) rootView.findViewById(R.id.iv_grid);
        iv_list = (ImageView) rootView.findViewById(R.id.iv_list);

        btn_special_offer = rootView.findViewById(R.id.btn_special_offer);
        lst_product = (RecyclerView) rootView.findViewById(R.id.lst_product);
    }

    private void setOnClickListeners() {
        txt_sort.setOnClickListener(this);
        btn_special_offer.setOnClickListener(this);
        iv_add_post.setOnClickListener(this);
        Helper.ImageSelector(iv_add_post);
    }

    private void setDetails() {
        // A null category leaves the activity title unchanged.
        if (category != null)
            ((Activity_Home) context).setTitle(category.getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_special_offer:
                ((Activity_Home) context).addFragment(new Fragment_Special_Offers(), true);
                break;

            case R.id.iv_add_post:
                // A user id of zero is treated as not signed in. Such a user gets a dialog that,
                // when dismissed, opens the sign-in screen and finishes the home activity.
                if (new Me(context).getId() != 0) {
                    // If both the registered city and the filter city are set and their ids
                    // differ, a notice about posting in the registered city appears first, and the
                    // add-post screen opens once it is dismissed. Otherwise the screen opens
                    // directly.
                    if (new Me(context).getCity() != null && AppController.getInstance().getFilter_city() != null && new Me(context).getCity().getId() != AppController.getInstance().getFilter_city().getId())
                        DialogUtil.showDialogSingleButton(context, 0, "City Change Alert",
                                "Your new post will be posted in your registered city " + new Me(context).getCity().getName(),
                                getResources().getString(R.string.ok),
                                new DialogUtil.CallBack() {
                                    @Override
                                    public void onDismiss(boolean isYes) {
                                        getToAddPost();
                                    }
                                });
                    else
                        getToAddPost();
                } else {
                    DialogUtil.showDialogSingleButton(context, R.string.please_login_to_continue, new DialogUtil.CallBack() {
                        @Override
                        public void onDismiss(boolean isYes) {
                            Intent intent = new Intent(context, Activity_Sign_In.class);
                            startActivity(intent);
                            ((Activity_Home) context).finish();
                        }
                    });
                }
                break;
            // The grid and list icons get their click listener only inside setListSelector, so
            // these two cases can fire only after a list has been rendered once.
            case R.id.iv_grid:
                Type = GRID;
                setListSelector(Type, posts);
                break;

            case R.id.iv_list:
                Type = LIST;
                setListSelector(Type, posts);
                break;

            case R.id.txt_sort:
                // Sorting is offered only after posts have loaded. The sheet receives this
                // fragment as its callback together with the result of AppController.deepClone on
                // original_posts, and its result comes back through response.
                if (original_posts!=null) {
                    bottomSheetSortList = new BottomSheetSortList();
                    bottomSheetSortList.setCallback(this, (ArrayList<Post>) AppController.deepClone(original_posts));
                    bottomSheetSortList.show(getActivity().getSupportFragmentManager(), "sort_list");
                }
                break;
        }
    }

    private void getToAddPost() {
        ((Activity_Home) context).addFragment(new Fragment_Ad_Your_Post(), true);
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the existing
     * adapter. The active icon is tinted orange and disabled so it cannot be pressed again, while
     * the other is grey and enabled.
     */
    private void setListSelector(int Type, final ArrayList<Post> post) {
        iv_grid.setOnClickListener(this);
        iv_list.setOnClickListener(this);
        if (Type == GRID) {
            iv_grid.setColorFilter(ContextCompat.getColor(context,R.color.orange_light));
            iv_list.setColorFilter(ContextCompat.getColor(context,R.color.grey_light));
            iv_grid.setEnabled(false);
            iv_list.setEnabled(true);

            lst_product.setVisibility(View.VISIBLE);
            adapter_post = new Adapter_Post(context, post, Fragment_Post_List.GRID, category);
            lst_product.setAdapter(adapter_post);

            // Two columns, with the lookup below letting an ad span both. Example: posts A, B, C,
            // D followed by an ad give rows [A B], [C D], [ad].
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter_post.getItemViewType(position)) {
                        case Fragment_Post_List.DEFAULT_ITEM_TYPE:
                            return 1;

                        case Fragment_Post_List.AD_ITEM_TYPE:
                            return gridLayoutManager.getSpanCount();

                        default:
                            return -1;
                    }
                }
            });


            lst_product.setLayoutManager(gridLayoutManager);
        } else {
            iv_list.setColorFilter(ContextCompat.getColor(context,R.color.orange_light));
            iv_grid.setColorFilter(ContextCompat.getColor(context,R.color.grey_light));
            lst_product.setVisibility(View.VISIBLE);
            iv_grid.setEnabled(true);
            iv_list.setEnabled(false);
            adapter_post = new Adapter_Post(context, post, Fragment_Post_List.LIST, category);
            lst_product.setAdapter(adapter_post);
            // A staggered layout manager with one vertical span gives a single-column list.
            lst_product.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
            lst_product.setHasFixedSize(true);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void response(Object object) {
        if (object != null) {
            ArrayList<Post> selectedList = (ArrayList<Post>) object;
            Log.e("Orginal post size", "" + selectedList.size());
            addOfferToPost(selectedList);
        }
    }

    /**
     * First step of the load chain: it hides the list and shows progress. original_posts is filled
     * only when the error field matches SFD, ignoring case. A different value, a JSON error or an
     * empty array ends with the no-post message, and only a non-empty list goes on to getOffers.
     */
    public void getPosts() {
        layout_error.setVisibility(View.VISIBLE);
        lst_product.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.GET_POST, getParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                Gson gson = new Gson();
                                original_posts = gson.fromJson(response.getJSONArray("data").toString(),
                                        new TypeToken<List<Post>>() {
                                        }.getType());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {

                            // isAdded keeps the UI from being touched when the response arrives
                            // after the fragment has been detached.
                            if (isAdded() ) {
                                if (original_posts != null && original_posts.size() > 0) {
                                    getOffers();
                                } else {
                                    progress_bar.setVisibility(View.GONE);
                                    txt_error.setText(R.string.no_post_available);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("Error", error.toString());
                if (isAdded()) {
                    lst_product.setVisibility(View.GONE);
                    layout_error.setVisibility(View.VISIBLE);
                    txt_error.setText(getString(R.string.something_went_wrong_please_check_your_internet_connection));
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });

        // Uses a 6000 ms socket timeout with Volley's default retry count and backoff multiplier.
        int socketTimeout = 6000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestJson.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(requestJson);
    }



    /**
     * Category id 0 asks only for latest posts, sending is_for_latest as 30 with no category,
     * price, city or keyword filter. Otherwise the price range is sent only when both ends are
     * present. The city comes from the app-wide filter city, falling back to the user's registered
     * city. user_id is added only for a non-zero id.
     */
    private Map<String, String> getParam() {
        Map<String, String> params = new HashMap<>();
        params.put("language_id", "" + new Me(context).getLanguage_Id());
        if (new Me(context).getId() != 0)
            params.put("user_id", String.valueOf(new Me(context).getId()));

        if (category.getId() == 0) {
            params.put("is_for_latest", String.valueOf(30));
        } else {
            params.put("category_id", String.valueOf(category.getId()));

            if(start_range!=null && end_range!=null) {
                params.put("starting_price", start_range);
                params.put("ending_price", end_range);
            }

            if (AppController.getInstance().getFilter_city() != null) {
                params.put("city_id", String.valueOf(AppController.getInstance().getFilter_city().getId()));
            }
            else if (new Me(context).getCity() != null) {
                params.put("city_id", String.valueOf(new Me(context).getCity().getId()));
            }

            if(key_word!=null) {
                params.put("key_word", key_word);
            }
        }
        Log.e("Param ", "" + params);
        return params;
    }


    /**
     * Second step, reached only with a non-empty original_posts. Both success and failure end in
     * addOfferToPost(null), so posts still show when offers cannot be loaded. orginal_offers is
     * set only when the error field matches SFD.
     */
    public void getOffers() {
        layout_error.setVisibility(View.VISIBLE);
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.OFFERS, getOfferParam(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("error").equalsIgnoreCase("SFD")) {
                                Gson gson = new Gson();
                                orginal_offers = gson.fromJson(response.getJSONArray("data").toString(),
                                        new TypeToken<List<Offer>>() {
                                        }.getType());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            layout_error.setVisibility(View.GONE);
                            addOfferToPost(null);
                            progress_bar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                layout_error.setVisibility(View.GONE);
                addOfferToPost(null);
                progress_bar.setVisibility(View.GONE);
            }
        });

        int socketTimeout = 6000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestJson.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(requestJson);
    }

    /**
     * A null argument means the load path and uses original_posts, while a list means the sorted
     * result from response. offers is rebuilt from orginal_offers on each call, so every render
     * starts with the full offer list and uses it in order.
     */
    private void addOfferToPost(ArrayList<Post> selectedList) {

        if (selectedList == null) {
            posts = new ArrayList<>();
            posts = (ArrayList<Post>) AppController.deepClone(original_posts);
        }else
        {
            posts = new ArrayList<>();
            posts.addAll(selectedList);
        }

        offers = new ArrayList<>();
        offers = (ArrayList<Offer>) AppController.deepClone(orginal_offers);

        if (orginal_offers != null && orginal_offers.size() > 0) {

            // insert one offer after every fourth post
            int inserted_offer_count = 0;
            int index = 0;
            // Walks the positions of original_posts and, at each multiple of four from 4 upward,
            // inserts the next unused offer. Adding inserted_offer_count shifts past offers
            // already inserted. Example with 10 posts and 2 offers: index 4 inserts at 4 and index
            // 8 inserts at 9, giving posts 0-3, offer, posts 4-7, offer, posts 8-9. Once offers
            // run out, nothing more is inserted.
            while (index <= original_posts.size() - 1) {

                if (index >= 4 && index % 4 == 0) {
                    Iterator<Offer> j = offers.iterator();
                    if (j.hasNext()) {
                        Offer offer = j.next();

                        posts.add(index + inserted_offer_count, new Post(true, offer));

                        offers.remove(offer);
                        inserted_offer_count++;
                    }
                }
                index++;
            }
        }


        if (posts != null) {
            setListSelector(Type, posts);
        } else {
            progress_bar.setVisibility(View.GONE);
            txt_error.setText(R.string.no_post_available);
            lst_product.setVisibility(View.GONE);
        }
    }

    /**
     * The offer request sends only the language id and the Offer.OFFER_LIST type.
     */
    private Map<String, String> getOfferParam() {
        Map<String, String> params = new HashMap<>();
        params.put("language_id", "" + new Me(context).getLanguage_Id());
        params.put("type", Offer.OFFER_LIST);
        Log.e("Param ", "" + params);
        return params;
    }


}
