/*
 * Extracts a firmware revision, version and sub-version from a text string and classifies the
 * device by version number. Version 502 maps to VOYAGER_2, 505 to VOYAGER_CAN, and anything else
 * to VOYAGER_UNKNOWN. A string that fails the shape checks leaves all fields as they were, so a
 * fresh parser keeps zeros and VOYAGER_UNKNOWN.
 */
package ru.melnonor.idp.protocol.voyager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VFirmwareParser {
    
    // Минимальная длина версии, иначе не может быть корректной
    private static final int MIN_FIRMWARE_LENGTH = 10;
    
    // Версия
    private int revision = 0;
    private int version = 0;
    private int podversion = 0;
    
    // Тип вояджера
    private RevisionType revType = RevisionType.VOYAGER_UNKNOWN;
    
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.VFirmwareParser");
    
    public void parse(String firmware) {
        
        final int size = firmware.length();
        
        if(size < MIN_FIRMWARE_LENGTH)
            return;
        
        final int firstPoint = firmware.indexOf('.');
        
        // Needs at least two characters before the first dot, because those two become the
        // revision.
        if(firstPoint < 2 ) // Короткая версия, проверяем
            return;
        
        final int lastPoint = firmware.lastIndexOf('.');
        
        if(lastPoint < 0)
            return;
        
        // The version must be exactly three characters between the first and last dot.
        if((lastPoint - firstPoint) != 4 )
            return;
        
        // At least three characters must follow the last dot. For example, "AB12.502.003" has dots
        // at 4 and 8 and parses to revision 12, version 502, sub-version 3 and VOYAGER_2.
        if(lastPoint + 4 > size)
            return;
        
        // The checks above test only positions, so non-digit slices make Integer.parseInt throw
        // NumberFormatException.
        revision = Integer.parseInt(firmware.substring(firstPoint-2, firstPoint),10);
        version = Integer.parseInt(firmware.substring(firstPoint+1, lastPoint), 10);
        podversion = Integer.parseInt(firmware.substring(lastPoint+1, lastPoint+4),10);
        
        logger.log(Level.INFO, "VFirmwareParser read {0}", String.format("%02d.%03d.%03d",revision,version,podversion));
   
        
        switch(version) {
            case 502: {
                revType = RevisionType.VOYAGER_2;
                break;
            }
            case 505: {
                revType = RevisionType.VOYAGER_CAN;
                break;
            }
            default:
                revType = RevisionType.VOYAGER_UNKNOWN;
                break;
        }
    }

    public int getRevision() {
        return revision;
    }

    public int getVersion() {
        return version;
    }

    public int getPodversion() {
        return podversion;
    }

    public RevisionType getRevType() {
        return revType;
    }

    public enum RevisionType {
        VOYAGER_2,
        VOYAGER_2N,
        VOYAGER_4N,
        VOYAGER_CAN,
        VOYAGER_UNKNOWN
    }
}
