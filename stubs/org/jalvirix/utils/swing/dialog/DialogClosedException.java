package org.jalvirix.utils.swing.dialog;

/** Stand-in for the library's dialog exception: the user closed the dialog (title bar X or Escape). */
public class DialogClosedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int flags;

    public DialogClosedException() {
        this(0);
    }

    public DialogClosedException(int flags) {
        super("Dialog closed");
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
