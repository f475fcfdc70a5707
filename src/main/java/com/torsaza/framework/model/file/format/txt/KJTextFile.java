/*
 * Plain text file that is read completely into memory when opened. open detects the charset of the
 * raw bytes, decodes them into a char array and closes the file. Later getText calls slice that
 * array, and close frees it. Methods that touch the text are synchronized, so a reopen cannot run
 * in the middle of a read.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.TextEncoding;

import java.io.IOException;
import java.util.List;

/**
 * 磁盘上的纯文本文件（TXT、LOG）。打开时识别字符集并读出全部文字。
 */
public class KJTextFile implements IKJTextFile {
    private final IRandomAccessFile raf;
    private char[] text;

    public KJTextFile(IRandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    public synchronized boolean open(String filePath) {
        // Closing first drops any text from an earlier open before the new file is read.
        close();
        if (raf == null || filePath == null || !raf.open(filePath)) {
            return false;
        }
        try {
            long length = raf.length();
            // Files longer than Integer.MAX_VALUE bytes cannot fit in one byte array, so they are
            // refused.
            if (length < 0 || length > Integer.MAX_VALUE) {
                raf.close();
                return false;
            }
            byte[] data = new byte[(int) length];
            // Only the len bytes actually read are used for charset detection and decoding.
            int len = raf.readFully(data);
            text = TextEncoding.decode(data, 0, len, TextEncoding.getCharsetName(data, 0, len)).toCharArray();
            // 文字已全部读出，文件不再需要
            raf.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // On a read error or out of memory, the text is cleared so that the object is left closed.
        close();
        return false;
    }

    @Override
    public synchronized long getLength() {
        return text == null ? 0 : text.length;
    }

    @Override
    public synchronized String getText(long pos, int len) {
        // A position outside the text returns an empty string, never null.
        if (text == null || pos < 0 || pos >= text.length) {
            return "";
        }
        // For example, with 100 chars, pos 95 and len 10, the count is 5 and the last five chars
        // are returned.
        int count = (int) Math.min(len, text.length - pos);
        return new String(text, (int) pos, count);
    }

    @Override
    public boolean isCompositeFile() {
        return false;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return -1;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return null;
    }

    @Override
    public synchronized void close() {
        if (raf != null) {
            raf.close();
        }
        text = null;
    }
}
