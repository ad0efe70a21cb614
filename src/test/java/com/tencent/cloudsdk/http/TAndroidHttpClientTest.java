package com.tencent.cloudsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.misarel.BubbleTestRunner.class)
public class TAndroidHttpClientTest {

	@Test
	public void logsEachRequestAsCurlOnlyWhileOnAndLoggable() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping?x=1";
			TAndroidHttpClient client = new TAndroidHttpClient(new BasicHttpParams());
			ShadowLog.setLoggable("CurlTag", Log.DEBUG);
			ShadowLog.setLoggable("QuietTag", Log.WARN);
			HttpGet get = new HttpGet(url);
			get.addHeader("X-Probe", "1");
			client.enableCurlLogging("CurlTag", Log.DEBUG);
			EntityUtils.consume(client.execute(get).getEntity());
			client.disableCurlLogging();
			EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
			client.enableCurlLogging("QuietTag", Log.DEBUG);
			EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());

			assertEquals(1, ShadowLog.getLogsForTag("CurlTag").size());
			ShadowLog.LogItem item = ShadowLog.getLogsForTag("CurlTag").get(0);
			assertEquals(Log.DEBUG, item.type);
			assertTrue(item.msg, item.msg.startsWith("curl -X GET --header \"X-Probe: 1\"") && item.msg.endsWith(" \"" + url + "\""));
			assertTrue(ShadowLog.getLogsForTag("QuietTag").isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void toCurlAddsTheBodyOnlyWhenTextAndAllowed() throws Exception {
		HttpPost text = new HttpPost("http://localhost/p");
		text.setEntity(new StringEntity("a=1"));
		HttpPost binary = new HttpPost("http://localhost/p");
		binary.setEntity(new ByteArrayEntity(new byte[] { 1, 2 }));

		assertEquals("curl -X POST \"http://localhost/p\" --data-ascii \"a=1\"", TAndroidHttpClient.toCurl(text, true));
		assertEquals("curl -X POST \"http://localhost/p\"", TAndroidHttpClient.toCurl(text, false));
		assertEquals("curl -X POST \"http://localhost/p\"", TAndroidHttpClient.toCurl(binary, true));
	}
}
