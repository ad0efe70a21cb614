/*
 * Holds one probe address: its id, IP and port, fixed at construction.
 */
package unnamed;

/**
 * 测速地址
 */
public final class ProbeAddress {

	final int id;

	final String ip;

	final int port;

	public ProbeAddress(int id, String ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}
}
