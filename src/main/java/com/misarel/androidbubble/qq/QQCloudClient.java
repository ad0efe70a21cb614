/*
 * Sends HTTP requests on a new background thread per call and hands the full response body to a
 * callback. get, postHttp and postRpc each build an AnetThread with a type code, attach any body,
 * and start it. The thread creates a client with 20-second timeouts, runs a GET, a form POST or a
 * raw-bytes POST, reads the body into memory and shuts the client down. The callback runs on that
 * worker thread, only after a 200 response, with "succ" as its code; other statuses and I/O errors
 * are logged and the callback is not called.
 */
package com.misarel.androidbubble.qq;

import android.util.Log;

import com.tencent.cloudsdk.http.TDefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class QQCloudClient {
	public void get(String url, QQCloudCallback callBack) {
		AnetThread at = new AnetThread("get", url, 0, callBack);
		at.start();
	}
	
	public void postHttp(String url, String postData, QQCloudCallback callBack) {
		AnetThread at = new AnetThread("post", url, 1, callBack);
		at.setPostData(postData);
		at.start();
	}
	
	public void postRpc(String url, byte[] postData, QQCloudCallback callBack) {
		AnetThread at = new AnetThread("post", url, 2, callBack);
		at.setPostData(postData);
		at.start();
	}
	
	/**
	 * One request per thread; the fields are set before start() and only read afterwards on the
	 * worker thread.
	 */
	private class AnetThread extends Thread{
		private String _method;
		private String _url;
		private QQCloudCallback _callBack;
		private Map<String, String> _postData;
		private byte[] _postDataBinary;

		//0:get 1:post 2:postRpc
		private int _type;
		public AnetThread(String method, String url, int type, QQCloudCallback callBack) {
			_method = method;
			_url = url;
			_type = type;
			_callBack = callBack;
		}
		
		/**
		 * Parses "k=v&k2=v2" into a map. Example: "a=1&b&=&c=x=y" gives a to "1", b to "" and c to
		 * "x"; the lone "=" splits to an empty array and is skipped, and text after a second '='
		 * is dropped. For duplicate keys the last value wins.
		 */
		public void setPostData(String postData) {
			_postData = new HashMap<String, String>();
			String [] arr = postData.split("&");
			for (String s : arr) {
				String [] kv = s.split("=");
				if (kv.length == 0) continue;
				String v = "";
				if (kv.length > 1)  v = kv[1];
				
				_postData.put(kv[0], v);
			}
		}
		public void setPostData(byte[] postData) {
			_postDataBinary = postData; 
		}
		
		@Override
		public void run() {
			// Thread.run does nothing here because no Runnable was given, so all the work is in
			// runHttp.
			super.run();
			runHttp();
		}
		
		public void runHttp() {
			HttpParams params = new BasicHttpParams();
			// 20000 ms for both connecting and waiting for data on the socket.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			
			HttpClient httpClient = new TDefaultHttpClient(params);
			
			// Reference comparison: get() passes the "get" literal, and equal literals are one
			// interned object, so GET requests take this branch; both POST kinds fall through to
			// the type check.
			if (_method == "get")
				downloadFileWithHttpClient(httpClient);
			else if (_type == 1)
				postWithHttpClient(httpClient);
			else if (_type == 2)
				postWithRpc(httpClient);
			// Closes the request's connection, whether or not its body was read.
			httpClient.getConnectionManager().shutdown();
		}
		
		/**
		 * Reads the body in 10 KB chunks into memory until read returns -1, then passes all the
		 * bytes to the callback at once.
		 */
		private void downloadFileWithHttpClient(HttpClient httpClient) {
			try {
				HttpGet request = new HttpGet(_url);
				HttpResponse response = httpClient.execute(request);
				
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] buf = new byte[10240];
					while (true) {
						int size = is.read(buf);
						if (size == -1)
							break;
						buffer.write(buf, 0, size);
					}
					_callBack.onCallBack("succ", buffer.toByteArray());
					buffer.close();
				} else {
					// A non-200 status is only logged; the callback is not called.
					Log.i("QQLOG", "error: " + _url + "  statusCode: " + statusCode);
				}
			} catch (ClientProtocolException e) {
				Log.i("QQLOG", "ClientProtocolException error: " + e.toString());
			} catch (IOException e) {
				Log.i("QQLOG", "IOException error: " + e.toString());
			}
		}
		private void postWithHttpClient(HttpClient httpClient) {
			try {
				HttpPost request = new HttpPost(_url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Uses the map built by setPostData(String), which postHttp always calls before
				// start. Field order follows the HashMap, not the original string, and values are
				// form-encoded as UTF-8.
				for (Map.Entry<String, String> entry : _postData.entrySet()) 
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				
				HttpResponse response = httpClient.execute(request);
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] buf = new byte[10240];
					while (true) {
						int size = is.read(buf);
						if (size == -1)
							break;
						buffer.write(buf, 0, size);
					}
					_callBack.onCallBack("succ", buffer.toByteArray());
					buffer.close();
				}
				return;
			} catch (ClientProtocolException e) {
				Log.i("QQLOG", "ClientProtocolException error: " + e.toString() + _url);
			} catch (IOException e) {
				Log.i("QQLOG", "IOException error: " + e.toString() + _url);
			}
		}
		private void postWithRpc(HttpClient httpClient) {
			try {
				HttpPost request = new HttpPost(_url);
				// Sends the bytes unchanged as the request body, with no form encoding.
				request.setEntity(new ByteArrayEntity(_postDataBinary));
				
				HttpResponse response = httpClient.execute(request);
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] buf = new byte[10240];
					while (true) {
						int size = is.read(buf);
						if (size == -1)
							break;
						buffer.write(buf, 0, size);
					}
					_callBack.onCallBack("succ", buffer.toByteArray());
					buffer.close();
				}
				return;
			}catch (ClientProtocolException e) {
				Log.i("QQLOG", "ClientProtocolException error: " + e.toString() + _url);
			} catch (IOException e) {
				Log.i("QQLOG", "IOException error: " + e.toString() + _url);
			}
		}
	}
}
