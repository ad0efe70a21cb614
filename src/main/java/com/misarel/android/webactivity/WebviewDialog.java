/*
 * Shows a web page in a centered dialog capped at a 720:1280 portrait shape, and turns page loads
 * into native commands. showWithParams loads the base URL with the dialog size and caller
 * parameters, and the dialog stays hidden until a page finishes. A finished page whose last path
 * segment names a command closes the dialog and queues that command to the GL thread. Load errors
 * close it, and Back closes it and runs the close command.
 */
package com.misarel.android.webactivity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misarel.android.R;
import com.misarel.android.utils.InvokeCommand;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.android.utils.URLBuilder;

import java.util.HashMap;
import java.util.Map;

public class WebviewDialog extends Dialog {

    private static final String TAG = "WebviewDialog";
    private final static String CLOSE_COMMAND = "on_close_webactivity";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, and
     * showWithParams posts its load through it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    public static class MyWebView extends WebView {

        public MyWebView(Context c) {
            super(c);
        }

        @Override
        public boolean canZoomIn() {
            return false;
        }

        @Override
        public boolean canZoomOut() {
            return false;
        }
    }

    static class WebViewSize{
        private int width;
        private int height;
        private final static int LEFT_PADDING = 0;
        private final static int RIGHT_PADDING = 0;
        private final static int TOP_PADDING = 0;
        private final static int BOTTOM_PADDING = 0;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        private final static int MAX_HEIGHT = 1280;
        private final static int MAX_WIDTH = 720;
        private final static double WIDTH_HEIGHT_RATIO = 720/1280f;
        /**
         * Both sides over the caps gives exactly 720x1280; otherwise the side that limits the
         * ratio is kept and the other is derived, truncated. 1080x1920 gives 720x1280. For
         * 1920x1080, sWidth is 1080*0.5625=607, giving 607x1080. For 480x1000, sWidth is 562, so
         * the width is kept and the height becomes 480/0.5625=853.
         */
        public static WebViewSize valueOf(int width, int height){
            // All four paddings are zero, so these two lines leave the size as given.
            width += LEFT_PADDING+RIGHT_PADDING;
            height += TOP_PADDING+BOTTOM_PADDING;
            Log.d(TAG, "before:size="+width+","+height);

            if(width > MAX_WIDTH  && height > MAX_HEIGHT){
                width = MAX_WIDTH;
                height = MAX_HEIGHT;
            }else{
                int sWidth = (int)(height * WIDTH_HEIGHT_RATIO);
                if(width > sWidth){
                    width = sWidth;
                }else{
                    height = (int)(width / WIDTH_HEIGHT_RATIO);
                }
            }
            Log.d(TAG, "after:size="+width+","+height);

            WebViewSize appWebViewSize = new WebViewSize();
            appWebViewSize.setWidth(width);
            appWebViewSize.setHeight(height);
            return  appWebViewSize;
        }
    }

    private Context mContext;
    private WebView mWebView;
    private Map<String, InvokeCommand> commandMap;
    private WebViewSize webViewSize;
    private String mRequestUrl;
    /**
     * Set by onReceivedError and cleared just before each load; while set, a finished non-command
     * page does not show the dialog.
     */
    private boolean mLoadFailed;

    /**
     * The commands are copied into a new HashMap, so later changes to the caller's map have no
     * effect, and a null map leaves it empty.
     */
    public WebviewDialog(Context context, String url, Map<String, InvokeCommand> commands) {
        super(context, R.style.FullScreen_Dialog);
        mContext = context;
        mRequestUrl = url;

        mWebView = new MyWebView(mContext);
        setWebViewAttributes();

        setContentView(mWebView);
        setCanceledOnTouchOutside(false);

        WindowManager winMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();

        webViewSize = WebViewSize.valueOf(display.getWidth(), display.getHeight());

        Window window = this.getWindow();
        WindowManager.LayoutParams lp;
        window.setLayout(webViewSize.getWidth(), webViewSize.getHeight());
        window.setGravity(Gravity.CENTER);
        lp=window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.gravity= Gravity.CENTER;

        commandMap = new HashMap<>();
        if(commands != null) {
            commandMap.putAll(commands);
        }
    }

    @SuppressWarnings("deprecation")
    private void setWebViewAttributes(){
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        mWebView.setInitialScale(1);
        //禁止出现滚动条
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "load \""+failingUrl+"\" failed."+"errorCode="+errorCode+",description="+description);
                // Any load error closes the dialog without running a command, and the error page
                // that finishes next does not show it again.
                mLoadFailed = true;
                dismiss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished:" + url);
                // The command name is the text after the last slash, query included. For
                // .../on_close_webactivity it is on_close_webactivity, and .../cmd?x=1 gives
                // cmd?x=1, which matches no plain key. A trailing slash yields the segment before
                // it, because split drops trailing empty strings.
                String[] strs = url.split("/");
                String cmdStr = strs[strs.length - 1];
                InvokeCommand command = commandMap.get(cmdStr);
                // On a command page the dialog closes before the command runs. Otherwise the
                // dialog is only shown once a normal page has finished, so nothing is visible
                // while it loads, and not after a failed load.
                if (command != null) {
                    dismiss();
                    executeInvokeCommand(command);
                }else if (!mLoadFailed) {
                    super.onPageFinished(view, url);
                    show();
                }
            }
        });

        // Returning true for ACTION_MOVE consumes drags before the web view handles them, so the
        // page cannot be scrolled by touch; taps return false and still reach it.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    /**
     * A null command is ignored; otherwise execute runs later on the GL thread, not on the calling
     * thread.
     */
    private void executeInvokeCommand(final InvokeCommand cmd){
        if(cmd != null) {
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    cmd.execute();
                }
            });
        }
    }

    /**
     * clearView runs at once, while the flag reset and the load are posted to the handler.
     * Clearing the flag first keeps an earlier failure from stopping this page from showing.
     */
    public void showWithParams(final Map<String, String> params){
        mWebView.clearView();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mLoadFailed = false;
                mWebView.loadUrl(buildUrl(mRequestUrl, params), null);
            }
        });
    }

    /**
     * width and height always come from the computed dialog size; a null or empty params map adds
     * nothing more.
     */
    private String buildUrl(String baseUrl, Map<String, String> params){
        URLBuilder builder = new URLBuilder(baseUrl);
        builder.put("width", Integer.toString(webViewSize.getWidth()));
        builder.put("height", Integer.toString(webViewSize.getHeight()));

        if(params != null && params.size() > 0) {
            builder.put(params);
        }
        return builder.toString();
    }

    /**
     * Load errors, command pages, Back and WebActivityClient.dismiss all close the dialog through
     * here, so the web view is cleared on each close.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mWebView.clearView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog closes, then the command registered under on_close_webactivity, if any, is
        // queued; returning true keeps Dialog's default Back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            executeInvokeCommand(commandMap.get(CLOSE_COMMAND));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
