/*
 * Runnable that sends a session's probe data, then starts one ProbeTask thread per address pair
 * and one per single address, or finishes the session at the dispatcher when there is nothing to
 * probe or sending fails.
 */
package unnamed;

final class ProbeFinishTask implements Runnable {

	private ProbeSession owner;

	ProbeFinishTask(ProbeSession ownerSession) {
		owner = ownerSession;
	}

	@Override
	public final void run() {
		try {
			owner.sendProbes(owner.probeData);

			// When no requests are pending and there is exactly one single address, the session
			// finishes without starting any probe thread.
			if (owner.pendingRequests.size() != 0 || owner.singleAddresses.size() != 1) {
				// 为每对地址启动测速线程
				for (ProbeAddress key : owner.addressPairs.keySet()) {
					ProbeAddress value = owner.addressPairs.get(key);
					int filter = key.id;
					Thread thread = new Thread(new ProbeTask(owner, filter, key, value, "0"));
					thread.start();
				}
				// 为单个地址启动测速线程
				for (ProbeAddress value : owner.singleAddresses) {
					int filter = value.id;
					new Thread(new ProbeTask(owner, filter, null, value, "0")).start();
				}
				if (owner.addressPairs.size() + owner.singleAddresses.size() == 0) {
					// 没有需要测速的地址时，结束Session
					Dispatcher.getInstance().finish(owner.sessionId);
				}
			} else {
				Dispatcher.getInstance().finish(owner.sessionId);
			}
		} catch (ProbeException e) {
			Logger.error(ProbeSession.TAG, e.getMessage(), e);
			Dispatcher.getInstance().finish(owner.sessionId);
		}
	}
}
