/*
 * Passes a log record only when one of its parameters is a String containing the peer address
 * given at construction; records with no parameters are dropped.
 */
package ru.melnonor.idp.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Simple filter by peer address for local log
 */
public class PeerFilter implements Filter{
    
    private final String peer;

    public PeerFilter(String peerAddress) {
        this.peer = peerAddress;
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if(null == record)return false;
        if(null == record.getParameters())return false;
        
        for(Object p : record.getParameters()){
            // Exact class check: a Long or other non-String parameter never matches, even if its
            // text would.
            if(null != p && String.class == p.getClass() && p.toString().contains(peer)){
                return true;
            }
        }
        
        return false;
    }
}
