package org.jalvirix.uio;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.jalvirix.utils.swing.dialog.Dialog;

/** Stand-in for the library's user I/O manager: shows dialogs modally on the Swing event thread. */
public class UIOManager {

    private static final UIOManager INSTANCE = new UIOManager();

    public static UIOManager I() {
        return INSTANCE;
    }

    private UIOManager() {
    }

    /**
     * Shows the dialog modally and returns it once the user has answered. Runs on the event
     * thread: directly when called there, else through invokeAndWait.
     */
    public <T> T show(Class<T> iface, T dialog) {
        if (!(dialog instanceof Dialog)) {
            throw new IllegalArgumentException("Not a dialog: " + dialog);
        }
        final Dialog d = (Dialog) dialog;
        if (SwingUtilities.isEventDispatchThread()) {
            d.displayDialog();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        d.displayDialog();
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while showing dialog", e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
        return iface.cast(dialog);
    }
}
