/*
 * User record that Android can parcel and Java can serialize; the Parcel constructor must read the
 * eleven fields in exactly the order writeToParcel writes them, and last_message nests a Message
 * parcel inside this one.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A user as sent by the server (post owner, comment author, chat partner, VIP user). Field names
 * are the JSON keys.
 */
public class User implements Parcelable, Serializable {

    private int user_id;
    private String first_name;
    private String last_name;
    private String username;
    private String user_image;
    private String mobile;
    private boolean vip_user;
    private boolean user_can_call;
    private boolean user_can_send_voice_message;
    private Message last_message;
    private int total_unread_message;

    public User() {
    }

    /**
     * The order is user_id, five strings, three flag bytes, last_message, then
     * total_unread_message; any mismatch with writeToParcel shifts every later read.
     */
    protected User(Parcel in) {
        user_id = in.readInt();
        first_name = in.readString();
        last_name = in.readString();
        username = in.readString();
        user_image = in.readString();
        mobile = in.readString();
        // Each flag travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        vip_user = in.readByte() != 0;
        user_can_call = in.readByte() != 0;
        user_can_send_voice_message = in.readByte() != 0;
        // Message's class loader lets the nested parcel be rebuilt as a Message; a null written by
        // writeParcelable comes back as null.
        last_message = in.readParcelable(Message.class.getClassLoader());
        total_unread_message = in.readInt();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(username);
        dest.writeString(user_image);
        dest.writeString(mobile);
        // Same byte encoding of the three flags that the Parcel constructor decodes.
        dest.writeByte((byte) (vip_user ? 1 : 0));
        dest.writeByte((byte) (user_can_call ? 1 : 0));
        dest.writeByte((byte) (user_can_send_voice_message ? 1 : 0));
        // Writes the Message together with its class name so readParcelable can find its CREATOR;
        // flags are passed through unchanged.
        dest.writeParcelable(last_message, flags);
        // Written last, so it is read last, after the nested Message.
        dest.writeInt(total_unread_message);
    }

    public int getUser_id() {
        return user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUsername() {
        return username;
    }

    public String getUser_image() {
        return user_image;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isVip_user() {
        return vip_user;
    }

    public boolean isUser_can_call() {
        return user_can_call;
    }

    public boolean isUser_can_send_voice_message() {
        return user_can_send_voice_message;
    }

    public Message getLast_message() {
        return last_message;
    }

    public int getTotal_unread_message() {
        return total_unread_message;
    }
}
