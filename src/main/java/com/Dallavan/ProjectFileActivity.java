/*
 * Initialises the EvvaNo SDK when the activity is created, using fixed app type, id and key
 * strings, then asks it for a best IP pair and logs both halves.
 */
package com.Dallavan;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.Dallavan.Utils.Pair;
import com.EvvaNo.EvvaNo;

public class ProjectFileActivity extends Activity {
	private static final String TAG = "ProjectFileActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String sAppType = "opensns";
		String sAppId = "YOUR_APP_ID";
		String sAppKey = "YOUR_APP_KEY";
		EvvaNo.init(this, false, sAppType, sAppId, sAppKey);

		Pair<String, String> tempPair = new Pair<String, String>();
		// This runs only after init above, and the result is read back through tempPair's fields
		// once the call returns.
		EvvaNo.getInstance().getBestIp(tempPair, null, null);
		Log.i(TAG, "first11 = " + tempPair.first + " second22 = " + tempPair.second);
	}

}
