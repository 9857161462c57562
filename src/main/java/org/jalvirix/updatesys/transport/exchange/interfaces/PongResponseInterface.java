package org.jalvirix.updatesys.transport.exchange.interfaces;

/**
 * A response that carries the server's pong, which the client stores and sends as its next ping.
 */
public interface PongResponseInterface {

    public String getPong();
}
