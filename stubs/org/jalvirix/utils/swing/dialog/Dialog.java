package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jalvirix.resources.AWUTheme;

/**
 * Stand-in for the library's dialog base: a modal JDialog with a message, an OK and a cancel
 * button. The answer is kept and turned into exceptions by throwCloseExceptions().
 */
public abstract class Dialog {

    public static final String ICON_ERROR    = "error";
    public static final String ICON_INFO     = "info";
    public static final String ICON_WARNING  = "warning";
    public static final String ICON_QUESTION = "question";

    public static final int RETURN_OK     = 1;
    public static final int RETURN_CANCEL = 2;
    public static final int RETURN_CLOSED = 3;

    /** Error icon when the text mentions an error, exception or failure, else the info icon. */
    public static Icon getIconByText(String text) {
        String t = text == null ? "" : text.toLowerCase();
        if (t.contains("error") || t.contains("exception") || t.contains("fail")) {
            return AWUTheme.I().getIcon(ICON_ERROR, 32);
        }
        return AWUTheme.I().getIcon(ICON_INFO, 32);
    }

    private final String title;
    private final Icon icon;
    private final String okOption;
    private final String cancelOption;

    // until OK is pressed the dialog counts as closed
    private volatile int returnValue = RETURN_CLOSED;

    protected Dialog(int flags, String title, Icon icon, String okOption, String cancelOption) {
        this.title = title;
        this.icon = icon;
        this.okOption = okOption == null ? "OK" : okOption;
        this.cancelOption = cancelOption == null ? "Cancel" : cancelOption;
    }

    /** Owner window of the dialog; null for none. */
    protected Window getDesiredRootFrame() {
        return null;
    }

    /** The dialog's content above the buttons. */
    protected abstract JComponent createContent();

    /** A read-only, wrapping text area for a message. */
    protected static JTextArea createMessageArea(String message) {
        JTextArea area = new JTextArea(message == null ? "" : message);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setColumns(40);
        // gives the area its width now, so that its preferred height counts the wrapped lines
        area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
        return area;
    }

    /**
     * Builds the JDialog and shows it modally; returns when it is answered. Call on the event
     * thread (UIOManager does).
     */
    public void displayDialog() {
        returnValue = RETURN_CLOSED;
        final JDialog d = new JDialog(getDesiredRootFrame(), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                answer(d, RETURN_CLOSED);
            }
        });
        d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        d.getRootPane().getActionMap().put("close", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                answer(d, RETURN_CLOSED);
            }
        });

        JButton ok = new JButton(okOption);
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                answer(d, RETURN_OK);
            }
        });
        JButton cancel = new JButton(cancelOption);
        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                answer(d, RETURN_CANCEL);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            panel.add(iconLabel, BorderLayout.WEST);
        }
        panel.add(createContent(), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        d.setContentPane(panel);
        d.getRootPane().setDefaultButton(ok);
        d.pack();
        d.setLocationRelativeTo(d.getOwner());

        d.setVisible(true);
        d.dispose();
    }

    private void answer(JDialog d, int value) {
        returnValue = value;
        d.setVisible(false);
    }

    /** Closed: DialogClosedException; cancelled: DialogCanceledException; OK: returns. */
    public void throwCloseExceptions() throws DialogClosedException, DialogCanceledException {
        int ret = returnValue;
        if (ret == RETURN_CANCEL) {
            throw new DialogCanceledException(ret);
        }
        if (ret == RETURN_CLOSED) {
            throw new DialogClosedException(ret);
        }
    }
}
