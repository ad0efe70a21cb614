/*
 * Checks that StrBinaryTurn turns text with non-ASCII characters and an emoji into 0s, 1s and
 * spaces and back unchanged, and that it also reads codes separated by newlines.
 */
package com.Dallavan.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrBinaryTurnTest {

    @Test
    public void nonAsciiTextTurnsBothWays() {
        String text = "{\"名\":\"é 😀\"}";
        String bin = StrBinaryTurn.StrToBinstr(text);
        assertEquals(true, bin.matches("[01 ]+"));
        assertEquals(text, StrBinaryTurn.BinstrToStr(bin));
        assertEquals("ab", StrBinaryTurn.BinstrToStr("1100001\n1100010\n"));
    }
}
