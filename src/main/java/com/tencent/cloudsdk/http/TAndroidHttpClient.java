package com.tencent.cloudsdk.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import unnamed.CurlLogInterceptor;
import unnamed.LogConfig;

/**
 * An HttpClient that hands every call on to httpclient's DefaultHttpClient and, while curl logging
 * is on, logs each request as a curl command line.
 */
public final class TAndroidHttpClient implements HttpClient {

	private final HttpClient delegate;

	/** Tag and level of curl logging; null while it is off. */
	public volatile LogConfig curlConfiguration;

	public TAndroidHttpClient(HttpParams params) {
		DefaultHttpClient client = new DefaultHttpClient(params);
		client.addRequestInterceptor(new CurlLogInterceptor(this));
		delegate = client;
	}

	/** Logs each following request as a curl command with the given tag and android.util.Log level. */
	public void enableCurlLogging(String tag, int level) {
		curlConfiguration = new LogConfig(tag, level);
	}

	public void disableCurlLogging() {
		curlConfiguration = null;
	}

	/**
	 * The request as a curl command line: method, headers and url, then the body when withBody is
	 * set and the body is repeatable text.
	 */
	public static String toCurl(HttpUriRequest request, boolean withBody) throws IOException {
		StringBuilder builder = new StringBuilder("curl -X ").append(request.getMethod());
		for (Header header : request.getAllHeaders()) {
			builder.append(" --header \"").append(header.getName()).append(": ").append(header.getValue()).append('"');
		}
		URI uri = request.getURI();
		// Inside the client the request is a wrapper with a relative URI; its original has the whole one.
		if (request instanceof RequestWrapper) {
			HttpRequest original = ((RequestWrapper) request).getOriginal();
			if (original instanceof HttpUriRequest) {
				uri = ((HttpUriRequest) original).getURI();
			}
		}
		builder.append(" \"").append(uri).append('"');
		if (withBody && request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			Header type = entity == null ? null : entity.getContentType();
			if (type != null && entity.isRepeatable()
					&& (type.getValue().startsWith("text/") || type.getValue().startsWith("application/x-www-form-urlencoded"))) {
				builder.append(" --data-ascii \"").append(EntityUtils.toString(entity)).append('"');
			}
		}
		return builder.toString();
	}

	@Override
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return delegate.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return delegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		return delegate.execute(request, handler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(request, handler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, handler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, handler, context);
	}
}
