/*
 * Mutable record of one transfer attempt: URL, status, byte counts, resume offset, duration and
 * timestamp, storable through TYPEREF. Numeric fields use -1 for unknown. Equality and hashing
 * both derive from toString, so two logs are equal exactly when every printed field matches.
 * clientRepo is not printed and so never affects equality. Plain setters and the fluent status and
 * clientRepo methods can be mixed freely.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.StringUtils;

public class TrafficLog implements Storable {

    public final static TypeRef<TrafficLog> TYPEREF = new TypeRef<TrafficLog>(TrafficLog.class) {
    };

    private String                          url     = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Hashes the printed form so it stays consistent with equals. Changing a printed field after
     * adding the log to a hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TrafficLog) {
            // Compares printed forms, so two logs that differ only in clientRepo are equal. Logs
            // with resume=false and resumeFrom=10 equal logs with resume=true and resumeFrom=10.
            return StringUtils.equals(this.toString(), obj.toString());
        }
        return false;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * status setter for fluid api
     * 
     * @param status
     * @return this
     */
    public TrafficLog status(String status) {
        this.status = status;
        return this;
    }

    public TrafficLog clientRepo(String clientRepo) {
        this.clientRepo = clientRepo;
        return this;
    }

    public String getClientRepo() {
        return clientRepo;
    }

    public void setClientRepo(String clientRepo) {
        this.clientRepo = clientRepo;
    }

    public TrafficLog() {

    }

    /**
     * -1 marks a value not yet measured or set.
     */
    private long    duration      = -1;
    private long    bytes         = -1;
    private long    expectedBytes = -1;
    private long    responseBytes = -1;
    private long    resumeFrom    = -1;

    private String  status        = null;
    private boolean resume        = false;
	/**
	 * Creation time in epoch milliseconds unless overwritten; it is part of toString and therefore
	 * of equality.
	 */
	private long timeStamp=System.currentTimeMillis();

    private String clientRepo;

    public long getResumeFrom() {
        return this.resumeFrom;
    }

    public void setResumeFrom(long resumeFrom) {
        this.resumeFrom = resumeFrom;
    }

    public long getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(long responseBytes) {
        this.responseBytes = responseBytes;
    }

    /**
     * @return the expectedBytes
     */
    public long getExpectedBytes() {
        return this.expectedBytes;
    }

    /**
     * @param expectedBytes
     *            the expectedBytes to set
     */
    public void setExpectedBytes(long expectedBytes) {
        this.expectedBytes = expectedBytes;
    }

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	   /**
	    * True if the flag is set or a positive resume offset was recorded; a resumeFrom of 0 or -1
	    * alone does not count.
	    */
	   public boolean isResume() {
	        return resume||getResumeFrom()>0;
	    }

	    public void setResume(boolean resume) {
	        this.resume = resume;
	    }

    public TrafficLog(final String url) {
        this.url = url;
    }

    @Override
    public String toString() {
    	// The fields and labels printed here define both equality and the hash, so adding a field
    	// here changes both.
    	return "TimeStamp:"+getTimeStamp()+"|Status:"+getStatus()+"|Url:"+ getUrl()+"|Bytes:"+getBytes()+"|ResumeFrom:"+getResumeFrom()+"|ExpectedBytes:"+getExpectedBytes()+"|ResponseBytes:"+getResponseBytes()+"|Duration:"+getDuration()+"|Resume:"+isResume();
    }
    

    /**
     * The status field is a plain String, so the setters do not enforce these constants.
     */
    public static enum STATUS {
        UNKNOWN,
        /**
         * download started
         */
        CONNECTING,

        /**
         * download started-> we have a response
         */
        CONNECTED,
        /**
         * download started
         */
        DOWNLOADING,
        /**
         * download finished successfully
         */
        OK,

        /**
         * not enough bytes
         */
        INCOMPLETE,
        /**
         * hash missmatch
         */
        HASH,

        TIMEOUT,

        INTERRUPTED,
        /**
         * bytes does not match responsebytes
         */
        MISSMATCH
    }

}
