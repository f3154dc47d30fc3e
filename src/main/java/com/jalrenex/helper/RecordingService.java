/*
 * An unbound service that records microphone audio as AAC in an MPEG-4 file. onStartCommand starts
 * recording once, and further start commands do nothing while a recorder exists. onDestroy,
 * reached through stopService, stops and releases the recorder so the file is finished. The file
 * path is published to AppController before recording begins.
 */
package com.jalrenex.helper;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.jalrenex.controller.AppController;

import java.io.File;

/**
 * Records the microphone from start until the service is stopped. The new file is handed to
 * AppController as soon as recording starts, where the screen reads it after stopService.
 */
public class RecordingService extends Service {
    private MediaRecorder recorder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands are ignored while a recorder exists, so a session produces one
        // file.
        if (recorder == null)
            startRecording();
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    private void startRecording() {
        File folder = new File(Environment.getExternalStorageDirectory(), "skills_learner");
        // Falls back to the internal files directory when the external folder cannot be created.
        if (!folder.isDirectory() && !folder.mkdirs())
            folder = getFilesDir();
        File file = new File(folder, "voice_" + System.currentTimeMillis() + ".m4a");
        // Published before prepare, so the path is set even when recording then fails and no audio
        // is written.
        AppController.getInstance().setAudioFile(file);
        recorder = new MediaRecorder();
        try {
            // Source, format, encoder and output file are set in this order before prepare, as
            // MediaRecorder requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("RecordingService", "Cannot record: " + e);
            recorder.release();
            // A null recorder lets a later start command try again.
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop fails when nothing was captured yet, e.g. right after start.
                Log.e("RecordingService", "Nothing recorded: " + e);
            }
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }
}
