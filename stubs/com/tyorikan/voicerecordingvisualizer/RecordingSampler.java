/*
 * Stand-in for com.tyorikan.voicerecordingvisualizer.RecordingSampler (voice recording visualizer
 * library). Not the real library: only the volume listener interface the app implements.
 */
package com.tyorikan.voicerecordingvisualizer;

/**
 * The library's recording and sampling methods are absent.
 */
public class RecordingSampler {

    public interface CalculateVolumeListener {
        void onCalculateVolume(int volume);
    }
}
