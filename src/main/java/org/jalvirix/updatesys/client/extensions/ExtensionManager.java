/*
 * Tracks which optional extensions are installed and which ones should be added or removed by the
 * next package, as three ordered sets of IDs saved together as one JSON map. init() loads the sets
 * from the state file. Each changing method updates the sets under the object's lock and then
 * calls save(), which rewrites the whole file; a failed write is only logged. After a package
 * installs, runInstallation folds the pending requests into the installed set and clears them. The
 * getters return copies, so changing a returned list leaves the state unchanged.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The optional extensions: which are installed, and which the user asked to install or to remove
 * with the next package. The state is kept in "&lt;optional config path&gt;.state.json" below the
 * application's root.
 */
public class ExtensionManager {

    /**
     * Shape of the state file: each key maps to a list of extension IDs. The anonymous subclass
     * captures the full generic type, so the JSON is restored as this map type.
     */
    private static final TypeRef<HashMap<String, ArrayList<String>>> TYPE              = new TypeRef<HashMap<String, ArrayList<String>>>() {
                                                                                       };
    /**
     * These keys tie the saved file to the sets. A key the file lacks makes read() leave that set
     * empty, so renaming a key effectively empties that set in previously saved state.
     */
    private static final String                                      INSTALLED         = "installed";
    private static final String                                      INSTALL_REQUESTS  = "requestedInstalls";
    private static final String                                      UNINSTALL_REQUESTS = "requestedUninstalls";
    protected final UpdateClient                                     updateClient;
    protected final LogInterface                                     logger;
    /**
     * LinkedHashSets ignore duplicate IDs and keep insertion order. The saved lists and the logged
     * text follow that order.
     */
    private final LinkedHashSet<String>                              installed         = new LinkedHashSet<String>();
    private final LinkedHashSet<String>                              requestedInstalls = new LinkedHashSet<String>();
    private final LinkedHashSet<String>                              requestedUninstalls = new LinkedHashSet<String>();

    public ExtensionManager(final UpdateClient updateClient) {
        this.updateClient = updateClient;
        this.logger = updateClient.getLogger();
    }

    private File getFile() {
        return Application.getResource(updateClient.getPathBuilder().getOptionalConfigPath(updateClient) + ".state.json");
    }

    /**
     * A missing file leaves the sets as they are, which is empty on a new manager. An existing
     * file replaces all three sets.
     */
    public synchronized void init() throws IOException {
        final File file = getFile();
        final HashMap<String, ArrayList<String>> state = file.exists() ? JSonStorage.restoreFromString(IO.readFileToString(file), TYPE) : null;
        if (state != null) {
            read(state, INSTALLED, installed);
            read(state, INSTALL_REQUESTS, requestedInstalls);
            read(state, UNINSTALL_REQUESTS, requestedUninstalls);
        }
    }

    /**
     * Clearing first means a key that is absent or null yields an empty set instead of keeping
     * earlier entries.
     */
    private static void read(final HashMap<String, ArrayList<String>> state, final String key, final LinkedHashSet<String> set) {
        set.clear();
        if (state.get(key) != null) {
            set.addAll(state.get(key));
        }
    }

    /**
     * All three sets are written on every call, not just the one that changed. Write errors are
     * logged and not thrown, so memory and file can differ until the next successful save.
     */
    protected synchronized void save() {
        final HashMap<String, ArrayList<String>> state = new HashMap<String, ArrayList<String>>();
        state.put(INSTALLED, new ArrayList<String>(installed));
        state.put(INSTALL_REQUESTS, new ArrayList<String>(requestedInstalls));
        state.put(UNINSTALL_REQUESTS, new ArrayList<String>(requestedUninstalls));
        try {
            final File file = getFile();
            // The folder of the optional config path may not exist yet on a fresh installation.
            file.getParentFile().mkdirs();
            IO.secureWrite(file, JSonStorage.serializeToJson(state).getBytes("UTF-8"));
        } catch (final IOException e) {
            logger.log(e);
        }
    }

    public synchronized List<String> getInstalled() {
        return new ArrayList<String>(installed);
    }

    /**
     * Text form for logging, for example [a, b].
     */
    public synchronized String _getInstalled() {
        return installed.toString();
    }

    public synchronized List<String> getRequestedInstalls() {
        return new ArrayList<String>(requestedInstalls);
    }

    public synchronized List<String> getRequestedUninstalls() {
        return new ArrayList<String>(requestedUninstalls);
    }

    /**
     * Installed: a request to install it is done, a request to remove it stays.
     */
    public synchronized void markInstalled(final String id) {
        installed.add(id);
        requestedInstalls.remove(id);
        save();
    }

    /**
     * Removing an ID also ends a pending uninstall request for it; a pending install request
     * stays.
     */
    public synchronized void markUninstalled(final String id) {
        installed.remove(id);
        requestedUninstalls.remove(id);
        save();
    }

    /**
     * The next package installs the extension with all its files.
     */
    public synchronized void requestFreshInstall(final String id) {
        // Removing from the uninstall set first keeps the two request sets apart:
        // requestUninstall(x) followed by requestFreshInstall(x) leaves x only in
        // requestedInstalls.
        requestedUninstalls.remove(id);
        requestedInstalls.add(id);
        save();
    }

    /**
     * The next package removes the extension.
     */
    public synchronized void requestUninstall(final String id) {
        requestedInstalls.remove(id);
        requestedUninstalls.add(id);
        save();
    }

    /**
     * The installed package brought the requested extensions and removed the others.
     */
    public synchronized void setRequestsDone() {
        // Adding before removing means an ID found in both request sets ends up not installed. For
        // example, installed {a}, installs {b} and uninstalls {a} give installed {b}.
        installed.addAll(requestedInstalls);
        installed.removeAll(requestedUninstalls);
        requestedInstalls.clear();
        requestedUninstalls.clear();
        save();
    }

    /**
     * Called after a package was installed.
     */
    public synchronized void runInstallation(final ServerOptionsManager serverOptionsManager, final File backupFile) throws InstallException {
        // The pending requests are settled before logging, so the logged list already contains the
        // new extensions and lacks the removed ones.
        setRequestsDone();
        logger.info("Installed Extensions: " + _getInstalled());
    }
}
