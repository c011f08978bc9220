// Stand-in for the HBRecorder screen-recorder library's listener (com.hbisoft.hbrecorder), which no
// registry here serves: the recorder's start, pause, resume, error and completion events.
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnPause();

    void HBRecorderOnResume();

    void HBRecorderOnError(int errorCode, String reason);

    void HBRecorderOnComplete();
}
