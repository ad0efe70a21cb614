/*
 * Tests QQCloudClient's get, postHttp and postRpc against a local server. The server stores each
 * request body and answers GET with "hello" and any other method with the body it received. Paths
 * containing "missing" answer 404. Successful callbacks go into a queue as strings, which tests
 * poll with a 10-second limit. Other statuses and I/O failures produce no callback, only QQLOG
 * entries, so awaitRequestThreads joins the client's worker threads before the logs are checked.
 */
package com.misarel.androidbubble.qq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.misarel.BubbleTestRunner.class)
public class QQCloudClientTest {
	private HttpServer server;
	private String base;
	/**
	 * Capacity 4 covers the most requests any one test makes.
	 */
	private final BlockingQueue<byte[]> requests = new ArrayBlockingQueue<byte[]>(4);
	private final BlockingQueue<String> callbacks = new ArrayBlockingQueue<String>(4);
	/**
	 * Records each callback as "code:data", with the data read as text.
	 */
	private final QQCloudCallback callback = (code, data) -> callbacks.add(code + ":" + new String(data));

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the request body; a path containing "missing" answers 404.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(body);
			boolean missing = exchange.getRequestURI().getPath().contains("missing");
			// Echoing the body lets postHttp and postRpc tests inspect exactly what was sent.
			byte[] reply = exchange.getRequestMethod().equals("GET") ? "hello".getBytes() : body;
			exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getCallsBackWithTheWholeBody() throws Exception {
		new QQCloudClient().get(base + "/file", callback);
		assertEquals("succ:hello", callbacks.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void postHttpSendsTheFormRule() throws Exception {
		// The echoed form is URL-decoded, split on & and compared as a set, so field order does
		// not matter. A bare "c" is expected to be sent as "c=".
		new QQCloudClient().postHttp(base + "/form", "a=1&b=&c", callback);
		String reply = callbacks.poll(10, TimeUnit.SECONDS);
		assertTrue(reply, reply.startsWith("succ:"));
		String form = URLDecoder.decode(reply.substring(5), "UTF-8");
		assertEquals(new HashSet<String>(Arrays.asList("a=1", "b=", "c=")), new HashSet<String>(Arrays.asList(form.split("&"))));
	}

	@Test
	public void postRpcSendsRawBytes() throws Exception {
		// The bytes 0 and 0xFF check that raw bytes pass through unchanged both ways, and
		// requests.poll returns the body as the server received it.
		byte[] data = { 0, 1, 2, (byte) 0xFF };
		new QQCloudClient().postRpc(base + "/rpc", data, (code, body) -> callbacks.add(code + Arrays.toString(body)));
		assertEquals("succ" + Arrays.toString(data), callbacks.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(data, requests.poll());
	}

	@Test
	public void otherStatusesAndFailuresCallNothingBack() throws Exception {
		QQCloudClient client = new QQCloudClient();
		client.get(base + "/missing", callback);
		client.postHttp(base + "/missing", "a=1", callback);
		client.postRpc(base + "/missing", new byte[] { 1 }, callback);
		// The three 404 answers are handled (get logs "statusCode: 404") before the server stops.
		awaitRequestThreads();
		assertTrue(ShadowLog.getLogsForTag("QQLOG").toString().contains("statusCode: 404"));
		// The port is kept after the server stops, so the next request hits a closed port and
		// should log an IOException.
		int port = server.getAddress().getPort();
		server.stop(0);
		client.get("http://127.0.0.1:" + port + "/gone", callback);
		awaitRequestThreads();
		// None of the four requests produced a callback.
		assertNull(callbacks.poll());
		String logs = ShadowLog.getLogsForTag("QQLOG").toString();
		assertTrue(logs, logs.contains("statusCode: 404") && logs.contains("IOException"));
	}

	/** Waits for every request thread QQCloudClient has started to end. */
	private static void awaitRequestThreads() throws InterruptedException {
		// Matches worker threads by class-name suffix and joins each for up to 30 seconds. Threads
		// that have already ended are not listed.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("QQCloudClient$AnetThread")) {
				t.join(30000);
			}
		}
	}
}
