/*
 * JSON answer that adds an error code to the common response fields; TYPEREF lets the storage
 * layer read the JSON straight into this class.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;

public class ErrorJsonResponse extends ServerJsonResponse implements ErrorResponseInterface {

    /**
     * The empty anonymous subclass keeps the generic type available at run time for the reader.
     */
    public static final TypeRef<ErrorJsonResponse> TYPEREF = new TypeRef<ErrorJsonResponse>(ErrorJsonResponse.class) {
                                                           };
    private ErrorCode                              errorCode;

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
