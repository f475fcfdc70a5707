package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;

/**
 * A pop-up advert: its picture with a close button. A tap on the picture opens the advert's page
 * and closes the dialog; showing it counts as an exposure.
 */
public class AdvertDialog extends Dialog implements View.OnClickListener {

    private final AdvertInfo advert;

    private final WebImageView image;

    public AdvertDialog(Context context, AdvertInfo advert) {
        super(context);
        this.advert = advert;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        image = new WebImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.advert_default);
        image.setImageUrl(advert.getVcImgUrl(), context.getResources().getDisplayMetrics().widthPixels);
        image.setOnClickListener(this);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button close = new Button(context);
        close.setText(R.string.guide_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (36 * density));
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
        root.addView(close, lp);
        setContentView(root);
    }

    @Override
    public void show() {
        super.show();
        AdverInfoManager.getInstance().doExpose(getContext(), image, advert);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        AdverInfoManager.getInstance().openWAP(getContext(), advert);
    }
}
