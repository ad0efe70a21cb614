package unnamed;

final class IpUtils {

	/**
	 * "1.2.3.4" as the unsigned 32-bit number 0x01020304.
	 */
	static long ipToLong(String ip) {
		long result = 0;
		for (String part : ip.split("\\.")) {
			result = (result << 8) | (Long.parseLong(part) & 0xFF);
		}
		return result;
	}
}
