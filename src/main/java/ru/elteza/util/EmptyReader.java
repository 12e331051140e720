/*
 * Reader that is always at end of input, shared as the single INSTANCE because the constructor is
 * private; every read returns -1 and close, mark and reset do nothing, so closing it never affects
 * later users.
 */
package ru.elteza.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

@SuppressWarnings({
	"unqualified-field-access",
	"boxing"
})
public final class EmptyReader extends Reader {
    
    public final static EmptyReader INSTANCE = new EmptyReader();
    
    private EmptyReader() {
    }
    
    @Override
    public void close() {
        // empty
    }
    
    @Override
    public void mark(final int readAheadLimit) {
        // empty
    }
    
    @Override
    public boolean markSupported() {
        return false;
    }
    
    @Override
    public int read() {
        return -1;
    }
    
    @Override
    public int read(final char cbuf[]) {
        return -1;
    }
    
    @Override
    public int read(final CharBuffer target) throws IOException {
        return -1;
    }
    
    @Override
    public int read(final char cbuf[], final int off, final int len) {
        return -1;
    }
    
    @Override
    public void reset() {
        // empty
    }
    
    @Override
    public long skip(final long n) {
        // Nothing can be skipped, so zero is reported for any n, including a negative one.
        return 0;
    }
    
}
