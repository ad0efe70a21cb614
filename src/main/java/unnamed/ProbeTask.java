package unnamed;

import com.tencent.cloudsdk.tsocket.GlobalContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 测速线程: probes one address (alone, or as the value of an address pair) and records the result
 * in TargetStore under the id it was started with.
 */
final class ProbeTask implements Runnable {

	private static final int TIMEOUT = 5000;

	private final ProbeSession owner;

	private final int filter;

	private final ProbeAddress pairKey;

	private final ProbeAddress address;

	private final String proto;

	ProbeTask(ProbeSession owner, int filter, ProbeAddress pairKey, ProbeAddress address, String proto) {
		this.owner = owner;
		this.filter = filter;
		this.pairKey = pairKey;
		this.address = address;
		this.proto = proto;
	}

	@Override
	public final void run() {
		TargetStore store = TargetStore.getInstance(GlobalContext.getContext());
		int type = pairKey == null ? 0 : 1;
		try {
			// Connects, sends the framed probe data and waits for a framed reply.
			long start = System.currentTimeMillis();
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(address.ip, address.port), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				socket.getOutputStream().write(owner.packet);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				in.readFully(new byte[in.readUnsignedShort()]);
			} finally {
				socket.close();
			}
			long time = System.currentTimeMillis() - start;
			store.record(filter, address, type, Integer.parseInt(proto), true, time);
			owner.recordSpeed(address, time);
		} catch (IOException e) {
			Logger.error(ProbeSession.TAG, "probe " + address.ip + ":" + address.port + " failed", e);
			store.record(filter, address, type, Integer.parseInt(proto), false, 0);
		} finally {
			if (owner.remaining.decrementAndGet() == 0) {
				Dispatcher.getInstance().finish(owner.sessionId);
			}
		}
	}
}
