package com.torsaza.framework.os.android.net.download.content;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 下载信息包：一个 ZIP 文件。按异或方式存放时，每个字节都与 XOR_MASK 异或过。
 */
public class DownloadInfoPackage {

    /** 异或存放时用的掩码 */
    public static final int XOR_MASK = 0xA5;

    /**
     * 解开信息包。
     *
     * @param ver 包的版本
     * @param in 包的数据
     * @param bXor 数据是否按异或方式存放
     * @return 包的内容；不是有效的 ZIP 或不含任何文件时为 null
     */
    public static DownloadInfoSet unzip(int ver, InputStream in, boolean bXor) throws IOException {
        if (in == null) {
            return null;
        }
        InputStream src = bXor ? new XorInputStream(in) : in;
        DownloadInfoSet set = new DownloadInfoSet();
        set.version = ver;
        ZipInputStream zin = new ZipInputStream(src);
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zin.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                set.entries.put(entry.getName(), out.toByteArray());
            }
        } finally {
            zin.close();
        }
        return set.entries.isEmpty() ? null : set;
    }

    // 读出时还原异或
    private static class XorInputStream extends FilterInputStream {
        XorInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            return (b < 0) ? b : (b ^ XOR_MASK) & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            for (int i = 0; i < n; i++) {
                b[off + i] = (byte) (b[off + i] ^ XOR_MASK);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            byte[] buf = new byte[(int) Math.min(n, 8192)];
            long left = n;
            while (left > 0) {
                int r = read(buf, 0, (int) Math.min(left, buf.length));
                if (r < 0) {
                    break;
                }
                left -= r;
            }
            return n - left;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
