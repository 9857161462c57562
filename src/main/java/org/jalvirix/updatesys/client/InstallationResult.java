/*
 * Records the wall-clock time in milliseconds at which each phase of an installation is reached.
 * Each reached method overwrites its field with the current time, so calling one twice keeps only
 * the later time. toString lists all seven fields in phase order, where 0 means the phase was
 * never reached.
 */
package org.jalvirix.updatesys.client;

/**
 * When runPackageInstallation reached each of its phases (milliseconds, 0 for not reached).
 */
public class InstallationResult {

    private long startTime;
    private long initRevertTime;
    private long installedPackageTime;
    private long installedExtensionsTime;
    private long installedClientOptionsTime;
    private long stopTime;
    private long revertedOnExceptionTime;

    public void reachedStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void reachedInitRevertTime() {
        initRevertTime = System.currentTimeMillis();
    }

    public void reachedInstalledPackageTime() {
        installedPackageTime = System.currentTimeMillis();
    }

    public void reachedInstalledExtensionsTime() {
        installedExtensionsTime = System.currentTimeMillis();
    }

    public void reachedInstalledClientOptionsTime() {
        installedClientOptionsTime = System.currentTimeMillis();
    }

    public void reachedStopTime() {
        stopTime = System.currentTimeMillis();
    }

    public void reachedRevertedOnExceptionTime() {
        revertedOnExceptionTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // An example of the output is
        // "Start:1000|InitRevert:1004|...|Stop:1200|RevertedOnException:0" for a run that was
        // never reverted.
        return "Start:" + startTime + "|InitRevert:" + initRevertTime + "|InstalledPackage:" + installedPackageTime + "|InstalledExtensions:" + installedExtensionsTime + "|InstalledClientOptions:" + installedClientOptionsTime + "|Stop:" + stopTime + "|RevertedOnException:" + revertedOnExceptionTime;
    }
}
