/*
 * A Callable that ShareUtils.saveRawToFile wraps around a raw resource stream and a file stream,
 * so the copy can run through a bolts Task.
 */
package com.ixtefen.android.share.util;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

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

    public final Void call() throws IOException {
        // Closing the okio source also closes inputStream.
        try (BufferedSource source = Okio.buffer(Okio.source(inputStream))) {
            // The inner sink closes first, which flushes its buffered bytes to outputStream before
            // the source closes.
            try (BufferedSink sink = Okio.buffer(Okio.sink(outputStream))) {
                // writeAll keeps reading until the source is exhausted.
                sink.writeAll(source);
            }
        }
        // The Void result carries nothing; any failure surfaces as the IOException.
        return null;
    }
}
