package org.jalvirix.updatesys.client;

/**
 * Handed to runUninstallation by the caller that shows its progress.
 */
public interface UninstallStatusInterface {
}
