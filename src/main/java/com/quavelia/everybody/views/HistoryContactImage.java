package com.quavelia.everybody.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The contact avatar of the history rows.
 */
public class HistoryContactImage extends ContactImage {

    public HistoryContactImage(Context context) {
        super(context);
    }

    public HistoryContactImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryContactImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorAndBadge(int color, String badge) {
        setImage(color, badge);
    }
}
