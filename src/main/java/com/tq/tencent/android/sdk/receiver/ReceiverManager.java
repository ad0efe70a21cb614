/*
 * Bridges a system broadcast from the game hall to a Handler. registerQQHallResultReceiver
 * registers one receiver on the application context for a fixed action. Each broadcast whose
 * MSG_ID is 2 is then forwarded as a Message with what 2 and the extras Bundle as obj, to the
 * handler set through setResultHandler. That handler must be set before such a broadcast arrives.
 * One shared instance is reached through getInstance.
 */
package com.tq.tencent.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tq.tencent.android.sdk.Tencent;
import com.tq.tencent.android.sdk.common.Logger;

/**************************************************************************
 *
 * ReceiverManager
 * 此类首先注册接收广播，然后把收到的消息通过 Handler 发送出去。
 *
 *****************************************************************************/
public class ReceiverManager {
	
	private GameHallReceiver mResultReceiver = null;
	
	private Handler mResultHandler = null;
	  
	private static ReceiverManager instance;

	/**
	 * Created on the first call and returned on every later one.
	 */
	public static ReceiverManager getInstance() {
		if (instance == null) {
			instance = new ReceiverManager();
		}
		return instance;
	}

	
	public void registerQQHallResultReceiver(){
		try{			
			// The same receiver instance is reused across calls.
			if (mResultReceiver ==null){
				  mResultReceiver = new GameHallReceiver();
			}
			if(Tencent.getContext()==null)
			{
				Logger.error("in ReceiverManager registerResultReceiver() mContext is null !!");			
			}
			else{
				// Registered on the application context, so reception does not depend on any
				// single Activity.
				IntentFilter iFilter=new IntentFilter("com.tencent.qqgame.action.hallreceiver"); 
				
				// 注册广播接收，用于接收游戏大厅返回的结果。			
				Tencent.getContext().getApplicationContext().registerReceiver(mResultReceiver, iFilter);
			}
		}catch (Exception e) {
			Logger.error("on registerResultReceiver excepion happend");			
		}
		return;
	}
	
	
	/**************************************************************************
	 * 
	 * GameHallReceiver :
	 * 实现BroadcastReceiver 类，在接受到广播后做出操作
	 * 
	 *****************************************************************************/
	private class GameHallReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			try {
				int game,msgId;
				Bundle data = intent.getExtras(); 
				// Missing keys read as -1; only MSG_ID 2 is forwarded, matching the case
				// ReceiverGameHallHandler handles.
				msgId =data.getInt("MSG_ID", -1);
				game = data.getInt("GAME_ID", -1);
				Logger.debug("--onReceive-- appId="+game+",msgId="+msgId);
				switch (msgId){		
					case 2:
						mResultHandler.sendMessage(Message.obtain(mResultHandler, msgId, data));
		    			break;
					default:
						break;								
				}
			}catch (Exception e) {
				
				 // Null extras or an unset handler raise exceptions that end here and are only
				 // logged.
				 Logger.error("onGameHallReceiver exception, msg:"+e.getMessage());
				 e.printStackTrace();
			}
		}
	}

		
	/**
	 * Must be called before a result broadcast arrives, because onReceive sends to this handler.
	 */
	public void setResultHandler(Handler resultHandler){
		mResultHandler =resultHandler;
		return;
	}

}
