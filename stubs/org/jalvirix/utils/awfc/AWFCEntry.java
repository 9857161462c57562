package org.jalvirix.utils.awfc;

/** Stand-in for the library's package container entry: a path, a content size and whether it is a file or a folder. */
public class AWFCEntry {

    private final String  path;
    private final long    size;
    private final boolean file;

    public AWFCEntry(final String path, final long size, final boolean file) {
        this.path = path;
        this.size = size;
        this.file = file;
    }

    public String getPath() {
        return this.path;
    }

    public long getSize() {
        return this.size;
    }

    public boolean isFile() {
        return this.file;
    }

    @Override
    public String toString() {
        return (this.file ? "File:" : "Folder:") + this.path + "|" + this.size;
    }
}
