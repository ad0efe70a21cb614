/*
 * Handles the response to an IP-list refresh request for one JSON type and test status. On an HTTP
 * 200 reply whose ret field is 0 and whose version differs from the stored one for that type and
 * status, it checks that the IP lists are not empty. It then tags the JSON with the type and
 * status and overwrites the IP file with the string ipListUtil builds from it. Other replies are
 * dropped, and a failed request is logged and shown as a toast.
 */
package com.Dallavan;

import android.content.Context;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.common.FileService;
import com.Dallavan.common.LOG;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.communication.ScheAPNUtil;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.EvvaNo.ipListUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class refreshIpHandler implements ScheSdkHandler {

    private String TAG = getClass().getName();
    private Context mContext;
    private String jsonType;
    private boolean isTestStatus;

    public refreshIpHandler(Context context, String sJsonType, boolean isTest) {
        mContext = context;
        jsonType = sJsonType;
        isTestStatus = isTest;
    }

    /**
     * 请求成功回调
     */
    public void onSuccess(String rspContent, int statusCode) {
        // Non-200 replies are ignored without a log or toast.
        if (200 == statusCode) {
            try {
                JSONObject aJsonObject = new JSONObject(rspContent);
                int ret = aJsonObject.getInt(SchedulingConfig.getParamRet());

                if (ret != 0) {
                    LOG.e("", "ERR_CODE = " + ret + " ERR_MSG = " + ScheSdkCallException.getErrMessageByErrCode(ret));
                } else {
                    String sVersion = aJsonObject.getString(SchedulingConfig.getParamVersion());
                    String sOldVersion = ipListUtil.getInstance().getVersionByTypeAndStatus(jsonType, isTestStatus);
                    // An unchanged version means nothing is written; a null stored version never
                    // equals the new one, so it triggers a write.
                    if (!sVersion.equals(sOldVersion)) { //版本发生变化
                        if (jsonType.equals(SchedulingConfig.getJsonTypeSort())) { //对ip列表有效性检测
                            JSONObject tempJs = aJsonObject.getJSONObject(SchedulingConfig.getParamIPLists());
                            // For the sorted type, every APN type from 1 to 12, mapped by
                            // NormalapnTypeTojceApnType, must have a non-empty array under its
                            // mapped key. One empty array aborts the whole update, and a missing
                            // key throws and is caught below, which also skips the write.
                            for (int i = 1; i <= 12; i++) {
                                int iApnType = ScheAPNUtil.NormalapnTypeTojceApnType(i);
                                JSONArray jsArr = tempJs.getJSONArray(String.valueOf(iApnType));
                                if (null == jsArr || jsArr.length() == 0) {
                                    Log.e(TAG, "获取的ipList为空，不更新");
                                    return;
                                }
                            }
                        } else if (jsonType.equals(SchedulingConfig.getJsonTypeDisort())) {
                            JSONArray tempJsArr = aJsonObject.getJSONArray(SchedulingConfig.getParamIPLists());
                            if (null == tempJsArr || tempJsArr.length() == 0) {
                                Log.e(TAG, "获取的ipList为空，不更新");
                                return;
                            }
                        }

                        //记录 json 类型和测试状态
                        aJsonObject.put(SchedulingConfig.getParamJsonType(), jsonType);
                        aJsonObject.put(SchedulingConfig.getParamStatus(), isTestStatus);

                        String writeMessage = ipListUtil.getInstance().getOtherIpList(aJsonObject);
                        FileService.writeIpFileData(writeMessage);
                    }

                }
            } catch (Exception e) {
                LOG.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 请求失败回调
     */
    public void onFailure(ScheSdkCallException exp) {
        LOG.e(TAG, "ErrRet = [" + exp.getErrorCode() + "] ErrMsg = [" + exp.getErrorMessage() + "]");
        String msg = " 刷新ip列表失败 " + " 错误码：" + exp.getInternalErrorCode();
        CommonUtil.showWaningToast(mContext, msg);
    }

}
