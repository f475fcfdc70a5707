package com.torsaza.framework.model.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 磁盘上的可随机读取文件
 */
public class RandomAccessDiskFile implements IRandomAccessFile {
    private RandomAccessFile file;

    public RandomAccessDiskFile() {
    }

    @Override
    public synchronized boolean open(String filePath) {
        close();
        if (filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        try {
            file = new RandomAccessFile(filePath, "r");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return false;
    }

    @Override
    public synchronized long length() {
        if (file == null) {
            return -1;
        }
        try {
            return file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public synchronized int read(long pos, byte[] buf, int off, int len) throws IOException {
        if (file == null) {
            throw new IOException("file not open");
        }
        if (pos < 0 || pos >= file.length()) {
            return -1;
        }
        file.seek(pos);
        return file.read(buf, off, len);
    }

    @Override
    public synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = null;
    }
}
