/*
 * Shows a charged chapter's book, chapter and price in a title-less dialog, then fetches the
 * chapter through RuqestUtlisHeReader when the buy button is pressed. show(book, callback) must
 * run first, because it stores the book and callback that the later click reads. Both the reply
 * and any error are posted to the main looper before they reach the callback. The static
 * loadContent is also used by HeReadValidatedCodeDlg to submit its verify code.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.thirdpartyreader.util.IHttpCallback;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisHeReader;

/**
 * Asks before buying a charged He-reader chapter: the book, chapter and price are shown, and
 * "购买" requests the chapter through its buy address. The reply (a HeBookContent) goes to the
 * callback on the main thread; cancel buys nothing and calls nothing.
 */
public class HeReadChapterBuyDlg extends Dialog implements View.OnClickListener {

    /**
     * Bound to the main looper, so runnables posted from the network callback run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final TextView messageView;

    private final Button buyBtn;

    private final Button cancelBtn;

    private HeBookContent book;

    private NBSApiCallback callback;

    public HeReadChapterBuyDlg(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = DialogLayout.root(context);
        messageView = DialogLayout.message(root);
        Button[] buttons = DialogLayout.buttons(root, this, "购买", context.getText(R.string.cancel));
        buyBtn = buttons[0];
        cancelBtn = buttons[1];
        setContentView(root);
    }

    /**
     * Builds the message from the book before showing. For example, name "X", chapter "第1章" and
     * price "5" give "《X》 第1章" plus a line "本章为收费章节，价格：5". A null chapter or price leaves that
     * part out.
     */
    public void show(HeBookContent book, NBSApiCallback callback) {
        this.book = book;
        this.callback = callback;
        StringBuilder sb = new StringBuilder();
        sb.append("《").append(book.getShowName()).append("》");
        if (book.getChapterName() != null) {
            sb.append(' ').append(book.getChapterName());
        }
        sb.append("\n本章为收费章节");
        if (book.getPrice() != null) {
            sb.append("，价格：").append(book.getPrice());
        }
        messageView.setText(sb);
        // Without a buy address there is nothing to request, so the buy button is greyed out while
        // the dialog still opens.
        buyBtn.setEnabled(book.getBuyUrl() != null);
        show();
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog first; any click that is not the buy button then ends
        // here, so cancel only closes.
        dismiss();
        // The book and its buy address are checked again at click time, because a click can arrive
        // without a usable address.
        if (v != buyBtn || book == null || book.getBuyUrl() == null) {
            return;
        }
        loadContent(book.getBuyUrl(), mainHandler, callback);
    }

    /**
     * Loads the chapter content at url and hands it, or the failure, to callback on the main
     * thread. HeReadValidatedCodeDlg submits its code the same way.
     */
    static void loadContent(String url, final Handler mainHandler, final NBSApiCallback callback) {
        // The success and error paths both re-post to mainHandler, and the callback is
        // null-checked inside the runnable. A null callback therefore drops the result quietly
        // instead of throwing on the UI thread.
        RuqestUtlisHeReader.getBookContentFromUrl(url, new IHttpCallback() {
            @Override
            public void onFinished(final Object result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                    }
                });
            }

            @Override
            public void onError(final Object error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // Every error is reported as ERR_UNKNOWN, with the error's toString()
                            // as the message, or a null message when the error itself is null.
                            callback.onFailed(new NBSError(NBSError.ERR_UNKNOWN,
                                    error != null ? error.toString() : null));
                        }
                    }
                });
            }
        });
    }
}
