package org.jalvirix.updatesys.transport.exchange;

public enum ResponseStatus {
    /**
     * the package is being built, ask again later
     */
    WAIT,
    /**
     * nothing differs between the client and the destination revision
     */
    EMPTY,
    /**
     * the client is at the head revision
     */
    OK,
    /**
     * the package is ready for download
     */
    URL,
    ERROR,
    /**
     * the client is too old for an update, see the URL
     */
    LASTCHANCE,
    /**
     * the list of optional extensions
     */
    IDS
}
