/*
 * Queries the MediaStore external images table for the newest photo whose file still exists on
 * disk. Rows are scanned by DATE_ADDED descending, and entries whose path no longer points to a
 * regular file are skipped.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * 查看相册中的照片（例如用户刚截的图）
 */
public class PhotoAlbumObserver {

    private final Context context;

    public PhotoAlbumObserver(Context context) {
        this.context = context;
    }

    /**
     * 相册中最近加入的、文件仍存在的照片路径；没有照片或无权读取时为 null
     */
    @SuppressWarnings("deprecation")
    public String getLastPhotoPath() {
        Cursor c = null;
        try {
            // Column 0 is DATA (the file path). DATE_ADDED is used only for the sort order.
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED },
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) {
                    return path;
                }
            }
        } catch (SecurityException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
