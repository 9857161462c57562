package org.jalvirix.updatesys.client.install;

/**
 * Cleanup exceptions, should abort an update. It indicates that the old
 * installation files could not be deleted and the update could be pruned.
 *
 *
 */
public class CleanupException extends Exception {

    private static final long serialVersionUID = 8931007495738043998L;

    /**
     * Keeps the underlying failure as the cause, so the abort reason stays traceable.
     */
    public CleanupException(Throwable e) {
        super(e);
    }

    public CleanupException(String message) {
        super(message);
    }

}
