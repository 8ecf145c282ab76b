/*
 * Offers static helpers that turn a GeoritmIDPCommand into a JSON string and back with Jackson,
 * relying on the @class property to pick the concrete subclass when reading.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class GeoritmCommandFactory {
    
    private static final boolean DEBUG = false;

    public static GeoritmIDPCommand deserialize(String data) throws Exception {
        ObjectMapper om;
        // Builds a new ObjectMapper on every call, so nothing is shared between calls.
        om = new ObjectMapper();
        GeoritmIDPCommand grc = om.readValue(data, GeoritmIDPCommand.class);
        return grc;
    }

    public static String serialize(GeoritmIDPCommand grc) throws Exception {
        ObjectMapper om;
        om = new ObjectMapper();
        try {
            String data = om.writeValueAsString(grc);
            return data;
        }
        catch( Exception e ) {
            // Logs the failure at SEVERE and rethrows it unchanged, so callers still see the
            // original exception type.
            Logger.getLogger(GeoritmCommandFactory.class.getName()).log(Level.SEVERE, "Can not parse GeoritmCommand", e);
            throw e;
        }        
    }
}
