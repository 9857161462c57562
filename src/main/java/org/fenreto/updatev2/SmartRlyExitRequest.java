package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * The request to end the application after its updater updated itself.
 */
public class SmartRlyExitRequest implements ShutdownRequest {
}
