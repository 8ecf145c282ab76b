/*
 * Contract for protocol processors: start notice, text and byte input, text sending, connector
 * access and periodic timeout checks.
 */
package ru.melnonor.idp.connector;

public interface IDPProtocolProcessor {
    void onStarted();

    void onStringRecv(String data);
    
    void onBytesRecv(byte[] data);
    
    boolean sendString(String request);
    
    IDPConnector getConnector();
    
    void checkTimeout();
}
