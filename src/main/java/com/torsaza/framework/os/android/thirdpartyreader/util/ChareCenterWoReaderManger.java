/*
 * Fetches book details and chapter content for books identified by woid and cwoid through
 * RuqestUtlisWoReader. It keeps each book's chapter list in ThridPartyStaticManger memory and in
 * StorageService, and saves fetched chapter text as cached resource items. The list path is
 * getBookVolums first, then a GetBookInfo request whose chapters getVols turns into NBSBookVolume
 * entries. The content paths look those entries up by index and request the chapter text.
 * Responses with code 9999 and inner code 1004 or 1008 open the WoWebWap activity instead, and the
 * shared is_WoWebWapBack flag decides whether a retry after returning opens it again or is
 * cleared.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookContent;
import com.torsaza.framework.os.android.model.data.BookDetailModel;
import com.torsaza.framework.os.android.model.data.ChapterLstModel;
import com.torsaza.framework.os.android.model.data.CharpterInfoModel;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.net.util.WoReaderBorderCast;
import com.torsaza.framework.os.android.ui.activity.WoWebWap;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

import java.util.List;

public class ChareCenterWoReaderManger extends AbstractChareCenterReaderManger {


	/**
	 * Lazily created by getInstance under the class lock; the private constructor leaves
	 * getInstance as the only way to get an instance.
	 */
	private static ChareCenterWoReaderManger _instance = null;
	// 联通阅读当前执行第一个item,在此只存储为了回调使用
	private NBSBookVolume _firstvolume = null;

	private ChareCenterWoReaderManger() {
	}

	public static synchronized ChareCenterWoReaderManger getInstance() {
		if (_instance == null) {
			_instance = new ChareCenterWoReaderManger();
		}
		return _instance;
	}

	/**
	 * 加入书架,获取联通阅读书籍详情接口
	 * */
	public void getWoBookDetail(final NBSBookInfo bookInfo, final boolean isAddShelft, final NBSApiCallback executeCallBack) {
		// True when the chapter list is already in memory or can be restored from storage; then no
		// request is made and the callback gets 0 at once.
		boolean isExit = getBookVolums(bookInfo.woid);
		if (!isExit) {
			RuqestUtlisWoReader.GetBookInfo(bookInfo.woid, bookInfo.cwoid, new IRequestCallBack() {
				@SuppressLint("NewApi")
				@Override
				public void getResult(Object result) {
					doBookDetailedInfo(bookInfo, isAddShelft, executeCallBack, result);
				}
			});
		} else {
			if (executeCallBack != null) {
				executeCallBack.onFinished(0);
			}
		}
	}

	/**
	 * Handles a GetBookInfo result. A null model reports null to executeCallBack. Otherwise the
	 * chapter count goes into bookInfo.volumeCount and the chapter list is built and stored. Then
	 * either the first chapter is downloaded (shelf add) or executeCallBack gets 0; on the
	 * shelf-add path executeCallBack is not called.
	 */
	private void doBookDetailedInfo(final NBSBookInfo bookInfo, final boolean isAddShelft, final NBSApiCallback executeCallBack, Object data) {
		BookDetailModel bookModel = (BookDetailModel) data;
		if (bookModel != null) {
			int volumecount = bookModel.getChapternum();
			List<ChapterLstModel> chapterLst = bookModel.getChapterLst();
			bookInfo.volumeCount = volumecount;
			NBSBookVolume firstVolume = null;
			// A null or empty chapter list skips createBookInfo and getVols, so firstVolume stays
			// null and no first chapter is downloaded.
			if (chapterLst != null && chapterLst.size() > 0) {
				createBookInfo(bookModel);
				getVols(chapterLst, bookInfo.woid, volumecount, bookInfo.id, bookModel.getBeginchapter());
				// getVols has just set _firstvolume to the first entry of the list it built; it is
				// copied into a local at once.
				firstVolume = _firstvolume;
			}
			if (isAddShelft == true) {
				String username = ApplicationInfo.nbsApi.getUserName();
				//保存最大章节
				StorageService.instance().setBookMaxNum(username, Long.parseLong(bookInfo.id), volumecount);
				final NBSBookVolume firstVol = firstVolume;
				// The first chapter is fetched on a new thread with no listener, so its completion
				// is reported to no caller.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Uses the value captured for this book, not the shared field.
						if (firstVol != null) {
							downWoReaderFirstBook(0, bookInfo, firstVol, null);
						}
					}
				}).start();
			} else {
				if (executeCallBack != null) {
					executeCallBack.onFinished(0);
				}
			}
		} else {
			if (executeCallBack != null) {
				executeCallBack.onFinished(null);
			}
		}
	}

	/**
	 * 获取联通阅读缓存
	 * */
	public void getWoBufferedContent(NBSBookVolume vol, final NBSApiCallback inCallback, final int position, Context mContext, String cwoid, final InnerFileInfo selFile) {
		// Requests one chapter's content asynchronously and reports to inCallback: "gowap" when
		// the WoWebWap page is opened, "error" when nothing came back, or null once
		// saveChargeRequestContent has run. When the response asks for the page but
		// is_WoWebWapBack is already set, the flag is cleared, a toast is shown and inCallback is
		// not called.
		final NBSBookVolume selVol = vol;
		final int pos = position;
		final InnerFileInfo fInfo = selFile;
		final Context c = mContext;
		RuqestUtlisWoReader.GetBookContent(vol.cntindex, vol.chapterallindex, vol.volumeallindex,
				"" + vol.chapterseno, cwoid, new IRequestCallBack() {
					@Override
					public void getResult(Object data) {
						BookContent result = (BookContent) data;
						if (result != null) {
							String code = result.getCode();
							String innercode = result.getInnercode();
							// Code 9999 with inner code 1004 opens WoWebWap with flag 1 the first
							// time. A repeat after returning from the page (is_WoWebWapBack set)
							// clears the flag and shows a message instead of opening the page
							// again.
							if (code.equals("9999") && innercode.equals("1004")) {
								boolean isBackAddress = ThridPartyStaticManger.is_WoWebWapBack();
								if (isBackAddress == false) {
									goWapPage(c, null, selVol, 1, false, true);
									inCallback.onFinished("gowap");
								} else {
									ThridPartyStaticManger.set_WoWebWapBack(false);
									Toast.makeText(c, "手机绑定失败", Toast.LENGTH_SHORT).show();
								}
							} else if (code.equals("9999") && innercode.equals("1008")) {
								// Same handling for inner code 1008, except that the page opens
								// with flag 0.
								boolean isBack = ThridPartyStaticManger.is_WoWebWapBack();
								if (isBack == false) {
									goWapPage(c, null, selVol, 0, false, true);
									inCallback.onFinished("gowap");
								} else {
									ThridPartyStaticManger.set_WoWebWapBack(false);
									Toast.makeText(c, "支付未成功", Toast.LENGTH_SHORT).show();
								}
							} else {
								// Any other code is treated as content; clearing the back flag
								// lets a later request open the page again.
								ThridPartyStaticManger.set_WoWebWapBack(false);
								saveChargeRequestContent(selVol, inCallback, pos, fInfo, result);
							}
						} else {
							ThridPartyStaticManger.set_WoWebWapBack(false);
							Toast.makeText(c, "获取内容失败", Toast.LENGTH_SHORT).show();
							inCallback.onFinished("error");
						}
					}
				});
	}


	/**
	 * 联通阅读数据再次解析然后保存至本地文件
	 * */
	private void saveChargeRequestContent(NBSBookVolume selVol, NBSApiCallback inCallback, int position, InnerFileInfo selFile, BookContent result) {
		// Requires ApplicationInfo.doc to be a TextDocument backed by a KJTextFileKot, or the
		// casts throw ClassCastException. The extracted text becomes an OnlineResourceItem keyed
		// by volumeallindex for the resource currently open.
		String message = result.getMessage();
		String realContent = ThridPartyHelper.RegexContent(message);
		String username = ApplicationInfo.nbsApi.getUserName();
		TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
		KJTextFileKot reader = (KJTextFileKot) txtDoc.getITextFile();
		OnlineResource res = reader.getOnlineResource();
		OnlineResourceItem item = new OnlineResourceItem();
		item.id = selVol.volumeallindex;
		item.innerFilePath = selFile.innerFilePath;
		item.title = selFile.title;
		item.nodeLevel = selFile.nodeLevel;
		item.index = position;
		item.setCache(realContent.getBytes());
		item.key = "key" + selVol.volumeallindex;
		// The stored file number is one-based: position 0 is checked as file 1. An existing file
		// is kept, not overwritten, and inCallback gets null either way.
		boolean isExit = KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, username, res.name, item.index + 1);
		if (!isExit) {
			ThridPartyStaticManger.firstItemSave(item, res.name, res.id);
		}
		inCallback.onFinished(null);
	}

	/**
	 * Builds a WoReaderDBModel from the book's cntindex and beginchapter plus the first chapter of
	 * the first chapter list, and stores it in ThridPartyStaticManger. That first list must have
	 * at least one chapter, and its chapterallindex must parse as a long.
	 */
	private void createBookInfo(BookDetailModel bookModel) {
		List<ChapterLstModel> chapterLst = bookModel.getChapterLst();
		String cntIndex = bookModel.getCntindex();
		long allChpIndex = Long.parseLong(chapterLst.get(0).getCharpterinfo().get(0).getChapterallindex());
		String volumeAllIndex = chapterLst.get(0).getCharpterinfo().get(0).getVolumeallindex();
		long chapterSeNo = chapterLst.get(0).getCharpterinfo().get(0).getChapterseno();
		int beginChp = bookModel.getBeginchapter();
		WoReaderDBModel dbModel = new WoReaderDBModel(cntIndex, "" + allChpIndex, "" + volumeAllIndex, chapterSeNo, beginChp);
		ThridPartyStaticManger.setWoReaderDBModel(dbModel);
	}

	/**
	 * Synchronous variant that waits for GetSynBookContent. It returns the extracted text bytes,
	 * or null when the list for woid is not in memory, when nothing came back, or when the page is
	 * required. In that last case the WoFail flag is set to true.
	 */
	@SuppressLint("NewApi")
	public byte[] getWoBufferContent(int cacheIndex, String woid, String cwoid, INBSApiCallback listener) {
		byte[] cache = null;
		Activity activity = ApplicationInfo.torsazaApp;
		ThridPartyBookVolumeSet nBookList = ThridPartyStaticManger.GetWoBookVolums(woid);
		NBSBookVolumeSet msgBookVolumSet = null;
		if (nBookList != null) {
			msgBookVolumSet = nBookList.getBookVolumList();
		}
		if (msgBookVolumSet != null) {
			// cacheIndex is the chapter's position in the list getVols built, which also equals
			// the entry's index field.
			NBSBookVolume msgItem = msgBookVolumSet.get(cacheIndex);
			BookContent cObj = RuqestUtlisWoReader.GetSynBookContent(msgItem.cntindex, msgItem.chapterallindex, msgItem.volumeallindex,
					"" + msgItem.chapterseno, cwoid);
			if (cObj != null) {
				String code = cObj.getCode();
				String innercode = cObj.getInnercode();
				if (code.equals("9999") && innercode.equals("1004")) {
					boolean isBackAddress = ThridPartyStaticManger.is_WoWebWapBack();
					if (isBackAddress == false) {
						ThridPartyStaticManger.setWoFailFlag(true);
						// isStartForResult true makes goWapPage use plain startActivity on
						// ApplicationInfo.torsazaApp. isChargeReceiverNode false hands listener to
						// a new WoReaderBorderCast.
						goWapPage(activity, listener, msgItem, 1, true, false);
						return null;
					} else {
						ThridPartyStaticManger.set_WoWebWapBack(false);
						ThridPartyStaticManger.setWoFailFlag(true);
						return cache;
					}
				} else if (code.equals("9999") && innercode.equals("1008")) {
					boolean isBack = ThridPartyStaticManger.is_WoWebWapBack();
					if (isBack == false) {
						ThridPartyStaticManger.setWoFailFlag(true);
						goWapPage(activity, listener, msgItem, 1, true, false);
						return null;
					} else {
						ThridPartyStaticManger.set_WoWebWapBack(false);
						ThridPartyStaticManger.setWoFailFlag(true);
						return cache;
					}
				} else {
					ThridPartyStaticManger.set_WoWebWapBack(false);
					String message = cObj.getMessage();
					String realContent = ThridPartyHelper.RegexContent(message);
					// getBytes uses the platform default charset, as every other content-caching
					// path in this class does.
					cache = realContent.getBytes();
					return cache;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Downloads one chapter into the cached resource named by bookInfo; when info is null nothing
	 * happens and listener2 is not called. Entries built by getVols carry the woid as cntindex, so
	 * passing bookInfo.woid matches what the other paths send for those entries.
	 */
	public void downWoReaderFirstBook(final int index, final NBSBookInfo bookInfo, final NBSBookVolume info, final NBSApiCallback listener2) {
		if (info != null) {
			String chapterallindex = info.chapterallindex;
			String volumeallindex = info.volumeallindex;
			String chapterseno = "" + info.chapterseno;
			// The item is built before the request so the callback only has to fill in its cache
			// and key.
			final OnlineResourceItem item = getReaderResItem(index, info);
			IRequestCallBack callBack = new IRequestCallBack() {
				@Override
				public void getResult(Object data) {
					BookContent result = (BookContent) data;
					if (result != null) {
						String message = result.getMessage();
						String realContent = ThridPartyHelper.RegexContent(message);
						byte[] datas = realContent.getBytes();
						item.setCache(datas);
						item.key = "key" + item.id;
						// Saved under the book's name and id; listener2 receives the raw
						// BookContent, not the extracted text.
						ThridPartyStaticManger.firstItemSave(item, bookInfo.name, bookInfo.id);
						if (listener2 != null) {
							listener2.onFinished(result);
						}
					} else {
						if (listener2 != null) {
							listener2.onFinished(null);
						}
					}
				}
			};
			RuqestUtlisWoReader.GetBookContent(bookInfo.woid, chapterallindex, volumeallindex, chapterseno, bookInfo.cwoid, callBack);
		}
	}

	/**
	 * 获取书籍列表获取联通阅读书籍目录
	 * */
	public void shelfReaderBookList(BookNetMark book14, NBSApiCallback backListener) {
		// A cached or restored chapter list answers backListener at once with the same bookmark;
		// otherwise the details are fetched.
		final String woid = book14.woid;
		boolean isExit = getBookVolums(woid);
		if (isExit == false) {
			GetWoReaderDetailed(book14, backListener);
		} else {
			if (backListener != null) {
				backListener.onFinished(book14);
			}
		}
	}

	/**
	 * Fetches details for a bookmark and records the chapter count as the user's max chapter
	 * number. It then rebuilds the chapter list with getVols and sets book14.vct to the count. A
	 * null model reports null; a model without chapters still records the count but calls no
	 * callback.
	 */
	public void GetWoReaderDetailed(final BookNetMark book14, final NBSApiCallback executeCallBack) {
		RuqestUtlisWoReader.GetBookInfo(book14.woid, book14.cwoid, new IRequestCallBack() {
			@SuppressLint("NewApi")
			@Override
			public void getResult(Object data) {
				BookDetailModel bookModel = (BookDetailModel) data;
				if (bookModel != null) {
					int volumecount = bookModel.getChapternum();
					String username = ApplicationInfo.nbsApi.getUserName();
					StorageService.instance().setBookMaxNum(username, book14.book_identity, volumecount);
					List<ChapterLstModel> chapterLst = bookModel.getChapterLst();
					if (chapterLst != null && chapterLst.size() > 0) {
						getVols(chapterLst, book14.woid, volumecount, "" + book14.book_identity, bookModel.getBeginchapter());
						book14.vct = "" + volumecount;
						if (executeCallBack != null) {
							executeCallBack.onFinished(book14);
						}
					}
				} else if (executeCallBack != null) {
					executeCallBack.onFinished(null);
				}
			}
		});
	}

	/**
	 * Returns whether woid's chapter list is available. When memory lacks it, the list is loaded
	 * from StorageService into ThridPartyStaticManger, with the stored list and count wrapped in a
	 * new ThridPartyBookVolumeSet.
	 */
	@SuppressLint("NewApi")
	public boolean getBookVolums(String woid) {
		boolean isExit = true;
		ThridPartyBookVolumeSet nBookList = ThridPartyStaticManger.GetWoBookVolums(woid);
		if (nBookList == null) {
			ThridPartyBookVolumeSet bookList = StorageService.instance().GetBooklistJson(woid);
			if (bookList != null) {
				int volumecount = bookList.getNum();
				ThridPartyBookVolumeSet bookNmark = new ThridPartyBookVolumeSet();
				bookNmark.SetBookVolumLists(bookList.getBookVolumList());
				bookNmark.setNum(volumecount);
				ThridPartyStaticManger.SetWoBookVolums(bookNmark);
			} else {
				isExit = false;
			}
		}
		return isExit;
	}

	/**
	 * 获取章节就是那个目录
	 * */
	private void getVols(List<ChapterLstModel> chapterLst, String cntIndex, int volumecount, String bookid, int beginChp) {
		// Only the first ChapterLstModel is read. Each CharpterInfoModel in it becomes an
		// NBSBookVolume whose index is its list position, with iscp 0 and cntindex set to the
		// passed value.
		NBSBookVolumeSet nBookList = new NBSBookVolumeSet();
		ChapterLstModel chapterModel = chapterLst.get(0);
		if (chapterModel != null) {
			List<CharpterInfoModel> charpterinfo = chapterModel.getCharpterinfo();
			for (int i = 0; i < charpterinfo.size(); i++) {
				CharpterInfoModel cpInfo = charpterinfo.get(i);
				NBSBookVolume cpItem = new NBSBookVolume();
				cpItem.name = cpInfo.getChaptertitle();
				cpItem.id = cpInfo.getChapterid();
				int chapterSeno = cpInfo.getChapterseno();
				cpItem.index = i;
				cpItem.chapterallindex = cpInfo.getChapterallindex();
				cpItem.volumeallindex = cpInfo.getVolumeallindex();
				cpItem.cntindex = cntIndex;
				cpItem.chapterseno = chapterSeno;
				int purchaseType = 1;
				// Chapters up to and including beginChp get purchaseType 1 and later ones get 2:
				// with beginChp 10, chapterseno 10 gives 1 and 11 gives 2.
				if (chapterSeno <= beginChp) {
					purchaseType = 1;
				} else {
					purchaseType = 2;
				}
				cpItem.purchaseType = purchaseType;
				cpItem.iscp = 0;
				nBookList.add(cpItem);
			}
			if (nBookList != null) {
				// _firstvolume is overwritten on every call. The list is cached in memory, and its
				// JSON is saved with the book id and count.
				_firstvolume = nBookList.get(0);
				String allDataJson = _gson.toJson(nBookList);
				ThridPartyBookVolumeSet bookNmark = new ThridPartyBookVolumeSet();
				bookNmark.SetBookVolumLists(nBookList);
				bookNmark.setNum(volumecount);
				ThridPartyStaticManger.SetWoBookVolums(bookNmark);
				StorageService.instance().InsertWoReaderColumBookList(cntIndex, allDataJson, bookid, true, volumecount);
			}
		}
	}

	/**
	 * 联通阅读目录选择执行备读和预缓存
	 * */
	public void getWoContent(final TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem Chapter, final boolean next, AndroidKJViewer viewer, ProgressDialog progressDlg) {
		// The chapter list for res.woid must already be in memory, since nBook is used without a
		// null check; Chapter.index selects the entry.
		ThridPartyBookVolumeSet nBook = ThridPartyStaticManger.GetWoBookVolums(res.woid);
		final NBSBookVolume dingYue2 = nBook.getBookVolumList().get(Chapter.index);
		if (dingYue2 != null) {
			// Runs when the page flow reports back. It opens the next or previous file unless
			// isGoback is set, in which case it only resets isGoback.
			final INBSApiCallback paymentComplete = new NBSApiCallback() {
				@Override
				public void onFinished(Object data) {
					if (ThridPartyStaticManger.isGoback == false) {
						openPage(txtDoc, next);
					} else {
						ThridPartyStaticManger.isGoback = false;
					}
				}
			};

			RuqestUtlisWoReader.GetBookContent(dingYue2.cntindex, dingYue2.chapterallindex, dingYue2.volumeallindex,
					"" + dingYue2.chapterseno, res.cwoid, new IRequestCallBack() {
						@Override
						public void getResult(Object data) {
							BookContent result = (BookContent) data;
							// The dialog is closed before the result is examined, on success and
							// failure alike.
							if (progressDlg != null) {
								progressDlg.dismiss();
							}
							if (result != null) {
								doBackRelust(txtDoc, res, Chapter, next, viewer, paymentComplete, result, dingYue2);
							} else {
								Toast.makeText(viewer.getActivity(), "获取内容超时", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	/**
	 * Same code handling as getWoBufferedContent but with no toasts. Inner code 1004 opens the
	 * page with flag 1 and 1008 with flag 0, handing paymentComplete to a WoReaderBorderCast. Any
	 * other code saves the content into Chapter and then moves to the next or previous file.
	 */
	private void doBackRelust(final TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem Chapter, final boolean next, AndroidKJViewer viewer,
							  final INBSApiCallback paymentComplete, BookContent result, final NBSBookVolume dingYue2) {
		String code = result.getCode();
		String innercode = result.getInnercode();
		if (code.equals("9999") && innercode.equals("1004")) {
			boolean isBack = ThridPartyStaticManger.is_WoWebWapBack();
			if (isBack == false) {
				goWapPage(viewer.getActivity(), paymentComplete, dingYue2, 1, false, false);
			} else {
				ThridPartyStaticManger.set_WoWebWapBack(false);
			}
		} else if (code.equals("9999") && innercode.equals("1008")) {
			boolean isBack = ThridPartyStaticManger.is_WoWebWapBack();
			if (isBack == false) {
				goWapPage(viewer.getActivity(), paymentComplete, dingYue2, 0, false, false);
			} else {
				ThridPartyStaticManger.set_WoWebWapBack(false);
			}
		} else {
			ThridPartyStaticManger.set_WoWebWapBack(false);
			this.loadReaderContent(res, Chapter, result);
			this.openPage(txtDoc, next);
		}
	}

	/**
	 * Opens WoWebWap with the chapter's four identifiers and the flag. With isStartForResult false
	 * the context must be an Activity, and the request code is 7 for flag 1 and 6 otherwise; with
	 * true, plain startActivity is used. A WoReaderBorderCast is built only when
	 * isChargeReceiverNode is false.
	 */
	private void goWapPage(Context context, INBSApiCallback paymentComplete, NBSBookVolume dingYue2, int flag, boolean isStartForResult, boolean isChargeReceiverNode) {
		Intent intent = new Intent(context, WoWebWap.class);
		intent.putExtra("flag", flag);
		intent.putExtra("cntindex", dingYue2.cntindex);
		intent.putExtra("chapterallindex", dingYue2.chapterallindex);
		intent.putExtra("volumeallindex", dingYue2.volumeallindex);
		intent.putExtra("chapterseno", "" + dingYue2.chapterseno);
		if (isChargeReceiverNode == false) {
			new WoReaderBorderCast(context, paymentComplete);
		}
		if (isStartForResult == false) {
			int requestCode = 6;
			if (flag == 1) {
				requestCode = 7;
			}
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Extracts the text, caches it on Chapter under the key "key" plus its id, and saves it for
	 * the resource.
	 */
	private void loadReaderContent(OnlineResource res, OnlineResourceItem Chapter, BookContent result) {
		String message = result.getMessage();
		String realContent = ThridPartyHelper.RegexContent(message);
		byte[] datas = realContent.getBytes();
		Chapter.setCache(datas);
		Chapter.key = "key" + Chapter.id;
		ThridPartyStaticManger.firstItemSave(Chapter, res.name, res.id);
	}

	private void openPage(final TextDocument txtDoc, final boolean next) {
		if (next) {
			txtDoc.openNextInnerFile();
		} else {
			txtDoc.openPrevInnerFile();
		}
	}

}
