/*
 * Opens HTTP connections for the hall SDK's downloads and reads their bodies. getHttpConnection
 * sets up and connects a connection, and returns null on an I/O failure or on any status of 400 or
 * above, logging under the DOWNLOAD tag. A caller then passes a non-null connection to getByte,
 * which reads the body to its end and closes the input stream. Disconnecting a successful
 * connection is left to the caller.
 */
package com.tq.tencent.android.sdk.download;

import com.tq.tencent.android.sdk.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http
{
    /**
     * Opens and connects a connection to url. Returns null when it can't connect or the server
     * answers with an error status.
     */
    public static HttpURLConnection getHttpConnection(String url, boolean isGet,
            boolean useCaches, int connectTimeout, int readTimeout, String userAgent,
            boolean followRedirects)
    {
        HttpURLConnection http = null;
        try
        {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod(isGet ? "GET" : "POST");
            http.setUseCaches(useCaches);
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(readTimeout);
            http.setInstanceFollowRedirects(followRedirects);
            if (userAgent != null)
            {
                http.setRequestProperty("User-Agent", userAgent);
            }
            // Asking for the response code sends the request, so every setting above must be made
            // before this line.
            int code = http.getResponseCode();
            // A 404 or a 500 counts as a failure here, while a 3xx answer is returned as it stands
            // when redirects are not followed.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                Logger.error("DOWNLOAD", "--Http-- " + url + " answered " + code);
                http.disconnect();
                return null;
            }
            return http;
        } catch (IOException e)
        {
            Logger.error("DOWNLOAD", "--Http-- " + url + " " + e);
            // http is still null when the URL is malformed or openConnection itself fails.
            if (http != null)
            {
                http.disconnect();
            }
            return null;
        }
    }

    /** Reads the whole body of a connected connection. */
    public static byte[] getByte(HttpURLConnection http) throws IOException
    {
        InputStream input = http.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is copied in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024 * 4];
            int n;
            while ((n = input.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally
        {
            input.close();
        }
    }
}
