package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts probe sessions and ends each once.
 */
public final class Dispatcher {

	private static Dispatcher instance;

	private final Map<Integer, ProbeSession> sessions = new ConcurrentHashMap<Integer, ProbeSession>();

	private Dispatcher() {
	}

	public static synchronized Dispatcher getInstance() {
		if (instance == null) {
			instance = new Dispatcher();
		}
		return instance;
	}

	/**
	 * Starts the session: its ProbeFinishTask runs on a thread of its own.
	 */
	public void start(ProbeSession session) {
		sessions.put(session.sessionId, session);
		new Thread(new ProbeFinishTask(session)).start();
	}

	/**
	 * Ends the session: its pending requests get the fastest address, and the speed reports are
	 * scheduled. A session that has already ended is left alone.
	 */
	public void finish(int sessionId) {
		ProbeSession session = sessions.remove(sessionId);
		if (session == null) {
			return;
		}
		ProbeAddress fastest = session.getFastest();
		for (ProbeSession.PendingRequest request : session.pendingRequests) {
			request.onAddress(fastest);
		}
		ReportScheduler.start();
	}
}
