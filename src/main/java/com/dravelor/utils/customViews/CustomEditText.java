/*
 * An AppCompat edit text that adds behaviour only in the pre-IME key hook. The three constructors
 * forward to the superclass so the view can be built in code or inflated from XML, with or without
 * a default style attribute.
 */
package com.dravelor.utils.customViews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomEditText(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Releasing back drops focus, and returning false still lets the IME close the keyboard.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Only the release is matched, so the key-down still goes to the superclass and focus is
        // cleared once per press.
        if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            // Prints to standard output on every back release.
            System.out.println("LOOSING FOCUS");
            return false;
        } else {
            return super.onKeyPreIme(keyCode, keyEvent);
        }
    }
}
