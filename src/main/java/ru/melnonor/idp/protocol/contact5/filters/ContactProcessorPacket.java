/*
 * Holder with final fields pairing a batch of decoded history records with its ack and nack
 * replies; ContactMessageProcessor queues exactly one of the two per packet.
 */
package ru.melnonor.idp.protocol.contact5.filters;

import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

public class ContactProcessorPacket {
    
    private final ContactHistoryRec[] messages;
    private final String ack;
    private final String nack;
    
    public ContactProcessorPacket(ContactHistoryRec[] messages, String ack, String nack) {
        this.messages = messages;
        this.ack = ack;
        this.nack = nack;
    }
    
    public ContactHistoryRec[] getMessages() {
        return messages;
    }
    
    public String getAck() {
        return ack;
    }
    
    public String getNack() {
        return nack;
    }
}
