package com.misarel.gsp.android.dc;

import com.misarel.gsp.android.base.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One sending round: takes the queued events and POSTs each to Config's URL as a form with
 * unique_key and data (the event's JSON). An event the server did not take with a 2xx status goes
 * back into the queue, and into the stored copy, for the next round.
 */
public class DataSender implements Runnable {
    private static final Logger logger = Logger.getLogger(DataSender.class.getName());
    private static final int TIMEOUT_MS = 10 * 1000;

    private final DataQueue queue;

    public DataSender(DataQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        List<String> failed = new ArrayList<String>();
        for (String data : queue.popAll()) {
            if (!post(data)) {
                failed.add(data);
            }
        }
        if (!failed.isEmpty()) {
            for (String data : failed) {
                queue.push(data);
            }
            // GspDcAgent cleared its stored copy when this round started.
            GspDcAgent.setLocalData(queue.clone().toString());
        }
    }

    private boolean post(String data) {
        HttpURLConnection conn = null;
        try {
            String key = Config.getUniqueKey() == null ? "" : Config.getUniqueKey();
            byte[] body = ("unique_key=" + URLEncoder.encode(key, "UTF-8")
                    + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(Config.getURL()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            logger.e("send failed: " + Config.getURL(), e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
