/*
 * Turns Firebase data messages into system notifications, acts on a few special codes, and sends a
 * changed FCM token to the server. onMessageReceived copies the payload's title, message, code and
 * JSON response into instance fields, parses chat or id data from the response, and then decides
 * whether to call sendNotification. sendNotification chooses the Activity_Home page for the code
 * and hands off to generateNotification or generateChatNotification, which read those same fields,
 * so the fields must be filled before it runs. onNewToken stores a token that differs from the
 * saved one and posts it through updateToken on the AppController request queue.
 */
package com.jalrenex.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jalrenex.R;
import com.jalrenex.controller.WS;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.controller.RequestJson;
import com.jalrenex.fragment.Fragment_Chat;
import com.jalrenex.helper.Helper;
import com.jalrenex.helper.Util;
import com.jalrenex.model.Me;
import com.jalrenex.model.Message;
import com.jalrenex.model.OttoEvent;
import com.jalrenex.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Raw JSON string from the payload's response key; for codes other than 10 it is parsed again
     * for post_id or user_id.
     */
    String response;
    /**
     * Chat message parsed from the response's message_response on the code-10 path;
     * generateChatNotification reads its type, text and date_time.
     */
    Message messageResponse;
    private NotificationManager mNotificationManager;
    /**
     * Filled only on the code-10 path; the receiver's user id becomes the chat notification id.
     */
    private User receiver;
    /**
     * The sender's username becomes the title of a chat push, and its image URL supplies the large
     * icon.
     */
    private User sender;
    /**
     * title and message hold the last payload's text and are read by both notification builders;
     * nothing resets them between messages.
     */
    private String title = "";
    private String message = "";
    /**
     * Static and only ever incremented. Notifications without a notification id each get a new
     * id, so they stack instead of replacing one another.
     */
    private static int count = 0;
    /**
     * Taken from post_id, else user_id, of the response for codes other than 10; otherwise it
     * keeps its previous value (0 at first), and 0 sends generateNotification to the running
     * counter.
     */
    int notification_id = 0;
    /**
     * The last parsed code; the fallback branch and the catch block notify with it even when the
     * current payload did not set it.
     */
    int code;
    /**
     * Called when message is received.
     *
     * @param message Remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e(TAG, "From: " + message.getFrom());
        if (message.getData().size() > 0) {
            Log.e("Message", message.getData().toString());
            // Payloads lacking a title, or with no or an empty message, still notify, using the code
            // left by an earlier message (0 at first).
            if (!(message.getData().get("title") != null && message.getData().get("message") != null && !(message.getData().get("message")).isEmpty())) {
                sendNotification(code);
            } else {
                try {
                    title = message.getData().get("title");
                    this.message = message.getData().get("message");
                    // Integer.parseInt throws NumberFormatException when code is missing or not a
                    // number; title and message are already set by then, and the catch notifies
                    // with the previous code.
                    code = Integer.parseInt(message.getData().get("code"));
                    response = message.getData().get("response");
                    // The response is parsed for every code, so a response that is not a JSON
                    // object throws here and goes to the catch before any code-specific branch.
                    JSONObject jsonObject = new JSONObject(message.getData().get("response"));
                    // For example, a code-5 push with response {"post_id":42} sets notification_id
                    // to 42, so a later push about the same post replaces that notification;
                    // getInt throws if neither post_id nor user_id is present.
                    if (code != 10 && response != null) {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("post_id"))
                            notification_id = obj.getInt("post_id");
                        else
                            notification_id = obj.getInt("user_id");
                    } else {
                        // On the chat path sender is required, since getString throws when it is
                        // missing, while receiver and message_response are optional and keep
                        // earlier values when absent.
                        sender = new Gson().fromJson(jsonObject.getString("sender"), User.class);
                        if (jsonObject.has("receiver"))
                            receiver = new Gson().fromJson(jsonObject.getString("receiver"), User.class);
                        if (jsonObject.has("message_response"))
                            messageResponse = new Gson().fromJson(jsonObject.getString("message_response"), Message.class);
                        if (messageResponse != null)
                            Log.e("message", messageResponse.getMessage());
                    }

                    if (code == 10) {
                        if (sender != null) {
                            title = sender.getUsername();
                            // While Fragment_Chat reports itself active, an OttoEvent carrying the
                            // sender id is posted on the AppController bus; a notification follows
                            // only when isAvailable() is false, and the flag is then set to false
                            // for the next push.
                            if (Fragment_Chat.isActive()) {
                                AppController.getInstance().getBus().register(this);
                                OttoEvent ottoEvent = new OttoEvent();
                                ottoEvent.setSender_id(sender.getUser_id());
                                AppController.getInstance().getBus().post(ottoEvent);
                                if (!AppController.getInstance().isAvailable()) {
                                    sendNotification(code);
                                }
                                AppController.getInstance().setAvailable(false);
                            } else {

                                // With the chat screen inactive, the text is first decoded with
                                // Util.decodeFromNonLossyAscii, then a notification is shown only
                                // when Me's id is non-zero and isNotificationEnable() returns
                                // true.
                                this.message = Util.decodeFromNonLossyAscii(this.message);
                                if (new Me(getApplicationContext()).getId() != 0)
                                    if (new Me(getApplicationContext()).isNotificationEnable())
                                        sendNotification(code);
                            }
                        }
                    } else if (code == 13) {
                        // Code 13 shows no notification: when the app is not running it only calls
                        // logout(), and when it is running with a positive Me id it logs out and
                        // reopens Activity_Home at page_position 5 after passing the intent
                        // through Helper.clearAllPreviousActivity.
                        if (!Helper.isAppRunning(getApplicationContext(), "com.jalrenex")) {
                            new Me(getApplicationContext()).logout();
                        } else {
                            if (new Me(getApplicationContext()).getId() > 0) {
                                new Me(getApplicationContext()).logout();
                                Intent i = new Intent(getApplicationContext(), Activity_Home.class);
                                i.putExtra("page_position", 5);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                Helper.clearAllPreviousActivity(i);
                                startActivity(i);
                            }
                        }
                    } else {
                        // Any other code, such as 4, 5, 6, 11 or 12, notifies under the same Me id
                        // and isNotificationEnable() checks as the chat path.
                        if (new Me(getApplicationContext()).getId() != 0)
                            if (new Me(getApplicationContext()).isNotificationEnable())
                                sendNotification(code);
                    }

                } catch (Exception e) {
                    // A parse or notification failure still ends in a notification, using
                    // whichever code was set last.
                    Log.e("JsonException", e.toString());
                    sendNotification(code);
                }

            }
        } else {
            // Messages with no data payload are only logged and never notify.
            Log.e("REMOTE MESSAGE", message.toString());
        }
    }

    /**
     * Maps the code to an Activity_Home page_position, and other codes add no extra. The code is
     * the request code, so a push of another code does not replace the page an earlier
     * notification opens.
     */
    private void sendNotification(int code) {

        Intent intent = new Intent(this, Activity_Home.class);
        if (code == 4 || code == 11) {
            intent.putExtra("page_position", 7);
        } else if (code == 5 || code == 6) {
            intent.putExtra("page_position", 2);
        } else if (code == 10) {
            intent.putExtra("page_position", 3);
        } else if (code == 12) {
            intent.putExtra("page_position", 4);
        }
        // FLAG_UPDATE_CURRENT makes a later push with the same code reuse this PendingIntent with
        // the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Nothing is shown when Me's id is 0, which also covers the fallback and catch paths that
        // skip the checks in onMessageReceived.
        if (new Me(this).getId() != 0) {
            if (code == 10) {
                // MessagingStyle needs API 24 and the sender, receiver and message of a chat push,
                // so older devices and pushes without them fall back to the general notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && messageResponse != null && sender != null && receiver != null)
                    generateChatNotification(pendingIntent);
                else
                    generateNotification(pendingIntent, message, notification_id, null);
            } else {
                new Me(this).getLanguage_Id();
                generateNotification(pendingIntent, message, notification_id, null);
            }
        }
    }

    /**
     * Content text uses the message parameter while the expanded style uses the message field;
     * both callers pass the field, so the two match. A null bigPicture gives the big-text style,
     * otherwise the picture with the message as summary.
     */
    private void generateNotification(PendingIntent pendingIntent, String message, int notification_id, Bitmap bigPicture) {
        new Me(this).getLanguage_Id();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "general_notification")
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(Calendar.getInstance().getTimeInMillis())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_logo))
                .setSmallIcon(R.drawable.notification_app_logo)
                .setGroup("Notification")
                .setChannelId("general_notification")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)

                .setAutoCancel(true);
        if (bigPicture == null) {
            if (new Me(this).getLanguage_Id() == 2)
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(this.message));
            else
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(this.message));
        } else {
            if (new Me(this).getLanguage_Id() == 2)
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(this.message));
            else
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(this.message));

        }

        notificationBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        notificationBuilder.setContentIntent(pendingIntent);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; re-creating an existing channel is allowed, so this
        // runs before every notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("general_notification", "General Notifications", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // A notification id of 0 takes the running counter. Any other id replaces the earlier
        // notification with that id.
        if (notification_id == 0)
            mNotificationManager.notify(count++, notificationBuilder.build());
        else
            mNotificationManager.notify(notification_id, notificationBuilder.build());

    }


    /**
     * Needs messageResponse, sender and receiver set by the code-10 path. The title is the
     * decoded message field plus ":". Text messages are quoted, while audio and image messages
     * show empty text, and images are downloaded synchronously.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void generateChatNotification(PendingIntent pendingIntent) {

        String text = "";


        String title = "";
        Bitmap bitmap = null;
        if (messageResponse.getMessage_type().equalsIgnoreCase("audio")) {
            text = "";
            title = Util.decodeFromNonLossyAscii(message) + ":";
        } else {
            if (messageResponse.getMessage_type().equalsIgnoreCase("image")) {
                text = "";
                // The image download runs on the calling thread before the builder; if it fails,
                // bitmap stays null and the MessagingStyle is kept.
                bitmap = getBitmap(messageResponse.getMessage());
                title = Util.decodeFromNonLossyAscii(message) + ":";
            } else {
                title = Util.decodeFromNonLossyAscii(message) + ":";
                // Quotes are added before decoding, so a message hi shows as "hi".
                text = Util.decodeFromNonLossyAscii("\"" + messageResponse.getMessage() + "\"");
            }
        }

        // date_time must parse as a long because it is the message timestamp in milliseconds; the
        // style's user name is the literal "text".
        Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle("text").
                addMessage(text, Long.parseLong(messageResponse.getDate_time()), title);

        Notification.Builder notificationBuilder;
        // Only API 26 and up set the chat_notification channel, DEFAULT_ALL and high priority; the
        // older branch builds the same notification without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText("new Message")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_app_logo)
                    .setLargeIcon(getBitmap(sender.getUser_image()))
                    .setGroup("messages")
                    .setChannelId("chat_notification")
                    .setStyle(messagingStyle)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);
            // An image message swaps the MessagingStyle for a BigPictureStyle whose summary is the
            // empty text.
            if (bitmap != null)
                notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText("new Message")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_app_logo)
                    .setLargeIcon(getBitmap(sender.getUser_image()))
                    .setGroup("messages")
                    .setStyle(messagingStyle)
                    .setAutoCancel(true);
            if (bitmap != null)
                notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The chat channel uses default importance, unlike the high-importance general
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel("chat_notification", "chat related notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The receiver's user id is the notification id, so each chat push to that id replaces the
        // one before instead of stacking.
        mNotificationManager.notify(receiver.getUser_id(), notificationBuilder.build());

    }


    /**
     * get user bitmap
     */
    public Bitmap getBitmap(String photo_url) {

        // Returns null on any IOException, including a malformed URL; BitmapFactory.decodeStream
        // also returns null when the bytes are not an image.
        try {
            URL url = new URL(photo_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e("New token", token);
        super.onNewToken(token);
        // The token is stored and sent only when Me's id is non-zero and the token differs,
        // ignoring case, from the stored one; otherwise it is only logged.
        if (new Me(this).getId() != 0) {
            if (!token.equalsIgnoreCase(new Me(this).getFcmToken())) {
                new Me(this).setFcmToken(token);
                updateToken();
            }
        }
    }

    /**
     * Reads the token back from Me after onNewToken stored it, and sends it with the user id and
     * Util.getUniquePsuedoID() as a POST to WS.UPDATE_TOKEN.
     */
    private void updateToken() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(new Me(this).getId()));
        params.put("device_token", new Me(this).getFcmToken());
        params.put("device_id", Util.getUniquePsuedoID());
        RequestJson requestJson = new RequestJson(Request.Method.POST, WS.UPDATE_TOKEN, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            response.getString("error").equals("SFD");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; the stored token is already updated, so
                // onNewToken will not resend the same token.
                Log.e("error", "" + error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(requestJson);
    }
}
