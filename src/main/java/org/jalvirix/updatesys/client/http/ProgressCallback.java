package org.jalvirix.updatesys.client.http;

/**
 * Just a simple interface for the reading process of the input stream.
 *
 *
 */
public interface ProgressCallback {

    /**
     * Invoked after first data of the inputstream was received/read
     */
    public void onConnect();

    /**
     * Invoked after an progress update
     *
     * @param size
     */
    public void updateLoadedBytes(long size);

    /**
     * Should be called at the beginning and after an event where the total
     * amount to copy has been updated
     *
     * @param size
     */
    public void updateTotalBytes(long size);

    /**
     * Updates the amount of already processed bytes
     *
     * @param size
     */

    public void setLoadedBytes(long size);
}
