/*
 * The two factories fix the id at 1 or 2, while the public no-arg constructor leaves id at 0,
 * which matches neither language.
 */
package com.jalrenex.model;

/**
 * UI language stored in prefs as JSON. Id 1 is English, id 2 is Arabic.
 */
public class Language {

    private int id;

    public Language() {
    }

    private Language(int id) {
        this.id = id;
    }

    public static Language GET_ENGLISH() {
        return new Language(1);
    }

    public static Language GET_ARABIC() {
        return new Language(2);
    }

    public int getId() {
        return id;
    }
}
