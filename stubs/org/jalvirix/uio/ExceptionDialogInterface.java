package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

/** Stand-in for the library's exception dialog interface: the answer of a shown dialog. */
public interface ExceptionDialogInterface {

    /** Throws when the dialog was closed or cancelled; returns normally after OK. */
    void throwCloseExceptions() throws DialogClosedException, DialogCanceledException;
}
