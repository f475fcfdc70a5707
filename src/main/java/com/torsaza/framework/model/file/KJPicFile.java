package com.torsaza.framework.model.file;

import java.io.IOException;

/**
 * 磁盘上的图片文件（JPG、PNG、GIF、BMP）。打开时读出图片数据。
 */
public class KJPicFile implements IKJFile {
    private final IRandomAccessFile raf;
    private byte[] data;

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
                byte[] buf = new byte[(int) length];
                int len = 0;
                int n;
                while (len < buf.length && (n = raf.read(len, buf, len, buf.length - len)) > 0) {
                    len += n;
                }
                if (len == buf.length) {
                    // 数据已全部读出，文件不再需要
                    raf.close();
                    data = buf;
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

    @Override
    public synchronized void close() {
        if (raf != null) {
            raf.close();
        }
        data = null;
    }
}
