package org.jalvirix.updatesys.transport.exchange.interfaces;

public interface WaitResponseInterface extends ChangeLogResponseInterface {

    /**
     * @return milliseconds until the package is ready, -1 while it waits in the queue
     */
    public long getEta();

    /**
     * @return milliseconds to wait before asking again
     */
    public long getCheckInterval();
}
