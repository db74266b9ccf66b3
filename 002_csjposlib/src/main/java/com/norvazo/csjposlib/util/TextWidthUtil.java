/*
 * Display width of one UTF-8 encoded character on the printer: 1 column for single-byte
 * characters and half-width forms, 2 for the rest.
 */
package com.norvazo.csjposlib.util;

import java.nio.charset.StandardCharsets;

public final class TextWidthUtil
{
    private TextWidthUtil()
    {
    }

    public static int getUtf8Width(byte[] utf8Char)
    {
        if (utf8Char == null || utf8Char.length <= 1)
        {
            return 1;
        }
        int c = new String(utf8Char, StandardCharsets.UTF_8).codePointAt(0);
        // Latin, Greek, Cyrillic and other alphabets before the CJK range, and the half-width
        // katakana and symbol forms, take one column.
        if (c < 0x1100 || (c >= 0xFF61 && c <= 0xFFDC) || (c >= 0xFFE8 && c <= 0xFFEE))
        {
            return 1;
        }
        return 2;
    }
}
