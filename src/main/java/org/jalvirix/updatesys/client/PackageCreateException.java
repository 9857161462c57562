package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server could not create a package (ERROR response).
 */
public class PackageCreateException extends Exception {

    private static final long serialVersionUID = 378750947L;

    public PackageCreateException(final Pkg pkg) {
        super(String.valueOf(pkg.getResponseStatus()));
    }
}
