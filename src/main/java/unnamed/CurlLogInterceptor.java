/*
 * Apache HTTP request interceptor that, before a request goes out, prints a curl-style rendering
 * of it to the Android log when the owning client has a logging configuration.
 */
package unnamed;

import android.util.Log;

import com.tencent.cloudsdk.http.TAndroidHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public final class CurlLogInterceptor implements HttpRequestInterceptor {
  private TAndroidHttpClient client;

  public CurlLogInterceptor(TAndroidHttpClient client) {
    this.client = client;
  }

  @Override
  public final void process(HttpRequest request, HttpContext httpContext) throws HttpException, IOException {
    // The configuration is read on every request, so setting or clearing it on the client takes
    // effect at once; null means no logging.
    LogConfig config = this.client.curlConfiguration;
    if (config != null && Log.isLoggable(config.tag, config.level) && (request instanceof HttpUriRequest)) {
      String curl = TAndroidHttpClient.toCurl((HttpUriRequest) request, false);
      Log.println(config.level, config.tag, curl);
    }
  }
}
