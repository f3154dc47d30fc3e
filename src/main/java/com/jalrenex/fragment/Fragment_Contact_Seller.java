/*
 * Lets the user write one message to the seller of a post and send it as a chat message tied to
 * that post. newInstance stores the post, and onCreateView reads it once and takes the recipient
 * from its user details. The send button checks the text before addMessage posts it to
 * WS.ADD_CHAT. A blocking progress dialog covers the request. A successful reply shows a
 * confirmation whose dismissal clears the field and goes back.
 */
package com.jalrenex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.Message;
import com.jalrenex.model.Post;
import com.jalrenex.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Contact_Seller extends Fragment implements View.OnClickListener{
	private Context context;
	private View rootView;
	private EditText edt_message;
	private Button btn_send;
	private LinearLayout layout_add;

    /**
     * Both are read from the arguments in onCreateView; user is the post's owner and is the
     * recipient of the message.
     */
    Post post;
    User user;
	public Fragment_Contact_Seller() {

	}

	public static Fragment newInstance(Post post) {
		Fragment fragment = new Fragment_Contact_Seller();

		Bundle bundle = new Bundle();
		bundle.putSerializable("post", post);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		context = getActivity();

		((Activity_Home) context).setTitle(getString(R.string.contact_seller));
		// The view and post are read only once; later returns from the back stack reuse them, and
		// only the title is set again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_send_your_message,
					container, false);

			idMapping();
			setOnClickListeners();

			if (getArguments() != null){
                post = (Post) getArguments().getSerializable("post");
                user = post.getUser_details();
            }
			setDetails();
		}
		return rootView;
	}

	private void idMapping() {
		edt_message = (EditText) rootView.findViewById(R.id.edt_message);
		btn_send = (Button) rootView.findViewById(R.id.btn_send);
		layout_add = (LinearLayout) rootView.findViewById(R.id.layout_add);
	}

	private void setOnClickListeners() {
		btn_send.setOnClickListener(this);
		layout_add.setOnClickListener(this);
		// The add area is hidden on this screen.
		layout_add.setVisibility(View.GONE);
	}

	private void setDetails() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_send:
				// Blank input shows an error on the field instead of sending.
				if(edt_message.getText().toString().trim().isEmpty())
					edt_message.setError(getString(R.string.please_write_your_message));
				else
					addMessage(Message.from(edt_message.getText().toString().trim()));
				break;
			default:
				break;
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

	public void addMessage(final Message msg) {
		// The dialog is indeterminate and cannot be cancelled by the user, so the screen stays
		// blocked until the reply or the error listener dismisses it.
		final ProgressDialog pd = ProgressDialog.show(context, null,context.getString(R.string.please_wait), true, false);
		RequestJson request = new RequestJson(Request.Method.POST,
				WS.ADD_CHAT, getParamMap(msg),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("error")
									.equalsIgnoreCase("SFD")) {
								// Only an "SFD" reply shows the confirmation. Clearing the field
								// and leaving happen when the dialog is dismissed, and the button
								// flag is not checked.
								DialogUtil.showDialogSingleButton(context, 0, getString(R.string.contact_seller), getString(R.string.your_message_has_been_sent_successfully), getString(R.string.ok), new DialogUtil.CallBack() {
									@Override
									public void onDismiss(boolean isOkEnabled) {
										edt_message.setText("");
										getActivity().onBackPressed();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Runs after both a handled reply and a parse failure, so the dialog
							// never outlives the response.
							pd.dismiss();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
			}
		});

		AppController.getInstance().addToRequestQueue(request);
	}

	private Map<String, String> getParamMap(Message message) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", String.valueOf(user.getUser_id()));
		map.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
		map.put("message_type", message.getMessage_type());

		if (message.getMessage() != null) {
			map.put("message",
					Util.encodeToNonLossyAscii(message.getMessage()));
		}
        // Unlike the chat screen's parameter map, this request also carries post_id, which ties
        // the message to the post.
        map.put("post_id", String.valueOf(post.getPost_id()));
		map.put("created_by",String.valueOf(new Me(context).getId()));


		return map;
	}
}
