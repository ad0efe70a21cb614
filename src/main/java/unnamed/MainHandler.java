package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's own worker thread. Reports are sent on it, so it is never the UI thread.
 */
final class MainHandler {

	static final Handler handler;

	static {
		HandlerThread thread = new HandlerThread("cloudsdk");
		thread.start();
		handler = new Handler(thread.getLooper());
		// The SDK starts with its worker thread, and loads its report settings there.
		handler.post(new ScheduleStarter());
	}
}
