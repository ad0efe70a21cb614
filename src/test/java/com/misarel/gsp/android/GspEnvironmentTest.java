package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.misarel.android.AppPlatformInfo;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.Config;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.poseidon.MetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.misarel.BubbleTestRunner.class)
public class GspEnvironmentTest {

    @Test
    public void initStartsDcModuleWithShippedUniqueKeyAndReports() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MetaInfo.init(ctx);
        GspDcAgent.setInitFinishFlag(false);
        Config.setUniqueKey(null);
        final List<String> reports = new ArrayList<String>();
        AppPlatformInfo info = AppPlatformInfo.FACEBOOK;
        GspEnvironment.getInstance().init(ctx, info.getAppId(), info.getSecretKey(), info.getServerNode(),
                new CallbackModuleInit() {
                    public void onMoudleComplete(GspEnvironment.GspModuleId m, GspErrorCode c, String msg) {
                        reports.add(m + ":" + c);
                    }

                    public void onAllMoudleComplete(GspErrorCode c, String msg) {
                        reports.add("all:" + c);
                    }
                });

        assertEquals(Arrays.asList("DC:SUCCESS", "all:SUCCESS"), reports);
        assertEquals(GspEnvironment.ServerNode.US, GspEnvironment.getInstance().getServerNode());
        assertTrue(GspDcAgent.isInitFinishFlag());
        JSONObject shipped = new JSONObject(IOUtils.toString(ctx.getAssets().open("gsp_config.json"), "UTF-8"));
        assertEquals(shipped.getJSONObject("dc").getString("unique_key"), Config.getUniqueKey());
    }
}
