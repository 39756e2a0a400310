package com.quavelia.everybody.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavelia.everybody.sync.MiscUtils;

/**
 * Row of tabs for a ViewPager: one tab per page showing the adapter's page title. A tap selects
 * the page, and a line under the selected tab, in the colorizer's colour, follows the pager while
 * it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the line under the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Tabs that fit are stretched over the whole width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Layout of one tab and the id of its TextView, which gets the page title.
     */
    public void setTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from then on.
     */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        pager.addOnPageChangeListener(new PageListener());
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView tabText = tabView.findViewById(tabViewTextViewId);
            tabText.setText(adapter.getPageTitle(i));

            final int position = i;
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tabView = tabStrip.getChildAt(position);
        // scrollTo keeps the position inside the scroll range, so tabs that fit do not move.
        scrollTo(tabView.getLeft() + (int) (offset * tabView.getWidth()), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }
    }

    /**
     * Holds the tabs and draws the line under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorHeight = (int) MiscUtils.dpToPx(context, 3);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getChildCount() == 0) {
                return;
            }

            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between two pages the line slides from the selected tab towards the next one.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }

            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
