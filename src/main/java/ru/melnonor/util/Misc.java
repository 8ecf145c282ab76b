package ru.melnonor.util;

public class Misc {

    /**
     * Colour packed as 0xRRGGBB to "#rrggbb", e.g. 12615680 gives "#c08000".
     */
    public static String int2rgb(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }
}
