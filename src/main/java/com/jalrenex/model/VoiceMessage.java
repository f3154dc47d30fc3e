/*
 * Holds the recorded file given at construction and hands it back unchanged.
 */
package com.jalrenex.model;

import java.io.File;

/**
 * A recorded voice message waiting to be sent.
 */
public class VoiceMessage {

    private File file;

    public VoiceMessage(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
