/*
 * Web page for one book found by a network-wide search, with a download button in the title bar.
 * The book is handed over through the static bookInfo, which setBookInfo sets before launch.
 * Tapping the button runs download. Its callback counts the downloaded chapters and passes the
 * count to toShelf, which adds the book to the shelf if needed. shelved then records the count,
 * refreshes the shelf page, sets a flag in AppManager and closes this screen.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;

import java.util.List;

/**
 * 全网搜索一本书的下载网页. 地址在 IP_WAP_URL 中, 书的信息在打开前由 setBookInfo 给出.
 * 标题栏的"下载本书"经 ChargeCenter.batchWithoutCopyrightChapter 从第一章起下载这本书的章节,
 * 下载后书放上书架并记下已下载的章数, 然后回到书架.
 */
public class SearchWapActivity extends WAPActivity {
    /**
     * The field is static, so it outlives the activity and is shared by every instance. The last
     * value set wins.
     */
    private static NBSBookInfo bookInfo;

    public static void setBookInfo(NBSBookInfo info) {
        bookInfo = info;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // When there is no book name, the title set by the base class stays.
        if (bookInfo != null && bookInfo.name != null) {
            setTitle(bookInfo.name);
        }
    }

    @Override
    protected void intialActionBar() {
        // density turns the 12dp side padding into pixels. At density 2 the padding is 24px.
        final float dsty = getResources().getDisplayMetrics().density;
        TextView download = new TextView(this);
        download.setText(R.string.whole_net_download);
        download.setTextColor(Color.WHITE);
        download.setTextSize(15);
        download.setGravity(Gravity.CENTER);
        download.setPadding((int) (12 * dsty), 0, (int) (12 * dsty), 0);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        rightPanel.addView(download, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void download() {
        // The static field is copied into a final local, so the callback works on the book that
        // was current when the download started, even if setBookInfo is called again in the
        // meantime.
        final NBSBookInfo info = bookInfo;
        if (info == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        new ChargeCenter(this).batchWithoutCopyrightChapter(info, 0, 0, false, new NBSApiCallback() {
            @Override
            public void onFinished(Object cached) {
                // The result counts only when it is a List. Any other value counts as zero
                // chapters, and toShelf then does nothing.
                toShelf(info, cached instanceof List ? ((List<?>) cached).size() : 0);
            }
        });
    }

    // 书放上书架（已在书架中时只更新下载数），回到书架
    private void toShelf(final NBSBookInfo info, final int downCount) {
        final String userId = ApplicationInfo.nbsApi.getUserName();
        final StorageService sto = StorageService.instance();
        // Nothing is shelved when there is no storage or when no chapter was downloaded.
        if (sto == null || downCount < 1) {
            return;
        }
        // A book already on this user's shelf skips the bookmark step and only gets its download
        // count updated.
        if (sto.hasTheBook(info.id, userId)) {
            shelved(sto, info, userId, downCount);
            return;
        }
        info.createBookMarkFromBookInfo(this, info, userId, new NBSApiCallback() {
            @Override
            public void onFinished(Object rtn) {
                // Only the string "1" means the bookmark was created. Any other value leaves the
                // book off the shelf and keeps the page open.
                if ("1".equals(rtn)) {
                    shelved(sto, info, userId, downCount);
                }
            }
        });
    }

    private void shelved(StorageService sto, NBSBookInfo info, String userId, int downCount) {
        sto.insertDownCounts(info.id, userId, downCount);
        if (ApplicationInfo.nbookShelfPage != null) {
            ApplicationInfo.nbookShelfPage.refreshShelf();
        }
        // The flag is set before finish, so it is already true when this screen closes.
        AppManager.getInstance().isFromSearchWapActivity = true;
        finish();
    }
}
