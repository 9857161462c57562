/*
 * Lists the launch states of an update; START is the only one.
 */
package org.fenreto.update;

public enum LaunchState {
    START
}
