package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.FileInfo;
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
    private String filePath;
    private String formatName;
    private final String givenFormatName;
    private String charsetName;
    private char[] text;

    public KJTextFile(IRandomAccessFile raf) {
        this(raf, null);
    }

    /**
     * @param formatName 格式名（扩展名），为 null 时取打开的文件的扩展名
     */
    public KJTextFile(IRandomAccessFile raf, String formatName) {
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
            if (length < 0 || length > Integer.MAX_VALUE) {
                raf.close();
                return false;
            }
            byte[] data = new byte[(int) length];
            int len = 0;
            int n;
            while (len < data.length && (n = raf.read(len, data, len, data.length - len)) > 0) {
                len += n;
            }
            charsetName = TextEncoding.getCharsetName(data, 0, len);
            text = TextEncoding.decode(data, 0, len, charsetName).toCharArray();
            // 文字已全部读出，文件不再需要
            raf.close();
            this.filePath = filePath;
            String ext = givenFormatName != null ? givenFormatName : FileInfo.getFileExeName(filePath);
            formatName = ext == null ? "TXT" : ext.toUpperCase();
            return true;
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
        return text != null;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String getCharsetName() {
        return charsetName;
    }

    @Override
    public synchronized long getLength() {
        return text == null ? 0 : text.length;
    }

    @Override
    public synchronized int read(long pos, char[] buf, int off, int len) {
        if (text == null || pos < 0 || pos >= text.length) {
            return -1;
        }
        int count = (int) Math.min(len, text.length - pos);
        System.arraycopy(text, (int) pos, buf, off, count);
        return count;
    }

    @Override
    public synchronized String getText(long pos, int len) {
        if (text == null || pos < 0 || pos >= text.length) {
            return "";
        }
        int count = (int) Math.min(len, text.length - pos);
        return new String(text, (int) pos, count);
    }

    @Override
    public synchronized String getText() {
        return text == null ? null : new String(text);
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
    public InnerFileInfo getNextInnerFile() {
        return null;
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return null;
    }

    @Override
    public boolean openInnerFile(int index) {
        return false;
    }

    @Override
    public synchronized void close() {
        if (raf != null) {
            raf.close();
        }
        text = null;
        filePath = null;
        charsetName = null;
        formatName = null;
    }
}
