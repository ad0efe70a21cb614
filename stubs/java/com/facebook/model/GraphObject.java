/*
 * Stand-in for the Facebook SDK's GraphObject (com.facebook.model.GraphObject): a Graph result.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
