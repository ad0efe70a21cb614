/*
 * Adapts an IRequestListener for SDK HTTP requests to an InvokeCallback. onComplete treats a "ret"
 * of 0 as success and hands the response to the subclass's parseResult. Every exception hook
 * funnels into onError with a QzoneErrorCode. Both outcomes reach the InvokeCallback through
 * runOnGLThread. QzoneSdk creates an anonymous subclass for each request and supplies only
 * parseResult.
 */
package com.misarel.android.qzone;

import android.util.Log;

import com.misarel.android.utils.InvokeCallback;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QzoneRequestListener implements IRequestListener
{
	private final Cocos2dxActivity act;
	private final InvokeCallback callback;
	
	public QzoneRequestListener(Cocos2dxActivity act, InvokeCallback callback)
	{
		this.act = act;
		this.callback = callback;
	}
	
	@Override
	public void onComplete(JSONObject response, Object state)
	{
		Log.d(QzoneSdk.LOG_TAG, "qzone request api invoke result: " + response);
		
		int ret;
		try
		{
			// A missing or non-integer "ret" throws here. onJSONException then reports the failure
			// as INVOKE_QZONE_RESULT_FORMAT_ERROR.
			ret = response.getInt("ret");
		}
		catch (JSONException e)
		{
			Log.e(QzoneSdk.LOG_TAG, "qzone request api response format error: " + response, e);
			this.onJSONException(e, state);
			return;
		}
		// A non-zero ret becomes the error code unchanged. For example, ret 100014 arrives as
		// onError(100014, null), and the callback's message is null.
		if (ret != 0)
		{
			Log.e(QzoneSdk.LOG_TAG, "qzone request api response error: " + response);
			this.onError(ret, null);
			return;
		}
		
		// parseResult runs on the thread that delivered the response. Only the callback call is
		// posted to the GL thread.
		final Object result = this.parseResult(response);
		this.act.runOnGLThread(new Runnable()
		{			
			@Override
			public void run()
			{
				QzoneRequestListener.this.callback.onSuccess(result);
			}
		});
	}
	
	/**
	 * Shared sink for every failure path in this class. The message passed on is the throwable's
	 * message, or null when there is none.
	 */
	public void onError(final int code, final Throwable t)
	{
		if (t != null)
		{
			Log.e(QzoneSdk.LOG_TAG, "qzone request api error, code:" + code + ", msg:" + t.getMessage(), t);
		}
		else
		{
			Log.e(QzoneSdk.LOG_TAG, "qzone request api error, code:" + code);			
		}		
		
		this.act.runOnGLThread(new Runnable()
		{			
			@Override
			public void run()
			{
				QzoneRequestListener.this.callback.onError(code, t != null ? t.getMessage() : null);
			}
		});
	}
	
	/**
	 * Connect timeouts, socket timeouts, I/O errors, malformed URLs and an unavailable network all
	 * map to NETWORK_ERROR, so the caller cannot tell them apart. The state argument is ignored in
	 * every hook.
	 */
	@Override
	public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.NETWORK_ERROR, arg0);
	}
	
	@Override
	public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.NETWORK_ERROR, arg0);
	}
	
	@Override
	public void onIOException(IOException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.NETWORK_ERROR, arg0);
	}
	
	@Override
	public void onMalformedURLException(MalformedURLException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.NETWORK_ERROR, arg0);
	}

	@Override
	public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.NETWORK_ERROR, arg0);
	}
	
	/**
	 * HTTP status failures, JSON failures and unknown exceptions each get their own code.
	 */
	@Override
	public void onHttpStatusException(HttpStatusException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.INVOKE_QZONE_HTTP_STATUS_ERROR, arg0);
	}

	@Override
	public void onJSONException(JSONException arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.INVOKE_QZONE_RESULT_FORMAT_ERROR, arg0);
	}
	
	@Override
	public void onUnknowException(Exception arg0, Object arg1)
	{
		this.onError(QzoneErrorCode.INVOKE_QZONE_UNKNOWN_ERROR, arg0);
	}
	
	public abstract Object parseResult(JSONObject response);	
}
