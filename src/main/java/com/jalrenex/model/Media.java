/*
 * Keeps a local pick as a path string rather than a File, and getFile turns that path back into a
 * new File on each call.
 */
package com.jalrenex.model;

import java.io.File;
import java.io.Serializable;

/**
 * A post photo: either server media (url) or a local pick (file_path, kept as a path so it
 * survives serialization).
 */
public class Media implements Serializable {

    private String url;
    private int type;
    private String file_path;

    public Media() {
    }

    public Media(String url) {
        this.url = url;
    }

    public Media(int type, File file) {
        this.type = type;
        // A null file leaves file_path null, so getFile then returns null just as it does for
        // server media.
        this.file_path = file == null ? null : file.getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null for server media.
     */
    public File getFile() {
        return file_path == null ? null : new File(file_path);
    }
}
