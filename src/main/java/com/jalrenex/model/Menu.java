/*
 * Drawer row whose four values are fixed by the constructor; id is stored with no getter, and icon
 * and counter are returned unchanged.
 */
package com.jalrenex.model;

/**
 * A row of the navigation drawer.
 */
public class Menu {

    private int id;
    private String item_name;
    private int icon;
    private int counter;

    public Menu(int id, String item_name, int icon, int counter) {
        this.id = id;
        this.item_name = item_name;
        this.icon = icon;
        this.counter = counter;
    }

    public int getIcon() {
        return icon;
    }

    public String getItem_name() {
        return item_name;
    }

    public int getCounter() {
        return counter;
    }
}
