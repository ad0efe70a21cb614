/*
 * Holds one shared environment. Its init stores the credentials and server node, then starts each
 * registered module in turn and reports each module's result and then the combined result to the
 * callback. The getters return whatever the last init stored, and null before any init.
 */
package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the app's platform credentials and server node, and starts the platform's modules.
 */
public class GspEnvironment {

    public enum ServerNode {
        CN, US
    }

    public enum GspModuleId {
        DC
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final GspEnvironment instance = new GspEnvironment();

    private String appId;
    private String secretKey;
    private ServerNode serverNode;

    private GspEnvironment() {
    }

    public static GspEnvironment getInstance() {
        return instance;
    }

    /**
     * Starts each module and tells cb its result, then the result of all: SUCCESS when every
     * module started, else MODULE_INIT_FAILED.
     */
    public void init(Context context, String appId, String secretKey, ServerNode serverNode,
                     CallbackModuleInit cb) throws GspException {
        if (context == null) {
            throw new GspException("init needs a context");
        }
        // These are already set when the modules start, so a module's init can read them through
        // getInstance.
        this.appId = appId;
        this.secretKey = secretKey;
        this.serverNode = serverNode;

        // Insertion order fixes the order in which modules start and are reported; DC is the only
        // module registered.
        Map<GspModuleId, GspModule> modules = new LinkedHashMap<GspModuleId, GspModule>();
        modules.put(GspModuleId.DC, GspDcAgent.getInstance());

        GspErrorCode all = GspErrorCode.SUCCESS;
        for (Map.Entry<GspModuleId, GspModule> m : modules.entrySet()) {
            try {
                m.getValue().init(context);
                cb.onMoudleComplete(m.getKey(), GspErrorCode.SUCCESS, "");
            } catch (RuntimeException e) {
                all = GspErrorCode.MODULE_INIT_FAILED;
                cb.onMoudleComplete(m.getKey(), GspErrorCode.MODULE_INIT_FAILED, e.toString());
            }
        }
        cb.onAllMoudleComplete(all, "");
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public ServerNode getServerNode() {
        return serverNode;
    }
}
