package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.utils.Application;

/**
 * Where a client keeps its files. Paths of the installation are relative to the working directory,
 * with "/" separators; a path starting with a key of the client replacer (".%repoconfig") is relative
 * to that key's folder instead. The client's own state lies in cfg/updateclient/&lt;application id&gt;/
 * below the application's root, so it outlives a working directory that is removed (self-update).
 */
public class PathBuilder {

    public File fromRelPath(final UpdateClient client, final String relPath) {
        if (client.getClientReplacer() != null) {
            for (final ReplaceEntry entry : client.getClientReplacer()) {
                if (relPath.startsWith(entry.getKey())) {
                    return new File(entry.getValue() + relPath.substring(entry.getKey().length()));
                }
            }
        }
        return new File(client.getWorkingDirectory(), relPath);
    }

    /**
     * The inverse of fromRelPath; a file outside the working directory keeps its absolute path.
     */
    public String toRelPath(final UpdateClient client, final File file) {
        final String path = file.getAbsolutePath();
        if (client.getClientReplacer() != null) {
            for (final ReplaceEntry entry : client.getClientReplacer()) {
                if (path.startsWith(entry.getValue())) {
                    return (entry.getKey() + path.substring(entry.getValue().length())).replace(File.separatorChar, '/');
                }
            }
        }
        final String root = client.getWorkingDirectory().getAbsolutePath() + File.separator;
        if (path.startsWith(root)) {
            return path.substring(root.length()).replace(File.separatorChar, '/');
        }
        return path;
    }

    /**
     * @return the client's state folder, relative to the application's root
     */
    protected String getConfigPath(final UpdateClient client) {
        return "cfg/updateclient/" + client.getSetup().getApplicationIdentifier() + "/";
    }

    protected File getConfigFile(final UpdateClient client, final String name) {
        return Application.getResource(getConfigPath(client) + name);
    }

    public File getBackupFile(final UpdateClient client) {
        return getConfigFile(client, "backup.list");
    }

    public File getFailedCleanupsFile(final UpdateClient client) {
        return getConfigFile(client, "failedcleanups.list");
    }

    public File getUIDFile(final UpdateClient client) {
        return getConfigFile(client, "uid");
    }

    public File getPingFile(final UpdateClient client) {
        return getConfigFile(client, "ping");
    }

    public File getRevisionFile(final UpdateClient client) {
        return getConfigFile(client, "revision.json");
    }

    public File getFilelist(final UpdateClient client) {
        return getConfigFile(client, "filelist.json");
    }

    public File getServerOptionsFilePath(final UpdateClient client) {
        return getConfigFile(client, "serveroptions.json");
    }

    /**
     * @return JSON file of a client's storage (e.g. a config interface's name)
     */
    public File getRepoStorageResource(final UpdateClient client, final String name) {
        return getConfigFile(client, name + ".json");
    }

    /**
     * @return the base name of the extension state files, relative to the application's root
     */
    public String getOptionalConfigPath(final UpdateClient client) {
        return getConfigPath(client) + "extensions";
    }

    /**
     * Downloads go to a folder per application below this one.
     */
    public File getTmpFolder(final UpdateClient client) {
        return Application.getTempResource("updateclient");
    }
}
