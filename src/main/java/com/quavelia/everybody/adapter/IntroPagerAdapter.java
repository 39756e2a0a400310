package com.quavelia.everybody.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;

/**
 * The four intro and help pages, each a title and a text; EventTracker.logIntroScreen counts them
 * as 0 to 3.
 */
public class IntroPagerAdapter extends PagerAdapter {
    private static final int[] TITLES = {
            R.string.introPageTitle1, R.string.introPageTitle2, R.string.introPageTitle3, R.string.introPageTitle4
    };
    private static final int[] TEXTS = {
            R.string.introPageText1, R.string.introPageText2, R.string.introPageText3, R.string.introPageText4
    };

    private MainActivity activity;

    public IntroPagerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.intro_page_layout, container, false);
        TextView titleText = page.findViewById(R.id.titleText);
        TextView descText = page.findViewById(R.id.descText);
        titleText.setText(TITLES[position]);
        descText.setText(TEXTS[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
