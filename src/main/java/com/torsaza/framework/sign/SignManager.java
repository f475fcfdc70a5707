package com.torsaza.framework.sign;

import android.app.Activity;
import android.content.Context;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;

import org.simple.eventbus.EventBus;

/**
 * The user's daily sign-in and newcomer task state, fetched through NBSApi's sign ops, and the
 * sign-in center (a web page).
 */
public class SignManager {

    private static SignManager instance;

    /** 签到页数据已变（如首次购买后），下次显示时需重新加载 */
    public boolean isNeedReloadSignPage;

    private SignInfo signInfo;

    private boolean signed;

    private SignManager() {
    }

    public static synchronized SignManager getInstance() {
        if (instance == null) {
            instance = new SignManager();
        }
        return instance;
    }

    /**
     * The last sign state fetched by getUserSignState, or null.
     */
    public SignInfo getSignInfo() {
        return signInfo;
    }

    /**
     * True once the user has signed today (issn 2 from the server, or a sign reported by the
     * sign page).
     */
    public boolean isSigned() {
        return signed;
    }

    public void setSignState(boolean signed) {
        this.signed = signed;
    }

    /**
     * Fetches today's sign state ("GetUserSign") and keeps it; a failure keeps the previous one.
     */
    public void getUserSignState(Context context) {
        if (ApplicationInfo.nbsApi == null) {
            return;
        }
        ApplicationInfo.nbsApi.getUserSign(context, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof SignInfo) {
                    signInfo = (SignInfo) result;
                    signed = signInfo.getIssn() == 2;
                    // the shelf shows or closes its sign view
                    EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "refreshSignData");
                }
            }
        }, null);
    }

    /**
     * Fetches the newcomer task ("getusertask"); the callback receives its isfg as an Integer
     * (1 the first fetch). A failure or an empty reply goes to callback.onFailed.
     */
    public void getNewComerTaskState(Context context, final NBSApiCallback callback) {
        if (ApplicationInfo.nbsApi == null) {
            return;
        }
        ApplicationInfo.nbsApi.getUserTask(context, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (callback == null) {
                    return;
                }
                if (result instanceof NewComerTask) {
                    callback.onFinished(((NewComerTask) result).getIsfg());
                } else {
                    callback.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        }, null);
    }

    /**
     * Opens the sign-in center page. Nothing happens without an Activity context or a login.
     */
    public void openSignCenter(Context context) {
        if (!(context instanceof Activity) || ApplicationInfo.nbsApi == null
                || !ApplicationInfo.logined(context)) {
            return;
        }
        isNeedReloadSignPage = false;
        WebBookListActivity.open((Activity) context, ApplicationInfo.nbsApi.getSignUrl(context),
                null, null, R.string.recent_page_book_store);
    }
}
