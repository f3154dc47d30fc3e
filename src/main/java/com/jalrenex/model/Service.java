/*
 * Parcelable with no fields: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so the two stay in step and unparcelling always yields a fresh empty Service.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Read from the "service" argument of Fragment_Chat. It carries no data.
 */
public class Service implements Parcelable {

    public Service() {
    }

    protected Service(Parcel in) {
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
