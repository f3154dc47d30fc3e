/*
 * Holds one comment's text, its creation time and its author, and moves them between Android
 * components as a Parcel. The Parcel constructor and writeToParcel must use the same field order
 * (text, long time, author), and CREATOR rebuilds instances from that layout.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

    String comment;
    long created_datetime;
    User user_details;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    protected Comment(Parcel in) {
        comment = in.readString();
        created_datetime = in.readLong();
        user_details = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeLong(created_datetime);
        dest.writeParcelable(user_details, flags);
    }

    public String getComment() {
        // Returns an empty string when no text is set and removes every question mark, so "ok?"
        // becomes "ok".
        return comment == null ? "" : comment.replaceAll("\\?", "");
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(long created_datetime) {
        this.created_datetime = created_datetime;
    }

    public User getUser_details() {
        return user_details;
    }

    public void setUser_details(User user_details) {
        this.user_details = user_details;
    }
}
