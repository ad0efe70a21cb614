/*
 * Stand-in for the Tencent connect SDK's IUiListener: the outcome of a UI call.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
