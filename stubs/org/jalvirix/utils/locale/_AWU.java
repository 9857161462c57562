package org.jalvirix.utils.locale;

/** Stand-in for the library's translation holder: English texts only. */
public class _AWU {

    public static final Translations T = new Translations();

    public static class Translations {

        public String DIALOG_MESSAGE_TITLE() {
            return "Message";
        }
    }
}
