package unnamed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次测速: probes single addresses and address pairs with the probe data; when it ends, each
 * pending request gets the fastest address.
 */
public final class ProbeSession {

	static final String TAG = "ProbeSession";

	/** Waits for the outcome of a session. */
	public interface PendingRequest {
		/** The fastest address that answered, or null when none did. */
		void onAddress(ProbeAddress fastest);
	}

	final int sessionId;

	final byte[] probeData;

	final List<PendingRequest> pendingRequests;

	final List<ProbeAddress> singleAddresses;

	final Map<ProbeAddress, ProbeAddress> addressPairs;

	/** Probe tasks still to end; the last one finishes the session. */
	final AtomicInteger remaining;

	/** The probe data as each ProbeTask sends it: a 2-byte length, then the data. */
	byte[] packet;

	private ProbeAddress fastest;

	private long fastestTime = Long.MAX_VALUE;

	public ProbeSession(int sessionId, byte[] probeData, List<PendingRequest> pendingRequests,
			List<ProbeAddress> singleAddresses, Map<ProbeAddress, ProbeAddress> addressPairs) {
		this.sessionId = sessionId;
		this.probeData = probeData;
		this.pendingRequests = pendingRequests;
		this.singleAddresses = singleAddresses;
		this.addressPairs = addressPairs;
		remaining = new AtomicInteger(singleAddresses.size() + addressPairs.size());
	}

	/**
	 * Hands the data to the session's probes, framed with its length.
	 */
	void sendProbes(byte[] data) throws ProbeException {
		if (data == null || data.length == 0 || data.length > 0xFFFF) {
			throw new ProbeException("no probe data to send in session " + sessionId);
		}
		byte[] framed = new byte[data.length + 2];
		System.arraycopy(PacketEncoder.encodeLength((short) data.length), 0, framed, 0, 2);
		System.arraycopy(data, 0, framed, 2, data.length);
		packet = framed;
	}

	synchronized void recordSpeed(ProbeAddress address, long time) {
		if (time < fastestTime) {
			fastestTime = time;
			fastest = address;
		}
	}

	synchronized ProbeAddress getFastest() {
		return fastest;
	}
}
