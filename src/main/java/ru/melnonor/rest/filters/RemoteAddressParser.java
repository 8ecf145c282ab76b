/*
 * Returns the X-Forwarded-For header exactly as sent, possibly listing several addresses, or else
 * the socket peer address.
 */
package ru.melnonor.rest.filters;

import javax.servlet.http.HttpServletRequest;

public class RemoteAddressParser {
    public static String parse(HttpServletRequest hreq) {
        String remoteAddress = hreq.getHeader("X-FORWARDED-FOR");
        if(remoteAddress == null) {
            remoteAddress =  hreq.getRemoteAddr();
        }
        return remoteAddress;
    }
}
