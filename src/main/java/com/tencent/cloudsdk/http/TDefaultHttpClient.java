package com.tencent.cloudsdk.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The cloud SDK's HTTP client: httpclient's DefaultHttpClient with the caller's parameters.
 */
public class TDefaultHttpClient extends DefaultHttpClient {

	public TDefaultHttpClient(HttpParams params) {
		super(params);
	}
}
