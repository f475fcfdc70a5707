package com.torsaza.framework.os.android.ui.uicontrols.widget;

/**
 * Adapter of the pages of a BaseViewPager: getCount, isViewFromObject, instantiateItem and
 * destroyItem describe the pages; getItemPosition defaults to POSITION_UNCHANGED.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

    public PagerAdapter() {
        super();
    }
}
