/*
 * Helpers for signed scheduling requests: a nonce, an HMAC-SHA1 signature over chosen parameters,
 * URL-encoded query strings and their parsing back into ordered pairs, JSON bodies, hex output and
 * a toast. reportSpeedThread uses them in order: it adds the nonce, signs the map, puts the
 * signature in, then encodes the whole map. Null values are treated as empty strings throughout.
 */
package com.Dallavan.Utils;

import android.content.Context;
import android.widget.Toast;

import com.Dallavan.common.ScheMapListParams;
import com.EvvaNo.EvvaNo;
import com.EvvaNo.ScheSdkCallException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CommonUtil {
	/**
	 * One generator is shared by every nonce rather than one being created per call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void showWaningToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 生成随机数(tsc)
	 */
	public static String generateNonce() {
		// nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the nonce is a non-negative decimal
		// of at most ten digits.
		return String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Signs the named parameters: HMAC-SHA1, hex, over "name=value&..." in the list's order
	 * (sorted by name when isSort). The key is secret, or when it is null the value of the
	 * parameter named secretName.
	 */
	public static String generateSigFromParamsByListMap(Map<String, String> params,
			List<String> needSigParamList, String secret, String secretName, boolean isSort) {
		// Sorting a copy leaves the caller's list in its own order.
		List<String> names = new ArrayList<String>(needSigParamList);
		if (isSort) {
			Collections.sort(names);
		}
		StringBuilder base = new StringBuilder();
		for (String name : names) {
			if (base.length() > 0) {
				base.append('&');
			}
			// A listed name that is missing from params signs as "name=", because valueOf turns
			// null into "". For example, names [b, a] with isSort and a=1, b=2 give "a=1&b=2".
			base.append(name).append('=').append(valueOf(params.get(name)));
		}
		// An explicit secret is used even when it is empty; only a null secret falls back to the
		// parameter.
		String key = valueOf(secret != null ? secret : params.get(secretName));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// "&" is appended to the key, so secret "k" signs with the key bytes "k&".
			mac.init(new SecretKeySpec((key + "&").getBytes("UTF-8"), "HmacSHA1"));
			// SHA-1 output is 20 bytes, so the signature is always 40 lowercase hex characters.
			return bytes2HexString(mac.doFinal(base.toString().getBytes("UTF-8")));
		} catch (Exception e) {
			// Algorithm and encoding failures surface unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "name=value&..." with names and values URL-encoded (UTF-8); "" for no parameters.
	 */
	public static String generateQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// The order follows the map's iteration order, and URLEncoder writes a space as
				// "+".
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static String generateQueryJson(Map<String, String> params) {
		return new JSONObject(params).toString();
	}

	/**
	 * Parses "name=value&..." (URL-encoded) into its pairs, in order.
	 */
	public static ScheMapListParams getParameters(String query) {
		ScheMapListParams params = new ScheMapListParams();
		if (query == null || query.length() == 0) {
			return params;
		}
		try {
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				// The split is at the first "=", so "a=b=c" gives name "a" and value "b=c". A part
				// with no "=" gives that name with "". An empty part, as in "a&&b", adds an empty
				// name.
				String name = eq < 0 ? part : part.substring(0, eq);
				String value = eq < 0 ? "" : part.substring(eq + 1);
				params.addParameter(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masking with 0xff stops sign extension, so byte -1 prints as "ff".
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/**
	 * An error reply as an exception; the body is read as EvvaNo reads it.
	 */
	public static ScheSdkCallException parseErrRsp(int httpCode, String rsp) {
		return EvvaNo.getInstance().parseErrRsp(httpCode, rsp);
	}

	/**
	 * Keeps nulls out of signatures and encoded strings.
	 */
	private static String valueOf(String s) {
		return s == null ? "" : s;
	}
}
