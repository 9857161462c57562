package org.jalvirix.storage;

/** Stand-in for the library's Storable: marker for classes that are stored as JSON. */
public interface Storable {
}
