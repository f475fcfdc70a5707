package kj.fiction.bq.ui.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of tab titles over a content frame; each tab shows its own fragment, the others are
 * hidden but keep their state.
 */
public abstract class BaseTabActivity extends BaseActivity {

    private static final int COLOR_SELECTED = 0xFFE5524B;
    private static final int COLOR_NORMAL = 0xFF666666;

    LinearLayout mLlTabs;
    FrameLayout mFlContent;

    private List<Fragment> tabFragments;
    private int currentTab = -1;

    protected abstract List<Fragment> createTabFragments();

    protected abstract List<String> createTabTitles();

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tabFragments = createTabFragments();
        List<String> titles = createTabTitles();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.size(); i++) {
            ft.add(mFlContent.getId(), tabFragments.get(i)).hide(tabFragments.get(i));

            final int position = i;
            TextView tab = new TextView(this);
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> selectTab(position));
            mLlTabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        ft.commit();
        selectTab(0);
    }

    /**
     * Shows the fragment of the tab at position and marks its title.
     */
    protected void selectTab(int position) {
        if (position == currentTab || position < 0 || position >= tabFragments.size()) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            ft.hide(tabFragments.get(currentTab));
        }
        ft.show(tabFragments.get(position));
        ft.commit();
        for (int i = 0; i < mLlTabs.getChildCount(); i++) {
            ((TextView) mLlTabs.getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        currentTab = position;
    }

    protected Fragment getCurrentFragment() {
        return currentTab >= 0 ? tabFragments.get(currentTab) : null;
    }
}
