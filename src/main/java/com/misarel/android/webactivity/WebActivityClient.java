/*
 * Keeps one WebviewDialog, created and shown on the UI thread through the activity in
 * MainActivityHolder. The dialog is static, so each new client replaces the dialog that every
 * instance uses, and show must run only after the queued creation.
 */
package com.misarel.android.webactivity;

import com.misarel.android.utils.InvokeCommand;
import com.misarel.android.utils.MainActivityHolder;

import java.util.Map;

public class WebActivityClient {
    private static WebviewDialog mDialog = null;

    public WebActivityClient(final String baseUrl, final Map<String, InvokeCommand> commandMap) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = new WebviewDialog(MainActivityHolder.ACTIVITY, baseUrl, commandMap);
            }
        });
    }

    public void show(final Map<String, String> args) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.showWithParams(args);
            }
        });
    }

    /**
     * Unlike show, this calls the dialog directly on the caller's thread.
     */
    public void dismiss() {
        mDialog.dismiss();
    }
}
