/*
 * Exposes device, network and memory details as plain getters. The language comes from the
 * AndroidSystemProxy singleton captured at construction, the time zone is a constant, and every
 * other value comes from a static MetaInfo call.
 */
package com.misarel.android.bridging;

import com.misarel.poseidon.MetaInfo;

public class AndroidDeviceInfoBridge {
	private AndroidSystemProxy proxy;

	public AndroidDeviceInfoBridge() {
		proxy = AndroidSystemProxy.getInstance();
	}

	public String getLanguage() {
		return proxy.getLanguage();
	}

	public String getInstallKey() {
		return MetaInfo.getInstallKey();
	}

	/**
	 * Location here is the SIM country reported by MetaInfo, not a position fix.
	 */
	public String getLocation() {
		return MetaInfo.getSimCountry();
	}

	public String getIpAddress() {
		return MetaInfo.getIpAddress();
	}

	public String getMacAddress() {
		return MetaInfo.getMacAddress();
	}

	public boolean isJailbreak() {
		return MetaInfo.isJailbreak();
	}

	/**
	 * Always returns 8; no clock or locale setting is read.
	 */
	public int getTimeZone() {
		return 8;
	}

	public String getOsVersion() {
		return MetaInfo.getOsVersion();
	}

	public boolean isNewInstalled() {
		return MetaInfo.isNewInstalled();
	}

	public String getDeviceModel() {
		return MetaInfo.getDeviceModel();
	}

	public String getDeviceName() {
		return MetaInfo.getDeviceName();
	}

	public String getMachineType() {
		return MetaInfo.getMachineType();
	}

	public int getNetworkInfo() {
		return MetaInfo.getNetworkInfo();
	}

	public int getWifiState() {
		return MetaInfo.getWifiState();
	}

	public int getNetSubType() {
		return MetaInfo.getNetworkSubType();
	}

	public String getNetOperatorName() {
		return MetaInfo.getNetOperatorName();
	}

	public long getTotalMem() {
		return MetaInfo.getTotalMem();
	}

	public long getAvailMem() {
		return MetaInfo.getAvailMem();
	}

	public long getMyMem() {
		return MetaInfo.getMyMem();
	}
}
