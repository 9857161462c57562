package org.jalvirix.console;

import java.io.UncheckedIOException;

/** Stand-in for the library's console dialog: a framed block of lines on the console. */
public class ConsoleDialog {

    private final String title;
    private final AbstractConsole console;
    private String header;

    public ConsoleDialog(String title) {
        this.title = title;
        this.console = AbstractConsole.newInstance();
    }

    public void start() {
        header = "+--- " + title + " ---";
        console.println(header);
    }

    public void println(String line) {
        console.println("| " + line);
    }

    /** Prints each line of the text with the dialog's prefix. */
    public void printLines(String text) {
        for (String line : String.valueOf(text).split("\r\n|\r|\n", -1)) {
            println(line);
        }
    }

    /** Blocks until a line (Enter) is read from System.in, or input ends. */
    public void waitToContinue() {
        println("Press Enter to continue...");
        try {
            console.readLine();
        } catch (UncheckedIOException e) {
            // unreadable input counts as its end
        }
    }

    public void end() {
        int width = header == null ? 20 : header.length();
        StringBuilder sb = new StringBuilder("+");
        for (int i = 1; i < width; i++) {
            sb.append('-');
        }
        console.println(sb.toString());
    }
}
