// Stand-in for ch.boye.httpclientandroidlib.NameValuePair of httpclientandroidlib (Apache
// HttpClient repackaged for Android), which no registry serves: it is httpclient 4.5's own
// org.apache.http.NameValuePair under that name.
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends org.apache.http.NameValuePair {
}
