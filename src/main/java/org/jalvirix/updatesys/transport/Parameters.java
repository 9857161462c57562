package org.jalvirix.updatesys.transport;

/**
 * List of parameters used by the PKG DataExchange.
 *
 */

public enum Parameters {
    /**
     * revision 
     */
    rt,
    /**
     * choosertype
     */
    cv,
    jn,
    
    /**
     * Platform Version
     */
    pv,
    /**
     * Unique ID
     */
    uid,
    /**
     * Hash of the PK
     */
    pkh,
    /**
     * Application Identifier
     */
    app,
    /**
     * 
     * OS Identifier
     */
    os,
    /**
     * OS64 Flag
     */
    os64,
    /**
     * JVM64 Flag
     */
    jvm64,
    /**
     * language identifier
     */
    lng,
    /**
     * Flag to enable changelog only response
     */
    chlog,
    /**
     * CPU Architecture String
     */
    arch,
    /**
     * ping response requested
     */
    ping
  
}
