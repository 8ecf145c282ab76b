/*
 * Checked exception that connector operations throw, carrying a message and optionally an
 * underlying cause.
 */
package ru.melnonor.idp.connector;

/**
 * Exception thrown by protocol implementation
 *
 */
public class IDPConnectorException extends Exception {

    public IDPConnectorException(String message) {
        super(message);
    }

    public IDPConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

}
