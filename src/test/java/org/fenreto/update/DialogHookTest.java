/*
 * Checks both ways DialogHook shows a dialog. With a display, a helper thread answers a confirm
 * dialog by clicking a named button, and the test checks the dialog's owner and that the second
 * button cancels. Without a display, a child JVM runs main in headless mode, and the exception
 * dialog must wait for Enter on the console, print its text and return.
 */
package org.fenreto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.fenreto.update.gui.UpdateGui;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.junit.Assume;
import org.junit.Test;

public class DialogHookTest {

    /**
     * Waits for the open dialog, remembers its owner and presses the button with that text.
     */
    private static void answer(final String button, final AtomicReference<Window> owner) {
        // Runs off the calling thread, because the test thread stays inside showConfirmDialog
        // until the dialog is answered.
        new Thread("answer") {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Polls all open windows every 50 ms and takes the first showing dialog,
                        // so only one dialog should be open while it runs.
                        for (final Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                // Set before the click, so the owner is already stored by the time
                                // the dialog closes and the test reads the reference.
                                owner.set(w.getOwner());
                                final JButton b = find((JDialog) w, button);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        b.doClick();
                                    }
                                });
                                return;
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (final InterruptedException e) {
                }
            }
        }.start();
    }

    /**
     * Depth-first search of the component tree for a button with exactly this text; returns null
     * when no button matches.
     */
    private static JButton find(final Container c, final String text) {
        for (final Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            } else if (child instanceof Container) {
                final JButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmDialogOnTheUpdateWindow() throws Exception {
        // Skips, rather than fails, on a headless JVM.
        Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
        final UpdateGui gui = new UpdateGui("Updater");
        // invokeAndWait makes the window visible before any dialog opens, so the window is there
        // to become the owner.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                gui.setSize(400, 300);
                gui.setVisible(true);
            }
        });
        try {
            final AtomicReference<Window> owner = new AtomicReference<Window>();
            answer("Install", owner);
            DialogHook.showConfirmDialog(0, "Update", "Install the update?", null, "Install", "Later");
            // The dialog was parented to the visible UpdateGui.
            assertSame(gui, owner.get());

            answer("Later", owner);
            try {
                // Pressing the second button must surface as DialogCanceledException, not as a
                // return value.
                DialogHook.showConfirmDialog(0, "Update", "Install the update?", null, "Install", "Later");
                fail("cancelled");
            } catch (final DialogCanceledException expected) {
            }
        } finally {
            gui.dispose();
        }
    }

    /**
     * Entry point of the headless test's child process; it prints "returned" only after the dialog
     * call comes back.
     */
    public static void main(final String[] args) {
        DialogHook.showExceptionDialog(0, "Update failed", "first line\nsecond line", new Exception("boom"));
        System.out.println("returned");
    }

    @Test
    public void exceptionDialogOnTheConsoleWhenHeadless() throws Exception {
        final String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        final Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), DialogHookTest.class.getName()).redirectErrorStream(true).start();
        // A process still running after one second shows that the dialog is waiting on standard
        // input.
        assertFalse("waits for Enter", p.waitFor(1, TimeUnit.SECONDS));
        final OutputStream in = p.getOutputStream();
        // One newline answers the console dialog.
        in.write('\n');
        in.flush();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream is = p.getInputStream();
        int b;
        while ((b = is.read()) != -1) {
            out.write(b);
        }
        final String text = out.toString("UTF-8");
        // The merged output must hold the title, the second message line and the exception's
        // toString.
        assertTrue(text, text.contains("Update failed") && text.contains("second line") && text.contains("java.lang.Exception: boom"));
        // "returned" comes last, so the call came back after Enter and nothing was printed after
        // it.
        assertTrue(text, text.trim().endsWith("returned"));
        assertEquals(0, p.exitValue());
    }
}
