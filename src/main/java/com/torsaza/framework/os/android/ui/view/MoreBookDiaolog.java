/*
 * Presents a bottom-anchored, full-width dialog of shortcuts for adding books: limited-time free
 * books, local books, book search and a book-store entry. show() calls super.show() and then
 * initView(), which inflates the layout once and sets the window size, gravity and slide
 * animation. It then finds the four text views and attaches the shared listener to three of them.
 * The book-store entry gets its handler only through setGotoUserCenter, which must run after
 * show() because that view field is assigned there.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ReadHistoryData;
import com.torsaza.framework.os.android.net.util.UserAnalyseCountUtil;
import com.torsaza.framework.os.android.ui.activity.SearchPageActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.umeng.UmengService;

/**
 * 添加更多书籍弹窗
 */
public class MoreBookDiaolog extends AlertDialog {
	private Context mContext;
	private LayoutInflater mInflater;
	private View view;
	private boolean isShowed = false;
	private TextView tvLimitFree, tvGoBookStore, tvLocalBook, tvSearchBook;

	/**
	 * Every tap dismisses the dialog before acting. Free books and search first check the network
	 * and show the open-network prompt when it is off. Free books also require a logged-in user
	 * before opening the web list and counting the click, while their Umeng event is sent in every
	 * case.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			int id = view.getId();
			if (id == R.id.tvLimitFree) { // 限时免费
				if (!AndroidHardware.networkIsAvailable(mContext)) {
					ApplicationInfo.youNeedToOpenNet(mContext);
				} else {
					if (ApplicationInfo.logined(mContext)) {
						String url = ApplicationInfo.nbsApi.getFreeBookUrl(mContext);
						// The context is cast to Activity here, so it must be one when this entry
						// is tapped.
						WebBookListActivity.open((Activity) mContext, url, null, null, R.string.recent_page_book_store);
						UserAnalyseCountUtil.onClickCount(mContext, "local_bkshelf_free_5");
					}
				}
				UmengService.Shouye_tianjiashuji_xianmian(mContext);
			} else if (id == R.id.tvLocalBook) { // 添加本地书籍
				ReadHistoryData.getInstance().openLocalBook(mContext);
			} else if (id == R.id.tvSearchBook) { // 搜索书籍
				if (!AndroidHardware.networkIsAvailable(MoreBookDiaolog.this.mContext)) {
					ApplicationInfo.youNeedToOpenNet(MoreBookDiaolog.this.mContext);
				} else {
					Intent i = new Intent(mContext, SearchPageActivity.class);
					mContext.startActivity(i);
					UmengService.Shouye_tianjiashuji_sousuo(mContext);
				}
			}

		}
	};

	public MoreBookDiaolog(Context context) {
		this(context, R.style.Theme_Dialog_Base);
	}

	public MoreBookDiaolog(Context context, int nTheme) {
		super(context, nTheme);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
	}

	private void initView() {
		// The view is inflated once and reused on later shows, while the view lookups and
		// listeners are redone each time.
		if (this.view == null) {
			this.view = mInflater.inflate(R.layout.dialog_more_book, null);
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params); /* 设置 布局参数 */
		getWindow().setBackgroundDrawable(new BitmapDrawable()); /* 弹出框背景 */
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.AnimBottom);
		setCanceledOnTouchOutside(true);
		setContentView(this.view);

		tvLimitFree = (TextView) view.findViewById(R.id.tvLimitFree);
		tvGoBookStore = (TextView) view.findViewById(R.id.tvGoBookStore);
		tvLocalBook = (TextView) view.findViewById(R.id.tvLocalBook);
		tvSearchBook = (TextView) view.findViewById(R.id.tvSearchBook);

		tvLimitFree.setOnClickListener(listener);
		tvLocalBook.setOnClickListener(listener);
		tvSearchBook.setOnClickListener(listener);
	}

	@Override
	public void show() {
		if (!isShowed) {
			isShowed = true;
		}
		super.show();
		initView();
	}

	public void setGotoUserCenter(View.OnClickListener l) {
		// The listener stays in place across shows because initView finds the same reused inflated
		// view each time.
		tvGoBookStore.setOnClickListener(l);
	}

}
