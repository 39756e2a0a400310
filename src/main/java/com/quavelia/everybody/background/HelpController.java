package com.quavelia.everybody.background;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.adapter.IntroPagerAdapter;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.sync.callback.ApplyListener;

/**
 * Shows the help pages as a page of its own, both from the menu and once as onboarding on first
 * open. The close button or a back press removes the page and applies the callback.
 */
class HelpController extends BaseController {
    private View layout;

    HelpController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        initView();
    }

    private void initView() {
        Logger.logInfo("HelpController - initialize");
        layout = activity.inflateView(R.layout.intro_layout);
        layout.setTag((BackPressListener) this::close);

        ViewPager helpViewPager = layout.findViewById(R.id.help_viewpager);
        helpViewPager.setAdapter(new IntroPagerAdapter(activity));
        TabLayout tabLayout = layout.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(helpViewPager, true);

        TextView closeButton = layout.findViewById(R.id.getStartedButton);
        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(view -> close());
    }

    private void close() {
        Logger.logInfo("HelpController - close");
        activity.removeView(layout);
        callback.apply();
    }
}
