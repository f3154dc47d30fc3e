/*
 * A Serializable data holder for one attribute: its id and name, a value, an image and an error
 * flag. Only the value and the error flag have setters, so screens write a value and flag an entry
 * on the same objects they received.
 */
package com.jalrenex.model;

import java.io.Serializable;

/**
 * A category attribute definition, or a post feature with its value. The error flag is local.
 */
public class Attributes implements Serializable {

    private int attribute_id;
    private String attribute_name;
    private String attribute_value;
    private String attribute_image;
    /**
     * Defaults to false and, as a plain field, is serialized along with the rest.
     */
    private boolean error;

    public Attributes() {
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public String getAttribute_name() {
        return attribute_name;
    }

    public String getAttribute_value() {
        return attribute_value;
    }

    public void setAttribute_value(String attribute_value) {
        this.attribute_value = attribute_value;
    }

    public String getAttribute_image() {
        return attribute_image;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
