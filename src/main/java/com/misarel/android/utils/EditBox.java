package com.misarel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EditBox {
    private final static String TAG = "EditBox";

    /**
     * Overlays a single-line edit field on the activity window. The typed text goes to callback on
     * the GL thread when Enter is released, and a cancel when Back is. oldString must not be null
     * and must fit within maxLength, because the cursor is placed at its length after the length
     * filter has applied.
     */
    public void createAndShow(final int maxLength, final String oldString, final InvokeCallback callback) {
        final Activity mActivity = MainActivityHolder.ACTIVITY;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText editText = new EditText(mActivity);
                editText.setSingleLine(true);
                InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
                editText.setFilters(filters);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                editText.setText(oldString);
                editText.setSelection(oldString.length());

                final LinearLayout ll = new LinearLayout(mActivity);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.addView(editText);
                ll.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.setBackgroundColor(0x00000000);

                final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        try {
                            final String str = editText.getText().toString();
                            // Only ACTION_UP counts, so the callback fires once per Enter press
                            // and gets the text as it was at release.
                            if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(str);
                                    }
                                });
                            } else if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCancel();
                                    }
                                });
                            }
                            // Enter and Back both close the overlay, but only Enter reports the
                            // text; Back reports a cancel. Returning true consumes the release, so
                            // Back does not reach the activity.
                            if (event.getAction() == KeyEvent.ACTION_UP
                                    && (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_BACK == keyCode)) {
                                imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
                                mActivity.getWindowManager().removeView(ll);
                                return true;
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                        return false;
                    }
                });

                WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
                mActivity.getWindowManager().addView(ll, mParams);
                // A forced keyboard stays up until it is hidden explicitly, which is why the key
                // handler calls hideSoftInputFromWindow before removing the view.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }
}
