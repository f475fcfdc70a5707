package com.torsaza.framework.model.file.encoding;

import com.hankcs.hanlp.HanLP;

/**
 * 简体、繁体中文的逐字转换。转换结果按字缓存。
 */
public final class UnicodeConvertUtil {
    /** 已转换的字，0 表示尚未转换 */
    private static final char[] CHS_TO_CHT = new char[0x10000];
    private static final char[] CHT_TO_CHS = new char[0x10000];

    private UnicodeConvertUtil() {
    }

    /**
     * 简体字转为繁体字，不是汉字或没有对应繁体时不变。
     */
    public static char chs2chr(char c) {
        return convert(c, CHS_TO_CHT, true);
    }

    /**
     * 繁体字转为简体字，不是汉字或没有对应简体时不变。
     */
    public static char chr2chs(char c) {
        return convert(c, CHT_TO_CHS, false);
    }

    private static char convert(char c, char[] cache, boolean toTraditional) {
        if (c < 0x2E80 || Character.isSurrogate(c)) {
            return c;
        }
        char r = cache[c];
        if (r == 0) {
            r = c;
            try {
                String s = String.valueOf(c);
                String t = toTraditional ? HanLP.s2t(s) : HanLP.t2s(s);
                if (t != null && t.length() == 1) {
                    r = t.charAt(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            cache[c] = r;
        }
        return r;
    }
}
