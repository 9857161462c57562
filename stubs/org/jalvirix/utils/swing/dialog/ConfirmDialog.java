package org.jalvirix.utils.swing.dialog;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jalvirix.uio.ConfirmDialogInterface;

/** Stand-in for the library's confirm dialog: a message with OK and cancel buttons. */
public class ConfirmDialog extends Dialog implements ConfirmDialogInterface {

    private final String message;

    public ConfirmDialog(int flags, String title, String msg, Icon icon, String okOption, String cancelOption) {
        super(flags, title, icon, okOption, cancelOption);
        this.message = msg;
    }

    @Override
    protected JComponent createContent() {
        return createMessageArea(message);
    }
}
