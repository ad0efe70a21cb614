package com.EvvaNo;

import com.Dallavan.Utils.Pair;
import com.Dallavan.Utils.StrBinaryTurn;
import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored ip lists, one per json type and test status, from the ip file.
 */
public class ipListUtil {
	private static ipListUtil instance = null;
	private final Random random = new Random();

	public static synchronized ipListUtil getInstance() {
		if (instance == null) {
			instance = new ipListUtil();
		}
		return instance;
	}

	/**
	 * @return the stored version of that type and status, or null when there is none
	 */
	public String getVersionByTypeAndStatus(String jsonType, boolean isTestStatus) {
		JSONObject ipList = getIpList(jsonType, isTestStatus);
		return ipList == null ? null : ipList.optString(SchedulingConfig.getParamVersion(), null);
	}

	/**
	 * @param ipList
	 *            a new list holding its json type and test status
	 * @return the ip file's content with the new list in place of the stored one of its type and
	 *         status, the others kept
	 */
	public String getOtherIpList(JSONObject ipList) throws JSONException {
		String jsonType = ipList.getString(SchedulingConfig.getParamJsonType());
		boolean isTestStatus = ipList.getBoolean(SchedulingConfig.getParamStatus());
		StringBuilder sb = new StringBuilder(StrBinaryTurn.StrToBinstr(ipList.toString()));
		for (String line : FileService.readIpFile()) {
			if (!isOfTypeAndStatus(line, jsonType, isTestStatus)) {
				sb.append('\n').append(StrBinaryTurn.StrToBinstr(line));
			}
		}
		return sb.toString();
	}

	/**
	 * Fills the pair with the first server of the access point's sort list whose ip is not denied.
	 * 
	 * @return 0 when filled, -1 otherwise
	 */
	public int getIpPortBySortType(Pair<String, String> ipPortPair, List<String> denyIpList,
			int jceApnType, boolean isTestStatus) {
		JSONObject ipList = getIpList(SchedulingConfig.getJsonTypeSort(), isTestStatus);
		JSONObject lists = ipList == null ? null : ipList.optJSONObject(SchedulingConfig.getParamIPLists());
		JSONArray servers = lists == null ? null : lists.optJSONArray(String.valueOf(jceApnType));
		List<JSONObject> allowed = getAllowed(servers, denyIpList);
		return allowed.isEmpty() ? -1 : fill(ipPortPair, allowed.get(0));
	}

	/**
	 * Fills the pair with any server of the disort list whose ip is not denied; that list serves
	 * every access point.
	 * 
	 * @return 0 when filled, -1 otherwise
	 */
	public int getIpPortByDisortType(Pair<String, String> ipPortPair, List<String> denyIpList,
			int jceApnType, boolean isTestStatus) {
		JSONObject ipList = getIpList(SchedulingConfig.getJsonTypeDisort(), isTestStatus);
		JSONArray servers = ipList == null ? null : ipList.optJSONArray(SchedulingConfig.getParamIPLists());
		List<JSONObject> allowed = getAllowed(servers, denyIpList);
		return allowed.isEmpty() ? -1 : fill(ipPortPair, allowed.get(random.nextInt(allowed.size())));
	}

	/**
	 * Appends the stored iplists of that type (sort when null) and status as JSON.
	 * 
	 * @return 0 when there was one, -1 otherwise
	 */
	public int getIpListByType(StringBuffer strBuilder, String jsonType, boolean isTestStatus) {
		if (jsonType == null) {
			jsonType = SchedulingConfig.getJsonTypeSort();
		}
		JSONObject ipList = getIpList(jsonType, isTestStatus);
		Object lists = ipList == null ? null : ipList.opt(SchedulingConfig.getParamIPLists());
		if (lists == null) {
			return -1;
		}
		strBuilder.append(lists.toString());
		return 0;
	}

	private JSONObject getIpList(String jsonType, boolean isTestStatus) {
		for (String line : FileService.readIpFile()) {
			if (isOfTypeAndStatus(line, jsonType, isTestStatus)) {
				return parse(line);
			}
		}
		return null;
	}

	private boolean isOfTypeAndStatus(String line, String jsonType, boolean isTestStatus) {
		JSONObject ipList = parse(line);
		return ipList != null
				&& jsonType.equals(ipList.optString(SchedulingConfig.getParamJsonType()))
				&& ipList.optBoolean(SchedulingConfig.getParamStatus()) == isTestStatus;
	}

	private JSONObject parse(String line) {
		try {
			return new JSONObject(line);
		} catch (JSONException e) {
			LOG.e("", "bad ip list line: " + e.getMessage());
			return null;
		}
	}

	private List<JSONObject> getAllowed(JSONArray servers, List<String> denyIpList) {
		List<JSONObject> allowed = new ArrayList<JSONObject>();
		for (int i = 0; servers != null && i < servers.length(); i++) {
			JSONObject server = servers.optJSONObject(i);
			if (server != null && (denyIpList == null
					|| !denyIpList.contains(server.optString(SchedulingConfig.getParamIp())))) {
				allowed.add(server);
			}
		}
		return allowed;
	}

	private int fill(Pair<String, String> ipPortPair, JSONObject server) {
		ipPortPair.first = server.optString(SchedulingConfig.getParamIp());
		ipPortPair.second = server.optString(SchedulingConfig.getParamPort());
		return 0;
	}
}
