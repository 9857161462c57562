/*
 * Base JSON answer that the storage layer fills through these bean properties; subclasses add the
 * fields of each answer kind, and TYPEREF lets the reader target this base type directly.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;

/**
 * The JSON answer format: every answer carries its status and the server's time stamp; answers
 * with a revision carry it too, and the pong for the client's next ping.
 */
public class ServerJsonResponse implements Storable {

    public static final TypeRef<ServerJsonResponse> TYPEREF = new TypeRef<ServerJsonResponse>(ServerJsonResponse.class) {
                                                            };
    private ResponseStatus                          status;
    private long                                    timeStamp;
    private String                                  pong;
    /**
     * Starts at -1, so an answer that names no revision reports -1 rather than revision 0.
     */
    private int                                     destRevision = -1;
    private String                                  revisionName;

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(final ResponseStatus status) {
        this.status = status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getPong() {
        return pong;
    }

    public void setPong(final String pong) {
        this.pong = pong;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(final int destRevision) {
        this.destRevision = destRevision;
    }

    public String getRevisionName() {
        return revisionName;
    }

    public void setRevisionName(final String revisionName) {
        this.revisionName = revisionName;
    }

    /**
     * Builds a new Revision on each call from the current id and name, so it follows later setter
     * calls; with neither set, the Revision carries -1 and a null name.
     */
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }
}
