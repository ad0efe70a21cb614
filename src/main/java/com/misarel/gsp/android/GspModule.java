package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

/**
 * A module of the platform, started by GspEnvironment.init.
 */
public interface GspModule {
    void init(Context context);

    void setGameUserId(String gameUserId) throws GspException;

    Map moduleInfo() throws GspException;
}
