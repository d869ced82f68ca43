package com.ixtefen.android.share.util;

import streams.ByteSink;
import streams.ByteSource;
import streams.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

// Copies the whole input stream into the output stream and closes both.
final class StreamCopyTask implements Callable<Void> {
    final InputStream inputStream;
    final OutputStream outputStream;

    StreamCopyTask(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * The nested try-with-resources blocks close the sink first, then the source. Both are closed
     * even when writeAll throws. Always returns null, as Callable<Void> requires.
     */
    public final Void call() throws IOException {
        try (ByteSource source = Streams.bufferSource(Streams.source(inputStream))) {
            try (ByteSink sink = Streams.bufferSink(Streams.sink(outputStream))) {
                sink.writeAll(source);
            }
        }
        return null;
    }
}
