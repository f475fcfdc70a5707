package zsjh.advertising.system;

/**
 * 常量类
 */
public class AppConstant {
    // 您的服务器请求地址
	public static final String REQUEST_AD_URL = "http://api.ad-service.example/zsjh/getAndroidAdSystemAppAd";
    // 广告数据上报
	public final static String REPORT_INFO_URL = "http://api.ad-service.example/zsjh/PushAndroidAdDownloadAndView";

}
