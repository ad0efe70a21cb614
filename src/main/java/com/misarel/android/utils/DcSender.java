package com.misarel.android.utils;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.misarel.poseidon.LogUtils;
import com.misarel.poseidon.MetaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the app's install and notification events to the data-collection (DC) server: each
 * event is a form POST, off the caller's thread, carrying the DC key, the platform and the
 * device's fields.
 */
public class DcSender {
    private static String url;
    private static String uniqueKey;
    private static String platform;

    public static void init(String dcUrl, String dcUniqueKey, String dcPlatform) {
        url = dcUrl;
        uniqueKey = dcUniqueKey;
        platform = dcPlatform;
    }

    /**
     * An install event such as "first_open"; extra may be null.
     */
    public static void sendInstallInfo(String category, String extra) {
        send("install", new BasicNameValuePair("category", category),
                new BasicNameValuePair("extra", extra == null ? "" : extra));
    }

    /**
     * The app was opened from one of its notifications.
     */
    public static void sendNotiInfo() {
        send("noti_open");
    }

    private static void send(final String event, NameValuePair... fields) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("event", event));
        params.add(new BasicNameValuePair("unique_key", uniqueKey));
        params.add(new BasicNameValuePair("platform", platform));
        params.add(new BasicNameValuePair("install_key", MetaInfo.getInstallKey()));
        params.add(new BasicNameValuePair("device_model", MetaInfo.getDeviceModel()));
        params.add(new BasicNameValuePair("os_version", MetaInfo.getOsVersion()));
        params.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
        for (NameValuePair field : fields) {
            params.add(field);
        }
        LogUtils.log("DcSender::send " + event + " " + params);
        HttpUtil.asyncPost(new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("DcSender::" + event + " sent");
            }

            @Override
            public void onError(int statusCode, String message, String detail) {
                LogUtils.log("DcSender::" + event + " failed: " + statusCode + " " + message);
            }
        }, url, params.toArray(new NameValuePair[params.size()]));
    }
}
