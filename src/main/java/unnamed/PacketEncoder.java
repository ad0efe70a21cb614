package unnamed;

final class PacketEncoder {

	/**
	 * The length as 2 bytes, big-endian.
	 */
	static byte[] encodeLength(short length) {
		return new byte[] { (byte) (length >> 8), (byte) length };
	}
}
