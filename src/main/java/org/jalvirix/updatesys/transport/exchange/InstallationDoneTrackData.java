/*
 * Record of one installation run: the revision installed, whether it succeeded, when it was
 * recorded and how long it took. It is stored through the Storable mechanism, with TYPEREF
 * identifying the type.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class InstallationDoneTrackData extends AbstractTrackData  implements Storable {

    /**
     * The trailing {} makes this an anonymous subclass of TypeRef.
     */
    public final static TypeRef<InstallationDoneTrackData> TYPEREF = new TypeRef<InstallationDoneTrackData>(InstallationDoneTrackData.class) {
    };
    private int                                  rev;
    private boolean                              success;

    /**
     * Defaults to the creation time in epoch milliseconds; setTimeStamp can overwrite it.
     */
    private long                                 timeStamp          = System.currentTimeMillis();
    /**
     * No unit is enforced here; the value stays zero until set.
     */
    private long                                 duration;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
  
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
