/*
 * Lists other installed apps that can open PDF, EPUB or comic archive files, and opens the system
 * details screen of an app when its label is tapped. For each MIME type it asks PackageManager
 * which activities handle a view intent, then adds one label per package, skipping this app and
 * any package already listed. A fallback label is added when nothing was listed.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 第三方插件: 列出本机能打开 PDF, EPUB, 漫画压缩包的其他应用, 点击进入该应用的详情页
 */
public class ThirdPartyPluginPage extends BaseSettingPage {
    private static final String[] MIME_TYPES = {"application/pdf", "application/epub+zip",
            "application/x-cbz", "application/x-cbr"};

    public ThirdPartyPluginPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        PackageManager pm = activity.getPackageManager();
        Set<String> shown = new HashSet<String>();
        String self = activity.getPackageName();
        for (String mime : MIME_TYPES) {
            Intent query = new Intent(Intent.ACTION_VIEW);
            // A file URI is paired with each MIME type so the query matches view handlers for that
            // type.
            query.setDataAndType(Uri.parse("file:///sdcard/a"), mime);
            List<ResolveInfo> list = pm.queryIntentActivities(query, 0);
            if (list == null) {
                continue;
            }
            for (ResolveInfo ri : list) {
                final String pkg = ri.activityInfo.packageName;
                // shown.add returns false for a package already listed, so an app that handles
                // several types appears once, labelled with the first MIME type that found it.
                // This app is tested first, so it never enters shown.
                if (self.equals(pkg) || !shown.add(pkg)) {
                    continue;
                }
                TextView tv = addLabel(ri.loadLabel(pm) + "  (" + mime + ")");
                tv.setTextSize(15);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + pkg));
                        activity.startActivity(it);
                    }
                });
            }
        }
        if (shown.isEmpty()) {
            addLabel("本机没有可用的第三方阅读插件");
        }
    }
}
