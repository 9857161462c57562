/*
 * JSON up-to-date answer: every member comes from ServerJsonResponse, which already supplies the
 * revision and pong getters that the interface asks for.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;

public class Up2DateJsonResponse extends ServerJsonResponse implements Up2DateResponseInterface {

    public static final TypeRef<Up2DateJsonResponse> TYPEREF = new TypeRef<Up2DateJsonResponse>(Up2DateJsonResponse.class) {
                                                             };
}
