package com.misarel.android.utils;

import com.misarel.poseidon.MetaInfo;

/**
 * Whether operator billing can go out by SMS now. Reads the device through MetaInfo.
 */
public class DeviceStateChecker {
    private static final DeviceStateChecker instance = new DeviceStateChecker();

    public static DeviceStateChecker getInstance() {
        return instance;
    }

    public boolean isAirPlaneModeOn() {
        return MetaInfo.isAirPlaneModeOn();
    }

    /**
     * True when a SIM is ready and belongs to the given operator.
     */
    public boolean isSimCardAlready(MetaInfo.NetOperatorType operatorType) {
        return MetaInfo.isSimCardAlready() && MetaInfo.getNetOperatorType() == operatorType;
    }
}
