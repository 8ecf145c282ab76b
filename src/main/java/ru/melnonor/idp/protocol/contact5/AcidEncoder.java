/*
 * Converts between an event code with an alarm flag and the text form code.1 or code.3, where 1
 * stands for alarm set and 3 for alarm not set.
 */
package ru.melnonor.idp.protocol.contact5;

public class AcidEncoder {

    public static class AcidCode {

        public int code;
        public boolean alarm;
        public boolean drop = false;

        public AcidCode(int code, boolean alarm) {
            this.code = code;
            this.alarm = alarm;
        }

        public AcidCode() {
            drop = true;
        }
    }

    public static String encode(int code, boolean alarm) {
        return code + (alarm ? ".1" : ".3");
    }

    public static int extend(int code, boolean alarm) {
        // For example, code 130 with alarm gives 1301, and without alarm gives 1303.
        return (code * 10) + (alarm ? 1: 3);
    }

    public static AcidCode decode(String code) {
        String[] arr = code.split("\\.");
        int icode = Integer.parseInt(arr[0], 10);
        int ialarm = Integer.parseInt(arr[1], 10);
        // Only qualifiers 1 and 3 are accepted; input without a dot or with non-digits throws
        // instead.
        if (ialarm != 1 && ialarm != 3) return null;
        return new AcidCode(icode, ialarm == 1);
    }
}
