/*
 * Connects a host app to a separately installed companion app that performs login and reports the
 * result by broadcast. First, init stores the context, host package name, SDK version and key
 * holder in this shared singleton. Then setResultHandler must be called before the first result
 * arrives, and registerLoginResultReceiver must be called before requestLogin. The receiver
 * listens on an action built from the host package name. requestLogin starts the companion's
 * activity and passes that same action string as the callback, and the receiver forwards each
 * recognised result code to the handler as an empty message. Static helpers report whether the
 * companion package is installed and which versionCode it has.
 */
package com.tencent.sdk.snsjar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

/**
 * 描述: 获取OpenSNS的数据及各种相关信息的操作,以及与开放psdk交互的合法化
 */
public class Sdk2OpenSns {

	/**
	 * Created on the first getInstance call, so every caller reads and writes the same fields
	 * below.
	 */
	private static Sdk2OpenSns instance = null;

	private String TAG = "Sdk2OpenSns";
	private LoginResultReceiver resultReceiver = null;
	private Context mContext = null;
	private String mAppPackageName = null;
	private String mSdkVersionCode = null;
	private OauthKey mOauth = null;
	private boolean mIsTestEnvironment = false;

	private Handler mResultHandler = null;

	public static final String REQUEST_TYPE_ID = "requestId";
	public static final String REQUEST_TYPE_VALUE_LOGIN = "login";

	public static final String APP_PACKAGE_NAME = "appPackage";

	public static final String INTENT_LOGGER_IS_TESTVERSION = "loggerEnvType";
	public static final String LOGIN_PLATFORM_ID = "loginPlatformId";

	public static final String CALL_BACK_ACTION = "callbackaction";
	public static final String APP_ID = "appid";
	public static final String SDK_TYPE = "sdkType";
	public static final String SDK_VERSION_CODE = "sdkVersionCode";

	public static final String BASE_LOGINSTR = "base_loginstr";
	public static final String RESULT = "result";

	public static final int ERRO_LOGIN_EXCEPTION = 0;
	public static final int SUCC_GET_OPENSDK_CORE_ENVIRONMENT = 10;
	public static final int SUCC_GET_BASE_LOGINSTR_SUCCEED = 11;
	public static final int SUCC_GET_OPENKEY_SUCCEED = 12;

	public static final int ERRO_GET_TOKEN_SECRET_FAIL = -1;
	public static final int ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE = -9000; // consumerinfo信息不全
	public static final int ERRO_NETWORK_NOT_CONNECTED = -9001; // 网络连接失败[如wifi), 移动网络连接失败]
	public static final int ERRO_REQUESTID_CANNOT_RECOGNITION = -9002; // 无法识别的requestid

	public static Sdk2OpenSns getInstance() {
		if (null == instance) {
			instance = new Sdk2OpenSns();
		}
		return instance;
	}

	/**
	 * Overwrites any earlier values. Both registerLoginResultReceiver and requestLogin read
	 * mContext and mAppPackageName, so this must run before them.
	 */
	public void init(Context context, String appPackageName,
			String sdkVersionCode, int screenOrientation, OauthKey oauth,
			boolean isTestEnvironment) {
		this.mContext = context;
		this.mAppPackageName = appPackageName;
		this.mSdkVersionCode = sdkVersionCode;
		this.mOauth = oauth;
		this.mIsTestEnvironment = isTestEnvironment;
	}

	public void setResultHandler(Handler handler) {
		this.mResultHandler = handler;
	}

	public void setOauthKey(OauthKey oauth) {
		this.mOauth = oauth;
	}

	/**
	 * The receiver object is created once and reused across calls. It is registered on the
	 * application context so that it is not tied to a single activity. When mContext is null, only
	 * an error is logged and nothing is registered. Any exception is logged and swallowed.
	 */
	public void registerLoginResultReceiver() {
		try {
			if (resultReceiver == null) {
				resultReceiver = new LoginResultReceiver();
			}
			if (mContext == null) {
				Log.e(TAG, "on jar.registerResultReceive mContext is null !!");
			} else {
				Log.d(TAG, "on jar.registerResultReceiver.registerReceiver");
				IntentFilter filter = new IntentFilter(getLoginResultAction());
				mContext.getApplicationContext().registerReceiver(
						resultReceiver, filter);
			}
		} catch (Exception e) {
			Log.e(TAG, "on registerResultReceiver excepion happend");
		}
	}

	public void requestLogin() {
		try {

			// A missing key holder or an empty app id skips the launch and reports -9000 to the
			// handler. If no handler has been set, the resulting exception is caught and only
			// logged.
			if (mOauth != null && !TextUtils.isEmpty(mOauth.getAppId())) {
				if (mContext == null) {
					Log.e(TAG, "requestLogin mContext is null !!");
				} else {
					// 组装一个对主态请求的intent,让主态拉起它的UI
					Intent loginIntent = new Intent(ActionResString
							.getInstance().getOpenSnsCoreIntentFilterName());
					loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Bundle bundle = new Bundle();
					bundle.putString(Sdk2OpenSns.REQUEST_TYPE_ID,
							Sdk2OpenSns.REQUEST_TYPE_VALUE_LOGIN);
					// 解析consumerinfo拼到bundle中去
					parseBaseInfo2Intent(bundle);
					loginIntent.putExtras(bundle);
					// Required because the activity is started from the application context rather
					// than from an Activity.
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Log.d("jar", "requestLogin ...");
					mContext.getApplicationContext()
							.startActivity(loginIntent);
				}
			} else {
				mResultHandler.sendEmptyMessage(ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE);
			}
		} catch (Exception e) {
			Log.d(TAG, "on Sdk2OpenSns.requestLogin exception, msg:"
					+ e.getMessage());
		}
	}

	/**
	 * 将consumerinfo的信息解析到intent的bundle中
	 * 
	 * @param bundle
	 */
	public void parseBaseInfo2Intent(Bundle bundle) {
		// Assumes mOauth is non-null; requestLogin checks this before calling.
		bundle.putString(APP_ID, mOauth.getAppId());
		bundle.putString(APP_PACKAGE_NAME, mAppPackageName);
		bundle.putString(SDK_VERSION_CODE, mSdkVersionCode);
		bundle.putString(LOGIN_PLATFORM_ID, mOauth.getPlatformId());
		// This is the same string used for the receiver's IntentFilter, so a reply sent to this
		// action matches the registered receiver.
		bundle.putString(CALL_BACK_ACTION, getLoginResultAction());
		// The value 1 marks the request as coming from the app SDK.
		bundle.putInt(SDK_TYPE, 1);// 设置为app sdk
		bundle.putBoolean(INTENT_LOGGER_IS_TESTVERSION, mIsTestEnvironment);// 是否为测试环境
	}

	public static String getOpenSnsCorePackageName() {
		return ActionResString.getInstance().getOpenSnsCorePackageName();
	}

	/**
	 * 登录后的数据接收回调
	 * 
	 */
	class LoginResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A missing result extra defaults to 0, so it is handled as a login exception.
				int result = intent.getIntExtra(RESULT, ERRO_LOGIN_EXCEPTION);
				Log.d("request result:", "" + result);
				switch (result) {
				// 获取到环境配置
				case SUCC_GET_OPENSDK_CORE_ENVIRONMENT:
					mResultHandler.sendEmptyMessage(SUCC_GET_OPENSDK_CORE_ENVIRONMENT);
					break;
				// 获取用户身份信息
				case SUCC_GET_BASE_LOGINSTR_SUCCEED:
					// The login string is stored on the key holder before the handler is notified,
					// so the handler can read it when the message arrives. If mOauth is null, the
					// string is dropped but success is still reported.
					if (mOauth != null) {
						String baseLoginStr = intent.getStringExtra(BASE_LOGINSTR);
						mOauth.setBaseLoginString(baseLoginStr);
					}
					mResultHandler.sendEmptyMessage(SUCC_GET_BASE_LOGINSTR_SUCCEED);
					break;
				// 请求登录异常
				case ERRO_LOGIN_EXCEPTION:
					mResultHandler.sendEmptyMessage(ERRO_LOGIN_EXCEPTION);
					break;
				// 使用consumerinfo配置的appid/appkey和token等信息获取token secret失败
				case ERRO_GET_TOKEN_SECRET_FAIL:
					mResultHandler.sendEmptyMessage(ERRO_GET_TOKEN_SECRET_FAIL);
					break;
				// 请求类型无法识别
				case ERRO_REQUESTID_CANNOT_RECOGNITION:
					mResultHandler.sendEmptyMessage(ERRO_REQUESTID_CANNOT_RECOGNITION);
					break;
				// Codes with no case here are ignored and never reach the handler. For example, 12
				// and -9001 fall into this branch.
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "LoginResultReceiver excepton,msg:" + e.getMessage());
			}
		}
	}

	/**
	 * Formats the host package name into the companion-defined pattern, so each host app gets its
	 * own callback action.
	 */
	public String getLoginResultAction() {
		return String.format(ActionResString.getInstance()
				.getOpenSnsJarIntentFilterFormat(), mAppPackageName);
	}

	public static boolean checkOpenSnsAppExist(Context context) {
		PackageInfo packageInfo = null;
		try {
			String snsHomePackageName = Sdk2OpenSns.getOpenSnsCorePackageName();
			packageInfo = context.getPackageManager().getPackageInfo(
					snsHomePackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns true only when the package manager found the companion package.
		return packageInfo != null ? true : false;
	}

	public static int getOpenSnsAppVersion(Context context) {
		// Stays 0 when the companion package is not installed.
		int versionCode = 0;
		try {
			String snsHomePackageName = Sdk2OpenSns.getOpenSnsCorePackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(
					snsHomePackageName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
