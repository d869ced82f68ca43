/*
 * Maps each recording and recognition result to the int code that listeners receive through
 * getValue, such as the errorCode of OnRecordFinish.
 */
package com.alvivan.voice;

/**
 * Result codes of recording and recognition; success is 0.
 */
public enum AudioErrorCode {
    AUDIOERROR_SUCCESS(0),
    AUDIOERROR_NOT_INIT(1),
    AUDIOERROR_RECORDING(2),
    AUDIOERROR_NOT_START_RECORD(3),
    AUDIOERROR_RECORD_DEVICE_ERROR(4),
    AUDIOERROR_RECOGNIZE_FAILED(5);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
