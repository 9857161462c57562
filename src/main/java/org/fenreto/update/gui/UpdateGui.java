package org.fenreto.update.gui;

import javax.swing.JFrame;

/**
 * The updater's window; the update dialogs attach to it while it is visible.
 */
public class UpdateGui extends JFrame {

    private static final long serialVersionUID = -3580468916612331580L;

    public UpdateGui(final String title) {
        super(title);
    }
}
