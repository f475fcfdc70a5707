/*
 * Shows an advert banner in a centered, undimmed dialog with confirm and cancel buttons. show()
 * calls super.show() and then initView(), which inflates the layout only once and configures the
 * window. It then sizes the banner from the activity's orientation and fills it from a cached
 * bitmap or by loading the advert image URL. Finally it reports an exposure and wires one shared
 * click listener to the banner and both buttons. The context is cast to Activity, so it must be
 * one, and setGdtData is expected before show() because the banner code reads gdtInfo.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AppManager;

public class GDTShowDialog extends AlertDialog
{
    private Context mContext;
    private LayoutInflater mInflater;
    private View mView;
    private LinearLayout rootLayout;
    private ImageView bannerView;
    private Button negButton, posButton;
    private AdvertInfo gdtInfo;
    private boolean isShowed = false;

    /**
     * Every click dismisses the dialog first. A banner click then reports the advert click,
     * confirm finishes the hosting activity, and cancel only closes the dialog.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int vid = view.getId();
            dismiss();
            if (vid == R.id.banner_view)
            {
                AdverInfoManager.getInstance().doAdvertClick(mContext, bannerView, 5, null);
            }
            else if (vid == R.id.btn_confirm)
            {
                ((Activity) mContext).finish();
            }
            else if (vid == R.id.btn_cancel)
            {
            }
        }
    };

    public GDTShowDialog(Context context)
    {
        this(context, R.style.Theme_Dialog_Base);
    }

    public GDTShowDialog(Context context, int nTheme)
    {
        super(context, nTheme);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public void setGdtData(AdvertInfo gdtInfo)
    {
        this.gdtInfo = gdtInfo;
    }

    private void initView()
    {
        // The inflated view is kept in mView, so later show() calls reuse it instead of inflating
        // again.
        if (this.mView == null)
        {
            this.mView = this.mInflater.inflate(R.layout.dlg_quit_advert, null);
        }
        getWindow().setGravity(Gravity.CENTER); /* 显示位置 */
        getWindow().setBackgroundDrawable(new BitmapDrawable()); /* 弹出框背景 */
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A zero dim amount leaves the screen behind the dialog undarkened.
        lp.dimAmount = 0; /* 透明度 */
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
        setContentView(mView);

        rootLayout = (LinearLayout) this.mView.findViewById(R.id.rlyt_root);
        bannerView = (ImageView) this.mView.findViewById(R.id.banner_view);
        posButton = (Button) this.mView.findViewById(R.id.btn_confirm);
        negButton = (Button) this.mView.findViewById(R.id.btn_cancel);
        setBannerView();
        
        bannerView.setOnClickListener(listener);
        posButton.setOnClickListener(listener);
        negButton.setOnClickListener(listener);
    }

    /**
     * 设置横竖屏的广告尺寸
     */
    private void setBannerView()
    {
        RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        // The banner keeps a 16:9 ratio using integer math. In landscape a 1080-pixel-high screen
        // gives height 540 and width 960; otherwise a 1080-pixel-wide screen gives width 864 and
        // height 486.
        switch (AndroidHardware.getActivityOrientation((Activity) mContext))
        {
            case 3: // 横向
                lytParams.height = mContext.getResources().getDisplayMetrics().heightPixels * 1 / 2;
                lytParams.width = lytParams.height * 16 / 9;
                
                break;
            default: // 竖向
                lytParams.width = mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
                lytParams.height = lytParams.width * 9 / 16;
                break;
        }
        bannerView.setLayoutParams(lytParams);
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        
    	// A bitmap already held by AppManager is shown directly. Otherwise BitmapUtils loads the
    	// image from the advert URL as RGB_565, showing the default advert drawable while loading
    	// and on failure.
    	if(AppManager.getInstance().advertBitmap != null){
    		bannerView.setImageBitmap(AppManager.getInstance().advertBitmap);
    	}else{
  	        BitmapUtils imageLoader = new BitmapUtils(mContext);
  	        imageLoader.configDefaultLoadingImage(R.drawable.advert_default);
  	        imageLoader.configDefaultLoadFailedImage(R.drawable.advert_default);
  	        imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
  	        imageLoader.display(bannerView, gdtInfo.getVcImgUrl());
    	}
         
        // Exposure is reported only when advert data has been set.
        if (gdtInfo != null)
        {
            AdverInfoManager.getInstance().doExpose(mContext, bannerView, gdtInfo);
        }

    }

    @Override
    public void show()
    {
        if (!isShowed)
        {
            isShowed = true;
        }
        // initView runs after super.show() on every call, so each showing repeats window setup,
        // banner sizing, image loading and the exposure report.
        super.show();
        initView();
    }
    
}
