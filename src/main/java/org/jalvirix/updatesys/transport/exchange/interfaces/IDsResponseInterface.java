/*
 * An answer carrying a list of id strings.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.List;

public interface IDsResponseInterface {

    public List<String> getIds();
}
