package com.misarel.poseidon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.misarel.BubbleTestRunner;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.poseidon.MetaInfo.NetOperatorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(BubbleTestRunner.class)
public class MetaInfoTest {
    @Test
    public void operatorComesFromTheSimsMccMnc() {
        Application app = RuntimeEnvironment.getApplication();
        MetaInfo.init(app);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        String[] operators = {"46000", "46001", "46003", "310260", ""};
        NetOperatorType[] types = {NetOperatorType.CHINA_MOBILE, NetOperatorType.CHINA_UNICOM,
                NetOperatorType.CHINA_TELCOM, NetOperatorType.OTHER, NetOperatorType.NO_SIM};
        for (int i = 0; i < operators.length; i++) {
            telephony.setSimOperator(operators[i]);
            assertEquals(operators[i], types[i], MetaInfo.getNetOperatorType());
        }

        DeviceStateChecker checker = DeviceStateChecker.getInstance();
        telephony.setSimOperator("46001");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(checker.isSimCardAlready(NetOperatorType.CHINA_UNICOM));
        assertFalse(checker.isSimCardAlready(NetOperatorType.CHINA_MOBILE));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(checker.isSimCardAlready(NetOperatorType.CHINA_UNICOM));

        assertFalse(checker.isAirPlaneModeOn());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(checker.isAirPlaneModeOn());
    }

    @Test
    public void onlyTheFirstRunIsNewAndTheInstallKeyIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        MetaInfo.init(app);
        assertTrue(MetaInfo.isNewInstalled());
        String key = MetaInfo.getInstallKey();
        assertNotNull(key);

        MetaInfo.init(app);
        assertFalse(MetaInfo.isNewInstalled());
        assertEquals(key, MetaInfo.getInstallKey());
    }
}
