/*
 * Result of decoding one command block: the template it came from, its name and index, and the
 * structures decoded into it in order.
 */
package ru.melnonor.bin2.templates;

import java.util.ArrayList;
import java.util.List;

public class ParsedCommand {

    CommandTemplate template;

    private String name;
    private short index;
    private List<ParsedStructure> structures = new ArrayList<>();

    public ParsedCommand(CommandTemplate template, String name, short index, List<ParsedStructure> structures) {
        this.template = template;
        this.name = name;
        this.index = index;
        this.structures = structures;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    /**
     * Returns the live list that applyStructure appends to.
     */
    public List<ParsedStructure> getStructures() {
        return structures;
    }

    public CommandTemplate getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        // Prints the index and name followed by each structure, e.g. [105:PART_STATE_ALL]= [1:
        // state=0,] [2: state=1,].
        StringBuilder sb = new StringBuilder("[" + index + ":" + name + "]=");
        for (ParsedStructure p : structures) {
            sb.append(p.toString());
        }
        return sb.toString();
    }
}
