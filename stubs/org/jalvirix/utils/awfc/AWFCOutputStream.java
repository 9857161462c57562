package org.jalvirix.utils.awfc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the library's package container writer. Format: the magic "AWFC" and version
 * byte 1, then per entry a DataOutput record writeBoolean(true), writeUTF(path),
 * writeBoolean(isFile), writeLong(size) followed by size content bytes (folders: size 0); the
 * end is writeBoolean(false).
 */
public class AWFCOutputStream extends OutputStream {

    private final DataOutputStream out;
    private boolean                headerWritten = false;
    private boolean                finished      = false;
    private AWFCEntry              current       = null;
    private long                   written       = 0;

    public AWFCOutputStream(final OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    private void writeHeader() throws IOException {
        if (!this.headerWritten) {
            this.out.write(AWFCInputStream.MAGIC);
            this.out.writeByte(AWFCInputStream.VERSION);
            this.headerWritten = true;
        }
    }

    /**
     * Starts an entry (closing an open one); exactly entry.getSize() bytes must follow.
     */
    public void putNextEntry(final AWFCEntry entry) throws IOException {
        if (this.finished) {
            throw new IOException("Container already finished");
        }
        if (entry.getPath() == null) {
            throw new IOException("Entry without path");
        }
        if (entry.getSize() < 0 || (!entry.isFile() && entry.getSize() != 0)) {
            throw new IOException("Bad size " + entry.getSize() + " for " + entry);
        }
        if (this.current != null) {
            this.closeEntry();
        }
        this.writeHeader();
        this.out.writeBoolean(true);
        this.out.writeUTF(entry.getPath());
        this.out.writeBoolean(entry.isFile());
        this.out.writeLong(entry.getSize());
        this.current = entry;
        this.written = 0;
    }

    @Override
    public void write(final int b) throws IOException {
        this.checkSpace(1);
        this.out.write(b);
        this.written++;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        this.checkSpace(len);
        this.out.write(b, off, len);
        this.written += len;
    }

    private void checkSpace(final int len) throws IOException {
        if (this.current == null) {
            throw new IOException("No open entry");
        }
        if (this.written + len > this.current.getSize()) {
            throw new IOException("Entry " + this.current.getPath() + " exceeds its size " + this.current.getSize());
        }
    }

    /**
     * Ends the open entry; fails when fewer bytes than its size were written.
     */
    public void closeEntry() throws IOException {
        if (this.current == null) {
            return;
        }
        if (this.written != this.current.getSize()) {
            throw new IOException("Entry " + this.current.getPath() + " has " + this.written + " of " + this.current.getSize() + " bytes");
        }
        this.current = null;
        this.written = 0;
    }

    /**
     * Closes the open entry and writes the end marker; the underlying stream stays open.
     */
    public void finish() throws IOException {
        if (this.finished) {
            return;
        }
        this.closeEntry();
        this.writeHeader();
        this.out.writeBoolean(false);
        this.out.flush();
        this.finished = true;
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            this.finish();
        } finally {
            this.out.close();
        }
    }
}
