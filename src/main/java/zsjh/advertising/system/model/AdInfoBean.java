/*
 * Holds one ad's data as plain fields with setters and getters and no checks. Ints start at 0 and
 * strings at null until set, and the book-cover and feed listeners hand these objects to their
 * callers.
 */
package zsjh.advertising.system.model;

/**
 * 一条广告的数据（广告服务器下发，或由广点通广告转换）
 */
public class AdInfoBean {
    private String masterAppPackageName;
    /**
     * Stays 0 until set, so an unset id reads the same as an ad whose id is 0.
     */
    private int adId;
    /**
     * Not range-checked here; a value outside 0 to 100 is stored as given.
     */
    private int weight;
    private String adAppPackageName;
    /**
     * Whether this is an app download or a page address depends on adType. No scheme check is made
     * here, while DownloadUtils accepts only http and https.
     */
    private String downloadUrl;
    private int adType;
    private String adPicName;
    private String adImgPath;
    private String adAppName;
    private String adAppLogo;
    private String adBrief;
    private String adSummary;
    private int adImgWidth;
    private int adImgHeight;

    /** 展示广告的应用包名 */
    public void setMasterAppPackageName(String masterAppPackageName) {
        this.masterAppPackageName = masterAppPackageName;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    /** 广告占的流量比例（百分比） */
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setAdAppPackageName(String adAppPackageName) {
        this.adAppPackageName = adAppPackageName;
    }

    /** 下载地址，打开网页类广告时为网页地址 */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** 广告类型：0/10 开屏，1/11 Banner，2/12 Feed，3/13 书籍封面；1x 打开网页，其余下载应用 */
    public int getAdType() {
        // Unset, it reads 0, which by the table above means a splash ad that downloads an app; for
        // example, 13 is a book-cover ad that opens a web page.
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAdPicName(String adPicName) {
        this.adPicName = adPicName;
    }

    public String getAdImgPath() {
        return adImgPath;
    }

    public void setAdImgPath(String adImgPath) {
        this.adImgPath = adImgPath;
    }

    public String getAdAppName() {
        return adAppName;
    }

    public void setAdAppName(String adAppName) {
        this.adAppName = adAppName;
    }

    public String getAdAppLogo() {
        return adAppLogo;
    }

    public void setAdAppLogo(String adAppLogo) {
        this.adAppLogo = adAppLogo;
    }

    /** 广告名字 */
    public String getAdBrief() {
        return adBrief;
    }

    public void setAdBrief(String adBrief) {
        this.adBrief = adBrief;
    }

    /** 广告介绍 */
    public String getAdSummary() {
        return adSummary;
    }

    public void setAdSummary(String adSummary) {
        this.adSummary = adSummary;
    }

    public void setAdImgWidth(int adImgWidth) {
        this.adImgWidth = adImgWidth;
    }

    public void setAdImgHeight(int adImgHeight) {
        this.adImgHeight = adImgHeight;
    }
}
