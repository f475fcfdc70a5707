/*
 * Opens asset files as AssetFileDescriptors in two ways: directly through AssetManager.openFd,
 * and, when that throws, by reading the whole file into memory and streaming it through a pipe.
 * The in-memory bytes come from MemoryFileLruCache, a process-wide cache keyed only by asset path,
 * so repeated opens of the same file skip re-reading it. open returns null for an empty path, an
 * unreadable file, or a failed pipe.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 assets 中的文件作为 AssetFileDescriptor 提供。压缩存放、不能直接 openFd 的文件
 * 读入内存（MemoryFileLruCache）后经管道给出。
 */
public class AssetFileDescriptorContext {

    private final Context context;

    public AssetFileDescriptorContext(Context context) {
        // Stores the application context when there is one, so the stored reference does not tie
        // this helper to the caller's component.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 打开 assets 中的文件
     *
     * @param path assets 下的相对路径，如 "js/a.js"
     * @return 文件描述符；文件不存在时为 null
     */
    public AssetFileDescriptor open(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            return context.getAssets().openFd(path);
        } catch (IOException e) {
            // 压缩存放的文件不能 openFd，改从内存给出
        }
        byte[] data = MemoryFileLruCache.get(context, path);
        if (data == null) {
            return null;
        }
        try {
            return pipe(data);
        } catch (IOException e) {
            return null;
        }
    }

    private static AssetFileDescriptor pipe(final byte[] data) throws IOException {
        // The writer runs on its own thread because a pipe holds only a limited buffer: writing
        // all the bytes before returning would block once it fills, since nobody reads yet.
        ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
        final ParcelFileDescriptor writeSide = fds[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
                try {
                    out.write(data);
                } catch (IOException e) {
                    // 读的一方提前关闭
                } finally {
                    try {
                        // Closing the write side gives the reader end-of-file.
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, "asset-pipe").start();
        // Length is unknown because a pipe cannot report its size; readers must read to
        // end-of-file.
        return new AssetFileDescriptor(fds[0], 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * 读入内存的 assets 文件，按大小计的 LRU 缓存（共 2MB）
     */
    public static class MemoryFileLruCache {

        private static final int MAX_BYTES = 2 * 1024 * 1024;

        /**
         * Sized in bytes via sizeOf, so the 2 MB limit bounds total content, not the number of
         * entries.
         */
        private static final LruCache<String, byte[]> CACHE = new LruCache<String, byte[]>(MAX_BYTES) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };

        /**
         * assets 中 path 文件的内容，不存在时为 null
         */
        static byte[] get(Context context, String path) {
            byte[] data = CACHE.get(path);
            if (data != null) {
                return data;
            }
            InputStream in = null;
            try {
                in = context.getAssets().open(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A file larger than the whole budget is returned without being cached.
            if (data.length <= MAX_BYTES) {
                CACHE.put(path, data);
            }
            return data;
        }

        /**
         * 清空缓存
         */
        public static void clearCache() {
            CACHE.evictAll();
        }
    }
}
