/*
 * Turns a game hall result message into a server login. handleMessage accepts messages with what 2
 * whose Bundle carries a result code, a user id and two byte arrays. Unless the code is a listed
 * error, it stores the user id as the open id, builds the A8 string as the hex of both arrays
 * joined by '#', and calls doGetNewAccessTokenInfo. That method shows a spinner and posts form
 * parameters to the login endpoint; aLoginHandler receives the asynchronous outcome and routes it
 * to loginSuccess or loginFailure. Both close the shared dialog and report to the ScheSdkHandler
 * given at construction: success stores the returned openkey and openid, while failure clears
 * both.
 */
package com.tq.tencent.android.sdk.receiver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.common.ScheMapListParams;
import com.Dallavan.communication.ScheAsyncHttpConnection;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.tq.tencent.android.sdk.Domain;
import com.tq.tencent.android.sdk.OpenApiSdk;
import com.tq.tencent.android.sdk.Tencent;
import com.tq.tencent.android.sdk.common.Logger;
import com.tq.tencent.android.sdk.cp_config.AppInfoConfig;
import com.tq.tencent.sdk.R;

import java.util.HashMap;

public class ReceiverGameHallHandler extends Handler{
    /**
     * Static, so one dialog is shared by all instances; it is built on the first login with an
     * Activity context and set back to null once dismissed.
     */
    private static ProgressDialog mProgressDialog;
    
    /**
     * Receives the final onSuccess or onFailure; when null, hall results and login outcomes are
     * only logged.
     */
    private ScheSdkHandler ForWardSdkHandler = null;
    
    public ReceiverGameHallHandler(ScheSdkHandler h){
        ForWardSdkHandler = h;
    }
    
    
    /**
     * Only what 2 is handled here; every other message goes to Handler's default handling.
     */
    public void handleMessage(Message msg)
    {
        int result = msg.what;
        Logger.debug("on ReceiverGameHallHandler, msg.what:"+result);
        switch (result)
        {    
            case 2: 
                 Bundle data = (Bundle) msg.obj;                
                 // A missing RESULT_ID defaults to -1, which handleError lists as an unknown
                 // error, so such a message stops here after a toast.
                 int iResultID = data.getInt("RESULT_ID", -1);       
                 // Codes absent from handleError's table, such as 0, fall through and start the
                 // login.
                 if(handleError(iResultID)){
                     Logger.error("ReceiverHandler iReslutID indicate some erro happened..");
                     return ;
                 }        
                     Tencent.getInstance().setOpenId(data.getString("STARTGAME_USERID"));
                     // The "1" argument and the two bundle keys are passed as they are; the stored
                     // string is then read back for the login call.
                     OpenApiSdk.getInstance().setA8Info("1", CommonUtil.bytes2HexString(data.getByteArray("HALL_MSF_D3A_ST")) + 
                            "#" + CommonUtil.bytes2HexString(data.getByteArray("HALL_encryptA8AuthData")));
                     if(ForWardSdkHandler != null){
                         doGetNewAccessTokenInfo(ForWardSdkHandler, OpenApiSdk.getInstance().getA8Info(),Tencent.getInstance().getOpenId());         
                     }else{
                         Logger.error("on ReceiverGameHallHandler.handleMessage erro!! msg: 传入的转发handler为空，请检查....");
                     }

                 break;           
            default:
                 super.handleMessage(msg);
                 break;
        }
       
    }
    
    /**
     * 用a8票据向服务器登录，获取openid和openkey，结果交给aLoginHandler处理
     * @param h
     * @param a8Info
     * @param uin  ，同openid
     */   
    @SuppressWarnings("deprecation")
	public void doGetNewAccessTokenInfo(ScheSdkHandler h, final String a8Info , 
            final String uin )
    {		    	    
        // A null handler is a caller error and throws, while empty inputs only log and return, so
        // no success or failure reaches anyone.
        if(h == null){
            throw new ScheSdkCallException(
                    -1, -9000, ScheSdkCallException.ERR_MSG_PARAMATER);
        }
        if(TextUtils.isEmpty(a8Info) || TextUtils.isEmpty(uin)){         
            Logger.error("on doGetNewAccessTokenInfo error, [a8Info,uin] at least is empty !!");
            return;
        }
        
        HashMap<String,String> mapParams = new HashMap<String,String>();
        mapParams.put("appid",            AppInfoConfig.getAppId());
        // The literal values for lt, tt and platformid are sent as given.
        mapParams.put("lt",         "4");  
        mapParams.put("a8info",            a8Info); 
        // The openid sent is read from the singleton, not from uin; uin is only checked for being
        // non-empty.
        mapParams.put("openid",            Tencent.getInstance().getOpenId());
        mapParams.put("tt",                 "0");
        mapParams.put("platformid",         "1003");     
        mapParams.put("chid",     Tencent.getInstance().getCommonChId());
        mapParams.put("gt",         AppInfoConfig.getLONG_CONNECT_TYPE() + "");
        
        try {        
            // The dialog is built only for an Activity context; otherwise mProgressDialog stays
            // null, isShowing throws, and the catch shows a toast instead.
            if(Tencent.getContext() instanceof Activity && mProgressDialog == null){
                mProgressDialog = new ProgressDialog(Tencent.getContext());        
                mProgressDialog.setMessage(Tencent.getContext().getString(R.string.sdk_logining));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }    
            if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }                  
        } catch (Exception e) {
            CommonUtil.showWaningToast(Tencent.getContext(), Tencent.getContext().getString(R.string.sdk_logining));
        }
        // The post is asynchronous; aLoginHandler was bound at construction to the Looper of the
        // thread that created this handler, so results arrive there.
        ScheAsyncHttpConnection connection = new ScheAsyncHttpConnection(aLoginHandler); 
        connection.post(Domain.getQQHallApiEndpoint() + OpenApiSdk.URL_LOGIN, 
                CommonUtil.generateQueryString(mapParams));
         
       
        
    }    
    
    
    /**
     * Handles the three outcome codes from the connection and ignores any other what value.
     */
    Handler aLoginHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
        	switch(message.what){
        		case ScheAsyncHttpConnection.DID_ERROR:
	        	{
	            
	                loginFailure(new ScheSdkCallException(-1, -1, "请求异常"));
	                break;
                           
        		}
        		case ScheAsyncHttpConnection.DID_SUCCEED:
            	{  	 
                	try{
                    	// obj is a String array of the status as text and then the body; success
                    	// needs a status equal to GET_SUCCEED_STATUS or POST_SUCCEED_STATUS and a
                    	// non-empty body, and a one-element array throws on ret[1] and is reported
                    	// as a generic failure.
                    	String[] ret = (String[])message.obj;
                    	if(ret.length > 0){
                    		Integer httpCode = Integer.valueOf(ret[0]);
                            if((httpCode == ScheAsyncHttpConnection.GET_SUCCEED_STATUS || 
                            		httpCode == ScheAsyncHttpConnection.POST_SUCCEED_STATUS ) &&
                                (!TextUtils.isEmpty(ret[1])) ){	                            	
                            	//登录成功！
                            	loginSuccess(ret[1], httpCode);	                            	
                            }else{	                       	
                            	// Non-success status codes or an empty body are turned into an
                            	// exception by parseErrRsp.
                            	loginFailure(CommonUtil.parseErrRsp(httpCode, ret[1]));
                            }                    		
                    	}                    	               	
                	}catch(Exception ex){
                        loginFailure(new ScheSdkCallException(-1, -1, "请求异常"));   
                	}           	
                    break;
            	}  
        		
                case ScheAsyncHttpConnection.DID_OAUTH_ERROR:
                {  
                	try{               
                		String[] oauthErroRet = (String[])message.obj;
                		// An empty array gets a generic error carrying OAUTH_ERROR_STATUS; with at
                		// least two elements the body is parsed into the error.
                		if(oauthErroRet.length > 0){
                			Integer httpErroCode = Integer.valueOf(oauthErroRet[0]);                    		
                            if(oauthErroRet != null && oauthErroRet.length >= 2){
                            	loginFailure(CommonUtil.parseErrRsp(httpErroCode, oauthErroRet[1]));
                            }                    			
                		}else{
                            loginFailure(new ScheSdkCallException(ScheAsyncHttpConnection.OAUTH_ERROR_STATUS, -1, "请求异常"));   
                		}
                        
                        
                    }catch(Exception ex){
                        ex.printStackTrace();
                        loginFailure(new ScheSdkCallException(ScheAsyncHttpConnection.OAUTH_ERROR_STATUS, -1, "请求异常"));                                 
                    }
                    break;
                }
                default:
                    break;
            }            
        }
    };
    
    /*
     * 登录成功时候，统一处理返回结果，
     * @param rspCont,返回的结果
     * @param status , http 状态码
     */
    private void loginSuccess(String rspCont, int status){    
        // Errors while closing the dialog are swallowed so the result still reaches the forwarding
        // handler.
        try {
            dismissLoadingDialog();
        } catch (Exception e1) {
        }
		if(ForWardSdkHandler != null){
        	// The body is parsed as key-value parameters, and both values are stored before
        	// onSuccess so the callback can read them.
        	ScheMapListParams oParameters=CommonUtil.getParameters(rspCont);
        	String openId = oParameters.getValue("openid");
        	String openKey = oParameters.getValue("openkey");	        	
        	Tencent.getInstance().setOpenKeyAndOpenId(openKey,openId);				        	
        	// "login_succ" and 12 are passed to the handler as they are.
        	ForWardSdkHandler.onSuccess("login_succ", 12);
		}else{
        	Logger.error("on ReceiverGameHallHandler.handleMessage.login succ..");
		}    	   	
    }	
    
    /*
     * 登录失败时候的统一处理函数， 置空openkey，openid
     * @param exp 失败异常对象
     * 
     */
    private void loginFailure(ScheSdkCallException exp)
    {
        try {
            dismissLoadingDialog();
        } catch (Exception e1) {
        }    	
    	if (ForWardSdkHandler != null){
    		// Clears both stored credentials so a failed login leaves no earlier key behind.
    		Tencent.getInstance().setOpenKeyAndOpenId("", "");
    		ForWardSdkHandler.onFailure(exp);
    	}else{
    		Logger.error("on ReceiverGameHallHandler.handleMessage.login fail..");
    	}
    }  
    


    /**
     * 结果码和错误码映射表
     */
    private boolean handleError(int reslutID)
    { 
        // Maps listed result ids to toast text, appends the id and returns true; for example, 404
        // shows the no-data message followed by "(404)". Any unlisted id returns false with no
        // toast.
        String msg = "";
        switch (reslutID){
            case 401:
                msg = "签名验证错误，请重试";
                break;
            case 404:
                msg = "没有数据，请重试";
                break;
            case 500:
                msg = "内部错误，请重试";
                break;
            case 1000:
                msg = "请求超时，请重试";                
                break;
            case 1001:
                msg = "网络异常，请稍后再试";
                break;
            case 1002:
                msg = "请求参数不合法，请重试";
                break;
            case 2:
                msg = "游戏ID错误";
                break;
            case 3:
                msg = "COMSUMERKEY异常，请检查";
                break;
            case 4:
                msg = "COMSUMERSECRET异常，请检查";
                break;
            case -1:
                msg = "未知错误，请重试";
                break;
            default:
                return false;                
        }    
        msg = msg + "(" + reslutID + ")";
        CommonUtil.showWaningToast(Tencent.getContext(), msg);
        return true;
    }
    
    /**
     * 关闭登录过程中的进度条
     */
    private void dismissLoadingDialog(){   	
        // Resetting to null lets the next login build a fresh dialog with the current context.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
