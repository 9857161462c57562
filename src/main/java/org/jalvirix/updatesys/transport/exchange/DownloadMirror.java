/*
 * Holds one mirror URL and its integer priority. toString writes priority:url, the item format
 * that DownloadUrlList.parse reads back.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * A download URL. Mirrors are picked at random, weighted by their priority.
 */
public class DownloadMirror implements Storable {

    private String url;
    private int    priority;

    /**
     * Together with the setters, this lets the object be filled field by field.
     */
    public DownloadMirror() {
    }

    public DownloadMirror(final String url, final int priority) {
        this.url = url;
        this.priority = priority;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * For example, priority 5 and url x give "5:x".
     */
    @Override
    public String toString() {
        return priority + ":" + url;
    }
}
