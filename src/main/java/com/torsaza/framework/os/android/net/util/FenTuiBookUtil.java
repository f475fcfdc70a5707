/*
 * Opens a book for reading: it fetches the book's info by id and hands it to a ChargeCenter,
 * either for one chosen chapter or, as Gson JSON, for the whole book. openBook stores the volume
 * and chapter and sets a one-shot flag before requesting; open reads and clears it, so a later
 * plain openFentuiBook reads the whole book. Channel values from setChannl are applied only when
 * setTool supplied a ChargeCenter; otherwise a new one is made and the channel version is
 * "fengtui".
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.google.gson.Gson;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

public class FenTuiBookUtil {

	private Context ctx;
	private ChargeCenter tool;
	private String volumeId;
	private String channelVersion;
	private String coid;
	private String channelRwy;
	private int chapterIndex;
	
	private boolean isCurChapter = false;
	
	public FenTuiBookUtil(Context ctx) {
		this.ctx = ctx;
	}
	
	public void setTool(ChargeCenter tool) {
		this.tool = tool;
	}
	
	public void setChannl(String ChannelVersion,String coid,String channelRwy) {
		this.channelVersion = ChannelVersion;
		this.coid = coid;
		this.channelRwy = channelRwy;
	}
	
	public void openBook(String bookId,String vid,int chapterId) {

		this.volumeId = vid;
		// chapterId is 1-based and stored 0-based, so chapter 3 becomes index 2; chapterId 0 or
		// below gives a negative index, which open reads as a whole-book request.
		this.chapterIndex = chapterId-1;
		
		// This applies only to the open that follows and is cleared once its book info is
		// handled.
		isCurChapter = true;
		openFentuiBook(bookId);
	}
	
	public void openFentuiBook(String bookId) {
	 
			
			NBSApiCallback nbsApiCallback = new NBSApiCallback() {
				@Override
				public void onFinished(Object obj) {
					if (obj != null && obj instanceof NBSBookInfo) {
						NBSBookInfo info = (NBSBookInfo) obj;
						open(info);
					} else {
						ToastHelper.show(ctx, R.string.js_all_error);
					}
				}
			};
			WaitDialog waitDialog = new WaitDialog(ctx, true);
			ApplicationInfo.nbsApi.OpenFenTuiBook(ctx, bookId, nbsApiCallback, waitDialog);
	}
	
	private void open(NBSBookInfo info) {
		// Read and cleared before any check, so the flag set by openBook applies to this book
		// only.
		boolean curChapter = isCurChapter;
		isCurChapter = false;
		if (info == null) {
			ToastHelper.show(ctx, R.string.js_all_error);
			return;
		}
		
		ChargeCenter center = tool;
		if (center==null) {
			center = new ChargeCenter(ctx);
			info.cv = "fengtui";
		}
		else {
			info.cv = channelVersion;
			info.coid = coid;
			info.rwy = channelRwy;
		}
		if (curChapter&&chapterIndex>-1) {//打开指定章节
			// Both branches leave exactly one volume holding volumeId and the chapter index.
			if (info.vols!=null&&info.vols.size()>0) {
				info.vols.clear();
				NBSBookVolume volume = new NBSBookVolume();
				volume.id = volumeId;
				volume.index = chapterIndex;
				info.vols.add(volume);
			}
			else {
				info.vols = new NBSBookVolumeSet();
				NBSBookVolume volume = new NBSBookVolume();
				volume.id = volumeId;
				volume.index = chapterIndex;
				info.vols.add(volume);
			}
			
			center.oneChapterRead(info);
		}
		else {
			String fentuiJson = new Gson().toJson(info);
			center.OnlineRead(fentuiJson);
		}
		
	}
	
}
