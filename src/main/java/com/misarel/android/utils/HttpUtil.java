package com.misarel.android.utils;

import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.util.Arrays;

/**
 * Runs each request on a thread of its own and reports to the callback on that thread: a 2xx
 * response's body to onSuccess, any other status with its reason and body to onError, and a
 * request that got no response to onError with status 0.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    public static void asyncGet(HttpCallback callback, String url) {
        execute(callback, new HttpGet(url));
    }

    /**
     * Posts the params as a UTF-8 form.
     */
    public static void asyncPost(HttpCallback callback, String url, NameValuePair... params) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), Consts.UTF_8));
        execute(callback, post);
    }

    private static void execute(final HttpCallback callback, final HttpUriRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String reason;
                String body;
                try (CloseableHttpClient client = HttpClients.createDefault();
                     CloseableHttpResponse response = client.execute(request)) {
                    status = response.getStatusLine().getStatusCode();
                    reason = response.getStatusLine().getReasonPhrase();
                    HttpEntity entity = response.getEntity();
                    body = entity == null ? "" : EntityUtils.toString(entity, Consts.UTF_8);
                } catch (Exception e) {
                    Log.e(TAG, "request failed: " + request.getURI(), e);
                    callback.onError(0, e.toString(), Log.getStackTraceString(e));
                    return;
                }
                if (status >= 200 && status < 300) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(status, reason, body);
                }
            }
        }, TAG).start();
    }
}
