package com.tencent.sdk.snsjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.misarel.BubbleTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(BubbleTestRunner.class)
public class Sdk2OpenSnsTest {
    private final List<Integer> results = new ArrayList<>();
    private final OauthKey oauth = new OauthKey("123", "1003");
    private Application app;
    private Sdk2OpenSns sns;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sns = Sdk2OpenSns.getInstance();
        sns.init(app, app.getPackageName(), "9", 0, oauth, true);
        sns.setResultHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        });
        sns.registerLoginResultReceiver();
    }

    @Test
    public void loginRequestStartsTheCoreAppAndItsResultsReachTheHandler() {
        sns.requestLogin();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionResString.getInstance().getOpenSnsCoreIntentFilterName(), login.getAction());
        Bundle extras = login.getExtras();
        assertEquals("login", extras.getString(Sdk2OpenSns.REQUEST_TYPE_ID));
        assertEquals("123", extras.getString(Sdk2OpenSns.APP_ID));
        assertEquals("1003", extras.getString(Sdk2OpenSns.LOGIN_PLATFORM_ID));
        assertEquals(app.getPackageName(), extras.getString(Sdk2OpenSns.APP_PACKAGE_NAME));
        assertTrue(extras.getBoolean(Sdk2OpenSns.INTENT_LOGGER_IS_TESTVERSION));
        String callback = extras.getString(Sdk2OpenSns.CALL_BACK_ACTION);
        assertTrue(callback.contains(app.getPackageName()));

        app.sendBroadcast(new Intent(callback).putExtra(Sdk2OpenSns.RESULT, Sdk2OpenSns.SUCC_GET_BASE_LOGINSTR_SUCCEED)
                .putExtra(Sdk2OpenSns.BASE_LOGINSTR, "base-login"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Sdk2OpenSns.SUCC_GET_BASE_LOGINSTR_SUCCEED), results);
        assertEquals("base-login", oauth.getBaseLoginString());
    }

    @Test
    public void eachKnownResultBecomesItsMessageAndOthersAreDropped() {
        int[] sent = {Sdk2OpenSns.SUCC_GET_OPENSDK_CORE_ENVIRONMENT, Sdk2OpenSns.ERRO_GET_TOKEN_SECRET_FAIL,
                Sdk2OpenSns.ERRO_REQUESTID_CANNOT_RECOGNITION, Sdk2OpenSns.SUCC_GET_OPENKEY_SUCCEED};
        for (int result : sent) {
            app.sendBroadcast(new Intent(sns.getLoginResultAction()).putExtra(Sdk2OpenSns.RESULT, result));
        }
        app.sendBroadcast(new Intent(sns.getLoginResultAction()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Sdk2OpenSns.SUCC_GET_OPENSDK_CORE_ENVIRONMENT, Sdk2OpenSns.ERRO_GET_TOKEN_SECRET_FAIL,
                Sdk2OpenSns.ERRO_REQUESTID_CANNOT_RECOGNITION, Sdk2OpenSns.ERRO_LOGIN_EXCEPTION), results);
    }

    @Test
    public void loginWithoutAppIdReportsIncompleteInfo() {
        sns.setOauthKey(new OauthKey("", "1003"));
        sns.requestLogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(Sdk2OpenSns.ERRO_CONSUMERINFO_TOKEN_INFO_INCOMPLETE), results);
    }

    @Test
    public void coreAppIsLookedUpInThePackageManager() {
        assertFalse(Sdk2OpenSns.checkOpenSnsAppExist(app));
        assertEquals(0, Sdk2OpenSns.getOpenSnsAppVersion(app));
        PackageInfo core = new PackageInfo();
        core.packageName = Sdk2OpenSns.getOpenSnsCorePackageName();
        core.versionCode = 7;
        shadowOf(app.getPackageManager()).installPackage(core);
        assertTrue(Sdk2OpenSns.checkOpenSnsAppExist(app));
        assertEquals(7, Sdk2OpenSns.getOpenSnsAppVersion(app));
    }
}
