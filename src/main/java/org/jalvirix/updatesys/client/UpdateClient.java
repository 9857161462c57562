package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.events.UpdateClientEventSender;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Ids;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UID;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.encoding.URLEncode;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.NullOutputStream;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.ProcessOutput;
import org.jalvirix.utils.speedmeter.AverageSpeedMeter;
import org.tukaani.xz.XZInputStream;

/**
 * Holds per-run state that the steps hand to each other: update from the check, clientOptionsMap
 * and buffer from installation, lastUsedDownloadMirror and downloadProgress from the download.
 * uid, ping and downloadProgress are volatile, and the UID and ping methods synchronize, so these
 * can be read from other threads while a step runs.
 */
public class UpdateClient {

    /**
     * Step IDs passed to ModuleProgress.setStepID so the progress value can be attributed to a
     * phase; the three CREATE_PACKAGE values cover the request, the server-side queue and the
     * server-side build.
     */
    public static enum Module {
        CREATE_PACKAGE,
        CREATE_PACKAGE_BUILDING,
        CREATE_PACKAGE_WAITING,
        INSTALLING,
        PREPARE_INSTALL,
        DOWNLOAD,
        REVERT,
        CLEANUP,
        SPEEDTEST,
        EXTRACTION,
        UNINSTALL_EXECUTE,
        UNINSTALL,
        CLIENT_OPTIONS
    }

    public static final int PROTOCOL_VERSION = 4;
    public static final int CLIENT_VERSION   = 2018230201;
    /**
     * The public no-argument form does nothing; the journal cleanup after an installation is the
     * private cleanup(HashMap) called from runPackageInstallation.
     */
    public void cleanup() {

    }

    /**
     * Moves src to dest, using UpdateClient17 on Java 1.7 and newer and UpdateClient16 otherwise.
     *
     * @param src
     * @param dest
     * @throws org.jalvirix.utils.ExtIOException
     */
    public static void move(File src, File dest) throws ExtIOException {
        // An IOException from either helper is turned into an ExtIOException of type LOCAL, so
        // callers handle one exception type for local file errors.
        try {
            if (Application.getJavaVersion() >= 17000000) {
                UpdateClient17.move(src, dest);
            } else {
                UpdateClient16.move(src, dest);
            }
        } catch (final IOException e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    /**
     * Uses the same Java version switch as move, but translates nothing: failures surface as the
     * ExtIOException the helpers throw.
     */
    private void deleteFile(File file) throws ExtIOException {
        if (Application.getJavaVersion() >= 17000000) {
            UpdateClient17.delete(file);
        } else {
            UpdateClient16.delete(file);
        }
    }

    /**
     * Reads the whole remaining stream as UTF-8 text, joins lines with the platform line separator
     * and drops a byte order mark at the start of the first line. The final line break is not
     * kept, so "abc\n" and "abc" both give "abc", and "\r\n" endings become the platform
     * separator. The installer uses it for small signature and removal entries read from the
     * package stream.
     */
    public static String readEntry(final InputStream input) throws IOException {

        final BufferedReader f = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        final StringBuilder ret = new StringBuilder();
        final String sep = System.getProperty("line.separator");
        String line;
        while ((line = f.readLine()) != null) {
            // The separator goes before every line but the first, and the BOM check runs only
            // while ret is still empty; a leading empty line leaves ret empty, so it is dropped
            // and the next line is treated as the first.
            if (ret.length() > 0) {
                ret.append(sep);
            } else if (line.startsWith("\uFEFF")) {
                line = line.substring(1);

            }
            ret.append(line);
        }
        return ret.toString();

    }

    /**
     * Speed and ETA source read by getDownloadSpeedBps and getDownloadETA; this base form answers
     * -1 for unknown, and download replaces it with one backed by the live progress callback.
     */
    private static class DownloadProgress {

        protected long getDownloadSpeedBps() {
            return -1;
        }

        protected long getEta() {
            return -1;
        }

    }

    private RunType                          runType                              = RunType.SO;
    /**
     * RSA key decoded from the Base64 X.509 text in Setup, or null when Setup has none; every
     * signature check in this class verifies against it.
     */
    private final PublicKey                  publicKey;
    private final ExtensionManager           extensionManager;
    protected final ServerOptionsManager     serverOptionsManager;
    protected LogInterface                   logger;
    /**
     * Client identifier filled lazily by ensureUID before each update check.
     */
    private volatile String                  uid;
    /**
     * Created only when isFileListSupportEnabled returns true, so it may stay null; handed to
     * every journal entry's cleanup and retry, reverted after failed installations and closed at
     * the end of cleanup.
     */
    private FileList                         filelist;
    /**
     * Latest server answer for the package request; set by runUpdateCheck, createPackage or
     * setUpdate and read by every later step.
     */
    protected Pkg                            update;

    private final String[]                   updateServers;

    /**
     * Journal of InstallerAction entries written during installation; revert and cleanup do
     * nothing when it is missing or empty, and both delete it after walking it.
     */
    private final File                       backupFile;

    protected File                           workingDirectory;

    /**
     * 64 KiB copy buffer that exists only while installPackage or runPackageExtraction runs;
     * installJar reads into it, so it works only when called from inside installPackage.
     */
    private byte[]                           buffer;

    private final File                       revisionFile;

    private ModuleProgress                   moduleProgress;

    /**
     * True only while revert walks the journal, exposed through isReverting.
     */
    private boolean                          reverting                            = false;

    /**
     * Journal entries whose cleanup failed; cleanup appends to it, and retryFailedCleanups retries
     * them at the start of the next installPackage and rewrites the file with those that still
     * fail.
     */
    private final File                       failedCleanupsFile;

    private boolean                          jarMergingEnabled                    = true;

    /**
     * Defaults to INTER; setDeduplicationMode turns null into NONE, so the field is never null.
     */
    private DeduplicationMode                deduplicationMode                    = DeduplicationMode.INTER;

    /**
     * Last InstallException thrown by installPackage or set by subclasses, read and optionally
     * cleared through getLastInstallException.
     */
    private final AtomicReference<InstallException> lastInstallException                 = new AtomicReference<InstallException>(null);

    /**
     * Milliseconds subtracted from the system clock by getCorrectedTimeStamp, which stamps traffic
     * records; with an offset of 2000 a clock reading of 10000 gives 8000.
     */
    private final AtomicLong timeStampOffset  = new AtomicLong(0);
    public void setTimeStampOffset(long offset) {
        this.timeStampOffset.set(offset);
    }
    public long getTimeStampOffset() {
        return this.timeStampOffset.get();
    }
    public long getCorrectedTimeStamp() {
        final long timeStamp = System.currentTimeMillis();
        final long offset = this.getTimeStampOffset();
        return timeStamp - offset;
    }



    /**
     * Compares by reference: if the stored exception is exactly resetIfEquals it is cleared and
     * null returned, so a caller that already handled an exception passes it back to clear it;
     * otherwise the stored value is returned unchanged. Passing null while nothing is stored also
     * returns null.
     */
    public InstallException getLastInstallException(InstallException resetIfEquals) {
        if (lastInstallException.compareAndSet(resetIfEquals, null)) {
            return null;
        }
        return lastInstallException.get();
    }

    protected void setLastInstallException(InstallException installException) {
        lastInstallException.set(installException);
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

   public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        if (deduplicationMode == null) {
            this.deduplicationMode = DeduplicationMode.NONE;
        } else
            this.deduplicationMode = deduplicationMode;
    }

    /**
     * Replaced by download with an object bound to the current transfer's callback; volatile so
     * speed and ETA getters on other threads see the current one.
     */
    private volatile DownloadProgress        downloadProgress                     = new DownloadProgress();

    /**
     * Turns relative package paths into files and back; created before the file fields because
     * each of them is obtained from it.
     */
    private final PathBuilder                pathBuilder;

    private final File                       uidFile;
    private final File                       pingFile;
    private final UpdateClientEventSender    eventSender;
    protected final HttpClientInterface      httpClient;
    private final UrlFactoryInterface        urlBuilder;
    private final Setup                      setup;

    private final ImplBuilder                builder;
    /**
     * Client option entries collected by installPackage, keyed by entry path including the
     * .clientOptions suffix, and applied by runPackageInstallation after extensions and server
     * options.
     */
    private HashMap<String, ClientOptions>   clientOptionsMap;
    /**
     * -1 until forceDestRevision sets a value; only stored and returned in this class.
     */
    private int                              forcedDestRevision                   = -1;
    private DownloadMirror                   lastUsedDownloadMirror;

    /**
     * Server used for requests; null means the first configured server, which getUpdateServer then
     * caches.
     */
    private String                           currentUpdateServer;

    private InstallationResult               installPackageResult;

    private List<ReplaceEntry>               replacer;

    /**
     * Port and token of the last local service that answered an elevation request; -1 means
     * nothing is cached, so executeViaConnectService goes straight to the registry lookup.
     */
    private int                              connectServicePort = -1;
    private String                           connectServiceAccessToken;

    /**
     * Each factory and path getter is handed this while construction is still running, so getters
     * for fields assigned later in the constructor return null at that point; the logger and path
     * builder are set first and the file fields are derived from the path builder. The server
     * options manager is initialised last, after the working directory exists and the file list is
     * created.
     */
    public UpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {

        logger = builder.createLogger(this);
        this.setup = setup;
        this.pathBuilder = this.initPathBuilder(builder);
        this.eventSender = new UpdateClientEventSender();
        this.builder = builder;
        this.httpClient = this.initHTTPClient(builder);
        this.urlBuilder = this.initURLBuilder(builder);

        this.moduleProgress = new ModuleProgress();
        this.backupFile = this.pathBuilder.getBackupFile(this);
        this.backupFile.getParentFile().mkdirs();
        this.failedCleanupsFile = this.pathBuilder.getFailedCleanupsFile(this);
        this.uidFile = this.pathBuilder.getUIDFile(this);
        this.pingFile = this.pathBuilder.getPingFile(this);

        // A null key in Setup leaves publicKey null; otherwise the Base64 text must decode to an
        // X.509 RSA key or construction fails with InvalidKeySpecException.
        this.publicKey = setup.getPublicSignatureKey() != null ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(setup.getPublicSignatureKey()))) : null;
        this.revisionFile = this.pathBuilder.getRevisionFile(this);

        this.updateServers = setup.getUpdateServers();

        // An empty setting uses the parent of the application temp folder; a relative one is
        // resolved against the application resource folder, an absolute one is used as is.
        final String path = setup.getWorkingDirectory();
        if (StringUtils.isEmpty(path)) {
            this.workingDirectory = Application.getTemp().getParentFile();
        } else {

            this.workingDirectory = new File(path);
            if (!this.workingDirectory.isAbsolute()) {
                this.workingDirectory = Application.getResource(path);
            }
        }

        this.serverOptionsManager = this.createServerOptionsManager();
        this.extensionManager = this.createExtensionManager();
        this.extensionManager.init();
        this.getWorkingDirectory().mkdirs();
        // The file list is created here and again at the start of every installPackage, because
        // cleanup closes it.
        if (this.isFileListSupportEnabled()) {
            this.filelist = new FileList(this, this.pathBuilder.getFilelist(this), this.getLogger());
        }
        serverOptionsManager.init();


        // Sorted by descending key length and made read-only: with keys ".%a" and ".%ab" the
        // longer one comes first, so overlapping placeholders are met from the most specific.
        ArrayList<ReplaceEntry> rep = initClientReplacer();
        // longest keys first
        Collections.sort(rep, new Comparator<ReplaceEntry>() {

            // Plain integer comparison; the entry comparator below swaps its arguments to get
            // longest-first order.
            public int compare(int x, int y) {
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }

            @Override
            public int compare(ReplaceEntry o1, ReplaceEntry o2) {
                return compare(o2.getKey().length(), o1.getKey().length());
            }

        });
        this.replacer = Collections.unmodifiableList(rep);


    }

    /**
     * Maps the placeholder .%repoconfig to cfg/repos/<application identifier>/ under a root
     * folder. An absolute working directory is that root, while a relative or empty one uses the
     * application resource folder itself; with working directory /opt/x and identifier main the
     * value is /opt/x/cfg/repos/main. Subclasses may add entries; the constructor sorts whatever
     * is returned.
     */
    protected ArrayList<ReplaceEntry> initClientReplacer() {

        final ArrayList<ReplaceEntry> ret = new ArrayList<ReplaceEntry>();
        File root;
        if (StringUtils.isNotEmpty(this.getSetup().getWorkingDirectory())) {

            root = new File(this.getSetup().getWorkingDirectory());
            if (!root.isAbsolute()) {
                root = Application.getResource("");
            }
        } else {

            root = Application.getResource("");
        }
        root = new File(root, "cfg/repos/" + this.getSetup().getApplicationIdentifier() + "/");
        ret.add(new ReplaceEntry(".%repoconfig", root.getAbsolutePath()));
        return ret;
    }

    /**
     * Overridable factories for the URL builder, HTTP client and path builder; each receives this
     * before construction has finished.
     */
    protected UrlFactoryInterface initURLBuilder(ImplBuilder builder) {
        return builder.createUrlBuilder(this);
    }

    protected HttpClientInterface initHTTPClient(ImplBuilder builder) {
        return builder.createHTTPClient(this);
    }

    protected PathBuilder initPathBuilder(ImplBuilder builder) {
        return builder.createPathbuilder(this);
    }

    /**
     * Only replaces the field; the folder is created later by the mkdirs calls in installPackage
     * and runPackageExtraction.
     */
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;

    }



    /**
     * Kinds of work a ClientOptionAction announces while it runs: an elevated start through the
     * local service, or a direct process start.
     */
    public static enum ClientOptionActionType {
        CONNECT_SERVICE_ELEVATION,
        EXECUTE
    }
    /**
     * Registered with ModuleProgress.addData for the duration of one client option action and
     * removed in a finally block, so the progress data names the file being processed only while
     * that action runs.
     */
    public static class ClientOptionAction {

        public final ClientOptions clientOption;
        public final File file;
        public final ClientOptionActionType type;

        public ClientOptionAction(ClientOptions co, File file, ClientOptionActionType type) {
            this.clientOption = co;
            this.file = file;
            this.type = type;
        }
    }

    /**
     * Applies each collected option to its file, in the HashMap's undefined order: executable bit,
     * elevated start, command run, then optional deletion. Files that do not exist are skipped,
     * but the pre and post hooks still run. A failed executable change, a process that cannot be
     * started or an elevation failure throws InstallException, which runPackageInstallation
     * answers with a revert; the process exit code is only logged.
     */
    private void applyClientOptions(HashMap<String, ClientOptions> clientOptionsMap) throws InstallException {
        this.getModuleProgress().setStepID(Module.CLIENT_OPTIONS);
        for (final Map.Entry<String, ClientOptions> es : clientOptionsMap.entrySet()) {
            final String clientOptionPath = es.getKey();
            final ClientOptions co = es.getValue();

            // Strips the .clientOptions suffix, so "bin/tool.exe.clientOptions" names
            // "bin/tool.exe".
            final String path = es.getKey().substring(0, clientOptionPath.length() - ".clientOptions".length());

            this.onPreClientOption(path, co);
            try {
                final File file = this.getPathBuilder().fromRelPath(this, path);

                this.getLogger().info("Apply CLientOption: " + clientOptionPath);
                this.getLogger().info(JSonStorage.toString(co));

                if (file.exists()) {
                    if (co.getExecutable() == ServerOptions.BooleanTristate.TRUE) {
                        this.getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);

                        // The result of setExecutable is not used; canExecute is checked
                        // afterwards, so a change that silently did not happen still throws.
                        file.setExecutable(true);
                        if (!file.canExecute()) {
                            throw new InstallException("Could not set " + file + " executable to" + co.getExecutable());

                        }
                    } else if (co.getExecutable() == ServerOptions.BooleanTristate.FALSE) {
                        this.getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);
                        file.setExecutable(false);
                        if (file.canExecute()) {
                            throw new InstallException("Could not set " + file + " executable to" + co.getExecutable());

                        }
                    }

                    if (co.getExecuteService() == ServerOptions.BooleanTristate.TRUE) {
                        executeViaConnectService(co, file);

                    }
                    // A command line, even an empty array, means a process is started.
                    if (co.getInstallCMDLine() != null) {
                        ClientOptionAction data = new ClientOptionAction(co, file, ClientOptionActionType.EXECUTE);

                        try {
                            getModuleProgress().addData(data);


                            final ArrayList<String> lst = new ArrayList<String>();
                            // An empty array runs the file itself; otherwise every "%s1" in an
                            // argument becomes the file's absolute path, so ["sh","%s1","-q"] for
                            // /opt/a/run.sh gives ["sh","/opt/a/run.sh","-q"].
                            if (co.getInstallCMDLine().length == 0) {

                                lst.add(file.getAbsolutePath());
                            } else {
                                for (final String s : co.getInstallCMDLine()) {
                                    lst.add(s.replace("%s1", file.getAbsolutePath()));
                                }
                            }
                            final ProcessBuilder pb = ProcessBuilderFactory.create(lst);
                            this.getLogger().info("Start Process: " + lst);
                            final StringBuilder sb = new StringBuilder();
                            final Process process = pb.start();
                            // Both output streams are drained on their own threads so the child
                            // cannot stall on a full pipe while waitFor blocks; each thread
                            // appends its whole text to sb under a lock, error output and normal
                            // output in whichever order they finish.
                            final Thread errorStreamReader = new Thread("ErrorStreamReader") {
                                @Override
                                public void run() {
                                    try {
                                        final String ret = UpdateClient.this.readInputStreamToString(process.getErrorStream());
                                        synchronized (sb) {
                                            sb.append(lst + " ErrorStream: \r\n");
                                            sb.append(ret);
                                        }
                                    } catch (final Exception e) {
                                        UpdateClient.this.getLogger().log(e);
                                    }

                                }
                            };
                            errorStreamReader.start();
                            final Thread inputStreamReader = new Thread("InputStreamReader") {
                                @Override
                                public void run() {
                                    try {

                                        final String ret = UpdateClient.this.readInputStreamToString(process.getInputStream());

                                        synchronized (sb) {
                                            sb.append(lst + " InputStream: \r\n");
                                            sb.append(ret);
                                        }
                                    } catch (final Exception e) {
                                        UpdateClient.this.getLogger().log(e);
                                    }

                                }
                            };
                            inputStreamReader.start();
                            this.getLogger().info("Wait For Process");
                            final int ret = process.waitFor();
                            // The output is logged once both readers are done, or after a few
                            // seconds if a child the command left running still holds the streams.
                            errorStreamReader.join(5000);
                            inputStreamReader.join(5000);
                            this.getLogger().info("Started: " + lst + " ReturnCode: " + ret);
                            this.getLogger().info(sb.toString());
                        } catch (Exception e) {
                            throw new InstallException(e);
                        } finally {
                            getModuleProgress().removeData(data);
                        }
                    }
                    // Deletion happens after any command or elevated start has finished, and the
                    // result of delete is not checked.
                    if (co.getDeleteAfterClientOptions() == ServerOptions.BooleanTristate.TRUE) {
                        file.delete();
                    }
                }
            } finally {
                // The post hook runs even when applying the option threw, so pre and post calls
                // always come in pairs.
                this.onPostClientOption(path, co);

            }
            this.getLogger().info("Done");
        }
    }

    /**
     * Asks a local elevation service to start the file. The port and token cached from the last
     * answer are tried first; then both values are read with reg query from a registry key, and on
     * a 64-bit JVM also from its WOW6432Node counterpart. The first attempt that reports success
     * returns. Otherwise the last failure, or ConnectServiceMissingException when no key yielded a
     * port and token, is thrown wrapped in InstallException, because the outer catch wraps every
     * Throwable.
     */
    protected void executeViaConnectService(ClientOptions co, final File file) throws ConnectServiceMissingException, InstallException {
        ClientOptionAction data = new ClientOptionAction(co, file, ClientOptionActionType.CONNECT_SERVICE_ELEVATION);

        try {
            getModuleProgress().addData(data);
        Throwable lastException = null;
        this.getLogger().info("Try to execute " + file + " elevated. Expected result: Connect-Service-Result:Success");
        // A failure with the cached values is kept as lastException and the registry lookup still
        // runs.
        if (connectServicePort > 0) {
            getLogger().info("Try cached data");
            try {
                executeViaConnectService(connectServicePort, connectServiceAccessToken, file);
                return;
            } catch (Throwable e) {
                lastException = e;
                getLogger().log(e);
            }
        }
        final List<String[]> options = new ArrayList<String[]>();
        options.add(new String[] { "HKLM\\Software\\AppWork\\Connect", "HKEY_LOCAL_MACHINE\\\\Software\\\\AppWork\\\\Connect\\s*Port\\s+REG_DWORD\\s+0x([a-f0-9A-F]+)" });
        if (Application.is64BitJvm()) {
            options.add(new String[] { "HKLM\\Software\\WOW6432Node\\AppWork\\Connect", "HKEY_LOCAL_MACHINE\\\\Software\\\\WOW6432Node\\\\AppWork\\\\Connect\\s*Port\\s+REG_DWORD\\s+0x([a-f0-9A-F]+)" });
        }
        for (final String[] paths : options) {
            this.getLogger().info("Registry lookup " + Arrays.toString(paths));
            // reg query prints the value line; the pattern captures its hex digits, so a Port
            // value of 0x1f90 gives 8080 after parseInt with radix 16. A missing key or value
            // gives no match and the next key is tried.
            String portString = ProcessBuilderFactory.runCommand("reg", "query", paths[0], "/v", "Port").getStdOutString();

            portString = new Regex(portString, paths[1]).getMatch(0);
            if (portString == null) {
                continue;
            }
            final int port = Integer.parseInt(portString, 16);
            this.getLogger().info("Service on Port " + port);
            final String accessTokenString = ProcessBuilderFactory.runCommand("reg", "query", paths[0], "/v", "AccessToken").getStdOutString();
            // The token is the run of Base64 characters at the end of the AccessToken output; no
            // match skips this key.
            final String accessToken = new Regex(accessTokenString, ".*AccessToken.*\\s+([A-Za-z0-9\\+\\=\\/]+)\\s*$").getMatch(0);
            if (accessToken == null) {
                continue;
            }
            try {
                executeViaConnectService(port, accessToken, file);
                return;
            } catch (Throwable e) {
                lastException = e;
                getLogger().log(e);
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        // Reached only when no key produced both a port and a token and no attempt threw.
        throw new ConnectServiceMissingException(data);
        } catch (Throwable e) {
            throw new InstallException(e);
        } finally {
            getModuleProgress().removeData(data);
        }
    }

    /**
     * Talks to the service over plain HTTP on the loopback address without a proxy: a /version
     * request with 10 second timeouts confirms it answers, then /elevate with the URL-encoded
     * token and file path returns the started program's output, which is logged line by line and
     * collected. Success is decided only by the success marker string in that text; without it an
     * Exception carrying the text is thrown.
     */
    private void executeViaConnectService(final int port, final String accessToken, final File file) throws Exception {
        this.getLogger().info("Started: " + file + " Via Connect Service: ");
        final StringBuilder ret = new StringBuilder();
        URLConnection connection = null;
        try {
            connection = (new URL("http://127.0.0.1:" + port + "/version")).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            String version = IO.readInputStreamToString(connection.getInputStream());
            this.getLogger().info("Connect Service version: " + version);

            final String encodedAccessToken = URLEncode.encodeRFC2396(accessToken);
            final URL url = new URL("http://127.0.0.1:" + port + "/elevate?accessToken=" + encodedAccessToken + "&path=" + URLEncode.encodeRFC2396(file.getAbsolutePath()));
            // The token is masked in the logged URL.
            LoggerFactory.getDefaultLogger().info(url.toString().replace(encodedAccessToken, "*******"));
            connection = url.openConnection(Proxy.NO_PROXY);

            // Allows up to six hours between received bytes while the elevated program runs.
            connection.setReadTimeout(6 * 60 * 60 * 1000);
            BufferedReader f = null;
            f = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));

            final String sep = System.getProperty("line.separator");
            String line;
            while ((line = f.readLine()) != null) {
                if (ret.length() > 0) {
                    ret.append(sep);
                } else if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                ret.append(line);
                this.getLogger().info(file.getName() + "-process> " + line);
            }
            // Port and token are cached once the service has answered in full, before the marker
            // check, so the next call tries them first even if this run reported failure.
            connectServicePort = port;
            connectServiceAccessToken = accessToken;
            if (!ret.toString().contains("Connect-Service-Result:Success")) {

                throw new Exception("Failed: " + ret.toString());
            }
        } catch (final ConnectException e) {

            // A refused connection passes straight through so the caller can try the next registry
            // location.
            throw e;
        } catch (SocketException e) {
            // A dropped socket after the success marker already arrived counts as success; without
            // the marker the partial output is logged and the exception rethrown.
            if (!ret.toString().contains("Connect-Service-Result:Success")) {
                this.getLogger().info(ret.toString());
                throw e;
            }
            this.getLogger().log(e);
            this.getLogger().info("Socket Exception, but got success MARKER. Probably restarted Service");
            return;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Hooks around each client option; an InstallException from either one aborts
     * applyClientOptions.
     */
    protected void onPostClientOption(String path, ClientOptions co) throws InstallException {
    }

    protected void onPreClientOption(String path, ClientOptions co) throws InstallException {
    }

    /**
     * Only cancels the HTTP client; work outside a transfer stops through thread interruption,
     * which checkInterruption turns into InterruptedException.
     */
    public void cancel() {
        this.httpClient.cancel();

    }

    private void checkInterruption() throws InterruptedException {
        // Thread.interrupted clears the flag, so one interruption produces exactly one
        // InterruptedException here.
        if (Thread.interrupted()) {
            this.getLogger().info("Thread was interrupted: " + Thread.currentThread());
            throw new InterruptedException("Updater has been interruped");
        }
    }

    /**
     * Only an ERROR answer with the LOCKED code throws; other errors are left to the caller.
     */
    private void checkLocked(Pkg update) throws ServerLockedException {
        if (update.getResponseStatus() == ResponseStatus.ERROR && update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) {
            throw new ServerLockedException(update);
        }
    }

    /**
     * Finalises a successful installation by calling cleanup on every journalled action, so
     * backups and temporary files from the install can be removed. A failing entry is copied to
     * the failed-cleanups file and the walk continues; after all entries a CleanupException
     * reports that some failed. Interruption or a journal read error ends the walk with
     * CleanupException.
     */
    private void cleanup(HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {
        if (!this.backupFile.exists() || this.backupFile.length() == 0) {
            return;
        }

        this.moduleProgress.setStepID(Module.CLEANUP);
        BackupFileReader f = null;
        boolean errors = false;
        BackupFileWriter failedCleanupsWriter = null;
        try {
            // Opened in append mode, so entries left from earlier runs stay until
            // retryFailedCleanups handles them.
            failedCleanupsWriter = new BackupFileWriter(this.failedCleanupsFile, true);
            f = new BackupFileReader(this.backupFile);
            InstallerAction entry;
            while ((entry = f.read()) != null) {
                entry.setLogger(this.logger);
                this.checkInterruption();
                try {

                entry.cleanup(this, this.filelist);
                } catch (CleanupException e) {
                    failedCleanupsWriter.write(entry);
                    this.logger.log(e);
                    this.logger.info("Could not clean up " + entry);
                    errors = true;
                }
                this.moduleProgress.setStepValue(f.getProgress());
            }
            try {
                f.close();
            } catch (final Throwable e) {
            }
            // The journal is deleted only after every entry was read, including when some cleanups
            // failed, because those entries now live in the failed-cleanups file.
            this.backupFile.delete();
        } catch (final InterruptedException e) {
            throw new CleanupException(e);
        } catch (final IOException e) {
            throw new CleanupException(e);
        } finally {
            try {
                failedCleanupsWriter.close();
            } catch (Throwable e) {
            }
            try {
                f.close();
            } catch (final Throwable e) {
            }
            // The file list is closed here; installPackage creates a fresh one for the next run.
            if (this.filelist != null) {
                try {
                    this.filelist.close();
                } catch (final Exception e) {
                }
            }
        }
        // Raised only after the whole journal was walked, so one bad entry does not stop the
        // cleanup of the others.
        if (errors) {
            throw new CleanupException("Cleanup errors occured.check Log");
        }

    }

    /**
     * Thin wrappers over the path builder, used for entry paths from the package and for backup
     * paths stored in journal entries.
     */
    public File convertRelPath(final String string) {

        return this.getPathBuilder().fromRelPath(this, string);
    }

    public String convertToRelPath(final File f) {

        return this.getPathBuilder().toRelPath(this, f);
    }

    protected ExtensionManager createExtensionManager() {
        return new ExtensionManager(this);
    }

    /**
     * Derives 32 bytes as the SHA-256 of the public key text in UTF-8; callers use bytes 0 to 15
     * as the AES IV and bytes 16 to 31 as the AES-128 key. It needs a public key in Setup; with
     * none the call fails.
     */
    private byte[] createKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(this.setup.getPublicSignatureKey().getBytes("UTF-8"));
    }

    /**
     * Checks free space for the per-folder needs the server sent, grouped by storage root. With
     * entries "" needing 100 MB and ".swp" needing 30 MB on the same root, one check for 130 MB is
     * run, plus the fixed margin in checkFreeDiskSpace. A null map skips the check.
     */
    public void runDiskspaceCheck(Map<String, DiskSpaceChanges> map) throws InstallException {
        if (map == null) {
            return;
        }
        // consolidate paths ( do not check multiple folders on same location (if .swp is on same partition than main folder))
        final HashMap<File, DiskSpaceChanges> commonRootMap = new HashMap<File, DiskSpaceChanges>();

        for (final Map.Entry<String, DiskSpaceChanges> es : map.entrySet()) {

            File folder = this.getPathBuilder().fromRelPath(this, es.getKey());
            try {
                File root = Files.guessRoot(folder);
                if (root != null) {
                    folder = root;
                }
            } catch (IOException e1) {
                this.getLogger().log(e1);

            }
            DiskSpaceChanges common = commonRootMap.get(folder);
            if (common == null) {
                // The first entry for a root starts a new DiskSpaceChanges, so later additions do
                // not modify the objects in the server's map.
                commonRootMap.put(folder, new DiskSpaceChanges().addChanged(es.getValue().getChanged()).addRequired(es.getValue().getRequired()));

            } else {
                common.addChanged(es.getValue().getChanged());
                common.addRequired(es.getValue().getRequired());

            }

        }
        // run checks
        final HashMap<File, DiskSpaceChanges> badMap = new HashMap<File, DiskSpaceChanges>();

        // Every root is checked before failing, so the DiskSpaceException lists all roots that are
        // short of space at once.
        for (final Map.Entry<File, DiskSpaceChanges> ese : commonRootMap.entrySet()) {
            try {
                this.checkFreeDiskSpace(ese.getKey(), ese.getValue().getRequired());
            } catch (InstallException e) {
                this.getLogger().log(e);
                badMap.put(ese.getKey(), ese.getValue());
            }

        }
        if (badMap.size() > 0) {
            throw new DiskSpaceException(badMap);
        }

    }

    /**
     * Throws DiskSpaceException when usable space does not exceed the requested bytes plus a 50
     * MiB margin; a path that does not exist is not checked.
     */
    private void checkFreeDiskSpace(final File path, final long spaceCheck) throws InstallException {

        if (path.exists()) {
            long freeSpace;
            try {
                freeSpace = Files.getUsableDiskspace(path);
            } catch (IOException e) {
                this.getLogger().log(e);

                // Falls back to File.getFreeSpace when the usable-space query fails.
                freeSpace = path.getFreeSpace();
            }
            // A negative value is treated as unlimited and passes.
            if (freeSpace < 0) {
                this.getLogger().info("Unlimited DiskSpace on '" + path.getAbsolutePath() + "'?");
            } else {
                // With 10 MiB requested the need is 60 MiB, so 60 MiB free still fails because the
                // comparison is inclusive.
                final long needed = spaceCheck + 50 * 1024 * 1024;
                if (freeSpace <= needed) {
                    throw new DiskSpaceException(path, needed);
                }
            }
        }
    }

    /**
     * Requests an update package from the server. While the server is still building the package, this function waits (blocks)
     * and polls again.
     *
     * @return package response containing download urls
     */
    public Pkg createPackage() throws TransportException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InterruptedException {

        // fill module volume
        this.moduleProgress.setStepVolume(0.05);
        // The polling phase starts with 5 % of the step volume; the build phase below raises it to
        // 25 %.
        this.moduleProgress.setStepID(Module.CREATE_PACKAGE);
        try {

            // An answer already stored by runUpdateCheck is used as the first answer; only without
            // one is a new request sent.
            Pkg update = this.update;
            if (update == null) {
                final Pkg req = this.createPkgRequest();
                update = this.get(req);
                this.runChangelogDownload(update);
            }
            long started = System.currentTimeMillis();
            long delta = -1;
            boolean building = false;
            boolean buildQueue = false;
            // Each pass handles the latest answer. LASTCHANCE, EMPTY, ERROR, URL and OK end the
            // loop, each storing the answer in update before returning or throwing; WAIT sleeps
            // and any other status re-requests at once.
            while (true) {
                switch (update.getResponseStatus()) {
                case LASTCHANCE:
                    this.update = update;
                    throw new LastChanceException(update);
                case EMPTY:
                    this.update = update;
                    // No changes: the destination revision is recorded locally right away.
                    this.internalWriteRevision();
                    return update;

                case ERROR:
                    this.update = update;
                    if (update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) {

                        throw new ServerLockedException(update);
                    }
                    throw new PackageCreateException(update);
                case URL:
                    this.moduleProgress.getStepValue();

                    this.update = update;

                    return update;
                case WAIT:

                    this.update = update;
                    // unknown eta: the request is still queued
                    if (!buildQueue && update.getWaitResponse().getEta() < 0) {
                        buildQueue = true;
                        this.moduleProgress.setIndeterminated(true);
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_WAITING);

                    }

                    // The first positive ETA switches from the queue phase to the build phase; the
                    // switch happens only once.
                    if (!building && update.getWaitResponse().getEta() > 0) {
                        building = true;
                        buildQueue = false;
                        this.moduleProgress.fillStep();
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_BUILDING);
                        this.moduleProgress.setStepVolume(0.25);
                    }
                    if (building) {
                        if (update.getWaitResponse().getEta() >= 0) {
                            // Progress is elapsed time over elapsed plus remaining, measured since
                            // the loop started: 20 s elapsed with an ETA of 30 s gives 20000 of
                            // 50000, 40 %.
                            delta = System.currentTimeMillis() - started;
                            this.moduleProgress.setStepValue(delta, update.getWaitResponse().getEta() + delta);
                        }

                    }
                    this.packageWait(update.getWaitResponse());
                    break;
                case OK:

                    this.update = update;
                    return update;
                default:
                    break;
                }
                // Every repeated request also refreshes the changelog when the answer lists
                // changelog URLs.
                final Pkg req = this.createPkgRequest();
                update = this.get(req);
                this.runChangelogDownload(update);
            }

        } finally {
            // The step is filled on every exit, including exceptions.
            this.moduleProgress.fillStep();
        }
    }

    /**
     * Factories for the request object and server options manager, open for subclasses.
     */
    protected Pkg createPkgRequest() {
        return new Pkg(this);
    }

    protected ServerOptionsManager createServerOptionsManager() {
        return new ServerOptionsManager(this);
    }

    /**
     * Picks and removes one mirror from downloadUrlList and records it as lastUsedDownloadMirror;
     * returns null once the list is empty.
     */
    private DownloadMirror getNextMirror(DownloadUrlList downloadUrlList, DownloadMirror tryFirst) {
        int total = 0;
        if (tryFirst != null) {
            // first search for the preferred mirror
            Iterator<DownloadMirror> it = downloadUrlList.iterator();
            while (it.hasNext()) {
                DownloadMirror ret = it.next();

                // A matching URL wins regardless of priority and is removed, so it is not picked
                // again in this round.
                if (ret.getUrl().equals(tryFirst.getUrl())) {
                    it.remove();
                    lastUsedDownloadMirror = ret;
                    return ret;

                }
            }

        }
        // weighted random pick by priority
        for (final DownloadMirror m : downloadUrlList) {
            total += Math.max(m.getPriority(), 0);

        }
        // random lies in [0, total): priorities 3 and 1 give total 4, so values 0 to 2 pick the
        // first mirror and 3 the second. Negative priorities count as 0 and are not picked while a
        // mirror with positive weight remains; with total 0 the first remaining mirror is taken.
        int random = (int) (Math.random() * total);

        Iterator<DownloadMirror> it = downloadUrlList.iterator();
        while (it.hasNext()) {
            DownloadMirror ret = it.next();
            random -= Math.max(ret.getPriority(), 0);
            if (random < 0 || total == 0) {
                it.remove();
                lastUsedDownloadMirror = ret;
                return ret;
            }
        }
        if (downloadUrlList.size() == 0) {
            return null;
        }
        lastUsedDownloadMirror = downloadUrlList.remove(downloadUrlList.size() - 1);
        return lastUsedDownloadMirror;
    }

    /**
     * Builds the full try order for a download: each round drains a clone of the list through
     * getNextMirror, with tryFirst heading every round. A per-mirror retry setting n from 1 to 9
     * adds n more rounds, while 0, negative values or 10 and above give a single round; two
     * mirrors with n = 2 yield six entries. Removals happen only on the clones.
     */
    protected List<DownloadMirror> getDownloadMirrors(DownloadUrlList mirrors, DownloadMirror tryFirst) {
        ArrayList<DownloadMirror> ret = new ArrayList<DownloadMirror>();

        int maxMirrorRetry = setup.getMaxDownloadRetriesPerMirror();
        DownloadUrlList downloadUrlList = mirrors.clone();
        while (true) {
            DownloadMirror next = getNextMirror(downloadUrlList, tryFirst);
            if (next != null) {
                ret.add(next);
                continue;
            }
            if (maxMirrorRetry <= 0 || maxMirrorRetry >= 10) {
                break;
            } else {
                maxMirrorRetry--;
                downloadUrlList = mirrors.clone();
            }
        }
        return ret;
    }

    /**
     * Persistence hook for traffic records: download passes the returned ID back as replaceID on
     * the next write of the same record, so repeated writes can update one stored record. This
     * base form stores nothing and returns null.
     */
    protected Long writeTrafficLog(TrafficLog entry, TrafficLog.STATUS status, Long replaceID) {
        return null;
    }

    /**
     * Downloads the package of the current update into the temp folder under the application
     * identifier and returns the file once its size and SHA-256 match the response. maxTimeInMS of
     * 0 or below means no limit; a positive limit makes the progress callback interrupt the
     * thread, which ends as DownloadTimeoutException. After interruption the partial file is kept
     * for resuming; on every other failure it is deleted.
     */
    protected File download(final int maxTimeInMS, DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // A fresh base object reports -1 until the callback of the next transfer replaces it.
        downloadProgress = new DownloadProgress();

        final PackageResponseInterface response = this.update.getPackageResponse();
        this.logger.info("Download UpdatePackage ");

        TransportException lastTransportException = null;
        File localFile = null;
        File revisionFile = null;
        boolean deleteLocalFile = true;
        final AtomicBoolean timeoutReached = new AtomicBoolean(false);
        try {
            final File folder = new File(this.pathBuilder.getTmpFolder(this), this.setup.getApplicationIdentifier());
            String packageFileName = getPackageFileName(response);
            localFile = new File(folder, packageFileName);
            // The .rev companion holds "<current revision>_<destination revision>", e.g.
            // "120_125"; a different stored value means the partial file belongs to another
            // package, so it is deleted before anything is resumed.
            revisionFile = new File(folder, packageFileName + ".rev");
            final String revisionString = "" + this.getCurrentRevision().getId() + "_" + response.getDestRevision();
            this.logger.info("Local File: " + localFile + " (Size: " + localFile.length() + ")");
            localFile.getParentFile().mkdirs();
            if (revisionFile.exists()) {
                final String readRevisionString = IO.readFileToTrimmedString(revisionFile);
                if (!revisionString.equalsIgnoreCase(readRevisionString)) {
                    this.logger.info("Delete local File. Reason: outdated download, new updatePackage available");
                    if (localFile.exists() && !localFile.delete()) {
                        throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                    }
                }
            }
            try {
                // Rewritten before any transfer, so a later call can tell whether a partial file
                // belongs to the same package.
                IO.secureWrite(revisionFile, revisionString.getBytes("UTF-8"));
            } catch (final IOException e) {
                throw new ExtIOException(UpdTrans.I().getErrorCannotWriteFile(), ExtIOException.IOExceptionType.LOCAL, revisionFile.getAbsolutePath());
            }
            // A file larger than the package cannot be a prefix of it and is deleted.
            if (localFile.length() > response.getSize()) {
                this.logger.info("Delete local File. Reason: Bigger than Package");
                if (localFile.exists() && !localFile.delete()) {
                    throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                }
            }
            // A complete file with the right hash is returned without touching the network.
            if (localFile.length() == response.getSize()) {
                this.logger.info("local file seems to be finished (size check ok)");
                if (response.getHash().equalsIgnoreCase(Hash.getSHA256(localFile))) {
                    this.logger.info("... and hash is ok as well. perfect!");
                    this.moduleProgress.fillStep();
                    deleteLocalFile = false;
                    return localFile;
                } else {
                    this.logger.info("... but hashcheck failed. delete file");
                    if (localFile.exists() && !localFile.delete()) {
                        throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                    }
                }
            }
            final List<DownloadMirror> mirrors = getDownloadMirrors(response.getUrls(), mirrorToUseFirst);
            final int maxMirrorIndex = mirrors.size();
            // Each list entry is one try; the same local file is handed to every try, so a partial
            // file from an earlier try is the starting point of the next.
            for (int mirrorIndex = 0; mirrorIndex < maxMirrorIndex; mirrorIndex++) {
                final DownloadMirror mirror = mirrors.get(mirrorIndex);
                this.lastUsedDownloadMirror = mirror;
                this.checkInterruption();
                this.logger.info("Download Try:" + mirrorIndex + "/" + maxMirrorIndex + "|Mirror:" + mirror.getUrl() + "|Priority:" + mirror.getPriority());

                if (localFile.length() > 0) {
                    this.logger.info("Resume Download at " + localFile.length());
                } else {
                    this.logger.info("Size is 0. Full Download.");
                }
                if (response.getSize() < localFile.length()) {
                    this.logger.info("Size bigger then requested");
                    if (localFile.exists() && !localFile.delete()) {
                        throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                    }
                } else {

                    final long needed = response.getSize() - localFile.length();

                    // Only the bytes still missing are checked, plus the fixed margin in
                    // checkFreeDiskSpace.
                    this.checkFreeDiskSpace(localFile.getParentFile(), needed);

                    String sha256 = null;
                    final String mirrorURL = mirror.getUrl();

                    final long expectedBytes = response.getSize();
                    // Holders shared between the callback and this method: the current traffic
                    // record and the ID the persistence hook returned for it.
                    final AtomicReference<TrafficLog> trafficLog = new AtomicReference<TrafficLog>();
                    final AtomicReference<Long> trafficLogID = new AtomicReference<Long>(null);

                    try {

                        final AtomicLong downloadStartTimestamp = new AtomicLong(System.currentTimeMillis());
                        try {
                            // The client writes into localFile and returns a hash string, which is
                            // compared with the response hash after the size checks below.
                            sha256 = this.httpClient.download(new URL(mirrorURL), localFile, new ProgressCallback() {

                                // Starts as the package size and is replaced by updateTotalBytes
                                // when the server reports a length.
                                private long                     total        = UpdateClient.this.update.getPackageResponse().getSize();

                                // Converted to nanoseconds; the -1 passed by runPackageDownload
                                // stays negative and disables the limit.
                                private final long               maxTimeInNS  = maxTimeInMS * 1000L * 1000L;
                                // -1 until the first progress call; the time limit is measured
                                // from this point.
                                private long                     firstTimeInNS = -1;
                                private long                     lastTimeInNS = -1;

                                private long                     loaded       = 0;

                                // Receives the speed samples from updateLoadedBytes and averages
                                // them.
                                private final AverageSpeedMeter  speedMeter   = new AverageSpeedMeter(20000);

                                {
                                    // The replacement progress object reads total and loaded under
                                    // the callback's own lock, the same lock the synchronized
                                    // callbacks hold while updating them.
                                    final ProgressCallback sync = this;
                                    UpdateClient.this.downloadProgress = new DownloadProgress() {
                                        @Override
                                        protected long getDownloadSpeedBps() {
                                            // The meter value is multiplied by 1024; zero or
                                            // negative means unknown and gives -1.
                                            final long ret = speedMeter.getSpeedMeter();
                                            if (ret > 0) {
                                                return ret * 1024;
                                            } else {
                                                return -1;
                                            }
                                        }

                                        @Override
                                        protected long getEta() {
                                            synchronized (sync) {
                                                final long speed = getDownloadSpeedBps();
                                                if (speed > 0) {
                                                    // Remaining bytes divided by the rate from
                                                    // getDownloadSpeedBps: 60,000,000 bytes left at
                                                    // 2,000,000 gives 30.
                                                    return (total - loaded) / speed;
                                                } else {
                                                    return -1;
                                                }
                                            }
                                        }
                                    };
                                }

                                // A DOWNLOADING record is written on the first progress call and
                                // then whenever more than 5 MiB arrived or more than 30 seconds
                                // passed since the last write.
                                private long lastTrafficLogWrite = -1;
                                  private long lastTrafficLogTime = 0;
                                  private final long trafficLogDelta = 5 * 1024 * 1024;
                                  private final long trafficLogTimeout = 30 /* seconds */ * 1000;

                                  // Reads the status back from the record and falls back to the
                                  // default when it is missing or not a STATUS name.
                                  private TrafficLog.STATUS getStatus(TrafficLog entry, TrafficLog.STATUS defaultStatus) {
                                      if (entry != null && entry.getStatus() != null) {
                                          try {
                                              return TrafficLog.STATUS.valueOf(entry.getStatus());
                                          } catch (Throwable e) {
                                              return defaultStatus;
                                          }
                                      } else {
                                          return defaultStatus;
                                      }
                                  }

                                  // Closes the previous record, if any, with its own status, then
                                  // starts a new one for this mirror with the expected size and
                                  // the corrected timestamp; the stored ID is cleared so the new
                                  // record gets its own.
                                  private TrafficLog newTrafficLog() {
                                      TrafficLog entry = trafficLog.getAndSet(null);

                                        if (entry != null) {
                                            writeTrafficLog(entry, getStatus(entry, TrafficLog.STATUS.UNKNOWN));
                                        }
                                        trafficLogID.set(null);
                                        entry = new TrafficLog(mirrorURL);
                                        entry.setExpectedBytes(expectedBytes);
                                        entry.setTimeStamp(getCorrectedTimeStamp());
                                          trafficLog.set(entry);
                                          return entry;
                                  }

                                // On each connect the throttle and the start time are reset and a
                                // CONNECTING record begins.
                                @Override
                                public void onConnect() {
                                    this.lastTrafficLogWrite = -1;
                                    this.lastTrafficLogTime = 0;
                                    downloadStartTimestamp.set(System.currentTimeMillis());
                                    writeTrafficLog(newTrafficLog(), TrafficLog.STATUS.CONNECTING);
                                }
                                // Keeps the ID returned by the persistence hook so the next write
                                // of this record passes it as replaceID.
                                private final void writeTrafficLog(TrafficLog e, TrafficLog.STATUS status) {
                                    if (e != null) {
                                        trafficLogID.set(UpdateClient.this.writeTrafficLog(e, status, trafficLogID.get()));
                                    }
                                }

                                // Receives the byte count already on disk when a transfer starts;
                                // marks the record as a resume when it is above 0 and restarts the
                                // speed and time baseline at that count.
                                @Override
                                public synchronized void setLoadedBytes(final long loaded) {
                                    final TrafficLog entry = trafficLog.get();
                                    if (entry != null) {
                                        entry.setResume(loaded > 0);
                                        entry.setResumeFrom(loaded);
                                        writeTrafficLog(entry, TrafficLog.STATUS.CONNECTED);
                                    }
                                    final long nanoTime = System.nanoTime();
                                    this.loaded = loaded;
                                    this.firstTimeInNS = nanoTime;
                                    this.lastTimeInNS = nanoTime;
                                }

                                @Override
                                public synchronized void updateLoadedBytes(final long i) {

                                    final long nanoTime = System.nanoTime();
                                    final long msTime = System.currentTimeMillis();
                                    final TrafficLog entry = trafficLog.get();
                                    if (entry != null) {
                                        entry.setBytes(i);
                                        // Bytes and duration are updated on the record each call,
                                        // but it is only written out when the throttle allows.
                                        if (this.lastTrafficLogWrite == -1 || i - this.lastTrafficLogWrite > this.trafficLogDelta || msTime - this.lastTrafficLogTime > this.trafficLogTimeout) {
                                            entry.setDuration(msTime - downloadStartTimestamp.get());
                                            writeTrafficLog(entry, TrafficLog.STATUS.DOWNLOADING);

                                            this.lastTrafficLogWrite = i;
                                            this.lastTrafficLogTime = msTime;
                                        }
                                    }
                                    // The first call only sets the baseline; no speed sample and
                                    // no progress value are produced yet.
                                    if (this.firstTimeInNS < 0) {
                                        this.loaded = i;
                                        this.firstTimeInNS = nanoTime;
                                        this.lastTimeInNS = nanoTime;
                                    } else {
                                        final long dif = nanoTime - this.lastTimeInNS;
                                        this.lastTimeInNS = nanoTime;
                                        // Each sample is bytes since the last call over
                                        // microseconds since the last call, the nanosecond
                                        // difference divided by 1000.
                                        this.speedMeter.putSpeedMeter(i - this.loaded, dif / 1000);
                                        this.loaded = i;
                                        UpdateClient.this.moduleProgress.setStepValue(i, this.total);
                                        // Once the limit has passed the flag is set and the thread
                                        // interrupted; the catch blocks here then use
                                        // timeoutReached to tell a time limit from an ordinary
                                        // interruption.
                                        if (this.maxTimeInNS > 0 && nanoTime - this.firstTimeInNS >= this.maxTimeInNS) {
                                            timeoutReached.set(true);
                                            Thread.currentThread().interrupt();

                                        }

                                    }

                                }

                                // A reported length replaces the package size as the progress
                                // total and is stored on the record.
                                @Override
                                public synchronized void updateTotalBytes(final long i) {

                                    this.total = i;
                                    final TrafficLog entry = trafficLog.get();
                                    if (entry != null) {
                                        entry.setResponseBytes(i);
                                        writeTrafficLog(entry, TrafficLog.STATUS.CONNECTED);
                                    }

                                }

                            });
                        } finally {
                            // The record's duration is set whether the transfer returned or threw.
                            final TrafficLog entry = trafficLog.get();
                            if (entry != null) {
                                entry.setDuration(System.currentTimeMillis() - downloadStartTimestamp.get());
                            }
                        }
                    } catch (final TransportException e) {
                        // A transfer error moves on to the next mirror, keeping only the latest
                        // for the final exception; the size checks below still run on whatever
                        // reached the file.
                        lastTransportException = e;
                    } catch (final InterruptedException e) {
                        // The open record is closed as TIMEOUT or INTERRUPTED before the
                        // interruption reaches the outer handler, which keeps the partial file.
                        try {
                            final TrafficLog entry = trafficLog.getAndSet(null);
                            if (entry != null) {
                                if (timeoutReached.get()) {
                                    writeTrafficLog(entry, TrafficLog.STATUS.TIMEOUT, trafficLogID.get());
                                } else {
                                    writeTrafficLog(entry, TrafficLog.STATUS.INTERRUPTED, trafficLogID.get());
                                }
                            }
                        } catch (Throwable e2) {
                            this.logger.log(e2);
                        }
                        throw e;
                    }
                    // A short file is recorded as INCOMPLETE and kept, so the next try resumes
                    // from it.
                    if (localFile.length() < response.getSize()) {
                        TrafficLog entry = trafficLog.getAndSet(null);

                        if (entry != null) {
                            try {
                                writeTrafficLog(entry, TrafficLog.STATUS.INCOMPLETE, trafficLogID.get());
                            } catch (Throwable e2) {
                                this.logger.log(e2);
                            }
                        }
                    } else if (response.getSize() < localFile.length()) {
                        // An over-long file is recorded as MISSMATCH and deleted, so the next try
                        // starts from zero.
                        TrafficLog entry = trafficLog.getAndSet(null);
                        if (entry != null) {
                            try {
                                writeTrafficLog(entry, TrafficLog.STATUS.MISSMATCH, trafficLogID.get());
                            } catch (Throwable e2) {
                                this.logger.log(e2);
                            }
                        }

                        this.logger.info("Size bigger then requested");
                        if (localFile.exists() && !localFile.delete()) {
                            throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                        }
                    } else {

                        // If the transfer threw, sha256 is still null and an equal-size file is
                        // treated as a hash failure: recorded as HASH and deleted.
                        if (response.getHash().equalsIgnoreCase(sha256)) {
                            TrafficLog entry = trafficLog.getAndSet(null);
                            if (entry != null) {
                                try {
                                    writeTrafficLog(entry, TrafficLog.STATUS.OK, trafficLogID.get());
                                } catch (Throwable e2) {
                                    this.logger.log(e2);
                                }

                            }
                            this.logger.info("Download ok");
                            this.moduleProgress.fillStep();
                            deleteLocalFile = false;
                            return localFile;
                        } else {
                            TrafficLog entry = trafficLog.getAndSet(null);
                            if (entry != null) {
                                try {
                                    writeTrafficLog(entry, TrafficLog.STATUS.HASH, trafficLogID.get());
                                } catch (Throwable e2) {
                                    this.logger.log(e2);
                                }
                            }
                            this.logger.info("Hashcheck failed");
                            if (localFile.exists() && !localFile.delete()) {
                                throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), ExtIOException.IOExceptionType.LOCAL, localFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // Reached after every try failed: there were no mirrors at all, every try failed on
            // size or hash, or the latest TransportException is attached as cause.
            if (mirrors.size() == 0) {
                throw new IOException("No mirrors available");
            }
            if (lastTransportException == null) {
                throw new IOException("All mirrors failed");
            }
            throw new IOException("All mirrors failed!Latest TransportException", lastTransportException);
        } catch (final InterruptedException e) {
            // Interruption keeps the partial file. A reached time limit clears the interrupt flag
            // and becomes DownloadTimeoutException; any other interruption is rethrown unchanged.
            this.logger.log(e);
            if (localFile != null) {
                this.logger.info("Download interrupted but keep local file " + localFile + " (Size: " + localFile.length());
            }
            deleteLocalFile = false;
            if (timeoutReached.get()) {
                Thread.interrupted();
                throw new DownloadTimeoutException(e);
            } else {
                throw e;
            }
        } finally {
            // The file is removed on every failure path that did not clear deleteLocalFile; errors
            // while deleting are ignored.
            try {
                if (deleteLocalFile && localFile != null && localFile.exists()) {
                    this.logger.info("Delete Local File: " + localFile + " (Size: " + localFile.length() + "): " + localFile.delete());
                }
            } catch (final Throwable e) {

            }
        }

    }

    /**
     * An InterruptedException subtype, so callers that only handle interruption still catch it,
     * while runPackageSpeedtest catches it first to recognise a reached time limit.
     */
    private static class DownloadTimeoutException extends InterruptedException {

        private static final long serialVersionUID = -256046595394915279L;

        public DownloadTimeoutException(Exception e) {
            super();
            this.initCause(e);
        }

    }

    /**
     * Tries each mirror in getDownloadMirrors order and returns the first body whose SHA-256
     * matches changeLogHash, decoded as UTF-8. Failures are logged and the first one is thrown
     * after all mirrors failed; with no mirrors the result is null.
     */
    private String downloadChangelog(String changeLogHash, long changeLogSize, DownloadUrlList changeLogUrls) throws TransportException {

        Exception exception = null;
        List<DownloadMirror> mirrors = getDownloadMirrors(changeLogUrls, null);
        for (final DownloadMirror mirror : mirrors) {
            try {
                final byte[] bytes = this.httpClient.get(new URL(mirror.getUrl()));
                if (bytes == null) {
                    throw new TransportException("No Bytes loaded");
                }

                final String hash = Hash.getBytesHash(bytes, "SHA-256");
                if (StringUtils.equalsIgnoreCase(hash, changeLogHash)) {
                    return new String(bytes, "UTF-8");
                } else {
                    throw new TransportException("Hash Mismatch: " + changeLogHash + "!=" + hash);
                }

            } catch (final Exception e) {
                this.getLogger().log(e);
                if (exception == null) {
                    exception = e;
                }

            }

        }
        if (exception != null) {
            if (exception instanceof TransportException) {
                throw (TransportException) exception;
            }
            throw new TransportException(exception);
        }

        return null;
    }

    /**
     * Fetches the list of optional IDs through the same generic request as the package check.
     */
    public String[] downloadOptionalsList() throws TransportException {

        return ((Ids) this.get(new Ids(this))).list();
    }

    public void forceDestRevision(final int revision) {
        this.forcedDestRevision = revision;
    }

    /**
     * Generic request: the URL factory encodes the exchange object, the HTTP client fetches the
     * bytes, and the exchange parses them and returns its typed response. Any failure other than
     * TransportException is wrapped in one, so callers handle a single type.
     */
    public <T extends DataExchange<E>, E> E get(final T comWrapper) throws TransportException {

        try {
            final URL url = this.urlBuilder.createUrl(comWrapper);
            final byte[] response = this.httpClient.get(url);

            comWrapper.parseServerResponse(response);
            return comWrapper.getResponseObject();
        } catch (final TransportException e) {

            throw e;

        } catch (final Exception e) {
            throw new TransportException(e);
        }
    }


    public ImplBuilder getBuilder() {
        return this.builder;
    }

    public Revision getCurrentRevision() {

        return this.readRevision();
    }

    /**
     * Reads the revision from whichever response the status carries; any other status, such as
     * ERROR or LASTCHANCE, ends in WTFException. Requires update to be set.
     */
    public Revision getDestRevision() {
        final Pkg pkg = this.update;
        switch (pkg.getResponseStatus()) {

        case EMPTY:
            return pkg.getNoChangesResponse()._getRevision();

        case URL:

            return pkg.getPackageResponse()._getRevision();
        case WAIT:

            return pkg.getWaitResponse()._getRevision();
        case OK:

            return pkg.getUp2DateResponse()._getRevision();

        }

        throw new WTFException("This should never happen:" + pkg.getResponseStatus());

    }

    public long getDownloadETA() {
        return this.downloadProgress.getEta();
    }

    public long getDownloadSpeedBps() {
        return this.downloadProgress.getDownloadSpeedBps();
    }

    public UpdateClientEventSender getEventSender() {
        return this.eventSender;
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public int getForcedDestRevision() {
        return this.forcedDestRevision;
    }

    public HttpClientInterface getHttpClientInterface() {
        return this.httpClient;
    }

    public DownloadMirror getLastUsedDownloadMirror() {
        return this.lastUsedDownloadMirror;
    }

    public LogInterface getLogger() {
        return this.logger;
    }

    public ModuleProgress getModuleProgress() {
        return this.moduleProgress;
    }

    /**
     * Scaled to a percentage, so a progress of 0.42 gives 42.
     */
    public double getModuleProgressValue() {
        return this.moduleProgress.getValue() * 100;
    }

    /**
     * A fixed name, so every package shares one file path and the .rev companion decides whether a
     * partial file can be reused; subclasses may name it per response.
     */
    protected String getPackageFileName(final PackageResponseInterface response) {
        return "updatePackage";
    }

    /**
     * The same path download writes to; requires update to carry a package response.
     */
    public File getPackageFile() throws URISyntaxException {
        final PackageResponseInterface response = this.update.getPackageResponse();
        final File folder = new File(this.pathBuilder.getTmpFolder(this), this.setup.getApplicationIdentifier());
        return new File(folder, getPackageFileName(response));

    }

    public PathBuilder getPathBuilder() {
        return this.pathBuilder;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public File getRevisionFile() {
        return this.revisionFile;
    }

    public RunType getRunType() {
        return this.runType;
    }

    public Setup getSetup() {
        return this.setup;
    }

    public String getUID() {
        return this.uid;
    }

    public Pkg getUpdate() {
        return this.update;
    }

    /**
     * Stays on the first configured server until a successful check on another server sets
     * currentUpdateServer; runUpdateCheck(String) changes it only for the duration of one request.
     */
    public String getUpdateServer() {
        if (this.currentUpdateServer == null) {
            this.currentUpdateServer = this.getSetup().getUpdateServers()[0];
        }
        return this.currentUpdateServer;
    }

    public UrlFactoryInterface getUrlBuilder() {
        return this.urlBuilder;
    }

    public File getWorkingDirectory() {
        return this.workingDirectory;
    }

    /**
     * Copies the entry into memory while verifying it against the preceding .updateSignature text,
     * then parses it as ClientOptions JSON; any failure, including a signature mismatch, becomes
     * FailedActionException.
     */
    private ClientOptions installClientOption(InputStream input, final String relPath, final String signature) throws FailedActionException {

        try {


            final ByteArrayOutputStream clientOption = new ByteArrayOutputStream();

            this.verifyFileSignature(input, clientOption, relPath, signature);

            return JSonStorage.restoreFromString(clientOption.toString("UTF-8"), TYPE_CLIENTOPTIONS);
        } catch (final Exception e) {
            throw new FailedActionException(e);
        }
    }

    /**
     * Fills dest with the content of an already installed file named by the deduplication
     * signature instead of data from the package. With the same Java version switch as move it
     * first tries a hard link and then only reads the linked file to verify it; otherwise, or when
     * linking fails, it copies the source into dest while verifying. Either way a
     * NewFileInstallAction for relPath is journalled, so a revert can remove dest.
     */
    protected ArrayList<InstallerAction> dedupFile(BackupFileWriter backupList, File dest, DeduplicationSignature deduplicationSignature, String relPath, String signature) throws FailedActionException {
        this.logger.info("Install:dedupFile|" + dest);
        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

        OutputStream outputStream = null;

        InputStream inputStream = null;
        try {

            InstallerAction installAction = new NewFileInstallAction(relPath);

            // The source is resolved from the signature's own relative path.
            final File src = this.convertRelPath(deduplicationSignature.getRel());
            if (Application.getJavaVersion() >= 17000000) {
                // use hardLink for Java 1.7
                try {

                    UpdateClient17.hardLink(src, dest);

                    this.logger.info("Install:hardLinkFile|" + src + "|" + dest);
                    // Opening the linked file gives the verification its content; outputStream
                    // stays null, so nothing is written back.
                    inputStream = new FileInputStream(dest);

                    backupList.write(installAction);

                } catch (IOException e) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    this.logger.log(e);
                    // A failed link leaves inputStream null, which sends the code to the copy path
                    // below; dest is removed first so the copy starts from an empty file.
                    dest.delete();
                }
            }
            /**
             * if no inputStream is set. we either are not on Jave 1.7 or hardLink failed. we just copy the files
             */
            if (inputStream == null) {
                outputStream = new FileOutputStream(dest);

                backupList.write(installAction);

                inputStream = new FileInputStream(src);
            }
            ret.add(installAction);
            // Verification reads inputStream to the end; in the copy path the same pass writes
            // dest.
            this.verifyFileSignature(inputStream, outputStream, relPath, signature);
            return ret;
        } catch (final Exception e) {

            throw new FailedActionException(new DeduplicationException(deduplicationSignature, dest, e));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Throwable ignore) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final Throwable ignore) {
                }
            }



        }

    }

    /**
     * Verifies content and copies it in one pass: the signature object reads through a stream that
     * writes every byte it returns to output, or to a discarding stream when output is null. The
     * signature is built with the package's destination revision and relPath and checked against
     * publicKey. A mismatch throws SignatureViolationException after the bytes read so far were
     * already written, so the journal entry written beforehand is what lets a revert remove them.
     */
    protected void verifyFileSignature(InputStream inputStream, final OutputStream output, final String relPath, final String signature) throws SignatureViolationException {
        final OutputStream outputStream;
        if (output == null) {
            outputStream = new NullOutputStream();
        } else {
            outputStream = output;
        }

        new UpdateSignature(null, this.getUpdate().getPackageResponse().getDestRevision(), relPath) {

            @Override
            public InputStream getInputstream() throws IOException {
                return new InputStream() {

                    @Override
                    public int read() throws IOException {
                        // Single-byte reads copy each byte; -1 ends without writing.
                        final int ret = inputStream.read();
                        if (ret == -1) {
                            return -1;
                        }
                        outputStream.write(ret);
                        return ret;
                    }

                    @Override
                    public int read(final byte[] b) throws IOException {
                        final int ret = inputStream.read(b);
                        // Only counts above 0 are copied; -1 and 0 are passed through unchanged.
                        if (ret > 0) {
                            outputStream.write(b, 0, ret);
                        }
                        return ret;
                    }

                    @Override
                    public int read(final byte[] b, final int off, final int len) throws IOException {
                        final int ret = inputStream.read(b, off, len);
                        if (ret > 0) {
                            outputStream.write(b, off, ret);
                        }
                        return ret;
                    }

                };
            }

            @Override
            public boolean isFile() {
                return true;
            }

            @Override
            public String readSignatureString() throws IOException {
                return signature;
            }
        }.verify(this.getPublicKey());
    }

    /**
     * Folders have no content, so the signature object reports isFile false and verifies only the
     * signature text against revision and path.
     */
    protected void verifyDirectoryUpdateSignature(final String relPath, final String signature) throws SignatureViolationException {
        new UpdateSignature(null, this.getUpdate().getPackageResponse().getDestRevision(), relPath) {

            @Override
            public boolean isFile() {
                return false;
            }

            @Override
            public String readSignatureString() throws IOException {
                return signature;
            }
        }.verify(this.getPublicKey());
    }

    /**
     * Creates dest, journals a NewFileInstallAction, then streams the entry into it while
     * verifying the signature. The journal entry is written after the file exists and before any
     * content, so a failing verification still leaves dest recorded for revert.
     */
    protected ArrayList<InstallerAction> writeFile(BackupFileWriter backupList, File dest, InputStream inputStream, String relPath, String signature) throws FailedActionException {
        this.logger.info("Install:writeFile|" + dest);
        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

        FileOutputStream fileOutputStream = null;

        try {

            final NewFileInstallAction installAction = new NewFileInstallAction(relPath);

            fileOutputStream = new FileOutputStream(dest);
            backupList.write(installAction);
            ret.add(installAction);
            this.verifyFileSignature(inputStream, fileOutputStream, relPath, signature);
            return ret;
        } catch (final Exception e) {

            throw new FailedActionException(e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final Throwable ignore) {
                }
            }
        }
    }

    /**
     * Installs one file entry: an existing dest is first moved to a numbered backup and journalled
     * as a replacement, a missing parent folder is created, and the content comes either from the
     * package stream or, for .dedupSignature entries, from another local file. onFileWritten
     * receives the backup, which is null when dest did not exist.
     */
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backupList, InputStream inputStream, String relPath, String fileSignature) throws FailedActionException {
        // "lib/a.dll.dedupSignature" installs "lib/a.dll" from the deduplication data in the
        // stream.
        boolean isDeduplication = relPath.endsWith(".dedupSignature");
        if (isDeduplication) {
            relPath = relPath.substring(0, relPath.length() - ".dedupSignature".length());
        }
        File backupFile = null;
        final File dest = this.convertRelPath(relPath);
        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

        try {
            if (dest.exists()) {
                // Picks the first free number from 1: with a.dll.updRevertBackup1 present, the
                // backup becomes a.dll.updRevertBackup2.
                int backupIndex = 1;
                do {
                    backupFile = new File(dest.getAbsolutePath() + UPD_REVERT_BACKUP + backupIndex++);
                } while (backupFile.exists());
                this.installFileBackupExisting(dest, backupFile);
                ret.add(new ReplaceExistingFileInstallAction(this.convertToRelPath(backupFile), relPath));

            } else {
                if (!dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                    this.installFolder(backupList, new File(relPath).getParent(), null, false);
                }

            }
            // The replacement action is journalled only after the move succeeded.
            for (final InstallerAction r : ret) {
                backupList.write(r);
            }
            if (isDeduplication) {
                ret.addAll(dedupFile(backupList, dest, DeduplicationSignature.read(inputStream), relPath, fileSignature));
            } else {
                ret.addAll(writeFile(backupList, dest, inputStream, relPath, fileSignature));
            }
            this.onFileWritten(dest, backupFile, relPath, backupList);

            return ret;

        } catch (final FailedActionException e) {
            // Already wrapped failures from the write helpers pass through unchanged; everything
            // else is wrapped below.
            throw e;
        } catch (final Exception e) {
            if (isDeduplication) {
                throw new FailedActionException(new DeduplicationException(null, dest, e));

            } else {

                throw new FailedActionException(e);
            }
        }

    }

    /**
     * Override point for how an existing file is set aside before replacement; the default moves
     * it to the backup path.
     */
    public void installFileBackupExisting(File local, File backup) throws ExtIOException, InterruptedException {
        this.logger.info("Replace " + local);
        move(local, backup);

    }

    /**
     * Creates a folder and any missing parent folders, journalling each one; a null path or an
     * existing folder does nothing, and the signature is checked only when validateSignature is
     * true.
     */
    protected void installFolder(final BackupFileWriter backuplist, final String relPath, final String signature, final boolean validateSignature) throws FailedActionException {
        if (relPath == null) {

            return;
        }

        final File folder = this.pathBuilder.fromRelPath(this, relPath);
        this.logger.info("Install folder " + folder);
        if (folder.exists()) {
            this.logger.info("Folder already exists");
            return;
        }
        final NewFileInstallAction ret = new NewFileInstallAction(relPath);
        try {
            if (validateSignature) {

                this.verifyDirectoryUpdateSignature(relPath, signature);
            }
            File p = folder;
            File relFile = new File(relPath);
            final ArrayList<NewFileInstallAction> lst = new ArrayList<NewFileInstallAction>();
            lst.add(ret);
            // collect all missing parent folders, outermost first
            while (relFile != null && p != null && !p.equals(p.getParentFile()) && !p.getParentFile().exists()) {

                p = p.getParentFile();
                relFile = relFile.getParentFile();
                if (relFile != null) {
                    lst.add(0, new NewFileInstallAction(relFile.getPath()));
                }
            }

            // For "a/b/c" with only the base existing, the list is a, a/b, a/b/c; each is
            // journalled before mkdirs, so a revert can remove folders created before a failure.
            for (final NewFileInstallAction nfia : lst) {

                backuplist.write(nfia);

                final File fold = this.pathBuilder.fromRelPath(this, nfia.getFile());
                if (!fold.exists()) {
                    // The error names the requested folder even when an intermediate one failed.
                    if (!fold.mkdirs()) {
                        throw new ExtIOException(UpdTrans.I().getErrorCannotCreateFolders(), ExtIOException.IOExceptionType.LOCAL, folder.getAbsolutePath());
                    }
                    this.onFolderCreated(fold, relPath);
                }
            }

        } catch (final Exception e) {

            throw new FailedActionException(e);
        }

    }

    /**
     * Applies a jar delta entry: the installed jar is moved to a numbered backup, the entry's
     * bytes are saved as <relPath>.updJarDiff, and JarDeltaMerge builds the new jar at the
     * original path from the backup and the diff. The merged file must then pass JarSignature
     * against the .jarSignature text. The MergeJarFilesAction is journalled right after the move,
     * so a revert can restore the backup; a missing installed jar fails with JarMergeException.
     */
    protected void installJar(final BackupFileWriter backuplist, InputStream input, final String relPath, final String signature, String jarSignature) throws FailedActionException {
        final File local = this.pathBuilder.fromRelPath(this, relPath);
        // The jarCopy hook runs before anything is moved.
        this.jarCopy(backuplist, local, relPath);

        int i = 1;
        // Backup numbering starts at 1, as in installFile.
        File backup = this.pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + i++);
        while (backup.exists()) {
            backup = this.pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + i++);
        }
        try {

            if (!local.exists()) {
                throw new JarMergeException("Cannot merge. " + local + " does not exist");
            }

            this.installJarBackupExisting(local, backup);

            backuplist.write(new MergeJarFilesAction(this.pathBuilder.toRelPath(this, backup), relPath));
            FileOutputStream out = null;
            File localdiff = this.pathBuilder.fromRelPath(this, relPath + ".updJarDiff");
            try {
                int len;
                if (!local.getParentFile().exists()) {
                    local.getParentFile().mkdirs();

                    this.installFolder(backuplist, this.pathBuilder.toRelPath(this, local.getParentFile()), null, false);

                }
                out = new FileOutputStream(localdiff);
                // Copies the rest of the entry stream through buffer, the 64 KiB array
                // installPackage allocates.
                while ((len = input.read(this.buffer)) != -1) {
                    if (len > 0) {
                        out.write(this.buffer, 0, len);
                    }
                }

            } finally {
                try {
                    out.close();
                } catch (final Throwable e) {
                }
            }
            // The callback passes each name reported by the merge to the installJarDif hook.
            final JarDeltaMerge jarDeltaMerge = new JarDeltaMerge(localdiff, backup, local, new UpdateNotifyInterface() {
                @Override
                public void onUpdatedJarDiff(final String filename) {
                    UpdateClient.this.installJarDif(relPath, filename);
                }
            });
            jarDeltaMerge.setLogger(this.logger);
            jarDeltaMerge.setLogUpdates(this.isJarUpdateEntryLoggingEnabled());
            jarDeltaMerge.mergeJarDelta();
            localdiff.delete();
            this.logger.info("Merging Done..verify signature");

            // The signature is checked on the merged jar on disk, not on the diff.
            new JarSignature(local, this.update.getPackageResponse().getDestRevision(), relPath) {

                @Override
                public String readSignatureString() throws IOException {
                    return jarSignature;
                }
            }.verify(this.publicKey);
            this.logger.info("Sig ok");
            this.onFileWritten(local, backup, relPath, backuplist);

        } catch (final JarMergeException e) {

            // A JarMergeException keeps its own type; anything else is wrapped in one that names
            // relPath.
            throw new FailedActionException(e);
        } catch (final Exception e) {

            throw new FailedActionException(new JarMergeException(relPath, e));
        }

    }

    protected void installJarBackupExisting(File local, File backup) throws ExtIOException, InterruptedException {
        this.logger.info("Replace " + local);
        move(local, backup);

    }

    /**
     * Hook called through the merge's notify interface with a file name; empty here.
     */
    protected void installJarDif(String relPath, String filename) {
    }

    /**
     * Unpacks and installs every entry of the package file in stream order. Before reading, it
     * checks disk space from the response, retries earlier failed cleanups, re-creates the file
     * list and reinitialises server options. A file already unpacked by runPackageExtraction
     * (awfFormat true) is read as is; otherwise it is decrypted with the key from createKey when
     * the response says so, then XZ-decompressed. The package file is deleted only after the whole
     * stream was consumed without error.
     */
    protected void installPackage(final File localFile, boolean awfFormat) throws InstallException, InterruptedException {

        // Progress for this method runs on a ModuleProgress built from the shared one.
        final ModuleProgress mp = new ModuleProgress(this.moduleProgress);
        mp.setStepVolume(0.1);

        mp.setStepID(Module.PREPARE_INSTALL);

        final PackageResponseInterface pkg = this.getUpdate().getPackageResponse();
        this.runDiskspaceCheck(pkg.getDiskSpaceChanges());
        this.retryFailedCleanups();

        InputStream fis = null;

        BackupFileWriter backuplist = null;
        boolean deleteFile = false;
        try {
        try {

            this.getWorkingDirectory().mkdirs();
            if (this.isFileListSupportEnabled()) {
                this.filelist = new FileList(this, this.pathBuilder.getFilelist(this), this.getLogger());
            }
            this.serverOptionsManager.init();
            fis = new FileInputStream(localFile);
            this.buffer = new byte[64 * 1024];

            InputStream is;
            // The .awf file is the plain decompressed stream, so only buffering is added.
            if (awfFormat) {
                is = new BufferedInputStream(fis);

            } else {

                if (pkg.isEncrypted()) {

                    final byte[] encryptWith = this.createKey();

                    // Bytes 0 to 15 of the SHA-256 key material form the IV and bytes 16 to 31 the
                    // AES key; CBC with PKCS5 padding sits under the XZ decoder.
                    final IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    final SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");

                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                    is = new XZInputStream(new CipherInputStream(fis, cipher));

                } else {

                    is = new XZInputStream(fis);
                }
            }
            final AWFCInputStream input = new AWFCInputStream(is);
            mp.setStepVolume(1);
            this.moduleProgress.setStepID(Module.INSTALLING);
            mp.setStepID(Module.INSTALLING);

            // The journal is opened here, after the revert at the start of runPackageInstallation
            // has handled any leftover journal.
            backuplist = new BackupFileWriter(this.backupFile);

            // Signature texts from .updateSignature and .jarSignature entries apply to the next
            // file or folder entry and are reset after it; .removed, .clientOptions and
            // .serverOptions entries do not reset them.
            String signature = null;
            String jarSignature = null;
            AWFCEntry entry;
            this.clientOptionsMap = new HashMap<String, ClientOptions>();
            long bytesExtracted = 0;
            while ((entry = input.getNextEntry()) != null) {
                try {
                    // Progress counts the declared sizes of the entries seen so far against the
                    // response's content size.
                    if (entry.getSize() > 0) {
                        bytesExtracted += entry.getSize();
                    }
                    this.checkInterruption();

                    // Backslashes become slashes and trailing slashes are removed, so cfg\sub\
                    // becomes "cfg/sub".
                    String relPath = entry.getPath().replace("\\", "/");
                    while (relPath.endsWith("/")) {
                        // remove all trailing slashes
                        relPath = relPath.substring(0, relPath.length() - 1);
                    }
                    this.logger.info("Entry:" + relPath + "|Size:" + entry.getSize());
                    this.onPreInstallEntry(relPath, entry);
                    try {
                        if (relPath.endsWith(".updateSignature")) {
                            signature = UpdateClient.readEntry(input);
                        } else if (relPath.endsWith(".jarSignature")) {
                            jarSignature = UpdateClient.readEntry(input);
                        } else if (relPath.endsWith(".removed")) {
                            this.removeFile(backuplist, input, relPath);
                        } else if (relPath.endsWith(".clientOptions")) {

                            // Collected here and applied by applyClientOptions, which runs only
                            // after extensions and server options are installed.
                            this.clientOptionsMap.put(relPath, this.installClientOption(input, relPath, signature));

                        } else if (relPath.endsWith(".serverOptions")) {

                        this.serverOptionsManager.installServerOption(input, relPath, signature, this.update.getPackageResponse().getDestRevision());

                        } else {
                            if (entry.isFile()) {
                                // A .jar entry is treated as a delta only when a .jarSignature
                                // entry preceded it; otherwise it is installed as a full file.
                                if (relPath.endsWith(".jar") && jarSignature != null) {
                                    this.logger.info("Install Jar");
                                    this.installJar(backuplist, input, relPath, signature, jarSignature);
                                } else {
                                    this.installFile(backuplist, input, relPath, signature);
                                }

                            } else if (!this.pathBuilder.fromRelPath(this, relPath).exists()) {
                                // Folder entries that already exist are skipped, and their
                                // signature is not checked.
                                this.installFolder(backuplist, relPath, signature, true);
                            }
                            jarSignature = null;
                            signature = null;
                        }
                    } finally {
                        this.onPostInstallEntry(relPath, entry);
                    }
                } finally {
                    // Progress is updated after every entry, including one that threw.
                    mp.setStepValue(bytesExtracted, pkg.getContentSize());
                }

            }

            // Reaching this line means the stream ended without errors, the only case in which the
            // package file is deleted.
            is.close();
            deleteFile = true;
        } catch (final FailedActionException e) {
            // Checked failures of any step are wrapped as InstallException; a RuntimeException
            // passes through unwrapped and is not stored as the last install exception.
            throw new InstallException(e);
        } catch (final MalformedURLException e) {
            throw new InstallException(e);
        } catch (final IOException e) {
            throw new InstallException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new InstallException(e);
        } catch (final NoSuchPaddingException e) {
            throw new InstallException(e);
        } catch (final InvalidKeyException e) {
            throw new InstallException(e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new InstallException(e);
        } finally {
            // The buffer is dropped on every exit, which ends the window in which installJar can
            // run.
            this.buffer = null;
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Throwable e) {
            }
            try {
                backuplist.close();
            } catch (final Throwable e) {
            }
            if (deleteFile) {
                try {
                    this.deletePackageFileAfterSuccessfulInstallation(localFile);
                } catch (final Throwable e) {
                }
            }
        }
        } catch (final InstallException e) {
            // Stored before rethrowing so getLastInstallException can report it later.
            this.setLastInstallException(e);
            throw e;
        }

    }

    /**
     * Hooks around each package entry; an InstallException from them aborts the installation like
     * any entry failure.
     */
    protected void onPostInstallEntry(String relPath, AWFCEntry entry) throws InstallException {
    }

    protected void onPreInstallEntry(String relPath, AWFCEntry entry) throws InstallException {
    }

    /**
     * Failures are swallowed, so a leftover package file never fails an installation.
     */
    protected void deletePackageFileAfterSuccessfulInstallation(File localFile) throws IOException {
        try {

            if (localFile != null && localFile.exists()) {
                this.logger.info("runPackageInstallation " + localFile + " errorFree, delete it now: " + localFile.delete());
            }
        } catch (final Throwable e) {

        }
    }

    /**
     * Gives failed cleanups from earlier runs another try. Entries that fail again are written to
     * a new file named with the first free .tmp_<n> suffix, which then replaces the
     * failed-cleanups file; any other error is only logged, so installation continues.
     */
    private void retryFailedCleanups() {
        try {
            if (!this.failedCleanupsFile.exists() || this.failedCleanupsFile.length() == 0) {
                return;
            } else {
                this.logger.info("Try to handle Failed Cleanups");

                int i = 0;
                File tmpFile = new File(this.failedCleanupsFile.getAbsolutePath() + ".tmp_" + i++);
                while (tmpFile.exists()) {
                    tmpFile = new File(this.failedCleanupsFile.getAbsolutePath() + ".tmp_" + i++);
                }
                final BackupFileWriter failedCleanupsWriter = new BackupFileWriter(tmpFile, true);
                BackupFileReader reader = null;
                try {
                    reader = new BackupFileReader(this.failedCleanupsFile);
                    InstallerAction entry;
                    while ((entry = reader.read()) != null) {
                        try {
                            this.logger.info(entry.getID() + " " + Arrays.toString(entry.getParameters()));
                            entry.retryFailedcleanup(this, this.filelist);
                        } catch (final CleanupException e) {
                            this.logger.log(e);
                            failedCleanupsWriter.write(entry);
                        }
                    }
                } finally {
                    failedCleanupsWriter.close();
                    if (reader != null) {
                        reader.close();
                    }
                }
                // The old file is deleted first, then the temporary file is moved onto its name.
                this.failedCleanupsFile.delete();
                move(tmpFile, this.failedCleanupsFile);
            }
        } catch (final Throwable e) {
            this.logger.log(e);
        }

    }

    /**
     * Replaces the revision file through a .tmp copy: the old file is moved aside, the new one
     * written, then the copy removed. If writing fails for any reason, including an update without
     * a revision, the old file is moved back and the failure is thrown.
     */
    protected void internalWriteRevision() throws ExtIOException {
        final File tmp = new File(this.revisionFile.getAbsolutePath() + ".tmp");

        try {
            if (this.revisionFile.exists()) {
                // A stale .tmp copy is removed so the move has a free target.
                tmp.delete();
                move(this.revisionFile, tmp);
            }
            try {
                final Revision rev = this.getDestRevision();
                this.logger.info("Write Revision: " + rev.getId() + "/" + rev.getName());
                IO.writeStringToFile(this.revisionFile, JSonStorage.serializeToJson(rev));
                tmp.delete();
            } catch (final Throwable e) {
                // The partly written file is deleted before the previous copy is moved back.
                this.revisionFile.delete();
                move(tmp, this.revisionFile);
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        } catch (final IOException e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);

        }
    }

    /**
     * Requires a successful update check and throws IllegalStateException otherwise. EMPTY counts
     * as head only when the stored local revision equals the response's destination, OK always
     * does, and every other status does not.
     */
    public boolean isAtHead() {
        final Pkg pkg = this.update;
        if (pkg == null || pkg.getErrorResponse() != null) {
            throw new IllegalStateException("Call runUpdateCheck() first");
        }
        switch (pkg.getResponseStatus()) {

        case EMPTY:
            final int currentRevision = this.getCurrentRevision().getId();
            final int destRevision = pkg.getNoChangesResponse().getDestRevision();
            this.logger.info("CurrentRevision:" + currentRevision + "|DestRevision:" + destRevision);
            return currentRevision == destRevision;

        case OK:
            return true;

        default:
            return false;
        }

    }
    public boolean isChangeLogEnabled() {
        return false;
    }

    /**
     * When false, filelist stays null and journal entries receive null for it.
     */
    protected boolean isFileListSupportEnabled() {
        return true;
    }

    public boolean isJarMergingEnabled() {
        return this.jarMergingEnabled;
    }

    protected boolean isJarUpdateEntryLoggingEnabled() {
        return false;
    }

    public boolean isReverting() {
        return this.reverting;
    }

    protected void jarCopy(BackupFileWriter backuplist, File local, String relPath) throws FailedActionException {
    }

    protected void onFileOrFolderRemoved(File file, File removed, String relPath) throws Exception {

    }

    protected void onFileWritten(File local, File backup, String relPath, BackupFileWriter backuplist) throws Exception {
    }

    protected void onFolderCreated(File relFile, String relPath) throws Exception {
    }

    /**
     * Waits the server's check interval, but at least one second.
     */
    protected void packageWait(final WaitResponseInterface waitResponse) throws InterruptedException {

        Thread.sleep(Math.max(1000, waitResponse.getCheckInterval()));
    }

    /**
     * Same line handling as readEntry: UTF-8, platform separators between lines, a leading BOM
     * dropped and no trailing line break.
     */
    public String readInputStreamToString(final InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        final StringBuilder ret = new StringBuilder();

        final BufferedReader f = new BufferedReader(new InputStreamReader(fis, "UTF8"));

        final String sep = System.getProperty("line.separator");
        String line;
        while ((line = f.readLine()) != null) {
            if (ret.length() > 0) {
                ret.append(sep);
            } else if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            ret.append(line);
        }
        return ret.toString();
    }

    /**
     * Never throws: a missing file or any read or parse failure gives Revision.NO_REVISION,
     * failures being logged.
     */
    public Revision readRevision() {
        try {
            if (this.revisionFile.exists()) {
                return readRevision(this.revisionFile);
            }
        } catch (Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
        return Revision.NO_REVISION;

    }

    /**
     * Accepts two formats: a plain integer, optionally signed and padded, so " 42 " gives
     * Revision(42), or Revision JSON as internalWriteRevision writes it. A null parse result falls
     * back to NO_REVISION.
     */
    public static Revision readRevision(File revisionFile) throws IOException {

        final String string = (revisionFile == null || !revisionFile.exists()) ? null : IO.readFileToTrimmedString(revisionFile);
        // plain number: legacy revision file format
        if (string != null && string.matches("^\\s*-?\\d+\\s*$")) {
            int revision = Integer.parseInt(string.trim());

            return new Revision(revision);
        }
        final Revision ret = JSonStorage.restoreFromString(string, Revision.TYPE);

        if (ret != null) {
            return ret;
        } else {
            return Revision.NO_REVISION;
        }
    }

    /**
     * Handles a .removed entry, whose content is the removal signature. Server option removals are
     * verified and handed to the server options manager; a file or folder is verified, moved to a
     * numbered backup and journalled, so a revert can bring it back. Any failure becomes
     * FailedActionException.
     */
    protected void removeFile(BackupFileWriter backuplist, InputStream input, String relPath) throws FailedActionException {
        try {
            final String signature = UpdateClient.readEntry(input);
            String filePath = relPath.substring(0, relPath.length() - ".removed".length());
            // "x.serverOptions.removed" removes the server option named "x".
            if (filePath.endsWith(".serverOptions")) {
                new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, this.publicKey);


                this.serverOptionsManager.removeServerOption(filePath.substring(0, filePath.length() - ".serverOptions".length()));
                return;
            }

            final File file = this.convertRelPath(filePath);
            this.logger.info("Remove Abs.File " + file);

            // A file missing under its exact case is skipped without checking the signature, so
            // removal entries for absent files never fail.
            if (!CrossSystem.caseSensitiveFileExists(file)) {
                this.logger.info("File does not exist");
                return;
            }

            this.logger.info("Verify Signature");
            new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, this.publicKey);

            // Backup numbering starts at 0, so "lib/old.jar" first becomes
            // "lib/old.jar.0.updRemoved".
            int i = 0;
            File removed = this.convertRelPath(filePath + "." + i++ + ".updRemoved");

            while (removed.exists()) {
                removed = this.convertRelPath(filePath + "." + i++ + ".updRemoved");
            }
            this.logger.info("Backup: " + removed);
            this.removeFileBackupExisting(file, removed);
            // Journalled after the move succeeded, with both the backup path and the original
            // path.
            backuplist.write(new DeleteFileOrFolderV2(this.convertToRelPath(removed), filePath));

            // The hook receives the entry path including the .removed suffix.
            this.onFileOrFolderRemoved(file, removed, relPath);

        } catch (final Exception e) {

            throw new FailedActionException(e);
        }

    }

    protected void removeFileBackupExisting(File file, File removed) throws ExtIOException, InterruptedException {
        this.logger.info("Rename file to " + removed);
        move(file, removed);
    }

    /**
     * Undoes a journal left by an unfinished or failed installation by calling revert on each
     * entry in file order, with the hooks around each entry. Failures of single entries are logged
     * and collected, and a RevertException follows at the end if any entry failed. The journal is
     * deleted in the finally block even when reverting failed or was interrupted; a missing or
     * empty journal does nothing.
     */
    private void revert() throws RevertException, InterruptedException {
        if (!this.backupFile.exists() || this.backupFile.length() == 0) {
            return;
        }

        // isReverting reports true only while the entries are being walked.
        this.reverting = true;
        this.moduleProgress.setStepID(Module.REVERT);

        BackupFileReader f = null;
        boolean errors = false;

        try {
            f = new BackupFileReader(this.backupFile);
            InstallerAction entry;
            while ((entry = f.read()) != null) {
                entry.setLogger(this.logger);
                this.checkInterruption();
                RevertException revertException = null;
                try {
                    this.onPreRevertEntry(entry);
                    entry.revert(this);

                } catch (RevertException e) {
                    errors = true;
                    revertException = e;
                    this.logger.log(e);
                    this.logger.info("Could not revert " + entry);
                } finally {

                    this.onPostRevertEntry(entry, revertException);

                }
                this.moduleProgress.setStepValue(f.getProgress());
            }
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            throw new RevertException(e);
        } finally {
            this.reverting = false;
            try {
                if (f != null) {
                    f.close();
                }
            } catch (final Throwable e) {
            }
            // Deleting the journal here means a failed revert is not retried on the next run.
            this.backupFile.delete();

        }
        if (errors) {
            throw new RevertException("Reverting errors occured.check Log");
        }

    }




    /**
     * Hooks around each reverted entry; the post hook receives the entry's RevertException, or
     * null on success.
     */
    protected void onPostRevertEntry(InstallerAction entry, RevertException revertException) throws RevertException {
    }

    protected void onPreRevertEntry(InstallerAction entry) throws RevertException {
    }

    /**
     * Used on the failure paths of runPackageInstallation: reverts the journal, then the file
     * list, and logs instead of throwing so the original exception stays the one reported.
     */
    private void revertOnException() {
        try {

            this.logger.info("Revert Update");
            this.revert();
            if (this.filelist != null) {
                this.filelist.revert();

            }

        } catch (final Exception e) {
            this.logger.log(e);
        }

    }

    /**
     * Fetches the changelog only when the answer lists changelog URLs, preferring the package
     * response over the wait response, and stores the text on that response. Called after each
     * request in runUpdateCheck() and createPackage.
     */
    private void runChangelogDownload(final Pkg update) throws TransportException {

        if (update == null) {
            return;
        }
        final PackageResponseInterface pr = update.getPackageResponse();
        final WaitResponseInterface wr = update.getWaitResponse();
        if (pr != null && pr.getChangeLogUrls() != null && pr.getChangeLogUrls().size() > 0) {
            final String txt = this.downloadChangelog(pr.getChangeLogHash(), pr.getChangeLogSize(), pr.getChangeLogUrls());
            pr.setChangeLogText(txt);

        } else if (wr != null && wr.getChangeLogUrls() != null && wr.getChangeLogUrls().size() > 0) {
            final String txt = this.downloadChangelog(wr.getChangeLogHash(), wr.getChangeLogSize(), wr.getChangeLogUrls());
            wr.setChangeLogText(txt);
        }

    }

    /**
     * Tallies of one uninstall pass: files deleted, entries skipped by exclude patterns, entries
     * under blocked folders, and failures grouped by reason text. add merges another result into
     * this one, so runUninstallation builds one total from many.
     */
    public static class UninstallResult {

        public UninstallResult() {
            this.failedToRemove = new HashMap<String, HashSet<File>>();
            this.deleted = 0;
            this.blocked = 0;
        }
        private UninstallResult(HashMap<String, HashSet<File>> failedToRemove, long deleted, long ignored, long blocked) {
            this.failedToRemove = failedToRemove;
            this.deleted = deleted;
            this.ignored = ignored;
            this.blocked = blocked;
        }
        /**
         * Counts failed files across all reasons; a null map counts as 0.
         */
        public int countFailedPaths() {
            if (this.failedToRemove == null) {
                return 0;
            }
            int ret = 0;
            for (Map.Entry<String, HashSet<File>> es : failedToRemove.entrySet()) {
                ret += es.getValue().size();
            }
            return ret;
        }
        /**
         * Flattens every reason group into one set, so a file listed under two reasons appears
         * once.
         */
        public Collection<File> listFailedToRemove() {
            HashSet<File> ret = new HashSet<File>();
            if (this.failedToRemove != null) {

                for (Map.Entry<String, HashSet<File>> es : failedToRemove.entrySet()) {
                    ret.addAll(es.getValue());
                }
            }
            return ret;
        }
        /**
         * Failure groups are merged by reason key and the three counters summed.
         */
        public void add(UninstallResult add) {
            if (add.countFailedPaths() > 0) {
                for (final Map.Entry<String, HashSet<File>> es : add.failedToRemove.entrySet()) {
                    ensureList(es.getKey()).addAll(es.getValue());

                }
            }
            this.deleted += add.deleted;
            this.ignored += add.ignored;
            this.blocked += add.blocked;
        }
        protected HashSet<File> ensureList(final String key) {
            if (this.failedToRemove == null) {
                this.failedToRemove = new HashMap<String, HashSet<File>>();
            }
            HashSet<File> lst = this.failedToRemove.get(key);
            if (lst == null) {
                this.failedToRemove.put(key, lst = new HashSet<File>());

            }
            return lst;
        }

        public HashMap<String, HashSet<File>> getFailedToRemove() {
            return failedToRemove;
        }
        public void addFailed(String reason, File file) {
            ensureList(reason).add(file);
        }
        public void incDeleted(int i) {
            this.deleted += i;

        }
        public void setFailedToRemove(HashMap<String, HashSet<File>> failedToRemove) {
            this.failedToRemove = failedToRemove;
        }
        public long getDeleted() {
            return deleted;
        }
        public void setDeleted(long deleted) {
            this.deleted = deleted;
        }
        public long getIgnored() {
            return ignored;
        }
        public void setIgnored(long ignored) {
            this.ignored = ignored;
        }
        public long getBlocked() {
            return blocked;
        }
        public void setBlocked(long blocked) {
            this.blocked = blocked;
        }

        public HashMap<String, HashSet<File>> failedToRemove;
        public long                           deleted;
        public long ignored;
        public long blocked;

    }


    /**
     * Uninstalls according to .%repoconfig/uninstall.json, whose repo must equal the application
     * identifier. Steps run in this order: metadata files, the temp download folder, extension
     * config files, commands for the running OS, then the rules. Command failures are logged and
     * do not stop the run, and the returned result sums every deletion and failure.
     */
    public UninstallResult runUninstallation(UninstallOptions options, UninstallStatusInterface status) throws InterruptedException, UninstallException {
        UninstallResult ret = new UninstallResult();
        this.moduleProgress.setStepID(Module.UNINSTALL_EXECUTE);

        final UninstallInfo uninstall;
        try {
            final File file = this.getPathBuilder().fromRelPath(this, ".%repoconfig/uninstall.json");
            uninstall = JSonStorage.restoreFromString(IO.readFileToString(file), UninstallInfo.TYPE);
        } catch (IOException e1) {
            throw UninstallException.create(e1);

        }
        if (!StringUtils.equals(uninstall.getRepo(), this.getSetup().getApplicationIdentifier())) {
            throw new UninstallException("Rep Mismatch: " + uninstall.getRepo() + "!=" + this.getSetup().getApplicationIdentifier());
        }
        this.moduleProgress.reset();
        ArrayList<Throwable> errors = new ArrayList<Throwable>();

        final List<UninstallInfo.ExecuteRule> execute = uninstall.getExecute();


        // The command phase takes 30 % of the step only when there are commands.
        moduleProgress.setStepVolume(execute != null && execute.size() > 0 ? 0.3 : 0);
        moduleProgress.setIndeterminated(true);

        // Removes the failed-cleanups file, the file list and the server options file, each with
        // its parent folder when that can be removed too.
        if (options.isMeta()) {
            ret.add(deleteFileAndFolderIfEmpty(getPathBuilder().getFailedCleanupsFile(this)));
            ret.add(deleteFileAndFolderIfEmpty(getPathBuilder().getFilelist(this)));
            ret.add(deleteFileAndFolderIfEmpty(getPathBuilder().getServerOptionsFilePath(this)));
        }
        try {
            // The temp download folder holds the package and .rev files that download wrote.
            final File tmp = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier());
            if (tmp.exists()) {
                ret.incDeleted(Files.deleteRecursive(tmp, false));

            }

        } catch (IOException e1) {
            this.getLogger().log(e1);

        }
        if (options.isExtensions()) {
            final String extensions = this.getPathBuilder().getOptionalConfigPath(this);

            // For an optional config path whose name is "ext", this matches "ext.a.json" or
            // "EXT.b.c.json" in the same folder, case-insensitively.
            final Pattern startPattern = Pattern.compile("^" + Pattern.quote(new File(extensions).getName()) + "\\..+\\.json$", Pattern.CASE_INSENSITIVE);
            final File[] deleteFiles = Application.getResource(extensions).getParentFile().listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return startPattern.matcher(name).matches();
                }
            });
            if (deleteFiles != null) {

                for (File f : deleteFiles) {
                    ret.add(deleteFileAndFolderIfEmpty(f));
                }
            }

        }

        if (execute != null) {
            int count = 0;
            for (final UninstallInfo.ExecuteRule er : execute) {
                // Only rules for the running OS family run.
                if (CrossSystem.getOSFamily() == er.getOs()) {
                    try {

                        for (int i = 0; i < er.getCmd().length; i++) {
                            final String cm = er.getCmd()[i];
                            // Arguments starting with ".%" are replaced in place by absolute paths
                            // through the path builder, so ".%repoconfig/x.sh" becomes a full path
                            // under the repo config folder.
                            if (cm.startsWith(".%")) {
                                try {
                                    er.getCmd()[i] = this.getPathBuilder().fromRelPath(this, cm).getAbsolutePath();
                                } catch (final Throwable e) {
                                    errors.add(e);
                                    this.getLogger().log(e);

                                }
                            }

                        }

                        this.getLogger().info("Execute " + Arrays.toString(er.getCmd()));
                        final ProcessBuilder pb = ProcessBuilderFactory.create(er.getCmd());
                        if (er.getDir() != null) {

                            final String dir = this.getPathBuilder().fromRelPath(this, er.getDir()).getAbsolutePath();
                            this.getLogger().info("Run in " + dir);
                            pb.directory(new File(dir));
                        }
                        final ProcessOutput results = ProcessBuilderFactory.runCommand(pb);
                        this.getLogger().info("StdOut " + results.getStdOutString());
                        this.getLogger().info("ErrOut " + results.getErrOutString());
                    } catch (final Throwable e) {
                        errors.add(e);
                        this.getLogger().log(e);
                    }
                }
                // Progress advances for every rule, including those for other OS families.
                moduleProgress.setStepValue(count++, execute.size());
            }
        }
        moduleProgress.fillStep();
        moduleProgress.setStepID(Module.UNINSTALL);
        moduleProgress.setStepVolume(1);
        if (options.isRules()) {
            // The revision file goes first; its result is not added to ret.
            deleteFileAndFolderIfEmpty(getPathBuilder().getRevisionFile(this));
            for (UninstallResult ur : applyUninstallRules(uninstall.getRules())) {
                ret.add(ur);
            }
        }

        moduleProgress.fillStep();

        return ret;
    }

    /**
     * Deletes file, then makes one attempt on its parent folder. A failure on the file itself is
     * recorded with its reason, while a failure on the parent only ends the attempt. Each success
     * adds 1 to deleted, so a file together with its folder gives 2.
     */
    protected UninstallResult deleteFileAndFolderIfEmpty(File file) {
        UninstallResult ret = new UninstallResult();
        int i = 0;

        // delete the file and, if possible, its parent folder
        while (i < 2 && file.exists()) {
            try {
                this.deleteFile(file);
                ret.incDeleted(1);
            } catch (ExtIOException e) {
                if (i == 0) {
                    String reason = deleteExceptionToReasonText(file, e);
                    ret.addFailed(reason, file);
                }

                return ret;
            }
            file = file.getParentFile();
            i++;
        }
        return ret;

    }

    /**
     * Merges the rules per directory, then runs processUninstallRules on each directory and on
     * every backup folder that removeFile left beside it, returning one result per processed
     * folder.
     */
    protected List<UninstallResult> applyUninstallRules(List<UninstallInfo.UninstallRule> uninstallRules) throws InterruptedException {

        List<UninstallResult> results = new ArrayList<UninstallResult>();
        UninstallResult result;
        if (uninstallRules != null) {

            List<String> directories = new ArrayList<String>();
            HashMap<String, List<Matcher>> includes = new HashMap<String, List<Matcher>>();
            HashMap<String, List<Matcher>> excludes = new HashMap<String, List<Matcher>>();

            for (final UninstallInfo.UninstallRule uninstallRule : uninstallRules) {
                final String directory = uninstallRule.getDir();
                try {

                // A rule whose folder resolves to the application root is refused, so a single
                // rule cannot target the whole installation; a rule whose canonical path cannot be
                // resolved is skipped too.
                if (Application.getResource(directory).getCanonicalFile().equals(Application.getResource("").getCanonicalFile())) {
                        throw new IOException("Bad Rule. Base dir resolves to connect root. " + JSonStorage.serializeToJson(uninstallRule));

                }
                } catch (IOException e) {
                    this.getLogger().log(e);
                    continue;
                }
                // A rule without an OS applies on every OS family.
                if (directory != null && (uninstallRule.getOs() == null || uninstallRule.getOs() == CrossSystem.getOSFamily())) {

                    this.getLogger().info("Parse Rule|Directory:" + directory + "\r\n" + JSonStorage.serializeToJson(uninstallRule));

                    // Rules for the same directory are merged: their include and exclude patterns
                    // are pooled and identical pattern strings are kept once.
                    if (!directories.contains(directory)) {
                        directories.add(directory);
                    }
                    final String[] includePatterns = uninstallRule.getInclude();
                    if (includePatterns != null) {
                        List<Matcher> list = includes.get(directory);
                        if (list == null) {
                            list = new ArrayList<Matcher>();
                        }
                        for (String includePattern : includePatterns) {
                            // Null or empty pattern strings are ignored.
                            if (!StringUtils.isNotEmpty(includePattern)) {
                                continue;
                            }

                            boolean found = false;
                            for (Matcher mtr : list) {
                                if (mtr.pattern().pattern().equals(includePattern)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                // Each pattern becomes one Matcher, reset for every path during
                                // the walk.
                                list.add(Pattern.compile(includePattern).matcher(""));
                            }
                        }
                        if (list.size() > 0) {
                            includes.put(directory, list);
                        }

                    }
                    final String[] excludePatterns = uninstallRule.getExclude();
                    if (excludePatterns != null) {
                        List<Matcher> list = excludes.get(directory);
                        if (list == null) {
                            list = new ArrayList<Matcher>();
                        }

                        for (String excludePattern : excludePatterns) {

                            if (!StringUtils.isNotEmpty(excludePattern)) {
                                continue;
                            }
                            boolean found = false;
                            for (Matcher mtr : list) {
                                if (mtr.pattern().pattern().equals(excludePattern)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                list.add(Pattern.compile(excludePattern).matcher(""));
                            }
                        }
                        if (list.size() > 0) {

                            excludes.put(directory, list);
                        }
                    }
                }
            }

            // extra counts processed backup folders, so the progress total grows as they are
            // found.
            int extra = 0;
            for (int index = 0; index < directories.size(); index++) {
                String directory = directories.get(index);
                File base = this.getPathBuilder().fromRelPath(this, directory);

                result = processUninstallRules(base, includes.get(directory), excludes.get(directory));
                results.add(result);
                // process extra folders with updRemoved endings
                if (base.getParentFile().exists()) {

                    // Matches sibling folders left by removeFile for this directory: base
                    // "plugins" matches "plugins.0.updRemoved" and "plugins.3.UPDREMOVED", since
                    // (?i) applies only to the suffix after the quoted name.
                    final Pattern parent = Pattern.compile(Pattern.quote(base.getName()) + "(?i)\\.\\d+\\.updRemoved$");
                    File[] list = base.getParentFile().listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String name) {
                            if (new File(dir, name).isDirectory()) {
                                return parent.matcher(name).matches();
                            }
                            return false;
                        }
                    });
                    for (File updRemoved : list) {
                        extra++;
                        result = processUninstallRules(updRemoved, includes.get(directory), excludes.get(directory));
                        results.add(result);
                        this.moduleProgress.setStepValue(index + extra, directories.size() + extra);
                    }
                }

            }
        }
        return results;
    }

    /**
     * Hooks around each deletion; an InstallException from either one is logged, and when it comes
     * from the pre hook the file is not deleted and is recorded as failed without a reason.
     */
    protected void onPreUninstallEntry(String relPath, File file) throws InstallException {
    }

    protected void onPostUninstallEntry(String relPath, File deleted, boolean result) throws InstallException {

    }

    /**
     * Walks base and deletes every entry whose normalised relative path matches an include
     * pattern, unless an exclude pattern matched first. Nothing happens when base is missing or
     * there are no includes. An excluded entry also blocks its folder and every folder above it
     * from deletion. Interruption is checked per entry, carried out of the walk inside a
     * RuntimeException and rethrown as InterruptedException.
     */
    protected UninstallResult processUninstallRules(final File base, final List<Matcher> includes, final List<Matcher> excludes) throws InterruptedException {
        final HashMap<String, HashSet<File>> failedToRemove = new HashMap<String, HashSet<File>>();
        final AtomicLong deleted = new AtomicLong(0l);
        final AtomicLong ignored = new AtomicLong(0l);
        final AtomicLong blocked = new AtomicLong(0l);
        if (base.exists() && includes != null && includes.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Process Rule(s)|Directory:" + base + "\r\n");
            if (excludes != null && excludes.size() > 0) {

                for (final Matcher matcher : excludes) {
                    sb.append("Exclude-Patterns:" + matcher.pattern().pattern() + "\r\n");
                }
            } else {

                sb.append("No Exclude-Patterns:\r\n");
            }
            for (final Matcher matcher : includes) {
                sb.append("Include-Patterns:" + matcher.pattern().pattern() + "\r\n");
            }

            this.getLogger().info(sb.toString());
            try {
                Files.walkThroughStructureReverse(new Files.Handler<RuntimeException>() {
                    private final HashSet<String> blockedPaths = new HashSet<String>();

                    private final String getRelativePath(File base, File f) {
                        final String relPath = Files.getRelativePath(base, f);

                        // Backslashes become slashes and backup suffixes are stripped, so backups
                        // match the patterns of their originals: "lib\a.jar.updRevertBackup2"
                        // becomes "lib/a.jar", and folders get a trailing slash.
                        final String ret = relPath.replaceAll("\\\\", "/").replaceFirst("(\\.\\d+\\.updRemoved)$", "").replaceFirst("(\\.updRevertBackup\\d+)$", "");
                        if (f.isDirectory()) {
                            return ret + "/";
                        }
                        return ret;

                    }

                    @Override
                    public void intro(File f) throws RuntimeException {

                    }

                    @Override
                    public void onFile(File f) throws RuntimeException {
                        if (Thread.interrupted()) {
                            throw new RuntimeException(new InterruptedException());
                        }

                        final String matcherRelPath = getRelativePath(base, f);

                        // Blocked entries are only counted; they are neither excluded nor deleted.
                        if (this.isBlocked(matcherRelPath)) {
                            blocked.incrementAndGet();
                            return;
                        }

                        if (excludes != null) {

                            for (final Matcher matcher : excludes) {

                                if (matcher.reset(matcherRelPath).matches()) {

                                    // Excluding "lib/keep.txt" blocks "lib/", and excluding folder
                                    // "cfg/" blocks "cfg/" itself.
                                    ignored.incrementAndGet();
                                    // block child paths from beeing deleted.
                                    if (matcherRelPath.endsWith("/")) {
                                        this.blockedPaths.add(matcherRelPath);
                                    } else {
                                        this.blockedPaths.add(matcherRelPath.substring(0, matcherRelPath.lastIndexOf("/") + 1));
                                    }

                                    return;
                                }
                            }
                        }

                        // Only the first matching include is applied; its pattern appears in the
                        // log line.
                        for (final Matcher matcher : includes) {

                            if (matcher.reset(matcherRelPath).matches()) {
                                boolean result = false;
                                String reason = null;
                                try {
                                    final String realRelPath = UpdateClient.this.pathBuilder.toRelPath(UpdateClient.this, f);
                                    UpdateClient.this.onPreUninstallEntry(realRelPath, f);
                                    try {
                                        try {
                                            UpdateClient.this.deleteFile(f);
                                            result = true;
                                        } catch (final Throwable e) {
                                            UpdateClient.this.logger.log(e);
                                            reason = deleteExceptionToReasonText(f, e);
                                            result = false;
                                        }

                                        // Folders get one more try after a second, and the reason
                                        // from the first failure is kept.
                                        if (!result && f.isDirectory()) {
                                            try {
                                                // wait one second. maybe files werent deleted fast enough
                                                Thread.sleep(1000);
                                            } catch (final InterruptedException e) {
                                                throw new RuntimeException(e);
                                            }
                                            try {
                                                UpdateClient.this.deleteFile(f);
                                                result = true;
                                            } catch (final Throwable e) {
                                                UpdateClient.this.logger.log(e);
                                                result = false;
                                                // do not set reason. already set
                                            }
                                        }
                                    } finally {
                                        UpdateClient.this.onPostUninstallEntry(realRelPath, f, result);
                                    }
                                } catch (final InstallException e) {
                                    UpdateClient.this.getLogger().log(e);

                                }
                                // Failures are grouped by reason text; a failure without a reason
                                // is stored under a null key.
                                if (!result) {
                                    HashSet<File> lst = failedToRemove.get(reason);

                                    if (lst == null) {
                                        failedToRemove.put(reason, lst = new HashSet<File>());

                                    }
                                    lst.add(f);

                                } else {
                                    deleted.incrementAndGet();

                                }

                                UpdateClient.this.getLogger().info("Uninstall: " + f + " \t(" + base + "/" + matcher.pattern().pattern() + ") Success: " + result);

                                return;
                            }
                        }

                    }

                    // A folder is blocked when a blocked path starts with it, so a block on
                    // "lib/sub/" also protects "lib/"; the path "/" is blocked as soon as anything
                    // is blocked.
                    private final boolean isBlocked(String relPath) {
                        if (relPath.endsWith("/")) {
                            for (String blockedPath : blockedPaths) {
                                if (blockedPath.startsWith(relPath)) {
                                    return true;
                                }
                            }
                        }
                        if ("/".equals(relPath) && blockedPaths.size() > 0) {
                            return true;
                        }

                        return false;
                    }
                    @Override
                    public void outro(File f) throws RuntimeException {

                    }
                }, base);
            } catch (final RuntimeException e) {

                // Unwraps the interruption tunnelled out of the walk; other runtime errors pass
                // through.
                if (e.getCause() != null && e.getCause() instanceof InterruptedException) {
                    throw (InterruptedException) e.getCause();
                }
                throw e;

            }

        }
        return new UninstallResult(failedToRemove, deleted.get(), ignored.get(), blocked.get());
    }


    /**
     * Picks the reason text in this order: the cause's message, the cause's class name, then the
     * exception's class name. The file's canonical path, a following colon and spaces are then
     * removed, so a cause message "/opt/app/x.dll: Access denied" becomes "Access denied".
     */
    protected String deleteExceptionToReasonText(File f, Throwable e) {
        String reason = null;
        if (StringUtils.isEmpty(reason) && e.getCause() != null) {
            reason = e.getCause().getMessage();

        }
        if (StringUtils.isEmpty(reason) && e.getCause() != null) {
            reason = e.getCause().getClass().getSimpleName();

        }
        if (StringUtils.isEmpty(reason)) {
            reason = e.getClass().getSimpleName();
        }
        if (reason != null) {
            try {
                // The path is quoted, so characters in it are not read as regex syntax.
                reason = reason.replaceAll(Pattern.quote(f.getCanonicalPath())+":?\\s*", "");
            } catch (IOException e1) {
                this.getLogger().log(e1);

            }
            reason = reason.trim();
        }
        return reason;
    }
    /**
     * Downloads without a preferred mirror.
     */
    public File runPackageDownload() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        return runPackageDownload(null);
    }
    /**
     * Acts on the stored answer: EMPTY writes the revision file and returns null, URL downloads
     * with no time limit, starting with preferredMirror when it is in the list, and any other
     * status throws IllegalStateException.
     */
    public File runPackageDownload(DownloadMirror preferredMirror) throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        this.moduleProgress.setStepVolume(0.15);

        switch (this.update.getResponseStatus()) {

        case EMPTY:

            this.moduleProgress.setStepVolume(1.0);
            this.moduleProgress.fillStep();
            this.internalWriteRevision();
            return null;

        case URL:

            // Only a destination below the local revision is refused; an equal one still
            // downloads.
            if (this.update.getPackageResponse().getDestRevision() < this.getCurrentRevision().getId()) {
                throw new InstallException("The new Revision " + this.update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + this.getCurrentRevision());
            }
            this.moduleProgress.setStepVolume(0.35);
            this.moduleProgress.setStepID(Module.DOWNLOAD);
            return this.download(-1, preferredMirror);

        default:
            throw new IllegalStateException("Ilegal Response: " + this.update.getResponseStatus());

        }
    }

    /**
     * Decrypts when needed and decompresses the downloaded package into <package>.awf and returns
     * that file, which is the form installPackage reads when awfFormat is true. The compressed
     * package is deleted only after the whole stream was written; any failure becomes
     * InstallException, while interruption and runtime errors are logged and rethrown unchanged.
     */
    public File runPackageExtraction(final File localFile) throws InterruptedException, InstallException {
        File preExtractZip = null;

        try {

            this.moduleProgress.setStepID(Module.EXTRACTION);
            this.moduleProgress.setStepVolume(0.3);
            this.checkInterruption();
            final PackageResponseInterface pkg = this.getUpdate().getPackageResponse();

            final long contentSize = pkg.getContentSize();
            // Space for the unpacked content is checked beside the package; without a known
            // content size there is no check.
            if (contentSize > 0) {

                this.checkFreeDiskSpace(localFile.getParentFile(), contentSize);
            }

            InputStream fis = null;
            boolean deleteFile = false;
            try {

                this.getWorkingDirectory().mkdirs();

                fis = new FileInputStream(localFile);
                InputStream xzInput;
                if (pkg.isEncrypted()) {

                    final byte[] encryptWith = this.createKey();
                    final IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    final SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                    xzInput = new XZInputStream(new CipherInputStream(fis, cipher));

                } else {

                    xzInput = new XZInputStream(fis);
                }
                this.logger.info("Start Extracting.." + localFile);

                this.buffer = new byte[64 * 1024];
                // An existing .awf file is deleted first; if that fails, the FileOutputStream
                // below truncates it anyway.
                preExtractZip = new File(localFile.getAbsolutePath() + ".awf");
                this.logger.info("Extracting to" + preExtractZip + " exists " + preExtractZip.exists());

                this.logger.info("Free Space: " + preExtractZip.getUsableSpace());
                int len;
                this.logger.info("Pre Extract ");
                if (preExtractZip.exists() && !preExtractZip.delete()) {
                    this.logger.info("Could not delete existing " + preExtractZip);
                }
                long total = 0;
                OutputStream out = new FileOutputStream(preExtractZip);
                try {
                    while ((len = xzInput.read(this.buffer)) >= 0) {
                        this.checkInterruption();
                        if (len > 0) {
                            out.write(this.buffer, 0, len);
                        }
                        total += len;
                        // Progress is capped at the content size, so an output longer than
                        // announced still shows 100 %.
                        this.moduleProgress.setStepValue(Math.min(pkg.getContentSize(), total), pkg.getContentSize());
                    }
                } finally {
                    try {
                        out.close();
                    } catch (final Exception e) {
                    }
                    try {
                        xzInput.close();
                    } catch (final Exception e) {
                    }

                }
                this.logger.info("End Extracting " + total);

                deleteFile = true;
            } catch (final MalformedURLException e) {
                throw new InstallException(e);
            } catch (final IOException e) {
                throw new InstallException(e);
            } catch (final NoSuchAlgorithmException e) {
                throw new InstallException(e);
            } catch (final NoSuchPaddingException e) {
                throw new InstallException(e);
            } catch (final InvalidKeyException e) {
                throw new InstallException(e);
            } catch (final InvalidAlgorithmParameterException e) {
                throw new InstallException(e);
            } finally {
                this.buffer = null;
                try {

                    fis.close();
                } catch (final Throwable e) {
                }
                // Set only after the full stream was written, so a failed extraction keeps the
                // package for another try.
                if (deleteFile) {
                    localFile.delete();
                }
            }

        } catch (final InterruptedException e) {
            this.logger.log(e);
            throw e;
        } catch (final RuntimeException e) {
            this.logger.log(e);

            throw e;
        } finally {
            this.moduleProgress.fillStep();

        }

        return preExtractZip;
    }

    public void runPackageInstallation(File file) throws InterruptedException, InstallException {
        runPackageInstallation(file, false);
    }

    /**
     * Installs a downloaded or pre-extracted package in fixed order: revert any journal left from
     * an earlier attempt, install the package entries, run extension installations and save server
     * options, apply client options, then clean up the journal. Any InstallException, runtime
     * error or interruption reverts the journal and the file list before being rethrown, and every
     * phase records a timestamp in installPackageResult.
     */
    public void runPackageInstallation(File localFile, boolean awfFormat) throws InterruptedException, InstallException {
        if (installPackageResult == null) {
            installPackageResult = new InstallationResult();

        }

        try {

            this.installPackageResult.reachedStartTime();
            this.checkInterruption();

            this.moduleProgress.setStepID(Module.PREPARE_INSTALL);
            this.moduleProgress.setStepVolume(0.2);
            // A leftover journal is reverted before anything new is written; a failure there is
            // logged and does not stop the installation.
            try {
                this.revert();
            } catch (final RevertException e) {

                this.logger.log(e);
                this.checkInterruption();
            }
            this.installPackageResult.reachedInitRevertTime();

            this.moduleProgress.setStepVolume(0.55);

            this.installPackage(localFile, awfFormat);

            this.installPackageResult.reachedInstalledPackageTime();

            this.moduleProgress.setStepVolume(0.5);
            try {
                // Extensions run after the package entries, with access to the journal file, and
                // server options are saved only when they succeeded.
                this.extensionManager.runInstallation(this.serverOptionsManager, this.backupFile);
                this.serverOptionsManager.save();
            } catch (final InstallException e) {
                throw e;
            } catch (final Exception e) {
                throw new InstallException(e);
            }
            this.installPackageResult.reachedInstalledExtensionsTime();

            this.moduleProgress.setStepVolume(1.0);

            try {
                // Client options come after extensions; cleanup then consumes the journal, after
                // which the installation can no longer be reverted. A CleanupException only leaves
                // entries for retryFailedCleanups.
                this.applyClientOptions(this.clientOptionsMap);
                this.cleanup(this.clientOptionsMap);
            } catch (final CleanupException e1) {
                // log is done in cleanup
            }

            this.installPackageResult.reachedInstalledClientOptionsTime();


            this.moduleProgress.fillStep();
            this.installPackageResult.reachedStopTime();
        } catch (final InterruptedException e) {
            // The three failure paths are the same: log, fill the progress, revert, record the
            // time and rethrow.
            this.logger.log(e);
            this.moduleProgress.setStepVolume(1.0);
            this.revertOnException();
            this.installPackageResult.reachedRevertedOnExceptionTime();
            throw e;
        } catch (final RuntimeException e) {
            this.logger.log(e);
            this.moduleProgress.setStepVolume(1.0);
            this.revertOnException();
            this.installPackageResult.reachedRevertedOnExceptionTime();
            throw e;
        } catch (final InstallException e) {
            this.logger.log(e);
            this.moduleProgress.setStepVolume(1.0);
            this.revertOnException();
            this.installPackageResult.reachedRevertedOnExceptionTime();
            throw e;
        } finally {
            this.moduleProgress.fillStep();
        }
    }

    public InstallationResult getInstallPackageResult() {
        return installPackageResult;
    }

    public void setInstallPackageResult(InstallationResult installPackageResult) {
        this.installPackageResult = installPackageResult;
    }

    /**
     * Measures download speed by downloading the current package with a limit of ms milliseconds
     * and returns the rate from getDownloadSpeedBps, or -1 when the answer carries no package URL.
     * A finished or partial package file stays where download left it.
     */
    public long runPackageSpeedtest(int ms) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {

        this.moduleProgress.setStepVolume(0.15);

        switch (this.update.getResponseStatus()) {

        case URL:

            if (this.update.getPackageResponse().getDestRevision() < this.getCurrentRevision().getId()) {
                throw new InstallException("The new Revision " + this.update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + this.getCurrentRevision());
            }
            this.moduleProgress.setStepVolume(0.35);
            this.moduleProgress.setStepID(Module.SPEEDTEST);

            final long timeStamp = System.currentTimeMillis();
            try {
                this.download(ms, null);
            } catch (DownloadTimeoutException e) {
                // A reached time limit is the normal end of a speed test.
                return this.getDownloadSpeedBps();
            } catch (final InterruptedException e) {
                Thread.interrupted();
                // A plain interruption is rethrown when no speed was measured yet or a positive
                // limit had not elapsed: with ms 5000, an interruption after 2 s rethrows, one
                // after 6 s returns the measured speed. The interrupt flag is cleared first.
                if (this.getDownloadSpeedBps() < 0 || ms > 0 && System.currentTimeMillis() - timeStamp < ms) {
                    throw e;
                }
                return this.getDownloadSpeedBps();

            }
            return this.getDownloadSpeedBps();

        default:
            return -1l;

        }

    }

    /**
     * Sends one package request to updateServer with the UID and ping loaded first and stores the
     * answer in update. currentUpdateServer points at updateServer only during the call and is
     * restored afterwards, even on failure; the caller decides whether to keep the server.
     */
    public void runUpdateCheck(String updateServer) throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException {
        String before = getUpdateServer();
        try {
        this.currentUpdateServer = updateServer;
        this.ensureUID();
        this.ensurePing();
        final Pkg req = this.createPkgRequest();

        this.update = this.get(req);
        } finally {
            this.currentUpdateServer = before;
        }
    }

    /**
     * The first attempt runs with the proxy selector's authentication and no-connection dialogs
     * disabled for this thread; any failure other than interruption leads to one more attempt with
     * them allowed, and they are disabled again after it succeeds. After a successful request the
     * changelog is fetched, LASTCHANCE throws, EMPTY writes the revision file, a LOCKED error
     * throws ServerLockedException and any other ERROR throws PackageCreateException.
     */
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {

        httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
        httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
        try {
        runPackageRequestAndServerSelection();
    } catch (final InterruptedException e) {
        throw e;
    } catch (final Throwable e) {
        // retry once and allow proxy dialogs this time
        httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(true);
        httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(true);
        runPackageRequestAndServerSelection();
        httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
        httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
    }

    this.runChangelogDownload(this.update);
    // Thrown after the changelog was fetched, so the exception's answer already carries the text.
    if (this.update.getResponseStatus() == ResponseStatus.LASTCHANCE) {
        throw new LastChanceException(this.update);
    }

    if (this.update.getResponseStatus() == ResponseStatus.EMPTY) {
        this.internalWriteRevision();

    }
    this.checkLocked(this.update);

    if (this.update.getResponseStatus() == ResponseStatus.ERROR) {
        throw new PackageCreateException(this.update);
    }

    }

    /**
     * Tries the current server first, then every other configured server in order, returning on
     * the first successful request and making that server current. Offline and transport failures
     * move on, and the first one is thrown when every server failed. A transport failure on one of
     * the other servers that was caused by a proxy selection problem or an interruption ends the
     * search at once.
     */
    protected void runPackageRequestAndServerSelection() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException,
            UpdateServerOfflineException, ProxySelectorException {
        Exception exception = null;
        String latestActive = getUpdateServer();
        try {
            if (latestActive != null) {
                this.runUpdateCheck(latestActive);
                return;
            }

        } catch (final UpdateServerOfflineException e) {
            this.logger.log(e);
            if (exception == null) {
                exception = e;
            }

        } catch (TransportException e) {
            this.logger.log(e);
            if (exception == null) {
                exception = e;
            }
        }
        // The server already tried above is skipped.
        for (final String s : this.updateServers) {
            if (!StringUtils.equals(latestActive, s)) {
                try {
                    this.runUpdateCheck(s);
                    // successful request: remember this server as the current one
                    this.currentUpdateServer = s;
                    return;
                } catch (final UpdateServerOfflineException e) {

                    if (exception == null) {
                        exception = e;
                    }
                } catch (TransportException e) {
                    this.logger.log(e);
                    if (exception == null) {
                        exception = e;
                    }
                    // These causes would repeat on every server, so they are thrown instead of
                    // trying the next one.
                    ProxySelectorException pse = Exceptions.getInstanceof(e, ProxySelectorException.class);
                    if (pse != null) {
                        throw pse;
                    }
                    InterruptedException in = Exceptions.getInstanceof(e, InterruptedException.class);
                    if (in != null) {
                        throw in;
                    }

                }

            }

        }
        // Only offline and transport failures are collected, so the WTFException branch does not
        // occur with the checks above.
        if (exception != null) {
            if (exception instanceof UpdateServerOfflineException) {
                throw (UpdateServerOfflineException) exception;
            } else if (exception instanceof TransportException) {
                throw (TransportException) exception;
            }
            // should not happen
            throw new WTFException(exception);

        }
        throw new WTFException("Could not Reach UpdateServer");
    }

    public void setJarMergingEnabled(final boolean b) {
        this.jarMergingEnabled = b;

    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    public void setModuleProgress(final ModuleProgress moduleProgress) {
        this.moduleProgress = moduleProgress;
    }

    public void setRunType(final RunType runType) {
        this.runType = runType;
    }

    public void setUpdate(final Pkg update) {
        this.update = update;
    }

    /**
     * Fetches the UID once per instance; a temporary UID from fetchUID also counts as set for the
     * rest of this instance.
     */
    protected synchronized void ensureUID() throws TransportException {
        if (StringUtils.isEmpty(this.uid)) {
            this.uid = this.fetchUID();
        }
    }

    /**
     * Loads the ping once per instance: a missing, unreadable, empty or invalid file leaves the
     * empty string, which is non-null and so keeps the file from being read again.
     */
    protected synchronized void ensurePing() {
        if (ping == null) {
            try {
                if (pingFile.exists()) {

                    ping = IO.readFileToTrimmedString(pingFile);
                }
            } catch (Throwable e) {
                getLogger().log(e);
            }
            if (StringUtils.isEmpty(ping) || !isValidPingPong(ping)) {
                ping = "";
            }
        }
    }

    private volatile String ping = null;

    public String getPing() {
        return ping;
    }

    /**
     * Accepts only a non-empty string of Base64 characters that differs from the current ping; the
     * new value is kept in memory and written to the ping file with data and metadata sync, a
     * write failure only logged.
     */
    public synchronized void setPong(String pong) {
        if (isValidPingPong(pong) && !StringUtils.equals(ping, pong)) {
            ping = pong;
            try {
                IO.secureWrite(pingFile, pong.getBytes("UTF-8"), IO.SYNC.META_AND_DATA);
            } catch (Throwable e) {
                getLogger().log(e);
            }
        }

    }

    /**
     * Only letters, digits, "/", "+" and "=" are allowed, and at least one of them.
     */
    protected boolean isValidPingPong(String pingpong) {
        return pingpong != null && pingpong.matches("^[a-zA-Z0-9/+=]+$");
    }

    /**
     * Accepts two layouts: digits, then "." or "_", then Base64 characters with one optional
     * trailing character, such as "5.abc="; or digits, "_", digits, "_" and alphanumerics followed
     * by anything, such as "12_34_abc".
     */
    protected boolean isValidUID(final String uid) {
        if (uid != null) {
            if (uid.matches("^\\d+(\\.|_)[a-zA-Z0-9/+=]+.?$")) {
                // old valid uid
                return true;
            } else if (uid.matches("^\\d+_\\d+_[a-zA-Z0-9]+.*$")) {
                // new valid uid
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored UID when the file holds a valid one; otherwise asks the server, and a
     * valid answer is written to the file and returned. When both fail, a temporary UID
     * "<millis>_<random long>_<reason>" is returned, with the reason such as invalid_stored or
     * empty_respone describing the last failure; it is not written, so a new process asks the
     * server again. A failure to write a valid answer throws TransportException.
     */
    protected synchronized String fetchUID() throws TransportException {
        final File file = this.uidFile;
        String error = null;
        if (file.exists()) {
            this.logger.info("UID File: " + file);
            try {
                final String ret = IO.readFileToTrimmedString(file);
                if (StringUtils.isEmpty(ret)) {
                    this.logger.info("FUID: empty!");
                    error = "empty_stored";
                } else if (this.isValidUID(ret)) {
                    this.logger.info("FUID(valid):" + ret);
                    return ret;
                } else {
                    this.logger.info("FUID(invalid): " + ret);
                    error = "invalid_stored";
                }
            } catch (final IOException e) {
                error = "exception_stored";
                this.getLogger().log(e);
            }
        }
        final String ret = this.createUID();
        if (!StringUtils.isEmpty(ret)) {
            if (this.isValidUID(ret)) {
                this.logger.info("RUID(valid): " + ret);
                try {
                    IO.secureWrite(file, ret.getBytes("UTF-8"));
                } catch (final UnsupportedEncodingException e) {
                    // should never happen
                    throw new TransportException(e);
                } catch (final IOException e) {
                    throw new TransportException(e);
                }
                return ret;
            } else {
                this.logger.info("RUID(invalid): " + ret);
                error = "invalid_respone";
            }
        } else {
            this.logger.info("RUID: empty");
            error = "empty_respone";
        }
        // temporary uid that carries the failure reason
        return System.currentTimeMillis() + "_" + new Random().nextLong() + "_" + error;
    }

    /**
     * Asks the server for a new UID for this application through the generic request.
     */
    protected String createUID() throws TransportException {
        return this.get(new UID(this.setup.getApplicationIdentifier()));
    }

    public void writeRevisionFile() throws ExtIOException {

        this.internalWriteRevision();
    }

    /**
     * Appends a line with time, application folder and message to a fixed file in the user's home
     * folder, synced to disk; failures are only printed.
     */
    public static synchronized void debug(String string) {
        try {
            IO.writeStringToFile(new File(new File(System.getProperty("user.home")), "Connect.debug"), "\r\n" + new Date() + " - " + Application.getResource("") + " - " + string, true, IO.SYNC.META_AND_DATA);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Type tokens for JSON restoration of generic types, shared by the parsing calls.
     */
    private static TypeRef<ClientOptions>                    TYPE_CLIENTOPTIONS                   = new TypeRef<ClientOptions>() {
                                                                                                  };

    public static final TypeRef<ServerOptions>               TYPE_SERVEROPTIONS                   = new TypeRef<ServerOptions>() {
                                                                                                  };
    public static final TypeRef<HashMap<String, String>>     TYPE_HASHMAP_STRING_STRING           = new TypeRef<HashMap<String, String>>() {
                                                                                                  };

    /**
     * Uninstallation is supported exactly when the uninstall description exists in the repo config
     * folder.
     */
    public boolean isUninstallSupported() {

        return this.getPathBuilder().fromRelPath(this, ".%repoconfig/uninstall.json").exists();
    }

    /**
     * Hooks around each server option installation; empty here.
     */
    public void onPreServerOptionInstall(String rel, CompiledServerOptions cso) throws InstallException {


    }

    public void onPostServerOptionInstall(String rel, CompiledServerOptions cso) throws InstallException {

    }

    public List<ReplaceEntry> getClientReplacer() {
        return replacer;
    }

    /**
     * Prefers the package response's disk space map over the wait response's; a null or empty map
     * counts as missing, and null is returned when neither has one.
     */
    protected Map<String, DiskSpaceChanges> getDiskSpaceChanges(final Pkg pkg) {
        if (pkg != null) {

            final PackageResponseInterface pr = pkg.getPackageResponse();
            if (pr != null) {
                final Map<String, DiskSpaceChanges> changes = pr.getDiskSpaceChanges();
                if (changes != null && changes.size() > 0) {
                    return changes;
                }
            }
            final WaitResponseInterface wr = pkg.getWaitResponse();
            if (wr != null) {
                final Map<String, DiskSpaceChanges> changes = wr.getDiskSpaceChanges();
                if (changes != null && changes.size() > 0) {
                    return changes;
                }
            }
        }
        return null;
    }

    /**
     * Estimates the space needed per folder for the given package, adjusting the root entry "" for
     * download and pre-extraction as options ask. The server's map is deep-copied through a JSON
     * round trip before changes, so the answer in pkg keeps its values. options must be given
     * whenever pkg carries a package response.
     */
    public Map<String, DiskSpaceChanges> computeChangesMap(Pkg pkg, CalculationOptions options) {
        if (pkg == null) {
            return null;
        }

        final PackageResponseInterface pr = pkg.getPackageResponse();
        Map<String, DiskSpaceChanges> changes = getDiskSpaceChanges(pkg);
        final Map<String, DiskSpaceChanges> ret;

        if (changes == null || changes.size() == 0) {
            // Without server data the map starts empty and is filled from the content size below.
            ret = new HashMap<String, DiskSpaceChanges>();
        } else {
            // deep copy, the changes are modified below
            ret = JSonStorage.restoreFromString(JSonStorage.serializeToJson(changes), new TypeRef<HashMap<String, DiskSpaceChanges>>() {
            });
        }

        if (ret.size() == 0) {

            if (pr != null) {
                final long cs = pr.getContentSize();
                if (cs > 0) {
                    // With no server data and a content size of 200 MB, the root entry "" needs
                    // 400 MB.
                    ret.put("", new DiskSpaceChanges().addRequired(cs * 2));
                }
            }
        }
        if (pr != null) {
            // Download
            if (options.isRemainingDownloadBytes()) {
                DiskSpaceChanges e = ret.get("");
                if (e == null) {
                    ret.put("", e = new DiskSpaceChanges());
                }
                final File folder = new File(this.pathBuilder.getTmpFolder(this), this.setup.getApplicationIdentifier());
                String packageFileName = this.getPackageFileName(pr);
                File localFile = new File(folder, packageFileName);

                // Bytes still to download: package size minus the partial file already on disk.
                final long remainingBytesToDownload = pr.getSize() - localFile.length();

                // The peak is the larger of two phases. With package 100 MB, 40 MB on disk,
                // content 300 MB and 400 MB already required, pre-extraction needs 60 + 300 = 360
                // and installation 400 + 300 − 40 = 660, or 760 when the compressed file is kept,
                // so 760 is stored.
                if (options.isPreExtractionBytes()) {

                    final long whilePreExtracting = remainingBytesToDownload + pr.getContentSize();

                    long whileInstalling = e.getRequired() + pr.getContentSize() - localFile.length();

                    if (!options.isDeleteCompressedFileAfterPreExtraction()) {
                        // the compressed package stays on disk
                        whileInstalling += pr.getSize();
                    }
                    e.setRequired(Math.max(whilePreExtracting, whileInstalling));

                } else {
                    // Without pre-extraction only the missing download bytes are added: 400 + 60 =
                    // 460 in the example above.
                    final long whileInstalling = e.getRequired() + remainingBytesToDownload;
                    e.setRequired(whileInstalling);

                }

            } else {
                if (options.isPreExtractionBytes()) {
                    DiskSpaceChanges e = ret.get("");
                    if (e == null) {
                        ret.put("", e = new DiskSpaceChanges());
                    }

                    final long whilePreExtracting = pr.getContentSize();

                    // With the package already downloaded, content 300 MB, 400 MB required and
                    // package 100 MB, installation needs 300 + 400 − 100 = 600, or 700 when the
                    // compressed file is kept, which exceeds the 300 needed while pre-extracting.
                    long whileInstalling = pr.getContentSize() + e.getRequired() - pr.getSize();

                    if (!options.isDeleteCompressedFileAfterPreExtraction()) {
                        // the compressed package stays on disk
                        whileInstalling += pr.getSize();
                    }
                    e.setRequired(Math.max(whilePreExtracting, whileInstalling));
                }
            }

        }

        return ret;

    }

    /**
     * Suffix of the numbered backups that installFile and installJar create, such as
     * "a.dll.updRevertBackup1"; processUninstallRules strips it so backups match the same patterns
     * as their originals.
     */
    protected static final String       UPD_REVERT_BACKUP                   = ".updRevertBackup";

}
