/*
 * Extends the base update client with extension bookkeeping, pending-package tracking and traffic
 * tracking. Pending packages are `.awf` files with a `.info` JSON sidecar in the temp `update`
 * folder. `getAWFFilesToInstall` reads them into an ordered chain, which `readRevision` and the
 * package request (`createPkgRequest`) use to report the state that will exist after they are
 * installed. Install steps record touched paths in an `InstallLog` that `reset` replaces before
 * each package. `download` and `runUpdateCheck` flush the tracker when they finish, however they
 * end.
 */
package org.fenreto.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.tracker.TrackConfig;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataType;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.fenreto.updatev2.InstallLog;

public class JDUpdateClient extends UpdateClient {
    /**
     * Extension manager whose installed set is rebuilt from the jar files on disk and from the
     * extension lists of installed packages.
     */
    public static final class JDExtensionManager extends ExtensionManager {
        public JDExtensionManager(UpdateClient updateClient) {
            super(updateClient);
        }

        /**
         * After the base init, each of the five known extensions is marked installed or
         * uninstalled by whether its jar exists, so a jar deleted by hand shows as uninstalled on
         * the next init.
         */
        @Override
        public void init() throws IOException {
            super.init();
            if (Application.getResource("extensions/JDChat.jar").exists()) {
                markInstalled("chat");
            } else {
                markUninstalled("chat");
            }
            if (Application.getResource("extensions/translator.jar").exists()) {
                markInstalled("translator");
            } else {
                markUninstalled("translator");
            }
            if (Application.getResource("extensions/FolderWatch.jar").exists()) {
                markInstalled("folderwatch");
            } else {
                markUninstalled("folderwatch");
            }
            if (Application.getResource("extensions/EventScripter.jar").exists()) {
                markInstalled("eventscripter");
            } else {
                markUninstalled("eventscripter");
            }
            if (Application.getResource("extensions/Scheduler.jar").exists()) {
                markInstalled("scheduler");
            } else {
                markUninstalled("scheduler");
            }
            logger.info("Installed Extensions: " + this._getInstalled());
        }

        /**
         * Overridden with an empty body, so the base implementation of this step never runs for
         * this manager.
         */
        @Override
        public void setRequestsDone() {
        }

        /**
         * Applies a package's install list; a null list is ignored, so a package that names no
         * extensions leaves the state unchanged.
         */
        public synchronized void setInstalled(ArrayList<String> installExtensions) {
            if (installExtensions != null) {
                for (String extension : installExtensions) {
                    this.markInstalled(extension);
                }
            }
        }

        public synchronized void setUninstalled(ArrayList<String> uninstallExtensions) {
            if (uninstallExtensions != null) {
                for (String extension : uninstallExtensions) {
                    this.markUninstalled(extension);
                }
            }
        }

        /**
         * Each id goes through requestFreshInstall; a null varargs array is ignored.
         */
        public synchronized void requestFullExtensionUpdate(String... ids) {
            if (ids != null) {
                for (String id : ids) {
                    this.requestFreshInstall(id);
                }
            }
        }
    }

    /**
     * Set by setLaunchState; no other code in this class reads it.
     */
    private LaunchState launchState = LaunchState.START;
    private boolean updaterCheckEnabled = false;
    /**
     * Replaced by reset in the constructor and before each package install, so it only holds paths
     * touched by the latest package.
     */
    private InstallLog installLog;
    private final Tracker tracker;
    public InstallLog getInstallLog() {
        return installLog;
    }

    public void setUpdaterCheckEnabled(boolean updaterCheckEnabled) {
        this.updaterCheckEnabled = updaterCheckEnabled;
    }

    /**
     * reset runs before the tracker is built so installLog is never null once construction ends;
     * the tracker's config is stored in the repository storage under the TrackConfig class name.
     */
    public JDUpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(setup, builder);
        reset();
        tracker=new Tracker(this,JsonConfig.create(getPathBuilder().getRepoStorageResource(this,TrackConfig.class.getName()),TrackConfig.class));
    }/* (non-Javadoc)
     * @see org.jalvirix.updatesys.client.UpdateClient#writeTrafficLog(org.jalvirix.updatesys.transport.exchange.TrafficLog, org.jalvirix.updatesys.transport.exchange.TrafficLog.STATUS, java.lang.Long)
     */
    @Override
    protected Long writeTrafficLog(TrafficLog entry, TrafficLog.STATUS status, Long replaceID) {
        // Entries are queued only when the tracker is enabled; otherwise null is returned and
        // nothing is recorded.
        if(entry!=null&&status!=null&&tracker.isEnabled()){
            TrackDataItem item=new TrackDataItem(entry.status(status.name()).clientRepo("JDownloader/201707061810"),TrackDataType.TRAFFIC_LOG);
            // Reusing the id returned by an earlier call lets a later status of the same transfer
            // take the place of the earlier item instead of adding a second one.
            if(replaceID!=null){
                item.setId(replaceID);
            }
            tracker.putNextTrackDataItem(item);
            return item.getId();
        }
        return null;
    }

    public Tracker getTracker() {
        return tracker;
    }/* (non-Javadoc)
     * @see org.jalvirix.updatesys.client.UpdateClient#createExtensionManager()
     */
    @Override
    protected ExtensionManager createExtensionManager() {
        return new JDExtensionManager(this);
    }

    @Override
    public JDExtensionManager getExtensionManager() {
        return (JDExtensionManager) super.getExtensionManager();
    }
    
    @Override
    public DeduplicationMode getDeduplicationMode() {
        return DeduplicationMode.NONE;
    }

    @Override
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        Info info = null;
        try {
            File infoFile = new File(file.getAbsolutePath() + ".info");
            if (!infoFile.exists()) { throw new InstallException("InfoFile is missing: " + infoFile); }
            info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
            });
        } catch (Exception e) {
            throw new InstallException(e);
        }
        // Resetting here starts a fresh log for this package, so earlier installs do not mix into
        // it.
        reset();
        super.runPackageInstallation(file, awfFormat);

        // Extension state is updated only after the base install returns normally; if it throws,
        // the recorded extensions stay as they were.
        getExtensionManager().setInstalled(info.getInstallExtensions());
        getExtensionManager().setUninstalled(info.getUninstallExtensions());
    }

    public void cleanUp() {
    }

    public void reset() {
        installLog = new InstallLog();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.jalvirix.updatesys.client.UpdateClient#isJarUpdateEntryLoggingEnabled
     * ()
     */
    @Override
    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    @Override
    protected void internalWriteRevision() throws ExtIOException {
        // Instead of writing a revision file, this creates an empty marker `.awf` in the temp
        // update folder, with the destination revision, the current revision and a timestamp in
        // its name. readRevision here is the override, so it already counts pending packages.
        // Since no `.info` sidecar is written, getAWFFilesToInstall skips this marker.
        File dummyFile = Application.getTempResource("update/id=" + getSetup().getApplicationIdentifier() + "_jm=false" + "_dr=" + this.getDestRevision().getId() + "_sr=" + readRevision().getId() + "_ct=" + System.currentTimeMillis() + ".awf");
        dummyFile.getParentFile().mkdirs();
        if (!dummyFile.exists()) {
            try {
                // createNewFile returning false, meaning the file appeared in the meantime, is
                // turned into a LOCAL ExtIOException.
                if (!dummyFile.createNewFile()) { throw new ExtIOException("Could not create File", ExtIOException.IOExceptionType.LOCAL, dummyFile.getAbsolutePath()); }
            } catch (IOException e) {
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.jalvirix.updatesys.client.UpdateClient#download(int, org.jalvirix.updatesys.transport.exchange.DownloadMirror)
     */
    @Override
    protected File download(int maxTimeInMS, DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        try {
            // The finally block sends queued tracker data, such as traffic-log items, even when
            // the download fails or is interrupted.
            return super.download(maxTimeInMS, mirrorToUseFirst);
        } finally {
            tracker.runTrack();
        }
    }/* (non-Javadoc)
     * @see org.jalvirix.updatesys.client.UpdateClient#runUpdateCheck()
     */
    @Override
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        try {
         super.runUpdateCheck();
        } finally {
            tracker.runTrack();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jalvirix.updatesys.client.UpdateClient#createPkgRequest()
     */
    @Override
    protected Pkg createPkgRequest() {
        // The initializer builds two maps from pending packages. Each maps an extension id to the
        // highest destination revision of any pending package that lists it for install or for
        // uninstall. The list methods compare the two revisions, so the later action wins.
        return new Pkg(this) {
            private HashMap<String, Integer> installExtensionsInAWF;
            private HashMap<String, Integer> uninstallExtensionsInAWF;
            {
                List<AWFUpdatePackage> readyToInstall = getAWFFilesToInstall();
                installExtensionsInAWF = new HashMap<String, Integer>();
                uninstallExtensionsInAWF = new HashMap<String, Integer>();
                if (readyToInstall != null) {
                    for (AWFUpdatePackage pkg : readyToInstall) {
                        // Any exception, for example a null extension list, is printed and skips
                        // only this half of this package; the uninstall half is still read.
                        try {
                            for (String id : pkg.getInfo().getInstallExtensions()) {
                                Integer old = installExtensionsInAWF.get(id);
                                if (old == null || old < pkg.getInfo().getDestRevision()) {
                                    installExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            for (String id : pkg.getInfo().getUninstallExtensions()) {
                                Integer old = uninstallExtensionsInAWF.get(id);
                                if (old == null || old < pkg.getInfo().getDestRevision()) {
                                    uninstallExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public List<String> getEidList() {
                ArrayList<String> ret = new ArrayList<String>();
                for (String s : getExtensionManager().getInstalled()) {
                    if (getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);

                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }

                    ret.add(s);
                }
                for (String s : getExtensionManager().getRequestedInstalls()) {
                    if (getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);

                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }
                    ret.add(s);
                }
                return ret;
            }

            @Override
            public List<String> getEipList() {
                ArrayList<String> ret = new ArrayList<String>();
                for (String s : eip) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (installRev == null || (uninstallRev != null && uninstallRev > installRev)) {
                        ret.add(s);
                    }
                }
                return ret;
            }

            @Override
            public List<String> getEirList() {
                ArrayList<String> ret = new ArrayList<String>();
                for (String s : eir) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev == null || (installRev != null && installRev > uninstallRev)) {
                        ret.add(s);
                    }
                }
                ret.removeAll(getEipList());
                return ret;
            }

            @Override
            public int getDstUrlParameter() {
                return super.getDstUrlParameter();
            }
        };
    }

    public List<AWFUpdatePackage> getAWFFilesToInstall() {
        // Only regular `.awf` files that have a `.info` sidecar are considered.
        File[] awfs = Application.getTempResource("update").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".awf") && new File(dir, name).isFile() && new File(dir, name + ".info").exists();
            }
        });

        ArrayList<AWFUpdatePackage> list = new ArrayList<AWFUpdatePackage>();
        if (awfs != null) {
            for (File awf : awfs) {
                File infoFile = new File(awf.getAbsolutePath() + ".info");
                try {
                    Info info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
                    });
                    // Validating File Name
                    if (info.getSourceRevision() < -1 || info.getDestRevision() < -1 || info.getTimestamp() < 0 || !info.getFile().equals(awf.getName())) { throw new Exception("Invalid Naming: " + awf.getName()); }
                    list.add(new AWFUpdatePackage(awf, info));
                } catch (Exception e) {
                    infoFile.delete();
                    awf.delete();
                    e.printStackTrace();
                }
            }
        }
        // Sorting by sidecar timestamp, oldest first, gives the order the chain below is built in.
        Collections.sort(list, new Comparator<AWFUpdatePackage>() {
            @Override
            public int compare(AWFUpdatePackage o1, AWFUpdatePackage o2) {
                return Long.compare(o1.getInfo().getTimestamp(), o2.getInfo().getTimestamp());
            }
        });
        ArrayList<AWFUpdatePackage> ret = new ArrayList<AWFUpdatePackage>();
        // Builds a chain from the oldest package. The first is always taken because rev starts at
        // -1. Each later one is taken while its getsRev is at most the previous getdRev, and the
        // first gap ends the list. Example: 100→105, 105→110, 112→115 keeps the first two. A
        // negative getdRev lets the next package through unchecked.
        int rev = -1;
        for (AWFUpdatePackage pkg : list) {
            if (pkg.getsRev() <= rev || rev < 0) {
                rev = pkg.getdRev();
                ret.add(pkg);
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Gives the stored revision without the pending-package adjustment that the readRevision
     * override applies.
     */
    public Revision readSuperRevision() {
        return super.readRevision();
    }

    @Override
    public Revision readRevision() {
        Revision revision = readSuperRevision();
        List<AWFUpdatePackage> lst = getAWFFilesToInstall();
        if (lst != null && lst.size() != 0) {
            if (lst.get(0).getsRev() > revision.getId()) { return revision; }
            return new Revision(Math.max(lst.get(lst.size() - 1).getdRev(), revision.getId()));
        }
        return revision;
    }

    @Override
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException {
        // The path is logged before delegating, so it appears in the log even when the base
        // install then fails.
        if (installLog != null) {
            installLog.add(relPath);
        }
        return super.installFile(backuplist, input, relPath, signature);
    }

    @Override
    protected void removeFile(BackupFileWriter backuplist, InputStream input, String relPath) throws FailedActionException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.removeFile(backuplist, input, relPath);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.jalvirix.updatesys.client.UpdateClient#installJarDif(java.lang.String
     * , java.lang.String)
     */
    @Override
    protected void installJarDif(String relPath, String filename) {
        // Only records the path with a `JD: ` prefix; the base method is not called, so this step
        // installs nothing.
        if (installLog != null) {
            installLog.add("JD: " + relPath + "/" + filename);
        }
    }

    @Override
    protected void installFolder(BackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        super.installFolder(backuplist, relPath, signature, validateSignature);
    }

    @Override
    protected void installJar(BackupFileWriter backuplist, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException {
        // Logged before delegating, as for installFile, so failed jar installs are still recorded.
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.installJar(backuplist, input, relPath, signature, jarSignature);
    }

    public void setLaunchState(LaunchState launchState) {
        this.launchState = launchState;
    }

    @Override
    protected boolean isFileListSupportEnabled() {
        return super.isFileListSupportEnabled();
    }



    public boolean isUpdaterCheckEnabled() {
        return updaterCheckEnabled;
    }
/**
 * Writes the revision ID directly as super revision.
 */
    public void writeSuperRevision(int revision) throws ExtIOException {
        // Writes the number as UTF-8 decimal text through IO.secureWrite, bypassing readRevision's
        // pending-package logic; any failure becomes a LOCAL ExtIOException.
        try {
            IO.secureWrite(getRevisionFile(), ("" + revision).getBytes("UTF-8"));
        } catch (Exception e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }
}
