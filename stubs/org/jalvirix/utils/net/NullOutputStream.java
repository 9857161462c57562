package org.jalvirix.utils.net;

import java.io.OutputStream;

/** Stand-in for the library's null stream: discards everything written to it. */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(final int b) {
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
    }
}
