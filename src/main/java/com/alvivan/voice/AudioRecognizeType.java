/*
 * Lists the recognition modes; the recorder passes the chosen one with each volume change.
 */
package com.alvivan.voice;

/**
 * How recorded audio is recognised.
 */
public enum AudioRecognizeType {
    RECOGNIZETYPE_IFLY_STREAM
}
