/*
 * Checks two bridge classes under Robolectric. The device-info bridge is read after the telephony,
 * connectivity and activity-manager shadows, the build model and the default locale are set to
 * known values. The Lua pipe is checked for notifying only the listeners registered under the key
 * that was set.
 */
package com.misarel.android.bridging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.misarel.BubbleTestRunner;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(BubbleTestRunner.class)
public class AndroidDeviceInfoBridgeTest {
    @Test
    public void gettersReportTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        // MetaInfo is initialised with the application before the bridge is built.
        MetaInfo.init(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("th");
        shadowOf(telephony).setNetworkOperatorName("AIS");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2048L << 20 is 2048 MiB, 2147483648 bytes; the long literal matters, since the same
        // shift on an int overflows to a negative value.
        memory.totalMem = 2048L << 20;
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowBuild.setModel("Bubble X1");
        // The default locale is replaced for the assertions and restored in finally, so other
        // tests in the same JVM keep theirs even if an assertion fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("th", "TH"));
        try {
            AndroidDeviceInfoBridge bridge = new AndroidDeviceInfoBridge();
            assertEquals("th", bridge.getLanguage());
            assertEquals("th", bridge.getLocation());
            assertEquals("AIS", bridge.getNetOperatorName());
            // getNetworkInfo gives the active network's type and getNetSubType its subtype, here
            // LTE.
            assertEquals(ConnectivityManager.TYPE_MOBILE, bridge.getNetworkInfo());
            assertEquals(TelephonyManager.NETWORK_TYPE_LTE, bridge.getNetSubType());
            assertEquals(2048L << 20, bridge.getTotalMem());
            assertEquals(512L << 20, bridge.getAvailMem());
            assertEquals("Bubble X1", bridge.getDeviceModel());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void luaPipeTellsOnlyTheListenersOfTheKey() {
        final List<String> updates = new ArrayList<String>();
        AndroidLuaPipe pipe = AndroidLuaPipe.getInstance();
        // Two listeners on the same key, each tagged with its name so the order of notification
        // shows.
        for (final String name : new String[] {"a", "b"}) {
            pipe.addKeyListener(new AndroidLuaPipeListener() {
                public void update(String key, String newValue, boolean rewrite, String version) {
                    updates.add(name + ":" + key + "=" + newValue + "," + rewrite + "," + version);
                }
            }, "pipe_test_sid");
        }
        // A listener on another key, which must not be told.
        pipe.addKeyListener(new AndroidLuaPipeListener() {
            public void update(String key, String newValue, boolean rewrite, String version) {
                updates.add("other:" + key);
            }
        }, "pipe_test_other");

        pipe.setValue("pipe_test_sid", "42", true, "7");
        // A key with no listener must produce no update.
        pipe.setValue("pipe_test_none", "1", false, "1");
        // Both listeners of the key get the value, rewrite flag and version, in the order they
        // were added.
        assertEquals("[a:pipe_test_sid=42,true,7, b:pipe_test_sid=42,true,7]", updates.toString());
    }
}
