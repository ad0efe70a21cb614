package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.misarel.BubbleTestRunner.class)
public class DnsClientTest {

	@Test
	public void returnsTheReplyOrTimesOut() throws Exception {
		// A UDP responder on 127.0.0.1:53 that answers "reply-to-" + query, and nothing to "silent".
		try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
			// The thread loops until try-with-resources closes the socket; receive then throws and
			// the thread ends.
			new Thread(() -> {
				try {
					while (true) {
						DatagramPacket in = new DatagramPacket(new byte[512], 512);
						responder.receive(in);
						// The received packet is trimmed to its real length, because the buffer
						// holds 512 bytes.
						byte[] query = Arrays.copyOf(in.getData(), in.getLength());
						if (!new String(query).equals("silent")) {
							byte[] reply = ("reply-to-" + new String(query)).getBytes();
							responder.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
						}
					}
				} catch (IOException e) {
					// closed at the test's end
				}
			}).start();

			assertArrayEquals("reply-to-query".getBytes(), DnsClient.queryDns("127.0.0.1", "query".getBytes()));
			try {
				DnsClient.queryDns("127.0.0.1", "silent".getBytes());
				// This is reached only if queryDns returns instead of timing out.
				fail("no timeout");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
