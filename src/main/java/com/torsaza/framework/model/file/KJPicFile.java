package com.torsaza.framework.model.file;

import java.io.IOException;

/**
 * 磁盘上的图片文件（JPG、PNG、GIF、BMP）。打开时检查图片数据能否全部读出。
 */
public class KJPicFile implements IKJFile {
    private final IRandomAccessFile raf;
    private String filePath;

    public KJPicFile(IRandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    public synchronized boolean open(String filePath) {
        close();
        if (raf == null || filePath == null || !raf.open(filePath)) {
            return false;
        }
        try {
            long length = raf.length();
            if (length > 0 && length <= Integer.MAX_VALUE) {
                // 图片数据须能全部读出；读出后文件不再需要
                if (raf.readFully(new byte[(int) length]) == length) {
                    raf.close();
                    this.filePath = filePath;
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        close();
        return false;
    }

    /** 打开的图片文件的路径，未打开时为 null */
    public String getFilePath() {
        return filePath;
    }

    @Override
    public synchronized void close() {
        filePath = null;
        if (raf != null) {
            raf.close();
        }
    }
}
