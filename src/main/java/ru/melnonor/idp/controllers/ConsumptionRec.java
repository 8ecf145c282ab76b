/*
 * Holds a batch of messages with the routing properties and translation table they are to be
 * consumed with; cutMessages drops a prefix of the batch that has already been handled.
 */
package ru.melnonor.idp.controllers;

import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;

public class ConsumptionRec {

    private IDPMessage[] messages = null;
    private final RoutingProperties rp;
    private final IDPTranslationTable tt;

    public ConsumptionRec(final IDPMessage[] messages, final RoutingProperties rp, final IDPTranslationTable tt) {
        this.messages = messages;
        this.rp = rp;
        this.tt = tt;
    }

    public IDPMessage[] getMessages() {
        return messages;
    }

    public RoutingProperties getRp() {
        return rp;
    }

    public IDPTranslationTable getTt() {
        return tt;
    }

    /**
     * With 5 messages, cutMessages(2) leaves the last 3 in a new array; 0 returns without copying,
     * and a length above the array size fails with a negative array size.
     */
    void cutMessages(int length) {
        if (0 == length) {
            return;
        }
        int newLen = messages.length - length;
        IDPMessage[] cut = new IDPMessage[newLen];
        System.arraycopy(messages, length, cut, 0, newLen);
        messages = cut;
    }
}
