/*
 * Holds per-file client options and lets them be copied with clone or layered with write. There
 * are three tristate flags, an install command line and a name. Getters and setters for the
 * tristate fields pass every value through ServerOptions.BooleanTristate.convert, while the array
 * and the name are stored as given. write takes over only the fields the other object actually
 * sets, so successive write calls let later option sets override earlier ones field by field.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

public class ClientOptions implements Storable {
    public ServerOptions.BooleanTristate getExecuteService() {
        return ServerOptions.BooleanTristate.convert(this.executeService);
    }

    public void setExecuteService(ServerOptions.BooleanTristate exec) {
        this.executeService = ServerOptions.BooleanTristate.convert(exec);
    }

    /**
     * All tristate fields start as NOTSET, which write treats as "leave the target's value alone".
     */
    private ServerOptions.BooleanTristate executeService = ServerOptions.BooleanTristate.NOTSET;
    private ServerOptions.BooleanTristate executable = ServerOptions.BooleanTristate.NOTSET;
    /**
     * Null means no command line; clone and write treat an empty array the same as null.
     */
    private String[] installCMDLine = null;
    private ServerOptions.BooleanTristate deleteAfterClientOptions = ServerOptions.BooleanTristate.NOTSET;
    private String name;

    public ServerOptions.BooleanTristate getDeleteAfterClientOptions() {
        return ServerOptions.BooleanTristate.convert(this.deleteAfterClientOptions);
    }

    public void setDeleteAfterClientOptions(ServerOptions.BooleanTristate deleteAfterClientOptions) {
        this.deleteAfterClientOptions = ServerOptions.BooleanTristate.convert(deleteAfterClientOptions);
    }


    public String[] getInstallCMDLine() {
        return this.installCMDLine;
    }

    public void setInstallCMDLine(String[] install) {
        this.installCMDLine = install;
    }

    public ServerOptions.BooleanTristate getExecutable() {
        return ServerOptions.BooleanTristate.convert(this.executable);
    }

    public void setExecutable(ServerOptions.BooleanTristate executable) {
        this.executable = ServerOptions.BooleanTristate.convert(executable);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ClientOptions clone() {
        final ClientOptions ret = new ClientOptions();
        if (this.executable != null) {
            ret.executable = this.executable;
        }
        if (this.installCMDLine != null && this.installCMDLine.length > 0) {
            ret.installCMDLine = this.installCMDLine;
        }
        if (this.deleteAfterClientOptions != null) {
            ret.deleteAfterClientOptions = this.deleteAfterClientOptions;
        }
        if (this.executeService != null) {
            ret.executeService = this.executeService;
        }
        if (this.name != null) {
            ret.name = this.name;
        }
        return ret;
    }

    /**
     * Merges clientOptions into this object. A tristate is taken only when its converted getter
     * value is not NOTSET, but the raw field is what gets assigned. For example, if the other
     * object's executable is NOTSET, this object keeps its own executable. A null argument throws
     * NullPointerException.
     */
    public void write(ClientOptions clientOptions) {
        if (!ServerOptions.BooleanTristate.NOTSET.equals(clientOptions.getExecutable())) {
            this.executable = clientOptions.executable;
        }
        if (!ServerOptions.BooleanTristate.NOTSET.equals(clientOptions.getExecuteService())) {
            this.executeService = clientOptions.executeService;
        }
        if (!ServerOptions.BooleanTristate.NOTSET.equals(clientOptions.getDeleteAfterClientOptions())) {
            this.deleteAfterClientOptions = clientOptions.deleteAfterClientOptions;
        }
        if (clientOptions.installCMDLine != null && clientOptions.installCMDLine.length > 0) {
            this.installCMDLine = clientOptions.installCMDLine;
        }
        if (clientOptions.name != null) {
            this.name = clientOptions.name;
        }
    }

}
