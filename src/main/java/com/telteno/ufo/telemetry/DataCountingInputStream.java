package com.telteno.ufo.telemetry;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data counting input stream.
 */
public class DataCountingInputStream extends InputStream {

    /**
     * Wrapped stream.
     */
    private final InputStream wrapped;

    /**
     * Internal byte count.
     */
    public long byteCount;

    /**
     * Constructor.
     *
     * @param wrapped Wrapped input stream.
     */
    public DataCountingInputStream(InputStream wrapped) {
        // Does not close or copy the stream; this object only forwards to it and counts what
        // passes through.
        this.wrapped = wrapped;
    }

    /**
     * See InputStream.
     *
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        // A return of -1 means end of stream and is not counted, so byteCount matches the bytes
        // actually handed to callers.
        int value = wrapped.read();
        if (value != -1) byteCount++;
        return value;
    }

    /**
     * See InputStream.
     *
     * @param bytes to read.
     * @throws IOException
     */
    @Override
    public int read(byte[] bytes) throws IOException {
        // Only the count actually returned is added, not bytes.length. A short read of 3 into a
        // 10-byte array adds 3, and a return of 0 adds nothing.
        int value = wrapped.read(bytes);
        if (value != -1) byteCount += value;
        return value;
    }

    /**
     * See InputStream.
     *
     * @param bytes
     * @param off
     * @param len
     * @throws IOException
     */
    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        // Counts the returned value, not len. The bytes land at bytes[off..off+value).
        int value = wrapped.read(bytes, off, len);
        if (value != -1) byteCount += value;
        return value;
    }

    /**
     * See InputStream.
     *
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    /**
     * See InputStream.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * See InputStream.
     *
     * @param readLimit
     */
    @Override
    public void mark(int readLimit) {
        wrapped.mark(readLimit);
    }

    /**
     * See InputStream.
     */
    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    /**
     * See InputStream.
     *
     * @throws IOException
     */
    @Override
    public long skip(long n) throws IOException {
        return wrapped.skip(n);
    }

    /**
     * See InputStream.
     *
     * @throws IOException
     */
    @Override
    synchronized public void reset() throws IOException {
        wrapped.reset();
    }
}
