/*
 * Queues an ad's app download with the system DownloadManager. The address must be http or https,
 * the file name comes from the trimmed app name, and the URL goes through NetUtils.toServer before
 * the request is enqueued.
 */
package zsjh.advertising.system.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

/**
 * 下载广告中的应用（系统下载管理器），文件存到应用的下载目录 "<应用名>.apk"。
 */
public class DownloadUtils {
    private Context mContext;
    private String mPackageName;

    /**
     * @param packageName 展示广告的应用包名，写在下载说明中
     */
    public DownloadUtils(Context context, String packageName) {
        // Keeps the application context where there is one, so no Activity is held.
        this.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mPackageName = packageName;
    }

    /**
     * 开始下载；地址不对或没有下载管理器时只提示失败
     */
    public void startDownLoad(String appName, String url) {
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null || url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, null or blank gives "app", and " Reader " gives "Reader".
        String name = (appName == null || appName.trim().length() == 0) ? "app" : appName.trim();
        // 文件名中不能有路径分隔符
        name = name.replace('/', '_').replace('\\', '_');
        // The scheme check above runs on the original address, before any placeholder host is
        // rewritten.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(NetUtils.toServer(url)));
        request.setTitle(name);
        request.setDescription(mPackageName != null ? mPackageName : name);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, name + ".apk");
        manager.enqueue(request);
        // Shown once the request is queued; completion is reported by the system notification.
        Toast.makeText(mContext, "开始下载" + name, Toast.LENGTH_SHORT).show();
    }
}
