/*
 * Server response with status IDS carrying a destination revision and an optional list of IDs. The
 * IDs travel as one comma-joined value. The line-parsing constructor splits index 2 on commas, and
 * getFields joins the list back the same way.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.updatesys.transport.exchange.interfaces.IDsResponseInterface;

public class IDsResponse extends ServerResponse implements IDsResponseInterface {

    private final int      destRevision;

    private final List<String> ids;

    public IDsResponse(final int destRevision, final List<String> ids) {
        super(ResponseStatus.IDS);
        this.destRevision = destRevision;
        this.ids = ids;
    }

    /**
     * Index 1 is the revision. Index 2, if present, is split on commas into a fixed-size list, so
     * "a,b,c" gives [a, b, c]. With only two lines, ids stays null.
     */
    public IDsResponse(final String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.IDS);

        destRevision = Integer.parseInt(lines[1]);
        if (lines.length >= 3) {
            ids = Arrays.asList(lines[2].split(","));

        } else {
            ids = null;
        }
    }

    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {

        // A null list and an empty list both yield only the revision, so the two produce identical
        // fields.
        if (ids != null && ids.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final String id : ids) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            return new Object[] { destRevision, sb.toString() };
        } else {
            return new Object[] { destRevision };
        }
    }

    @Override
    public List<String> getIds() {
        return ids;
    }

}
