package org.jalvirix.utils.logging2;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the library's console logger: writes to System.err with a time stamp and the thread name. */
public class ConsoleLogImpl implements LogInterface {

    private String prefix() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + Thread.currentThread().getName() + "] ";
    }

    @Override
    public void info(final String msg) {
        System.err.println(this.prefix() + msg);
    }

    @Override
    public void log(final Throwable e) {
        final PrintStream err = System.err;
        synchronized (err) {
            err.print(this.prefix());
            e.printStackTrace(err);
        }
    }
}
