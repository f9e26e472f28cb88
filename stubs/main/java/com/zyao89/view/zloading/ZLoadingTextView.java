/*
 * Stand-in for the ZLoading library's ZLoadingTextView, which no registry serves: a plain TextView
 * that shows its loading text without the library's animation. The app only inflates it and
 * toggles its visibility.
 */
package com.zyao89.view.zloading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ZLoadingTextView extends TextView {

    public ZLoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
