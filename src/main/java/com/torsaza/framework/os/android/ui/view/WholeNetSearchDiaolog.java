/*
 * Confirms a whole-web search for a book. setBookInfo stores the book and writes the question, and
 * the search button turns that book into a BookNetMark and opens the page through ChargeCenter
 * from the owner activity. A click needs both the stored book and an owner activity, and the owner
 * is only set when the dialog was built with an Activity.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;

/**
 * Offers to search the whole web for the book (by name and author shown); "搜索" opens the
 * whole-web search page of the book (ChargeCenter.openDownloadBookPage) from the activity that
 * the dialog is shown on.
 */
public class WholeNetSearchDiaolog extends Dialog implements View.OnClickListener {

    private final TextView messageView;

    private final Button searchBtn;

    private final Button cancelBtn;

    private NBSBookInfo bookInfo;

    public WholeNetSearchDiaolog(Context context) {
        super(context);
        if (context instanceof Activity) {
            // Only an Activity context gives an owner; otherwise getOwnerActivity() stays null and
            // the search button just closes the dialog.
            setOwnerActivity((Activity) context);
        }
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
        // A null book or name shows empty quotes; for example, name "X" with author "Y" gives
        // "全网搜索《X》（Y）？".
        String text = "全网搜索《" + (info != null && info.name != null ? info.name : "") + "》";
        if (info != null && info.author != null && info.author.length() > 0) {
            text = text + "（" + info.author + "）";
        }
        messageView.setText(text + "？");
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog first; cancel ends here.
        dismiss();
        if (v == searchBtn && bookInfo != null && bookInfo.name != null && getOwnerActivity() != null) {
            BookNetMark mark = new BookNetMark();
            try {
                // A null or non-numeric id makes Long.parseLong throw NumberFormatException, so no
                // page opens.
                mark.book_identity = Long.parseLong(bookInfo.id);
            } catch (NumberFormatException e) {
                return; // the search page needs the book id
            }
            mark.book_name = bookInfo.name;
            mark.front_image_url = bookInfo.coverUrl;
            mark.cprs = bookInfo.cprs;
            // The volume count is stored as its decimal text.
            mark.vct = Integer.toString(bookInfo.volumeCount);
            ChargeCenter.openDownloadBookPage(getOwnerActivity(), mark);
        }
    }
}
