/*
 * Checks a remote XML version file and offers to install a newer app build. One shared instance
 * from getInstance records one check thread. check applies the daily throttle and the network
 * test, then starts a thread that runs fetch and parse and posts showResult to the main thread.
 * The cancelled flag and the generation counter let removeCheckUpdateTask, or a later check,
 * discard a result that arrives late. showResult compares versionCode with the installed one and
 * shows either toasts (manual mode only) or an install dialog.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查应用新版本。版本说明是放在更新服务器上的 XML：
 * &lt;update&gt;&lt;versionCode&gt;数字&lt;/versionCode&gt;&lt;versionName&gt;…&lt;/versionName&gt;
 * &lt;url&gt;安装包地址&lt;/url&gt;&lt;desc&gt;更新说明&lt;/desc&gt;&lt;/update&gt;
 */
public class OnlineUpdateVerionManager {

    /** 用户手动检查：没有新版本或检查失败也给出提示，且不受检查间隔限制 */
    public static final int MODE_MANUAL = 3;
    /** 自动检查的最短间隔 */
    public static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
    /** 版本说明的地址（主机为占位名，由设置指向本机服务器） */
    public static final String UPDATE_XML_URL = "https://" + ApplicationInfo.HTTP_UPDATWE_XML + "/update/android.xml";

    /**
     * Connect and read timeout for fetching the XML, in milliseconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Created lazily in getInstance, which is synchronized, so concurrent first calls get the same
     * object.
     */
    private static OnlineUpdateVerionManager instance;

    /**
     * Main-looper handler; results are posted here so that toasts and dialogs are created on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread checkThread;
    /**
     * volatile so that a write from a thread calling removeCheckUpdateTask is seen where the
     * posted result is checked.
     */
    private volatile boolean cancelled;
    /**
     * Incremented for each started check. A posted result whose captured value no longer matches
     * is dropped.
     */
    private volatile int generation;

    public static synchronized OnlineUpdateVerionManager getInstance() {
        if (instance == null) {
            instance = new OnlineUpdateVerionManager();
        }
        return instance;
    }

    /**
     * 现在能否检查：有网络且没有正在进行的检查
     */
    public synchronized boolean isReady(Activity activity) {
        // Uses the same alive-thread test as check, plus the network test.
        return (checkThread == null || !checkThread.isAlive()) && AndroidHardware.networkIsAvailable(activity);
    }

    /**
     * 在后台取版本说明，比本机版本新时询问是否下载安装。
     *
     * @param mode 3 为用户手动检查；其他为自动检查，距上次检查不足一天时不检查
     */
    public synchronized void check(final Activity activity, final ViewerSetting setting, final int mode) {
        // A call is ignored while the recorded check thread is still alive.
        if (activity == null || (checkThread != null && checkThread.isAlive())) {
            return;
        }
        long now = System.currentTimeMillis();
        // Automatic checks are skipped while less than CHECK_INTERVAL has passed since
        // lastUpdateTime. The now >= lastUpdateTime test keeps a stored time later than now from
        // suppressing checks. Example: a last check 10 hours ago is skipped; one 25 hours ago
        // proceeds.
        if (mode != MODE_MANUAL && setting != null && setting.updateSetting != null
                && now - setting.updateSetting.lastUpdateTime < CHECK_INTERVAL
                && now >= setting.updateSetting.lastUpdateTime) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(activity)) {
            if (mode == MODE_MANUAL) {
                Toast.makeText(activity, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The time is stamped before the fetch, so a failed check still counts toward the
        // interval.
        if (setting != null && setting.updateSetting != null) {
            setting.updateSetting.lastUpdateTime = now;
        }
        cancelled = false;
        // The pre-increment gives each check a fresh value to compare against later.
        final int gen = ++generation;
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final VersionInfo info = fetch();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the check was cancelled, a newer check has
                        // started, or the activity is finishing, so nothing is shown on a window
                        // that is going away.
                        if (cancelled || gen != generation || activity.isFinishing()) {
                            return;
                        }
                        showResult(activity, info, mode);
                    }
                });
            }
        }, "update-check");
        checkThread.start();
    }

    /**
     * 取消正在进行的检查，结果不再提示
     */
    public synchronized void removeCheckUpdateTask() {
        cancelled = true;
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        // This clears a result already posted. The cancelled flag catches one posted later by a
        // thread that is still finishing.
        handler.removeCallbacksAndMessages(null);
    }

    private void showResult(final Activity activity, final VersionInfo info, int mode) {
        // A null info means that fetch or parse failed.
        if (info == null) {
            if (mode == MODE_MANUAL) {
                Toast.makeText(activity, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // A version that is not newer, or a missing download url, is treated as up to date.
        if (info.versionCode <= AndroidHardware.getVersionCode(activity) || StringUtil.isEmpty(info.url)) {
            if (mode == MODE_MANUAL) {
                Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (!StringUtil.isEmpty(info.versionName)) {
            msg.append("新版本：").append(info.versionName).append('\n');
        }
        if (!StringUtil.isEmpty(info.desc)) {
            msg.append(info.desc);
        }
        new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(msg.toString())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The url from the XML is mapped through NBSConstant.toServer, the same
                        // mapping that fetch applies to the XML address.
                        AndroidHardware.istallUrlApk(activity, NBSConstant.toServer(info.url));
                    }
                }).setNegativeButton("以后再说", null).show();
    }

    private VersionInfo fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(NBSConstant.toServer(UPDATE_XML_URL)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("User-Agent", "com.torsaza.framework");
            // A non-200 status and any exception both give null, so showResult has a single
            // failure signal.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Pull-parses the XML, tracking the name of the innermost open element. Text inside
     * versionCode, versionName, url or desc (matched case-insensitively, anywhere in the document)
     * fills the matching field. Returns null unless versionCode was read. Non-numeric versionCode
     * text throws NumberFormatException, which fetch turns into null.
     */
    static VersionInfo parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, "UTF-8");
        VersionInfo info = new VersionInfo();
        boolean hasCode = false;
        String tag = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                tag = p.getName();
            } else if (ev == XmlPullParser.END_TAG) {
                // Clearing the name on each end tag makes whitespace after a closed element be
                // ignored instead of overwriting that element's field.
                tag = null;
            } else if (ev == XmlPullParser.TEXT && tag != null) {
                String text = p.getText().trim();
                if ("versionCode".equalsIgnoreCase(tag)) {
                    info.versionCode = Integer.parseInt(text);
                    hasCode = true;
                } else if ("versionName".equalsIgnoreCase(tag)) {
                    info.versionName = text;
                } else if ("url".equalsIgnoreCase(tag)) {
                    info.url = text;
                } else if ("desc".equalsIgnoreCase(tag)) {
                    info.desc = text;
                }
            }
        }
        return hasCode ? info : null;
    }

    /**
     * Holds the parsed fields. versionCode stays 0 and the strings stay null when their element is
     * absent.
     */
    static class VersionInfo {
        int versionCode;
        String versionName;
        String url;
        String desc;
    }
}
