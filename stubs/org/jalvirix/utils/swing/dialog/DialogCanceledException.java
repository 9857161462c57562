package org.jalvirix.utils.swing.dialog;

/** Stand-in for the library's dialog exception: the user pressed the cancel button. */
public class DialogCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int flags;

    public DialogCanceledException() {
        this(0);
    }

    public DialogCanceledException(int flags) {
        super("Dialog canceled");
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
