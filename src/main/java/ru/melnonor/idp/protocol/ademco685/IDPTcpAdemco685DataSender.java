/*
 * Writes outgoing protocol strings to one Grizzly connection; when the connection reports that it
 * cannot accept writes, nothing is written and false is returned.
 */
package ru.melnonor.idp.protocol.ademco685;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.IDPDataSender;

public class IDPTcpAdemco685DataSender implements IDPDataSender 
{

    private final Connection peer;

    public IDPTcpAdemco685DataSender(Connection peer) {
        this.peer = peer;
    }

    @Override
    public boolean sendString(String s) {
        if (peer.canWrite()) {
            peer.write(s);
            return true;
        } else {
            return false;
        }
    }
    
}
