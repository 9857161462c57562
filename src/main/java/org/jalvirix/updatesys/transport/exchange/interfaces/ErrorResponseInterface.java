/*
 * An error answer: a revision plus an ErrorCode saying why no package is given.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.ErrorCode;

public interface ErrorResponseInterface extends RevisionResponseInterface {

    public ErrorCode getErrorCode();
}
