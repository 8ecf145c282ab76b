/*
 * One decoded structure: a map from field name to value (String, Byte, Short or Integer), tagged
 * with its structure number.
 */
package ru.melnonor.bin2.templates;

import java.util.HashMap;

public class ParsedStructure extends HashMap<String, Object> {
    
    private short structureNumber;

    public ParsedStructure(short structureNumber) {
        this.structureNumber = structureNumber;
    }

    public short getStructureNumber() {
        return structureNumber;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" [" + structureNumber + ": ");
        // Iterates in HashMap order, so fields print in no fixed order, each followed by a comma.
        for (String name : this.keySet()) {
            sb.append(name);
            sb.append("=");
            sb.append(this.get(name));
            sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }
    
}
