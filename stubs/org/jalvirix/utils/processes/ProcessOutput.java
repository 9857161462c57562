package org.jalvirix.utils.processes;

/** Stand-in for the library's process result: both outputs as text and the exit code. */
public class ProcessOutput {

    private final int    exitCode;
    private final String stdOut;
    private final String errOut;

    public ProcessOutput(final int exitCode, final String stdOut, final String errOut) {
        this.exitCode = exitCode;
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    public String getStdOutString() {
        return this.stdOut;
    }

    public String getErrOutString() {
        return this.errOut;
    }
}
