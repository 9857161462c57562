/*
 * Keeps a bounded queue of TrackDataItem entries in TrackConfig and uploads them oldest first.
 * putNextTrackDataItem drops older entries until the new item fits, then appends it. runTrack
 * sends the head and removes it only on a TRUE reply, so the first failure leaves the rest stored.
 * Reads copy the stored list and write a fresh copy back, with edits done under this Tracker's
 * monitor. A null client, a null config or a backlog of zero or less stops adding, reading and
 * sending.
 */
package org.jalvirix.updatesys.client.tracker;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.Track;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataWrapper;

public class Tracker {
    protected final TrackConfig  trackConfig;

    protected final UpdateClient updateClient;

    public Tracker(UpdateClient updateClient, TrackConfig trackConfig) {
        this.trackConfig = trackConfig;
        this.updateClient = updateClient;

    }

    /**
     * Tracking needs a client to send through and a positive backlog. While this is false,
     * putNextTrackDataItem, getNextTrackDataItem and runTrack do nothing.
     */
    public boolean isEnabled() {
        final TrackConfig config = getTrackConfig();
        return getUpdateClient() != null && config != null && config.getBacklogSize() > 0;
    }

    protected UpdateClient getUpdateClient() {
        return updateClient;
    }

    protected List<TrackDataItem> readTrackLog() {
        final TrackConfig config = getTrackConfig();
        if (config != null) {
            final List<TrackDataItem> trackLog = config.getTrackLog();
            // Copies so that edits by callers never reach the stored list; a missing log stays
            // null rather than becoming empty.
            return trackLog == null ? null : new ArrayList<TrackDataItem>(trackLog);
        }
        return null;
    }

    public int getBackLogSize() {
        final TrackConfig config = getTrackConfig();
        if (config != null) {
            return config.getBacklogSize();
        }
        return 0;
    }

    protected TrackConfig getTrackConfig() {
        return trackConfig;
    }

    protected void writeTrackLog(final List<TrackDataItem> entries) {
        final TrackConfig config = getTrackConfig();
        if (config != null) {
            config.setTrackLog(new ArrayList<TrackDataItem>(entries));
        }
    }

    public void putNextTrackDataItem(final TrackDataItem item) {
        if (isEnabled()) {
            int backLog = getBackLogSize();
            synchronized (this) {
                List<TrackDataItem> entries = readTrackLog();
                if (entries == null && backLog > 0) {
                    entries = new ArrayList<TrackDataItem>();
                }
                if (entries != null) {
                    // Removing an equal entry first keeps duplicates out, so re-adding an item
                    // moves it to the tail with a fresh timestamp.
                    entries.remove(item);
                    item.setTimeStamp(getUpdateClient().getCorrectedTimeStamp());
                    // Drops entries from the head, the oldest first, until the new item fits in
                    // the backlog.
                    while (entries.size() > 0 && entries.size() >= backLog) {
                        // Example: backlog 3 holding [a,b,c] with new item d. Size 3 >= 3 drops a,
                        // size 2 ends the loop, and d is added to give [b,c,d].
                        entries.remove(0);
                    }
                    if (entries.size() < backLog) {
                        entries.add(item);
                    }
                    writeTrackLog(new ArrayList<TrackDataItem>(entries));
                }
            }
        }
    }

    public TrackDataItem getNextTrackDataItem() {
        if (isEnabled()) {
            synchronized (this) {
                List<TrackDataItem> entries = readTrackLog();
                if (entries != null && entries.size() > 0) {
                    // Returns the oldest entry without removing it; removeTrackDataItem must be
                    // called once it has been delivered.
                    return entries.get(0);
                }
            }
        }
        return null;
    }

    public void removeTrackDataItem(final TrackDataItem item) {
        if (item != null) {
            synchronized (this) {
                List<TrackDataItem> entries = readTrackLog();
                if (entries != null && entries.size() > 0) {
                    // Writes back only when an equal entry was found, so removing an unknown item
                    // leaves the config untouched.
                    if (entries.remove(item)) {
                        writeTrackLog(new ArrayList<TrackDataItem>(entries));
                    }
                }
            }
        }
    }

    protected Boolean sendTrackLog(TrackDataItem item) throws TransportException {
        // Serializes the item to JSON and wraps it with its type. runTrack counts the Boolean from
        // the client's get call as delivered only when it is TRUE.
        return getUpdateClient().get(new Track(new TrackDataWrapper(JSonStorage.toString(item), item.getType())));
    }

    public void runTrack() throws TransportException, InterruptedException, ProxySelectorException {
        if (isEnabled()) {
            try {
                TrackDataItem item = null;
                while ((item = getNextTrackDataItem()) != null) {
                    Boolean response = sendTrackLog(item);
                    if (Boolean.TRUE.equals(response)) {
                        removeTrackDataItem(item);
                    } else {
                        // A FALSE or null reply ends the run and leaves this item at the head, to
                        // be retried on the next call.
                        return;
                    }
                }
            } catch (Throwable e) {
                // Any Throwable raised while sending is logged instead of thrown, so the unsent
                // items remain stored.
                getUpdateClient().getLogger().log(e);
            }
        }
    }

}
