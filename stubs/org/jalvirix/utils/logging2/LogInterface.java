package org.jalvirix.utils.logging2;

/** Stand-in for the library's logger interface: messages and exceptions. */
public interface LogInterface {

    void info(String msg);

    void log(Throwable e);
}
