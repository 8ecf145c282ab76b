package ru.melnonor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ImeiTest {

    @Test
    public void shortImeiIsPaddedByLuhnCheck() {
        // 14 digits passing Luhn: a 15-digit IMEI that lost its leading zero
        assertEquals("012497002878258", Imei.asString(12497002878258L));
        // 13 digits failing Luhn: padded to 16
        assertEquals("0001249700168196", Imei.asString(1249700168196L));
        assertEquals("490154203237518", Imei.asString(490154203237518L));
    }
}
