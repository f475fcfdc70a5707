/*
 * Shows a bookshelf guide strip with one randomly chosen cloud message, plus an advert's icon and
 * two titles. Construction inflates the layout and runs initCloudMsgEvent, which builds a
 * main-looper Handler and registers a NotificationReceiver callback. It then either hides the
 * strip when there is no network or loads stored messages from StorageService. The Handler's ON
 * and OFF messages route to updateCloudMsg and hideCloudMsg, so updates posted from the receiver
 * callback reach the views on the main thread. mCloudMsgInfo and currentIndex are shared by these
 * paths and by the message text's click handler, which opens the displayed message's link.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.UserAnalyseCountUtil;
import com.torsaza.framework.os.android.service.NotificationReceiver;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;

import java.util.Random;

public class GuideView extends LinearLayout implements View.OnClickListener {
    private Handler handler;
    private UIListener listener;
    private Context mContext;
    private LinearLayout mGuideLayout;
    private TextView mGuideTv;
    private ImageView adContent;
    private TextView adTitle;
    private TextView adDesc;
    private ListDataModel mDataModel;
    private ImageButton mCloseBtn;
    private AdvertInfo gdt;

    /**
     * Set only by the close button; nothing in this class sets it back to false.
     */
    public boolean isClose = false; //首次启动引导面板后，可以手动关闭引导面板


    /**
     * Handler message codes: ON shows a random message via updateCloudMsg, OFF hides the strip via
     * hideCloudMsg.
     */
    protected final static int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON = 1;
    protected final static int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF = 2;

    /**
     * Replaced by the receiver callback, by the StorageService load in initCloudMsgEvent, or by
     * setAdinfoMsg.
     */
    protected NBSAdInfoSet mCloudMsgInfo; // 云消息

    /**
     * Every constructor requires the context to be an Activity, because initCloudMsgEvent casts it
     * to get the main looper.
     */
    @SuppressLint("NewApi")
    public GuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initUI();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initUI();
    }

    public GuideView(Context context) {
        super(context);
        this.mContext = context;
        initUI();
    }

    /**
     * Runs initCloudMsgEvent a second time, so a new Handler replaces the one built during
     * construction and the receive listener is registered again.
     */
    public void initDataModel(ListDataModel dataModel) {
        this.mDataModel = dataModel;
        initCloudMsgEvent();
    }

    /**
     * Stays -1 until setGuideText picks a message; the click handler reads it to open the same
     * message that is on screen.
     */
    private int currentIndex = -1;

    private void initUI() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.ctrl_bookshelf_guide_item, null);
        this.addView(v);
        mCloseBtn = (ImageButton) v.findViewById(R.id.ibtn_close);
        mGuideTv = (TextView) v.findViewById(R.id.tv_scroll);
        mGuideLayout = (LinearLayout) v.findViewById(R.id.llyt_guideLayout);

        adTitle = (TextView) v.findViewById(R.id.tv_ad_title);
        adDesc = (TextView) v.findViewById(R.id.tv_ad_desc);
        adContent = (ImageView) v.findViewById(R.id.iv_ad_content);

        initCloudMsgEvent();
        mCloseBtn.setOnClickListener(this);
    }

    /**
     * 设置广点通广告对象
     *
     * @param gdt
     */
    public void setAdvert(AdvertInfo gdt) {
        // A null advert leaves the previous icon and titles as they are; a non-null one loads the
        // icon through BitmapUtils, fills both titles and reports an exposure for the icon view.
        this.gdt = gdt;
        if (this.gdt != null) {
            BitmapUtils drawable = new BitmapUtils(mContext);
            drawable.display(adContent, gdt.vcIconUrl);
            adTitle.setText(this.gdt.getVcFstTitle());
            adDesc.setText(this.gdt.getVcSecTitle());
            AdverInfoManager.getInstance().doExpose(mContext, adContent, this.gdt);
        }
    }

    @Override
    public void onClick(View v) {
        // Hides only the inner guide layout; a later ON message makes it visible again, because
        // updateCloudMsg does not check isClose.
        if (v.getId() == R.id.ibtn_close) {
            mGuideLayout.setVisibility(View.GONE);
            isClose = true;
        }
    }

    // 初始化云消息事件
    private void initCloudMsgEvent() {
        // 处理各种云消息、更新事件消息等
        handler = new Handler(((Activity) mContext).getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes other than ON and OFF are ignored.
                switch (msg.what) {
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON:
                        updateCloudMsg();
                        break;
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF:
                        hideCloudMsg();
                        break;
                }
            }
        };

        // 接收新的云消息回调
        NotificationReceiver.setReceiveListener(new NotificationReceiver.ReceiveCloudMsgListener() {
            @Override
            public void OnReceivedNewMsg(NBSAdInfoSet cloudMsgs) {
                // The callback only stores the set and posts ON, so the views change on the
                // handler's main-looper thread.
                mCloudMsgInfo = cloudMsgs;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
                }
            }
        });

        // When StorageService.instance() is null, neither branch runs and the strip keeps its
        // inflated state.
        if (!AndroidHardware.networkIsAvailable(mContext)) { // 网络没有打开，不显示新消息按钮
            handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF);
        } else if (StorageService.instance() != null) {
            // 获取所有云消息
            mCloudMsgInfo = StorageService.instance().getAllCloudMsg("");
            // With nothing stored, a check for new cloud messages is scheduled 200 ms later on the
            // handler instead of showing anything now.
            if (mCloudMsgInfo == null || mCloudMsgInfo.size() == 0) { // 如果云消息下都没有，查询最新的云消息MSG
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationReceiver.NotificationUtil.checkCloudMsg(mContext, false, false);
                    }
                }, 200);
            } else {
                // Example: with 150 stored messages, the stored copy is deleted and the in-memory
                // list drops its first 138 entries, keeping the last 12 for display.
                if (mCloudMsgInfo.size() > 100) {
                    StorageService.instance().deleteAllCloudMsg("");
                    while (mCloudMsgInfo.size() > 12) {
                        mCloudMsgInfo.remove(0);
                    }
                }
                handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
            }
        }
    }

    /**
     * Precondition: mCloudMsgInfo is non-empty, since nextInt throws on a bound of 0;
     * updateCloudMsg calls it only after checking the size.
     */
    int setGuideText() {
        Random ra = new Random();
        int i = ra.nextInt(mCloudMsgInfo.size());
        NBSAdInfo cloudMsg = mCloudMsgInfo.get(i);
        mGuideTv.setText(cloudMsg.extra);
        return i;
    }

    // 显示有新消息的按钮
    private void updateCloudMsg() {
        // Guards against a call before initUI has found the views.
        if (mGuideTv == null) {
            return;
        }
        if (mCloudMsgInfo != null && mCloudMsgInfo.size() > 0) {
            mGuideLayout.setVisibility(VISIBLE);
            mGuideTv.setVisibility(View.VISIBLE);
            // A new random message is picked on each ON message or setAdinfoMsg call, and its
            // index is kept so a tap opens the text that is shown.
            currentIndex = setGuideText();
            // 显示一条随机的消息,点击后打开消息链接

            mGuideTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing unless the NBS API reports a logged-in user.
                    if (!ApplicationInfo.nbsApi.isLogin())
                        return;

                    try {
                        if (mCloudMsgInfo != null) {
                            // Any exception here, such as an index that no longer fits the current
                            // set, is caught and printed below, so a tap never crashes the view.
                            NBSAdInfo msg = mCloudMsgInfo.get(currentIndex);
                            String url = ApplicationInfo.nbsApi.getUrl(mContext, msg);
                            if (url != null) {
                                UserAnalyseCountUtil.onClickCount(mContext,
                                        "local_bkshelf_scrolltxt_5", Long.toString(msg.id));
                                // Links that start with the book store URL, compared
                                // case-insensitively, open in OnlineBookStoreActivity, and the
                                // message is updated in storage with state 1 and the current user
                                // name.
                                if (url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
                                    OnlineBookStoreActivity.open((Activity) mContext, url, null, null,
                                            R.string.recent_page_book_store);
                                    StorageService.instance().updateCloudMsg(String.valueOf(msg.id), 1,
                                            ApplicationInfo.nbsApi.getUserName());
                                } else {
                                    // Other links open msg.goUrl with an ACTION_VIEW intent.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(msg.goUrl));
                                    mContext.startActivity(intent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // An empty or null set hides the strip instead of leaving stale text.
            hideCloudMsg();
        }
    }

    // 隐藏不可见的消息按钮
    protected void hideCloudMsg() {
        if (mGuideTv != null) {
            mGuideTv.setVisibility(View.GONE);
            mGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the views synchronously, unlike the receiver path, so callers must be on the main
     * thread.
     */
    public void setAdinfoMsg(NBSAdInfoSet msg) {
        this.mCloudMsgInfo = msg;
        updateCloudMsg();
    }

    public void setAdInfoMsgListener(UIListener listener) {
        this.listener = listener;
    }
}
