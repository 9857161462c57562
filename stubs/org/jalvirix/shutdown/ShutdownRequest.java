package org.jalvirix.shutdown;

/** Stand-in for the library's shutdown request: marker for the application's exit requests. */
public interface ShutdownRequest {
}
