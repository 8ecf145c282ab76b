/*
 * Describes one command by name and index with the structure layout its data uses. makeCommand
 * creates an empty ParsedCommand linked back to this template, and applyStructure then fills it by
 * decoding an IndexedCommandData block.
 */
package ru.melnonor.bin2.templates;

import java.util.ArrayList;

import ru.melnonor.bin2.commands.IndexedCommandData;

public class CommandTemplate {

    private final String name;
    private final short index;
    private final short structureCount;
    private final StructureTemplate structureTemplate;

    public CommandTemplate(String name, short index, short structureCount, StructureTemplate structureTemplate) {
        this.name = name;
        this.index = index;
        this.structureCount = structureCount;
        this.structureTemplate = structureTemplate;
    }

    public StructureTemplate getStructureTemplate() {
        return structureTemplate;
    }

    public short getIndex() {
        return index;
    }

    void applyStructure(ParsedCommand cmd, IndexedCommandData d) throws TemplateException {
        if (0 == d.getStructureNumber()) {
            // Structure number 0: the data holds consecutive structures, numbered from 1
            int i = 0;
            // Loops until the buffer is empty, relying on each apply call advancing its position;
            // e.g. a 12-byte block of 4-byte structures yields structures 1, 2 and 3. A partial
            // trailing structure ends in a BufferUnderflowException from the reads.
            while (d.getData().remaining() > 0) {
                cmd.getStructures().add(structureTemplate.apply(d.getData(), (short) (i+1)));
                i++;
            }
        } else {
            cmd.getStructures().add(structureTemplate.apply(d.getData(), d.getStructureNumber()));
        }
    }

    public ParsedCommand makeCommand() {
        return new ParsedCommand(this, name, index, new ArrayList<>());
    }
}
