/*
 * setViewPager rebuilds the strip from the pager's adapter: it asks the adapter, as a
 * ViewTabProvider, for one view per page and makes a click on each view switch to that page.
 * Page-change listeners go straight to the stored pager.
 */
package com.jalvetix.downloaderforvk.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The main screen's tab strip: one tab per page of the pager, each showing the view that the
 * pager's adapter gives for it. A tap on a tab shows its page.
 */
public class CustomTabs extends LinearLayout {

    private ViewPager mViewPager;

    public CustomTabs(Context context) {
        super(context);
    }

    public CustomTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager's adapter must implement ViewTabProvider.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        removeAllViews();

        // An adapter that isn't a ViewTabProvider fails here with a ClassCastException.
        ViewTabProvider provider = (ViewTabProvider) viewPager.getAdapter();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // The anonymous listener captures this final copy, so each tab keeps its own page
            // index.
            final int position = i;
            View tabView = provider.getPageView(i);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip; three tabs
            // each take a third.
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Must be called after setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Listeners are added and never replaced, so each call stacks one more on the pager.
        mViewPager.addOnPageChangeListener(listener);
    }

    public interface ViewTabProvider {
        View getPageView(int position);
    }
}
