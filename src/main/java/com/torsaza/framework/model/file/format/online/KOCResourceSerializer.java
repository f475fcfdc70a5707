/*
 * Writes and reads chapter cache files as one header followed by chapter records. A writer must
 * call writeHeader once and then writeItem for each chapter on the same stream. A reader must call
 * readHeader first and then readItem until it returns null, because records carry no marker of
 * their own and are read back strictly in order. Each call wraps the given stream in a new Data
 * stream, so the caller keeps ownership of the stream and its position. The File overloads open
 * the file, read the header, scan the records one by one and always close the file.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.nbs.DRMService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读写章节缓存文件（.koc）。文件由一个文件头和其后的若干章节组成：
 * 文件头 = "KOC1"、本机密钥（长度 + 字节）、用户、书 id、章节范围；
 * 章节 = 序号、id、章节名、内嵌路径、层级、购买类型、权限、截止日期、章节密钥、内容（长度 + 字节，无内容时长度为 -1）。
 * 数据按 DataOutputStream 的格式写，文字为 UTF-8，null 以一个 false 字节表示。
 */
public class KOCResourceSerializer {
    private static final byte[] MAGIC = { 'K', 'O', 'C', '1' };

    /**
     * 写文件头，密钥取本机的 DRM 密钥（DRMService.KEY）。
     *
     * @param range 文件所含的章节序号范围，例如 "5" 或 "0-49"
     */
    public void writeHeader(OutputStream os, String userName, String bookId, String range) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.write(MAGIC);
        byte[] key = DRMService.KEY;
        // With no device key, a zero length is written, and the header read back then holds an
        // empty key.
        if (key == null) {
            out.writeInt(0);
        } else {
            out.writeInt(key.length);
            out.write(key);
        }
        writeString(out, userName);
        writeString(out, bookId);
        writeString(out, range);
        // The wrapper is dropped after this call, so flushing pushes the header bytes on to the
        // caller's stream.
        out.flush();
    }

    /**
     * 在文件头之后写一个章节。
     */
    public void writeItem(OutputStream os, OnlineResourceItem item) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        // The field order here must match readItem exactly, because the records have no tags.
        out.writeInt(item.index);
        writeString(out, item.id);
        writeString(out, item.title);
        writeString(out, item.innerFilePath);
        out.writeInt(item.nodeLevel);
        out.writeInt(item.purchaseType);
        out.writeInt(item.flag);
        writeString(out, item.dateTime);
        writeString(out, item.key);
        byte[] cache = item.getCache();
        if (cache == null) {
            // -1 means no content and is kept apart from 0, which is an empty but present content.
            out.writeInt(-1);
        } else {
            out.writeInt(cache.length);
            out.write(cache);
        }
        out.flush();
    }

    /**
     * 读文件头。
     *
     * @return 文件头，不是章节缓存文件时为 null
     */
    public KOCHeader readHeader(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] magic = new byte[MAGIC.length];
        try {
            // A file shorter than four bytes is treated as "not a cache file" rather than as an
            // error.
            in.readFully(magic);
        } catch (EOFException e) {
            return null;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (magic[i] != MAGIC[i]) {
                return null;
            }
        }
        int keyLen = in.readInt();
        // A negative length would make the array allocation below fail, so it is reported as a
        // corrupt header.
        if (keyLen < 0) {
            throw new IOException("bad koc key length " + keyLen);
        }
        byte[] key = new byte[keyLen];
        in.readFully(key);
        String userName = readString(in);
        String bookId = readString(in);
        String range = readString(in);
        return new KOCHeader(key, userName, bookId, range);
    }

    /**
     * 读下一个章节。
     *
     * @return 章节，已到文件末尾时为 null
     */
    public OnlineResourceItem readItem(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        int index;
        try {
            // Only an end of file that falls exactly on a record boundary counts as the normal
            // end; one that comes partway through a record is passed on as an IOException.
            index = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        OnlineResourceItem item = new OnlineResourceItem();
        item.index = index;
        item.id = readString(in);
        item.title = readString(in);
        item.innerFilePath = readString(in);
        // nodeLevel was written as an int and is narrowed back to short here.
        item.nodeLevel = (short) in.readInt();
        item.purchaseType = in.readInt();
        item.flag = in.readInt();
        item.dateTime = readString(in);
        item.key = readString(in);
        int len = in.readInt();
        if (len >= 0) {
            byte[] cache = new byte[len];
            in.readFully(cache);
            item.setCache(cache);
        } else if (len != -1) {
            throw new IOException("bad koc item length " + len);
        }
        return item;
    }

    /**
     * 读文件的文件头。
     *
     * @return 文件头，文件不存在、不可读或不是章节缓存文件时为 null
     */
    public KOCHeader readHeader(File file) {
        // IOExceptions are caught and printed here, so callers only ever see null for a bad or
        // missing file.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            return readHeader(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * 从文件中读出序号为 index 的章节。文件须用本机密钥写成且范围含该章节。
     *
     * @return 章节，找不到或不是本机的缓存时为 null
     */
    public OnlineResourceItem readItem(File file, long index) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            KOCHeader header = readHeader(is);
            // The header's own book id is passed in, so this test only checks the device key and
            // whether index lies in the range.
            if (header == null || !header.isRange(header.getBookId(), index)) {
                return null;
            }
            OnlineResourceItem item;
            // The records are scanned in file order, and the first one with a matching index wins;
            // if none matches, the loop ends at end of file and null is returned.
            while ((item = readItem(is)) != null) {
                if (item.index == index) {
                    return item;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return null;
    }

    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each string starts with a boolean flag so that null can be told apart from "". writeUTF
     * throws UTFDataFormatException when the encoded text is longer than 65535 bytes.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /**
     * Must mirror writeString: the flag byte is read first, then the UTF text only when the flag
     * is true.
     */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
