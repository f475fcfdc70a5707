/*
 * Holds the decoded header of a chapter cache file and answers whether a chapter is inside it. The
 * constructor parses the range text once into start/end pairs. isRange and maxIndex first require
 * a matching book id and a key that DRMService.vertify accepts, and only then consult those pairs.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.nbs.DRMService;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节缓存文件（.koc）的文件头：本机密钥、用户、书 id 和文件所含的章节序号范围。
 * 范围写作逗号分隔的序号或区间，例如 "5"、"0-49"、"0-9,12,15-20"。
 * 密钥不是本机密钥（DRMService.vertify 不通过）的文件头不含任何章节。
 */
public class KOCHeader {
    private final byte[] key;
    private final String userName;
    private final String bookId;
    private final String range;
    // 每项为 {起, 止}
    private final List<int[]> ranges = new ArrayList<int[]>();

    public KOCHeader(byte[] key, String userName, String bookId, String range) {
        this.key = key;
        this.userName = userName;
        this.bookId = bookId;
        this.range = range;
        parseRange(range);
    }

    /**
     * For example, "0-9,12,15-20" gives {0,9}, {12,12} and {15,20}. "-3" is a single negative
     * index, "9-0" is stored as {0,9}, and in "x,5" only 5 is kept.
     */
    private void parseRange(String text) {
        if (text == null) {
            return;
        }
        String[] parts = text.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.length() == 0) {
                continue;
            }
            try {
                // 从 1 开始找 '-'，以免把负号当作区间
                int dash = part.indexOf('-', 1);
                int start;
                int end;
                if (dash > 0) {
                    start = Integer.parseInt(part.substring(0, dash).trim());
                    end = Integer.parseInt(part.substring(dash + 1).trim());
                } else {
                    start = Integer.parseInt(part);
                    end = start;
                }
                // Reversed bounds are swapped so that the start <= index <= end test in isRange
                // also works for them.
                if (start > end) {
                    int t = start;
                    start = end;
                    end = t;
                }
                ranges.add(new int[] { start, end });
            } catch (NumberFormatException e) {
                // 无法识别的部分不算入范围
            }
        }
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * 文件是否用本机密钥写成。
     */
    public boolean isDeviceKey() {
        return DRMService.vertify(key);
    }

    /**
     * The key is checked again on every call, so a header written with another device's key
     * matches no id.
     */
    private boolean isOfBook(String id) {
        return id != null && id.equals(bookId) && isDeviceKey();
    }

    /**
     * 书 id 相符且章节序号 index 在文件的范围内时为 true。
     */
    public boolean isRange(String id, long index) {
        if (!isOfBook(id)) {
            return false;
        }
        for (int[] r : ranges) {
            if (index >= r[0] && index <= r[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 书 id 相符时文件所含的最大章节序号，否则为 -1
     */
    public int maxIndex(String id) {
        // -1 is returned both when the id or key does not match and when no range part could be
        // parsed.
        int max = -1;
        if (!isOfBook(id)) {
            return max;
        }
        for (int[] r : ranges) {
            if (r[1] > max) {
                max = r[1];
            }
        }
        return max;
    }
}
