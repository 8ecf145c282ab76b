/*
 * Strips a leading http or https scheme from a path.
 */
package ru.melnonor.util;

public class UrlUtil {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    public static String removeProtocol(String path) {
        if (path != null) {
            if (path.toLowerCase().startsWith(HTTP)) {
                path = path.substring(HTTP.length());
            }
            if (path.toLowerCase().startsWith(HTTPS)) {
                path = path.substring(HTTPS.length());
            }
        }
        return path;
    }
}
