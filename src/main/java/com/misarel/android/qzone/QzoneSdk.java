/*
 * Wraps a Tencent instance for login, invites, stories, payment and API requests, and a separate
 * GIP HTTP service. GIP exchanges the login for its own user id and session key and maps ids
 * between the two systems. Calls that need a login check isLogin first and fail at once with
 * NEED_TENCENT_AUTH. SDK calls are posted to the UI thread, and the listener classes return
 * results on the GL thread. gipId and gipSessionKey are shared state: gipLogin's response handler
 * writes them and logout's UI-thread task clears them. The expected order is login, then gipLogin.
 */
package com.misarel.android.qzone;

import android.os.Bundle;
import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.misarel.android.utils.ArrayUtil;
import com.misarel.android.utils.ConvertUtil;
import com.misarel.android.utils.HttpCallback;
import com.misarel.android.utils.HttpUtil;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.android.utils.MathUtil;
import com.tencent.tauth.Tencent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QzoneSdk
{
	/**
	 * Package-private so that both listener classes log under the same tag.
	 */
	final static String LOG_TAG = "qzone_sdk";
	
	private static final String SCOPE = "all";
	
	/**
	 * Keys read from the caller's params map in invite and sendStory. Most are copied to the
	 * Bundle under the same name.
	 */
	private static final String DESC = "desc";
	private static final String SOURCE = "source";
	private static final String ACT = "act";
	private static final String RECEIVER = "receiver";

	private static final String TITLE = "title";
	private static final String PICURL = "picurl";
	private static final String COMMENT = "comment";
	private static final String SUMMARY = "summary";
	private static final String PLAY_URL = "playurl";
	
	/**
	 * Public so that callers can build addTopic's params map with matching keys.
	 */
	public static final String CON = "con";
	public static final String RICH_TYPE = "richtype";
	public static final String RICH_VAL = "richval";
	public static final String FORMAT = "format";
					
	/**
	 * Supplies the random nonce that goes into the signature of each id-mapping request.
	 */
	private final Random rand = new SecureRandom();
	// 腾讯联接网 ID
	private final String snsAppId;
	private final String gipAppId;
	private final String gipSecret;
	private final String gipBaseUrl;
	
	private final Tencent t;
	/**
	 * Read from MainActivityHolder.ACTIVITY when the instance is created, so that holder must be
	 * filled before construction.
	 */
	private final Cocos2dxActivity act = MainActivityHolder.ACTIVITY;

	/**
	 * Volatile because the writer (a GIP response handler) and the clearer (logout's UI task) are
	 * not the threads that read these fields.
	 */
	private volatile long gipId;
	private volatile String gipSessionKey;
	
	public QzoneSdk(String snsAppId, String gipAppId, String gipSecret, String gipBaseUrl)
	{		
		this.snsAppId = snsAppId;
		this.gipAppId = gipAppId;
		this.gipSecret = gipSecret;
		this.gipBaseUrl = gipBaseUrl;
		
		// The SDK instance is created with the application context rather than the activity.
		this.t = Tencent.createInstance(snsAppId, this.act.getApplicationContext());
	}
	
	public String getSnsAppId()
	{
		return snsAppId;
	}
	
	public String getGipAppId()
	{
		return gipAppId;
	}
	
	public String getGipBaseUrl()
	{
		return gipBaseUrl;
	}
	
	public boolean isLogin()
	{
		// All three must hold. A valid session whose access token or open id is null still counts
		// as logged out.
		return this.t.isSessionValid() && this.t.getAccessToken() != null && this.t.getOpenId() != null;
	}

	public boolean isGipLogin()
	{
		// logout resets the fields to null and 0, so a gipId of 0 means no GIP login.
		return this.gipSessionKey != null && this.gipId > 0;
	}

	/**
	 * The response values are ignored. The result map reads openId and accessToken back from t
	 * after the SDK finishes the login.
	 */
	public void login(final InvokeCallback callback)
	{
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				t.login(act, SCOPE, new QzoneUiListener(act, callback){
					@Override
					public Object parseResult(JSONObject values)
					{
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("openId", t.getOpenId());
						result.put("accessToken", t.getAccessToken());
						return result;
					}
				});
			}
		});
	}
	
	/**
	 * May throw JSONException. gipRequest's catch turns that into INVOKE_GIP_ERROR.
	 */
	private static interface JSONDataConverter
	{
		Object convert(JSONObject data) throws JSONException;
	}

	/**
	 * Sends a POST when any postParams are given and a GET otherwise. Success needs "ret" equal to
	 * 1, unlike the 0 that QzoneRequestListener expects. Every failure reaches the callback as
	 * INVOKE_GIP_ERROR. The callback is called straight from the HttpCallback methods, without
	 * runOnGLThread.
	 */
	private static void gipRequest(final String url, final InvokeCallback callback, final JSONDataConverter converter, NameValuePair... postParams)
	{
		HttpCallback hcb = new HttpCallback()
		{
			@Override
			public void onError(int statusCode, String message, String detail)
			{
				Log.e(QzoneSdk.LOG_TAG, "invoke gip error, url: " + url + ", errorMsg: " + message + "\n" + detail);
				
				callback.onError(QzoneErrorCode.INVOKE_GIP_ERROR, "invoke gip error");
			}
			
			@Override
			public void onSuccess(String rs)
			{
				Log.v(QzoneSdk.LOG_TAG, "gip request response: " + rs);
				
				JSONObject json;
				Object result;
				try
				{
					json = new JSONObject(rs);
					// Example: a body {"ret":0,...} is reported as an error. A body with no "ret"
					// throws and is handled by the catch below.
					if (json.getInt("ret") != 1)
					{
						Log.e(QzoneSdk.LOG_TAG, "parsing gip result error, url: " + url + ", response: " + rs);
						
						callback.onError(QzoneErrorCode.INVOKE_GIP_ERROR, "parsing gip result error");
						return;
					}
					
					JSONObject data = json.getJSONObject("data");					
					result = converter.convert(data);
				}
				catch (Exception e)
				{
					Log.e(QzoneSdk.LOG_TAG, "parsing gip result error, url: " + url + ", response: " + rs, e);
					
					callback.onError(QzoneErrorCode.INVOKE_GIP_ERROR, "parsing gip result error");					
					return;
				}
				
				callback.onSuccess(result);
			}
		};
		
		// gipLogin passes no params, so it takes the GET branch.
		if (postParams != null && postParams.length > 0)
		{
			HttpUtil.asyncPost(hcb, url, postParams);
		}
		else
		{
			HttpUtil.asyncGet(hcb, url);			
		}
			
	}
	
	public void gipLogin(final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}

		// The access token and open id travel as the sns_session_key and sns_user_id query
		// parameters.
		String url = this.gipBaseUrl + "/gip-rest-api/public/connect/tencent_connect?sns_session_key="
				+ this.t.getAccessToken() + "&sns_user_id=" + this.t.getOpenId()
				+ "&gip_app_id=" + this.gipAppId;
		
		gipRequest(url, callback, new JSONDataConverter()
		{			
			@Override
			public Object convert(JSONObject data) throws JSONException
			{
				Map<String, Object> result = new HashMap<String, Object>();
		
				// Stores the GIP id and session key on the instance before the result map is
				// built, so isGipLogin turns true as soon as conversion succeeds.
				QzoneSdk.this.gipId = data.getLong("uid");
				QzoneSdk.this.gipSessionKey = data.getString("sessionKey");
				
				result.put("gipId", QzoneSdk.this.gipId);
				result.put("gipSessionKey", QzoneSdk.this.gipSessionKey);

				return result;
			}
		});
	}
	
	/**
	 * Needs no login. The request is signed with md5(gipAppId + random + gipSecret). The int nonce
	 * may be negative, so app id "100", nonce -7 and secret "s" are hashed as "100-7s".
	 */
	public void snsIds2GipIds(final List<String> snsIds, final InvokeCallback callback)
	{
		int random = this.rand.nextInt();
		
		String snsIdsStr = ArrayUtil.join(snsIds);
		
		String url = this.gipBaseUrl + "/gip-rest-api/public/user/sns_id_to_gip_user_id";
		gipRequest(url, callback, new JSONDataConverter()
		{
			@Override
			public Object convert(JSONObject data) throws JSONException
			{
				Map<String, Long> result = new HashMap<String, Long>();

				// Each key is an sns id, and its value is parsed as a long. A non-numeric value
				// throws, and the whole call fails.
				Iterator<String> ite = data.keys();
				while (ite.hasNext())
				{
					String snsId = ite.next();
					long gipId = Long.parseLong(data.getString(snsId));
					
					result.put(snsId, gipId);
				}
				
				return result;
			}
		}, new BasicNameValuePair("gip_app_id", this.gipAppId),
				new BasicNameValuePair("random", String.valueOf(random)),
				new BasicNameValuePair("ids", snsIdsStr),
				new BasicNameValuePair("sig", MathUtil.md5(this.gipAppId + random + this.gipSecret)));
	}
	
	/**
	 * Mirror of snsIds2GipIds with the same signing. Here each response key is parsed as a long
	 * GIP id and maps to an sns id string.
	 */
	public void gipIds2SnsIds(final List<Long> gipIds, final InvokeCallback callback)
	{
		int random = this.rand.nextInt();
		
		String gipIdsStr = ArrayUtil.join(gipIds);

		String url = this.gipBaseUrl + "/gip-rest-api/public/user/gip_user_id_to_sns_id";
		gipRequest(url, callback, new JSONDataConverter()
		{
			@Override
			public Object convert(JSONObject data) throws JSONException
			{
				Map<Long, String> result = new HashMap<Long, String>();
				
				Iterator<String> ite = data.keys();
				while (ite.hasNext())
				{
					String gipIdStr = ite.next();
					long gipId = Long.parseLong(gipIdStr);
					String snsId = data.getString(gipIdStr);
					
					result.put(gipId, snsId);
				}
				
				return result;
			}
		}, new BasicNameValuePair("gip_app_id", this.gipAppId),
				new BasicNameValuePair("random", String.valueOf(random)),
				new BasicNameValuePair("ids", gipIdsStr),
				new BasicNameValuePair("sig", MathUtil.md5(this.gipAppId + random + this.gipSecret)));
	}
	
	/**
	 * The GIP fields are cleared inside the posted task, so isGipLogin can still return true until
	 * that task runs.
	 */
	public void logout()
	{
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				QzoneSdk.this.t.logout(QzoneSdk.this.act);
				
				QzoneSdk.this.gipSessionKey = null;
				QzoneSdk.this.gipId = 0;

				Log.d(LOG_TAG, "qzone logout success");
			}
		});
	}
	
	/**
	 * picurl and desc are always copied and become null when missing. source, act and receiver are
	 * copied only when present.
	 */
	public void invite(final Map<String, String> params, final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}
		
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle b = new Bundle();
				b.putString(PICURL, params.get(PICURL));
				b.putString(DESC, params.get(DESC));
				
				if (params.containsKey(SOURCE))
				{
					b.putString(SOURCE, params.get(SOURCE));	
				}
				if (params.containsKey(ACT))
				{
					b.putString(ACT, params.get(ACT));
				}
				
				if (params.containsKey(RECEIVER))
				{
					b.putString(RECEIVER, params.get(RECEIVER));
				}

				t.invite(QzoneSdk.this.act, b, new QzoneUiListener(QzoneSdk.this.act, callback)
				{
					@Override
					public Object parseResult(JSONObject response)
					{
						List<String> result = new ArrayList<String>();
						
						JSONArray ja;
						try
						{
							// A missing or malformed "invited_openids" is only logged. The call
							// still reports success, with the ids collected before the failure (an
							// empty list if the array is missing).
							ja = response.getJSONArray("invited_openids");
							for (int i = 0; i < ja.length(); i++)
							{
								result.add(ja.getString(i));
							}
						}
						catch (JSONException e)
						{
							Log.e(LOG_TAG, "parsing invite result error", e);
						}
						return result;
					}
				});
			}
		});
	}
	
	/**
	 * Two keys are renamed for the SDK: picurl is sent as "pics" and comment as "description". The
	 * other optional keys keep their names.
	 */
	public void sendStory(final Map<String, String> params, final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}
		
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle b = new Bundle();
				b.putString(TITLE, params.get(TITLE));
				b.putString("pics", params.get(PICURL));
				if (params.containsKey(COMMENT))
				{
					b.putString("description", params.get(COMMENT));
				}
				if (params.containsKey(SUMMARY))
				{
					b.putString(SUMMARY, params.get(SUMMARY));
				}
				if (params.containsKey(SOURCE))
				{
					b.putString(SOURCE, params.get(SOURCE));
				}
				if (params.containsKey(ACT))
				{
					b.putString(ACT, params.get(ACT));
				}
				if (params.containsKey(PLAY_URL))
				{
					b.putString(PLAY_URL, params.get(PLAY_URL));
				}
				if (params.containsKey(RECEIVER))
				{
					b.putString(RECEIVER, params.get(RECEIVER));
				}
				
				t.story(QzoneSdk.this.act, b, new QzoneUiListener(QzoneSdk.this.act, callback)
				{
					@Override
					public Object parseResult(JSONObject response)
					{
						return ConvertUtil.JSONObject2Map(response);
					}
				});
			}
		});
	}
	
	public void pay(final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}
		
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				t.pay(QzoneSdk.this.act, new QzoneUiListener(QzoneSdk.this.act, callback)
				{
					@Override
					public Object parseResult(JSONObject response)
					{
						return ConvertUtil.JSONObject2Map(response);
					}
				});
			}
		});
	}
	
	public void userInfo(final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}
		
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A GET with no parameters. QzoneRequestListener applies its ret == 0 check before
				// this parseResult runs.
				t.requestAsync("user/get_simple_userinfo", null, "GET", new QzoneRequestListener(QzoneSdk.this.act, callback)
				{
					@Override
					public Object parseResult(JSONObject response)
					{
						return ConvertUtil.JSONObject2Map(response);
					}
				}, "");
			}
		});
	}

	public void addTopic(final Map<String, Object> params, final InvokeCallback callback)
	{
		if (!this.isLogin())
		{
			callback.onError(QzoneErrorCode.NEED_TENCENT_AUTH, "NEED_TENCENT_AUTH");
			return;
		}
		
		this.act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle b = new Bundle();
				// String.valueOf turns a missing con into the text "null" rather than omitting it.
				b.putString(CON, String.valueOf(params.get(CON)));
				if (params.containsKey(RICH_TYPE))
					b.putString(RICH_TYPE, String.valueOf(params.get(RICH_TYPE)));
				if (params.containsKey(RICH_VAL))
					b.putString(RICH_VAL, String.valueOf(params.get(RICH_VAL)));
				// Forces a JSON response so that QzoneRequestListener can read "ret" from it.
				b.putString(FORMAT, "json");
				
				t.requestAsync("shuoshuo/add_topic", b, "POST", new QzoneRequestListener(QzoneSdk.this.act, callback)
				{
					@Override
					public Object parseResult(JSONObject response)
					{
						return ConvertUtil.JSONObject2Map(response);
					}
				}, "");
			}
		});
	}
}
