package com.torsaza.framework.model.viewer.config;

/**
 * 更新检查/上传的时间戳和书架显示方式
 */
public class UpdateSetting {
    public long lastUpdateTime = 0;
    public long lastCheckNotificationTime = 0;
    public long lastEnterBookStoreTime = 0;
    public long lastUploadBookTime = 0;
    public long shelfShowMode = 0;
}
