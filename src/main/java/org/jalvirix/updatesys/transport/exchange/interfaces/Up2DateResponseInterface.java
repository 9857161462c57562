/*
 * Combines the revision and pong response types into one answer type.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface Up2DateResponseInterface extends RevisionResponseInterface, PongResponseInterface {
}
