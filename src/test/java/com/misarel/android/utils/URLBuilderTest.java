/*
 * Checks that URLBuilder leaves a bare base unchanged, form-encodes keys and values in UTF-8 with
 * null becoming empty, and joins parameters with ? or with & when the base already has a query.
 */
package com.misarel.android.utils;

import static org.junit.Assert.*;

import com.misarel.BubbleTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BubbleTestRunner.class)
public class URLBuilderTest {
    @Test
    public void encodesParamsAndJoinsWithQuestionMarkOrAmpersand() {
        assertEquals("http://h/p", new URLBuilder("http://h/p").toString());
        // LinkedHashMap keeps insertion order, so the expected query string order is fixed.
        Map<String, String> more = new LinkedHashMap<String, String>();
        more.put("name", "泡泡");
        more.put("a b", null);
        assertEquals("http://h/p?q=x+y%26z%3D1%2F2&name=%E6%B3%A1%E6%B3%A1&a+b=",
                new URLBuilder("http://h/p").put("q", "x y&z=1/2").put(more).toString());
        assertEquals("http://h/p?v=1&w=2", new URLBuilder("http://h/p?v=1").put("w", "2").toString());
    }
}
