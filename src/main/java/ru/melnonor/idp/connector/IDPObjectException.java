/*
 * Checked exception carrying a message and, optionally, a cause.
 */
package ru.melnonor.idp.connector;

public class IDPObjectException extends Exception{

    public IDPObjectException(String message) {
        super(message);
    }

    public IDPObjectException(String message, Throwable clause) {
        super(message, clause);
    }
    
}
