/*
 * Stand-in for the Facebook SDK's WebDialog; the web dialogs are not rebuilt. The dialog shows
 * empty and, unless the user cancels it first, answers later on the main looper: the requests
 * dialog a request id made for it, with to[0..n] from the "to" it was given; the feed dialog a
 * post_id. Cancelling it answers FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicInteger;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static final AtomicInteger ids = new AtomicInteger(1000);
	private final Bundle answer;
	private final OnCompleteListener listener;

	WebDialog(Context context, Bundle answer, OnCompleteListener listener) {
		super(context);
		this.answer = answer;
		this.listener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WebDialog.this.listener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
			}
		});
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (isShowing()) {
					dismiss();
					listener.onComplete(answer, null);
				}
			}
		});
	}

	private abstract static class Builder<T extends Builder<T>> {
		final Context context;
		final Bundle parameters;
		OnCompleteListener listener;

		Builder(Context context, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		abstract Bundle answer();

		public WebDialog build() {
			return new WebDialog(context, answer(), listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		/**
		 * The session is ignored in this stub.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, parameters);
		}

		Bundle answer() {
			Bundle values = new Bundle();
			values.putString("request", String.valueOf(ids.incrementAndGet()));
			String to = parameters.getString("to");
			if (to != null) {
				String[] receivers = to.split(",");
				for (int i = 0; i < receivers.length; i++)
					values.putString("to[" + i + "]", receivers[i].trim());
			}
			return values;
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, parameters);
		}

		Bundle answer() {
			Bundle values = new Bundle();
			values.putString("post_id", "feed_" + ids.incrementAndGet());
			return values;
		}
	}
}
