/*
 * Holds the values shown in the reading page's bottom info bar and turns them into display
 * strings: progress with two decimals, battery as a percent, the current time as HH:mm, and a
 * title clipped to a character limit. height() gives the bar's pixel height, which
 * ViewerSetting.getTextArea subtracts from the text area when the bar is visible.
 */
package com.torsaza.framework.model.viewer.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 阅读页底部的信息栏: 阅读进度, 书名, 时间, 电量
 */
public class InfoArea {
    public int infoFontSize = 15;
    /** 信息栏文字上下的间隔 */
    public int infoAreaRowGap = 4;
    public boolean showBatteryIcon = true;

    /** 电量百分比(0-100), 由 KJViewer.setBetteryLife 更新 */
    public byte batteryLife = 100;
    /** 当前阅读进度(0-100), 由阅读器在翻页后更新 */
    public float percent = 0;
    /** 当前书名或章节名 */
    public String bookTitle = "";

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Font size plus one gap above and one below; with the defaults that is 15 + 4 * 2 = 23
     * pixels.
     */
    public int height() {
        return infoFontSize + infoAreaRowGap * 2;
    }

    public float getBatteryLifePercent() {
        return batteryLife;
    }

    public String getBetteryLifeString() {
        return batteryLife + "%";
    }

    public String getPercentString() {
        // Locale.US keeps the decimal separator a dot whatever the device locale; 37.5 becomes
        // "37.50%".
        return String.format(Locale.US, "%.2f%%", percent);
    }

    public String getTimeString() {
        return timeFormat.format(new Date());
    }

    /**
     * 书名最多显示 maxChars 个字, 超出部分用省略号代替; maxChars 不大于 0 时不显示
     */
    public String getPaintBookTitle(int maxChars) {
        String title = bookTitle == null ? "" : bookTitle;
        if (maxChars <= 0) {
            return "";
        }
        if (title.length() > maxChars) {
            // With room for only one character no ellipsis fits, so the title is cut hard: "abc"
            // with maxChars 1 gives "a", while maxChars 2 gives "a…".
            if (maxChars <= 1) {
                return title.substring(0, maxChars);
            }
            return title.substring(0, maxChars - 1) + "…";
        }
        return title;
    }
}
