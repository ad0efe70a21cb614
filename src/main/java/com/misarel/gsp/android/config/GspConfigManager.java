/*
 * Loads the shipped JSON config lazily on the first request and caches it in the shared instance.
 * getDcConfig asks moduleConfig for the dc section, and moduleConfig copies that object's
 * top-level entries into a fresh map.
 */
package com.misarel.gsp.android.config;

import android.content.Context;

import com.misarel.gsp.android.base.log.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads the platform's settings from the config the app ships, the asset gsp_config.json: one
 * JSON object per module, e.g. {"dc": {"unique_key": "..."}}.
 */
public class GspConfigManager {
    public static final String CONFIG_ASSET = "gsp_config.json";

    private static final Logger logger = Logger.getLogger(GspConfigManager.class.getName());
    private static final GspConfigManager instance = new GspConfigManager();

    private JSONObject config;

    private GspConfigManager() {
    }

    public static GspConfigManager getInstance() {
        return instance;
    }

    /**
     * The data collection module's settings; empty when the config has none.
     */
    public Map<String, Object> getDcConfig(Context context) {
        return moduleConfig(context, "dc");
    }

    /**
     * Synchronized so that threads racing on the first call read the asset only once. A failed
     * read caches nothing, so the next call tries again. If the config loads but the module entry
     * is missing or is not an object, the result is an empty map.
     */
    private synchronized Map<String, Object> moduleConfig(Context context, String module) {
        if (config == null) {
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                config = new JSONObject(IOUtils.toString(in, "UTF-8"));
            } catch (Exception e) {
                logger.e("cannot read " + CONFIG_ASSET, e);
                return new HashMap<String, Object>();
            }
        }
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject obj = config.optJSONObject(module);
        if (obj != null) {
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values stay as org.json gives them: nested objects and arrays remain JSONObject
                // or JSONArray rather than maps, and a JSON null arrives as JSONObject.NULL, not
                // null.
                map.put(key, obj.opt(key));
            }
        }
        return map;
    }
}
