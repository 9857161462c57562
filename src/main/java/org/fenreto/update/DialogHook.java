/*
 * Shows confirm, error, exception and message dialogs through the UIOManager, attaching each Swing
 * dialog to a visible UpdateGui window when one exists. The error and message helpers delegate to
 * showConfirmDialog and only log the close or cancel exceptions it throws, so their callers never
 * see them. showExceptionDialog alone checks for headless mode and then writes the title, message
 * and stack trace to a console dialog instead of opening a window.
 */
package org.fenreto.update;

import java.awt.Window;

import javax.swing.Icon;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ConfirmDialogInterface;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.swing.dialog.ConfirmDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.update.gui.UpdateGui;

public class DialogHook {

    /**
     * Rethrows close and cancel exceptions so callers can react to the user's choice, but any
     * other Throwable is printed to stderr and swallowed, so a failure to show the dialog lets the
     * caller continue as if confirmed.
     */
    public static void showConfirmDialog(final int flags, final String title, final String msg, final Icon icon, final String yes, final String no) throws DialogClosedException, DialogCanceledException {
        try {
            ConfirmDialog dialog = new ConfirmDialog(flags, title, msg, icon, yes, no) {

                @Override
                protected Window getDesiredRootFrame() {
                    // attach to the visible update window, if any
                    for (Window w : Window.getWindows()) {
                        // Takes the first UpdateGui in Window.getWindows() order that is visible,
                        // and returns null when none is.
                        if (w instanceof UpdateGui) {
                            if (w.isVisible()) {
                                return w;
                            }
                        }
                    }
                    return null;
                }
            };

            final ConfirmDialogInterface ret = UIOManager.I().show(ConfirmDialogInterface.class, dialog);
            // Closing or cancelling the dialog surfaces here as the exceptions caught below.
            ret.throwCloseExceptions();

        } catch (DialogCanceledException e) {
            throw e;
        } catch (DialogClosedException e) {
            throw e;
        } catch (Throwable e) {
            // in this case just continue
            System.err.println("Exception During confirmation. continue");
            e.printStackTrace();

        }

    }

    public static void showErrorDialog(int flag, String title, String msg) {
        try {
            // Yes and no labels are passed as null, and the error icon is requested at size 32.
            showConfirmDialog(flag, title, msg, AWUTheme.I().getIcon(Dialog.ICON_ERROR, 32), null, null);
        } catch (DialogClosedException e) {
            LoggerFactory.getDefaultLogger().log(e);

        } catch (DialogCanceledException e) {
            LoggerFactory.getDefaultLogger().log(e);

        }

    }

    public static void showExceptionDialog(int flags, String title, String message, Throwable e) {
        if (Application.isHeadless()) {
            // Holding AbstractConsole.LOCK keeps other code synchronized on it from printing into
            // this dialog, and the finally block makes end() run even if printing or waiting
            // throws.
            synchronized (AbstractConsole.LOCK) {
                ConsoleDialog cd = new ConsoleDialog("Exception Occured");
                cd.start();
                try {
                    cd.println(title);
                    cd.printLines(message);
                    cd.println("Stacktrace:");
                    cd.printLines(Exceptions.getStackTrace(e));
                    cd.waitToContinue();
                } finally {
                    cd.end();
                }
            }
            return;
        }
        ExceptionDialog dialog = new ExceptionDialog(flags, title, message, e, null, null) {

            @Override
            protected Window getDesiredRootFrame() {
                // attach to the visible update window, if any
                for (Window w : Window.getWindows()) {
                    if (w instanceof UpdateGui) {
                        if (w.isVisible()) {
                            return w;
                        }
                    }
                }
                return null;
            }
        };
        try {
            UIOManager.I().show(ExceptionDialogInterface.class, dialog);
            // Unlike showConfirmDialog, the close check uses the dialog object itself rather than
            // the value returned by show.
            dialog.throwCloseExceptions();
        } catch (DialogClosedException e1) {
            LoggerFactory.getDefaultLogger().log(e1);
        } catch (DialogCanceledException e1) {
            LoggerFactory.getDefaultLogger().log(e1);
        }

    }

    public static void showMessageDialog(final String message) {
        try {
            // The icon is picked from the message text by Dialog.getIconByText, and the title
            // comes from the localized message-title string.
            showConfirmDialog(20, _AWU.T.DIALOG_MESSAGE_TITLE(), message, Dialog.getIconByText(message), null, null);
        } catch (DialogClosedException e) {
            LoggerFactory.getDefaultLogger().log(e);

        } catch (DialogCanceledException e) {
            LoggerFactory.getDefaultLogger().log(e);

        }

    }
}
