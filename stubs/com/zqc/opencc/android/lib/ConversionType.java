/*
 * A small replacement for android-opencc's ConversionType (com.zqc.opencc.android.lib), a library
 * no registry serves; written from this project's callers.
 */
package com.zqc.opencc.android.lib;

/**
 * The conversions, named as in OpenCC: S = simplified, T = traditional, TW = Taiwan, HK = Hong
 * Kong, P = with Taiwan phrases.
 */
public enum ConversionType {
    HK2S, S2HK, S2T, S2TW, S2TWP, T2HK, T2S, T2TW, TW2S, TW2SP
}
