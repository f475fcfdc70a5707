/*
 * Shows a whole-book purchase with a verify-code picture and an input box, and submits the typed
 * code appended to the content's submit address. show(content, callback) stores the content and
 * callback, clears the box and starts a background download of the picture. Tapping the picture
 * downloads it again. A valid OK click dismisses the dialog and hands the finished address to
 * HeReadChapterBuyDlg.loadContent, so the reply reaches the callback on the main thread in the
 * same way as a chapter purchase.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Whole-book purchase of the He reader that needs a verify code: the book, price and the code
 * picture (fetched fresh each time; a tap on it fetches a new one) are shown, and "确定" submits
 * the typed code to the submit address. The reply goes to the callback on the main thread.
 */
public class HeReadValidatedCodeDlg extends Dialog implements View.OnClickListener {

    /** 提交验证码时所用的参数名 */
    private static final String PARAM_CODE = "verifyCode";

    /**
     * Picture downloads run on a plain thread; this handler brings the decoded bitmap back to the
     * UI thread, where the ImageView may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final TextView messageView;

    private final ImageView codeImage;

    private final EditText codeInput;

    private final Button okBtn;

    private final Button cancelBtn;

    private HeWholeBuyContent content;

    private NBSApiCallback callback;

    /**
     * Lays out a row where the input has width 0 and weight 1, so it takes whatever width the
     * fixed 100 by 40 dp code picture leaves. For example, at density 2 the picture is 200 by 80
     * px.
     */
    public HeReadValidatedCodeDlg(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = DialogLayout.root(context);
        messageView = DialogLayout.message(root);
        LinearLayout codeRow = new LinearLayout(context);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeInput = new EditText(context);
        codeInput.setHint("请输入验证码");
        codeInput.setSingleLine(true);
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        codeImage = new ImageView(context);
        // Registered on the same listener as the buttons; onClick tells a picture tap apart by
        // identity and treats it as "fetch a new code".
        codeImage.setOnClickListener(this);
        codeRow.addView(codeImage, new LinearLayout.LayoutParams((int) (100 * density), (int) (40 * density)));
        root.addView(codeRow);
        Button[] buttons = DialogLayout.buttons(root, this, context.getText(R.string.ok),
                context.getText(R.string.cancel));
        okBtn = buttons[0];
        cancelBtn = buttons[1];
        setContentView(root);
    }

    public void show(HeWholeBuyContent content, NBSApiCallback callback) {
        this.content = content;
        this.callback = callback;
        StringBuilder sb = new StringBuilder("购买全本");
        if (content.getBookName() != null) {
            sb.append("《").append(content.getBookName()).append("》");
        }
        if (content.getPrice() != null) {
            sb.append("，价格：").append(content.getPrice());
        }
        messageView.setText(sb);
        // Clears any code typed during an earlier showing, so each purchase starts with an empty
        // box next to a newly fetched picture.
        codeInput.setText("");
        loadCodeImage();
        show();
    }

    private void loadCodeImage() {
        // Nothing is fetched when there is no content or no picture address; the ImageView keeps
        // whatever it showed before.
        final String url = content != null ? content.getVerifyCodePicUrl() : null;
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    // The address is passed through NBSConstant.toServer before opening. Caching
                    // is off so a stored copy is not reused, and connect and read each time out
                    // after 15 seconds.
                    HttpURLConnection conn = (HttpURLConnection) new URL(NBSConstant.toServer(url)).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setUseCaches(false);
                    InputStream in = null;
                    try {
                        in = conn.getInputStream();
                    } finally {
                        // in is still null here only when getInputStream threw; the connection is
                        // closed before the exception reaches the outer catch.
                        if (in == null) {
                            conn.disconnect();
                        }
                    }
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure, from connecting through decoding, gives a null bitmap, and the
                    // posted runnable then leaves the current picture unchanged.
                    bmp = null;
                }
                final Bitmap result = bmp;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            codeImage.setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // A tap on the picture fetches a new code and keeps the dialog open.
        if (v == codeImage) {
            loadCodeImage();
            return;
        }
        if (v == okBtn) {
            String code = codeInput.getText().toString().trim();
            // An empty or all-space code keeps the dialog open with an error on the box. So does
            // missing content or a missing submit address, which shows the same message.
            if (code.length() == 0 || content == null || content.getSubmitUrl() == null) {
                codeInput.setError("请输入验证码");
                return;
            }
            dismiss();
            submit(code);
        } else {
            // Cancel, or any other view, only closes; no callback is made.
            dismiss();
        }
    }

    private void submit(String code) {
        String url = content.getSubmitUrl();
        try {
            // Adds the code as a query parameter, using "&" when the address already has a query.
            // For example, "s?id=3" with code "ab 1" becomes "s?id=3&verifyCode=ab+1", because
            // URLEncoder turns the space into "+".
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + PARAM_CODE + "="
                    + URLEncoder.encode(code, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the dialog is already dismissed and the callback is never called.
            return;
        }
        HeReadChapterBuyDlg.loadContent(url, mainHandler, callback);
    }
}
