/*
 * Models one chat message as parsed by Gson, where the JSON keys message_id and create_by map onto
 * fields with other names. It moves between components as a Parcel and can also be serialized. The
 * from factories build outgoing user messages with id 0, a timestamp in seconds and the in_process
 * status. Type checks compare message_type with the type constants, ignoring case. A payment
 * amount comes either from the amount field or, for pay messages, from the message text itself.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.jalrenex.helper.Util;

import java.io.File;
import java.io.Serializable;

public class Message implements Parcelable, Serializable {

    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TEXT = "text";
    public static final String STATUS_READ = "read";
    public static final String STATUS_UNREAD = "unread";
    public static final String STATUS_DELIVERED = "delivered";
    public static final String TYPE_PAYMENT = "pay";
    public static final String STATUS_IN_PROGRESS = "in_process";
    public static final String STATUS_SENT = "sent";
    public static final String USER_TYPE = "user";

    /**
     * Gson fills this from the JSON key message_id; the Parcel code and the accessors use the Java
     * name.
     */
    @SerializedName("message_id")
    private int chat_master_id;

    private String message_type;
    private String message;
    private String status;
    private String date_time;
    @SerializedName("create_by")
    private String created_by;
    private boolean is_after_paid;
    private String reason;
    private boolean is_payment_pending;
    /**
     * Local flag that starts false and changes only through setDecoded; it is parceled along with
     * the other fields.
     */
    private boolean isDecoded = false;
    private User sender;
    /**
     * Kept as text. setAmount stores String.valueOf, so 12.5 is stored as "12.5", and getAmount
     * parses it back through Util.getDouble.
     */
    private String amount;

    public Message() {
    }

    /**
     * The field order here must match writeToParcel exactly; each boolean travels as one byte, and
     * any nonzero byte reads as true.
     */
    protected Message(Parcel in) {
        chat_master_id = in.readInt();
        message_type = in.readString();
        message = in.readString();
        status = in.readString();
        date_time = in.readString();
        created_by = in.readString();
        is_after_paid = in.readByte() != 0;
        reason = in.readString();
        is_payment_pending = in.readByte() != 0;
        isDecoded = in.readByte() != 0;
        sender = in.readParcelable(User.class.getClassLoader());
        amount = in.readString();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Sets only the text; message_type, status and created_by stay null until they are set.
     */
    public Message(String message) {
        this.message = message;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chat_master_id);
        dest.writeString(message_type);
        dest.writeString(message);
        dest.writeString(status);
        dest.writeString(date_time);
        dest.writeString(created_by);
        dest.writeByte((byte) (is_after_paid ? 1 : 0));
        dest.writeString(reason);
        dest.writeByte((byte) (is_payment_pending ? 1 : 0));
        dest.writeByte((byte) (isDecoded ? 1 : 0));
        dest.writeParcelable(sender, flags);
        dest.writeString(amount);
    }

    public int getChat_master_id() {
        return chat_master_id;
    }

    public void setChat_master_id(int chat_master_id) {
        this.chat_master_id = chat_master_id;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public String getCreated_by() {
        return created_by;
    }

    /**
     * True when the creator equals USER_TYPE, ignoring case; created_by must be set before
     * calling.
     */
    public boolean isSent() {
        return getCreated_by().equalsIgnoreCase(USER_TYPE);
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public boolean is_after_paid() {
        return is_after_paid;
    }

    public boolean isDecoded() {
        return isDecoded;
    }

    public void setDecoded(boolean decoded) {
        isDecoded = decoded;
    }

    public void setIs_after_paid(boolean is_after_paid) {
        this.is_after_paid = is_after_paid;
    }

    /**
     * Trims the text, marks it as created by the user and stamps it with the current time in whole
     * seconds, so a clock of 5,999 ms gives "5". The id starts at 0 and the status at
     * STATUS_IN_PROGRESS.
     */
    public static Message from(String message) {
        Message msg = new Message();
        msg.setChat_master_id(0);
        msg.setCreated_by(Message.USER_TYPE);
        msg.setMessage_type(Message.TYPE_TEXT);
        msg.setMessage(message.trim());
        msg.setDate_time(String.valueOf(System.currentTimeMillis() / 1000L));
        msg.setStatus(STATUS_IN_PROGRESS);
        return msg;
    }


    /**
     * The file is not stored on the message. messageType is used as-is for message_type, so pass a
     * type constant such as TYPE_AUDIO or TYPE_VIDEO.
     */
    public static Message from(File file, String messageType) {
        Message msg = new Message();
        msg.setChat_master_id(0);
        msg.setCreated_by(Message.USER_TYPE);
        msg.setMessage_type(messageType);
        msg.setDate_time(String.valueOf(System.currentTimeMillis() / 1000L));
        msg.setStatus(STATUS_IN_PROGRESS);
        return msg;
    }

    public boolean is_payment_pending() {
        return is_payment_pending;
    }

    public void setIs_payment_pending(boolean is_payment_pending) {
        this.is_payment_pending = is_payment_pending;
    }

    /**
     * message_type must be non-null here; the comparison ignores case, so "TEXT" also matches.
     * from(String) always sets this type.
     */
    public boolean isText() {
        return message_type.equalsIgnoreCase(TYPE_TEXT);
    }

    public boolean isImage() {
        return message_type.equalsIgnoreCase(TYPE_IMAGE);
    }

    public boolean isPayment() {
        return message_type.equalsIgnoreCase(TYPE_PAYMENT);
    }

    public double getAmount() {
        return Util.getDouble(amount);
    }

    public void setAmount(double amount) {
        this.amount = String.valueOf(amount);
    }

    /**
     * For pay messages, parses the message text itself as the amount. Non-pay messages, and text
     * that does not parse such as "abc", give 0 because the exception is swallowed.
     */
    public double extractAmount() {
        double amount = 0;
        try {
            if (isPayment()) {
                amount = Double.parseDouble(message);
            }
        } catch (Exception ex) {
        }
        return amount;
    }

    /**
     * Returns an empty string instead of null when no reason is set.
     */
    public String getReason() {
        return reason == null ? "" : reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Expects dateTime in milliseconds, unlike the second-based timestamps set by from(). A time
     * 23 hours ago gives true and one 25 hours ago gives false; any future time also gives true
     * because the difference is negative.
     */
    public static boolean isWithInOneDay(long dateTime) {
        return ((System.currentTimeMillis() - dateTime) <= DateUtils.DAY_IN_MILLIS);
    }


}
