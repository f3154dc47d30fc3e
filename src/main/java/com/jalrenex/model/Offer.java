/*
 * Advert that travels both as a Parcelable and as Serializable; the Parcel constructor and
 * writeToParcel must handle the six fields in the same order (id, name, image, website, call,
 * number_of_view), or values land in the wrong fields.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An advert from offerlist. The OFFER_* constants are the "type" values that request each
 * placement.
 */
public class Offer implements Parcelable, Serializable {

    public static final String OFFER_BANNER = "banner";
    public static final String OFFER_LIST = "list";
    public static final String OFFER_SPECIAL = "special";

    private int id;
    private String name;
    private String image;
    private String website;
    private String call;
    private int number_of_view;

    public Offer() {
    }

    /**
     * Reads ints and strings back in the order writeToParcel wrote them; reordering one side only
     * shifts every later field.
     */
    protected Offer(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        website = in.readString();
        call = in.readString();
        number_of_view = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR to rebuild single Offers and Offer arrays from a
     * Parcel.
     */
    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(website);
        dest.writeString(call);
        dest.writeInt(number_of_view);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getWebsite() {
        return website;
    }

    public String getCall() {
        return call;
    }

    public int getNumber_of_view() {
        return number_of_view;
    }
}
