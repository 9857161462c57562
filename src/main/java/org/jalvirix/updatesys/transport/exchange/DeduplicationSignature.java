package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;

/**
 * Content of a .dedupSignature entry (JSON): the installed file, relative to the working
 * directory, whose content the new file gets. The new content is still checked against the entry's
 * update signature.
 */
public class DeduplicationSignature implements Storable {

    private static final TypeRef<DeduplicationSignature> TYPE = new TypeRef<DeduplicationSignature>(DeduplicationSignature.class) {
                                                              };
    private String                                       rel;

    public DeduplicationSignature() {
    }

    public DeduplicationSignature(final String rel) {
        this.rel = rel;
    }

    public static DeduplicationSignature read(final InputStream input) throws IOException {
        final DeduplicationSignature ret = JSonStorage.restoreFromString(UpdateClient.readEntry(input), TYPE);
        if (ret == null || ret.getRel() == null) {
            throw new IOException("Empty deduplication signature");
        }
        return ret;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(final String rel) {
        this.rel = rel;
    }

    @Override
    public String toString() {
        return "Dedup:" + rel;
    }
}
