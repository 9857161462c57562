/*
 * Holds what uninstall.json declares: the repository name, a list of commands to run and a list of
 * delete rules. Each command and each rule carries an OS family. TYPE restores the whole structure
 * from JSON text. The nested classes are plain beans with getters and setters and hold no logic.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.os.CrossSystem;

/**
 * The repository's uninstall.json: the repository it belongs to, commands to run per OS family and
 * the delete rules (regular expressions on paths relative to each rule's folder, folders ending in
 * "/").
 */
public class UninstallInfo implements Storable {

    public static final TypeRef<UninstallInfo> TYPE = new TypeRef<UninstallInfo>(UninstallInfo.class) {
                                                    };

    /**
     * One command: the command line as separate arguments, the folder to run it in and the OS
     * family it belongs to.
     */
    public static class ExecuteRule implements Storable {
        private CrossSystem.OSFamily os;
        private String[]             cmd;
        private String               dir;

        public CrossSystem.OSFamily getOs() {
            return os;
        }

        public void setOs(final CrossSystem.OSFamily os) {
            this.os = os;
        }

        public String[] getCmd() {
            return cmd;
        }

        public void setCmd(final String[] cmd) {
            this.cmd = cmd;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(final String dir) {
            this.dir = dir;
        }
    }

    /**
     * One delete rule: a base folder, an OS family, and include and exclude expression lists
     * matched against paths relative to that folder, where folder paths end in a slash.
     */
    public static class UninstallRule implements Storable {
        private String               dir;
        private CrossSystem.OSFamily os;
        private String[]             include;
        private String[]             exclude;

        public String getDir() {
            return dir;
        }

        public void setDir(final String dir) {
            this.dir = dir;
        }

        public CrossSystem.OSFamily getOs() {
            return os;
        }

        public void setOs(final CrossSystem.OSFamily os) {
            this.os = os;
        }

        public String[] getInclude() {
            return include;
        }

        public void setInclude(final String[] include) {
            this.include = include;
        }

        public String[] getExclude() {
            return exclude;
        }

        public void setExclude(final String[] exclude) {
            this.exclude = exclude;
        }
    }

    /**
     * The repository this uninstall description belongs to.
     */
    private String              repo;
    private List<ExecuteRule>   execute;
    private List<UninstallRule> rules;

    public String getRepo() {
        return repo;
    }

    public void setRepo(final String repo) {
        this.repo = repo;
    }

    public List<ExecuteRule> getExecute() {
        return execute;
    }

    public void setExecute(final List<ExecuteRule> execute) {
        this.execute = execute;
    }

    public List<UninstallRule> getRules() {
        return rules;
    }

    public void setRules(final List<UninstallRule> rules) {
        this.rules = rules;
    }
}
