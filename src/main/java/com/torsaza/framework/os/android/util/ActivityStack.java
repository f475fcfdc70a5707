/*
 * Records the app's open activities in opening order behind one shared instance. Every method that
 * reads or changes the list first drops entries already finishing or destroyed.
 * popAllActivityUntilCls finishes activities from the newest end backwards until it meets an
 * instance of the given class.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用中打开的 Activity，后打开的在后面
 */
public class ActivityStack {

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static ActivityStack instance;

    /** 打开的 Activity，按打开顺序排列 */
    public final List<Activity> mActivities = new ArrayList<Activity>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 记下新打开的 Activity，同时去掉已结束的
     */
    public synchronized void pushActivity(Activity activity) {
        removeFinished();
        // Null and an activity already in the list are ignored, so each activity appears once.
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    /**
     * 从栈顶开始结束 Activity，直到遇到 cls 类的 Activity 为止（它本身保留）。
     * 栈中没有 cls 时全部结束。
     */
    public synchronized void popAllActivityUntilCls(Class<?> cls) {
        removeFinished();
        // Walks from the newest end; for example, with [Main, List, Read] and cls Main, Read and
        // List are removed and finished while Main stays. A null cls matches nothing, so every
        // entry is removed.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity a = mActivities.get(i);
            if (cls != null && cls.isInstance(a)) {
                break;
            }
            mActivities.remove(i);
            // Removal comes before finish, and finish is skipped for an activity that is already
            // finishing.
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    /**
     * Walks backwards so removing index i does not shift the entries still to be checked.
     */
    private void removeFinished() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity a = mActivities.get(i);
            if (a == null || a.isFinishing() || a.isDestroyed()) {
                mActivities.remove(i);
            }
        }
    }
}
