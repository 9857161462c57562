package org.jalvirix.updatesys.transport.exchange;

import java.util.concurrent.atomic.AtomicLong;

import org.jalvirix.storage.Storable;

/**
 * One queued track record. Items are equal when their ids are; a new item gets a new id, and
 * setId lets a later record replace a queued one.
 */
public class TrackDataItem implements Storable {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private Long                    id;
    private long                    timeStamp;
    private TrackDataType           type;
    /**
     * the record as stored: the Storable when queued, its JSON map when read back from the config
     */
    private Object                  data;

    public TrackDataItem() {
    }

    public TrackDataItem(final Storable data, final TrackDataType type) {
        this.id = IDS.incrementAndGet();
        this.data = data;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public TrackDataType getType() {
        return type;
    }

    public void setType(final TrackDataType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(final Object data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof TrackDataItem && id != null && id.equals(((TrackDataItem) obj).id);
    }
}
