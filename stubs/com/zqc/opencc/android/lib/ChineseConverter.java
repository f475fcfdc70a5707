/*
 * A small replacement for android-opencc's ChineseConverter (com.zqc.opencc.android.lib), a
 * library no registry serves; written from this project's callers. The conversion is handed on
 * to HanLP (com.hankcs:hanlp portable), which converts words as well as characters.
 */
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.hankcs.hanlp.HanLP;

public class ChineseConverter {

    /** context is unused: HanLP reads its dictionaries from its own jar. */
    public static String convert(String text, ConversionType conversionType, Context context) {
        switch (conversionType) {
            case S2T:
                return HanLP.s2t(text);
            case T2S:
                return HanLP.t2s(text);
            case S2TW:
            case S2TWP:
                return HanLP.s2tw(text);
            case TW2S:
            case TW2SP:
                return HanLP.tw2s(text);
            case S2HK:
                return HanLP.s2hk(text);
            case HK2S:
                return HanLP.hk2s(text);
            case T2TW:
                return HanLP.t2tw(text);
            case T2HK:
                return HanLP.t2hk(text);
            default:
                throw new IllegalArgumentException("unknown conversion " + conversionType);
        }
    }
}
