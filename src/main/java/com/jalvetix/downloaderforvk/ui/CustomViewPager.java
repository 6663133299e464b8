/*
 * Adds no behaviour to ViewPager; the two-argument constructor is the one layout inflation calls
 * when the pager is declared in XML.
 */
package com.jalvetix.downloaderforvk.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager, placed in layouts by its own name.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
