/*
 * Chat row holding a type, text, date, time and file, read only through getters; nothing in this
 * class assigns the fields, so each reads 0 or null until it is filled from outside.
 */
package com.jalrenex.model;

import java.io.File;

/**
 * A row of Adapter_Chat: a date separator (message_date set) or a SENDER/RECEIVER bubble with
 * text or an image file.
 */
public class ChatList {

    public static final int SENDER = 1;
    public static final int RECEIVER = 2;

    private int type;
    private String message;
    private String message_date;
    private String message_time;
    private File file;

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getMessage_date() {
        return message_date;
    }

    public String getMessage_time() {
        return message_time;
    }

    public File getFile() {
        return file;
    }
}
