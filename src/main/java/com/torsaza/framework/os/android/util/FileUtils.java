/*
 * Deletes a file or a whole directory tree. deleteFile rejects a null or empty path, then delete
 * recurses depth-first, so each directory is emptied before it is removed itself.
 */
package com.torsaza.framework.os.android.util;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtils {

    /**
     * 删除文件；是目录时连同其中内容一起删除。路径为空或不存在时不做任何事。
     */
    public static void deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        delete(new File(path));
    }

    private static void delete(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    delete(c);
                }
            }
        }
        // A failed delete is only logged and the walk goes on, so a parent whose child could not
        // be removed stays behind.
        if (f.exists() && !f.delete()) {
            MLog.d("FileUtils", "delete failed: " + f.getAbsolutePath());
        }
    }
}
