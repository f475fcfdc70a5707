/*
 * Shows an ad link full screen in a WebView, under a bar with a single back button, and builds the
 * whole screen in code. Callers start it through one of the static startActivity helpers, which
 * put the URL in the intent extra that onCreate reads. An optional AdSpreadListener is held in a
 * static field from the launch call until the activity runs, and it is told onAdClose when the
 * back button is pressed.
 */
package zsjh.advertising.system.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import zsjh.advertising.system.interfaces.AdSpreadListener;

/**
 * 点击广告显示网页页面
 */
public class WebAdActivity extends Activity {

    private final String TAG = "WebAdActivity";

    private String mAdUrl;
    /**
     * Static because a listener cannot travel in the intent; every instance shares it, and each
     * startActivity call overwrites it.
     */
    private static AdSpreadListener mSpreadListener;

    private WebView mAdWeb;

    public static void startActivity(Context context, AdSpreadListener spreadListener,String adUrl) {
        mSpreadListener = spreadListener;
        Intent intent = new Intent(context, WebAdActivity.class);
        // NEW_TASK lets a context that is not an activity start this screen, such as the
        // application context the ad managers pass.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("AdURL", adUrl);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, String adUrl) {
        // Clears the static field so that a listener left by an earlier launch is not told when
        // this page closes.
        mSpreadListener = null;
        Intent intent = new Intent(context, WebAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("AdURL", adUrl);
        context.startActivity(intent);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdUrl = getIntent().getStringExtra("AdURL");
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The top bar is 48dp tall; at density 3.0, dip2px turns that into 144 px.
        mainLayout.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(this, 48)));

        TextView mAdBack = new TextView(this);
        linearLayout.addView(mAdBack, new LinearLayout.LayoutParams(dip2px(this, 60), LinearLayout.LayoutParams.MATCH_PARENT));
        mAdBack.setGravity(Gravity.CENTER);
        mAdBack.setText("返回");
        mAdBack.setTextSize(14);
        mAdBack.setTextColor(Color.parseColor("#323232"));
        mAdBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button calls onAdClose; this class overrides no other way of closing.
                finish();
                if (mSpreadListener != null) {
                    mSpreadListener.onAdClose();
                }
            }
        });

        mAdWeb = new WebView(this);
        //启用缩放与javascript
        mAdWeb.getSettings().setSupportZoom(true);
        mAdWeb.getSettings().setBuiltInZoomControls(true);
        mAdWeb.getSettings().setJavaScriptEnabled(true);
        mAdWeb.getSettings().setDomStorageEnabled(true);
        // MATCH_PARENT inside the vertical layout lets the WebView take the height left below the
        // 48dp bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainLayout.addView(mAdWeb, params);
        mAdWeb.loadUrl(mAdUrl);

        // Setting a WebViewClient keeps followed links inside this WebView rather than handing
        // them to an outside browser; the super call returns false, so every URL loads here.
        mAdWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
                return super.shouldOverrideUrlLoading(webView, webUrl);
            }
        });
        setContentView(mainLayout);
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before super.onDestroy and nulls the field, so a repeated call
        // skips it.
        if (mAdWeb != null) {
            mAdWeb.destroy();
            mAdWeb = null;
        }
        super.onDestroy();
    }

    /*
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 60dp at density 1.5 gives
        // 90.5, which is cut to 90.
        return (int) (pxValue * scale + 0.5f);
    }
}
