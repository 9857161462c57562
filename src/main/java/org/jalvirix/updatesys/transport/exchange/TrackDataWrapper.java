/*
 * Pairs one queued record's JSON text with its type, so the two are sent together.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * What a track request sends: one queued item as JSON and its type.
 */
public class TrackDataWrapper implements Storable {

    private String        data;
    private TrackDataType type;

    /**
     * Together with the setters, this lets the object be filled field by field.
     */
    public TrackDataWrapper() {
    }

    public TrackDataWrapper(final String data, final TrackDataType type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public TrackDataType getType() {
        return type;
    }

    public void setType(final TrackDataType type) {
        this.type = type;
    }
}
