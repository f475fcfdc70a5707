/*
 * Small static helpers over Android APIs. They mostly return quietly, or give null or an empty
 * value, when an argument is null or a lookup fails; getDisplayHeight and getStatusBarHeight have
 * no such check. URL parameter parsing and file saving share the private decode and close helpers.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android 常用操作：剪贴板、分享、屏幕尺寸、版本、快捷方式、附件保存等
 */
public class AndroidUtil {

    /**
     * The launcher broadcast used to add a home-screen shortcut on versions before O.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * 复制文字到剪贴板
     */
    public static void copyToClipboard(Context context, CharSequence text) {
        if (context == null || text == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The label "text" names the clip only; the copied content is the given text.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * 用系统的分享选择框分享文字
     */
    public static void shareText(Context context, CharSequence text) {
        if (context == null || text == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        // A chooser with a null title, so the system shows its default picker title.
        Intent chooser = Intent.createChooser(send, null);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * 屏幕高度（像素）
     */
    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度（像素），取不到时为 0
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which gives 0 here.
        return (id > 0) ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 显示或隐藏状态栏（全屏）
     */
    public static void setStatusBar(Activity activity, boolean show) {
        if (activity == null) {
            return;
        }
        if (show) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 网址中的查询参数，值已解码。例如 "a?bid=1&op=x" 得到 {bid=1, op=x}；没有查询部分时为空 Map，url 为 null 时返回 null。
     */
    public static Map<String, String> getUrlParams(String url) {
        if (url == null) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        String query = url.substring(q + 1);
        // The fragment is cut off first, so "a?bid=1&op=x#top" gives {bid=1, op=x}.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            // Empty pieces, from "&&" or a trailing "&", are skipped.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair with no "=" maps to an empty value, so "flag" gives flag="". The first "="
            // splits, so "k=a=b" gives k="a=b".
            String name = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            // A repeated name keeps its last value, in the position where it first appeared.
            params.put(decode(name), decode(value));
        }
        return params;
    }

    /**
     * 应用的版本名，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (name == null) ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 应用的启动 Intent，未安装或包名为空时为 null
     */
    public static Intent getlaunchIntent(Context context, String packageName) {
        if (context == null || packageName == null || packageName.length() == 0) {
            return null;
        }
        // Returns null when the package has no launchable activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * 在桌面建立打开这本书的快捷方式，点击后以 VIEW file:// 打开本应用
     */
    public static void pinToStart(Context context, String filePath) {
        if (context == null || filePath == null || filePath.length() == 0) {
            return;
        }
        // The app's launch intent is reused when present; otherwise an intent limited to this
        // package is used. Either way it is turned into a VIEW of the file.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            open = new Intent();
            open.setPackage(context.getPackageName());
        }
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.fromFile(new File(filePath)));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String label = new File(filePath).getName();
        // Removes only the last extension: "novel.txt" becomes "novel". A name starting with its
        // only dot, such as ".hidden", stays whole.
        int dot = label.lastIndexOf('.');
        if (dot > 0) {
            label = label.substring(0, dot);
        }
        int iconRes = context.getApplicationInfo().icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm != null && sm.isRequestPinShortcutSupported()) {
                // The id is built from the file path, so pinning the same path again reuses the
                // same id.
                ShortcutInfo.Builder b = new ShortcutInfo.Builder(context, "book:" + filePath)
                        .setShortLabel(label).setIntent(open);
                if (iconRes != 0) {
                    b.setIcon(Icon.createWithResource(context, iconRes));
                }
                // Only asks the launcher; the user may still refuse, and nothing is reported back.
                sm.requestPinShortcut(b.build(), null);
            }
        } else {
            Intent add = new Intent(ACTION_INSTALL_SHORTCUT);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            // Asks the launcher not to add a second copy of the same shortcut.
            add.putExtra("duplicate", false);
            if (iconRes != 0) {
                add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, iconRes));
            }
            context.sendBroadcast(add);
        }
    }

    /**
     * 把 content:// 附件保存到 dir 下，文件名取附件的显示名（去掉路径部分）。
     *
     * @return 保存后的完整路径，失败时为 null
     */
    public static String saveEmailAttachment(Activity activity, Uri uri, String dir) {
        if (activity == null || uri == null || dir == null) {
            return null;
        }
        ContentResolver cr = activity.getContentResolver();
        String name = null;
        Cursor c = null;
        try {
            // The display name comes from the provider; if the query fails or finds no row, the
            // last path segment of the URI is tried.
            c = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (Exception e) {
            name = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            return null;
        }
        // Keeps only the last path segment, so "a/b/c.pdf" saves as "c.pdf" directly in dir. "."
        // and ".." are refused because they are not file names.
        name = new File(name).getName();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }
        File folder = new File(dir);
        // The folder is created when it is missing; a folder that cannot be created gives null.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File target = new File(folder, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = cr.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB blocks until read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            // On any failure while copying, the partial file is deleted so no truncated copy is
            // left.
            target.delete();
            return null;
        } finally {
            // Runs after the return value is computed, so a close error cannot change the result.
            close(in);
            close(out);
        }
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException, and the
     * raw text is kept instead. URLDecoder also turns "+" into a space.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Errors on close are swallowed, because the result has already been decided.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
