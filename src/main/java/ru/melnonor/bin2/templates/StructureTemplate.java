/*
 * Defines a structure's field layout and decodes it from a ByteBuffer. The add methods validate
 * each field's size and append it in wire order, returning this so definitions chain. apply then
 * walks the fields in that order, reading strings through readString and numbers directly at the
 * buffer's current position and byte order, and returns them in a ParsedStructure.
 */
package ru.melnonor.bin2.templates;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class StructureTemplate {

    /**
     * Largest allowed string size, counting bytes before the terminator.
     */
    public static final int MAX_STRING_SIZE = 63;

    public static enum ParameterType {
        STRING,
        BYTE,
        SHORT,
        INT
    }

    private static class StructureParameter {

        public ParameterType type;
        public int size;
        public String name;
        /**
         * Null means readString falls back to the platform default charset.
         */
        public Charset charset;

        public StructureParameter(ParameterType type, int size, String name) {
            this.type = type;
            this.size = size;
            this.name = name;
        }

        public StructureParameter(ParameterType type, int size, String name, Charset charset) {
            this.type = type;
            this.size = size;
            this.name = name;
            this.charset = charset;
        }
    }

    private final List<StructureParameter> parameters = new ArrayList<>();

    public StructureTemplate addString(int size, String name) throws TemplateException {
        // Sizes outside 1 to 63 are rejected when the template is defined, not when data is read.
        if (size < 1 || size > MAX_STRING_SIZE) {
            throw new TemplateException("Invalid string parameter size: " + size);
        }
        parameters.add(new StructureParameter(ParameterType.STRING, size, name));
        return this;
    }

    public StructureTemplate addString(int size, String name, Charset charset) throws TemplateException {
        if (size < 1 || size > MAX_STRING_SIZE) {
            throw new TemplateException("Invalid string parameter size: " + size);
        }
        parameters.add(new StructureParameter(ParameterType.STRING, size, name, charset));
        return this;
    }

    /**
     * Only 1, 2 and 4 are accepted, mapping to BYTE, SHORT and INT; e.g. 3 throws.
     */
    public StructureTemplate addNumber(int size, String name) throws TemplateException {
        ParameterType type;
        switch (size) {
            case 1:
                type = ParameterType.BYTE;
                break;
            case 2:
                type = ParameterType.SHORT;
                break;
            case 4:
                type = ParameterType.INT;
                break;
            default:
                throw new TemplateException("Invalid number parameter size: " + size);
        }
        parameters.add(new StructureParameter(type, size, name));
        return this;
    }

    /**
     * Each read advances the buffer, so its position ends just past this structure; running out of
     * bytes surfaces as a BufferUnderflowException rather than a TemplateException.
     */
    public ParsedStructure apply(ByteBuffer buffer, short structureNumber) throws TemplateException {
        ParsedStructure map = new ParsedStructure(structureNumber);
        for (int i = 0; i < parameters.size(); i++) {
            StructureParameter p = parameters.get(i);
            // A null field name falls back to the 1-based position, e.g. the third field is stored
            // under "3".
            String name = ((null == p.name) ? (String.valueOf(i+1)) : p.name);
            Object value;
            switch (p.type) {
                case STRING:
                    value = readString(buffer, p.size, p.charset);
                    break;
                case BYTE:
                    value = buffer.get();
                    break;
                case SHORT:
                    value = buffer.getShort();
                    break;
                case INT:
                    value = buffer.getInt();
                    break;
                default:
                    throw new TemplateException("Invalid parameter type: " + p.type);
            }
            map.put(name, value);
        }

        return map;
    }

    /**
     * Reads up to and including a zero byte, checking the limit only for nonzero bytes, so exactly
     * size bytes plus the terminator pass. With size 2, the bytes 5 6 0 consume three bytes and
     * give two characters, while 5 6 7 throws on the 7.
     */
    private String readString(ByteBuffer buffer, int size, Charset charset) throws TemplateException {
        byte[] bytes = new byte[size];
        int i = 0;
        while (true) {
            byte b = buffer.get();
            if (0 == b) {
                break;
            } else if (i >= size) {
                throw new TemplateException("String length exceeds limit: " + size);
            }
            bytes[i++] = b;
        }
        return new String(bytes, 0, i, (Charset) Optional.ofNullable(charset).orElse(Charset.defaultCharset()));
    }

}
