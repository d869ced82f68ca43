/*
 * Runs GoogleSpeechRecognizer end to end under Robolectric: a shadowed AudioRecord feeds fixed PCM
 * bytes, and a gRPC Speech server on a free local port answers the stream. Every outcome reaches
 * the test through the listener's OnRecordFinish, which queues one "code|path|serial|text" line
 * that the tests poll with timeouts. microphone() sets up the audio before a recording starts, and
 * record() starts it and blocks until that audio has been read, so StopSpeech never cuts it short.
 * The wait for a result after a stop is measured on the main looper, so tests advance it with
 * idleFor rather than with real sleeps.
 */
package com.alvivan.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.alvivan.voice.AudioErrorCode;
import com.alvivan.voice.AudioRecognizeType;
import com.alvivan.voice.IAudioRecordListener;
import com.alvivan.voice.ISpeechRecognize;
import com.google.cloud.speech.v1.LocalSpeechServer;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;

import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class GoogleSpeechRecognizerTest {
    /**
     * StartSpeech returns a plain int while StopSpeech returns the enum, so both forms of the
     * success code are needed.
     */
    private static final int SUCCESS = AudioErrorCode.AUDIOERROR_SUCCESS.getValue();

    private Server server;
    /**
     * One line per OnRecordFinish call; a test that expects no report polls with a timeout and
     * asserts null.
     */
    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();
    /**
     * Replaced by each microphone() call, and released the first time the current source finds its
     * audio used up.
     */
    private CountDownLatch audioRead;
    private byte[] audio;
    /**
     * The AudioRecord most recently given a source, kept so a test can check the sample rate it
     * was opened with.
     */
    private AudioRecord opened;
    /**
     * Overwritten on every read, so after a recording it holds the frame size the recognizer last
     * asked for.
     */
    private int frameBytes;
    private File path;

    private final IAudioRecordListener host = new IAudioRecordListener() {
        @Override
        public void OnRecordVolumeChange(int volume, AudioRecognizeType type) {
        }

        @Override
        public void OnRecordFinish(int errorCode, String path, long serial, String text) {
            // Joining the four values lets one assertEquals check code, path, serial and text
            // together; an empty text leaves the line ending in "|".
            finished.add(errorCode + "|" + path + "|" + serial + "|" + text);
        }

        @Override
        public byte[] OnRecordData(byte[] data, int len) {
            return null;
        }
    };

    /**
     * The microphone gives the audio once, a frame each 20 ms, then the given code on every read;
     * it keeps the AudioRecord that reads it and the frame size asked for.
     */
    private void microphone(byte[] data, int thenRead) {
        audio = data;
        audioRead = new CountDownLatch(1);
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // Per source, so each microphone() call starts the audio again from byte 0.
            private int offset;

            @Override
            public int readInByteArray(byte[] buffer, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                frameBytes = sizeInBytes;
                // Once exhausted, every later read returns thenRead: 0 means no data, and a
                // negative value is a read error that the recognizer is expected to report as a
                // device error.
                if (offset == audio.length) {
                    audioRead.countDown();
                    return thenRead;
                }
                try {
                    // Pacing each frame at 20 ms keeps the recording running long enough for
                    // StartSpeech calls made out of turn to find it busy.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read ends the same way as a source that has run dry.
                    return thenRead;
                }
                // The last frame can be shorter: 3200 bytes read in 1600-byte frames gives two
                // full ones, but an odd remainder comes back alone.
                int len = Math.min(sizeInBytes, audio.length - offset);
                System.arraycopy(audio, offset, buffer, offsetInBytes, len);
                offset += len;
                return len;
            }
        };
        // The provider is asked for a source for each new AudioRecord, which is how the record
        // under test gets captured.
        ShadowAudioRecord.setSourceProvider(record -> {
            opened = record;
            return source;
        });
    }

    @Before
    public void setUp() throws Exception {
        server = LocalSpeechServer.start(0);
        System.setProperty("alvivan.speech.server", "127.0.0.1:" + server.getPort());
        path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.pcm");
        // 32000 bytes of 16-bit LINEAR16 at 16000 Hz is 32000 / 2 / 16000 = 1.0 second, the length
        // the first test expects to hear back.
        byte[] data = new byte[32000];
        for (int i = 0; i < data.length; i++) {
            // A repeating non-zero pattern, so the saved file can only match if every byte arrived
            // in order.
            data[i] = (byte) (i * 7);
        }
        microphone(data, 0);
    }

    @After
    public void tearDown() {
        // Clears the address and the shadow source so no state carries into the next test, then
        // stops the server.
        System.clearProperty("alvivan.speech.server");
        ShadowAudioRecord.clearSource();
        server.shutdownNow();
    }

    private GoogleSpeechRecognizer recognizer(String apiKey) {
        GoogleSpeechRecognizer recognizer = new GoogleSpeechRecognizer();
        recognizer.Init(RuntimeEnvironment.getApplication());
        recognizer.SetAudioRecordListener(host);
        // An empty apiKey is how serverRefusalFailsRecognition gets its request refused.
        recognizer.InitSpeechRecognizer(apiKey, "", AudioRecognizeType.RECOGNIZETYPE_IFLY_STREAM);
        return recognizer;
    }

    private void record(GoogleSpeechRecognizer recognizer, long serial) throws InterruptedException {
        assertEquals(SUCCESS, recognizer.StartSpeech(path.getPath(), serial));
        // Waiting for the whole audio to be read makes the later StopSpeech come after the last
        // frame.
        assertTrue(audioRead.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void recordedVoiceIsRecognisedAndReported() throws Exception {
        GoogleSpeechRecognizer recognizer = recognizer("api-key");
        recognizer.SetRecognizeLanguage(ISpeechRecognize.RecognizeLanguage.RECOGNIZELANG_ENGLISH);
        record(recognizer, 7);

        assertEquals(AudioErrorCode.AUDIOERROR_SUCCESS, recognizer.StopSpeech());

        // The text is what the local server sends back, built from the language, encoding and rate
        // it received and the amount of audio.
        assertEquals(SUCCESS + "|" + path + "|7|heard 1.0 seconds of en-US LINEAR16 audio at 16000 Hz.",
                finished.poll(5, TimeUnit.SECONDS));
        // The recording is also written to path, byte for byte.
        assertArrayEquals(audio, Files.readAllBytes(path.toPath()));

        // A new recognizer: the first one's stream thread still sets it idle just after reporting.
        // The game's sample rate opens the microphone and sizes its 100 ms frames.
        GoogleSpeechRecognizer next = recognizer("api-key");
        next.SetRecognizeLanguageByCode("ja-JP");
        next.SetAudioRecordParam(8000, 16000, 5);
        microphone(new byte[16000], 0);
        record(next, 8);
        assertEquals(AudioErrorCode.AUDIOERROR_SUCCESS, next.StopSpeech());
        assertEquals(SUCCESS + "|" + path + "|8|heard 1.0 seconds of ja-JP LINEAR16 audio at 8000 Hz.",
                finished.poll(5, TimeUnit.SECONDS));
        // A 100 ms frame at 8000 Hz of 2-byte samples is 8000 × 0.1 × 2 = 1600 bytes; 16000 bytes
        // at that rate is again 1.0 second.
        assertEquals("8000 Hz, 1600 bytes", opened.getSampleRate() + " Hz, " + frameBytes + " bytes");
    }

    @Test
    public void cancelReportsNothingAndCallsOutOfTurnAreRefused() throws Exception {
        GoogleSpeechRecognizer recognizer = recognizer("api-key");
        // Stopping before any start is refused rather than reported.
        assertEquals(AudioErrorCode.AUDIOERROR_NOT_START_RECORD, recognizer.StopSpeech());
        record(recognizer, 1);
        // A second start while recording is refused and leaves the first recording running.
        assertEquals(AudioErrorCode.AUDIOERROR_RECORDING.getValue(), recognizer.StartSpeech(path.getPath(), 2));

        assertEquals(AudioErrorCode.AUDIOERROR_SUCCESS, recognizer.CancleSpeech());

        // Cancelling reports nothing and removes the file; a second cancel then finds nothing to
        // stop.
        assertNull(finished.poll(1, TimeUnit.SECONDS));
        assertFalse(path.exists());
        assertEquals(AudioErrorCode.AUDIOERROR_NOT_START_RECORD, recognizer.CancleSpeech());

        // Without Init every call answers NOT_INIT.
        GoogleSpeechRecognizer notInit = new GoogleSpeechRecognizer();
        notInit.SetAudioRecordListener(host);
        assertEquals(AudioErrorCode.AUDIOERROR_NOT_INIT.getValue(), notInit.StartSpeech(path.getPath(), 3));
        assertEquals(AudioErrorCode.AUDIOERROR_NOT_INIT, notInit.StopSpeech());
    }

    @Test
    public void noResultWithin400msOfStopFailsRecognition() throws Exception {
        // The server is fully stopped before recording, so no result can ever come back.
        server.shutdownNow().awaitTermination();
        GoogleSpeechRecognizer recognizer = recognizer("api-key");
        record(recognizer, 4);

        recognizer.StopSpeech();
        // 300 ms of real time passes with no report, which shows that the timeout does not run on
        // wall-clock time.
        Thread.sleep(300);
        assertNull(finished.poll());
        // Advancing the main looper by 400 ms fires the timeout, which reports a failure with an
        // empty text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue() + "|" + path + "|4|", finished.poll());

        // A result that arrives after the timeout is not reported a second time.
        CountDownLatch answer = new CountDownLatch(1);
        // This server answers only after the test releases the latch, and so only after the
        // timeout has already fired.
        Server late = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerServiceDefinition.builder(SpeechGrpc.SERVICE_NAME)
                        .addMethod(SpeechGrpc.STREAMING_RECOGNIZE, ServerCalls.asyncBidiStreamingCall(
                                responses -> new StreamObserver<StreamingRecognizeRequest>() {
                                    @Override
                                    public void onNext(StreamingRecognizeRequest request) {
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        try {
                                            answer.await();
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                        responses.onNext(StreamingRecognizeResponse.newBuilder().addResults(
                                                StreamingRecognitionResult.newBuilder().setIsFinal(true).addAlternatives(
                                                        SpeechRecognitionAlternative.newBuilder().setTranscript("late"))).build());
                                        responses.onCompleted();
                                    }
                                }))
                        .build())
                .build().start();
        System.setProperty("alvivan.speech.server", "127.0.0.1:" + late.getPort());
        GoogleSpeechRecognizer slow = recognizer("api-key");
        // 3200 bytes is 0.1 seconds at 16000 Hz, enough for a short recording.
        microphone(new byte[3200], 0);
        record(slow, 11);
        slow.StopSpeech();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue() + "|" + path + "|11|", finished.poll());
        answer.countDown();
        // A result that arrives after the failure report gives no second OnRecordFinish.
        assertNull(finished.poll(1, TimeUnit.SECONDS));
        late.shutdownNow();
    }

    @Test
    public void serverRefusalFailsRecognition() throws Exception {
        GoogleSpeechRecognizer recognizer = recognizer("");
        record(recognizer, 5);
        // One second of recording gives the refusal time to arrive before the stop.
        Thread.sleep(1000);

        recognizer.StopSpeech();

        assertEquals(AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue() + "|" + path + "|5|",
                finished.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void recorderErrorWinsOverRecognition() throws Exception {
        // After its audio the source returns -3 on every read.
        microphone(new byte[3200], -3);
        GoogleSpeechRecognizer recognizer = recognizer("api-key");
        record(recognizer, 6);

        recognizer.StopSpeech();

        assertEquals(AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue() + "|" + path + "|6|",
                finished.poll(5, TimeUnit.SECONDS));
        // The device error is reported once, and no recognition result follows it.
        assertNull(finished.poll(1, TimeUnit.SECONDS));

        // A recorder that cannot start reports its error at once, and the next start records.
        GoogleSpeechRecognizer next = recognizer("api-key");
        // The parent folder does not exist, so the file cannot be opened and StartSpeech fails
        // right away.
        File nowhere = new File(path.getParentFile(), "missing/voice.pcm");
        assertEquals(AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue(), next.StartSpeech(nowhere.getPath(), 9));
        // The report is already queued when StartSpeech returns, so no wait is needed.
        assertEquals(AudioErrorCode.AUDIOERROR_RECORD_DEVICE_ERROR.getValue() + "|" + nowhere + "|9|", finished.poll());
        microphone(new byte[3200], 0);
        record(next, 10);
        assertEquals(AudioErrorCode.AUDIOERROR_SUCCESS, next.StopSpeech());
        // With no language set, zh-CN is sent; 3200 bytes at 16000 Hz is 0.1 seconds.
        assertEquals(SUCCESS + "|" + path + "|10|heard 0.1 seconds of zh-CN LINEAR16 audio at 16000 Hz.",
                finished.poll(5, TimeUnit.SECONDS));
    }
}
