/*
 * Shows the chapter list of a local text file and highlights the chapter holding the current read
 * position. When the page is not read-only, it can also regenerate the chapters from a heading
 * marker. setInputParam must be called first: it builds the UI and stores the bookmarks and the
 * read position, then loads the list and the title. Generation runs KJViewer.findAllChapter on a
 * worker thread and saves the result to ApplicationInfo.doc when one exists. It then posts the
 * list to handler, which reloads the page. A tapped row is kept in selBmc, which setResult later
 * hands back to the caller.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;

public class NewLocalChapterPage extends NewChapterPage {

	protected ArrayList<BookmarkWithContent> mBms;

	protected ProgressDialog msgDlg;
	protected ProgressDialog msgDlg2;
	protected boolean isReadOnly = true;
	/**
	 * A value of -1 means no read position, so loadDatas finds no chapter and selIndex stays as it
	 * was.
	 */
	protected long curReadPos = -1;
	protected String file;
	protected String fileFullPath;
	protected BookmarkWithContent selBmc;

	private ArrayList<String> chapterList;
	/**
	 * The order matters because onChapterSelect indexes into this array, and chapterList is built
	 * from these strings in the same order.
	 */
	private int[] chapterUtils = { R.string.chapter_dlg_menu_item_gen_by_volume, R.string.chapter_dlg_menu_item_gen_by_chapter, R.string.chapter_dlg_menu_item_gen_by_section, R.string.chapter_dlg_menu_item_gen_by_part,
			R.string.chapter_dlg_menu_item_gen_by_jie };

	/**
	 * Index in mBms of the highlighted row, or -1 for none; handler resets it before each reload.
	 */
	private int selIndex = -1;

	private int chapCount;

	private Context mContext;

	private MyAdapter adapter;

	public NewLocalChapterPage(Context context) {
		super(context);
		mContext = context;
	}

	public void setInputParam(ArrayList<BookmarkWithContent> chapters, boolean isReadOnly, long curPos, String file, String fullPath) {
		initUI();
		this.mBms = chapters;
		this.isReadOnly = isReadOnly;
		this.file = file;
		this.fileFullPath = fullPath;
		this.curReadPos = curPos;
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		loadDatas();
		setTitle();
	}

	public static class ViewHolder {
		TextView tv1;
		TextView tv2;
		LinearLayout layout;
	}

	@Override
	public void loadDatas() {
		// 将所有菜单加入到列表中
		chapterList = new ArrayList<String>();

		for (int j = 0; j < chapterUtils.length; j++) {
			chapterList.add(String.valueOf(mContext.getResources().getString(chapterUtils[j])));
		}
		if (mBms != null) {
			// 找出当前阅读位置所在的章节
			for (int i = 0; i < mBms.size(); i++) {
				BookmarkWithContent bm = mBms.get(i);
				// The loop keeps the last bookmark whose txtPos is at most curReadPos, reading the
				// list in order. For example, with txtPos values 0, 500 and 1200 and curReadPos
				// 800, i=0 goes on because next is 500, and i=1 stops because next is 1200, so
				// selIndex becomes 1. With curReadPos 2000, the last bookmark has no next, so
				// selIndex becomes 2.
				if (curReadPos < 0 || bm.txtPos > curReadPos)// 未开始读
					continue;
				BookmarkWithContent next = null;
				if (i + 1 < mBms.size())
					next = mBms.get(i + 1);
				if (next != null && next.txtPos > curReadPos) {
					selIndex = i;
					break;
				} else if (next == null) {
					selIndex = mBms.size() - 1;
					break;
				}
			}
		}
		setAdapter();
	}

	protected void setAdapter() {
		if (adapter == null) {
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		setSelectionItem(selIndex);
		
	}

	protected void setTitle() {
		setChapterCount();
		setDropListData(chapterList, "", -1, true);
		// 能生成目录时页上显示生成命令的列表
		setChapterSelectVisible(!isReadOnly);
	}

	private void setChapterCount() {
		String title = mContext.getString(R.string.chapter_dlg_title);
		// With an empty or null list, chapCount is zero.
		chapCount = ValueUtil.isListNotEmpty(mBms) ? mBms.size() : 0; // 章节目录
		title = String.format(title, chapCount);
		setChapterCount(title);
	}

	public void onMenuCmd(int menuId) {
		if (isReadOnly)
			return;

		// Starts at '卷', so an unrecognised menuId generates chapters by volume. The char is
		// widened to int here and cast back to char for findAllChapter.
		int type = '卷';
		if (menuId == R.string.chapter_dlg_menu_item_gen_by_volume) {
			type = '卷';// 分卷
		} else if (menuId == R.string.chapter_dlg_menu_item_gen_by_chapter) {
			type = '章';
		} else if (menuId == R.string.chapter_dlg_menu_item_gen_by_section) {
			type = '回';
		} else if (menuId == R.string.chapter_dlg_menu_item_gen_by_part) {
			type = '集';
		} else if (menuId == R.string.chapter_dlg_menu_item_gen_by_jie) {
			type = '节';
		}

		// The dialog must exist before the thread posts, because handler ignores any message while
		// msgDlg is null.
		msgDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.tips_wait_for_generate_chapter), true, false);
		final int finalType = type;
		new Thread() {
			@Override
			public void run() {
				try {
					// Searches file for headings built from '第' and the chosen marker character.
					ArrayList<BookmarkWithContent> bms = (ArrayList<BookmarkWithContent>) KJViewer.findAllChapter(StorageService.instance(), file, '第', (char) finalType);
					if (ApplicationInfo.doc != null) {
						ApplicationInfo.doc.setChapters(bms);
						ApplicationInfo.doc.saveChapters();
					}
					handler.obtainMessage(1, bms).sendToTarget();
				} catch (Error e) {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Message 1 carries the new list in obj and replaces mBms; message 0 keeps the current mBms
	 * and then shows a failure toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msgDlg != null) {
				msgDlg.dismiss();

				if (msg.what == 1)
					mBms = (ArrayList<BookmarkWithContent>) msg.obj;
				// The title count is refreshed and selIndex cleared so that loadDatas works out
				// the highlight again against the new list.
				setChapterCount();
				selIndex = -1;
				loadDatas();

				if (msg.what == 0)// 生成目录失败
					ToastHelper.show(mContext, R.string.tips_generate_chapter_failed);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 因为这里实例化了一个头部，所以会导致选择的项和数组不匹配，所以减一
		ListView listViw = listView.getRefreshableView();
		// The header row takes list position 0, so later rows are shifted down by one to match
		// mBms indexes.
		if (listViw.getHeaderViewsCount() > 0) {
			if (position > 0) {
				position--;
			}
		}
		if (position >= 0) {
			if (mBms != null) {
				selBmc = (BookmarkWithContent) mBms.get(position);
				if (chapterListener != null)
					chapterListener.onFinish();
			}
		}
	}

	@Override
	public void onChapterSelect(int index) {
		// Maps the drop-list index to the matching menu string id, using the same order as
		// chapterList.
		onMenuCmd(chapterUtils[index]);
	}

	@Override
	public int setResult(Bundle param) {
		int result = 0;
		// Returns -1 with the chosen bookmark under "OP_CHOOSE"; if no row was tapped, it returns
		// 0 and leaves param unchanged.
		if (selBmc != null) {// 选中一个章节字并关闭
			param.putSerializable("OP_CHOOSE", selBmc);
			result = -1;
		}
		return result;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBms == null ? 0 : mBms.size();
		}

		@Override
		public Object getItem(int position) {
			return mBms != null && mBms.size() > position ? mBms.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row gets id 0; rows are identified by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chapter_page_new_item, parent, false);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv_chapter_name);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv_chapter_state);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String info = mBms.get(position).content.toString();

			// The read-position row gets a fixed colour and background; the chapter text is
			// HTML-escaped so that markup characters in it show as plain text.
			if (position == selIndex) {
				holder.tv1.setText(Html.fromHtml("<font color=#56768F>" + TextUtils.htmlEncode(info) + "</font>"));
				holder.layout.setBackgroundResource(R.color.chapter_light_background);
			} else {
				holder.tv1.setText(Html.fromHtml("<font color=#999999>" + TextUtils.htmlEncode(info) + "</font>"));
				holder.layout.setBackgroundResource(R.drawable.chapter_page_new_item_selector);
			}

			return convertView;
		}

	}
}
