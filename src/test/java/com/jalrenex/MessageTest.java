/*
 * Tests the messaging screens end to end against the test server: contacting a seller by text or
 * voice, the My Messages list, the chat screen, and pushes handled by MyFirebaseMessagingService.
 * Each test registers fresh users through Given, signs one in, opens Activity_Home with a
 * fragment, drives the views through App and then checks both the screen and the server's Store.
 * Server failures are produced by removing a user from the store for a moment. The helpers at the
 * end seed messages, build push payloads, wait on asynchronous work and lay out list rows so their
 * positions can be checked.
 */
package com.jalrenex;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrenex.activity.Activity_Home;
import com.jalrenex.controller.AppController;
import com.jalrenex.fcm.MyFirebaseMessagingService;
import com.jalrenex.fragment.Fragment_Category_List;
import com.jalrenex.fragment.Fragment_Chat;
import com.jalrenex.fragment.Fragment_Contact_Seller;
import com.jalrenex.fragment.Fragment_My_Alert;
import com.jalrenex.fragment.Fragment_My_Messages;
import com.jalrenex.fragment.Fragment_Post_Details;
import com.jalrenex.fragment.Fragment_Send_Message;
import com.jalrenex.helper.DateTimeUtil;
import com.jalrenex.helper.RecordingService;
import com.jalrenex.model.Me;
import com.jalrenex.model.Message;
import com.jalrenex.model.Post;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact a seller, voice messages, my messages, chat and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * The content written into the recorder's file, and compared byte for byte with what the
     * server stored for the audio upload.
     */
    private static final byte[] AUDIO = "voice bytes".getBytes(StandardCharsets.US_ASCII);
    private final Application app = RuntimeEnvironment.getApplication();

    /** A chat left open would keep Fragment_Chat active for the next test's pushes. */
    @After
    public void leaveChat() {
        // It only backs out when an activity is current and the chat is the topmost fragment.
        if (App.current() != null && App.topFragment() instanceof Fragment_Chat) App.back();
    }

    /** A seller without voice messages gets a text from the post's Contact button. */
    @Test
    public void contactSellerSendsTextTheSellerSeesInTheirMessages() throws IOException {
        // The seller has voice messages switched off, which is why Contact opens
        // Fragment_Contact_Seller here and not Fragment_Send_Message.
        Store.User seller = user("Sami", false), buyer = user("Bana", true);
        Post post = post(seller);
        Given.signIn(buyer);
        openPost(post);
        App.tap("btn_contact");
        assertTrue(App.topFragment() instanceof Fragment_Contact_Seller);
        App.type("edt_message", "Is it still for sale?");
        App.tap("btn_send");
        assertTrue(App.texts().contains(app.getString(R.string.your_message_has_been_sent_successfully)));
        App.tap("btn_ok");
        assertTrue(App.topFragment() instanceof Fragment_Post_Details);

        // The text must be stored from buyer to seller as a text message tied to the post.
        Store.Message m = last(buyer, seller);
        assertEquals("text", m.message_type);
        assertEquals("Is it still for sale?", m.message);
        assertEquals(post.getPost_id(), m.post_id);
        Given.signIn(seller);
        home();
        open(new Fragment_My_Messages());
        // "1" is expected as the unread count of the single message, as the list test expects "2"
        // for two.
        assertTrue(App.texts().containsAll(Arrays.asList("Bana Tester", "Is it still for sale?", "1")));
    }

    /** Record (after the microphone is granted), play it back, send it with a typed text. */
    @Test
    public void voiceMessageIsRecordedPlayedAndUploadedWithTheText() throws IOException {
        Store.User seller = user("Vida", true), buyer = user("Basil", true);
        Post post = post(seller);
        Given.signIn(buyer);
        openPost(post);
        App.tap("btn_contact");
        assertTrue(App.topFragment() instanceof Fragment_Send_Message);

        // Adding a recording first asks for the microphone, and no service may be started before
        // the grant.
        App.tap("layout_add");
        ShadowActivity.PermissionsRequest request = shadowOf(App.current()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        int[] granted = new int[request.requestedPermissions.length];
        App.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        App.settle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        // Creating and starting the service with the captured intent lets it set the audio file on
        // AppController, which the next lines read.
        ServiceController<RecordingService> recording = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        File file = AppController.getInstance().getAudio_file();
        assertNotNull(file);
        Files.write(file.toPath(), AUDIO); // what the (shadowed) recorder would have written
        assertEquals(View.VISIBLE, App.view("layout_recoding").getVisibility());

        // Tapping play must stop the recording service; destroying the controller then ends the
        // service instance built above.
        App.tap("iv_play");
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        recording.destroy();
        ListView recordings = (ListView) App.view("lst_messages");
        assertEquals(1, recordings.getAdapter().getCount());
        // Registering a 3000 ms clip for the file's data source lets the shadowed MediaPlayer
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = recordings.getChildAt(0).findViewById(R.id.iv_play);
        play.performClick();
        // While the clip plays, the button is not selected and keeps the screen on.
        assertFalse(play.isSelected());
        assertTrue(play.getKeepScreenOn());

        App.type("edt_message", "Is the price fixed?");
        App.tap("btn_send");
        // The audio upload finishes only after repeated settling, so the test waits for the server
        // to hold an audio message from the buyer.
        await(() -> App.server.store.messages.stream().anyMatch(m -> m.sender_id == buyer.user_id && m.message_type.equals("audio")));
        assertTrue(App.texts().contains(app.getString(R.string.your_message_has_been_sent_successfully)));
        App.tap("btn_ok");
        assertTrue(App.topFragment() instanceof Fragment_Post_Details);

        List<Store.Message> sent = between(buyer, seller);
        // Text and recording arrive as two separate messages to the seller.
        assertEquals(2, sent.size());
        Store.Message text = sent.stream().filter(m -> m.message_type.equals("text")).findFirst().get();
        Store.Message audio = sent.stream().filter(m -> m.message_type.equals("audio")).findFirst().get();
        assertEquals("Is the price fixed?", text.message);
        assertEquals(post.getPost_id(), audio.post_id);
        assertTrue(audio.message.endsWith(".m4a"));
        // Files are keyed by the path from "uploads/" on, so the key is cut from the returned URL
        // at that point.
        assertArrayEquals(AUDIO, App.server.store.files.get(audio.message.substring(audio.message.indexOf("uploads/"))));

        // A recording stops once at the one-minute limit; after its entry is removed, the next one starts afresh.
        App.tap("btn_contact");
        // Robolectric leaves the window's visibility GONE, which keeps a Chronometer from ticking; on a device it shows.
        App.view("chronometer").dispatchWindowVisibilityChanged(View.VISIBLE);
        App.tap("layout_add");
        // Seventy seconds passes the one-minute limit with room to spare, so the recording is
        // stopped and listed by the time the list is read.
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        recordings = (ListView) App.view("lst_messages");
        assertEquals(1, recordings.getAdapter().getCount());
        // A long click and OK remove the one entry, which must leave the add button clickable
        // again.
        recordings.getChildAt(0).performLongClick();
        App.tap("btn_ok");
        assertTrue(App.view("layout_add").isClickable());
        App.tap("layout_add");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds into the new recording the list is still empty: a recording in progress is
        // not listed, while its layout shows.
        assertEquals(0, recordings.getAdapter().getCount());
        assertEquals(View.VISIBLE, App.view("layout_recoding").getVisibility());
        // Leaving while recording stops the recording and lets the screen sleep.
        while (shadowOf(app).getNextStoppedService() != null) ;
        App.back();
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The keep-screen-on bit must be cleared from the window flags.
        assertEquals(0, App.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Conversations with name, photo, last message, time and unread count; swipe-delete; open. */
    @Test
    public void myMessagesListsConversationsDeletesOneAndOpensAChat() throws IOException {
        Store.User me = user("Mona", true), adam = user("Adam", true), bill = user("Bill", true);
        // Posting userregistration with Adam's user_id and an image part gives his stored record a
        // user_image, which the test later expects to start with http.
        Given.upload("userregistration", "user_image", "adam.png", Given.PNG, "user_id", "" + adam.user_id, "firstname", "Adam",
                "lastname", "Tester", "username", adam.username, "email", adam.email, "city_id", "1", "device_id", "dev-adam");
        send(adam, me, "Hello there");
        send(adam, me, "Still there?");
        // Mona wrote to Bill herself, so Bill's row has nothing unread and hides its counter.
        send(me, bill, "Deal");
        Given.signIn(me);
        home();
        open(new Fragment_My_Messages());

        ListView list = (ListView) App.view("lst_message");
        assertEquals(2, list.getAdapter().getCount());
        // Bill's conversation, whose message was sent last, is expected at the top.
        View billRow = list.getChildAt(0), adamRow = list.getChildAt(1);
        assertEquals("Bill Tester", text(billRow, R.id.txt_name));
        assertEquals(View.GONE, billRow.findViewById(R.id.txt_counter).getVisibility());
        assertEquals("Adam Tester", text(adamRow, R.id.txt_name));
        assertEquals("Still there?", text(adamRow, R.id.txt_last_message));
        assertEquals(DateTimeUtil.getFormattedTime(last(adam, me).time), text(adamRow, R.id.txt_posted));
        assertEquals("2", text(adamRow, R.id.txt_counter));
        assertTrue(adam.user_image.startsWith("http"));
        ImageView photo = adamRow.findViewById(R.id.iv_photo);
        // The photo loads through Glide asynchronously, so the test waits until the image view
        // holds a GlideDrawable.
        await(() -> photo.getDrawable() instanceof GlideDrawable);

        View front = billRow.findViewById(R.id.front_layout), delete = billRow.findViewById(R.id.delete_layout);
        swipeLeft(billRow);
        // The swipe moves the front layout left by exactly the delete layout's width, within half
        // a pixel.
        assertEquals(-delete.getWidth(), front.getTranslationX(), 0.5f);
        delete.performClick();
        App.settle();
        assertTrue(App.texts().contains(app.getString(R.string.delete_chat_with) + " Bill Tester ?"));
        App.tap("btn_ok");
        // Clearing a chat stores, under "mine:theirs", the id of the last message in it.
        assertEquals(last(me, bill).message_id, (int) App.server.store.chatCleared.get(me.user_id + ":" + bill.user_id));
        list = (ListView) App.view("lst_message");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Adam Tester", text(list.getChildAt(0), R.id.txt_name));

        list.getChildAt(0).findViewById(R.id.front_layout).performClick();
        App.settle();
        assertTrue(App.topFragment() instanceof Fragment_Chat);
        assertEquals("Adam Tester", App.current().getTitle().toString());
        // Opening the chat marks every message Adam sent to Mona as read.
        assertTrue(between(adam, me).stream().allMatch(m -> m.status.equals("read")));

        // A delete the server refuses (Mona's account is gone) brings the list back as it was.
        App.back();
        // With Mona gone from the store the delete is refused; she is added back after the dialog
        // so the store is whole again for later steps.
        App.server.store.users.remove(me);
        list = (ListView) App.view("lst_message");
        swipeLeft(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        App.settle();
        App.tap("btn_ok");
        App.server.store.users.add(me);
        assertEquals(View.VISIBLE, App.view("lst_message").getVisibility());
        assertEquals(View.GONE, App.view("layout_error").getVisibility());
        // The refused delete keeps the row, the list stays visible and no error layout shows.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Load, send a text, send a picture, clear, and a push for the open chat reloads it. */
    @Test
    public void chatShowsMessagesSendsTextAndPictureClearsAndReloadsOnPush() throws Exception {
        Store.User me = user("Maya", true), adam = user("Adel", true);
        JsonObject mine = Given.signIn(me);
        send(adam, me, "Hi from Adel");
        // created_by is the sender, so this picture is from Maya to Adel and the voice message
        // below is from Adel to Maya.
        Given.upload("send_message", "message", "photo.png", Given.PNG, "user_id", "" + adam.user_id, "created_by", "" + me.user_id, "message_type", "image");
        Given.upload("send_message", "message", "voice.m4a", AUDIO, "user_id", "" + me.user_id, "created_by", "" + adam.user_id, "message_type", "audio");
        home();
        open(new Fragment_My_Messages());
        ((ListView) App.view("lst_message")).getChildAt(0).findViewById(R.id.front_layout).performClick();
        App.settle();

        ListView chat = (ListView) App.view("lst_messages");
        assertEquals(3, chat.getAdapter().getCount());
        // Rows follow send order; onRight marks messages sent by the signed-in user, so only the
        // picture sits on the right.
        View text = row(chat, 0), image = row(chat, 1), audio = row(chat, 2);
        assertEquals("Hi from Adel", text(text, R.id.txt_message));
        assertFalse(onRight(text));
        assertEquals(View.VISIBLE, image.findViewById(R.id.iv_image).getVisibility());
        assertTrue(onRight(image));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.layout_audio).getVisibility());
        assertFalse(onRight(audio));
        String voice = last(adam, me).message;
        // A 60 s clip is registered for the voice URL so the shadowed player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        int[] players = {0};
        // Counts every MediaPlayer created, to prove later that a refresh does not start the clip
        // again.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        audio.findViewById(R.id.iv_play).performClick();
        assertTrue(row(chat, 2).findViewById(R.id.iv_play).getKeepScreenOn());
        // A refresh of the list lets the clip play on: it is not started again.
        int started = players[0];
        ((android.widget.BaseAdapter) chat.getAdapter()).notifyDataSetChanged();
        App.settle();
        assertEquals(started, players[0]);
        assertTrue(row(chat, 2).findViewById(R.id.iv_play).getKeepScreenOn());

        App.type("edt_message", "On my way");
        App.view("iv_send").performClick();
        // The sent text is in the adapter right after the click, before any settling, and the
        // server has it only after settling.
        Message shown = (Message) chat.getAdapter().getItem(3);
        assertEquals("On my way", shown.getMessage());
        App.settle();
        assertEquals("On my way", last(me, adam).message);
        assertEquals(4, chat.getAdapter().getCount());
        assertEquals("On my way", text(row(chat, 3), R.id.txt_message));
        assertTrue(onRight(row(chat, 3)));

        App.tap("iv_attachment");
        App.tap("txt_gallery");
        // App.pick returns the bytes of the picked image, which the server must store unchanged
        // once the fifth row appears.
        byte[] picked = App.pick();
        await(() -> chat.getAdapter().getCount() == 5);
        assertArrayEquals(picked, App.server.store.files.get(last(me, adam).message.substring(last(me, adam).message.indexOf("uploads/"))));
        assertEquals(View.VISIBLE, row(chat, 4).findViewById(R.id.iv_image).getVisibility());
        assertTrue(onRight(row(chat, 4)));

        App.menu("action_delete");
        assertTrue(App.texts().contains(app.getString(R.string.clear_previous_messages)));
        App.tap("btn_ok");
        assertEquals(0, chat.getAdapter().getCount());
        // Clearing leaves the list empty and stores the id of the last message, the picture, as
        // the cleared point.
        assertEquals(last(me, adam).message_id, (int) App.server.store.chatCleared.get(me.user_id + ":" + adam.user_id));

        JsonObject sent = send(adam, me, "Are you there?");
        // A code 10 push for the open chat reloads it and posts no notification.
        push("10", "Are you there?", chatResponse(sent, mine));
        assertEquals(1, chat.getAdapter().getCount());
        assertEquals("Are you there?", text(row(chat, 0), R.id.txt_message));
        assertEquals(0, shadowOf(notifications()).size());

        // A text the server refuses (Adel's account is gone) leaves the list, and the progress bar goes.
        App.server.store.users.remove(adam);
        App.type("edt_message", "Hello?");
        App.tap("iv_send");
        assertEquals(1, chat.getAdapter().getCount());
        assertEquals(View.GONE, App.view("progressBar").getVisibility());
    }

    /** A chat push with the chat closed opens My Messages; codes 4 and 11 open My Alerts. */
    @Test
    public void pushesPostNotificationsThatOpenMyMessagesAndMyAlerts() throws IOException {
        Store.User me = user("Nora", true), adam = user("Amir", true);
        JsonObject mine = Given.signIn(me);
        // The chat notification is posted under the receiver's user id, and alerts under the post
        // id from the response.
        push("10", "See you", chatResponse(send(adam, me, "See you"), mine));
        push("4", "A post you follow was updated", "{\"post_id\": 9001}");
        push("11", "A new comment was added", "{\"post_id\": 9002}");
        assertEquals(3, shadowOf(notifications()).size());
        Notification chat = shadowOf(notifications()).getNotification(me.user_id);
        assertEquals("chat_notification", chat.getChannelId());
        // Starting the saved intent of each notification shows which screen it opens.
        App.start(shadowOf(chat.contentIntent).getSavedIntent(), true);
        assertTrue(App.topFragment() instanceof Fragment_My_Messages);
        for (int id : new int[] {9001, 9002}) {
            Notification alert = shadowOf(notifications()).getNotification(id);
            assertEquals("general_notification", alert.getChannelId());
            App.start(shadowOf(alert.contentIntent).getSavedIntent(), true);
            assertTrue(App.topFragment() instanceof Fragment_My_Alert);
        }

        // A first chat push without receiver and message, and a push without a message, still notify;
        // a page Home has no screen for (code 5) opens the categories.
        JsonObject sender = new JsonObject();
        // The response carries only the sender, without receiver or message_response.
        sender.add("sender", send(adam, me, "Again").get("sender"));
        push("10", "Again", sender.toString());
        Map<String, String> data = new HashMap<>();
        data.put("title", "Jalrenex");
        data.put("code", "5");
        // This push has no message and no response at all.
        service().onMessageReceived(new RemoteMessage(data, "push"));
        // The code 5 response carries the user's id, the same id as the chat notification above.
        push("5", "News", "{\"user_id\": " + me.user_id + "}");
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(texts.containsAll(Arrays.asList("Again", "News")));
        // The notification now posted under the user's id is expected to open the categories.
        App.start(shadowOf(shadowOf(notifications()).getNotification(me.user_id).contentIntent).getSavedIntent(), true);
        assertTrue(App.topFragment() instanceof Fragment_Category_List);
    }

    /** Code 13 logs the user out and opens Home with the "account suspended" dialog. */
    @Test
    public void suspendPushLogsOutAndOpensHomeWithTheDialog() throws IOException {
        Given.signIn(user("Suha", true));
        home();
        push("13", "Suspended", "{\"user_id\": 1}");
        // Logging out resets the stored id to 0.
        assertEquals(0, new Me(app).getId());
        assertTrue(App.current() instanceof Activity_Home);
        assertTrue(App.texts().contains(app.getString(R.string.account_suspended)));
        assertTrue(App.texts().contains(app.getString(R.string.your_account_has_been_deactivated)));
    }

    /** A new token of a signed-in user is kept and sent to updatetoken. */
    @Test
    public void newTokenOfASignedInUserIsStored() throws IOException {
        Store.User me = user("Tala", true);
        Given.signIn(me);
        // The token is passed straight to onNewToken on a freshly created service.
        service().onNewToken("token-" + me.user_id);
        App.settle();
        assertEquals("token-" + me.user_id, new Me(app).getFcmToken());
        // The server must record the new token against this user.
        assertTrue(App.server.store.deviceTokens.stream().anyMatch(d -> d.user_id == me.user_id && d.device_token.equals("token-" + me.user_id)));
    }

    /** Nothing is posted for a signed-out user, nor for one who switched notifications off. */
    @Test
    public void noNotificationWhenSignedOutOrSwitchedOff() throws IOException {
        Store.User me = user("Omar", true), adam = user("Aziz", true);
        JsonObject mine = Given.signIn(me);
        // Switching notifications off in Me silences the first two pushes, and logging out
        // silences the third.
        new Me(app).setNotificationEnable(false);
        push("10", "Hi", chatResponse(send(adam, me, "Hi"), mine));
        push("4", "Updated", "{\"post_id\": 9003}");
        new Me(app).setNotificationEnable(true);
        new Me(app).logout();
        push("11", "Comment", "{\"post_id\": 9004}");
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** Empty texts are refused on both contact screens, and nothing is sent; a text the server refuses ends the wait. */
    @Test
    public void emptyMessagesAreRefusedWithTheErrorOnTheField() throws IOException {
        Store.User textOnly = user("Tarek", false), voice = user("Vera", true), buyer = user("Bilal", true);
        Given.signIn(buyer);
        // The text-only seller's post opens Fragment_Contact_Seller and the voice seller's post
        // opens Fragment_Send_Message, and each shows its own error.
        openPost(post(textOnly));
        App.tap("btn_contact");
        App.tap("btn_send");
        assertEquals(app.getString(R.string.please_write_your_message), ((EditText) App.view("edt_message")).getError().toString());
        openPost(post(voice));
        App.tap("btn_contact");
        App.tap("btn_send");
        assertEquals(app.getString(R.string.please_write_your_n_recording_message), ((EditText) App.view("edt_message")).getError().toString());
        assertTrue(App.server.store.messages.stream().noneMatch(m -> m.sender_id == buyer.user_id));

        // With Vera gone the send is refused; the wait message must go and the screen stays on
        // Fragment_Send_Message.
        App.server.store.users.remove(voice);
        App.type("edt_message", "Hello?");
        App.tap("btn_send");
        assertFalse(App.texts().contains(app.getString(R.string.please_wait)));
        assertTrue(App.topFragment() instanceof Fragment_Send_Message);
    }

    // ---- helpers

    /** Registers a user through the replacement; voice false switches voice messages off. */
    private static Store.User user(String first, boolean voice) {
        // Every test user is registered in city 1 with the same mobile number and last name
        // Tester, which is why rows read "Adam Tester" and so on.
        Store.User u = Given.register(first, "Tester", 1, "0990000000");
        // Only voice false makes this call, turning user_can_send_voice_message off.
        if (!voice) Given.call("updateusersetting", "user_id", "" + u.user_id, "user_can_send_voice_message", "false");
        return u;
    }

    /**
     * A post with one photo in category 1, subcategory 10 and city 1, read back into the app's
     * Post model.
     */
    private static Post post(Store.User seller) {
        return new Gson().fromJson(Given.post(seller.user_id, 1, "category_id", "1", "sub_category_id", "10", "city_id", "1",
                "title", "Blue sedan", "price", "1500", "payment_method", "cash"), Post.class);
    }

    private static JsonObject send(Store.User from, Store.User to, String text) {
        // user_id names the receiver and created_by the sender; the reply's data object is
        // returned.
        return Given.call("send_message", "user_id", "" + to.user_id, "created_by", "" + from.user_id, "message_type", "text",
                "message", text).getAsJsonObject("data");
    }

    private static List<Store.Message> between(Store.User from, Store.User to) {
        List<Store.Message> l = new ArrayList<>();
        // Direction matters: only messages from from to to count, in store order.
        for (Store.Message m : App.server.store.messages) if (m.sender_id == from.user_id && m.receiver_id == to.user_id) l.add(m);
        return l;
    }

    private static Store.Message last(Store.User from, Store.User to) {
        List<Store.Message> l = between(from, to);
        // The last message in store order; with no messages get(-1) throws
        // IndexOutOfBoundsException.
        return l.get(l.size() - 1);
    }

    private void home() {
        App.start(new Intent(app, Activity_Home.class), true);
    }

    private void open(Fragment fragment) {
        ((Activity_Home) App.current()).addFragment(fragment, true);
        App.settle();
    }

    private void openPost(Post post) {
        home();
        open(Fragment_Post_Details.newInstance(post));
    }

    private MyFirebaseMessagingService service() {
        // A new service is built and created on every call, so no push sees state left by an
        // earlier one.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Delivers a data push as the push service would. */
    private void push(String code, String message, String response) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Jalrenex");
        data.put("message", message);
        data.put("code", code);
        data.put("response", response);
        service().onMessageReceived(new RemoteMessage(data, "push"));
        App.settle();
    }

    /**
     * sender comes from the sent message, receiver is the signed-in user's profile, and the whole
     * message goes in message_response.
     */
    private static String chatResponse(JsonObject message, JsonObject receiver) {
        JsonObject o = new JsonObject();
        o.add("sender", message.get("sender"));
        o.add("receiver", receiver);
        o.add("message_response", message);
        return o.toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    private static void await(BooleanSupplier condition) {
        // A wall-clock limit of 20 s; the main looper is settled between checks, and once more
        // after success so follow-up work finishes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + App.describe());
            App.settle();
        }
        App.settle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row at position, scrolled into view. */
    private static View row(ListView list, int position) {
        // Selecting the position and laying the list out again at its current size makes the row a
        // child; the child index is the position minus the first visible one, so position 4 with 2
        // first visible is child 2.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The bubble (second child of a chat row) sits at the right edge. */
    private static boolean onRight(View row) {
        View bubble = ((ViewGroup) row).getChildAt(1);
        // Right means the bubble ends at the row's inner right edge and starts past its left
        // padding.
        return bubble.getRight() == row.getWidth() - row.getPaddingRight() && bubble.getLeft() > row.getPaddingLeft();
    }

    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        // The finger goes from 10 px short of the right edge to x = 10; at a width of 360 the five
        // moves reach 282, 214, 146, 78 and 10, 10 ms apart.
        float y = row.getHeight() / 2f, from = row.getWidth() - 10, to = 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        App.settle();
    }
}
