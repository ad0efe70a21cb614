// Stand-in for ch.boye.httpclientandroidlib.message.BasicNameValuePair of httpclientandroidlib
// (Apache HttpClient repackaged for Android), which no registry serves: it hands on to
// httpclient 4.5's own org.apache.http.message.BasicNameValuePair.
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair extends org.apache.http.message.BasicNameValuePair implements NameValuePair {
    public BasicNameValuePair(String name, String value) {
        super(name, value);
    }
}
