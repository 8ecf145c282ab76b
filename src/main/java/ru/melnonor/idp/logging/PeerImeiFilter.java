/*
 * Passes a log record when a single String parameter contains the peer address and, if an imei was
 * given, the imei too; without an imei it acts on the peer alone.
 */
package ru.melnonor.idp.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter, matching log parameters by connection addr and imei
 */
public class PeerImeiFilter implements Filter {

    private final String peer;
    private final String imei;

    public PeerImeiFilter(String peerAddress, String imei) {

        this.peer = peerAddress;
        this.imei = imei;
    }
    
    public PeerImeiFilter(String peerAddress) {
        this(peerAddress, null);
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if(null == record)return false;
        if(null == record.getParameters())return false;
        
        for(Object p : record.getParameters()){
            if(null != p && String.class == p.getClass() && p.toString().contains(peer)){
                // Both substrings must sit in the same parameter; peer in one and imei in another
                // is not enough.
                if(null != imei){
                    if(p.toString().contains(imei)){
                        return true;
                    }
                }else{
                    return true;
                }
            }
        }
        
        return false;
    }
}
