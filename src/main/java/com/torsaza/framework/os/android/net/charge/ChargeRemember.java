package com.torsaza.framework.os.android.net.charge;

/**
 * 批量下载记住的选择：每次下载的章节数，以及是否记住（大于 0 时静默按此数购买后续章节）。
 * Filled from NBS (getbookrembatchdowncount: rgc / isrm) or the batch_download_count table.
 */
public class ChargeRemember {
    /** 每次批量下载的章节数 */
    public long num;
    /** 大于 0：记住选择，不再询问 */
    public long remember;

    public ChargeRemember() {
    }
}
