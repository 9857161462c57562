/*
 * An answer carrying only a revision and a pong, with no package data.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface NoChangesResponseInterface extends RevisionResponseInterface, PongResponseInterface {
}
