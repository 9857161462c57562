/*
 * Builds the URL a request object is sent to on the client's current update server. createUrl uses
 * the request's custom path if it has one; otherwise it names the endpoint after the request's
 * class. It then appends every Parameters value that getValue supplies, followed by each
 * getter-style URL parameter it finds by reflection. append form-encodes values as UTF-8 and skips
 * null values, so a missing value leaves no key in the URL at all.
 */
package org.jalvirix.updatesys.client;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Parameters;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Builds request URLs on the client's current update server: the request's custom URL, or
 * "&lt;name&gt;?" with the name of the request's class in lower case (an anonymous subclass counts as
 * its parent), every Parameters value and every get&lt;Name&gt;UrlParameter() value of the request as
 * name=value; Storable values go as JSON, null values are left out.
 */
public class UrlFactory implements UrlFactoryInterface {

    private final UpdateClient client;

    public UrlFactory(final UpdateClient client) {
        this.client = client;
    }

    @Override
    public URL createUrl(final DataExchange<?> exchange) throws Exception {
        String server = client.getUpdateServer();
        // Makes sure exactly one slash separates the server from the path, for example "h/api"
        // becomes "h/api/".
        if (!server.endsWith("/")) {
            server += "/";
        }
        final String custom = exchange.buildCustomURL();
        // A custom path is used as it is, and no parameters are appended to it.
        if (custom != null) {
            return new URL(server + custom);
        }
        Class<?> type = exchange.getClass();
        // Anonymous subclasses have no simple name, so the loop walks up to the first named
        // superclass; an anonymous subclass of a class named Abc gives "abc?".
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        // Locale.ROOT keeps the lower-casing the same under any default locale, such as Turkish,
        // where "I" would otherwise lower-case to a dotless i.
        final StringBuilder sb = new StringBuilder(server).append(type.getSimpleName().toLowerCase(Locale.ROOT)).append("?");
        for (final Parameters parameter : Parameters.values()) {
            // Keys are appended in the declaration order of the Parameters enum.
            append(sb, parameter.name(), getValue(parameter));
        }
        // the methods of the named class, so that an override in an anonymous class is called too
        for (final Method method : type.getMethods()) {
            final String name = method.getName();
            if (name.startsWith("get") && name.endsWith("UrlParameter") && method.getParameterTypes().length == 0) {
                // getMethods covers public and inherited methods. A method named
                // getFooUrlParameter with no arguments gives the key "foo": the substring drops
                // "get" at the front and "UrlParameter" at the end.
                append(sb, name.substring(3, name.length() - "UrlParameter".length()).toLowerCase(Locale.ROOT), method.invoke(exchange));
            }
        }
        return new URL(sb.toString());
    }

    private void append(final StringBuilder sb, final String name, final Object value) throws Exception {
        if (value != null) {
            final String text = value instanceof Storable ? JSonStorage.toString(value) : String.valueOf(value);
            // The first pair follows '?' directly, and every later pair is preceded by '&'.
            if (sb.charAt(sb.length() - 1) != '?') {
                sb.append('&');
            }
            // URLEncoder uses form encoding, so a space is sent as '+' and '&' inside a value is
            // sent as %26.
            sb.append(name).append('=').append(URLEncoder.encode(text, "UTF-8"));
        }
    }

    protected Object getValue(final Parameters parameter) throws Exception {
        switch (parameter) {
        case rt:
            return client.getRunType();
        case cv:
            return UpdateClient.CLIENT_VERSION;
        case jn:
            return UpdateClient.PROTOCOL_VERSION;
        case pv:
            return Application.getJavaVersion();
        case uid:
            return client.getUID();
        case pkh:
            final String key = client.getSetup().getPublicSignatureKey();
            // The server receives the SHA-256 hash of the key text's UTF-8 bytes rather than the
            // key itself; a null key leaves pkh out.
            return key == null ? null : Hash.getBytesHash(key.getBytes("UTF-8"), "SHA-256");
        case app:
            return client.getSetup().getApplicationIdentifier();
        case os:
            return CrossSystem.getOSFamily();
        case os64:
            // This is true for any os.arch that contains "64", such as amd64 or aarch64.
            return System.getProperty("os.arch").contains("64");
        case jvm64:
            return Application.is64BitJvm();
        case lng:
            return TranslationFactory.getDesiredLanguage();
        case chlog:
            // chlog is fixed at 0, so every URL built here carries chlog=0.
            return 0;
        case arch:
            return System.getProperty("os.arch");
        case ping:
            return client.getPing();
        default:
            // Any Parameters value not handled above returns null and is therefore left out of the
            // URL.
            return null;
        }
    }
}
