/*
 * Parses a locale text in language or language_country form, falling back to the JVM default
 * locale.
 */
package ru.melnonor.util;

import java.util.Locale;

public class Locales {

    /**
     * locale in language_country format, for example ru_RU
     * @param localeString
     * @return
     */
    public static Locale of(String localeString) {
        // The default stays when the text is null, empty, or splits into more than two parts.
        Locale locale = Locale.getDefault();
        if (localeString != null && !localeString.isEmpty()) {
            // Hyphens count as underscores, so "en-US" and "en_US" both give language en, country
            // US.
            String[] ss = localeString.replace('-', '_').split("_");
            if (ss.length == 2) {
                locale = new Locale(ss[0], ss[1]);
            } else if (ss.length == 1) {
                locale = new Locale(ss[0]);
            }
        }
        return locale;
    }
    
}
