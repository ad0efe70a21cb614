/*
 * Checks that PlatformConnection passes activity results and resumes to the connect object
 * currently registered, and that it tolerates having none.
 */
package com.misarel.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.misarel.BubbleTestRunner;
import com.misarel.android.utils.MainActivityHolder;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(BubbleTestRunner.class)
public class PlatformConnectionTest {
    @Test
    public void handsResultsAndResumesToTheRegisteredConnect() {
        // MainActivityHolder is set to a set-up Cocos2dxActivity, which is then the activity
        // passed to every forwarded call.
        MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        Activity activity = MainActivityHolder.ACTIVITY;
        Intent intent = new Intent("bubble.test");
        PlatformConnection connection = PlatformConnection.getInstance();
        // With a null connect both calls must return without throwing; nothing else is checked for
        // them.
        connection.initConnectInstance(null);
        connection.onActivityResult(activity, 1, Activity.RESULT_OK, intent);
        connection.onResume(activity, "app0", intent);

        final List<String> calls = new ArrayList<String>();
        // The registered connect records each forwarded call with its arguments.
        connection.initConnectInstance(new IPlatformConnect() {
            public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                calls.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }

            public void onResume(Context c, String appId, Intent i) {
                calls.add("resume " + appId + " " + i.getAction());
            }
        });
        connection.onActivityResult(activity, 2, Activity.RESULT_CANCELED, intent);
        connection.onResume(activity, "app1", intent);
        // RESULT_CANCELED is 0, hence "result 2 0", and the calls arrive in the order they were
        // made.
        assertEquals("[result 2 0 bubble.test, resume app1 bubble.test]", calls.toString());
    }
}
