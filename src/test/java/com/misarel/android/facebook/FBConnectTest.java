/*
 * Drives FBConnect through login, session reload, logout, request and feed dialogs, story posting
 * with a permission request, and deep-link request deletion. Each step is checked through the
 * lines a CallLog records. Login and permission screens are answered by passing activity results
 * to PlatformConnection, and dialogs are cancelled through ShadowDialog.
 */
package com.misarel.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.misarel.BubbleTestRunner;
import com.misarel.android.PlatformConnection;
import com.misarel.android.bridging.AndroidLuaPipe;
import com.misarel.android.utils.MainActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(BubbleTestRunner.class)
public class FBConnectTest {
	/**
	 * Access tokens returned after login are matched against this pattern rather than a fixed
	 * value.
	 */
	private static final String TOKEN = "com\\.misarel\\.androidbubble\\.[0-9a-f]+";
	private final CallLog log = new CallLog();
	private final HashMap<String, Object> args = new HashMap<String, Object>();
	private Cocos2dxActivity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		MainActivityHolder.setActivity(act);
		// No session is active at the start of each test, so one test's login cannot leak into
		// another.
		Session.setActiveSession(null);
		args.put("to", "5,7");
		args.put("name", "story");
	}

	/**
	 * Delivers a result for a login or permission screen through PlatformConnection, with no data
	 * intent.
	 */
	private void answer(int requestCode, int resultCode) {
		PlatformConnection.getInstance().onActivityResult(act, requestCode, resultCode, null);
	}

	private void expectMatch(String regex) throws InterruptedException {
		String line = log.next();
		assertTrue(line, line.matches(regex));
	}

	/**
	 * Login reports OPENING first and OPENED with a token only after the login result is answered
	 * OK.
	 */
	private FBConnect loggedIn() throws Exception {
		FBConnect fb = new FBConnect("123", log, log);
		log.expect("init");
		fb.login(log);
		log.expect("OPENING null null null");
		answer(FBConnect.REQUEST_CODE_LOGIN, Activity.RESULT_OK);
		expectMatch("OPENED " + TOKEN + " null null");
		return fb;
	}

	@Test
	public void loginOpensSessionThatNextStartLoadsAndLogoutEnds() throws Exception {
		FBConnect fb = loggedIn();
		String token = Session.getActiveSession().getAccessToken();
		Session.setActiveSession(null);
		// With the active session cleared, a new FBConnect reopens on its own with the same token,
		// without any result being answered.
		fb = new FBConnect("123", log, log);
		log.expect("init");
		log.expect("OPENING null null null");
		log.expect("OPENED " + token + " null null");
		fb.logout(log);
		log.expect("success null");
		log.expectNone();
		// After logout a new FBConnect reports init and no session change.
		new FBConnect("123", log, log);
		log.expect("init");
		log.expectNone();
	}

	@Test
	public void requestAndFeedDialogsAnswerOrCancel() throws Exception {
		FBConnect fb = new FBConnect("123", log, log);
		log.expect("init");
		fb.sendRequest(args, log);
		// Without a cancel, the request dialog answers with a request id and the recipients from
		// args.
		expectMatch("success \\{request=\\d+, to=5,7\\}");
		fb.sendRequest(args, log);
		ShadowDialog.getLatestDialog().cancel();
		log.expect("cancel");
		fb.publishDialogStory(args, log);
		expectMatch("success \\{postId=feed_\\d+\\}");
		fb.publishDialogStory(args, log);
		ShadowDialog.getLatestDialog().cancel();
		log.expect("cancel");
		log.expectNone();
	}

	@Test
	public void publishStoryAsksForPermissionOnceAndPostsWithIt() throws Exception {
		FBConnect fb = loggedIn();
		fb.publishStory(args, log);
		// Refusing the permission fails with MISSING_PERMISSION and an empty message, and the
		// session is reported OPENED again.
		answer(FBConnect.REQUEST_CODE_ADD_PERMISSIONS, Activity.RESULT_CANCELED);
		log.expect("error " + FBErrorCode.MISSING_PERMISSION + " ");
		expectMatch("OPENED " + TOKEN + " null null");

		fb.publishStory(args, log);
		// A second call while the first awaits permission fails at once with SEND_IN_PROGRESS, and
		// not on the GL thread, hence "~".
		fb.publishStory(args, log);
		log.expect("~error " + FBErrorCode.SEND_IN_PROGRESS + " SEND_IN_PROGRESS");
		answer(FBConnect.REQUEST_CODE_ADD_PERMISSIONS, Activity.RESULT_OK);
		expectMatch("OPENED_TOKEN_UPDATED " + TOKEN + " null null");
		expectMatch("success \\{postId=me_feed_\\d+\\}");
		log.expectNone();

		// With the permission granted, a further story posts without asking again.
		fb.publishStory(args, log);
		expectMatch("success \\{postId=me_feed_\\d+\\}");
	}

	@Test
	public void resumeLinkDeletesLastRequestOnceSidIsSet() throws Exception {
		loggedIn();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/app?request_ids=111,222"));
		// Before got_sid is set through the Lua pipe, the link deletes nothing.
		PlatformConnection.getInstance().onResume(act, "123", link);
		log.expectNone();
		assertEquals(0, ShadowLog.getLogsForTag("Request").size());
		AndroidLuaPipe.getInstance().setValue("got_sid", "456", false, "1");
		PlatformConnection.getInstance().onResume(act, "123", link);
		log.expectNone();
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Request"))
			sent.add(item.msg);
		// Only the last id in request_ids, 222, is deleted, joined with the sid 456.
		assertEquals("[DELETE 222_456]", sent.toString());
		assertEquals("Consumed Request deleted", ShadowLog.getLogsForTag("LaunchRequestHolder").get(0).msg);
	}
}
