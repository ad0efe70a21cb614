/*
 * Stand-in for the Facebook SDK's Request; the Graph service is not rebuilt. A request of a
 * session that is not open fails with error 190. Otherwise a POST answers an id made for that
 * post, a DELETE succeeds and anything else answers its own parameters. Each request is logged
 * under the tag "Request" as "METHOD path" when it is run.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static final AtomicInteger posts = new AtomicInteger();
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = method;
		this.callback = callback;
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	Response run() {
		Log.d("Request", method + " " + graphPath);
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError(190, "no open session"));
		final JSONObject result = new JSONObject();
		try {
			if (method == HttpMethod.POST) {
				result.put("id", graphPath.replace('/', '_') + "_" + posts.incrementAndGet());
			} else if (method == HttpMethod.DELETE) {
				result.put("success", true);
			} else {
				for (String key : parameters.keySet())
					result.put(key, parameters.get(key));
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(-1, e.getMessage()));
		}
		return new Response(new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return result;
			}
		}, null);
	}
}
