/*
 * Runs one HTTP GET or POST on a worker thread and reports its progress and result to an Android
 * Handler as messages. A caller builds an instance around a handler and calls get or post; these
 * store the request in instance fields and hand the object to ScheAsyncHttpConnectionManager,
 * which later calls run. run sends DID_START, executes the request and passes the response to
 * processEntity, which reads the whole body and sends DID_SUCCEED for 200 or 201 and
 * DID_OAUTH_ERROR for any other status. Any exception along the way is sent as DID_ERROR carrying
 * the exception.
 */
package com.Dallavan.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.SchePostImageUtility;
import com.Dallavan.common.LOG;
import com.Dallavan.common.ScheMapListParams;
import com.EvvaNo.EvvaNo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class ScheAsyncHttpConnection implements Runnable {

	public static final String GET_METHOD = "get";
	public static final String POST_METHOD = "post";

	/**
	 * These index values are what create stores in method and what run switches on; the public
	 * GET_METHOD and POST_METHOD strings are for callers to compare against instead.
	 */
	private static final int GET_METHOD_INDEX = 0;
	private static final int POST_METHOD_INDEX = 1;

	/**
	 * Only 200 and 201 count as success in processEntity; the other status constants are not
	 * checked there.
	 */
	public static final int GET_SUCCEED_STATUS = 200;
	public static final int DATA_ERROR_STATUS = 404;

	public static final int POST_SUCCEED_STATUS = 201;
	public static final int PROCESSING_SUCCEED_STATUS = 202;
	public static final int INVALID_ERROR_STATUS = 400;
	public static final int OAUTH_ERROR_STATUS = 401;
	public static final int PLATFORM_ERROR_STATUS = 500;

	private static final String TAG = "ScheAsyncHttpConnection";

	private String url;
	private int method;
	private String data;
	private Handler handler;
	private HttpClient httpClient;
	private HashMap<String, File> postFile;

	public static final String ERR_MSG_REQ = "请求异常";

	public static final int TIMEOUTFORHTTPCONNECTION = 10000;

	/**
	 * Message codes sent to the handler: DID_START carries no object, DID_ERROR carries the
	 * exception, and DID_SUCCEED and DID_OAUTH_ERROR carry a String array of status code text and
	 * body.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_OAUTH_ERROR = 3;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this constructor must run
	 * on a thread that has one, and messages are then delivered on that thread.
	 */
	public ScheAsyncHttpConnection() {
		this(new Handler());
	}

	public ScheAsyncHttpConnection(Handler _handler) {
		this(_handler, true);
	}

	public ScheAsyncHttpConnection(Handler _handler, boolean postJson) {
		handler = _handler;
	}

	/**
	 * The fields must be set before submit, because run reads them on another thread; calling
	 * create again on the same instance before it runs replaces the pending request.
	 */
	public void create(int method, String url, String data,
			HashMap<String, File> postFile) {
		this.method = method;
		this.url = url;
		this.data = data;
		this.postFile = postFile;

		ScheAsyncHttpConnectionManager.getInstance().submit(this);
	}

	public void get(String url) {
		create(GET_METHOD_INDEX, url, null, null);
	}

	public void post(String url, String data) {
		post(url, data, null);
	}

	public void post(String url, String data, HashMap<String, File> file) {
		create(POST_METHOD_INDEX, url, data, file);
	}

	@Override
	public void run() {
		// With a null handler the request still runs, but every message is replaced by a log line.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, DID_START));
		} else {
			LOG.d("AsyncHttpConnection_run()",
					"Could not call handler to post DID_START message because it was null.");
		}

		// A fresh client is used for each request and shut down after it; connecting gives up
		// after TIMEOUTFORHTTPCONNECTION ms (10 s).
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				TIMEOUTFORHTTPCONNECTION);

		// Applies the APN proxy, if there is one, to this client before any request is made.
		EvvaNo.getInstance().checkProxySetting(httpClient);

		try {
			HttpResponse hr = null;
			LOG.d(TAG, "HttpRequest url: " + url);

			switch (method) {
			case GET_METHOD_INDEX:
				HttpGet hg = new HttpGet(this.url);
				hr = httpClient.execute(hg);
				break;
			case POST_METHOD_INDEX:
				HttpPost hp = new HttpPost(this.url);
				// POST requests also get a 30 s socket read timeout on top of the 10 s connect
				// timeout; GET requests keep the client's default read timeout.
				hp.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
						new Integer(30000));
				// Multipart is used only for a non-empty file map; a null or empty map sends data
				// as a plain form body.
				if (postFile != null && postFile.size() > 0) {
					hp.setHeader(
							"Content-Type",
							"multipart/form-data; boundary=c9152e99a2d6487fb0bfd02adec3aa16");
					// The 100 KB is only the starting capacity; the stream grows to hold the whole
					// body, which is built in memory before sending.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(
							100 * 1024);

					// The query-style data string is parsed into parameters, which are written
					// before the file parts.
					ScheMapListParams opParam = CommonUtil
							.getParameters(this.data);

					/* 设置POST的数据 */
					SchePostImageUtility.paramToUpload(bos, opParam);
					SchePostImageUtility.imageContentToUpload(bos, postFile);

					byte[] temp = bos.toByteArray();
					Log.d("post", "post length = " + temp.length);
					ByteArrayEntity formEntity = new ByteArrayEntity(temp);
					hp.setEntity(formEntity);
				} else {
					hp.setHeader("Content-Type",
							"application/x-www-form-urlencoded");
					hp.setEntity(new StringEntity(data, "utf-8"));
				}
				// Turning off Expect: 100-continue makes the client send the body at once instead
				// of waiting for an interim reply.
				hp.getParams().setBooleanParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				hr = httpClient.execute(hp);
				break;
			default:
				break;
			}
			// Exceptions thrown while reading the body in processEntity also reach the catch below
			// and become DID_ERROR.
			HttpEntity he = hr.getEntity();
			int statusCode = hr.getStatusLine().getStatusCode();
			processEntity(he, statusCode);
		} catch (Exception e) {
			if (handler != null) {
				LOG.e(TAG,
						"ScheAsyncHttpConnection exception happened, msg:"
								+ e.toString());

				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			} else {
				LOG.e(TAG,
						"AsyncHttpConnection_run()handler post DID_ERROR because it was null.");
				LOG.e(TAG, "AsyncHttpConnection_run()" + e.toString());
			}
		} finally {
			// Shutting down in finally releases the client's connections on success and on failure
			// alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void processEntity(HttpEntity he, int statusCode)
			throws IllegalStateException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				he.getContent()));
		String line = "";
		String result = "";
		String[] aResultArray = null;
		Message message = null;

		// readLine drops line breaks, so lines are joined with nothing between them; a body "a\nb"
		// becomes "ab".
		while ((line = br.readLine()) != null) {
			result += line;
		}
		aResultArray = new String[] { statusCode + "", result };
		LOG.d(TAG, "statusCode = " + aResultArray[0]);
		LOG.d(TAG, "result = " + aResultArray[1]);
		// Example: a 404 reply sends DID_OAUTH_ERROR with {"404", body}; a 202 is treated the same
		// way.
		if (statusCode != GET_SUCCEED_STATUS
				&& statusCode != POST_SUCCEED_STATUS) {
			message = Message.obtain(handler, DID_OAUTH_ERROR, aResultArray);
		} else {
			message = Message.obtain(handler, DID_SUCCEED, aResultArray);
		}

		if (handler != null) {
			handler.sendMessage(message);
		} else {
			LOG.d(TAG,
					"AsyncHttpConnection_processEntity() handler was null.");
		}
		return;
	}

}
