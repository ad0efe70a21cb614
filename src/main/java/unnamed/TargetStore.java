package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 测速记录: the results ProbeTask records, one target per probed id, until a report takes them.
 */
final class TargetStore {

	private static TargetStore instance;

	private final Context context;

	private final Map<Integer, ProbeTarget> targets = new LinkedHashMap<Integer, ProbeTarget>();

	private TargetStore(Context context) {
		this.context = context;
	}

	static synchronized TargetStore getInstance(Context context) {
		if (instance == null) {
			instance = new TargetStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Counts one probe of the address under its id; a success keeps its time, an error is counted.
	 */
	synchronized void record(int id, ProbeAddress address, int type, int proto, boolean success, long time) {
		ProbeTarget target = targets.get(id);
		if (target == null) {
			target = new ProbeTarget(address.ip, address.port, type, proto);
			targets.put(id, target);
		}
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		target.nt = network == null ? -1 : network.getType();
		target.count++;
		if (success) {
			target.sp = (int) time;
		} else {
			target.errorCount++;
		}
	}

	/**
	 * The targets recorded since the last call, so each result is reported once.
	 */
	synchronized List<ProbeTarget> getTargets() {
		List<ProbeTarget> result = new ArrayList<ProbeTarget>(targets.values());
		targets.clear();
		return result;
	}
}
