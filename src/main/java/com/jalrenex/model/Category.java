/*
 * A category node that can nest: its children are Category objects too, so a whole subtree travels
 * together. It can be passed in a Parcel or through Java serialization. The Parcel form writes the
 * scalar fields first, then the attribute list as one Serializable, then the children recursively
 * through CREATOR.
 */
package com.jalrenex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category of any level. The direct children arrive under "sub_categories"; "has_child" tells
 * whether there are any.
 */
public class Category implements Parcelable, Serializable {

    private int id;
    private String name;
    private String logo;
    /**
     * Being an ArrayList of Serializable Attributes, the list can be written whole with
     * writeSerializable.
     */
    private ArrayList<Attributes> attributes;
    private ArrayList<Category> sub_categories;
    private boolean has_child;

    public Category() {
    }

    public Category(int id, String name, String logo) {
        this.id = id;
        this.name = name;
        this.logo = logo;
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    @SuppressWarnings("unchecked")
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        logo = in.readString();
        // The boolean is stored as one byte: 1 for true, 0 for false.
        has_child = in.readByte() != 0;
        attributes = (ArrayList<Attributes>) in.readSerializable();
        // Children are rebuilt recursively with this same CREATOR; a null list written by
        // writeTypedList reads back as null.
        sub_categories = in.createTypedArrayList(CREATOR);
    }

    /**
     * Parcelable requires a static field with exactly this name, which is used to rebuild
     * instances.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeByte((byte) (has_child ? 1 : 0));
        dest.writeSerializable(attributes);
        // Each child writes its own subtree in turn, so deeper nesting means a larger parcel.
        dest.writeTypedList(sub_categories);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public ArrayList<Attributes> getAttributes() {
        return attributes;
    }

    /**
     * The direct child categories; null when the server sent none.
     */
    public ArrayList<Category> getSub_categories() {
        return sub_categories;
    }

    /**
     * True when the server flags children or the child list is non-empty.
     */
    public boolean hasChild() {
        // Either source is enough: has_child false with a non-empty list gives true, and has_child
        // true with no list also gives true.
        return has_child || (sub_categories != null && !sub_categories.isEmpty());
    }
}
