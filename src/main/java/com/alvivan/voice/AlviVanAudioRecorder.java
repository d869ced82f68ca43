/*
 * Records microphone audio into a file on a background thread, through one shared instance.
 * StartSpeech opens the AudioRecord and the output stream, then starts a thread that runs record,
 * which writes each frame to the file and passes it with its peak volume to the listener.
 * StopSpeech and CancleSpeech both clear the recording flag, wait for that thread to end and
 * release the device. StopSpeech then reports the stored error code, path and serial through
 * OnRecordFinish, while CancleSpeech deletes the file. The public methods are synchronized, so
 * start and stop calls never overlap.
 */
package com.alvivan.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.alvivan.im.CommonConst;
import com.alvivan.im.IMEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM at the set sample rate (16 kHz by default) from the microphone into a
 * file, handing each frame and its volume to the recognize listener.
 */
public class AlviVanAudioRecorder {
    /**
     * Created when the class loads; callers of Instance share its state, so this object runs one
     * recording at a time.
     */
    private static final AlviVanAudioRecorder instance = new AlviVanAudioRecorder();

    private IAudioRecordListener listener;
    private int sampleRate = 16000;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile because the record thread reads it in its loop while StopSpeech clears it from the
     * caller's thread.
     */
    private volatile boolean recording;
    /**
     * Written by the record thread on a read or write failure, and read by StopSpeech after the
     * join.
     */
    private volatile int recordError;
    private String path;
    private long serial;

    public static AlviVanAudioRecorder Instance() {
        return instance;
    }

    public void SetRecognizeListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    /**
     * The rate the next recording opens the microphone with.
     */
    public void SetSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized AudioErrorCode StartSpeech(String path, long serial, final AudioRecognizeType type) {
        if (recording) {
            return AudioErrorCode.AUDIOERROR_RECORDING;
        }
        // getMinBufferSize can return a negative error code or a value below one frame. The
        // Math.max below keeps the buffer at least 3200 bytes, which is one frame at 16 kHz (1600
        // samples × 2 bytes).
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final FileOutputStream out;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 3200));
            // A device that fails to open leaves the state uninitialized instead of throwing, so
            // this check sends that case down the same error path.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            // The file is opened before startRecording, so an unwritable path fails before the
            // microphone starts.
            out = new FileOutputStream(path);
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            // Any failure releases what was opened, reports the device error through
            // OnRecordFinish with the given path and serial, and returns the same code.
            IMEngine.WriteLog(CommonConst.LogLevel.LOG_LEVEL_ERROR, "StartSpeech: " + e);
            releaseRecord();
            if (listener != null) {
                listener.OnRecordFinish(AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue(), path, serial, "");
            }
            return AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR;
        }
        // These fields are set only after the device has started, so a failed start leaves the
        // previous recording's path and serial in place.
        this.path = path;
        this.serial = serial;
        recordError = AudioErrorCode.AUDIOERROR_SUCCESS.getValue();
        // The flag is set before the thread starts, so the loop in record sees it true on its
        // first check.
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(out, type);
            }
        }, "AlviVanAudioRecorder");
        recordThread.start();
        return AudioErrorCode.AUDIOERROR_SUCCESS;
    }

    /**
     * Reads frames (100 ms each) until stopped or the device fails.
     */
    private void record(FileOutputStream out, AudioRecognizeType type) {
        // The frame is one tenth of a second of 16-bit samples: at 16000 Hz that is 16000 / 10 × 2
        // = 3200 bytes. The division truncates, so 44100 Hz gives 4410 × 2 = 8820 bytes.
        byte[] frame = new byte[sampleRate / 10 * 2];
        try {
            while (recording) {
                // A negative return is an AudioRecord error code and ends the loop with the device
                // error; a return of 0 just loops again.
                int len = audioRecord.read(frame, 0, frame.length);
                if (len < 0) {
                    recordError = AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue();
                    break;
                }
                if (len > 0) {
                    out.write(frame, 0, len);
                    if (listener != null) {
                        // The listener gets the reused buffer itself, and the next read overwrites
                        // it, so only the first len bytes are valid, and only during the callback.
                        listener.OnRecordData(frame, len);
                        listener.OnRecordVolumeChange(volume(frame, len), type);
                    }
                }
            }
        } catch (IOException e) {
            // A failed file write ends the recording with the same device error code.
            recordError = AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue();
        } finally {
            // Closing in finally runs on every exit path, so the file is closed before
            // stopRecording's join returns.
            try {
                out.close();
            } catch (IOException ignore) {
                // nothing more to write
            }
        }
    }

    /**
     * The loudest sample, as 0 to 100.
     */
    private static int volume(byte[] frame, int len) {
        int max = 0;
        // Stepping by two with the test i + 1 < len skips a trailing odd byte.
        for (int i = 0; i + 1 < len; i += 2) {
            // Builds a signed little-endian 16-bit sample from the low byte masked to 0–255 and
            // the high byte shifted with its sign. For example, bytes 0x00, 0x80 give -32768.
            int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        // Scales the peak against 32768, so a peak of 32768 gives 100 and a peak of 16384 gives
        // 50.
        return max * 100 / 32768;
    }

    /**
     * Returns false when nothing is recording, which lets both callers return NOT_START_RECORD.
     * Otherwise it waits for the record thread to finish its current read and close the file, then
     * releases the device.
     */
    private boolean stopRecording() {
        if (!recording) {
            return false;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        releaseRecord();
        return true;
    }

    /**
     * Stops the device only while it is recording, since a failed start may not have begun
     * recording. It then clears the field, so a second call does nothing.
     */
    private void releaseRecord() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Stops and reports OnRecordFinish with the recording's code.
     */
    public synchronized AudioErrorCode StopSpeech() {
        if (!stopRecording()) {
            return AudioErrorCode.AUDIOERROR_NOT_START_RECORD;
        }
        if (listener != null) {
            // recordError stays the success code unless the record thread hit a failure before the
            // join.
            listener.OnRecordFinish(recordError, path, serial, "");
        }
        return AudioErrorCode.AUDIOERROR_SUCCESS;
    }

    /**
     * Stops, deletes the file and reports nothing.
     */
    public synchronized AudioErrorCode CancleSpeech() {
        if (!stopRecording()) {
            return AudioErrorCode.AUDIOERROR_NOT_START_RECORD;
        }
        // Deletes the path that StartSpeech stored; the boolean result of delete is not checked.
        new File(path).delete();
        return AudioErrorCode.AUDIOERROR_SUCCESS;
    }
}
