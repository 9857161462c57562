/*
 * An answer with one URL for a client too old to update.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface LastChanceResponseInterface {

    public String getLastChanceURL();
}
