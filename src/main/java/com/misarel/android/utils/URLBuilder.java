/*
 * Builds a URL string from a base and ordered parameters. The put calls fill one shared
 * insertion-ordered map, and toString joins its entries onto the base, passing each key and value
 * through encode.
 */
package com.misarel.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Appends URL-encoded query parameters to a base URL, with "?" or, when the base already has a
 * query, "&". Parameters keep the order they were put in.
 */
public class URLBuilder {
    private final String baseUrl;
    /**
     * A later put with the same key replaces the value but keeps the key's first position in the
     * output.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public URLBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URLBuilder put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public URLBuilder put(Map<String, String> values) {
        params.putAll(values);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(baseUrl);
        // For example, base "a?x=1" with {b: "c d"} gives "a?x=1&b=c+d"; after the first pair the
        // separator is always &.
        char separator = baseUrl.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // A null key or value becomes an empty string, so {k: null} gives k=.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
