package org.jalvirix.storage;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Stand-in for the library's JSON storage: one shared mapper (unknown properties ignored, empty
 * beans allowed, compact output, enums by name) for beans, maps and lists.
 */
public class JSonStorage {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.configure(SerializationFeature.INDENT_OUTPUT, false);
    }

    /**
     * The shared mapper, also used by the config proxies.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * Returns null for a null or blank string; a parse error becomes a JSonMapperException.
     */
    public static <T> T restoreFromString(final String json, final TypeRef<T> type) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type.getType()));
        } catch (final IOException e) {
            throw new JSonMapperException("Could not restore " + type.getType() + " from JSON", e);
        }
    }

    public static String toString(final Object value) {
        return serializeToJson(value);
    }

    public static String serializeToJson(final Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (final IOException e) {
            throw new JSonMapperException("Could not serialize " + (value == null ? null : value.getClass().getName()), e);
        }
    }
}
