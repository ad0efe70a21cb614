/*
 * Sends one raw DNS query over UDP to port 53 of the given server and waits up to three seconds
 * for a reply. A non-blocking channel registered with its own selector keeps the wait bounded, and
 * once registration succeeds both the selector and the channel are closed on every exit.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;

/**
 * 查询DNS获得IP
 * 
 */
final class DnsClient {

	// 随机数生成器
	private static SecureRandom random = new SecureRandom();

	/**
	 * 发送dns查询包
	 * @param dnsServer dns的IP地址
	 * @param payload dns查询报文
	 * @return dns响应报文
	 */
	public static byte[] queryDns(String dnsServer, byte[] payload) throws java.io.IOException, java.net.SocketTimeoutException {
		SelectionKey key = null;
		try {
			DatagramChannel channel = (DatagramChannel) DatagramChannel
					.open().configureBlocking(false);
			key = channel.register(Selector.open(), SelectionKey.OP_READ);
			channel = (DatagramChannel) key.channel();
			// nextInt(64511) yields 0 to 64510, so the local port falls between 1024 and 65534.
			int port = 1024 + random.nextInt(64511); // 1024 to 65534
			channel.socket().bind(new InetSocketAddress(port));
			InetSocketAddress server = new InetSocketAddress(
					InetAddress.getByName(dnsServer), 53);
			channel.connect(server);
			ByteBuffer buffer = ByteBuffer.wrap(payload);
			channel.write(buffer);
			buffer = ByteBuffer.wrap(new byte[512]);
			// 轮询查询响应，直至超时
			long timeLeft = 3000 + System.currentTimeMillis();
			try {			
				// isReadable reflects the ready set filled in by the select calls below; a select
				// returning 0, even before the deadline, or a deadline already passed ends in a
				// timeout exception.
				while (!key.isReadable()) {
					int readyChannels = 0;
					// 要轮询的时间
					long selectTime = timeLeft - System.currentTimeMillis();
					if (selectTime > 0) {
						readyChannels = key.selector().select(selectTime);
					} else if (selectTime == 0) {
						readyChannels = key.selector().selectNow();
					}
					if (readyChannels == 0) {
						// 超时
						throw new java.net.SocketTimeoutException();
					}
				}								
			} finally {
				// 取消感兴趣的事件
				if (key.isValid()) {
					key.interestOps(0);
				}
			}			
			// Reads at most 512 bytes, and a longer datagram is cut off; a read of 0 or -1 bytes
			// returns null rather than an empty array.
			long num = channel.read(buffer);
			if (num > 0) {
				byte[] ret = new byte[(int) num];
				System.arraycopy(buffer.array(), 0, ret, 0, (int) num);
				return ret;
			} else {
				return null;
			}
		} finally {
			if (key != null) {
				key.selector().close();
				key.channel().close();
			}
		}
	}

}
