package org.jalvirix.utils.processes;

/** Stand-in for the library's process result: both outputs as text. */
public class ProcessOutput {

    private final String stdOut;
    private final String errOut;

    public ProcessOutput(final String stdOut, final String errOut) {
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public String getStdOutString() {
        return this.stdOut;
    }

    public String getErrOutString() {
        return this.errOut;
    }
}
