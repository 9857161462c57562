/*
 * Reports that a destination file could not be rebuilt from a deduplication signature; the message
 * names both, and the underlying failure stays attached as its cause.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;

public class DeduplicationException extends Exception {

    private static final long serialVersionUID = 2961386880287813593L;

    public DeduplicationException(final DeduplicationSignature signature, final File dest, final Throwable cause) {
        super("Could not deduplicate " + dest + " from " + signature, cause);
    }
}
