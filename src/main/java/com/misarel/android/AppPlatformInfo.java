/*
 * Holds fixed per-platform GSP credentials and the ServerNode paired with each platform: QQ_ZONE
 * uses CN and FACEBOOK uses US.
 */
package com.misarel.android;

import com.misarel.gsp.android.GspEnvironment.ServerNode;

public enum AppPlatformInfo {
	QQ_ZONE("YOUR_QQ_ZONE_GSP_APP_ID", "YOUR_QQ_ZONE_GSP_SECRET_KEY", ServerNode.CN),
	FACEBOOK("YOUR_FACEBOOK_GSP_APP_ID", "YOUR_FACEBOOK_GSP_SECRET_KEY", ServerNode.US);

	/**
	 * Set only by the constructor and read only through the getters below.
	 */
	private String gsp_app_id;
	private String gsp_secret_key;
	private ServerNode serverNode;

	AppPlatformInfo(String id, String secret, ServerNode serverNode) {
		this.gsp_app_id = id;
		this.gsp_secret_key = secret;
		this.serverNode = serverNode;
	}

	public String getAppId() {
		return gsp_app_id;
	}

	public String getSecretKey() {
		return gsp_secret_key;
	}

	public ServerNode getServerNode() {
		return serverNode;
	}

}
