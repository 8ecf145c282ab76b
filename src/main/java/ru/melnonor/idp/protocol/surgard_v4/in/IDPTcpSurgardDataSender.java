/*
 * Writes replies straight to a Grizzly connection and returns false, without writing, when the
 * connection cannot take a write at that moment.
 */
package ru.melnonor.idp.protocol.surgard_v4.in;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.IDPDataSender;

public class IDPTcpSurgardDataSender implements IDPDataSender {

    private final Connection peer;

    public IDPTcpSurgardDataSender(Connection peer) {
        this.peer = peer;
    }

    @Override
    public boolean sendString(String s) {
        if (peer.canWrite()) {
            peer.write(s);
            return true;
        }
        return false;
    }
}
