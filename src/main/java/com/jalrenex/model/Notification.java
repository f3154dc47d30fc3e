/*
 * Notification row read through getters; getType maps a null type to an empty string, so callers
 * can compare it, e.g. against "alert", without a null check.
 */
package com.jalrenex.model;

/**
 * One getalert row. Type "alert" concerns a post.
 */
public class Notification {

    private String title;
    private String created_datetime;
    private String type;
    private Post post;

    public Notification() {
    }

    public String getTitle() {
        return title;
    }

    public String getCreated_datetime() {
        return created_datetime;
    }

    /**
     * Never null: a missing type reads as "".
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public Post getPost() {
        return post;
    }
}
