/*
 * Stand-in for the Facebook SDK's RequestAsyncTask: runs its requests later and calls each
 * request's callback on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					Response response = request.run();
					if (request.callback != null)
						request.callback.onCompleted(response);
				}
			}
		});
		return this;
	}
}
