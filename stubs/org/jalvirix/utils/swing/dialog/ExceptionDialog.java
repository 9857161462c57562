package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ExceptionDialogInterface;

/** Stand-in for the library's exception dialog: a message and a scrollable stack trace. */
public class ExceptionDialog extends Dialog implements ExceptionDialogInterface {

    private final String message;
    private final Throwable exception;

    public ExceptionDialog(int flags, String title, String message, Throwable e, String okOption, String cancelOption) {
        super(flags, title, AWUTheme.I().getIcon(ICON_ERROR, 32), okOption, cancelOption);
        this.message = message;
        this.exception = e;
    }

    @Override
    protected JComponent createContent() {
        StringWriter trace = new StringWriter();
        if (exception != null) {
            PrintWriter pw = new PrintWriter(trace);
            exception.printStackTrace(pw);
            pw.flush();
        }
        JTextArea traceArea = new JTextArea(trace.toString(), 12, 60);
        traceArea.setEditable(false);
        traceArea.setCaretPosition(0);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(createMessageArea(message), BorderLayout.NORTH);
        panel.add(new JScrollPane(traceArea), BorderLayout.CENTER);
        return panel;
    }
}
