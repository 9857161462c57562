package org.jalvirix.updatesys.transport.exchange;

public enum ErrorCode {
    /**
     * the server does not hand out packages for this application at the moment
     */
    LOCKED,
    /**
     * the requested application or destination revision does not exist on the server
     */
    UNKNOWN_REVISION
}
