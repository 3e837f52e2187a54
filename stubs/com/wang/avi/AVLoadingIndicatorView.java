package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the AVLoadingIndicatorView library, which is not served here: the waiting
 * indicator of the matching layout, shown as the platform's indeterminate progress view.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    /**
     * Only a platform ProgressBar set to indeterminate shows here. The library's view extends View
     * and draws its chosen indicator animation itself.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
