package com.torsaza.framework.model.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件和目录操作：创建、删除、复制、改名，缓存文件和临时文件
 */
public final class FileSystem {
    /** 缓存目录（以 '/' 结尾），由 ApplicationInfo 启动时设置 */
    public static String CACHE_PATH;

    /** 临时文件所在的子目录 */
    private static final String TEMP_DIR_NAME = "temp";

    private FileSystem() {
    }

    public static boolean fileIsExist(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    public static boolean dirIsExist(String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    /**
     * 创建目录（包括不存在的上级目录）。
     *
     * @return 目录是否存在
     */
    public static boolean createDir(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 目录是否为空（不含任何文件或子目录）。不是目录时为 false。
     */
    public static boolean isEmptyDir(String path) {
        if (!dirIsExist(path)) {
            return false;
        }
        String[] list = new File(path).list();
        return list == null || list.length == 0;
    }

    public static void deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        File f = new File(path);
        if (f.isFile()) {
            f.delete();
        }
    }

    /**
     * 删除目录及其中所有文件。
     */
    public static void deleteDir(String path) {
        if (dirIsExist(path)) {
            deleteAllFile(new File(path));
        }
    }

    /**
     * 删除文件，或删除目录及其中所有文件。
     *
     * @return 是否全部删除
     */
    public static boolean deleteAllFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ret = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        ret &= deleteAllFile(child);
                    } else {
                        ret &= child.delete();
                    }
                }
            }
        }
        return file.delete() && ret;
    }

    /**
     * 改名或移动文件、目录。目标已存在时不改。
     */
    public static boolean renameFile(String srcPath, String destPath) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.exists() || dest.exists()) {
            return false;
        }
        return src.renameTo(dest);
    }

    /**
     * 复制文件，目标已存在时覆盖。
     *
     * @param deleteSrc 复制成功后是否删除源文件
     * @return 是否复制成功
     */
    public static boolean copyFile(String srcPath, String destPath, boolean deleteSrc) {
        if (!fileIsExist(srcPath) || destPath == null || destPath.length() == 0) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        boolean ret = false;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        if (!ret) {
            dest.delete();
        } else if (deleteSrc) {
            src.delete();
        }
        return ret;
    }

    /**
     * 缓存目录下名为 name 的文件（不一定存在），缓存目录不存在时先创建。
     */
    public static File getCacheFile(String name) {
        File dir = getCacheDir();
        return new File(dir, name);
    }

    /**
     * 在临时目录下创建一个新的空文件。
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        File dir = new File(getCacheDir(), TEMP_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (prefix == null || prefix.length() < 3) {
            prefix = (prefix == null ? "" : prefix) + "tmp";
        }
        return File.createTempFile(prefix, suffix, dir);
    }

    /**
     * 删除 createTempFile 创建的所有临时文件。
     */
    public static void clearAllTempFile() {
        File dir = new File(getCacheDir(), TEMP_DIR_NAME);
        if (dir.isDirectory()) {
            deleteAllFile(dir);
        }
    }

    private static File getCacheDir() {
        String path = CACHE_PATH;
        if (path == null || path.length() == 0) {
            path = System.getProperty("java.io.tmpdir");
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
