/*
 * Wraps another input stream and forwards every call to it, adding to the public count whenever a
 * read or skip moves past data. Mark and reset are passed through without changing the count, so
 * bytes read again after a reset are counted again.
 */
package app.db;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
    public final InputStream stream;
    public int count = 0;
    public CountingInputStream(InputStream stream) {
        super();
        this.stream = stream;
    }
    public int available() throws IOException { return stream.available(); }
    public void close() throws IOException { stream.close(); }
    public void mark(int readLimit) { stream.mark(readLimit); }
    public boolean markSupported() { return stream.markSupported(); }
    public int read() throws IOException {
        int x = stream.read();
        // -1 marks end of stream, so only a real byte adds one; a byte whose value is 0 still
        // counts.
        if (x != -1) count++;
        return x;
    }
    public int read(byte[] buffer) throws IOException {
        int x = stream.read(buffer);
        if (x != -1) count += x;
        return x;
    }
    public int read(byte[] buffer, int offet, int length) throws IOException {
        int x = stream.read(buffer, offet, length);
        if (x != -1) count += x;
        return x;
    }
    public synchronized void reset() throws IOException { stream.reset(); }
    public long skip(long n) throws IOException {
        long x = stream.skip(n);
        // skip reports the bytes it actually skipped, which can be fewer than n, so that value is
        // added rather than n.
        count += x;
        return x;
    }
}
