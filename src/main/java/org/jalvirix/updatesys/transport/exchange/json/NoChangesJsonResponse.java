/*
 * JSON answer with no fields of its own beyond the common ones; it exists so the reader can map a
 * no-changes reply to its own type through TYPEREF.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;

public class NoChangesJsonResponse extends ServerJsonResponse implements NoChangesResponseInterface {

    public static final TypeRef<NoChangesJsonResponse> TYPEREF = new TypeRef<NoChangesJsonResponse>(NoChangesJsonResponse.class) {
                                                               };
}
