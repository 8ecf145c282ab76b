/*
 * Serializable holder of an input's id, type and mode, which the constructor sets and callers read
 * directly through the public fields.
 */
package ru.melnonor.idp.protocol.bin;

import java.io.Serializable;

public class DeviceInputType implements Serializable {
    public int id;
    public int type;
    public int mode;

    public DeviceInputType(int id, int type, int mode) {
        this.id = id;
        this.type = type;
        this.mode = mode;
    }
}
