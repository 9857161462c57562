package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.UpdateClient.ClientOptionAction;

/**
 * No elevation service answered for a client option that asks for one.
 */
public class ConnectServiceMissingException extends InstallException {

    private static final long serialVersionUID = -6946213185286575620L;

    public ConnectServiceMissingException(final ClientOptionAction action) {
        super("No Connect Service for " + action.file);
    }
}
