/*
 * Streams microphone audio to the Cloud Speech gRPC API and reports the recognised text to a
 * registered listener. InitSpeechRecognizer must run before StartSpeech: it opens the channel,
 * creates the shared response observer and registers this object with the AlviVanAudioRecorder
 * singleton. StartSpeech starts the recorder and opens a request stream, OnRecordData forwards
 * each audio chunk, and the recorder's OnRecordFinish half-closes the stream. Final transcripts
 * collect in one buffer, and onCompleted hands them to the listener unless a cancel, an earlier
 * failure report or the 400 ms timeout armed by StopSpeech got there first. The status, error
 * codes, text buffer and notified flag are shared between caller threads and gRPC callback threads
 * without locking.
 */
package com.alvivan.speech;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.alvivan.im.CommonConst;
import com.alvivan.im.CommonConst.RecordStatus;
import com.alvivan.im.IMEngine;
import com.alvivan.voice.AudioErrorCode;
import com.alvivan.voice.AudioRecognizeType;
import com.alvivan.voice.IAudioRecordListener;
import com.alvivan.voice.ISpeechRecognize;
import com.alvivan.voice.AlviVanAudioRecorder;

import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

/**
 * Acts both as the recogniser the caller drives and as the recorder's listener, so recorder events
 * come back through OnRecordFinish and OnRecordData.
 */
public class GoogleSpeechRecognizer implements ISpeechRecognize, IAudioRecordListener {

    public static final String LOG_TAG = "AlviVan_IM";
    private static final String HOSTNAME = "speech.googleapis.com";

    private IAudioRecordListener m_recordListener;
    /**
     * RECORDING blocks a second StartSpeech, and CANCEL stops onCompleted from reporting; other
     * paths reset it to IDLE.
     */
    private RecordStatus m_recordStatus = RecordStatus.RECORDSTATUS_IDLE;
    /**
     * Final transcripts are appended with a "." after each, so finals "hello" and "world" give
     * "hello.world.". StartSpeech clears it.
     */
    private StringBuilder m_audioText;
    private Context m_context;
    private long m_serial;
    private String m_audioPath;
    /**
     * Stays 0 unless onError sees a failure other than UNAVAILABLE, which sets -1.
     */
    private int m_recognizeErrorcode = 0;
    private int m_sampleRate = 16000;
    private String m_languageCode = "zh-CN";
    private int m_audioErrorcode = AudioErrorCode.AUDIOERROR_SUCCESS.getValue();
    /**
     * Set by OnRecordFinish's failure report or by OnTimeOut, so onCompleted does not report the
     * same session a second time; StartSpeech clears it.
     */
    private boolean m_bNotifiedResult = false;


    /**
     * Created without a Looper, so the timeout runs on the looper of the thread that constructed
     * this object.
     */
    final Handler mHandler = new Handler();
    Runnable timeoutTask=null;


    private ManagedChannel mChannel;
    private SpeechGrpc.SpeechStub mApi;
    private StreamObserver<StreamingRecognizeResponse> mResponseObserver;
    /**
     * Non-null only while a recognition stream is open, from startRecognize until stopRecognize.
     */
    private StreamObserver<StreamingRecognizeRequest> mRequestObserver;



    @Override
    public void SetAudioRecordListener(IAudioRecordListener recordListener) {
        m_recordListener = recordListener;
    }

    @Override
    public void SetAudioRecordParam(int sampleRate, int encodeBitrate, int level) {
        // Only the sample rate is kept; it is applied at the next StartSpeech, both to the
        // recorder and to the stream config.
        m_sampleRate = sampleRate;
    }

    @Override
    public boolean Init(Context context) {
        m_context = context;

        return  true;
    }

    @Override
    public void UnInit() {
        // An object that was never initialised has no channel, so there is nothing to shut down.
        if (null != mChannel) {
            mChannel.shutdown();
        }
    }

    @Override
    public void InitSpeechRecognizer(String appId, String appKey, AudioRecognizeType type) {
        // The appId argument is sent as the API key header on every call through the interceptor
        // attached below.
        final Metadata.Key<String> API_KEY_HEADER = Metadata.Key.of(
                "X-Goog-Api-Key",
                Metadata.ASCII_STRING_MARSHALLER);
        Metadata metadata = new Metadata();
        metadata.put(API_KEY_HEADER, appId);

        // The setting "alvivan.speech.server" (host:port) points the recogniser at a plaintext
        // server on this machine instead of HOSTNAME.
        String server = System.getProperty("alvivan.speech.server");
        // A re-init shuts the earlier channel down first.
        UnInit();
        mChannel = (server == null ? ManagedChannelBuilder.forTarget(HOSTNAME)
                : ManagedChannelBuilder.forTarget(server).usePlaintext())
                .intercept(MetadataUtils.newAttachHeadersInterceptor(metadata)).build();

        // StartSpeech, StopSpeech and CancleSpeech all treat a null stub as "not initialised", so
        // this assignment is what enables them.
        mApi = SpeechGrpc.newStub(mChannel);


        // Responses from the server will be handled by this observer.
        mResponseObserver = new StreamObserver<StreamingRecognizeResponse>() {
            @Override
            public void onNext(StreamingRecognizeResponse response) {
                // Only the first result of a response is read, and with interim results off only
                // final ones count.
                if(response.getResultsCount() > 0){
                    StreamingRecognitionResult res=response.getResults(0);

                    if (res.getIsFinal()) {
                        //此标识的发送表示该语句识别完毕，并获取最终的结果
                        if(res.getAlternativesCount() > 0){
                            String text = res.getAlternatives(0).getTranscript();

                            m_audioText.append(text);
                            m_audioText.append(".");

                            Log.d(LOG_TAG,"onRecognize,final:" + text);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                CommonConst.LogLevel level=CommonConst.LogLevel.LOG_LEVEL_ERROR;
                IMEngine.WriteLog(level,"onRecognize:google onError type:" + t);

                //除UNAVAILABLE外，识别错误都按照识别失败处理
                if(t.toString().indexOf("UNAVAILABLE")==-1){
                    // An UNAVAILABLE status leaves the code at 0, so it is not treated as a
                    // recognition failure.
                    m_recognizeErrorcode = -1;
                }
            }

            @Override
            public void onCompleted() {
                Log.d(LOG_TAG,"onRecognize:recognize end text:" + m_audioText);
                // Reports only when the session was not cancelled, nobody reported yet and no
                // recognition error was seen.
                if(m_recordStatus != RecordStatus.RECORDSTATUS_CANCEL &&
                        !m_bNotifiedResult &&
                        m_recognizeErrorcode == 0)
                {
                    m_recordStatus = RecordStatus.RECORDSTATUS_IDLE;
                    if(null != m_recordListener)
                    {
                        String text = m_audioText.toString();
                        // Inside this branch the recognition code is 0, so the listener gets the
                        // recorder's code when that failed and 0 otherwise.
                        int audioErrorCode = m_recognizeErrorcode;
                        if(m_audioErrorcode != AudioErrorCode.AUDIOERROR_SUCCESS.getValue()){
                            audioErrorCode = m_audioErrorcode;
                        }else if(m_recognizeErrorcode != 0){
                            audioErrorCode = AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue();
                        }

                        m_recordListener.OnRecordFinish(audioErrorCode, m_audioPath, m_serial, text);

                        // Cancels the pending timeout so OnTimeOut cannot report the session
                        // again.
                        mHandler.removeCallbacks(timeoutTask);
                        timeoutTask =null;
                    }
                }
                m_recordStatus = RecordStatus.RECORDSTATUS_IDLE;
            }
        };

        // The buffer is created here, so StartSpeech and OnTimeOut rely on InitSpeechRecognizer
        // having run.
        m_audioText = new StringBuilder();

        // From here on, recorder callbacks reach OnRecordFinish and OnRecordData.
        AlviVanAudioRecorder.Instance().SetRecognizeListener(this);
    }

    @Override
    public int StartSpeech(String audioPath, long serial) {
        Log.d(LOG_TAG,"StartSpeech");

        if(null == mApi)
        {
            Log.e(LOG_TAG,"not init");
            return AudioErrorCode.AUDIOERROR_NOT_INIT.getValue();
        }

        // Only one session at a time; a second start while recording returns AUDIOERROR_RECORDING.
        if(RecordStatus.RECORDSTATUS_RECORDING == m_recordStatus )
        {
            Log.e(LOG_TAG,"recording");
            return AudioErrorCode.AUDIOERROR_RECORDING.getValue();
        }

        // Per-session state is reset before the recorder starts, because its callbacks may fire as
        // soon as it runs.
        m_bNotifiedResult = false;
        m_recordStatus = RecordStatus.RECORDSTATUS_RECORDING;
        m_serial = serial;
        m_audioPath = audioPath;
        m_audioText.setLength(0);
        m_recognizeErrorcode = 0;
        m_audioErrorcode = AudioErrorCode.AUDIOERROR_SUCCESS.getValue();

        AlviVanAudioRecorder.Instance().SetSampleRate(m_sampleRate);
        AudioErrorCode errorCode = AlviVanAudioRecorder.Instance().StartSpeech(m_audioPath, m_serial, AudioRecognizeType.RECOGNIZETYPE_IFLY_STREAM);
        if(errorCode.getValue() == AudioErrorCode.AUDIOERROR_SUCCESS.getValue())
        {
            // The stream opens only when the recorder started; otherwise the status falls back to
            // IDLE and the recorder's code is returned.
            startRecognize();
        }
        else
        {
            m_recordStatus = RecordStatus.RECORDSTATUS_IDLE;
        }

        return errorCode.getValue();
    }

    @Override
    public AudioErrorCode StopSpeech() {
        IMEngine.WriteLog(CommonConst.LogLevel.LOG_LEVEL_INFO, "StopSpeech");

        if(null == mApi)
        {
            Log.e(LOG_TAG,"StopSpeech not init");
            return AudioErrorCode.AUDIOERROR_NOT_INIT;
        }

        // Outside RECORDING, stopping acts as a cancel: recorder and stream are torn down, any
        // error is ignored, and AUDIOERROR_NOT_START_RECORD is returned.
        if(RecordStatus.RECORDSTATUS_RECORDING != m_recordStatus )
        {
            //不限制如和调用，如果没有进入开始流程
            m_recordStatus = RecordStatus.RECORDSTATUS_CANCEL;
            try {
                AlviVanAudioRecorder.Instance().CancleSpeech();
                stopRecognize();
            }catch (Throwable e){
            }
            return AudioErrorCode.AUDIOERROR_NOT_START_RECORD;
        }

        // 只在调用停止之后才添加超时时间，超时后按识别失败通知
        timeoutTask=new Runnable(){
            @Override
            public void run() {
                OnTimeOut();
                timeoutTask=null;
            }
        };
        // If neither onCompleted nor a failure report cancels it within 400 ms, OnTimeOut reports
        // the session as a recognition failure.
        mHandler.postDelayed(timeoutTask,400);

        AudioErrorCode errorCode = AlviVanAudioRecorder.Instance().StopSpeech();
        // When the recorder refuses to stop no result will come, so the timeout is dropped.
        if(errorCode != AudioErrorCode.AUDIOERROR_SUCCESS)
        {
            mHandler.removeCallbacks(timeoutTask);
            timeoutTask=null;
        }

        return errorCode;
    }

    @Override
    public AudioErrorCode CancleSpeech() {
        Log.d(LOG_TAG,"CancleSpeech");

        if(null == mApi)
        {
            Log.e(LOG_TAG,"StopSpeech not init");
            return AudioErrorCode.AUDIOERROR_NOT_INIT;
        }

        if(RecordStatus.RECORDSTATUS_RECORDING != m_recordStatus )
        {
            return AudioErrorCode.AUDIOERROR_NOT_START_RECORD;
        }

        // Set before the stream closes so the onCompleted this triggers reports nothing.
        m_recordStatus = RecordStatus.RECORDSTATUS_CANCEL;

        AudioErrorCode errorCode = AlviVanAudioRecorder.Instance().CancleSpeech();
        stopRecognize();

        return errorCode;
    }

    @Override
    public void SetRecognizeLanguage(RecognizeLanguage language) {
        // Language values without a case leave the previous code in place.
        switch(language){
            case RECOGNIZELANG_MANDARIN:
                m_languageCode = "zh-CN";
                break;
            case RECOGNIZELANG_TRADITIONAL:
                m_languageCode = "zh-TW";
                break;
            case RECOGNIZELANG_YUEYU:
                m_languageCode = "zh-HK";
                break;
            case RECOGNIZELANG_ENGLISH:
                m_languageCode = "en-US";
                break;
        }
    }

    @Override
    public void SetRecognizeLanguageByCode(String languageCode){
        m_languageCode = languageCode;
        Log.w(LOG_TAG,"SetRecognizeLanguageByCode："+ languageCode);
    }

    @Override
    public void OnRecordVolumeChange(int volume, AudioRecognizeType type) {
    }

    @Override
    public void OnRecordFinish(int errorCode, String path, long serial, String text) {
        Log.i(LOG_TAG,"OnRecordFinish errorcode:" + errorCode);
        // Setting IDLE here (not CANCEL) lets onCompleted still deliver the text once the server
        // finishes.
        m_recordStatus = RecordStatus.RECORDSTATUS_IDLE;
        m_audioErrorcode = errorCode;

        // A failure from either the recorder or recognition is reported at once; a recorder code
        // of 0 becomes AUDIOERROR_RECOGNIZE_FAILED.
        if(m_recognizeErrorcode != 0 || errorCode != 0){
            if(null != m_recordListener)
            {
                m_bNotifiedResult = true;
                if(errorCode == 0){
                    errorCode = AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue();
                }
                m_recordListener.OnRecordFinish(errorCode, path, serial, text);

                mHandler.removeCallbacks(timeoutTask);
                timeoutTask=null;
            }
        }

        // Half-closing the request stream tells the server the audio has ended, which leads to the
        // final results and onCompleted.
        stopRecognize();
    }

    @Override
    public byte[] OnRecordData(byte[] bytes, int len) {
        // Chunks arriving with no open stream, before startRecognize or after stopRecognize, are
        // dropped. The method always returns null.
        if(null == mRequestObserver){
            return null;
        }
        //Google发送的过程，要处理byte字符序列
        mRequestObserver.onNext(StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(bytes, 0, len)).
                build());
        return null;
    }


    public int startRecognize(){
        if (mApi == null) {
            Log.w(LOG_TAG, "API not ready. Ignoring the request.");
            return -1;
        }


        // Each session opens a new stream but reuses the one response observer created at init.
        mRequestObserver = mApi.streamingRecognize(mResponseObserver);


        // The first request must carry only the config; audio follows in later requests and must
        // match LINEAR16 at m_sampleRate.
        mRequestObserver.onNext(StreamingRecognizeRequest.newBuilder().setStreamingConfig(StreamingRecognitionConfig.newBuilder().
                setConfig(RecognitionConfig.newBuilder()
                        //设置识别语言
                        .setLanguageCode(m_languageCode)
                        //设置编码方式
                        .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                        //设置采样率
                        .setSampleRateHertz(m_sampleRate)
                        .setMaxAlternatives(1)
                        .build()
                )
                .setInterimResults(false)
                .setSingleUtterance(false)
                .build()).build()
        );

        return 0;
    }

    public void stopRecognize(){
        if(null == mRequestObserver){
            return;
        }

        mRequestObserver.onCompleted();
        // Clearing the reference makes later calls, and later audio chunks, no-ops until the next
        // start.
        mRequestObserver = null;
    }


//-------------------------------------------------------------------------------------------
// Timeout

    public void OnTimeOut() {
        // Marks the result as delivered so a late onCompleted does not report a second time.
        m_bNotifiedResult = true;
        // Whatever finals arrived before the timeout are passed along with the failure code.
        String text = m_audioText.toString();
        m_recordListener.OnRecordFinish(AudioErrorCode.AUDIOERROR_RECOGNIZE_FAILED.getValue(), m_audioPath, m_serial, text);
        mHandler.removeCallbacks(timeoutTask);
        timeoutTask=null;
    }
}
