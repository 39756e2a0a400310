package com.quavelia.everybody.background;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.sync.callback.ApplyListener;

/**
 * Common base of the page and step controllers: the hosting activity and the callback that a
 * controller applies when its work is done.
 */
public class BaseController {
    protected MainActivity activity;
    protected ApplyListener callback;

    public BaseController(MainActivity activity, ApplyListener callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
