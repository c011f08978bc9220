// Stand-in for the HBRecorder screen-recorder library (com.hbisoft.hbrecorder), which no registry
// here serves; only the members the app calls. It records in this process: the MediaProjection
// that the screen-capture result grants draws into a MediaRecorder (H.264 MP4 in the app's Movies
// folder), with microphone audio when the custom audio source is "MIC". The library's foreground
// service and its notification are not rebuilt, so the notification texts are only kept; where the
// platform allows capture only from such a service, the start fails and HBRecorderOnError says why.
// As from the library's service, the listener hears of each event later, on the main thread.
package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;

public class HBRecorder {
    private static final int ERROR_START = 1;
    private static final int ERROR_STOP = 2;

    private final Context context;
    private final HBRecorderListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean customSettings = false;
    private String audioSource = null;
    private String notificationTitle = "";
    private String notificationDescription = "";
    private int maxDurationSeconds = 0;

    private MediaProjection projection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private File outputFile;
    private boolean recording = false;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** The audio source and maximum duration below apply only once this has been called. */
    public void enableCustomSettings() {
        customSettings = true;
    }

    public void setAudioSource(String source) {
        audioSource = source;
    }

    public void setNotificationTitle(String title) {
        notificationTitle = title;
    }

    public void setNotificationDescription(String description) {
        notificationDescription = description;
    }

    /** In seconds; 0 records until stopScreenRecording. */
    public void setMaxDuration(int seconds) {
        maxDurationSeconds = seconds;
    }

    /** Path of the last recording, null before the first one starts. */
    public String getFilePath() {
        return outputFile == null ? null : outputFile.getAbsolutePath();
    }

    /** data and resultCode are the screen-capture permission result. */
    public void startScreenRecording(Intent data, int resultCode) {
        if (recording) {
            return;
        }
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(resultCode, data);
            if (projection == null) {
                throw new IllegalStateException("Screen capture was not granted");
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Video encoders want even sizes.
            int width = metrics.widthPixels & ~1;
            int height = metrics.heightPixels & ~1;

            File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (folder == null) {
                folder = context.getFilesDir();
            }
            folder.mkdirs();
            outputFile = new File(folder, "ScreenRecording_" + System.currentTimeMillis() + ".mp4");

            boolean withAudio = customSettings && "MIC".equals(audioSource);
            mediaRecorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(context) : new MediaRecorder();
            if (withAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (withAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(5_000_000);
            if (customSettings && maxDurationSeconds > 0) {
                mediaRecorder.setMaxDuration(maxDurationSeconds * 1000);
                mediaRecorder.setOnInfoListener((recorder, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopScreenRecording();
                    }
                });
            }
            mediaRecorder.prepare();

            // The capture also ends when the system or the user stops the projection.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopScreenRecording();
                }
            }, new Handler(Looper.getMainLooper()));
            virtualDisplay = projection.createVirtualDisplay("ScreenRecording", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            recording = true;
            mainHandler.post(listener::HBRecorderOnStart);
        } catch (Exception e) {
            release();
            String reason = String.valueOf(e.getMessage());
            mainHandler.post(() -> listener.HBRecorderOnError(ERROR_START, reason));
        }
    }

    /** Ends the recording; the file is complete when HBRecorderOnComplete is called. */
    public void stopScreenRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid video.
            release();
            outputFile.delete();
            outputFile = null;
            String reason = String.valueOf(e.getMessage());
            mainHandler.post(() -> listener.HBRecorderOnError(ERROR_STOP, reason));
            return;
        }
        release();
        mainHandler.post(listener::HBRecorderOnComplete);
    }

    private void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (projection != null) {
            MediaProjection stopped = projection;
            projection = null;
            stopped.stop();
        }
    }
}
