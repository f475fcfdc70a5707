/*
 * Delivers share-platform callbacks on the main thread. The constructor binds a Handler to the
 * context's main looper, and onShareSent posts a task that first submits share credits through
 * nbsApi and then notifies the sign-in page.
 */
package com.torsaza.framework.os.android.share;

import android.content.Context;
import android.os.Handler;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OneShareHelper {

    private OneShareCallBack shareCallback;

    private Context mContext;
    private boolean cancalWeibo;
    private WaitDialog waitDialog;
    //主线程的Handler
    private Handler mhandler;

    public OneShareHelper(Context context){
        mContext = context;
        // The platform may call back on any thread; posting here moves the work onto the main
        // thread.
        mhandler = new Handler(mContext.getMainLooper());
    }

    /**
     * 接收第三方平台回调消息
     * */
    public void setOneShareCallBack(OneShareCallBack callBack){
        this.shareCallback = callBack;
    }

    /**
     * 第三方平台回答分享已发出：在主线程领分享积分，并通知签到页领分享礼品
     * */
    public void onShareSent(){
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                shareSuccessGetCredits();
                OnlineBookStoreActivity.onShareNotifySignPage(mContext);
            }
        });
    }

    private void shareSuccessGetCredits(){
        ApplicationInfo.nbsApi.submitShareSign(mContext);
    }

    private String getDecodeUrl(String url) {
        int position = url.lastIndexOf('/');
        String preUrl = url.substring(0, position + 1);
        String enUrl = url.substring(position + 1);
        try {
            // URLEncoder turns spaces into '+', which is swapped for %20 as used in URL paths.
            enUrl = URLEncoder.encode(enUrl, "utf-8" ).replaceAll("\\+", "%20");
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return preUrl + enUrl;
    }
}
