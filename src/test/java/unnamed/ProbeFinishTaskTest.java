/*
 * Tests that a probe session started through the Dispatcher connects to each address it is given,
 * hands the first address to answer to its pending request, and leaves one TargetStore entry per
 * address probed. It also tests that sessions with nothing to probe, with empty probe data, or
 * with no pending request finish without connecting. For each test a background thread runs a
 * local echo server that reads one length-framed message per connection and writes it back framed
 * the same way. Closing that server in tearDown makes accept throw, which ends the thread. The
 * connection counter and the handed queue are filled from other threads and read by the
 * assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.cloudsdk.tsocket.GlobalContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.misarel.BubbleTestRunner.class)
public class ProbeFinishTaskTest {
	private ServerSocket echo;
	private final AtomicInteger connections = new AtomicInteger();
	private final BlockingQueue<Object> handed = new ArrayBlockingQueue<Object>(4);
	/**
	 * A null address is recorded as "none" because the queue rejects null. The queue holds at most
	 * 4 entries, and add throws once it is full.
	 */
	private final ProbeSession.PendingRequest request = address -> handed.add(address == null ? "none" : address);
	private TargetStore store;

	@Before
	public void setUp() throws IOException {
		GlobalContext.setContext(RuntimeEnvironment.getApplication());
		store = TargetStore.getInstance(GlobalContext.getContext());
		store.getTargets();
		// Answers each framed probe with the same frame.
		echo = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket socket = echo.accept()) {
						connections.incrementAndGet();
						DataInputStream in = new DataInputStream(socket.getInputStream());
						// The frame starts with a 2-byte big-endian length from 0 to 65535, and
						// exactly that many bytes follow.
						byte[] data = new byte[in.readUnsignedShort()];
						in.readFully(data);
						socket.getOutputStream().write(PacketEncoder.encodeLength((short) data.length));
						socket.getOutputStream().write(data);
					}
				}
			} catch (IOException e) {
				// closed at the test's end
			}
		}).start();
	}

	@After
	public void tearDown() throws IOException {
		echo.close();
	}

	private ProbeAddress live(int id) {
		return new ProbeAddress(id, "127.0.0.1", echo.getLocalPort());
	}

	/**
	 * Binds a port and closes it again at once, so a later connect there is expected to be
	 * refused.
	 */
	private static ProbeAddress dead(int id) throws IOException {
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return new ProbeAddress(id, "127.0.0.1", closed.getLocalPort());
		}
	}

	private void start(int sessionId, byte[] data, List<ProbeAddress> singles, Map<ProbeAddress, ProbeAddress> pairs) {
		Dispatcher.getInstance().start(new ProbeSession(sessionId, data, Collections.singletonList(request), singles, pairs));
	}

	@Test
	public void probesEachAddressAndHandsOnTheFastest() throws Exception {
		ProbeAddress single = live(1);
		ProbeAddress deadSingle = dead(2);
		Map<ProbeAddress, ProbeAddress> pairs = new HashMap<ProbeAddress, ProbeAddress>();
		// Only live(1) and this pair's value live(4) reach the echo server, which is why 2
		// connections are expected. The pair's key, on port 1, is not the echo port.
		pairs.put(new ProbeAddress(3, "127.0.0.1", 1), live(4));
		start(100, "probe".getBytes(), Arrays.asList(single, deadSingle), pairs);

		Object fastest = handed.poll(20, TimeUnit.SECONDS);
		// Either live address may answer first, so both are accepted.
		assertTrue(String.valueOf(fastest), fastest == single || fastest == pairs.values().iterator().next());
		Map<String, String> results = new TreeMap<String, String>();
		for (ProbeTarget t : store.getTargets()) {
			// Each target is keyed by its type and by whether it used the dead port, and its value
			// is count/errorCount. Singles are expected as type 0 and the pair as type 1.
			results.put(t.type + (t.port == deadSingle.port ? " dead" : " live"), t.count + "/" + t.errorCount);
		}
		assertEquals("{0 dead=1/1, 0 live=1/0, 1 live=1/0}", results.toString());
		assertEquals(2, connections.get());
	}

	@Test
	public void finishesAtOnceWithoutProbing() throws Exception {
		// nothing to probe
		start(101, "probe".getBytes(), Collections.<ProbeAddress>emptyList(), Collections.<ProbeAddress, ProbeAddress>emptyMap());
		assertEquals("none", handed.poll(10, TimeUnit.SECONDS));
		// the probe data cannot be sent
		start(102, new byte[0], Arrays.asList(live(5), live(6)), Collections.<ProbeAddress, ProbeAddress>emptyMap());
		assertEquals("none", handed.poll(10, TimeUnit.SECONDS));
		// one single address and no pending request
		ReportScheduler.started.set(false);
		Dispatcher.getInstance().start(new ProbeSession(103, "probe".getBytes(), Collections.<ProbeSession.PendingRequest>emptyList(),
				Collections.singletonList(live(7)), Collections.<ProbeAddress, ProbeAddress>emptyMap()));
		// Waits up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && !ReportScheduler.started.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ReportScheduler.started.get());
		// Across all three sessions, no probe reached the echo server, and the handed queue holds
		// only the two "none" entries already taken.
		assertEquals(0, connections.get());
		assertNull(handed.poll());
		assertTrue(store.getTargets().isEmpty());
	}
}
