package org.jalvirix.utils.awfc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the library's package container reader. Format: the magic "AWFC" and version
 * byte 1, then per entry a DataOutput record writeBoolean(true), writeUTF(path),
 * writeBoolean(isFile), writeLong(size) followed by size content bytes (folders: size 0); the
 * end is writeBoolean(false).
 */
public class AWFCInputStream extends InputStream {

    static final byte[] MAGIC   = { 'A', 'W', 'F', 'C' };
    static final int    VERSION = 1;

    private final DataInputStream in;
    private boolean               headerRead = false;
    private boolean               ended      = false;
    private AWFCEntry             current    = null;
    private long                  remaining  = 0;

    public AWFCInputStream(final InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * The next entry, or null at the end; what is left of the current entry is skipped.
     */
    public AWFCEntry getNextEntry() throws IOException {
        if (!this.headerRead) {
            this.readHeader();
        }
        this.skipRemaining();
        this.current = null;
        if (this.ended) {
            return null;
        }
        if (!this.in.readBoolean()) {
            this.ended = true;
            return null;
        }
        final String path = this.in.readUTF();
        final boolean file = this.in.readBoolean();
        final long size = this.in.readLong();
        if (size < 0) {
            throw new IOException("Corrupt entry " + path + ": size " + size);
        }
        this.current = new AWFCEntry(path, size, file);
        this.remaining = size;
        return this.current;
    }

    private void readHeader() throws IOException {
        final byte[] magic = new byte[MAGIC.length];
        this.in.readFully(magic);
        for (int i = 0; i < MAGIC.length; i++) {
            if (magic[i] != MAGIC[i]) {
                throw new IOException("Not a package container (bad magic)");
            }
        }
        final int version = this.in.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("Unsupported package container version " + version);
        }
        this.headerRead = true;
    }

    private void skipRemaining() throws IOException {
        final byte[] buffer = new byte[8192];
        while (this.remaining > 0) {
            if (this.read(buffer, 0, buffer.length) < 0) {
                break;
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (this.current == null || this.remaining <= 0) {
            return -1;
        }
        final int b = this.in.read();
        if (b < 0) {
            throw new EOFException("Stream ends inside entry " + this.current.getPath());
        }
        this.remaining--;
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (this.current == null || this.remaining <= 0) {
            return -1;
        }
        final int read = this.in.read(b, off, (int) Math.min(len, this.remaining));
        if (read < 0) {
            throw new EOFException("Stream ends inside entry " + this.current.getPath());
        }
        this.remaining -= read;
        return read;
    }

    @Override
    public int available() throws IOException {
        if (this.current == null) {
            return 0;
        }
        return (int) Math.min(this.remaining, this.in.available());
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }
}
