/*
 * Builds the search menu overlay and wires its parts. It inflates the menu view, stores a
 * back-press listener in the view's tag, and attaches the popup menu to its button. A pager
 * adapter receives the shared progress bar, and the tabs follow the pager, with each page
 * selection forwarded to the adapter. dismiss undoes the keyboard settings and removes the view.
 */
package com.quavelia.everybody.background;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.adapter.SearchPagerAdapter;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.views.SlidingTabLayout;

public class SearchMenu {
    private MainActivity activity;
    private ApplyListener applyListener;
    private View menu;
    private ProgressBar progressBar;

    SearchMenu(MainActivity activity, ApplyListener applyListener) {
        this.activity = activity;
        this.applyListener = applyListener;
        setup();
    }

    /**
     * The position is ignored, so every tab gets the same color.
     */
    private int tabColor(int position) {
        return activity.getResources().getColor(R.color.commands);
    }

    private void setup() {
        menu = activity.inflateView(R.layout.search_menu_layout);
        // The listener travels in the view's tag, where the back-press handling can find it.
        menu.setTag((BackPressListener) this::dismiss);
        View menuButton = menu.findViewById(R.id.menuButton);
        new MainPopupMenu(activity, menuButton);
        progressBar = menu.findViewById(R.id.searchProgressBar);
        // The bar starts hidden; pages show it through the adapter during searches.
        progressBar.setVisibility(ProgressBar.INVISIBLE);
        ViewPager pager = menu.findViewById(R.id.viewPager);
        SlidingTabLayout tabLayout = menu.findViewById(R.id.slidingTabs);
        tabLayout.setTabView(R.layout.tab_layout, R.id.tabText);
        tabLayout.setCustomTabColorizer(this::tabColor);
        final SearchPagerAdapter adapter = new SearchPagerAdapter(activity, progressBar);
        pager.setAdapter(adapter);
        tabLayout.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Forwarding selections lets the adapter react when a page becomes current.
                adapter.onPageSelected(position);
            }
        });
    }

    private void dismiss() {
        // The listener runs first, before the view is removed.
        applyListener.apply();
        // Restores pan mode, since SearchController switched the window to resize mode.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        activity.hideKeyboard();
        activity.removeView(menu);
    }
}
