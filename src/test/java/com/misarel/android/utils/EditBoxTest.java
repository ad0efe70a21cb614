/*
 * Robolectric tests for EditBox's text-entry overlay, driven by its key handling. setUp installs a
 * fresh Cocos2dxActivity in MainActivityHolder, so it must run before show. show calls
 * createAndShow with a maximum length of 8 and hands back the EditText inside the overlay that the
 * shadow window manager gained. Results reach the callback on the GL thread, so each check of
 * results comes after flushGLThread.
 */
package com.misarel.android.utils;

import static org.junit.Assert.*;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.misarel.BubbleTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(BubbleTestRunner.class)
public class EditBoxTest {
    /**
     * One list collects every outcome in order: the text on success, the numeric code on error,
     * and the marker "cancel" on cancel.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final InvokeCallback callback = new InvokeCallback() {
        public void onSuccess(Object result) { results.add(result); }
        public void onError(int code, String message) { results.add(code); }
        public void onCancel() { results.add("cancel"); }
    };
    private ShadowWindowManagerImpl windowManager;

    @Before
    public void setUp() {
        MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        windowManager = Shadow.extract(MainActivityHolder.ACTIVITY.getWindowManager());
    }

    /**
     * Queues a latch countdown on the GL thread. Because tasks there run in order, an open latch
     * means every callback posted earlier has already run. The test fails if that takes more than
     * 5 seconds.
     */
    static void flushGLThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MainActivityHolder.ACTIVITY.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Expects exactly one new window view. New views are appended, so the overlay sits at index
     * `before`, and its first child is the EditText.
     */
    private EditText show(String oldText) {
        int before = windowManager.getViews().size();
        new EditBox().createAndShow(8, oldText, callback);
        assertEquals(before + 1, windowManager.getViews().size());
        LinearLayout overlay = (LinearLayout) windowManager.getViews().get(before);
        return (EditText) overlay.getChildAt(0);
    }

    @Test
    public void enterSendsTheTextOnTheGLThreadAndBackCancels() throws Exception {
        EditText editText = show("abc");
        assertEquals("abc", editText.getText().toString());
        assertEquals(3, editText.getSelectionEnd());
        // The first input filter carries the length limit 8 that was passed to createAndShow.
        assertEquals(8, ((InputFilter.LengthFilter) editText.getFilters()[0]).getMax());

        // The length filter truncates the 11-character "hello world" to its first 8 characters,
        // "hello wo".
        editText.setText("hello world");
        assertEquals("hello wo", editText.getText().toString());
        int views = windowManager.getViews().size();
        // Both Enter down and Enter up are sent. Afterwards the overlay is gone and exactly one
        // success with the truncated text has been recorded.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        flushGLThread();
        assertEquals(views - 1, windowManager.getViews().size());
        assertEquals(1, results.size());
        assertEquals("hello wo", results.get(0));

        // `views` still holds the count taken with the first overlay up. Showing again restores
        // that count, and a lone Back key-up removes the overlay and records a cancel as the
        // second result.
        editText = show("x");
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        flushGLThread();
        assertEquals(views - 1, windowManager.getViews().size());
        assertEquals(2, results.size());
        assertEquals("cancel", results.get(1));
    }
}
