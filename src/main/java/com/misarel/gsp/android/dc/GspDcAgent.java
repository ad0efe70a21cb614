/*
 * Collects analytics events into a queue and uploads them on a timer. Callers use the static dc
 * helpers, which run init on first use, add device, locale, network and time fields to a parameter
 * map and pass it to send. send turns the map into a JSON string, pushes it on the shared
 * DataQueue and saves a copy of the queue to SharedPreferences. init restores that saved copy into
 * a new queue and starts a Timer that, every 20 seconds while online, hands the queue to a
 * DataSender thread and clears the saved copy. All state is static, and send relies on the queue
 * that init creates.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GspDcAgent implements GspModule {

    public static final String LOG_TAG = GspDcAgent.class.getName();

	private static Logger logger = Logger.getLogger(LOG_TAG);

    /**
     * 上层的context
     */
    private static Context context = null;
    /**
     * sdk是否初始化完毕的标记<br>
     * true：已经初始化过，初始化完毕<br>
     * false：没有初始化过，没有初始化完毕
     */
    private static boolean initFinishFlag = false;

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static GspDcAgent instance = new GspDcAgent();

    private GspDcAgent() {
    }

    public static GspDcAgent getInstance() {
        return instance;
    }

    /**
     * 获取SDK是否已初始化的标记位。
     *
     * @return true：已经初始化过，初始化完毕<br>
     * false：没有初始化过，没有初始化完毕
     */
    public static boolean isInitFinishFlag() {
        return initFinishFlag;
    }

    /**
     * 设置SDK是否已初始化的标记位。
     *
     * @param initFinishFlag true：已经初始化过，初始化完毕<br>
     *                       false：没有初始化过，没有初始化完毕
     */
    public static void setInitFinishFlag(boolean initFinishFlag) {
        GspDcAgent.initFinishFlag = initFinishFlag;
    }


    /**
     * 是否是调试模式
     */
    public static void setDebugMode(boolean debug_mode) {
        // Sets the flag, then passes Config.testUrl through setCustomTestURL so the URL is applied
        // again.
        Config.debug_mode = debug_mode;
        setCustomTestURL(Config.testUrl);
    }

    /**
     * 设置测试URL
     */
    public static void setCustomTestURL(String url) {
        Config.setURL(url);
    }

    protected static final String DATA_ALL_KEY = "data_all_key";
    protected static final String DATA_COUNT = "gsp_data_count";
    /**
     * Created once in init and shared by send and the upload timer.
     */
    protected static DataQueue m_queue;
    protected static String m_store;
    protected static Timer m_timer;

    /**
     * 初始化
     */
    public void init(Context context) {
        // Repeat calls return here, so only the first call's context is stored.
        if (isInitFinishFlag()) {
            Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent already init , exit .>>>>>>>>>>>>>>>");
            return;
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent init() begin >>>>>>>>>>>>>>>");
        }

        GspDcAgent.context = context;

        // Read from the dc config map on the first init and kept in Config.
        Config.setUniqueKey((String) GspConfigManager.getInstance().getDcConfig(context).get("unique_key"));


        Log.d(LOG_TAG, "init-->" + "unique_key:" + Config.getUniqueKey());

        // The timer is created only once, and its existence shows that the queue was already built
        // and restored.
        if (m_timer == null) {
            m_queue = new DataQueue();
            String data_str = getLocalData();
            JSONArray arr = new JSONArray();
            Log.d(LOG_TAG, "init-->" + "str data:" + data_str);
            // The saved value is a JSON array of event strings, pushed back in order. A parse
            // error is logged, and any elements pushed before the error stay in the queue.
            if (data_str != null) {
                try {
                    arr = new JSONArray(data_str);
                    for (int i = 0; i < arr.length(); ++i) {
                        m_queue.push(arr.getString(i));
                    }
                    Log.d(LOG_TAG, "init-->" + "latest data:" + data_str);
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
            m_timer = new Timer();
            // Runs at once and then every 20,000 ms on the Timer's own thread; with no connection
            // a tick does nothing and events stay queued.
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (context != null && NetworkUtils.isConnect(context)) {
                        Log.d(LOG_TAG, "init-->timer executing!");
                        sendToServer();
                    }
                    Log.d(LOG_TAG, "init-->timer executed!");

                }
            }, 0, 20 * 1000);
        }

        if (!isInitFinishFlag()) {
            setInitFinishFlag(true);
        }

        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< GspDcAgent init() end <<<<<<<<<<<<<<<<");
    }

    public void setGameUserId(String gameUserId) throws GspException {
    }

    public Map moduleInfo() throws GspException {
        return null;
    }

    public String toString() {
        return super.toString();
    }

    /**
     * The caller's map is filled in place, so it must be mutable, and any keys it already has with
     * these names are overwritten.
     */
    public static void dc(Context context, String _ac_type, Map<String, String> other_params) {
        if (!isInitFinishFlag()) {
            getInstance().init(context);
        }

        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> dc(" + _ac_type + ") begin >>>>>>>>>>>>>>>");
        String networkType = NetworkUtils.getNetworkType();

        other_params.put("install_key", GspMetaInfo.getInstallKey());
        other_params.put("equipment", GspDcAgent.getEquipment());
        other_params.put("udid", GspMetaInfo.getUdid());
        other_params.put("location", GspMetaInfo.getCountry());
        other_params.put("gameversion", String.valueOf(GspMetaInfo.getApkVersionName(context)));
        other_params.put("clienttype", GspMetaInfo.getDeviceModel());
        other_params.put("clientversion", GspMetaInfo.getOsVersion());
        other_params.put("time", GspMetaInfo.getBeijingTimeStr());
        // Positive offsets get an explicit plus: 8 gives "+8", -5 gives "-5" and 0 gives "0".
        String time_zone_str;
        if (GspMetaInfo.getTimeZone() > 0) {
            time_zone_str = "+" + GspMetaInfo.getTimeZone();
        } else {
            time_zone_str = Integer.toString(GspMetaInfo.getTimeZone());
        }
        other_params.put("time_zone", time_zone_str);
        other_params.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        other_params.put("ip", GspMetaInfo.getIpAddress());
        other_params.put("mac", GspMetaInfo.getMacAddress());
        other_params.put("networktype", networkType);
        other_params.put("_ac_type", _ac_type);

        send(other_params);
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< dc(" + _ac_type + ") end <<<<<<<<<<<<<<<<");
    }

    private static String getEquipment() {
        return GspMetaInfo.isJailbreak() ? "crack" : "nocrack";
    }

    public static void dcUserActivate_11(Context context) {
        logger.d(">>>>>>>>>>>>>>> dcUserActivate_11() begin >>>>>>>>>>>>>>>");
        final Map<String, String> other_params = new HashMap<String, String>();
        other_params.put("category", "first_open");
        dc(context, "11", other_params);
        logger.d("<<<<<<<<<<<<<<<< dcUserActivate_11() end <<<<<<<<<<<<<<<<");
    }

    public static void dcDNU_1(Context context, String reference) {
        logger.d(">>>>>>>>>>>>>>> dcDNU_1() begin >>>>>>>>>>>>>>>");
        Map<String, String> other_params = new HashMap<String, String>();
        other_params.put("reference", reference);
        dc(context, "1", other_params);
        logger.d("<<<<<<<<<<<<<<<< dcDNU_1() end <<<<<<<<<<<<<<<<");
    }

    public static void dcReceiveNotification_88(Context context, String id) {
        Map<String, String> other_params = new HashMap<String, String>();
        other_params.put("category", "noti");
        other_params.put("sub_category", "noti_enter");
        other_params.put("viral_id", id);
        other_params.put("type", "notification");
        dc(context, "88", other_params);
    }

    public static void dcOnclickNotification_89(Context context, String id) {
        Map<String, String> other_params = new HashMap<String, String>();
        other_params.put("category", "noti");
        other_params.put("sub_category", "noti_enter");
        other_params.put("viral_id", id);
        other_params.put("type", "notification");
        dc(context, "89", other_params);
    }

    public static void dcUserOnline_104(final Context context) {
        logger.d(">>>>>>>>>>>>>>> dcUserOnline_104() begin >>>>>>>>>>>>>>>");
        String equipment = GspDcAgent.getEquipment();
        String location = GspMetaInfo.getCountry();
        String version = String.valueOf(GspMetaInfo.getApkVersionCode(context));
        // 5 * 60 * 1000 = 300,000 ms between online events.
        ThreadTask task = new ThreadTask(context, equipment, location, version, 5 * 60 * 1000);
        // The task never finishes, so on API 11 and later it goes to the thread pool; the default
        // executor there runs tasks one at a time, and this loop would hold up every later
        // AsyncTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute();
        }
        logger.d("<<<<<<<<<<<<<<<< dcUserOnline_104() end <<<<<<<<<<<<<<<<");
    }

    /**
     * Sends a "104" event with an empty map that dc fills with the common fields.
     */
    private static void sessionDataCount(Context context, String equipment, String location, String version) {
        Map<String, String> other_params = new HashMap<String, String>();
        dc(context, "104", other_params);
    }

    private static void send(Map<String, String> data) {
        if (data != null) {
            JSONObject obj = new JSONObject();
            for (String key : data.keySet()) {
                try {
                    obj.put(key, data.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, ">>>>>>>>>> 加入到待发送DC队列的数据是：" + obj);
            // The whole in-memory queue is then written to preferences, so queued events survive a
            // restart until the next timer upload clears them.
            m_queue.push(obj.toString());
            setLocalData(m_queue.clone().toString());
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager send context is null");
        }
    }

    protected static void sendToServer() {
        // The DataSender gets the live queue, and the saved copy is cleared right away, before the
        // thread has sent anything.
        Thread t = new Thread(new DataSender(m_queue));
        t.start();
        setLocalData(null);
    }

    protected static void setLocalData(String data) {
        if (context != null) {
            // Uses the preferences file gsp_data_count and the key data_all_key, and commit writes
            // synchronously. putString with null removes the key, so getLocalData then returns
            // null.
            SharedPreferences sp = context.getSharedPreferences(DATA_COUNT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(DATA_ALL_KEY, data);
            editor.commit();
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager setLocalData context is null");
        }
    }

    protected static String getLocalData() {
        String data = null;
        // With no stored context this returns null, and init then starts with an empty queue.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(DATA_COUNT, Context.MODE_PRIVATE);
            data = sp.getString(DATA_ALL_KEY, null);
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager setLocalData context is null");
        }
        return data;
    }

    protected static class ThreadTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String equipment;
        private String location;
        private String version;
        private int time;

        public ThreadTask(Context context, String equipment, String location, String version, int time) {
            this.context = context;
            this.equipment = equipment;
            this.location = location;
            this.version = version;
            this.time = time;
        }

        @Override
        protected Void doInBackground(Void... data) {
            // Loops for the life of the process: it sends one online event, then sleeps for time
            // ms. An interrupt during sleep only ends that wait early.
            while (true) {
                GspDcAgent.sessionDataCount(context, equipment, location, version);
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                }
            }
        }

    }
}
