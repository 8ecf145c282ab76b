/*
 * Mutable holder for one IDPMessage, which is null until set.
 */
package ru.melnonor.idp.controllers;

import ru.melnonor.idp.connector.IDPMessage;

public class IDPMessageWrapper {
    private IDPMessage message = null;

    public IDPMessage getMessage() {
        return message;
    }

    public void setMessage(IDPMessage message) {
        this.message = message;
    }
    
}
