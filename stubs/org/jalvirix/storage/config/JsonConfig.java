package org.jalvirix.storage.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the library's JSON config: a proxy over a config interface whose getX/isX read key
 * "x" of the JSON object in the file and whose setX stores the value and rewrites the file.
 */
public class JsonConfig {

    private static final Map<Class<?>, Object> PRIMITIVE_DEFAULTS = new HashMap<Class<?>, Object>();
    static {
        PRIMITIVE_DEFAULTS.put(boolean.class, Boolean.FALSE);
        PRIMITIVE_DEFAULTS.put(byte.class, Byte.valueOf((byte) 0));
        PRIMITIVE_DEFAULTS.put(short.class, Short.valueOf((short) 0));
        PRIMITIVE_DEFAULTS.put(char.class, Character.valueOf((char) 0));
        PRIMITIVE_DEFAULTS.put(int.class, Integer.valueOf(0));
        PRIMITIVE_DEFAULTS.put(long.class, Long.valueOf(0));
        PRIMITIVE_DEFAULTS.put(float.class, Float.valueOf(0));
        PRIMITIVE_DEFAULTS.put(double.class, Double.valueOf(0));
    }

    public static <T extends ConfigInterface> T create(final File file, final Class<T> iface) {
        final ConfigHandler<T> handler = new ConfigHandler<T>(new StorageHandler<T>(file, iface));
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler));
    }

    private static class ConfigHandler<T extends ConfigInterface> implements InvocationHandler {

        private final StorageHandler<T> storageHandler;
        private final ObjectMapper      mapper = JSonStorage.getMapper();
        private final ObjectNode        root;

        private ConfigHandler(final StorageHandler<T> storageHandler) {
            this.storageHandler = storageHandler;
            this.root = this.read(storageHandler.getPath());
        }

        /**
         * A missing, empty or unreadable file (or one that holds no JSON object) starts an empty
         * config; the problem is logged.
         */
        private ObjectNode read(final File file) {
            if (file != null && file.isFile()) {
                try {
                    final String json = IO.readFileToString(file);
                    if (json.trim().length() > 0) {
                        final JsonNode node = this.mapper.readTree(json);
                        if (node instanceof ObjectNode) {
                            return (ObjectNode) node;
                        }
                        LoggerFactory.getDefaultLogger().info("Config file holds no JSON object, starting empty: " + file);
                    }
                } catch (final IOException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                }
            }
            return this.mapper.createObjectNode();
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String name = method.getName();
            final int argCount = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(name) && argCount == 1) {
                    return proxy == args[0];
                } else if ("hashCode".equals(name) && argCount == 0) {
                    return System.identityHashCode(proxy);
                } else if ("toString".equals(name) && argCount == 0) {
                    synchronized (this) {
                        return this.storageHandler.getConfigInterface().getSimpleName() + this.root.toString();
                    }
                }
                throw new UnsupportedOperationException(method.toString());
            }
            if ("_getStorageHandler".equals(name) && argCount == 0) {
                return this.storageHandler;
            }
            if (argCount == 0 && name.startsWith("get") && name.length() > 3) {
                return this.get(key(name.substring(3)), method);
            } else if (argCount == 0 && name.startsWith("is") && name.length() > 2) {
                return this.get(key(name.substring(2)), method);
            } else if (argCount == 1 && name.startsWith("set") && name.length() > 3) {
                this.set(key(name.substring(3)), args[0]);
                return null;
            }
            throw new UnsupportedOperationException("Not a config getter or setter: " + method);
        }

        private static String key(final String property) {
            return Character.toLowerCase(property.charAt(0)) + property.substring(1);
        }

        private synchronized Object get(final String key, final Method method) {
            final JsonNode node = this.root.get(key);
            if (node != null && !node.isNull()) {
                try {
                    return this.mapper.readerFor(this.mapper.getTypeFactory().constructType(method.getGenericReturnType())).readValue(node);
                } catch (final IOException e) {
                    // a stored value of the wrong shape reads as the default
                    LoggerFactory.getDefaultLogger().log(e);
                }
            }
            return defaultValue(method);
        }

        private static Object defaultValue(final Method method) {
            final Class<?> type = method.getReturnType();
            if (type == int.class) {
                final DefaultIntValue def = method.getAnnotation(DefaultIntValue.class);
                if (def != null) {
                    return Integer.valueOf(def.value());
                }
            }
            return PRIMITIVE_DEFAULTS.get(type);
        }

        /**
         * Stores the value and writes the whole file; a failed write is logged and the value stays
         * in memory.
         */
        private synchronized void set(final String key, final Object value) {
            final JsonNode node;
            try {
                node = this.mapper.valueToTree(value);
            } catch (final IllegalArgumentException e) {
                throw new JSonMapperException("Could not convert value for " + key, e);
            }
            this.root.set(key, node == null ? this.mapper.getNodeFactory().nullNode() : node);
            try {
                IO.secureWrite(this.storageHandler.getPath(), this.mapper.writeValueAsBytes(this.root));
            } catch (final IOException e) {
                LoggerFactory.getDefaultLogger().log(e);
            }
        }
    }
}
