package org.jalvirix.txtresource;

import java.util.Locale;

/** Stand-in for the library's translation factory: only tells the language the user wants. */
public class TranslationFactory {

    public static String getDesiredLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
