/*
 * Declares what a speech recogniser offers the IM engine. That covers record listener and
 * parameters, setup through Init and teardown through UnInit, and credentials per recognition
 * type. It also covers starting, stopping and cancelling a recording by path and serial, and
 * choosing the language by enum or by code.
 */
package com.alvivan.voice;

import android.content.Context;

/**
 * A speech recogniser as the IM engine drives it.
 */
public interface ISpeechRecognize {
    enum RecognizeLanguage {
        RECOGNIZELANG_MANDARIN,
        RECOGNIZELANG_TRADITIONAL,
        RECOGNIZELANG_YUEYU,
        RECOGNIZELANG_ENGLISH
    }

    void SetAudioRecordListener(IAudioRecordListener recordListener);

    void SetAudioRecordParam(int sampleRate, int encodeBitrate, int level);

    boolean Init(Context context);

    void UnInit();

    void InitSpeechRecognizer(String appId, String appKey, AudioRecognizeType type);

    int StartSpeech(String audioPath, long serial);

    AudioErrorCode StopSpeech();

    AudioErrorCode CancleSpeech();

    void SetRecognizeLanguage(RecognizeLanguage language);

    void SetRecognizeLanguageByCode(String languageCode);
}
