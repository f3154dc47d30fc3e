/*
 * Shows a chat thread with one user, the professional passed in the fragment arguments, and sends
 * text and image messages to that user. onCreateView builds a fresh adapter and calls getMessage,
 * which posts to WS.CHATS and, on an "SFD" reply, hands the parsed list to showMessages to decode
 * and display. Sending adds the message to the adapter first and then posts it through addMessage.
 * The server's reply either refetches from the last known id or removes the row again through
 * dropUnsent. Image uploads go through Async_Upload_File, whose completion callback triggers the
 * same refetch. While resumed, the fragment is registered on the Otto bus, so a new-message event
 * from this user reloads the thread.
 */
package com.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.adapter.AdapterChat;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.helper.AsyncTaskCompleteListener;
import com.jalrenex.helper.Async_Upload_File;
import com.jalrenex.helper.BottomSheetFilePicker;
import com.jalrenex.helper.DialogUtil;
import com.jalrenex.helper.FilePickerListener;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.Message;
import com.jalrenex.model.OttoEvent;
import com.jalrenex.model.Service;
import com.jalrenex.model.User;
import com.jalrenex.views.CustomLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Chat extends Fragment implements
		View.OnClickListener,
		FilePickerListener, AsyncTaskCompleteListener, CustomLinearLayout.OnSoftKeyboardListener {

	Context context;
	View rootView;
	ImageView iv_send, iv_camera;
	EditText edt_message;
	User professional;
	ListView lst_messages;
	TextView txt_user_name;
	AdapterChat adapter;
	ProgressBar progressBar;
	BottomSheetFilePicker bottomSheetFilePicker;
	Service service;
	Message payment_request = null;
	boolean to_pay = false;
	int blur_message_id = -1;
	boolean check_next_message = false;
	CustomLinearLayout customLinearLayout;
	RelativeLayout layout_parent;
	/**
	 * Static, so it is shared by every chat fragment and reflects whichever one last started or
	 * paused. onStart and onResume set it, onPause and onStop clear it, and isActive() exposes it
	 * to other code.
	 */
	private static boolean isActive;
	public Fragment_Chat() {

	}

	/**
	 * Only the "professional" key is stored here. The "service" and "is_pay" keys read in
	 * onCreateView are absent, so Bundle defaults leave service null and to_pay false.
	 */
	public static Fragment newInstance(User professional) {
		Fragment fragment = new Fragment_Chat();

		Bundle bundle = new Bundle();
		bundle.putParcelable("professional", professional);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		context = getActivity();

		// The view is kept across onCreateView calls, so on a return from the back stack the views
		// are not looked up again and the arguments are not reread.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_chat, container, false);
			idMapping();
			if (getArguments() != null) {
				professional = getArguments().getParcelable("professional");
				service = getArguments().getParcelable("service");
				to_pay = getArguments().getBoolean("is_pay");
			}
		}

		// Runs on every view creation: the list gets a new empty adapter and the thread is fetched
		// again from the server.
		setDetails();
		if (professional != null) {
			((Activity_Home) context).setTitle(professional.getFirst_name() + " " + professional.getLast_name());
		} else {
			((Activity_Home) context).setTitle(getString(R.string.my_messages));
		}
		// Resize keeps the input bar above the keyboard; onPause switches the window back to pan.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return rootView;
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
		menu.findItem(R.id.action_delete).setVisible(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				// With an empty list no dialog opens, yet the item still counts as handled.
				if (adapter != null && adapter.getCount() > 0) {
					DialogUtil.showDialogTwoButton(context, 0, getString(R.string.clear_messages), getString(R.string.clear_previous_messages), getString(R.string.ok), getString(R.string.cancel), new DialogUtil.CallBack() {
						@Override
						public void onDismiss(boolean isOkEnabled) {
							if (isOkEnabled) {
								deleteMessage();
							}
						}
					});
				}
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void idMapping() {

		layout_parent = (RelativeLayout) rootView.findViewById(R.id.layout_parent);
		customLinearLayout = (CustomLinearLayout) rootView.findViewById(R.id.layout_chat_action);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		edt_message = (EditText) rootView.findViewById(R.id.edt_message);
		lst_messages = (ListView) rootView.findViewById(R.id.lst_messages);
		iv_camera = (ImageView) rootView.findViewById(R.id.iv_attachment);
		iv_send = (ImageView) rootView.findViewById(R.id.iv_send);
		txt_user_name = (TextView) rootView.findViewById(R.id.txt_user_name);

		setOnClickListeners();
	}

	private void setOnClickListeners() {
		iv_camera.setOnClickListener(this);
		iv_send.setOnClickListener(this);
		customLinearLayout.setOnSoftKeyboardListener(this);
	}

	private void setDetails() {

		lst_messages.setAdapter(adapter = new AdapterChat(context, new
				ArrayList<Message>(),professional));

		lst_messages.setVisibility(View.VISIBLE);

		// professional must be non-null here. When it carries a last message, its chat_master_id
		// is sent as the starting id; otherwise 0 leaves last_msg_id out of the request (see
		// getParams).
		if (professional.getLast_message() != null) {
			getMessage(professional.getLast_message().getChat_master_id());
		} else {
			getMessage(0);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_attachment:
				bottomSheetFilePicker = new BottomSheetFilePicker();
				bottomSheetFilePicker.setCallBack(1, null, this);
				bottomSheetFilePicker.show(getActivity().getSupportFragmentManager(), "filepicker");
				break;
			case R.id.iv_send:
				// Blank or whitespace-only input sends nothing. The message shows in the list at
				// once, before the server has it; addMessage later keeps it by refetching or
				// removes it through dropUnsent.
				if (!edt_message.getText().toString().trim().isEmpty()) {
					Message msg = Message.from(edt_message.getText().toString().trim());
					adapter.add(msg);
					scrollLast();
					addMessage(msg);
					edt_message.setText("");
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means newMessage only receives events
		// while the fragment is resumed.
		AppController.getInstance().getBus().register(this);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		isActive = true;
	}

	@Override
	public void onPause() {
		((Activity_Home) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		AppController.getInstance().getBus().unregister(this);
		super.onPause();
		isActive = false;
	}

	@Override
	public void onPicked(int requestCode, final ImageView imageView, final File file) {

		// Starts the upload on the UI thread, whatever thread called back. The file goes under the
		// part name "message", and the text fields come from getParamMap with type "image", so the
		// upload reaches the same WS.ADD_CHAT endpoint as text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map<String, File> uploadList = new HashMap<>();
				uploadList.put("message", file);

				new Async_Upload_File(context, Fragment_Chat.this, uploadList, getParamMap(Message.from(file,"image")), WS.ADD_CHAT).execute();
			}
		});

	}

	@Override
	public void onPreExecute(int job_code) {
		// Flips the bar rather than setting it: a start shows it if hidden, and hides it if it was
		// already shown.
		if (progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.GONE);
		else
			progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressUpdated(int code, float progress) {
	}

	@Override
	public void onPostExecute(int requestCode, String response) {
		// After an upload, asks only for messages newer than the newest one in the adapter.
		getMessage(adapter.getLastMessageId());
	}

	public void getMessage(int last_message_id) {
		// The bar appears only for an empty list, so refreshes of a filled list run without it.
		if (adapter.getCount() <= 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
		RequestJson request = new RequestJson(Request.Method.POST,
				WS.CHATS, getParams(last_message_id),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply whose "error" field equals "SFD", in any letter case, counts
							// as success. Any other reply just ends the request with the bar
							// hidden.
							if (response.getString("error")
									.equalsIgnoreCase("SFD")) {
								Gson gson = new Gson();

								ArrayList<Message> messages = null;
								try {
									// A parse failure leaves messages null, so nothing new is
									// shown and the current list stays.
									messages = gson.fromJson(
											response.getString("data"),
											new TypeToken<List<Message>>() {
											}.getType());
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The reply can arrive after the fragment has left its activity;
								// isAdded guards the view updates.
								if (isAdded()) {
									if (messages != null && messages.size() > 0) {
										showMessages(messages);
									}
									progressBar.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (isAdded())
								progressBar.setVisibility(View.GONE);
						} finally {
							if (isAdded())
								progressBar.setVisibility(View.GONE);
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (isAdded()) {
					progressBar.setVisibility(View.GONE);
					Log.e("Error", error.toString());
				}
			}
		});

		AppController.getInstance().addToRequestQueue(request);
	}

	private Map<String, String> getParams(int last_message_id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("lang_id", String.valueOf(new Me(context).getLanguage_Id()));
		map.put("user_id", String.valueOf(professional.getUser_id()));
		map.put("created_by",String.valueOf(new Me(context).getId()));
		// An id of 0 or below omits last_msg_id, so the request asks for the whole thread.
		if (last_message_id > 0) {
			map.put("last_msg_id", String.valueOf(last_message_id));
		}

		Log.e("Param", map.toString());

		return map;
	}

	private void showMessages(final ArrayList<Message> messages) {
		blur_message_id = -1;
		check_next_message = false;

		payment_request = null;
		// Decode text messages off the UI thread, then show them
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding runs on a worker thread and edits the Message objects in place. Only
				// text messages are decoded, the counterpart of the encodeToNonLossyAscii that
				// getParamMap applies when sending.
				for (Message msg : messages) {
					if (msg.isText())
						msg.setMessage(Util.decodeFromNonLossyAscii(msg.getMessage()));
				}

				((Activity_Home) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setMessages(messages);
						adapter.notifyDataSetChanged();
						scrollLast();
					}
				});
			}
		}).start();
	}

	private void scrollLast() {
		if (adapter != null && adapter.getCount() > 0) {
			// Posted so the selection is set after the list has laid out the newly added rows.
			lst_messages.post(new Runnable() {
				@Override
				public void run() {
					lst_messages.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}

	public void deleteMessage() {
		progressBar.setVisibility(View.VISIBLE);
		RequestJson request = new RequestJson(Request.Method.POST,
				WS.DELETE_MESSAGES, getDeleteParamMap(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("error")
									.equalsIgnoreCase("SFD")) {
								// Only a successful reply clears the local list; on any failure
								// the messages stay.
								adapter.clearAll();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							progressBar.setVisibility(View.GONE);
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
				Log.e("Error", error.toString());
			}
		});

		AppController.getInstance().addToRequestQueue(request);
	}

	private Map<String, String> getDeleteParamMap() {
		Map<String, String> map = new HashMap<String, String>();

		map.put("user_id", String.valueOf(professional.getUser_id()));
		map.put("created_by", String.valueOf(new Me(context).getId()));


		Log.e("Param", map.toString());

		return map;
	}

	public void addMessage(final Message msg) {
		progressBar.setVisibility(View.VISIBLE);
		RequestJson request = new RequestJson(Request.Method.POST,
				WS.ADD_CHAT, getParamMap(msg),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("error")
									.equalsIgnoreCase("SFD")) {
								// On success the optimistic row stays, and the fetch asks for
								// messages newer than the adapter's last id. The bar stays visible
								// until that fetch ends, and the return skips dropUnsent.
								getMessage(adapter.getLastMessageId());
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progressBar.setVisibility(View.GONE);
						}
						// Reached for a non-"SFD" reply or an unreadable one; the error listener
						// below takes the same path.
						dropUnsent(msg);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dropUnsent(msg);
			}
		});

		AppController.getInstance().addToRequestQueue(request);
	}

	/**
	 * A message the server did not take leaves the list again. The selection moves to the new last
	 * row, as the list would otherwise ask the adapter for the id at the old one.
	 */
	private void dropUnsent(Message msg) {
		progressBar.setVisibility(View.GONE);
		adapter.remove(msg);
		lst_messages.setSelection(adapter.getCount() - 1);
	}

	private Map<String, String> getParamMap(Message message) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", String.valueOf(professional.getUser_id()));
		map.put("language_id", String.valueOf(new Me(context).getLanguage_Id()));
		map.put("message_type", message.getMessage_type());

		// The text goes through encodeToNonLossyAscii; a message whose text is null sends no
		// "message" field.
		if (message.getMessage() != null) {
			map.put("message",
					Util.encodeToNonLossyAscii(message.getMessage()));
		}
		map.put("created_by",String.valueOf(new Me(context).getId()));

		Log.e("Param", map.toString());

		return map;
	}

	@Override
	public void onShown() {
		scrollLast();
	}

	@Override
	public void onHidden() {
	}

	public static boolean isActive(){
		return isActive;
	}

	@Subscribe
	public void newMessage(OttoEvent event){
		// Events from any other sender only mark the controller unavailable. A match reloads the
		// full thread with 0, run on the UI thread because Otto delivers on the posting thread.
		if (event != null && event.getSender_id() == professional.getUser_id()) {
			AppController.getInstance().setAvailable(true);
			((Activity_Home) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getMessage(0);
				}
			});
		}
		else
			AppController.getInstance().setAvailable(false);
	}

	/**
	 * Otto hands this value to each OttoEvent subscriber as it registers, which includes
	 * newMessage here on every onResume.
	 */
	@Produce
	public OttoEvent producer(){
		OttoEvent event = new OttoEvent();
		event.setAvailable(AppController.getInstance().isAvailable());
		return event;
	}
}
