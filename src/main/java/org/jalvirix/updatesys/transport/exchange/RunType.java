/*
 * The run types this code knows; there is one constant, SO.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum RunType {
    SO
}
