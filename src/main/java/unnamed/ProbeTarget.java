package unnamed;

/**
 * 一个地址的测速记录: what ReportScheduler.sendReport reports.
 */
final class ProbeTarget {

	final String address;

	final int port;

	/** 0 for a single address, 1 for an address probed as part of a pair */
	final int type;

	final int proto;

	/** network type (ConnectivityManager.TYPE_*) of the last probe, -1 without a network */
	int nt;

	/** milliseconds of the last successful probe */
	int sp;

	/** 测速次数 */
	int count;

	/** 出错次数 */
	int errorCount;

	ProbeTarget(String address, int port, int type, int proto) {
		this.address = address;
		this.port = port;
		this.type = type;
		this.proto = proto;
	}
}
