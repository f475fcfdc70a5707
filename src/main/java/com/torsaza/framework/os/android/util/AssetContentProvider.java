/*
 * Serves app asset files to content URIs, mapping the URI path straight to an asset path and
 * ignoring the host. openAssetFile strips leading slashes and rejects write modes and paths
 * containing "..", then hands off to AssetFileDescriptorContext. getType guesses a MIME type from
 * the extension. Querying returns nothing and every write operation throws.
 */
package com.torsaza.framework.os.android.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * 以 content://&lt;任意主机&gt;/&lt;assets 路径&gt; 提供 assets 中的文件（网页中的本地资源）。只读。
 */
public class AssetContentProvider extends ContentProvider {

    private AssetFileDescriptorContext assets;

    /**
     * Used when the system instantiates the provider; assets is then built in onCreate from
     * getContext().
     */
    public AssetContentProvider() {
    }

    public AssetContentProvider(Context context) {
        assets = new AssetFileDescriptorContext(context);
    }

    @Override
    public boolean onCreate() {
        // Keeps an AssetFileDescriptorContext already supplied by the Context constructor; returns
        // false when neither source gave one.
        if (assets == null && getContext() != null) {
            assets = new AssetFileDescriptorContext(getContext());
        }
        return assets != null;
    }

    /**
     * 打开 uri 路径对应的 assets 文件，不存在时为 null
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        // A null mode is accepted; any mode not starting with "r" yields null.
        if (assets == null || uri == null || (mode != null && !mode.startsWith("r"))) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        // Loops so repeated slashes also go, e.g. "//js/a.js" becomes "js/a.js", the relative form
        // AssetManager expects.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // 不允许跳出 assets 目录
        if (path.length() == 0 || path.contains("..")) {
            return null;
        }
        return assets.open(path);
    }

    /**
     * 按扩展名给出 MIME 类型，不认识的为 application/octet-stream
     */
    @Override
    public String getType(Uri uri) {
        String path = (uri == null) ? null : uri.getPath();
        String ext = MimeTypeMap.getFileExtensionFromUrl(path == null ? "" : path);
        if (ext == null || ext.length() == 0) {
            // Fallback when MimeTypeMap yields no extension: take the text after the last dot of
            // the whole path, e.g. "/a.b/c" gives "b/c", which then maps to
            // application/octet-stream.
            int dot = (path == null) ? -1 : path.lastIndexOf('.');
            ext = (dot >= 0) ? path.substring(dot + 1) : "";
        }
        ext = ext.toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The explicit js, css and html cases apply only when the platform table has no entry for
        // the extension.
        if (type == null) {
            if ("js".equals(ext)) {
                type = "application/javascript";
            } else if ("css".equals(ext)) {
                type = "text/css";
            } else if ("htm".equals(ext) || "html".equals(ext)) {
                type = "text/html";
            } else {
                type = "application/octet-stream";
            }
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
