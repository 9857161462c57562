package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.Revision;

/**
 * A response that names a destination revision.
 */
public interface RevisionResponseInterface {

    public int getDestRevision();

    public String getRevisionName();

    public Revision _getRevision();
}
