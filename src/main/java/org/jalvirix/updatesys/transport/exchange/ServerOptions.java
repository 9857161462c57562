package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

/**
 * Options the server attaches to a path of the installation (the signed .serverOptions entries).
 * The client keeps their JSON text as it came; this type reads it.
 */
public class ServerOptions implements Storable {

    public static enum BooleanTristate {
        NOTSET,
        TRUE,
        FALSE;

        /**
         * null counts as NOTSET.
         */
        public static BooleanTristate convert(final BooleanTristate value) {
            return value == null ? NOTSET : value;
        }
    }
}
