/*
 * Mutable bus payload built with the no-arg constructor and filled by setters; until they are set,
 * sender_id is 0 and available is false.
 */
package com.jalrenex.model;

/**
 * Bus payload: the sender of an incoming chat push, and whether the open chat took it.
 */
public class OttoEvent {

    private int sender_id;
    private boolean available;

    public OttoEvent() {
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
