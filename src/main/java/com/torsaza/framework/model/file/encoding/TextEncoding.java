package com.torsaza.framework.model.file.encoding;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 文本编码：识别文本文件的字符集（UTF-8、带或不带 BOM 的 UTF-16 LE/BE、本地 ANSI 字符集如 GBK），
 * 把字节转成文字，以及判断字符类别。
 */
public final class TextEncoding {
    public static final String UTF8 = "UTF-8";
    public static final String UTF16LE = "UTF-16LE";
    public static final String UTF16BE = "UTF-16BE";

    /** 没有 BOM 又不是 UTF-8 / UTF-16 的文本所用的本地字符集，随系统语言设置，可由设置修改 */
    public static String DefaultAnsiCharsetName = "GBK";
    /** 西文单字节字符集 */
    public static String DefaultEnCharsetName = "ISO-8859-1";

    /** 识别字符集时最多检查的字节数 */
    private static final int DETECT_SIZE = 64 * 1024;

    private TextEncoding() {
    }

    /**
     * 按系统语言设置本地字符集。
     */
    public static void init(Locale locale) {
        if (locale == null) {
            return;
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if ("zh".equalsIgnoreCase(lang)) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                DefaultAnsiCharsetName = "Big5";
            } else {
                DefaultAnsiCharsetName = "GBK";
            }
        } else if ("ja".equalsIgnoreCase(lang)) {
            DefaultAnsiCharsetName = "Shift_JIS";
        } else if ("ko".equalsIgnoreCase(lang)) {
            DefaultAnsiCharsetName = "EUC-KR";
        } else {
            // 书籍以中文为主，其它语言也按 GBK 读取
            DefaultAnsiCharsetName = "GBK";
        }
    }

    /**
     * 识别一段文本字节的字符集：先看 BOM，再看是否像无 BOM 的 UTF-16，再看是否为合法的 UTF-8，
     * 都不是时为本地字符集。纯 ASCII 文本为 UTF-8。
     */
    public static String getCharsetName(byte[] data, int off, int len) {
        if (data == null || len <= 0) {
            return DefaultAnsiCharsetName;
        }
        len = Math.min(len, Math.min(DETECT_SIZE, data.length - off));
        if (len >= 3 && (data[off] & 0xff) == 0xEF && (data[off + 1] & 0xff) == 0xBB && (data[off + 2] & 0xff) == 0xBF) {
            return UTF8;
        }
        if (len >= 2) {
            int b0 = data[off] & 0xff;
            int b1 = data[off + 1] & 0xff;
            if (b0 == 0xFF && b1 == 0xFE) {
                return UTF16LE;
            }
            if (b0 == 0xFE && b1 == 0xFF) {
                return UTF16BE;
            }
        }
        String utf16 = guessUtf16(data, off, len);
        if (utf16 != null) {
            return utf16;
        }
        int utf8 = checkUtf8(data, off, len);
        if (utf8 >= 0) {
            return UTF8;
        }
        return DefaultAnsiCharsetName;
    }

    /**
     * 字符集对应的 BOM 在数据开头时的长度，没有 BOM 时为 0。
     */
    public static int getBomLength(byte[] data, int off, int len, String charsetName) {
        if (data == null || charsetName == null) {
            return 0;
        }
        if (UTF8.equalsIgnoreCase(charsetName) && len >= 3 && (data[off] & 0xff) == 0xEF
                && (data[off + 1] & 0xff) == 0xBB && (data[off + 2] & 0xff) == 0xBF) {
            return 3;
        }
        if (UTF16LE.equalsIgnoreCase(charsetName) && len >= 2 && (data[off] & 0xff) == 0xFF && (data[off + 1] & 0xff) == 0xFE) {
            return 2;
        }
        if (UTF16BE.equalsIgnoreCase(charsetName) && len >= 2 && (data[off] & 0xff) == 0xFE && (data[off + 1] & 0xff) == 0xFF) {
            return 2;
        }
        return 0;
    }

    /**
     * 按字符集把字节转成文字，开头的 BOM 不计入文字。
     */
    public static String decode(byte[] data, int off, int len, String charsetName) {
        if (data == null || len <= 0) {
            return "";
        }
        Charset cs = getCharset(charsetName);
        int bom = getBomLength(data, off, len, cs.name());
        return new String(data, off + bom, len - bom, cs);
    }

    /**
     * 把按 fromCharsetName 解出的文字还原成字节，再按 toCharsetName 重新解码。
     * 用于把按西文字符集误读的本地文字（如压缩包中的文件名）转回来。
     */
    public static String convert(String src, String fromCharsetName, String toCharsetName) {
        if (src == null) {
            return null;
        }
        try {
            return new String(src.getBytes(getCharset(fromCharsetName)), getCharset(toCharsetName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * 字符集名对应的字符集，不支持时为本地字符集，仍不支持时为 UTF-8。
     */
    public static Charset getCharset(String charsetName) {
        try {
            if (charsetName != null && Charset.isSupported(charsetName)) {
                return Charset.forName(charsetName);
            }
            if (Charset.isSupported(DefaultAnsiCharsetName)) {
                return Charset.forName(DefaultAnsiCharsetName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Charset.forName(UTF8);
    }

    /**
     * 是否为中文（全角）字符：中日韩文字、全角标点和符号、中文引号等。
     */
    public static boolean isChinese(char c) {
        return (c >= 0x2E80 && c <= 0x9FFF)     // 部首、标点、假名、注音、汉字等
                || (c >= 0xF900 && c <= 0xFAFF)  // 兼容汉字
                || (c >= 0xFE30 && c <= 0xFE4F)  // 兼容形式（竖排标点）
                || (c >= 0xFF00 && c <= 0xFFEF)  // 全角字符
                || (c >= 0x2018 && c <= 0x201F)  // 中文引号
                || c == 0x2014 || c == 0x2026;   // 破折号、省略号
    }

    /**
     * 是否为空白字符（含全角空格）。
     */
    public static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\u3000' || c == '\u00A0' || c == '\r' || c == '\n';
    }

    /**
     * 判断是否为无 BOM 的 UTF-16：GBK、UTF-8 文本中没有 0 字节；西文为主时高位的 0 字节集中在
     * 一侧，中文为主时按两种字节序解码，取几乎全是文字的一种。
     */
    private static String guessUtf16(byte[] data, int off, int len) {
        int pairs = len / 2;
        if (pairs < 2) {
            return null;
        }
        int zeroEven = 0;
        int zeroOdd = 0;
        for (int i = 0; i < pairs * 2; i += 2) {
            if (data[off + i] == 0) zeroEven++;
            if (data[off + i + 1] == 0) zeroOdd++;
        }
        if (zeroEven + zeroOdd == 0) {
            return null;
        }
        // 西文为主：高位字节多为 0
        if (zeroOdd * 10 >= pairs * 3 && zeroEven * 10 < pairs) {
            return UTF16LE;
        }
        if (zeroEven * 10 >= pairs * 3 && zeroOdd * 10 < pairs) {
            return UTF16BE;
        }
        // 中文为主
        int le = countTextChars(data, off, pairs, true);
        int be = countTextChars(data, off, pairs, false);
        if (le * 10 >= pairs * 9 && le > be) {
            return UTF16LE;
        }
        if (be * 10 >= pairs * 9 && be > le) {
            return UTF16BE;
        }
        return null;
    }

    /**
     * 按 UTF-16 解码后，汉字、全角字符和可打印西文字符的个数。
     */
    private static int countTextChars(byte[] data, int off, int pairs, boolean le) {
        int good = 0;
        for (int i = 0; i < pairs; i++) {
            int lo = data[off + i * 2] & 0xff;
            int hi = data[off + i * 2 + 1] & 0xff;
            char c = (char) (le ? (hi << 8 | lo) : (lo << 8 | hi));
            if (isChinese(c) || (c < 0x80 && (c >= 0x20 || c == '\r' || c == '\n' || c == '\t'))) {
                good++;
            }
        }
        return good;
    }

    /**
     * 检查是否为合法的 UTF-8（末尾被截断的字符不算错）。
     *
     * @return 多字节字符的个数，不合法时为 -1
     */
    private static int checkUtf8(byte[] data, int off, int len) {
        int multi = 0;
        int i = off;
        int end = off + len;
        while (i < end) {
            int b = data[i] & 0xff;
            int n;
            if (b < 0x80) {
                i++;
                continue;
            } else if (b >= 0xC2 && b <= 0xDF) {
                n = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                n = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                n = 3;
            } else {
                return -1;
            }
            if (i + n >= end) {
                // 检查范围末尾被截断的字符
                for (int k = i + 1; k < end; k++) {
                    if ((data[k] & 0xC0) != 0x80) {
                        return -1;
                    }
                }
                break;
            }
            for (int k = 1; k <= n; k++) {
                if ((data[i + k] & 0xC0) != 0x80) {
                    return -1;
                }
            }
            multi++;
            i += n + 1;
        }
        return multi;
    }
}
