package app.util;

import java.io.Writer;

/**
 * Writer that collects characters into a line buffer; each completed line
 * (on newline, flush or close) is taken from the buffer and discarded.
 */
public final class LineBufferWriter extends Writer {

    public final StringBuilder buffer = new StringBuilder(128);

    /**
     * Does nothing when the buffer is empty, so a flush right after a newline has no effect.
     */
    public final void flushBuffer() {
        if (this.buffer.length() > 0) {
            this.buffer.toString();
            this.buffer.delete(0, this.buffer.length());
        }
    }

    @Override
    public final void close() {
        flushBuffer();
    }

    @Override
    public final void flush() {
        flushBuffer();
    }

    @Override
    public final void write(final char[] cbuf, final int off, final int len) {
        for (int i = 0; i < len; ++i) {
            final char ch = cbuf[off + i];
            // A newline ends the line and is not stored, while '\r' and all other characters are
            // kept.
            if (ch == '\n') {
                flushBuffer();
            }
            else {
                this.buffer.append(ch);
            }
        }
    }
}
