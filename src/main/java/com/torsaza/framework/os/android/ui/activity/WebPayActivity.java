package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsaza.framework.hd.R;

import java.util.HashMap;
import java.util.Map;

public class WebPayActivity extends Activity {

	private WebView pay_webview;
	private final Runnable mShowPart2Runnable = new Runnable() {
		@Override
		public void run() {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_pay);
		
		pay_webview  = (WebView) findViewById(R.id.pay_webview);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		
		pay_webview.getSettings().setJavaScriptEnabled(true);
		
		String referURL = "https://api2.bookapp.example";
		
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Extra headers apply only to the loadUrl call they are passed to, so later navigations
		// inside the page do not carry this Referer.
		extraHeaders.put("Referer",referURL);
		
		pay_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null URL returns false, so the WebView handles the load itself.
				if (url == null) return false;
                try {
                    if (url.startsWith("weixin://") //微信
                            || url.startsWith("alipays://") //支付宝
                    		) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // When no app can open the scheme, true is still returned, so the WebView does
                    // not try to load the weixin or alipays URL itself.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
		});
		pay_webview.loadUrl(url, extraHeaders);
		
	}
}
