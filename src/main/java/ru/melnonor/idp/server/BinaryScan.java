package ru.melnonor.idp.server;

/**
 * Поиск последовательности байт в буфере.
 */
public class BinaryScan {

    /**
     * Index of the first occurrence of pattern in data, or -1 when there is none.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
