package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told the result of each module that GspEnvironment.init starts, then the result of all.
 */
public interface CallbackModuleInit {
    void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode code, String messsage);

    void onAllMoudleComplete(GspErrorCode code, String messsage);
}
