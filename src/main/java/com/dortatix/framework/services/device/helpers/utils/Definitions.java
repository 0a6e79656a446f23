/*
 * Builds the three UTF-8 byte-order-mark bytes once, at class load, as a string that label lookups
 * strip out.
 */
package com.dortatix.framework.services.device.helpers.utils;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("WeakerAccess")
public class Definitions {
    public static final String UTF8_STRING_BOM = GetUTF8StringBOM();

    private static String GetUTF8StringBOM() {
        byte[] BOM_bytes = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        return new String(BOM_bytes, StandardCharsets.UTF_8);
    }
}
