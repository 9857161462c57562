/*
 * A revision number with an optional name. The value -1 means no revision, and NO_REVISION is the
 * shared instance holding it.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * A revision id with an optional name, stored as JSON in the revision file.
 */
public class Revision implements Storable {

    public static final TypeRef<Revision> TYPE        = new TypeRef<Revision>(Revision.class) {
                                                      };
    public static final Revision          NO_REVISION = new Revision(-1);

    private int                           id;
    private String                        name;

    /**
     * Not called in the shown code, hence the suppressed warning; like NO_REVISION it starts at
     * -1.
     */
    @SuppressWarnings("unused")
    private Revision() {
        this(-1);
    }

    public Revision(final int id) {
        this(id, null);
    }

    public Revision(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example, id 42 with no name gives "42", and with the name beta gives "42/beta".
        return name == null ? String.valueOf(id) : id + "/" + name;
    }
}
