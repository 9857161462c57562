/*
 * Runs the updater's own update as a second update client whose working directory is a temp
 * folder, then proves the new build with a child selftest process before the application is shut
 * down. convert turns the application setup into one where the updater identifier acts as the
 * application identifier, under a temp working directory. runPackageInstallation installs a
 * package there and records the touched paths in installLog. It backs up the jar and restores it
 * on IO failure, then writes a RevFile or the main revision file and a per-update log.
 * finishSelfUpdate launches the installed FenreTo.jar with -selftest, polls for its result file
 * and passes it to validateSelfTestFile, which accepts only OK and then requests shutdown;
 * cleanupTmp later copies logs out and deletes the working folder. Update checks and downloads
 * flush the Tracker in finally blocks, and traffic log entries are queued on it while it is
 * enabled.
 */
package org.fenreto.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.exceptions.WTFException;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.tracker.TrackConfig;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataType;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.ExtIOException.IOExceptionType;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.os.CrossSystem;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;

public class SelfUpdateClient extends UpdateClient {

    /**
     * Wraps the given setup so that this client acts as the updater's own application. Its updater
     * identifier becomes the application identifier, the timing, key, theme and server getters
     * delegate unchanged, and the working directory moves to a temp folder.
     */
    private static Setup convert(final Setup setup) {
        return new Setup() {

            @Override
            public String getApplicationIdentifier() {

                return setup.getUpdaterIdentifier();
            }

            @Override
            public int getMaxDownloadRetriesPerMirror() {

                return setup.getMaxDownloadRetriesPerMirror();
            }

            @Override
            public long getPackagePollInterval() {

                return setup.getPackagePollInterval();
            }

            @Override
            public String getPublicSignatureKey() {

                return setup.getPublicSignatureKey();
            }

            @Override
            public StorageHandler<?> _getStorageHandler() {

                // Any caller asking this wrapped setup for a storage handler gets a WTFException.
                throw new WTFException("Not Implemented");
            }

            @Override
            public String getTheme() {

                return setup.getTheme();
            }

            @Override
            public String getUpdaterIdentifier() {

                // Returns null, so the wrapped setup names no further updater of its own.
                return null;
            }

            @Override
            public String[] getUpdateServers() {
                return setup.getUpdateServers();
            }

            @Override
            public String getWorkingDirectory() {

                // For an updater identifier "abc" this is the absolute path of the temp resource
                // "update/self/abc/", and the RevFile lives there.
                return Application.getTempResource("update/self/" + setup.getUpdaterIdentifier() + "/").getAbsolutePath();
            }
        };
    }

    /**
     * Used both as the "-selftest" switch for the child process and as the prefix of its result
     * file name.
     */
    public static final String  SELFTEST        = "selftest";
    public static final String  SELFUPDATE_ERROR       = "selfupdateerror";
    /**
     * The only result file content, after trimming, that validateSelfTestFile accepts.
     */
    public static final String  OK              = "OK";

    private UpdateManager       updateManager;
    /**
     * Null until runPackageInstallation(File, boolean) creates it. While it is null, installFile
     * records nothing and writeInstallLog writes no log.
     */
    private ArrayList<String>   installLog;
    /**
     * Cache filled by getJarName on first use.
     */
    private String              jarname;

    private final Tracker       tracker;

    public ArrayList<String> getInstallLog() {
        return installLog;
    }

    @Override
    public DeduplicationMode getDeduplicationMode() {
        return DeduplicationMode.NONE;
    }

    /**
     * Copies the application's own file at relPath to the local path when the local file is still
     * missing.
     */
    @Override
    protected void jarCopy(BackupFileWriter backuplist, File local, String relPath) throws FailedActionException {
        try {
            // An existing local file is left as it is, so nothing already in place is overwritten
            // here.
            if (local.exists()) {
                return;
            }
            File orgFile = Application.getResource(relPath);
            // A missing source file is skipped without error.
            if (orgFile.exists()) {
                if (!local.getParentFile().exists()) {
                    // A missing parent folder is created through installFolder with the same
                    // backup list and the folder's path relative to this client, before the copy.
                    installFolder(backuplist, getPathBuilder().toRelPath(this, local.getParentFile()), null, false);
                }
                IO.copyFile(orgFile, local);
            }

        } catch (Exception e) {
            // Any failure, including one from installFolder, is wrapped as a JarMergeException
            // inside a FailedActionException.
            throw new FailedActionException(new JarMergeException(local.getName() + "copy  error", e));
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        try {
            // The finally block runs the tracker even when the check throws, so queued track data
            // is sent on failure too.
            super.runUpdateCheck();
        } finally {
            tracker.runTrack();
        }
    }

    @Override
    protected File download(int maxTimeInMS, DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        try {
            // As with the update check, the tracker runs after every download attempt, failed or
            // not.
            return super.download(maxTimeInMS, mirrorToUseFirst);
        } finally {
            tracker.runTrack();
        }
    }

    @Override
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException {
        // Records each installed relative path for the per-update log written by writeInstallLog.
        if (installLog != null) {
            installLog.add(relPath);
        }
        return super.installFile(backuplist, input, relPath, signature);
    }

    public SelfUpdateClient(JDUpdateClient updater, UpdateManager updateManager) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(convert(updater.getSetup()), updater.getBuilder());
        this.updateManager = updateManager;
        // The tracker's config is stored in this client's repository storage under the TrackConfig
        // class name.
        this.tracker = new Tracker(this, JsonConfig.create(getPathBuilder().getRepoStorageResource(this, TrackConfig.class.getName()), TrackConfig.class));
    }

    @Override
    protected Long writeTrafficLog(TrafficLog entry, TrafficLog.STATUS status, Long replaceID) {
        // Nothing is queued unless the entry and the status are present and tracking is enabled;
        // the caller then gets null instead of an id.
        if (entry != null && status != null && tracker.isEnabled()) {
            // The status is stored by its enum name, and the client repo is a fixed string.
            TrackDataItem item = new TrackDataItem(entry.status(status.name()).clientRepo("JDownloader/201707061810"), TrackDataType.TRAFFIC_LOG);
            // Reusing replaceID gives the new item the id of the entry it replaces. The returned
            // id lets the caller pass it back on a later status change.
            if (replaceID != null) {
                item.setId(replaceID);
            }
            tracker.putNextTrackDataItem(item);
            return item.getId();
        }
        return null;
    }

    /**
     * Copies, not moves: the application's file at relPath is duplicated under root at the same
     * relative path, and the source stays in place. A missing source is skipped.
     */
    public void move(File root, String relPath) throws IOException {
        File src = Application.getResource(relPath);
        if (!src.exists()) {
            return;
        }
        File dest = new File(root, relPath);
        dest.getParentFile().mkdirs();
        // An older copy at the destination is deleted before the copy and the size check that
        // follows.
        dest.delete();

        getLogger().info("Copy CFG " + src + " -> " + dest);
        IO.copyFile(src, dest);
        getLogger().info("File exists: " + dest.exists() + " " + dest.length() + " bytes - " + dest);
    }

    @Override
    protected void installJarDif(String relPath, String filename) {
        // Unlike installFile there is no null check, so this relies on
        // runPackageInstallation(File, boolean) having created installLog.
        installLog.add("JD: " + relPath + "/" + filename);
    }

    public void finishSelfUpdate() throws SelfUpdateException, InterruptedException {
        // The child process runs in this folder, the parent of the temp directory, and also
        // receives its absolute path as its last argument.
        File root = Application.getTemp().getParentFile();

        // With a current time of 1000 ms this gives "tmp/selftest_1000", so each run waits for a
        // fresh result file.
        String relSelfTest = "tmp/" + SELFTEST + "_" + System.currentTimeMillis();

        File selfTestFile = Application.getResource(relSelfTest);
        // Any leftover file is removed first so an old result cannot be read as this run's. A file
        // that cannot be deleted aborts the self update.
        selfTestFile.delete();

        if (selfTestFile.exists()) {

            throw new SelfUpdateException("Cannot delete " + selfTestFile);
        }

        List<String> call = new ArrayList<String>();
        call.add(CrossSystem.getJavaBinary());

        List<String> lst = ManagementFactory.getRuntimeMXBean().getInputArguments();

        for (String argument : lst) {
            // Launcher- and agent-specific JVM options are dropped, and every other option of this
            // JVM is passed to the child.
            if (argument.startsWith("-agentlib:") || argument.startsWith("-Djava.library.path=") || argument.startsWith("-Dinstall4j.launcherId=") || argument.startsWith("-Dexe4j.consoleCodepage=") || argument.startsWith("-Dinstall4j.swt=") || argument.startsWith("-Dexe4j.semaphoreName=") || argument.startsWith("-Dexe4j.isInstall4j=") || argument.startsWith("-Dexe4j.tempDir=") || argument.startsWith("-Dexe4j.unextractedPosition=")) {
                continue;
            }
            // Input arguments not beginning with "-" are skipped.
            if (!argument.startsWith("-")) {
                continue;
            }

            getLogger().info("Added argument " + argument);
            call.add(argument);
        }

        call.add("-jar");

        // This is always FenreTo.jar in the working directory, independent of getJarName.
        call.add(new File(this.getWorkingDirectory(), "FenreTo.jar").getAbsolutePath());

        // The full call is: java binary, filtered options, -jar <working dir>/FenreTo.jar
        // -selftest tmp/selftest_<millis> <root path>.
        call.add("-" + SELFTEST);
        call.add(relSelfTest);
        call.add(root.getAbsolutePath());
        Process process = null;
        try {
            // The look-and-feel jars are copied to the same relative paths under the working
            // directory. Any jar missing from the application is skipped by move.
            move(getWorkingDirectory(), "libs/laf/synthetica.jar");
            move(getWorkingDirectory(), "libs/laf/syntheticaJDCustom.jar");
            move(getWorkingDirectory(), "libs/laf/syntheticaSimple2D.jar");
            // copy these config files into the working directory for the selftest. They are removed at cleanup

            move(getWorkingDirectory(), "cfg/updateclient/HttpSettings.proxy.json");
            move(getWorkingDirectory(), "cfg/updateclient/HttpSettings.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.customproxylist.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.directgatewaylist.json");

            getLogger().info("Call " + call + " in " + root);
            for (String s : call) {
                getLogger().info(s);
            }
            // May return null; only on OS/2 is that case logged.
            process = updateManager.runExeAsynch(call, root);
            if (process == null && CrossSystem.isOS2()) {
                logger.info("Could not start ProcessBuilder on OS2");
            }

            // start bounds the five-minute limit, while currentTimeStamp is the base for measuring
            // how long the child ran.
            final long start = System.currentTimeMillis();
            final Process finalProcess = process;
            final AtomicLong processDuration = new AtomicLong(-1);
            final long currentTimeStamp = System.currentTimeMillis();
            final AtomicBoolean processWaitForWorkaround = new AtomicBoolean(false);
            // Waits on the child and logs any exit as abnormal. It ends either when the child
            // exits or when it is interrupted in the finally block below.
            Thread processObserver = new Thread("ProcessObserver") {
                public void run() {
                    int exitCode = -1;
                    try {
                        exitCode = finalProcess.waitFor();
                        logger.info("Process terminated. This should not happen! Exit Value: " + exitCode);
                    } catch (InterruptedException e) {
                        logger.log(e);
                        return;
                    } finally {
                        // The run time is recorded in finally, so it is also set when the wait is
                        // interrupted.
                        processDuration.set(System.currentTimeMillis() - currentTimeStamp);
                        /*
                         * Linux 2.6 workaround: the process exited within 5 seconds, which may be caused by Process.waitFor issues rather
                         * than a failed selftest.
                         */
                        if (CrossSystem.isLinux() && processDuration.get() < 5000l && StringUtils.contains(System.getProperty("os.version"), "2.6.")) {
                            System.out.println("Enable Workaround for Process.waitFor issue!");
                            processWaitForWorkaround.set(true);
                        }
                    }
                }
            };
            try {
                // A daemon thread cannot keep this JVM alive during shutdown.
                processObserver.setDaemon(true);
                processObserver.start();
                // Polls once per second. The loop has no normal exit and ends only by throwing.
                while (true) {
                    Thread.sleep(1000);
                    logger.info("Test ");
                    // Thread.interrupted also clears the flag before the InterruptedException is
                    // thrown.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // 5 * 60 * 1000 = 300000 ms since start.
                    if (System.currentTimeMillis() - start > 5 * 60 * 1000) {
                        logger.info("5 min ex ");
                        throw new SelfUpdateException("Selftest took more than 5 minutes");
                    }

                    // A dead observer means the child has exited. That fails the self update
                    // unless the early-exit flag is set, in which case polling continues until a
                    // result file appears or the time runs out.
                    if (!processObserver.isAlive()) {
                        if (!processWaitForWorkaround.get()) {
                            throw new SelfUpdateException("Selftest has been terminated unexpectedly");
                        } else {
                            System.out.println("Workaround for Process.waitFor issue!");
                        }
                    }
                    logger.info("Running ");

                    // validateSelfTestFile throws for a non-OK result and otherwise returns the
                    // shutdown request's outcome. A refused shutdown becomes an
                    // InterruptedException, while an accepted one leaves this loop polling.
                    if (selfTestFile.exists()) {
                        logger.info("File exists ");
                        Thread.sleep(2000);
                        if (!validateSelfTestFile(selfTestFile)) {
                            throw new InterruptedException("Vetos in Shutdown");

                        }
                    }
                }
            } finally {
                // Interrupting the observer ends its waitFor, so the thread does not outlive this
                // method.
                processObserver.interrupt();
            }
        } catch (IOException e1) {
            // IO failures from copying files or starting the child surface as SelfUpdateException.
            throw new SelfUpdateException(e1);
        } finally {

            try {
                // The child is destroyed on every exit path, including a successful one. Failures
                // to destroy it are only logged.
                if (process != null) {
                    process.destroy();
                }
            } catch (Throwable e) {
                getLogger().log(e);
            }

        }

    }

    @Override
    protected void internalWriteRevision() throws ExtIOException {

        // A jar in the working directory means the package installed a self update there. The log
        // then goes beside the RevFile, and only the RevFile gets the new revision.
        if (new File(getWorkingDirectory(), this.getJarName()).exists()) {
            // readRevision here is the overridden one and may come from the RevFile; from 100 to
            // 102 the name is self_100_to_102.log.
            File logFile = new File(getRevFile().getParentFile(), "self_" + readRevision().getId() + "_to_" + getDestRevision().getId() + ".log");
            try {
                logger.info("Write LogFile: " + logFile);
                logger.info("EMPTY");
                if (logFile.exists()) {
                    logFile.delete();
                }
                logFile.getParentFile().mkdirs();
                IO.writeStringToFile(logFile, "EMPTY");

            } catch (IOException e) {
                throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
            }
            this.getRevFile().write(getDestRevision().getId());

        } else {
            // Without a self update the log goes to the application's logs/updatehistory folder,
            // and the inherited method writes the revision.
            File logFile = Application.getResource("logs/updatehistory/self_" + readRevision().getId() + "_to_" + getDestRevision().getId() + ".log");
            logger.info("Write LogFile: " + logFile);
            logger.info("EMPTY");
            try {
                if (logFile.exists()) {
                    logFile.delete();
                }
                logFile.getParentFile().mkdirs();
                IO.writeStringToFile(logFile, "EMPTY");

            } catch (IOException e) {
                throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
            }

            super.internalWriteRevision();

        }
    }

    public void onSelfUpdateSuccessful() throws ExtIOException, InterruptedException {

        cleanupTmp();
    }

    @Override
    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    @Override
    public String readInputStreamToString(InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        final StringBuilder ret = new StringBuilder();
        // The stream is always decoded as UTF-8, whatever the platform default.
        final BufferedReader f = new BufferedReader(new InputStreamReader(fis, "UTF8"));

        // Lines are joined with the platform separator, with none after the last line.
        final String sep = System.getProperty("line.separator");
        String line;
        while ((line = f.readLine()) != null) {
            // The separator and BOM choice depends on whether anything has been appended yet, so
            // leading empty lines are dropped. Lines "", "a" give "a", and a BOM is stripped from
            // the first non-empty line.
            if (ret.length() > 0) {
                ret.append(sep);

            } else {
                if (line.startsWith("\uFEFF")) {
                    // Skip BOM
                    line = line.substring(1);
                }
            }
            this.getLogger().info(line);
            ret.append(line);
        }
        return ret.toString();

    }

    @Override
    public void runPackageInstallation(File file) throws InterruptedException, InstallException {

        // Delegates unchanged; only the two-argument overload creates the install log and handles
        // revisions.
        super.runPackageInstallation(file);
    }

    protected String getJarName() {
        try {

            // Returns the cached name. When the lookup throws IllegalStateException, "FenreTo.jar"
            // is cached and returned.
            if (jarname != null) {
                return jarname;
            }

            // Cached after the first lookup. If the lookup throws IllegalStateException,
            // FenreTo.jar is used and cached.
            return jarname = Application.getJarName(null);
        } catch (IllegalStateException e) {

            jarname = "FenreTo.jar";
            return "FenreTo.jar";
        }
    }

    public boolean validateSelfTestFile(File file) throws SelfUpdateException, IOException {

        // The content is already trimmed and is trimmed again before the comparison.
        String selfTestResult = IO.readFileToTrimmedString(file);
        logger.info("Validate:  " + selfTestResult);

        getLogger().info("SelfTest Results: \r\n" + selfTestResult);
        if (OK.equals(selfTestResult.trim())) {
            logger.info("OK");
            // On OK the result file is only marked for deletion when this JVM exits.
            file.deleteOnExit();
            logger.info("Self Update successful");

            // In headless mode with a console, the text printed depends on whether "-norestart"
            // appears among the filtered restart parameters, compared case-insensitively.
            if (Application.isHeadless()) {
                if (AbstractConsole.newInstance() != null) {
                    synchronized (AbstractConsole.LOCK) {
                        ConsoleDialog cd = new ConsoleDialog("Restart Required");
                        cd.start();
                        boolean norestart = false;
                        for (String s : RestartController.getInstance().getFilteredRestartParameters()) {
                            if (s.equalsIgnoreCase("-norestart")) {
                                norestart = true;
                                break;
                            }
                        }
                        if (!norestart) {
                            cd.println("FenreTo Updated and restarted itself.");
                            cd.println("The process restarted itself and runs now in the background: " + ManagementFactory.getRuntimeMXBean().getName());
                            cd.println("If you do not want JD to restart itself, use the -norestart switch.");
                            cd.end();
                        } else {
                            cd.println("FenreTo Updated Itself and will exit now.");
                            cd.println("Please restart FenreTo after a few seconds.");
                            cd.println("Make sure that there is no running FenreTo process before restarting.");
                            cd.end();
                        }
                        // Output buffering is turned on after the dialog ends.
                        Application.STD_OUT.setBufferEnabled(true);
                        Application.ERR_OUT.setBufferEnabled(true);
                    }
                }
            }

            // finishSelfUpdate treats a false result, a refused shutdown, as a veto and aborts.
            return ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());

        } else {
            logger.info("Exception");
            // Any other content, including an empty file, fails with the content in the message.
            throw new SelfUpdateException("Unexpected Selftest Result: " + selfTestResult);

        }

    }

    public void writeRevisionFile() {
        // Intentionally does nothing, so the update system's revision file is never written
        // through this method.
        return; // never update updatesystem here
    }

    public void writeSuperRevision(int revision) throws ExtIOException {

        try {
            // The revision is written as its decimal text, so 102 becomes the UTF-8 bytes "102".
            IO.secureWrite(getRevisionFile(), ("" + revision).getBytes("UTF-8"));
        } catch (Exception e) {
            throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);

        }
    }

    public void runPackageInstallation(final File file, boolean awfFormat) throws InterruptedException, InstallException {

        // A fresh log per installation, so installFile and installJarDif record only this
        // package's paths.
        this.installLog = new ArrayList<String>();

        // The jar name comes from the update manager, not from this client's getJarName.
        File jd = new File(this.getWorkingDirectory(), updateManager.getJarName());

        File jdTmp = new File(jd.getAbsolutePath() + ".backup");
        /* installation in temp dir, download and install here */

        try {
            // The current jar is copied to "<jar>.backup" before installing, replacing any old
            // backup.
            if (jd.exists()) {
                if (jdTmp.exists()) {
                    jdTmp.delete();
                }
                IO.copyFile(jd, jdTmp);
            }
            // The old revision is read before installing because it names the log file written
            // afterwards.
            int preRevision = readRevision().getId();
            RevFile revFile = getRevFile();

            super.runPackageInstallation(file, awfFormat);
            // If no jar was installed in the working directory, this is not a self update. The
            // main revision file gets the destination id directly, and the RevFile is removed.
            if (!jd.exists()) {
                // no self update
                IO.secureWrite(getRevisionFile(), ("" + getDestRevision().getId()).getBytes("UTF-8"));
                revFile.delete();

            } else {
                // selfupdate: installed into the temp path, the selftest has to follow
                revFile.write(getDestRevision().getId());
            }
            writeInstallLog(file, preRevision);

        } catch (IOException e) {

            logger.log(e);
            // On IO failure an existing backup replaces the jar: the jar is deleted, then the
            // backup is renamed back, and both results are logged.
            if (jdTmp.exists()) {

                logger.info("Delete: " + jd.getAbsolutePath() + "=" + jd.delete());
            }
            logger.info("Rename: " + jdTmp.getAbsolutePath() + "->" + jd.getAbsolutePath() + "=" + jdTmp.renameTo(jd));

            throw new InstallException(ExtIOException.getInstance(e, IOExceptionType.LOCAL));

        } finally {

            // Runs on every path, so the backup never outlives the call. After a restore the
            // rename has already moved it.
            jdTmp.delete();
        }
    }

    protected void writeInstallLog(final File file, int preRevision) throws ExtIOException {

        // Writes nothing unless runPackageInstallation(File, boolean) created the install log.
        if (this.getInstallLog() != null) {

            // write a log files of all downloaded stuff.
            FileOutputStream fos = null;
            Writer output = null;

            try {
                // From revision 100 to 102 the file is self_100_to_102.log next to the RevFile,
                // replacing any older one.
                final File logFile = new File(this.getRevFile().getParentFile(), "self_" + preRevision + "_to_" + getDestRevision().getId() + ".log");
                logFile.getParentFile().mkdirs();
                logFile.delete();
                logger.info("Write LogFile: " + logFile);
                // UTF-8 text with CRLF lines: a date line, the package name, then each logged path
                // indented by three spaces.
                output = new BufferedWriter(new OutputStreamWriter(fos = new FileOutputStream(logFile), "UTF-8"));
                output.write(new Date().toString());
                output.write("\r\n");
                output.write("Package: " + file.getName() + "\r\n");

                // Entries are written sorted, one per line.
                for (String s : sortedList(getInstallLog())) {
                    logger.info(s);
                    output.write("   " + s + "\r\n");
                }

            } catch (IOException e) {
                throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
            } finally {
                // Each close step has its own catch, so one failure does not skip the rest. This
                // also covers streams that were never opened when the file could not be created.
                try {
                    output.flush();
                } catch (final Throwable e) {
                }
                try {
                    output.close();
                } catch (final Throwable e) {
                }
                try {
                    fos.close();
                } catch (final Throwable e) {
                }
            }
        }
    }

    private List<String> sortedList(Collection<String> entries) {
        // Sorts a copy, so the order of installLog itself is unchanged.
        ArrayList<String> ret = new ArrayList<String>(entries);
        Collections.sort(ret);
        return ret;
    }

    /**
     * Gives callers the inherited revision without the RevFile check of readRevision;
     * hasPendingUpdate compares against it.
     */
    public Revision superReadRevision() {
        return super.readRevision();
    }

    /**
     * Returns the revision stored in the rev file if it is newer than the one of the update system.
     */
    public Revision readRevision() {

        final Revision rev = superReadRevision();

        // With an inherited revision of 100 and a RevFile of 102 the result is Revision 102; with
        // a RevFile of 99 it stays 100.
        int revFile = getRevFile().read();
        if (revFile > rev.getId()) {
            return new Revision(revFile);

        }
        return rev;
    }

    // the rev file lives in the working directory of the self update
    public RevFile getRevFile() {
        // A new RevFile is built on each call, always for the current working directory and with
        // this client's logger.
        RevFile revfile = new RevFile(this.getWorkingDirectory());
        revfile.setLogger(getLogger());
        return revfile;
    }

    public void cleanupTmp() throws ExtIOException, InterruptedException {

        // Up to five attempts with 4000 ms sleeps between them. After the fifth failure the last
        // exception is thrown as a local ExtIOException.
        int max = 5;
        while (true) {
            File logs = new File(this.getWorkingDirectory(), "logs");
            try {
                // Logs from the working directory are copied into the application's logs before
                // the folder is deleted, so they survive the cleanup.
                IO.copyFolderRecursive(logs, Application.getResource("logs"), true);
                Files.deleteRecursiv(this.getWorkingDirectory());
                return;

            } catch (Exception e) {

                if (--max <= 0) {
                    throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);

                }
            }
            Thread.sleep(4000);
        }

    }

    public boolean hasPendingUpdate() {

        // A pending update needs both the jar in the working directory and a RevFile revision
        // above the inherited one.
        if (new File(getWorkingDirectory(), getJarName()).exists() && getRevFile().read() > superReadRevision().getId()) {
            return true;
        }
        return false;

    }

    public List<String> getPendingLogList() {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            // /logs/updatehistory/self_28633_to_28634.log
            File[] files = getRevFile().getParentFile().listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return name.endsWith(".log");
                }
            });

            if (files != null) {
                for (File f : files) {
                    ret.add(f.getName());
                }
            }
        } catch (Exception e) {

        }
        return ret;
    }

}
