/*
 * Stand-in for the markupartist ActionBar widget (com.markupartist.android.widget.ActionBar), which
 * is not served: a title bar View that shows its title text. The callers pass 0 as the second
 * argument of setTitle; nothing in the tree says what it means, so it is ignored.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ActionBar extends TextView {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(int resId, int x) {
        setText(resId);
    }

    public void setTitle(CharSequence title, int x) {
        setText(title);
    }
}
