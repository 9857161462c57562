/*
 * Config-backed storage for the pending track log and its capacity. The backlog size defaults to
 * 100 entries, and Tracker treats zero or less as disabled.
 */
package org.jalvirix.updatesys.client.tracker;

import java.util.List;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;

public interface TrackConfig extends ConfigInterface {

    List<TrackDataItem> getTrackLog();

    void setTrackLog(List<TrackDataItem> trackLog);

    @DefaultIntValue(100)
    int getBacklogSize();

    void setBacklogSize(int backlogSize);

}
