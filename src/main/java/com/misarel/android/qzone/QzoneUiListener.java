/*
 * Adapts an IUiListener for dialog-style SDK calls to an InvokeCallback. Completion is passed
 * through the subclass's parseResult, errors pass on UiError's code and message, and cancel maps
 * to onCancel. Each outcome reaches the callback through runOnGLThread. Unlike
 * QzoneRequestListener, no "ret" field is checked, so any completed response counts as success.
 */
package com.misarel.android.qzone;

import android.util.Log;

import com.misarel.android.utils.InvokeCallback;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public abstract class QzoneUiListener implements IUiListener
{
	private final Cocos2dxActivity act;
	private final InvokeCallback callback;

	public QzoneUiListener(Cocos2dxActivity act, InvokeCallback callback)
	{
		this.act = act;
		this.callback = callback;
	}

	@Override
	public void onComplete(JSONObject response)
	{
		Log.d(QzoneSdk.LOG_TAG, "qzone ui api invoke result: " + response);

		// parseResult runs on the SDK's calling thread. Only the callback call is posted to the GL
		// thread.
		final Object result = this.parseResult(response);

		this.act.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				QzoneUiListener.this.callback.onSuccess(result);
			}
		});
	}

	@Override
	public void onError(final UiError e)
	{
		Log.e(QzoneSdk.LOG_TAG, "qzone ui api invoke error, code:" + e.errorCode
						+ ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);

		this.act.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				// UiError's code is passed unchanged rather than mapped to a QzoneErrorCode.
				QzoneUiListener.this.callback.onError(e.errorCode, e.errorMessage);
			}
		});
	}

	@Override
	public void onCancel()
	{
		Log.d(QzoneSdk.LOG_TAG, "invoke cancel");

		this.act.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				QzoneUiListener.this.callback.onCancel();
			}
		});
	}

	public abstract Object parseResult(JSONObject response);
}
