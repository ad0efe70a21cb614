/*
 * Drives WebActivityClient end to end through a Cocos2dxActivity. show loads the URL with width
 * and height derived from the display plus the encoded args, and the dialog stays hidden until
 * that page finishes loading. A finished URL ending in a command name hides the dialog and runs
 * the command on the GL thread, and Back runs on_close_webactivity. After a load error the dialog
 * stays hidden, even when the error page finishes, until show is called again.
 */
package com.misarel.android.webactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misarel.BubbleTestRunner;
import com.misarel.android.utils.InvokeCommand;
import com.misarel.android.utils.MainActivityHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(BubbleTestRunner.class)
public class WebActivityClientTest {
    /**
     * Synchronized because commands add to it on the GL thread while the test thread reads it.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private InvokeCommand record(final String name) {
        return new InvokeCommand() {
            public void execute() { ran.add(name); }
        };
    }

    /**
     * A latch counted down on the GL thread; once it opens, every task queued there earlier has
     * run.
     */
    private static void flushGLThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MainActivityHolder.ACTIVITY.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void loadsSizedUrlShowsWhenFinishedAndRunsCommands() throws Exception {
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
        Map<String, InvokeCommand> commands = new HashMap<String, InvokeCommand>();
        commands.put("buy_done", record("buy_done"));
        commands.put("on_close_webactivity", record("close"));
        Map<String, String> args = new HashMap<String, String>();
        args.put("user", "a b");

        WebActivityClient client = new WebActivityClient("http://localhost/act/index.html", commands);
        client.show(args);
        // Runs the work that show posted to the main looper, including the URL load.
        shadowOf(Looper.getMainLooper()).idle();

        Field field = WebActivityClient.class.getDeclaredField("mDialog");
        field.setAccessible(true);
        // get(null) reads the field because mDialog is static.
        Dialog dialog = (Dialog) field.get(null);
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Display display = activity.getWindowManager().getDefaultDisplay();
        WebviewDialog.WebViewSize size = WebviewDialog.WebViewSize.valueOf(display.getWidth(), display.getHeight());
        // The expected URL is the base, then width and height from WebViewSize.valueOf of the
        // display size, then the args form-encoded, so "a b" becomes "a+b".
        String url = "http://localhost/act/index.html?width=" + size.getWidth() + "&height=" + size.getHeight() + "&user=a+b";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        WebViewClient webClient = shadowOf(webView).getWebViewClient();
        webClient.onPageFinished(webView, url);
        assertTrue(dialog.isShowing());
        // The last path segment "buy_done" matches a command key, so the dialog closes and that
        // command is queued.
        webClient.onPageFinished(webView, "http://localhost/act/buy_done");
        assertFalse(dialog.isShowing());
        flushGLThread();
        assertEquals(Collections.singletonList("buy_done"), ran);

        webClient.onPageFinished(webView, url);
        // Back closes the dialog and runs the command registered under on_close_webactivity, which
        // records "close".
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        flushGLThread();
        assertEquals(2, ran.size());
        assertEquals("close", ran.get(1));

        webClient.onPageFinished(webView, url);
        // After a load error, finishing the page no longer shows the dialog.
        webClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertFalse(dialog.isShowing());
        webClient.onPageFinished(webView, url); // the error page
        assertFalse(dialog.isShowing());
        // A fresh show clears the error state, so the next finished page shows the dialog again.
        client.show(args);
        shadowOf(Looper.getMainLooper()).idle();
        webClient.onPageFinished(webView, url);
        assertTrue(dialog.isShowing());
        flushGLThread();
        // Still two entries: neither the error nor the re-show ran any command.
        assertEquals(2, ran.size());
    }
}
