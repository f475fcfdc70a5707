package kj.fiction.bq.utils;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

import zsjh.advertising.system.utils.EncryptionAES;
import zsjh.advertising.system.utils.NetUtils;

public class RemoteConfig {

    /**
     * volatile so the double-checked getInstance never hands out a reference to a half-built
     * object.
     */
    private static volatile RemoteConfig instance;
    private PreferenceHelper prefs;
    private final String TAG = "OnlineParameterRequest";
    private NetUtils netUtils;
    private String bookshelfNotice;
    /**
     * Pieces of the popup value split on "|"; "a|b|c" gives three entries, while an empty value
     * gives one empty entry. Null until a fetch succeeds.
     */
    private static volatile String[] popupIds;
    private static String[] popupChannels;
    private static String[] auditChannels;
    /**
     * Starts as "" so the popup checks answer false before any fetch instead of failing on null.
     */
    private static volatile String popupText = "";
    private static String popupChannelText = "";
    /**
     * Only the exact value "1", after trimming, counts as switched on.
     */
    private static String auditEnabled = "";
    private static String auditChannelText = "";
    private RemoteConfig() {
        netUtils = NetUtils.getInstance();
        prefs = PreferenceHelper.getInstance();
    }

    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }

    public void fetchRemoteConfig() {
        // Same fetch with no completion callback.
        fetchRemoteConfig(null);
    }

    /**
     * As fetchRemoteConfig(); done, when not null, runs on OkHttp's thread once the answer is
     * stored or the fetch has failed.
     */
    public void fetchRemoteConfig(final Runnable done) {
        // The request is asynchronous; both callbacks run on an OkHttp worker thread, not the
        // caller's.
        netUtils.doGet("http://api.example/config/kj.fiction.bq", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves every stored value as it was; done still runs so a
                // waiting caller is released.
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    // The decrypted text must be JSON with an object under "data"; otherwise the
                    // exception lands in the catch below and nothing from this response is stored.
                    String data = EncryptionAES.Decrypt(body);
                    JSONObject object = new JSONObject(data).getJSONObject("data");
                    Log.d("1111","参数："+data);

                    //书架顶部提示栏
                    bookshelfNotice = object.optString("书架顶部通知栏").trim();
                    // Stored first, so it survives even if a later field fails to parse.
                    prefs.putString("BookshelfNotice", bookshelfNotice);


                    //广告设置
                    JSONObject adSettings = new JSONObject(object.optString("广告设置"));

                    // The ad settings arrive as a JSON string inside the object and are parsed a
                    // second time just above. If that field is missing, parsing "" throws and
                    // every key after the notice is skipped. An absent int comes back from optInt
                    // as 0, which the getters read as off.
                    prefs.putInt("AdType", adSettings.optInt("adType"));
                    prefs.putInt("SplashAD", adSettings.optInt("splashAd"));
                    prefs.putInt("bookstoreAD", adSettings.optInt("kbookstore"));
                    prefs.putInt("bookListAD", adSettings.optInt("kbookList"));
                    prefs.putInt("bookdetailAD", adSettings.optInt("kbookdetail"));
                    prefs.putInt("bookShelfAD", adSettings.optInt("kbookshelf"));

                    //弹窗
                    String newPopupText = object.optString("弹窗开").trim();
                    popupChannelText = object.optString("开启弹窗渠道").trim();
                    // split takes a regex, hence the escaped pipe.
                    popupIds        = newPopupText.split("\\|");
                    popupChannels   = popupChannelText.split("\\|");
                    // Written after both arrays; because popupText is volatile, a reader that sees
                    // the new text also sees the matching popupIds.
                    popupText       = newPopupText;

                    // Same nested-string parsing as the ad settings; GDT_APP_ID and
                    // GDT_NATIVE_AD_ID become "" when their keys are absent.
                    JSONObject GDTParams = new JSONObject(object.optString("广点通参数"));
                    prefs.putString("GDT_APP_ID", GDTParams.optString("appId"));
                    prefs.putString("GDT_NATIVE_AD_ID", GDTParams.optString("nativeId"));
                    prefs.putInt("ShareBtn",object.optInt("ShareBtn"));
                    auditEnabled = object.optString("开启任阅审核").trim();
                    auditChannelText = object.optString("任阅审核渠道").trim();
                    // The audit flag and its channel list are kept only in memory, like the popup
                    // fields.
                    auditChannels = auditChannelText.split("\\|");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both a full parse and a swallowed parse error, so the callback alone
                // does not tell which happened.
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    public boolean isAuditEnabledForXiaomi() {
        boolean hasXiaomi = false;
        // Needs the flag at "1" and the fixed channel literal somewhere in the audit channel list;
        // the loop scans every entry without stopping early.
        if (auditEnabled.equals("1") && auditChannels != null && auditChannels.length > 0) {
            for (String auditChannel : auditChannels) {
                if ("XiaoMiMarket".equals(auditChannel)) {
                    hasXiaomi = true;
                }
            }
        }
        return hasXiaomi;
    }

    public int getAdType(){
        // Normalises the stored value: 1 stays 1, anything else, including an absent key, becomes
        // 0.
        return prefs.getInt("AdType",0) == 1 ? 1 : 0;
    }

    public Boolean isSplashAdEnabled() {
        // The stored switch alone is not enough: the fixed channel literal must also be in
        // popupChannels, which is null before a fetch in this process, so a stored 1 still yields
        // false then.
        boolean splashAd = prefs.getInt("SplashAD", 0) == 1 ? true : false;
        if (splashAd) {
            boolean hasXiaomi = false;
            if (popupChannels != null && popupChannels.length > 0) {
                for (String popupChannel : popupChannels) {
                    if ("XiaoMiMarket".equals(popupChannel)) {
                        hasXiaomi = true;
                    }
                }
            }
            splashAd = hasXiaomi == true ? true : false;
        }
        return splashAd;
    }

    public Boolean isBookshelfAdEnabled() {
        // Stored 1 means on; any other value, including a key never written, means off.
        return prefs.getInt("bookShelfAD", 0) == 1 ? true : false;
    }

    public Boolean isBookstoreAdEnabled() {
        return prefs.getInt("bookstoreAD", 0) == 1 ? true : false;
    }

    public Boolean isBookListAdEnabled() {
        return prefs.getInt("bookListAD", 0) == 1 ? true : false;
    }

    public Boolean isBookDetailAdEnabled() {
        return prefs.getInt("bookdetailAD", 0) == 1 ? true : false;
    }

    public Boolean isShareBtnEnabled() {
        return prefs.getInt("ShareBtn", 0) == 1 ? true : false;
    }

    public boolean isPopupEnabledForXiaomi() {
        boolean hasXiaomi = false;
        // Needs non-empty popup text plus the fixed channel literal among the popup channels.
        if (popupText != null && !"".equals(popupText) && popupChannels != null && popupChannels.length > 0) {
            for (String popupChannel : popupChannels) {
                if ("XiaoMiMarket".equals(popupChannel)) {
                    hasXiaomi = true;
                }
            }
        }
        return hasXiaomi;
    }

    public boolean isPopupConfigValid() {
        // True only for non-empty text that splits into exactly three parts: "x|y|z" passes, "x|y"
        // fails. The empty check comes first, so the still-null popupIds is not read before a
        // fetch.
        return "".equals(popupText) || popupIds.length != 3 ? false : true;
    }

    public String getPopupText() {
        // Turns the empty default into null for callers.
        return !"".equals(popupText) ? popupText : null;
    }

    public String getPopupId() {
        // Precondition: a fetch has set popupIds; it is null before one.
        return popupIds[0];
    }

    public String getGdtAppId() {
        // Returns "" until a fetch has stored the id.
        return prefs.getString("GDT_APP_ID");
    }

    public String getGdtNativeAdId() {
        return prefs.getString("GDT_NATIVE_AD_ID");
    }

}
