/*
 * Describes one listing as parsed by Gson: its three category levels, seller, media, features,
 * city and an optional offer. It is Serializable so it can be passed whole. The title and comment
 * getters decode the stored text through Util.decodeFromNonLossyAscii and return empty strings for
 * missing values. The two-argument constructor builds an entry that carries only an offer and the
 * isAds flag. Three static comparators sort posts by trimmed title, ignoring case, or by price in
 * either direction.
 */
package com.jalrenex.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.jalrenex.helper.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class Post implements Serializable {


    private Category category;
    private Category sub_category;
    private Category sub_sub_category;
    private double price;
    private boolean is_watching;
    private String title;
    private String comment;
    private String payment_method;
    private String post_photo;
    private String post_cover_photo;
    private String created_datetime;
    private boolean is_favourite;
    private User user_details;
    /**
     * Defaults to false; only the two-argument constructor and setAds change it.
     */
    private boolean isAds = false;
    /**
     * Gson maps the JSON key medias onto this list.
     */
    @SerializedName("medias")
    private ArrayList<Media> media;
    private ArrayList<Attributes> features;
    private Offer offer;
    private int post_id;
    /**
     * Filled from the JSON key unique_code.
     */
    @SerializedName("unique_code")
    private String post_code;
    private boolean is_sold;
    private City city;
    private int post_view_count = 0;

    public Post() {
    }

    public Post(boolean isAds, Offer offer) {
        this.isAds = isAds;
        this.offer = offer;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    /**
     * A missing title becomes an empty string, so accendingNameSort can trim and compare any post.
     */
    public String getTitle() {
        return title == null ? "" : Util.decodeFromNonLossyAscii(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null or empty gives "". Before decoding, any % not followed by two hex digits is rewritten
     * as %25, so "50% off" becomes "50%25 off" while "%41" stays unchanged.
     */
    public String getComment() {
        return (comment == null || comment.isEmpty())
                ? "" : Util.decodeFromNonLossyAscii(comment.replaceAll("%(?![0-9a-fA-F]{2})", "%25"));

    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getPost_photo() {
        return post_photo;
    }

    public void setPost_photo(String post_photo) {
        this.post_photo = post_photo;
    }

    public String getPost_cover_photo() {
        return post_cover_photo;
    }

    public void setPost_cover_photo(String post_cover_photo) {
        this.post_cover_photo = post_cover_photo;
    }

    public boolean isIs_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(boolean is_favourite) {
        this.is_favourite = is_favourite;
    }

    public boolean isIs_watching() {
        return is_watching;
    }

    public void setIs_watching(boolean is_watching) {
        this.is_watching = is_watching;
    }

    public User getUser_details() {
        return user_details;
    }

    public void setUser_details(User user_details) {
        this.user_details = user_details;
    }

    public boolean isAds() {
        return isAds;
    }

    public void setAds(boolean ads) {
        isAds = ads;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getSub_category() {
        return sub_category;
    }

    public void setSub_category(Category sub_category) {
        this.sub_category = sub_category;
    }

    public Category getSub_sub_category() {
        return sub_sub_category;
    }

    public void setSub_sub_category(Category sub_sub_category) {
        this.sub_sub_category = sub_sub_category;
    }

    /**
     * Creates and keeps an empty list when none was parsed, so callers can add to the returned
     * list and the items stay attached to this post.
     */
    public ArrayList<Media> getMedia() {
        if (media == null)
            media = new ArrayList<>();
        return media;
    }

    public void setMedia(ArrayList<Media> media) {
        this.media = media;
    }

    /**
     * Unlike getMedia, this returns null when no features were parsed.
     */
    public ArrayList<Attributes> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<Attributes> features) {
        this.features = features;
    }

    public String getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(String created_datetime) {
        this.created_datetime = created_datetime;
    }

    /**
     * Compares trimmed, decoded titles ignoring case; posts with no title compare as empty strings
     * and so sort ahead of titled ones.
     */
    public static Comparator<Post> accendingNameSort = new Comparator<Post>() {
        @Override
        public int compare(Post first, Post second) {
            return first.getTitle().trim().compareToIgnoreCase(second.getTitle().trim());
        }
    };
    /**
     * Uses Double.compare from KitKat on, and the sign of the difference on older versions;
     * comparing 3.5 with 2.0 gives 1 on either path.
     */
    public static Comparator<Post> priceSortLowToHigh = new Comparator<Post>() {
        @Override
        public int compare(Post first, Post second) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return Double.compare(first.getPrice(), second.getPrice());
            else
                return (int) Math.signum(first.getPrice() - second.getPrice());
        }
    };

    /**
     * Same as priceSortLowToHigh with the arguments swapped, so higher prices come first:
     * comparing 2.0 with 3.5 gives 1.
     */
    public static Comparator<Post> priceSortHighToLow = new Comparator<Post>() {
        @Override
        public int compare(Post first, Post second) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return Double.compare(second.getPrice(), first.getPrice());
            else
                return (int) Math.signum(second.getPrice() - first.getPrice());
        }
    };

    public String getPost_code() {
        return post_code;
    }

    public void setPost_code(String post_code) {
        this.post_code = post_code;
    }

    public boolean isIs_sold() {
        return is_sold;
    }

    public void setIs_sold(boolean is_sold) {
        this.is_sold = is_sold;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public int getPost_view_count() {
        return post_view_count;
    }

    public void setPost_view_count(int post_view_count) {
        this.post_view_count = post_view_count;
    }
}
