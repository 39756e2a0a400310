package com.quavelia.everybody.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.background.HistoryController;
import com.quavelia.everybody.background.SearchController;

/**
 * The two pages of the search screen: page 0 searches, page 1 lists the history.
 */
public class SearchPagerAdapter extends PagerAdapter {
    private MainActivity activity;
    private ProgressBar progressBar;
    private SearchController searchController;
    private HistoryController historyController;

    public SearchPagerAdapter(MainActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View page;
        if (position == 0) {
            page = inflater.inflate(R.layout.search_page_layout, container, false);
            container.addView(page);
            searchController = new SearchController(activity, page, progressBar);
        } else {
            page = inflater.inflate(R.layout.history_page_layout, container, false);
            container.addView(page);
            historyController = new HistoryController(activity, page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.search : R.string.searchTabHistory);
    }

    /**
     * The search page takes the keyboard again; the history page syncs the call log and reloads.
     */
    public void onPageSelected(int position) {
        if (position == 0) {
            searchController.focusSearch();
        } else {
            historyController.refresh();
        }
    }
}
