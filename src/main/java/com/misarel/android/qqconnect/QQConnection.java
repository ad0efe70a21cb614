/*
 * Connects a Cocos2d-x game to the Tencent QQ SDK for session restore, login, logout, payment,
 * sharing and friend requests. The SharedPreferences file "configuration" holds token, openId,
 * pay_token and an absolute expiry in epoch seconds. The constructor reads these values and login
 * writes them. SDK calls are posted to the UI thread with runOnUiThread, and results reach game
 * code on the GL thread through runOnGLThread. SessionStatusListener turns login outcomes into
 * status strings for the Lua callback. Each action method checks isLogin first; if that fails it
 * starts a login with a null callback, and the requested action is not performed in that call.
 */
package com.misarel.android.qqconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.IPlatformConnect;
import com.misarel.android.PlatformConnection;
import com.misarel.android.facebook.InitCallback;
import com.misarel.android.facebook.LuaSessionStatusCallback;
import com.misarel.android.qqpayment.QQPayment;
import com.misarel.android.qzone.QzoneUiListener;
import com.misarel.android.utils.ConvertUtil;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQConnection implements IPlatformConnect {
  static final String LOG_TAG = "qzone_sdk";

  /**
   * Keys read from the game-supplied params map in sendRequest; SOURCE fills both the "title" and
   * "source" entries of the gift/ask bundle.
   */
  private final String SOURCE = "source";
  private final String SUMMARY = "summary";
  private final String DESC = "desc";
  private final String PICURL = "picurl";
  private final String RECEIVER = "to";
  private final String SUGGESTIONS = "suggestions";
  private final String GIFT_ID = "giftID";
  private final String COMMENT = "comment";
  private final String PLAY_URL = "playurl";
  private final String ACT = "act";
  private final String PARAM_TYPE = "paramType";

  /**
   * Permission scope passed to every tencent.login call.
   */
  private final String PERMISSION_SCOPE = "all";

  /**
   * Status strings passed as the first argument of LuaSessionStatusCallback.onStatusChange by
   * SessionStatusListener.
   */
  private final String STATUS_OPENED = "OPENED";
  private final String STATUS_CLOSED_LOGIN_FAILED = "CLOSED_LOGIN_FAILED";
  private final String STATUS_CLOSED = "CLOSED";

  private Tencent tencent;
  /**
   * Backing store for the cached session, read in the constructor, written in login and partly
   * cleared in logout.
   */
  private SharedPreferences prefrence;
  /**
   * Package-visible; filled from the cache in the constructor or from the login response, and
   * passed to each new QQPayment.
   */
  String pay_token;
  /**
   * Day of year: the constructor stores it negated when a cached session is restored, and login
   * stores it positive, so the sign records which path set it.
   */
  private int lastDauDay;
  /**
   * Stays null until a token is known, because it is only built in the restore branch of the
   * constructor or after a login that returned pay_token.
   */
  private QQPayment payFactory;
  private Cocos2dxActivity act;
  private String appID;
  private SessionStatusListener sessionStatusListener;
  
  /**
   * PlatformConnection is told about this instance before anything else;
   * MainActivityHolder.ACTIVITY must already be set, because it supplies the activity for
   * preferences, the SDK and every thread hop.
   */
  public QQConnection(String appID, final LuaSessionStatusCallback sessionStatusCallback, final InitCallback initCallback) {
    Log.v("Test", "QQConnection: " + SystemClock.uptimeMillis());
    PlatformConnection.getInstance().initConnectInstance(this);

    act = MainActivityHolder.ACTIVITY;
    this.appID = appID;
    sessionStatusListener = new SessionStatusListener(sessionStatusCallback, act);
    prefrence = act.getSharedPreferences("configuration", Context.MODE_PRIVATE);
    final String token = prefrence.getString("token", "");
    final String openId = prefrence.getString("openId", "");
    // Defaults to 0 when nothing is cached, so the expiry check below fails and no session is
    // restored.
    final Long expires_s = prefrence.getLong("expires_s", 0);
    pay_token = prefrence.getString("pay_token", "");
    tencent = Tencent.createInstance(appID, act);
    Log.v("Test", "now time: " + SystemClock.uptimeMillis());
    act.runOnUiThread(new Runnable() {
      public void run() {
        // Remaining lifetime in seconds; for example, expires_s 1000100 at a current time of
        // 1000000 s gives 100, which is passed to setAccessToken as the string "100".
        if (expires_s - System.currentTimeMillis() / 1000 > 0) {
          tencent.setAccessToken(token, String.valueOf(expires_s - System.currentTimeMillis() / 1000));
          tencent.setOpenId(openId);
          payFactory = new QQPayment(act, tencent.getOpenId(), tencent.getAccessToken(), pay_token);
          lastDauDay = -1 * Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

          Log.i(LOG_TAG, "Tencent DAU Record");

          final Map<String, String> result = new HashMap<String, String>();
          result.put("token", tencent.getAccessToken());
          result.put("openId", tencent.getOpenId());
          result.put("pay_token", pay_token);
          
          // initCallback runs first on the GL thread; sessionStatusListener.onSuccess then posts
          // another GL task, so Lua receives OPENED after init has completed.
          act.runOnGLThread(new Runnable() {
            public void run() {
              Log.i(LOG_TAG,"InvokeCallback onComplete be called");
              initCallback.onComplete();
              sessionStatusListener.onSuccess(result);
              Log.v("Test", "now time1: " + SystemClock.uptimeMillis());
            }
          });
        } else {
          // With no cached session or an expired one, only init completes, and no status change is
          // reported.
          act.runOnGLThread(new Runnable() {
            public void run() {
              Log.i(LOG_TAG,"InvokeCallback onComplete be called");
              initCallback.onComplete();
              Log.v("Test", "now time2: " + SystemClock.uptimeMillis());
            }
          });
        }
      }
    });
    Log.v("Test", "QQConnection: " + SystemClock.uptimeMillis());
  }
  
  /**
   * Must be forwarded from the host activity so the SDK can deliver login and share results to its
   * listeners.
   */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Log.v("Test", "onActivityResult: " + SystemClock.uptimeMillis());
    tencent.onActivityResult(requestCode, resultCode, data);
    Log.v("Test", "onActivityResult: " + SystemClock.uptimeMillis());
  }
  
  public void onResume(Context activity, String appId, Intent intent) {
  }
  
  /**
   * The SDK login runs on the UI thread; parseResult is the success hook, and
   * sessionStatusListener is handed to QzoneUiListener.
   */
  public void login(final InvokeCallback callback) {
    act.runOnUiThread(new Runnable() {
      public void run() {
        tencent.login(act, PERMISSION_SCOPE, new QzoneUiListener(act, sessionStatusListener) {
          @Override
          public Object parseResult(JSONObject values) {
            final Map<String, String> result = new HashMap<String, String>();
            result.put("token", tencent.getAccessToken());
            result.put("openId", tencent.getOpenId());
            try {
              // If the response has no pay_token, the exception is only printed, the result map
              // lacks "pay_token", and payFactory keeps its previous value.
              pay_token = values.getString("pay_token");
              result.put("pay_token", pay_token);
              payFactory = new QQPayment(act, tencent.getOpenId(), tencent.getAccessToken(), pay_token);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // The SDK's token and openId are written together with the values parsed from the
            // response, so the next construction can restore this session.
            SharedPreferences.Editor editor = prefrence.edit();
            editor.putString("token", tencent.getAccessToken());
            editor.putString("openId", tencent.getOpenId());
            try {
              editor.putString("pay_token",values.getString("pay_token"));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            try {
              // Converts the relative lifetime into an absolute epoch second; for example, a
              // current time of 1000000 s plus expires_in 7776000 stores 8776000. If expires_in is
              // missing, the previously stored expiry is left untouched.
              long expires_s = System.currentTimeMillis() / 1000 + values.getLong("expires_in");
              editor.putLong("expires_s", expires_s);

              Date date = new Date();
              date.setTime(expires_s * 1000);
              Log.i(LOG_TAG, "access token expires at: " + date);
            } catch (JSONException e) {
              Log.i(LOG_TAG, "access token expires parse error: " + e.getMessage());
              e.printStackTrace();
            }
            // commit writes synchronously on the UI thread before the game is notified.
            editor.commit();
            final InvokeCallback outerCallback = callback;
            // The callback may be null, because qqPay, publishStory, shareToQQ and sendRequest
            // call login(null).
            act.runOnGLThread(new Runnable() {
              public void run() {
                if (outerCallback != null) {
                  outerCallback.onSuccess(result);
                }
              }
            });

            // Overwrites the negated day that the constructor may have stored with a positive day
            // of year.
            Calendar c = Calendar.getInstance();
            lastDauDay = c.get(Calendar.DAY_OF_YEAR);
            return result;
          }
        });
      }
    });
  }
  
  /**
   * Removes token, openId and expires_s but keeps pay_token in preferences; without expires_s, the
   * next construction treats the cache as expired. The callback must not be null here, because it
   * is invoked unconditionally.
   */
  public void logout(final InvokeCallback callback) {
    act.runOnUiThread(new Runnable() {
      public void run() {
        SharedPreferences.Editor editor = prefrence.edit();
        editor.remove("token");
        editor.remove("openId");
        editor.remove("expires_s");
        editor.commit();
        tencent.logout(act);
        
        act.runOnGLThread(new Runnable() {
          public void run() {
            callback.onSuccess(null);
            sessionStatusListener.onClosed();
          }
        });
      }
    });
  }
  
  /**
   * Payment goes through payFactory on the UI thread only while the SDK session is valid;
   * otherwise a login starts and this payment request is not retried.
   */
  public void qqPay(final String url_params, final InvokeCallback callback) {
    if (isLogin()) {
      act.runOnUiThread(new Runnable() {
        public void run() {
          payFactory.pay(url_params, callback);
        }
      });
    } else {
      login(null);
    }
  }
  
  /**
   * Copies only the listed keys, under the same names, into the story bundle; absent keys are
   * simply left out and other keys are ignored.
   */
  public void publishStory(final Map<String, String> params, final InvokeCallback callback) {
    if (isLogin()){
      act.runOnUiThread(new Runnable() {
        public void run() {
          Bundle mHmParams = new Bundle();
          if (params.containsKey("title")) {
            mHmParams.putString("title", params.get("title"));
          }
          if (params.containsKey("description")) {
            mHmParams.putString("description", params.get("description"));
          }
          if (params.containsKey("summary")) {
            mHmParams.putString("summary", params.get("summary"));
          }
          if (params.containsKey("type")) {
            mHmParams.putString("type", params.get("type"));
          }
          if (params.containsKey(PLAY_URL)) {
            mHmParams.putString(PLAY_URL, params.get(PLAY_URL));
          }
          if (params.containsKey("shareurl")) {
            mHmParams.putString("shareurl", params.get("shareurl"));
          }
          if (params.containsKey("source")) {
            mHmParams.putString("source", params.get("source"));
          }
          if (params.containsKey("pics")) {
            mHmParams.putString("pics", params.get("pics"));
          }
          if (params.containsKey("receiver")) {
            mHmParams.putString("receiver", params.get("receiver"));
          }
          // The SDK JSON response is flattened into a Map by ConvertUtil before it reaches the
          // callback.
          tencent.story(act, mHmParams, new QzoneUiListener(act, callback) {
            @Override
            public Object parseResult(JSONObject response) {
              return ConvertUtil.JSONObject2Map(response);
            }
          });
        }
      });
    } else {
      login(null);
    }
  }
  
  /**
   * Unlike publishStory, keys are renamed for the QQ share API: playurl becomes targetUrl and pics
   * becomes imageUrl.
   */
  public void shareToQQ(final Map<String, String> params, final InvokeCallback callback) {
    if (isLogin()){
      act.runOnUiThread(new Runnable() {
        public void run() {
          Bundle mHmParams = new Bundle();
          if (params.containsKey("title")) {
            mHmParams.putString("title", params.get("title"));
          }
          if (params.containsKey("description")) {
            mHmParams.putString("description", params.get("description"));
          }
          if (params.containsKey("summary")) {
            mHmParams.putString("summary", params.get("summary"));
          }
          if (params.containsKey(PLAY_URL)) {
            mHmParams.putString("targetUrl", params.get(PLAY_URL));
          }
          if (params.containsKey("pics")) {
            mHmParams.putString("imageUrl", params.get("pics"));
          }
          tencent.shareToQQ(act, mHmParams, new QzoneUiListener(act, callback) {
            @Override
            public Object parseResult(JSONObject response) {
              return ConvertUtil.JSONObject2Map(response);
            }
          });
        }
      });
    } else {
      login(null);
    }
  }
  
  /**
   * Called directly on the caller's thread with no isLogin check; BaseApiListener ignores the
   * scope and needReAuth arguments.
   */
  public void getAppFriends(final InvokeCallback callback)
  {
    tencent.getAppFriends(new BaseApiListener("get_app_friends", false, callback));
  }
  
  public String getAppId() {
    return this.appID;
  }
  
  /**
   * Requires both a valid SDK session and a non-null token and openId.
   */
  public boolean isLogin() {
    return tencent.isSessionValid() && tencent.getAccessToken() != null && tencent.getOpenId() != null;
  }

  /**
   * The presence of giftID, not its value, selects the gift/ask path; without it, the invite path
   * is used. The giftID value itself is never put into a bundle.
   */
  public void sendRequest(final Map<String, String> params, final InvokeCallback callback) {
    if (isLogin()) {
      act.runOnUiThread(new Runnable() {
        public void run() {
          if (params.containsKey(GIFT_ID)) {
            Bundle b = new Bundle();
            b.putString("type", params.get(PARAM_TYPE));
            b.putString("receiver", params.get(RECEIVER));
            b.putString("title", params.get(SOURCE));
            b.putString("msg", params.get(DESC));
            b.putString("img", params.get(PICURL));
            b.putString("source", params.get(SOURCE));
            String suggestions = params.get(SUGGESTIONS);
            b.putString("specified", suggestions);
            // "only" becomes "1" exactly when a suggestions list was supplied, so the dialog is
            // limited to the specified receivers.
            b.putString("only", suggestions != null ? "1" : "0");
            // A paramType of "request" goes to tencent.ask; any other value, including a missing
            // one, goes to tencent.gift.
            if ("request".equals(b.getString("type"))) {
              tencent.ask(act, b, new QzoneUiListener(act, callback) {
                @SuppressWarnings("rawtypes")
                @Override
                public Object parseResult(JSONObject response) {
                  Map<String, Object> result = new HashMap<String, Object>();
                  List<String> list = new ArrayList<String>();
                  int retCode;
                  try {
                    retCode = response.getInt("ret");
                    // ret 0 collects the chosen openids; any other ret shows a toast containing
                    // ret and code, and if "code" is absent the JSONException goes to the catch
                    // block.
                    if (retCode == 0) {
                      JSONArray array = response.getJSONArray("openids");
                      for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                      }
                    } else {          
                      Toast toast = Toast.makeText(act, "retCode: " + retCode + ", code: " + response.getInt("code"), Toast.LENGTH_SHORT);
                      toast.show();
                    }
                  } catch (JSONException e) {
                   Log.e(LOG_TAG, "parsing ask result error", e);
                  }
                  // The result always contains "openIds", which is an empty list when ret is not
                  // zero or parsing failed.
                  result.put("openIds", list);
                  return result;
                }
              });
            } else {
              tencent.gift(act, b, new QzoneUiListener(act, callback) {
                @SuppressWarnings("rawtypes")
                @Override
                public Object parseResult(JSONObject response) {
                  Map<String, Object> result = new HashMap<String, Object>();
                  List<String> list = new ArrayList<String>();
                  int retCode;
                  try {
                    // Same parsing as ask, except that a non-zero ret shows no toast.
                    retCode = response.getInt("ret");
                    if (retCode == 0) {
                      JSONArray array = response.getJSONArray("openids");
                      for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                      }
                    }
                  } catch (JSONException e) {
                   Log.e(LOG_TAG, "parsing ask result error", e);
                  }
                  result.put("openIds", list);
                  return result;
                }
              });
            }
          } else {
            // Only picurl, desc and act are sent; the invite path ignores every other parameter.
            Bundle bundle = new Bundle();
            bundle.putString("picurl", params.get(PICURL));
            bundle.putString("desc", params.get(DESC));
            bundle.putString(ACT, params.get(ACT));
            
            tencent.invite(act, bundle, new QzoneUiListener(act, callback) {

              @SuppressWarnings("rawtypes")
              @Override
              public Object parseResult(JSONObject response) {
                Map<String, Object> result = new HashMap<String, Object>();
                List<String> list = new ArrayList<String>();
                try {
                  // The invite response uses the key "invited_openids" rather than "openids"; a
                  // parsing failure still yields an empty list.
                  JSONArray ja = response.getJSONArray("invited_openids");
                  for(int i=0;i<ja.length();i++) {
                    list.add(ja.getString(i));
                  }
                } catch (JSONException e) {
                  Log.e(LOG_TAG, "parsing invite result error", e);
                }
                result.put("openIds", list);
                return result;
              }
            });
          }
        }
      });
    }
    else
    {
      login(null);
    }
  }
  
  /**
   * Adapts InvokeCallback outcomes into the four-argument Lua status callback, always delivered on
   * the GL thread.
   */
  class SessionStatusListener implements InvokeCallback {
    private LuaSessionStatusCallback callback;
    private Cocos2dxActivity act;

    public SessionStatusListener(LuaSessionStatusCallback callback,Cocos2dxActivity act) {
      this.callback = callback;
      this.act = act;
      Log.i(LOG_TAG,"SessionStatusListener be created");
    }

    @Override
    public void onSuccess(Object loginResult) {
      @SuppressWarnings("unchecked")
      final Map<String, String> result = (Map<String, String>)loginResult;
      Log.i(LOG_TAG,"InvokeCallback onSuccess " + result.get("openId"));
      act.runOnGLThread(new Runnable() {
        public void run() {
          callback.onStatusChange(STATUS_OPENED, result.get("token"), result.get("openId"), result.get("pay_token"));
        }
      });
    }

    @Override
    public void onError(int code, String message) {
      Log.e(LOG_TAG,"InvokeCallback onError" + message);
      act.runOnGLThread(new Runnable() {
        public void run() {
          callback.onStatusChange(STATUS_CLOSED_LOGIN_FAILED, null, null, null);
        }
      });
    }
    
    @Override
    public void onCancel() {
      Log.i(LOG_TAG,"InvokeCallback onCancel");
      act.runOnGLThread(new Runnable() {
        public void run() {
          callback.onStatusChange(STATUS_CLOSED_LOGIN_FAILED, null, null, null);
        }
      });
    }

    /**
     * Not part of InvokeCallback; logout calls it to report CLOSED.
     */
    public void onClosed() {
      Log.i(LOG_TAG,"InvokeCallback onClosed");
      act.runOnGLThread(new Runnable() {
        public void run() {
          callback.onStatusChange(STATUS_CLOSED, null, null, null);
        }
      });
    }
  }

  /**
   * Passes successful API responses to the callback as the raw JSONObject on the GL thread, then
   * calls doComplete; every failure method is empty, so the callback hears nothing on errors.
   */
  private class BaseApiListener implements IRequestListener {
    private final InvokeCallback callback;

    public BaseApiListener(String scope, boolean needReAuth,InvokeCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onComplete(final JSONObject response, final Object state) {
      act.runOnGLThread(new Runnable() {
        public void run() {
          callback.onSuccess(response);
        }
      });
      doComplete(response, state);
    }

    /**
     * Subclass hook, run on the calling thread after the GL task has been posted.
     */
    protected void doComplete(JSONObject response, Object state) {

    }

    @Override
    public void onIOException(IOException e, Object state) {

    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {

    }

    @Override
    public void onJSONException(JSONException e, Object state) {

    }

    @Override
    public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) {

    }

    @Override
    public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) {

    }

    @Override
    public void onUnknowException(Exception arg0, Object arg1) {

    }

    @Override
    public void onHttpStatusException(HttpStatusException arg0, Object arg1) {

    }

    @Override
    public void onNetworkUnavailableException(
            NetworkUnavailableException arg0, Object arg1) {

    }
  }
}
