/*
 * Output stream that discards every byte written to it. Writes and flushes succeed until close is
 * called. After that, each write and flush throws an IOException, while close itself can be called
 * again without error.
 */
package com.landelix.core.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    private boolean closed = false;

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void flush() throws IOException {
        if (closed)_throwClosed();
    }

    private void _throwClosed() throws IOException {
        throw new IOException("This OutputStream has been closed");
    }

    @Override
    public void write(byte b[]) throws IOException {
        if (closed)_throwClosed();
    }

    @Override
    public void write(byte b[], int offset, int len) throws IOException {
        if (closed)_throwClosed();
    }

    @Override
    public void write(int b) throws IOException {
        if (closed)_throwClosed();
    }

}
