package com.telteno.ufo.telemetry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data counting output stream.
 */
public class DataCountingOutputStream extends OutputStream {

    /**
     * Wrapped output stream.
     */
    private final OutputStream wrapped;

    /**
     * Internal counted bytes.
     */
    public long byteCount;

    /**
     * Constructor.
     *
     * @param wrapped Wrapped output stream.
     */
    public DataCountingOutputStream(OutputStream wrapped) {
        // The stream is forwarded to, never closed or flushed on its own.
        this.wrapped = wrapped;
    }

    /**
     * See OutputStream.
     *
     * @param value to write.
     * @throws IOException
     */
    @Override
    public void write(int value) throws IOException {
        wrapped.write(value);
        // Counted only after the wrapped write returns, so a write that throws adds nothing.
        byteCount += 1;
    }

    /**
     * See OutputStream.
     *
     * @param bytes
     * @throws IOException
     */
    @Override
    public void write(byte[] bytes) throws IOException {
        wrapped.write(bytes);
        byteCount += bytes.length;
    }

    /**
     * See OutputStream.
     *
     * @param bytes
     * @param off
     * @param len
     * @throws IOException
     */
    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        wrapped.write(bytes, off, len);
        // Adds len, not bytes.length. Writing 4 bytes from offset 2 of a 10-byte array adds 4.
        byteCount += len;
    }

    /**
     * See OutputStream.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * See OutputStream.
     *
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        wrapped.flush();
    }
}
