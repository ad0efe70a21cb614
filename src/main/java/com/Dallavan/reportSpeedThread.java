package com.Dallavan;

import android.os.Handler;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.common.Domain;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.Dallavan.communication.ScheAsyncHttpConnection;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Measures the time to connect to the chosen server and reports it to the scheduling server. It
 * has no Looper, so it posts with no Handler and nothing waits for the reply.
 */
public class reportSpeedThread extends Thread {
	private static final int CONNECT_TIMEOUT = 5000;

	private String appType;
	private String appId;
	private String appKey;
	private String uid;
	private String ip;
	private String port;

	public reportSpeedThread(String appType, String appId, String appKey, String uid, String ip,
			String port) {
		this.appType = appType;
		this.appId = appId;
		this.appKey = appKey;
		this.uid = uid;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("apptype", appType);
		params.put("appid", appId);
		params.put("uid", uid);
		params.put("ip", ip);
		params.put("port", port);
		params.put("speed", String.valueOf(measure()));
		params.put("apn", String.valueOf(ScheAPNUtil.getJceApnType()));
		params.put("tsc", CommonUtil.generateNonce());
		// 签名密钥为appkey，appkey本身不上报
		params.put("sig", CommonUtil.generateSigFromParamsByListMap(params,
				new ArrayList<String>(params.keySet()), appKey, null, true));
		new ScheAsyncHttpConnection((Handler) null).post(
				Domain.getApiEndpoint(SchedulingConfig.getIsTestStatus()) + Domain.getReportSpeedUrl(),
				CommonUtil.generateQueryString(params), null);
	}

	/**
	 * @return the connect time in ms, or -1 when the server can't be reached
	 */
	private long measure() {
		Socket socket = new Socket();
		try {
			long start = System.currentTimeMillis();
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), CONNECT_TIMEOUT);
			return System.currentTimeMillis() - start;
		} catch (Exception e) {
			LOG.e("reportSpeedThread", "connect " + ip + ":" + port + " failed: " + e);
			return -1;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
