package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Offers to search the book by its name in the book store's search (by name and author shown);
 * "搜索" opens the search results page.
 */
public class WholeNetSearchDiaolog extends Dialog implements View.OnClickListener {

    private final TextView messageView;

    private final Button searchBtn;

    private final Button cancelBtn;

    private NBSBookInfo bookInfo;

    public WholeNetSearchDiaolog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = DialogLayout.root(context);
        messageView = DialogLayout.message(root);
        Button[] buttons = DialogLayout.buttons(root, this, "搜索", context.getText(R.string.cancel));
        searchBtn = buttons[0];
        cancelBtn = buttons[1];
        setContentView(root);
    }

    public void setBookInfo(NBSBookInfo info) {
        this.bookInfo = info;
        String text = "全网搜索《" + (info != null && info.name != null ? info.name : "") + "》";
        if (info != null && info.author != null && info.author.length() > 0) {
            text = text + "（" + info.author + "）";
        }
        messageView.setText(text + "？");
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == searchBtn && bookInfo != null && bookInfo.name != null
                && ApplicationInfo.nbsApi != null && getOwnerActivity() != null) {
            try {
                String url = ApplicationInfo.nbsApi.getBookSeachURL(getContext(),
                        URLEncoder.encode(bookInfo.name, "UTF-8"));
                WebBookListActivity.open(getOwnerActivity(), url, null, null,
                        R.string.recent_page_book_store);
            } catch (UnsupportedEncodingException ignored) {
                // UTF-8 is always there.
            }
        }
    }
}
