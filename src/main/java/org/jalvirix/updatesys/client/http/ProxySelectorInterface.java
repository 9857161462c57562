package org.jalvirix.updatesys.client.http;

/**
 * Per thread: may the proxy selection ask the user (proxy authentication, no connection)?
 */
public interface ProxySelectorInterface {

    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean allowed);

    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean allowed);
}
