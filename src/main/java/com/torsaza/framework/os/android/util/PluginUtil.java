/*
 * Decides which file formats the reader handles and routes PDF files and comic viewing to
 * separately installed plugin apps. getExt strips any scheme with KJFileUrl.stripScheme and
 * uppercases the extension, and isSupported and isPluginFormat check it against fixed lists.
 * startPlugin and startComicPlugin read the global ApplicationInfo.setting to honor the enable
 * switches. They install the bundled APK from assets when the plugin package is missing, and
 * otherwise launch the plugin with startActivityForResult.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import java.io.File;
import java.util.Locale;

/**
 * 阅读插件（PDF、漫画）的安装与启动，以及能打开的文件类型
 */
public class PluginUtil {

    /** PDF 插件的包名 */
    public static final String PDF_PLUGIN_PACKAGE = "com.torsaza.plugin.pdf";
    /** 漫画插件的包名 */
    public static final String COMIC_PLUGIN_PACKAGE = "com.torsaza.plugin.comic";
    /** assets 中 PDF 插件的安装包 */
    public static final String PDF_PLUGIN_APK = "开卷PDF插件.apk";
    /** assets 中漫画插件的安装包 */
    public static final String COMIC_PLUGIN_APK = "开卷漫画插件.apk";

    /** 传给漫画插件的参数：格式名、文件路径、内嵌文件路径 */
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_INNER_FILE_PATH = "innerFilePath";

    /** 阅读器或插件能打开的文件格式（扩展名，大写） */
    private static final String[] FORMATS = { "TXT", "LOG", "UMD", "KEB", "CHM", "ZIP", "RAR", "PDB", "HTM",
            "HTML", "XHTML", "FB2", "EPUB", "BMP", "JPG", "JPEG", "PNG", "GIF", "CBZ", "CBR", "PDF" };
    /** 要用 PDF 插件打开的格式 */
    private static final String[] PDF_FORMATS = { "PDF" };

    /**
     * 文件是否为能打开的格式（按扩展名，不区分大小写，可带 file:// 前缀）
     */
    public static boolean isSupported(String path) {
        String ext = getExt(path);
        return ext != null && contains(FORMATS, ext);
    }

    /**
     * 扩展名（不区分大小写）是否为要用插件打开的格式
     */
    public static boolean isPluginFormat(String ext) {
        // The extension is uppercased with Locale.US so that "pdf" matches; PDF is the only entry
        // in the list.
        return ext != null && contains(PDF_FORMATS, ext.toUpperCase(Locale.US));
    }

    /**
     * 需要插件的文件交给插件打开；插件设置中关掉的插件不用。
     *
     * @return 0：不需要插件或插件已关，由阅读器打开；1：需要的插件未安装（已开始安装）或打不开，不要再打开；
     *         2：已交给插件，阅读器关闭并把书加入书架
     */
    public static int startPlugin(Activity activity, String path, int requestCode) {
        String ext = getExt(path);
        ViewerSetting setting = ApplicationInfo.setting;
        // A null setting applies no switch. A disabled PDF plugin returns 0, so the reader opens
        // the file itself.
        if (activity == null || !isPluginFormat(ext)
                || (setting != null && !setting.pluginSetting.pdfIsEnable)) {
            return 0;
        }
        // When the plugin is missing, the bundled install starts and the caller is told not to
        // open the file now.
        if (!AndroidHardware.isAppExist(activity, PDF_PLUGIN_PACKAGE)) {
            installPdfPlugin(activity);
            return 1;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PDF_PLUGIN_PACKAGE);
        intent.setDataAndType(Uri.fromFile(new File(KJFileUrl.stripScheme(path))), "application/pdf");
        try {
            activity.startActivityForResult(intent, requestCode);
            return 2;
        } catch (ActivityNotFoundException e) {
            return 1;
        }
    }

    /**
     * 安装 PDF 插件。
     *
     * @return true：已开始安装；false：插件已经安装
     */
    public static boolean installPdfPlugin(Context context) {
        if (AndroidHardware.isAppExist(context, PDF_PLUGIN_PACKAGE)) {
            return false;
        }
        AndroidHardware.installAssetsApk(context, PDF_PLUGIN_APK);
        return true;
    }

    /**
     * 用漫画插件浏览书中的图片，插件未安装时开始安装；插件设置中关掉时不用
     */
    public static void startComicPlugin(Activity activity, String formatName, String filePath,
            String innerFilePath, int requestCode) {
        ViewerSetting setting = ApplicationInfo.setting;
        if (activity == null || filePath == null || (setting != null && !setting.pluginSetting.comicIsEnable)) {
            return;
        }
        if (!AndroidHardware.isAppExist(activity, COMIC_PLUGIN_PACKAGE)) {
            AndroidHardware.installAssetsApk(activity, COMIC_PLUGIN_APK);
            return;
        }
        // The plugin's launcher intent is preferred; otherwise an ACTION_VIEW intent bound to the
        // package is used.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(COMIC_PLUGIN_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(COMIC_PLUGIN_PACKAGE);
        }
        intent.putExtra(EXTRA_FORMAT, formatName);
        intent.putExtra(EXTRA_FILE_PATH, KJFileUrl.stripScheme(filePath));
        intent.putExtra(EXTRA_INNER_FILE_PATH, innerFilePath);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the intent, the bundled APK is installed again.
            AndroidHardware.installAssetsApk(activity, COMIC_PLUGIN_APK);
        }
    }

    private static String getExt(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(KJFileUrl.stripScheme(path)).getName();
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in "book.", means there is no extension. "a.tar.gz" gives
        // "GZ".
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toUpperCase(Locale.US);
    }

    private static boolean contains(String[] list, String s) {
        for (String item : list) {
            if (item.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
