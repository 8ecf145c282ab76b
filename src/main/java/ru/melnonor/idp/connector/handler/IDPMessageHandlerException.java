/*
 * Checked exception for handler failures, carrying a message and optionally an IOException or
 * InterruptedException as its cause.
 */
package ru.melnonor.idp.connector.handler;

import java.io.IOException;

public class IDPMessageHandlerException extends Throwable {

    public IDPMessageHandlerException(String msg) {
        super(msg);
    }

    public IDPMessageHandlerException(String msg, IOException ex) {
        super(msg, ex);
    }

    public IDPMessageHandlerException(String msg, InterruptedException ex) {
        super(msg, ex);
    }

}
