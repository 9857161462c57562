/*
 * Two byte counters for one folder, changed and required. The add methods accumulate into them and
 * return this, so calls can be chained.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Bytes an installation changes and needs in one folder.
 */
public class DiskSpaceChanges implements Storable {

    private long changed;
    private long required;

    /**
     * For example, new DiskSpaceChanges().addChanged(10).addRequired(5) prints as
     * Changed:10|Required:5.
     */
    public DiskSpaceChanges addChanged(final long bytes) {
        changed += bytes;
        return this;
    }

    public DiskSpaceChanges addRequired(final long bytes) {
        required += bytes;
        return this;
    }

    public long getChanged() {
        return changed;
    }

    public void setChanged(final long changed) {
        this.changed = changed;
    }

    public long getRequired() {
        return required;
    }

    public void setRequired(final long required) {
        this.required = required;
    }

    @Override
    public String toString() {
        return "Changed:" + changed + "|Required:" + required;
    }
}
