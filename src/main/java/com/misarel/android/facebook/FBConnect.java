/*
 * Wraps the Facebook Android SDK session, app-request dialog, feed dialog and feed posting for a
 * cocos2d-x game. Public methods hop onto the UI thread with runOnUiThread to use the SDK. Every
 * callback invocation except the early refusal in publishStory is posted back to the GL thread.
 * One shared SessionStatusCallback reports each session state change to Lua and replays a stored
 * publish once a permission request finishes. PlatformConnection forwards activity results and
 * resume events here, and request IDs from launch links are handed to LaunchRequestHolder for
 * deletion.
 */
package com.misarel.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.misarel.android.IPlatformConnect;
import com.misarel.android.PlatformConnection;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.android.utils.StringUtils;
import com.misarel.poseidon.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FBConnect implements IPlatformConnect {
	public static final String AUTO_CHECK_FB_LOGIN_KEY = "auto_check_fb_login";
	public static final String AUTO_CHECK_FB_LOGIN_VALUE = "true";

	private static final String LOG_TAG = "FBConnect";
	/**
	 * These request codes are given to the SDK login and permission dialogs; onActivityResult
	 * forwards results carrying them to the active session.
	 */
	public static final int REQUEST_CODE_LOGIN = 30001;
	public static final int REQUEST_CODE_ADD_PERMISSIONS = 30002;

	/**
	 * fbPublishStory needs these before posting to the feed; if any is missing, it makes one
	 * publish-permission request.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private final Cocos2dxActivity act;
	private final String appId;

	/**
	 * Path and query of the last handled launch URI, so a resume with the same intent does not
	 * delete the request again.
	 */
	private String linkPath;
	private String linkQuery;

	private LuaSessionStatusCallback luaSessionStatusCallback;
	/**
	 * Saved while publish permission is being requested and replayed by rePublishStory. They are
	 * cleared once the retry posts or gives up, and by login.
	 */
	private InvokeCallback tempPublishStoryCallback;
	private HashMap<String, Object> tempPublishStoryParams;

	/**
	 * True from the moment publish permission is requested until the session reports OPENED or
	 * OPENED_TOKEN_UPDATED; while it is set, further publishes are refused with SEND_IN_PROGRESS.
	 */
	private boolean pendingPublishReauthorization = false;

	/**
	 * MainActivityHolder.ACTIVITY must already be set. initCallback fires on the GL thread only
	 * after session setup has run on the UI thread. statusCallback is already assigned, because
	 * field initializers run before the constructor body.
	 */
	public FBConnect(final String appId, LuaSessionStatusCallback callback, final InitCallback initCallback) {
		PlatformConnection.getInstance().initConnectInstance(this);

		this.appId = appId;
		act = MainActivityHolder.ACTIVITY;
		luaSessionStatusCallback = callback;

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fbInitSession();

				act.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						initCallback.onComplete();
					}
				});
			}

		});
	}

	@Override
	public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
		// Besides our own request codes, forward the Facebook SDK's internal activity request codes
		if (requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_ADD_PERMISSIONS
				|| requestCode == 64206 || requestCode == 129742) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(activity, requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onResume(Context context, String applicationId, Intent intent) {
		try {
			// Failures are logged and swallowed so the link handling below still runs.
			Settings.publishInstallAsync(context, applicationId);
		} catch (Exception e) {
			LogUtils.e("Unable to post to facebook install", e);
		}

		Uri target = intent.getData();
		if (target != null) {
			String path = target.getPath();
			String query = target.getQuery();
			// The same path and query as last time mean this intent was already handled, so it is
			// skipped.
			if (!StringUtils.equals(linkPath, path) || !StringUtils.equals(linkQuery, query)) {
				linkPath = path;
				linkQuery = query;

				// With request_ids "111,222", only "222", the last ID, is deleted;
				// LaunchRequestHolder defers it if a sid or an open session is missing.
				String graphRequestIDsForSendingUser = target.getQueryParameter("request_ids");
				if (graphRequestIDsForSendingUser != null) {
					String[] graphRequestIDsForSendingUsers = graphRequestIDsForSendingUser.split(",");
					String graphRequestIDForSendingUser = graphRequestIDsForSendingUsers[graphRequestIDsForSendingUsers.length
							- 1];
					LaunchRequestHolder.getInstance().deleteRequest(graphRequestIDForSendingUser);
				}
			}
		}
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Does nothing when an active session exists. Otherwise it creates one for the activity, makes
	 * it active, opens it for read when a cached token was loaded, and attaches statusCallback.
	 */
	private void fbInitSession() {
		Session session = Session.getActiveSession();

		if (session == null) {
			if (session == null) {
				session = new Session(act);
			}
			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(act).setCallback(statusCallback).setRequestCode(
						REQUEST_CODE_LOGIN));
			}

			session.addCallback(statusCallback);
		}
	}

	/**
	 * False when there is no active session.
	 */
	public boolean hasPermission(String permission) {
		boolean result = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			List<String> permissions = session.getPermissions();
			result = permissions.contains(permission);
		}
		return result;
	}

	public void login(final InvokeCallback callback) {
		// Clears any pending publish retry so it cannot replay after this login. A session stuck
		// in OPENING is torn down first, so fbInitSession builds a fresh one before login starts.
		pendingPublishReauthorization = false;
		tempPublishStoryParams = null;
		tempPublishStoryCallback = null;

		act.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.getState().equals(SessionState.OPENING)) {
					fbSessionLogout();
				}
				fbInitSession();
				fbSessionLogin();
			}
		});
	}

	/**
	 * Expects an active session, which login guarantees by calling fbInitSession first. A session
	 * that is neither opened nor closed is opened with the login request code. An opened or closed
	 * one goes through Session.openActiveSession with login UI allowed.
	 */
	private void fbSessionLogin() {
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(act).setCallback(statusCallback).setRequestCode(
					REQUEST_CODE_LOGIN));
		} else {
			Session.openActiveSession(act, true, statusCallback);
		}
	}

	/**
	 * Always reports success, with null, on the GL thread once the session is closed.
	 */
	public void logout(final InvokeCallback callback) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				fbSessionLogout();
				act.runOnGLThread(new Runnable() {
					public void run() {
						callback.onSuccess(null);
					}
				});
			}
		});
	}

	/**
	 * statusCallback is detached before closing, so the resulting close is not reported to Lua.
	 * Clearing the active session makes the next fbInitSession create a new session.
	 */
	private void fbSessionLogout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(statusCallback);
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	public void sendRequest(final HashMap<String, Object> args, final InvokeCallback callback) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				fbSendRequest(args, callback);
			}
		});
	}

	/**
	 * Copies title, message and to as strings. frictionless only needs to be present and always
	 * sends "1", and suggestions is dropped when to is given.
	 */
	private void fbSendRequest(final HashMap<String, Object> args, final InvokeCallback callback) {
		Bundle params = new Bundle();

		if (args.containsKey("title")) {
			params.putString("title", String.valueOf(args.get("title")));
		}

		if (args.containsKey("message")) {
			params.putString("message", String.valueOf(args.get("message")));
		}

		if (args.containsKey("to")) {
			params.putString("to", String.valueOf(args.get("to")));
		}

		if (args.containsKey("frictionless")) {
			params.putString("frictionless", "1");
		}

		if (!args.containsKey("to") && args.containsKey("suggestions")) {
			params.putString("suggestions", String.valueOf(args.get("suggestions")));
		}

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(act, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// A user cancel maps to onCancel; any other dialog error maps to
						// NETWORK_ERROR.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onCancel();
									}
								});
							} else {
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onError(FBErrorCode.NETWORK_ERROR, error.getMessage());
									}
								});
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								// Recipients come back as to[0], to[1] and so on, and are joined
								// until the first missing or blank index; to[0]="a" and to[1]="b"
								// give "a,b".
								StringBuilder toIds = new StringBuilder();
								int idIndex = 0;
								while (true) {
									String tempId = values.getString(String.format("to[%s]", idIndex));
									if (tempId == null || tempId.trim().length() == 0) {
										break;
									}

									if (toIds.length() != 0) {
										toIds.append(",");
									}
									toIds.append(tempId);

									idIndex++;
								}
								final String toId = toIds.toString();
								act.runOnGLThread(new Runnable() {
									public void run() {
										HashMap<String, Object> resultMap = new HashMap<String, Object>();
										resultMap.put("request", requestId);
										resultMap.put("to", toId);
										callback.onSuccess(resultMap);
									}
								});
							} else {
								// No request id means the dialog closed without sending, which is
								// reported as a cancel.
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onCancel();
									}
								});
							}
						}
					}
				}).build();

		requestsDialog.show();
	}

	public void publishStory(final HashMap<String, Object> params, final InvokeCallback callback) {
		// This refusal calls the callback directly on the caller's thread while a permission
		// request is in flight.
		if (pendingPublishReauthorization) {
			callback.onError(FBErrorCode.SEND_IN_PROGRESS, "SEND_IN_PROGRESS");
		} else {
			act.runOnUiThread(new Runnable() {
				public void run() {
					fbPublishStory(params, callback);
				}
			});
		}
	}

	/**
	 * Replays the saved publish. The status callback has already cleared the pending flag, so
	 * fbPublishStory gives up with MISSING_PERMISSION if the permission is still missing.
	 */
	private void rePublishStory() {
		act.runOnUiThread(new Runnable() {
			public void run() {
				fbPublishStory(tempPublishStoryParams, tempPublishStoryCallback);
			}
		});
	}

	private void fbPublishStory(final HashMap<String, Object> params, final InvokeCallback callback) {
		// With no active session, nothing is posted and the callback is not called.
		Session session = Session.getActiveSession();

		if (session != null) {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				// A publish that got here while the permission request is in flight is refused.
				// Stored params with no request in flight mean this is the retry after the
				// permission request. If the permission is still missing, the retry gives up
				// instead of asking again.
				if (pendingPublishReauthorization) {
					act.runOnGLThread(new Runnable() {
						public void run() {
							callback.onError(FBErrorCode.SEND_IN_PROGRESS, "SEND_IN_PROGRESS");
						}
					});
				} else if (tempPublishStoryParams != null && tempPublishStoryCallback != null) {
					pendingPublishReauthorization = false;
					tempPublishStoryParams = null;
					tempPublishStoryCallback = null;
					act.runOnGLThread(new Runnable() {
						public void run() {
							callback.onError(FBErrorCode.MISSING_PERMISSION, "");
						}
					});
				} else {
					// Saves the publish for SessionStatusCallback to replay when the session
					// reopens after the permission dialog.
					pendingPublishReauthorization = true;
					tempPublishStoryParams = params;
					tempPublishStoryCallback = callback;
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(act,
							PERMISSIONS).setRequestCode(REQUEST_CODE_ADD_PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
				}
				return;
			}

			// The permission is present, so any saved retry state is dropped before posting.
			pendingPublishReauthorization = false;
			tempPublishStoryParams = null;
			tempPublishStoryCallback = null;

			// Only these five keys are sent. Values pass through String.valueOf, so a null value
			// is sent as "null".
			Bundle postParams = new Bundle();

			if (params.containsKey("name")) {
				postParams.putString("name", String.valueOf(params.get("name")));
			}
			if (params.containsKey("caption")) {
				postParams.putString("caption", String.valueOf(params.get("caption")));
			}
			if (params.containsKey("description")) {
				postParams.putString("description", String.valueOf(params.get("description")));
			}
			if (params.containsKey("link")) {
				postParams.putString("link", String.valueOf(params.get("link")));
			}
			if (params.containsKey("picture")) {
				postParams.putString("picture", String.valueOf(params.get("picture")));
			}

			Request.Callback requestCallback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					// Graph errors pass through with the SDK's own code and message, not an
					// FBErrorCode.
					if (error != null) {
						act.runOnGLThread(new Runnable() {
							public void run() {
								callback.onError(error.getErrorCode(), error.getErrorMessage());
							}
						});
					} else {
						GraphObject graphObject = response.getGraphObject();

						if (graphObject != null) {
							JSONObject graphResponse = graphObject.getInnerJSONObject();
							String postId = null;
							try {
								// A response without "id" throws JSONException and reports
								// JSON_ERROR; any other exception here, such as from a null inner
								// object, reports REQUEST_ERROR.
								postId = graphResponse.getString("id");

								final HashMap<String, Object> resultMap = new HashMap<String, Object>();

								resultMap.put("postId", postId);
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onSuccess(resultMap);
									}
								});
							} catch (JSONException e) {
								Log.i(LOG_TAG, "JSON error " + e.getMessage());
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onError(FBErrorCode.JSON_ERROR, "JSON error " + e.getMessage());
									}
								});
							} catch (Exception ignore) {
								Log.i(LOG_TAG, "missing response data");
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onError(FBErrorCode.REQUEST_ERROR, "missing response data");
									}
								});
							}
						} else {
							Log.i(LOG_TAG, "missing response graph data");
							act.runOnGLThread(new Runnable() {
								public void run() {
									callback.onError(FBErrorCode.REQUEST_ERROR, "missing response graph data");
								}
							});
						}
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, requestCallback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			// RequestAsyncTask is an AsyncTask, so the POST to the user's feed runs off the UI
			// thread.
			task.execute();
		}
	}

	public void publishDialogStory(final HashMap<String, Object> params, final InvokeCallback callback) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				fbPublishDialogStory(params, callback);
			}
		});
	}

	/**
	 * Unlike fbPublishStory, this does not check publish permission, and it also accepts "to".
	 */
	private void fbPublishDialogStory(final HashMap<String, Object> params, final InvokeCallback callback) {
		Bundle postParams = new Bundle();

		if (params.containsKey("name")) {
			postParams.putString("name", String.valueOf(params.get("name")));
		}
		if (params.containsKey("caption")) {
			postParams.putString("caption", String.valueOf(params.get("caption")));
		}
		if (params.containsKey("description")) {
			postParams.putString("description", String.valueOf(params.get("description")));
		}
		if (params.containsKey("link")) {
			postParams.putString("link", String.valueOf(params.get("link")));
		}
		if (params.containsKey("picture")) {
			postParams.putString("picture", String.valueOf(params.get("picture")));
		}
		if (params.containsKey("to")) {
			postParams.putString("to", String.valueOf(params.get("to")));
		}

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(act, Session.getActiveSession(), postParams))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// A missing post_id means the dialog closed without posting and counts as
						// a cancel. Errors other than cancel report REQUEST_ERROR here, not
						// NETWORK_ERROR as in fbSendRequest.
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								act.runOnGLThread(new Runnable() {
									public void run() {
										HashMap<String, Object> resultMap = new HashMap<String, Object>();
										resultMap.put("postId", postId);
										callback.onSuccess(resultMap);
									}
								});
							} else {
								act.runOnGLThread(new Runnable() {
									public void run() {
										callback.onCancel();
									}
								});
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							act.runOnGLThread(new Runnable() {
								public void run() {
									callback.onCancel();
								}
							});
						} else {
							act.runOnGLThread(new Runnable() {
								public void run() {
									callback.onError(FBErrorCode.REQUEST_ERROR, error.getMessage());
								}
							});
						}
					}
				}).build();

		feedDialog.show();
	}

	/**
	 * Runs on each state change of a session it is attached to. It reports the state name to Lua,
	 * plus the access token only for open states; fqlQuery and permissions are always null.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, final SessionState state, Exception exception) {
			final String statusStr = state.toString();
			final String accessToken = state.isOpened() ? session.getAccessToken() : null;

			if (pendingPublishReauthorization
					&& (state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED))) {
				// The flag is cleared before the replay, so fbPublishStory sees stored params with
				// no request in flight.
				pendingPublishReauthorization = false;
				rePublishStory();
			}

			act.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.i(LOG_TAG, statusStr);
					luaSessionStatusCallback.onStatusChange(statusStr, accessToken, null, null);
				}
			});

		}
	}

	/**
	 * A single instance is used for every attach and removal, so fbSessionLogout detaches the same
	 * object that was attached.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * True for an empty subset; ["publish_actions"] checked against ["public_profile"] gives
	 * false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
