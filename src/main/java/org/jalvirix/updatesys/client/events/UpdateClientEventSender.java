package org.jalvirix.updatesys.client.events;

/**
 * The client's event sender, reached through UpdateClient.getEventSender().
 */
public class UpdateClientEventSender {
}
