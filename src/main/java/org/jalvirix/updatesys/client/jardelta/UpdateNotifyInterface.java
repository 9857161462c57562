package org.jalvirix.updatesys.client.jardelta;

public interface UpdateNotifyInterface {

    /**
     * An entry of the jar was taken from the delta.
     */
    public void onUpdatedJarDiff(String filename);
}
