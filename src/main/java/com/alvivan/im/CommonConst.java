/*
 * Holds two enums shared by the IM and voice code: the recording states and the two log levels.
 */
package com.alvivan.im;

/**
 * Constants shared by the IM engine and its voice parts.
 */
public class CommonConst {
    public enum RecordStatus {
        RECORDSTATUS_IDLE,
        RECORDSTATUS_RECORDING,
        RECORDSTATUS_CANCEL
    }

    public enum LogLevel {
        LOG_LEVEL_ERROR,
        LOG_LEVEL_INFO
    }
}
