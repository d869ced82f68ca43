package com.google.cloud.speech.v1;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Stand-in for the speech recognition service: a gRPC server on 127.0.0.1 implementing
 * StreamingRecognize. It refuses a call without the X-Goog-Api-Key header, reads the config and
 * the audio that follow, and when the client half-closes it answers one final result whose
 * transcript says what it heard (language, seconds of 16-bit audio at the configured rate).
 * Run alone: {@code java ... com.google.cloud.speech.v1.LocalSpeechServer 50051}.
 */
public final class LocalSpeechServer {
    private static final Metadata.Key<String> API_KEY =
            Metadata.Key.of("X-Goog-Api-Key", Metadata.ASCII_STRING_MARSHALLER);

    private LocalSpeechServer() {
    }

    public static Server start(int port) throws IOException {
        ServerServiceDefinition service = ServerServiceDefinition.builder(SpeechGrpc.SERVICE_NAME)
                .addMethod(SpeechGrpc.STREAMING_RECOGNIZE, ServerCalls.asyncBidiStreamingCall(LocalSpeechServer::recognize))
                .build();
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(ServerInterceptors.intercept(service, new ServerInterceptor() {
                    @Override
                    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                                       ServerCallHandler<Q, R> next) {
                        String key = headers.get(API_KEY);
                        // Any non-empty key is accepted, and a call carrying only an OAuth bearer
                        // token is refused, whereas the Cloud Speech service checks the key and
                        // also accepts OAuth credentials.
                        if (key == null || key.isEmpty()) {
                            call.close(Status.UNAUTHENTICATED.withDescription("API key missing"), new Metadata());
                            return new ServerCall.Listener<Q>() {
                            };
                        }
                        return next.startCall(call, headers);
                    }
                }))
                .build()
                .start();
    }

    private static StreamObserver<StreamingRecognizeRequest> recognize(
            final StreamObserver<StreamingRecognizeResponse> responses) {
        return new StreamObserver<StreamingRecognizeRequest>() {
            private RecognitionConfig config;
            private long audioBytes;

            @Override
            public void onNext(StreamingRecognizeRequest request) {
                if (request.hasStreamingConfig()) {
                    config = request.getStreamingConfig().getConfig();
                } else if (config == null) {
                    responses.onError(Status.INVALID_ARGUMENT.withDescription("audio before config").asRuntimeException());
                } else {
                    audioBytes += request.getAudioContent().size();
                }
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                if (config == null) {
                    responses.onError(Status.INVALID_ARGUMENT.withDescription("no config").asRuntimeException());
                    return;
                }
                String transcript = String.format(Locale.ROOT, "heard %.1f seconds of %s %s audio at %d Hz",
                        audioBytes / (2.0 * config.getSampleRateHertz()), config.getLanguageCode(),
                        config.getEncoding(), config.getSampleRateHertz());
                responses.onNext(StreamingRecognizeResponse.newBuilder()
                        .addResults(StreamingRecognitionResult.newBuilder().setIsFinal(true)
                                .addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(transcript)))
                        .build());
                responses.onCompleted();
            }
        };
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 50051);
        System.out.println("speech stand-in on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }
}
