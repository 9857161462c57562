package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Base of the records that the client queues for the server's track request.
 */
public abstract class AbstractTrackData implements Storable {
}
