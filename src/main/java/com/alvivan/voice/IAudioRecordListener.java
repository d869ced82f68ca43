/*
 * Receives recorder callbacks: data and volume from the record thread for each frame, and
 * OnRecordFinish when a recording stops or fails to start.
 */
package com.alvivan.voice;

/**
 * Told about a recording: its volume, each frame of audio, and its end.
 */
public interface IAudioRecordListener {
    void OnRecordVolumeChange(int volume, AudioRecognizeType type);

    /**
     * errorCode 0 is success; serial is the one given to StartSpeech.
     */
    void OnRecordFinish(int errorCode, String path, long serial, String text);

    byte[] OnRecordData(byte[] data, int len);
}
