package com.torsaza.framework.model.file;

import java.io.IOException;

/**
 * 可按位置读取字节的文件
 */
public interface IRandomAccessFile {
    /**
     * 以只读方式打开文件。
     */
    boolean open(String filePath);

    /**
     * 文件长度（字节），未打开时为 -1。
     */
    long length();

    /**
     * 从 pos 处读取最多 len 个字节到 buf 的 off 处。
     *
     * @return 读到的字节数，已到文件末尾时为 -1
     */
    int read(long pos, byte[] buf, int off, int len) throws IOException;

    /**
     * 从文件开头读满 buf。
     *
     * @return 读到的字节数，文件比 buf 短时小于 buf.length
     */
    default int readFully(byte[] buf) throws IOException {
        int len = 0;
        int n;
        while (len < buf.length && (n = read(len, buf, len, buf.length - len)) > 0) {
            len += n;
        }
        return len;
    }

    void close();
}
