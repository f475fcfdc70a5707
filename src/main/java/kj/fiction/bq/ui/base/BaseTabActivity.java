package kj.fiction.bq.ui.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tab titles over a content frame; each tab shows its own fragment, the others are
 * hidden but keep their state.
 */
public abstract class BaseTabActivity extends BaseActivity {

    private static final String TAB_TAG = "tab_";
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
        tabFragments = new ArrayList<>(createTabFragments());
        List<String> titles = createTabTitles();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < tabFragments.size(); i++) {
            // A recreated activity gets its tab fragments back from the fragment manager.
            Fragment restored = fm.findFragmentByTag(TAB_TAG + i);
            if (restored != null) {
                tabFragments.set(i, restored);
            } else {
                ft.add(mFlContent.getId(), tabFragments.get(i), TAB_TAG + i);
            }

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
        for (int i = 0; i < tabFragments.size(); i++) {
            if (i == position) {
                ft.show(tabFragments.get(i));
            } else {
                ft.hide(tabFragments.get(i));
            }
        }
        ft.commit();
        for (int i = 0; i < mLlTabs.getChildCount(); i++) {
            ((TextView) mLlTabs.getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        currentTab = position;
    }

    /**
     * The fragments of the tabs in order, the restored ones after a recreation.
     */
    protected List<Fragment> getTabFragments() {
        return tabFragments;
    }
}
