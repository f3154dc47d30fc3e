/*
 * Serializable city value with id, name and city_currency; the class only reads these fields,
 * which stay 0 or null unless they are set from outside.
 */
package com.jalrenex.model;

import java.io.Serializable;

public class City implements Serializable {

    private int id;
    private String name;
    private String city_currency;

    public City() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity_currency() {
        return city_currency;
    }
}
