/*
 * Types of queued track records; TRAFFIC_LOG is the only one.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum TrackDataType {
    TRAFFIC_LOG
}
