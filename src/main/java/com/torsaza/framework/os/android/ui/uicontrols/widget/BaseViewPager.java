package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A horizontally paging container: pages come from a PagerAdapter and can be swiped or set with
 * setCurrentItem. Page changes are reported to an OnPageChangeListener.
 */
public class BaseViewPager extends android.support.v4.view.ViewPager {

    public interface OnPageChangeListener extends android.support.v4.view.ViewPager.OnPageChangeListener {
        @Override
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        @Override
        void onPageSelected(int position);

        @Override
        void onPageScrollStateChanged(int state);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
