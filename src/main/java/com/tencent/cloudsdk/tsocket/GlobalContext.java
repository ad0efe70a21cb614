package com.tencent.cloudsdk.tsocket;

import android.content.Context;

/** The context the cloud SDK works with, given by the app's main activity. */
public class GlobalContext {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
