package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Log;

import com.tencent.cloudsdk.tsocket.GlobalContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.misarel.BubbleTestRunner.class)
public class ReportTaskTest {
	private ServerSocket server;
	private final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
	private TargetStore store;

	/** The stats server (stats.example maps to 127.0.0.1): reads one framed query per connection; resets the first when failFirst. */
	private void startStatsServer(boolean failFirst) throws IOException {
		server = new ServerSocket(8192, 10, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (int n = 0; ; n++) {
					try (Socket socket = server.accept()) {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						byte[] query = new byte[in.readUnsignedShort()];
						in.readFully(query);
						queries.add(new String(query));
						if (failFirst && n == 0) {
							// A zero linger makes close send a reset instead of a normal close, so
							// this first report fails at the sender.
							socket.setSoLinger(true, 0);
						} else {
							// Replies with a frame of length zero.
							socket.getOutputStream().write(new byte[] { 0, 0 });
						}
					}
				}
			} catch (IOException e) {
				// closed at the test's end
			}
		}).start();
	}

	@Before
	public void setUp() {
		GlobalContext.setContext(RuntimeEnvironment.getApplication());
		// The main handler is shared between tests, so leftover messages are removed to keep
		// queuedReportTasks exact.
		MainHandler.handler.removeCallbacksAndMessages(null);
		ReportScheduler.started.set(false);
		store = TargetStore.getInstance(GlobalContext.getContext());
		store.getTargets();
	}

	@After
	public void tearDown() throws IOException {
		if (server != null) {
			server.close();
		}
	}

	private void runDueReports() {
		shadowOf(MainHandler.handler.getLooper()).idleFor(Duration.ofMillis(ReportConfig.getInstance().getReportInterval()));
	}

	private int queuedReportTasks() {
		StringBuilder dump = new StringBuilder();
		MainHandler.handler.dump(line -> dump.append(line).append('\n'), "");
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of matches. For example, "x ReportTask y ReportTask" gives 3 pieces, meaning 2
		// tasks.
		return dump.toString().split("ReportTask", -1).length - 1;
	}

	@Test
	public void sendsOneReportPerStoredTargetAfterTheInterval() throws Exception {
		startStatsServer(false);
		store.record(7, new ProbeAddress(7, "10.0.0.1", 80), 0, 0, true, 12);
		store.record(8, new ProbeAddress(8, "192.168.1.2", 443), 1, 0, false, 0);
		ReportScheduler.start();
		runDueReports();
		String first = queries.poll(10, TimeUnit.SECONDS);
		String second = queries.poll(10, TimeUnit.SECONDS);
		for (String part : new String[] { "typeid=1000184", "dip=167772161", "dport=80", "dtype=0", "sp=12", "cnt=1", "ec=0", "os=1", "proto=0", "sdkv=" }) {
			assertTrue(first, ("&" + first + "&").contains("&" + part));
		}
		for (String part : new String[] { "dip=3232235778", "dport=443", "dtype=1", "ec=1" }) {
			// Here a trailing "&" makes each field match whole.
			assertTrue(second, ("&" + second + "&").contains("&" + part + "&"));
		}
		// After one run, exactly one ReportTask is queued again.
		assertEquals(1, queuedReportTasks());
	}

	@Test
	public void aFailingReportDoesNotStopTheBatch() throws Exception {
		startStatsServer(true);
		Bundle second = new Bundle();
		second.putString("k", "second");
		ReportSender.getInstance().sendBundles(Arrays.asList(new Bundle(), second));
		// An empty Bundle is sent as an empty query. The second query still arrives after the
		// first connection was reset.
		assertEquals("", queries.poll(10, TimeUnit.SECONDS));
		assertEquals("k=second", queries.poll(10, TimeUnit.SECONDS));
		assertTrue(ShadowLog.getLogsForTag("ReportManager").stream().anyMatch(l -> l.type == Log.ERROR));
	}

	@Test
	public void aReportWithoutReplyClosesItsConnection() throws Exception {
		server = new ServerSocket(8192, 10, InetAddress.getByName("127.0.0.1"));
		ReportSender.getInstance().sendBundles(Arrays.asList(new Bundle()));
		try (Socket socket = server.accept()) {
			// no reply: the sender's read times out after 15 seconds and must then close
			socket.setSoTimeout(25000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(new byte[in.readUnsignedShort()]);
			// -1 is end of stream, meaning the sender closed the connection.
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void startSchedulesOneChainOnly() {
		ReportScheduler.start();
		ReportScheduler.start();
		// A second start while a chain is queued adds nothing.
		assertEquals(1, queuedReportTasks());
		runDueReports();
		ReportScheduler.start();
		assertEquals(1, queuedReportTasks());
	}

	@Test
	public void ipToLongAndLengthFramingUseAllBits() {
		// The result needs a long, because 4294967295 is beyond the int range.
		assertEquals(4294967295L, IpUtils.ipToLong("255.255.255.255"));
		assertEquals(3232235778L, IpUtils.ipToLong("192.168.1.2"));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, PacketEncoder.encodeLength((short) 0x1234));
		// 40000 cast to short is -25536, yet the bytes are still 0x9C40, the unsigned value.
		assertArrayEquals(new byte[] { (byte) 0x9C, 0x40 }, PacketEncoder.encodeLength((short) 40000));
	}
}
