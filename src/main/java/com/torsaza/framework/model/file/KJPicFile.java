package com.torsaza.framework.model.file;

import java.io.IOException;

/**
 * 磁盘上的图片文件（JPG、PNG、GIF、BMP）。打开时读出图片数据。
 */
public class KJPicFile implements IKJFile {
    private final IRandomAccessFile raf;
    private String filePath;
    private String formatName;
    private final String givenFormatName;
    private byte[] data;

    public KJPicFile(IRandomAccessFile raf) {
        this(raf, null);
    }

    /**
     * @param formatName 格式名（扩展名），为 null 时取打开的文件的扩展名
     */
    public KJPicFile(IRandomAccessFile raf, String formatName) {
        this.raf = raf;
        this.givenFormatName = formatName == null ? null : formatName.toUpperCase();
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
                    this.filePath = filePath;
                    String ext = givenFormatName != null ? givenFormatName : FileInfo.getFileExeName(filePath);
                    formatName = ext == null ? null : ext.toUpperCase();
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
    public synchronized boolean isOpen() {
        return data != null;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    /**
     * 图片数据，未打开时为 null。
     */
    public synchronized byte[] getData() {
        return data;
    }

    @Override
    public synchronized void close() {
        if (raf != null) {
            raf.close();
        }
        data = null;
        filePath = null;
        formatName = null;
    }
}
