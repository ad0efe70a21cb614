/*
 * Static SDK entry point that holds the Android context and app credentials, fetches a list of
 * IP/port addresses from a server and picks one for the caller. init stores the context, sets test
 * and debug mode and copies the IP file asset; the five-argument form then calls refreshIpList.
 * refreshIpList signs its parameters and posts them through httpAsynSend, which wraps a
 * ScheSdkHandler in an InternalHandler that turns ScheAsyncHttpConnection messages into onSuccess
 * or onFailure calls. getBestIp asks ipListUtil for an address by sort type, then by disort type,
 * retrying on access point 1 and then without the deny list, and starts a reportSpeedThread for
 * any address found. The credentials and strJsonType are static, written by refreshIpList and read
 * by getBestIp and getIPJsonListType.
 */
package com.EvvaNo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.Pair;
import com.Dallavan.common.Domain;
import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.Dallavan.communication.ScheAsyncHttpConnection;
import com.Dallavan.refreshIpHandler;
import com.Dallavan.reportSpeedThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public  class EvvaNo {
	/**
	 * Created lazily by getInstance without synchronization; reset clears it so the next
	 * getInstance builds a new object.
	 */
	private static EvvaNo evvaNoInstance = null;
	private static final String sVersion = "andriod1.00000";
	/**
	 * These credentials stay null until refreshIpList sets them; getBestIp passes them to
	 * reportSpeedThread as they are.
	 */
	private static String sAppId;
	private static String sAppKey;
	private static String sAppType;
	public static Context mContext = null;
	/**
	 * Holds the list type chosen by the last refreshIpList call, either the sort or the disort
	 * value.
	 */
	public static String strJsonType = null;


	
	/**
	 * 初始化方法,必须调用
	 *
	 * @param mtx
	 *            Context
	 * @param enviroment
	 *            调用环境，true代表测试环境。
	 */
	public  static void init(Context mtx, boolean enviroment) {
		// This form sets no credentials, so they remain null until refreshIpList is called.
		mContext = mtx;
		SchedulingConfig.setIsTestStatus(enviroment);
		SchedulingConfig.setSDebug(enviroment);
		FileService.copyAssetToFile(SchedulingConfig.getIpFileName());
	}
	
	/**
	 * SDK的初始化，用来初始化基本的SDK配置类信息，并刷新一次ip列表。
	 * @param mtx  上下文环境
	 * @param enviroment  运行的环境，true代表测试环境
	 * @param aAppType  应用类型
	 * @param aAppId  对应应用类型下的应用标识
	 * @param aAppKey  对应应用类型下的应用密钥
	 */
	public static void init(Context mtx, boolean enviroment, String aAppType, String aAppId, String aAppKey) {
		mContext = mtx;
		SchedulingConfig.setIsTestStatus(enviroment);
		SchedulingConfig.setSDebug(enviroment);
		FileService.copyAssetToFile(SchedulingConfig.getIpFileName());
        // Starts an asynchronous refresh with the default sort type and the default
        // refreshIpHandler.
        EvvaNo.getInstance().refreshIpList(aAppType, aAppId, aAppKey);
	}


	public  static EvvaNo getInstance() { 
		if (evvaNoInstance == null) {
			evvaNoInstance = new EvvaNo();
		}
		return evvaNoInstance;
	}


	/**
	 * Only the instance is dropped; the static context, credentials and list type keep their
	 * values.
	 */
	public static void reset() {
		evvaNoInstance = null;
	}
	
	
	public static Context getContext() {
		return mContext;
	}
	
	
	public static String getSDKVersion() {
		return sVersion;
	}
	
	
	public static String getAppType() {
		return sAppType;
	}
	
	
	public static String getAppKey() {
		return sAppKey;
	}
	
	
	public static String getAppId() {
		return sAppId;
	}

	
	/**
	 * 获取最新的ip列表。
	 * 
	 * @param aAppType
	 *            当前应用类型
	 * @param aAppId
	 *            当前应用id
	 * @param aAppKey
	 *            当前应用key
	 * @return 函数是否成功调用
	 */
	public int refreshIpList(String aAppType, String aAppId, String aAppKey) {
		// A null handler makes the five-argument form build a default refreshIpHandler.
		return refreshIpList(aAppType, aAppId, aAppKey,
				SchedulingConfig.getJsonTypeSort(), null);
	}

	public int refreshIpList(String aAppType, String aAppId, String aAppKey,
			ScheSdkHandler sdkHandler) {
		return refreshIpList(aAppType, aAppId, aAppKey,
				SchedulingConfig.getJsonTypeSort(), sdkHandler);
	}

	/**
	 * 获取服务器最新的ip列表信息，其中支持JsonType的相关解析功能
	 * 
	 * @param aAppType
	 *            当前应用类型
	 * @param aAppId
	 *            当前应用id
	 * @param aAppKey
	 *            当前应用key
	 * @param JsonType
	 *            JsonType类型
	 * @param sdkHandler
	 *            异步获取ip的回调函数
	 * @return 函数是否成功调用
	 */
	public int refreshIpList(String aAppType, String aAppId, String aAppKey,
			String JsonType, ScheSdkHandler sdkHandler) {
		// 0 means the request was handed off, not that the server answered; the answer arrives
		// through sdkHandler. -1 is returned only if building or submitting the request threw.
		int ret = 0;
		try {
			if (sdkHandler == null) { // 若是没有handler参数没有上报的handler则取默认的
				// The default handler uses the context stored by init, so init should run first.
				sdkHandler = new refreshIpHandler(getContext(), JsonType,
						SchedulingConfig.getIsTestStatus());
			}
			// These static fields are written through this, so the change is seen by every caller
			// of the class.
			this.sAppType = aAppType;
			this.sAppId = aAppId;
			this.sAppKey = aAppKey;
			// Only a string equal to getJsonTypeDisort selects disort; any other, or null, falls
			// back to sort.
			if (SchedulingConfig.getJsonTypeDisort().equals(JsonType)) {
				this.strJsonType = SchedulingConfig.getJsonTypeDisort();
			} else {
				this.strJsonType = SchedulingConfig.getJsonTypeSort();
			}
			int apnType = ScheAPNUtil.getJceApnType();
			// A fresh nonce for each call, sent as tsc and included in the signature.
			String sTSC = CommonUtil.generateNonce();
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("apptype", aAppType);
			paramMap.put("appid", aAppId);
			paramMap.put("appkey", aAppKey);
			paramMap.put("apn", String.valueOf(apnType));
			paramMap.put("version", this.getSDKVersion());
			paramMap.put("tsc", sTSC);
			// The signature covers these six entries and is stored back under sig, so the map sent
			// has seven entries.
			List<String> needSigParamList = new ArrayList<String>();
			needSigParamList.add("apptype");
			needSigParamList.add("appid");
			needSigParamList.add("appkey");
			needSigParamList.add("apn");
			needSigParamList.add("version");
			needSigParamList.add("tsc");
			String sSig = CommonUtil.generateSigFromParamsByListMap(paramMap,
					needSigParamList, null, "appkey", true);
			paramMap.put("sig", sSig);
			// The map is sent as a JSON body; requestActionAsync clears paramMap after building
			// the body.
			EvvaNo.getInstance().httpAsynSend(Domain.getIPPortInterUrl(), "post", paramMap,
					true, sdkHandler, SchedulingConfig.getIsTestStatus());
		} catch (Exception e) {
			ret = -1;
			LOG.e("", e.getMessage());
		}
		return ret;
	}

	
	/**
	 * 得到最好的ip的方法（结果写入IpPortPair）
	 * 
	 * @param IpPortPair
	 *            返回的IpPort对
	 * @return 函数是否成功调用
	 */
	public int getBestIp(Pair<String, String> IpPortPair) {
		return getBestIp(IpPortPair, "");
	}

	public int getBestIp(Pair<String, String> IpPortPair, String uid) {
		Log.i("devuser", "uid = " + uid);
		// With a null deny list and -1 as the size, the forced switch to access point 1 in the
		// final overload never fires.
		return getBestIp(IpPortPair, null, -1, uid);
	}

	/**
	 * 得到最好的ip的方法（结果写入IpPortPair）
	 * 
	 * @param IpPortPair
	 *            返回的IpPort对
	 * @param denyIpList
	 *            不能等于的ip列表
	 * @return 函数是否成功调用
	 */
	public int getBestIp(Pair<String, String> IpPortPair, List<String> denyIpList, String uid) {
		return getBestIp(IpPortPair, denyIpList, -1, uid);
	}

	/**
	 * 得到最好的ip的方法（结果写入IpPortPair）
	 * 
	 * @param IpPortPair
	 *            返回的IpPort对
	 * @param maxIpListSize
	 *            服务器最多能返回的ip列表大小
	 * @return 函数是否成功调用
	 */
	public int getBestIp(Pair<String, String> IpPortPair, int maxIpListSize) {
		// Only 0 is accepted here; any other size logs an error and returns -1 without a lookup.
		// Example: 5 gives -1.
		int ret = -1;
		if (maxIpListSize == 0) {
			ret = getBestIp(IpPortPair, null, maxIpListSize, "");
		} else {
			LOG.e("", "不能只传maxIpListSize而不传ipList ");
		}
		return ret;
	}

	/**
	 * 得到最好的ip的方法（结果写入IpPortPair）
	 * 
	 * @param IpPortPair
	 *            返回的IpPort对
	 * @param maxIpListSize
	 *            服务器最多能返回的ip列表大小
	 * @param uid
	 *            用户号
	 * @return 函数是否成功调用
	 */
	public int getBestIp(Pair<String, String> IpPortPair, int maxIpListSize,
			String uid) {
		int ret = -1;
		if (maxIpListSize == 0) {
			ret = getBestIp(IpPortPair, null, maxIpListSize, uid);
		} else {
			LOG.e("", "不能只传maxIpListSize而不传ipList ");
		}
		return ret;
	}

	/**
	 * 得到最好的ip的方法（结果写入IpPortPair）
	 * 
	 * @param IpPortPair
	 *            返回的IpPort对
	 * @param denyIpList
	 *            滤掉的拨测IP
	 * @param maxIpListSize
	 *            服务器最多能返回的ip列表大小
	 * @param uid
	 *            用户号
	 * @return 函数是否成功调用
	 */
	public int getBestIp(Pair<String, String> IpPortPair, List<String> denyIpList, int maxIpListSize,
			String uid) {
		int ret = -1;
		int iJceApnType = ScheAPNUtil.getJceApnType();
		LOG.i("", "当前接入点为： " + iJceApnType);
		// Example: maxIpListSize 3 with three denied IPs forces access point 1; -1 never matches a
		// list size, so it forces nothing.
		if (maxIpListSize == 0 || (denyIpList != null && denyIpList.size() == maxIpListSize)) {
			// 拒绝列表已达最大IP列表长度时，改用接入点1
			iJceApnType = 1;
		}
		// An empty uid is passed to reportSpeedThread in place of null.
		if (uid == null) {
			uid = "";
		}

		// A return of 0 means IpPortPair was filled; the disort lookup runs only when the sort
		// lookup fails. The chosen address is then reported by a new reportSpeedThread.
		if (ipListUtil.getInstance().getIpPortBySortType(IpPortPair, denyIpList,
				iJceApnType, SchedulingConfig.getIsTestStatus()) == 0
				|| ipListUtil.getInstance().getIpPortByDisortType(IpPortPair,
						denyIpList, iJceApnType,
						SchedulingConfig.getIsTestStatus()) == 0) {
			// 开启线程发测速
			reportSpeedThread reportTh = new reportSpeedThread(sAppType, sAppId,
					sAppKey, uid, IpPortPair.first, IpPortPair.second);
			reportTh.start();
			LOG.i("", "上报完成");
			ret = 0;
		} else if (iJceApnType != 1) {
			LOG.i("", "查找白名单ip");
			iJceApnType = 1; // 改用接入点1（白名单）
			if (ipListUtil.getInstance().getIpPortBySortType(IpPortPair, denyIpList, iJceApnType, SchedulingConfig.getIsTestStatus()) == 0
							|| ipListUtil.getInstance().getIpPortByDisortType(IpPortPair, denyIpList, iJceApnType, SchedulingConfig.getIsTestStatus()) == 0) {
				reportSpeedThread reportTh = new reportSpeedThread(sAppType, sAppId,
						sAppKey, uid, IpPortPair.first, IpPortPair.second);
				reportTh.start();
				LOG.i("", "上报完成");
				ret = 0;
			} else {
				LOG.i("", "全部ip都被拒绝， 返回白名单的第一个");
				// The deny list is dropped here, so a denied address may be returned rather than
				// none.
				if (ipListUtil.getInstance().getIpPortBySortType(
						IpPortPair, null, iJceApnType,
						SchedulingConfig.getIsTestStatus()) == 0
						|| ipListUtil.getInstance().getIpPortByDisortType(
								IpPortPair, null, iJceApnType,
								SchedulingConfig.getIsTestStatus()) == 0) {
					reportSpeedThread reportTh = new reportSpeedThread(sAppType,
							sAppId, sAppKey, uid, IpPortPair.first,
							IpPortPair.second);
					reportTh.start();
					LOG.i("", "上报完成");
					ret = 0;
				} else {
					ret = -1;
				}
			}
		} else if (ipListUtil.getInstance().getIpPortBySortType(IpPortPair, null,
					iJceApnType, SchedulingConfig.getIsTestStatus()) == 0
				|| ipListUtil.getInstance().getIpPortByDisortType(IpPortPair, null,
					iJceApnType, SchedulingConfig.getIsTestStatus()) == 0) { // 接入点已为1时，不带拒绝列表重新获取
			reportSpeedThread reportTh = new reportSpeedThread(sAppType, sAppId,
					sAppKey, uid, IpPortPair.first, IpPortPair.second);
			reportTh.start();
			LOG.i("", "上报完成");
			ret = 0;
		}
		return ret;
	}

	/**
	 * 获取ip列表的方法， 格式为json
	 * 
	 * @param strBuilder
	 *            返回的Ip列表（json字符串）
	 * @return 函数是否成功调用
	 */
	public int getIpList(StringBuffer strBuilder) {
		return getIpList(strBuilder, null);
	}

	/**
	 * 获取ip列表的方法， 格式为json
	 * 
	 * @param strBuilder
	 *            返回的Ip列表（json字符串）
	 * @return 函数是否成功调用
	 */
	public int getIpList(StringBuffer strBuilder, String jsonType) {
		// The one-argument form passes a null jsonType; its meaning is left to ipListUtil.
		return ipListUtil.getInstance().getIpListByType(strBuilder, jsonType,
				SchedulingConfig.getIsTestStatus());
	}

	/**
	 * 有APN代理时为httpClient设置默认代理
	 */
	public void checkProxySetting(HttpClient httpClient) {
		// Without an APN proxy the client's parameters are left untouched and it connects
		// directly.
		boolean useProxy = ScheAPNUtil.hasProxy();
		if (useProxy) {
			LOG.d("", "need getApnPortInt = " + ScheAPNUtil.getApnPortInt());
			HttpHost proxy = new HttpHost(ScheAPNUtil.getApnProxy(),
					ScheAPNUtil.getApnPortInt());
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
	}

	protected boolean requestActionAsync(String actionName, String method,
			Map<String, String> params, Handler handler, boolean isTestStatus) {
		return requestActionAsync(actionName, method, params, false, handler,
				null, isTestStatus);
	}

	protected boolean requestActionAsync(String actionName, String method,
			Map<String, String> params, boolean isPostJson, Handler handler,
			HashMap<String, File> file, boolean isTestStatus) {
		// The method is compared in lower case, so "GET" and "Post" both match; any other string
		// sends nothing yet still returns true.
		if (method.toLowerCase().equals(ScheAsyncHttpConnection.GET_METHOD)) {
			if (params != null && !params.isEmpty()) {
				// The query string is appended after "?" only when params has entries.
				String aQueryParam = CommonUtil.generateQueryString(params);
				(new ScheAsyncHttpConnection(handler)).get(Domain
						.getApiEndpoint(isTestStatus)
						+ actionName
						+ "?"
						+ aQueryParam);
			} else {
				(new ScheAsyncHttpConnection(handler)).get(Domain
						.getApiEndpoint(isTestStatus)
						+ actionName);
			}
		} else if (method.toLowerCase().equals(
				ScheAsyncHttpConnection.POST_METHOD)) {
			String aQueryParam;
			// isPostJson chooses a JSON body or a query-style string; the file map is passed on
			// for a multipart upload.
			if (isPostJson) {
				aQueryParam = CommonUtil.generateQueryJson(params);
			} else {
				aQueryParam = CommonUtil.generateQueryString(params);
			}

			(new ScheAsyncHttpConnection(handler, isPostJson)).post(Domain
					.getApiEndpoint(isTestStatus) + actionName, aQueryParam,
					file);
		}

		// The caller's map is emptied after the request body is built, so it cannot be reused for
		// a second call.
		if (params != null) {
			params.clear();
		}

		return true;
	}

	public boolean httpAsynSend(String url, final String httpMethod,
			HashMap<String, String> params, ScheSdkHandler h,
			boolean isTestStatus) {
		return httpAsynSend(url, httpMethod, params, false, h, isTestStatus);
	}

	public boolean httpAsynSend(String url, final String httpMethod,
			HashMap<String, String> params, boolean isPostJson,
			ScheSdkHandler h, boolean isTestStatus) {
		return httpAsynSend(url, httpMethod, params, isPostJson, h, null,
				isTestStatus);
	}

	public boolean httpAsynSend(String url, final String httpMethod,
			HashMap<String, String> params, boolean isPostJson,
			ScheSdkHandler h, HashMap<String, File> file, boolean isTestStatus) {
		// InternalHandler calls the no-argument Handler constructor, so httpAsynSend must run on a
		// thread with a Looper, and the callbacks run on that thread. DID_START is not handled and
		// is ignored.
		InternalHandler anInternalHandler = new InternalHandler(null) {
			@Override
			public void handleMessage(Message message) {
				LOG.d("", "message.what:" + message.what);
				switch (message.what) {
				case ScheAsyncHttpConnection.DID_ERROR:
					this.getSdkHandler().onFailure(
							new ScheSdkCallException(-1,
									-1,
									ScheAsyncHttpConnection.ERR_MSG_REQ));
					break;
				case ScheAsyncHttpConnection.DID_SUCCEED:
					// The object is the String array built by processEntity: status code text,
					// then body.
					String[] ret = (String[]) message.obj;
					Integer httpCode = Integer.valueOf(ret[0]);
					// The Integer is unboxed for these comparisons, so 200 and 201 go to onSuccess
					// with the body.
					if (httpCode == ScheAsyncHttpConnection.GET_SUCCEED_STATUS
							|| httpCode == ScheAsyncHttpConnection.POST_SUCCEED_STATUS) {
						this.getSdkHandler().onSuccess(ret[1], httpCode);
					} else {
						this.getSdkHandler().onFailure(
								parseErrRsp(httpCode, ret[1]));
					}
					break;
				case ScheAsyncHttpConnection.DID_OAUTH_ERROR:
					// A bad array or a non-numeric status lands in the catch and is reported as
					// 401 with the generic request error message.
					String[] oauthErroRet = null;
					try {
						oauthErroRet = (String[]) message.obj;
						Integer httpErroCode = Integer
								.valueOf(oauthErroRet[0]);
						if (oauthErroRet != null && oauthErroRet.length >= 2) {
							this.getSdkHandler().onFailure(
									parseErrRsp(httpErroCode,
											oauthErroRet[1]));
						} else {
							this.getSdkHandler().onFailure(
									new ScheSdkCallException(
											ScheAsyncHttpConnection.OAUTH_ERROR_STATUS,
											-1,
											ScheAsyncHttpConnection.ERR_MSG_REQ));
						}
					} catch (Exception e1) {
						LOG.e("",
								"on httpAsynSend exception happened, msg:"
										+ e1.getMessage());
						this.getSdkHandler().onFailure(
								new ScheSdkCallException(
										ScheAsyncHttpConnection.OAUTH_ERROR_STATUS,
										-1,
										ScheAsyncHttpConnection.ERR_MSG_REQ));
					}
					break;
				}
			}
		};

		anInternalHandler.setSdkHandler(h);
		return requestActionAsync(url, httpMethod, params, isPostJson,
				anInternalHandler, file, isTestStatus);
	}

	/**
	 * A null or empty body gives the HTTP code, -1 and an empty message.
	 */
	public ScheSdkCallException parseErrRsp(int httpcode, String rsp) {
		String[] v;
		ScheSdkCallException e = null;
		if (rsp == null || rsp.length() == 0) {
			e = new ScheSdkCallException(httpcode, -1, "");
		} else {
			// The body is read as "message&code". Example: "bad sig&1003" gives message "bad sig"
			// and code 1003. Parts after the second are ignored, and a non-numeric code gives -1.
			v = rsp.split("&");
			if (v.length > 1) {
				int code;
				try {
					code = Integer.valueOf(v[1]);
				} catch (NumberFormatException ex) {
					code = -1;
				}
				e = new ScheSdkCallException(httpcode, code,
						v[0]);
			} else if (v.length == 1) {
				e = new ScheSdkCallException(httpcode, -1,
						v[0]);
			} else {
				e = new ScheSdkCallException(httpcode, -1,
						"");
			}
		}
		return e;
	}

	/**
	 * Carries the ScheSdkHandler set by httpAsynSend so the anonymous subclass can reach it from
	 * handleMessage; the parent handler is only stored and returned.
	 */
	class InternalHandler extends Handler {
		private Handler mParentHandler = null;
		private ScheSdkHandler sdkHandler = null;

		public InternalHandler(Handler parentHandler) {
			mParentHandler = parentHandler;
		}

		public ScheSdkHandler getSdkHandler() {
			return sdkHandler;
		}

		public void setSdkHandler(ScheSdkHandler sdkHandler) {
			this.sdkHandler = sdkHandler;
		}

		public Handler getParentHandler() {
			return mParentHandler;
		}
	}

	/**
	 * 获取当前ip列表的获取类型
	 * 
	 * @return 当前ip列表的获取类型
	 */
	public String getIPJsonListType() {
		// Null until refreshIpList has run at least once.
		return strJsonType;
	}

}
