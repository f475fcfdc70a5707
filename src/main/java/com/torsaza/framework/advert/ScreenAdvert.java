/*
 * Handles full-screen ads: when ad data arrives, it downloads the image of each ad whose type is
 * "1" into the cover directory. The download writes to a temporary file and renames it when done.
 * The path is then stored under the "hasAdvertImage" preference and sent on the "loadScreenAd" bus
 * topic. The "imageLoaded" preference records whether the last download finished, so a file
 * already on disk is reused only when that flag says "true" and is deleted otherwise.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.simple.eventbus.EventBus;

public class ScreenAdvert extends Advert {

	public ScreenAdvert(int adType) {
		super(adType);
	}

	@Override
	void setAdvertData(List<? extends Object> data) {
		// An empty list stores an empty path under "hasAdvertImage" and skips super, so the stored
		// advert data is not replaced.
		if (ValueUtil.isListEmpty(data)) {
			ReferenceUtils.setString(mContext, "hasAdvertImage", "");
		} else {
			super.setAdvertData(data);

			// Cast through the raw List because the stored data is typed as a list of Object.
			for (AdvertInfo advertInfo : (List<AdvertInfo>) (List) getAdvertData()) {
				// 类型为 1 的广告需要下载图片
				if ("1".equals(advertInfo.getiAdvType())) {
					downloadAdvertImage(mContext, advertInfo);
				}
			}
		}
	}

	@Override
	void doClick(Context context, View view, Object obj) {
		// obj has to be an AdvertInfo, otherwise the cast throws.
		AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) obj);
	}

	public void downloadAdvertImage(final Context context, AdvertInfo data) {
		if (AndroidHardware.getExternalStoragePath() == null || ValueUtil.isEmpty(data) || context == null) {
			return;
		}
		final String imageUrl = data.getVcImgUrl();
		// The local file is named after the ad's first title plus the URL's extension, so two ads
		// sharing a title share one file.
		String fileName = data.getVcFstTitle();

		try {
			int index = imageUrl.lastIndexOf('.');
			if (index < 7)
				return;
			String type = imageUrl.substring(index);
			String coverDir = String.valueOf(StorageService.getCoverfDir());
			final String localPath = coverDir + "/" + fileName + type;

			File image = new File(localPath);
			// Compares canonical paths, so a title containing parts such as ".." that resolve
			// outside the cover directory stops the download.
			if (!isInsideDir(new File(coverDir), image)) {
				return;
			}
			if (image.exists()) {
				String loaded = ReferenceUtils.getStringByKey(context, "imageLoaded");
				// Reused only when the last download was recorded as complete; otherwise the file
				// is deleted and downloaded again.
				if (loaded.equalsIgnoreCase("true")) {
					ReferenceUtils.setString(context, "hasAdvertImage", localPath);
					BaseEventNew event = new BaseEventNew.Builder().withInt(1).withString(localPath).build();
					EventBus.getDefault().post(event, "loadScreenAd");
					return;
				} else {
					// 删除可能上次未加载完整的图片
					ReferenceUtils.setString(context, "imageLoaded", "false");
					FileSystem.deleteFile(localPath);
				}
			}

			HttpUtils downloader = new HttpUtils();
			// The image is downloaded to a temporary file and renamed only once complete, so a file
			// at localPath is never partial, whatever the shared flag says.
			downloader.download(imageUrl, localPath + ".tmp", true, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> fileResponse) {
					// If the rename fails, nothing is stored or posted, and the temporary file is
					// left behind.
					if (!fileResponse.result.renameTo(image))
						return;
					ReferenceUtils.setString(context, "hasAdvertImage", localPath);
					BaseEventNew event = new BaseEventNew.Builder().withInt(1).withString(localPath).build();
					EventBus.getDefault().post(event, "loadScreenAd");
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ReferenceUtils.setString(context, "imageLoaded", "false");
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// The flag turns "true" only when the byte count reaches the total, which is
					// what the existence check above relies on.
					if (current >= total)
						ReferenceUtils.setString(context, "imageLoaded", "true");
					else
						ReferenceUtils.setString(context, "imageLoaded", "false");
				}
			});
		} catch (Exception e) {
			// Any exception, such as a null URL failing at lastIndexOf or a canonical-path
			// IOException, is printed and the image is skipped.
			e.printStackTrace();
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling like "/covers2/x" from matching the base
		// "/covers".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
