package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.text.TextUtils;
import com.b.a.f;
import com.c.a.d.c_2;
import com.c.a.e.a.d_2;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds NBS service requests and client page urls. Every page url carries the token, login mode
 * ("ul" for an account login, "dl" otherwise), display widths, app version and, for most pages,
 * apptype 5.
 */
public final class NBSApi {

    private NBSLoginInfo loginInfo;


    /**
     * Cleared by the SMS and registration callbacks when their requests end.
     */
    private boolean loginIsCalling = false;

    /** 获取广告页url */
    public String getUrl(Context context, NBSAdInfo ad) {
        // The checks run in this order and the first match wins, so an ad that matches several
        // kinds takes the earliest branch. Null is returned when none match.
        String url = null;

        if (ad.isBookDetail()) {
            url = getBookDetailUrl(context, ad.goUrl, "usertip");
        } else if (ad.isActivity()) {
            url = getActivityUrl(context);
        } else if (getActionPageStr(ad.type) != null) {
            url = getClassifiedUrl(context, ad);
        } else if (ad.isSpecSub()) {
            url = getChannelUrl(context, ad);
        } else if (ad.isWebAD()) {
            url = getWebADUrl(context, ad.goUrl);
        } else if (ad.isCooperation()) {
            url = getCooperationUrl(context, ad);
        } else if (ad.isPromotion()) {
            url = getPromotionUrl(context, ad);
        } else if (ad.isSubject())
            url = getSubjectUrl(context, ad);

        return url;
    }

    /** 获取引导页广告的url */
    public String getGuideUrl(Context context, AdvertInfo advert) {
        String goUrl = advert.getVcGoUrl();
        String url = null;

        // Only advert types "11", "12" and "13" produce a url; any other type returns null.
        if (advert.getiAdvType().equals("11")) {
            url = getBookDetailUrl(context, goUrl, "usertip");
        } else if (advert.getiAdvType().equals("12")) {
            // Type "12" adds the client parameters only when goUrl is a book-store url.
            url = getRecommandUrl(context, goUrl);
        } else if (advert.getiAdvType().equals("13")) {
            url = getWebADUrl(context, goUrl);
        }

        return url;
    }

    @SuppressWarnings("deprecation")
    private String getRecommandUrl(Context context, String goUrl) {
        String url = goUrl;
        // 书城地址需补充参数
        if (StringUtil.isEmpty(goUrl))
            url = null;
        else if (goUrl.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            // Only book-store urls get the client parameters; other urls are returned unchanged.
            // The prefix test ignores case. "&" is used when the url already has a query, e.g.
            // ".../Book?id=3" becomes ".../Book?id=3&tk=...".
            url = String.format("%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, (url.contains("?") ? "&" : "?"), URLEncoder.encode(getToken()),
                    (isAccountLogin() ? "ul" : "dl"),
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        return url;
    }

    public void getAdvertInfo(Context context, String advertKey, INBSApiCallback callback) {
    }

    /** 下载广告图片到封面目录，成功后记录其路径 */
    public void downloadAdvertImage(final Context ctx, AdvertInfo advert) {
        if (AndroidHardware.getExternalStoragePath() == null || ValueUtil.isEmpty(advert))
            return;
        String imgUrl = advert.getVcImgUrl();
        String title = advert.getVcFstTitle();
        try {
            int dotIndex = imgUrl.lastIndexOf('.');
            if (dotIndex >= 7) {
                String extension = imgUrl.substring(dotIndex);
                String coverDir = StorageService.getCoverfDir() + "/";
                String localPath = coverDir + title + extension;
                // The file name is built from the advert title. A title holding "../" or a
                // separator could resolve outside the cover directory, and in that case nothing is
                // downloaded.
                if (!isWithinDir(new File(coverDir), new File(localPath)))
                    return;
                // An image already saved under the same title and extension is kept and never
                // fetched again.
                if (!new File(localPath).exists()) {
                    new com.c.a.c_2().a(imgUrl, localPath, true, new d_2<File>() {
                        @Override
                        public void onSuccess(com.c.a.e.d_2<File> responseInfo) {
                            String path = responseInfo.a.getPath();
                            // The last successful download's local path is stored under
                            // "hasAdvertImage", replacing any earlier one.
                            ReferenceUtils.setString(ctx, "hasAdvertImage", path);
                        }

                        @Override
                        public void onFailure(c_2 error, String msg) {
                        }
                    });
                }
            }
        } catch (Exception err) {
            // Any failure here, including the IOException from the canonical-path check, only
            // skips the download; no callback or preference is touched.
            err.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before
     * comparing. The separator is appended so a sibling such as "/x/cover2/a.jpg" does not pass as
     * inside "/x/cover".
     */
    private static boolean isWithinDir(File dir, File target) throws IOException {
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void loginAgainByCode(Context context, int errorCode) {
        // Only error code -1 drops the cached token. Every other code leaves the login untouched.
        if (-1 == errorCode && !ValueUtil.isEmpty(loginInfo)) {
            loginInfo.token = null;
            System.out.println("重新登录...");
        }
    }

    /** 更新该书在书架中的显示信息 */
    protected void updateBookInfo(NBSBookInfo book) {
        if (ValueUtil.isEmpty(book) || ValueUtil.isStrEmpty(loginInfo.userName))
            return;
        try {
            // A non-numeric book id throws here. The exception is caught and the shelf is left
            // unchanged.
            long bookId = Long.parseLong(book.id);
            List<BookNetMark> bookList = AppManager.instance.getCloudBookList();
            if (ValueUtil.isListNotEmpty(bookList)) {
                // The loop does not stop at the first match, so every shelf entry with this net
                // book id is updated.
                for (BookNetMark bi : bookList) {
                    BookUrl url = bi.Url;
                    if (ValueUtil.isNotEmpty(url)
                            && ValueUtil.isNotEmpty(url.netBookId)
                            && bookId == url.netBookId) {
                        bi.vct = "" + book.volumeCount;
                        bi.es = book.es;
                    }
                }
            }
            // The list is written back even when nothing matched.
            AppManager.instance.setCloudBookList(bookList);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public String getOneShareUrl(Context context) {
        return String.format(NBSConstant.URL_BOOK_STORE + "Share/Index?target=_blank&target=_blank&tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5");
    }

    /** V3--获取更多会员配置信息
     *
     * @param context
     * @param callback
     * @param ui 界面反馈接口
     */
    public void getMemberConfig(Context context, INBSApiCallback callback, IFeedbackUI ui){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "MemberConfig");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    // An empty array reports success with null, not an empty list. A parse error
                    // reports failure with a null error.
                    if (jsonArray.length() > 0) {
                        f gson = new f();
                        List<MemberConfigModel> list = new ArrayList<MemberConfigModel>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            MemberConfigModel memberConfigModel = gson.a(jsonObject.toString(), MemberConfigModel.class);
                            list.add(memberConfigModel);
                        }
                        super.onFinished(list);
                    } else super.onFinished(null);
                } catch (Exception exception) {
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // The server's error detail is dropped; callers always receive null.
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        executor.excuteURL(url, requestParams, headers, proxy, ui);
    }

    /**
     * 获取积分商城的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreMarketUrl(Context context){
        // Unlike the other share pages, this url carries no apptype parameter.
        return String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreMarket?target=_blank&tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
    }


    /**
     * 获取积分获取途径页的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreAddInfoUrl(Context context){
        String scoreAddInfoUrl = String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreAddInfo?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return scoreAddInfoUrl;
    }


    /**
     * 获取积分消费页的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreReduceInfoUrl(Context context){
        String scoreReduceInfoUrl = String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreReduceInfo?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return scoreReduceInfoUrl;
    }


    @SuppressWarnings("deprecation")
    public String getSignUrl(Context context){
        String tempUrl = String.format(NBSConstant.URL_BOOK_STORE + "User/Task?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return tempUrl;
    }

    /**
     * 获取用户签到信息
     */
    public boolean getUserSign(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "GetUserSign");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    SignInfo signInfo = null;
                    if (null != jsonArray) {
                        // Only the first element is read. An empty array makes getJSONObject(0)
                        // throw, so the result is reported as onFinished(null), not as a failure.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        f gson = new f();
                        signInfo = gson.a(jsonObject.toString(), SignInfo.class);
                    }
                    super.onFinished(signInfo);
                } catch (Exception exception) {
                    // Parse errors are reported as a successful call with a null result, unlike
                    // getUserTask, which reports them as failures.
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /**
     * 用户签到提交
     */
    public boolean subbmitUserSign(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "summitUsersign");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){
            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    SignInfo signInfo = null;
                    // Same handling as getUserSign: a null or empty array ends in
                    // onFinished(null).
                    if (null != jsonArray) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        f gson = new f();
                        signInfo = gson.a(jsonObject.toString(), SignInfo.class);
                    }
                    super.onFinished(signInfo);
                } catch (Exception exception) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
            }
        };
        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /** 读取新手任务 */
    public boolean getUserTask(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "getusertask");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    NewComerTask newComerTask = null;
                    if (null != jsonArray) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        f gson = new f();
                        newComerTask = gson.a(jsonObject.toString(), NewComerTask.class);
                    }
                    super.onFinished(newComerTask);
                } catch (Exception exception) {
                    // Here a parse error is reported through onFailed.
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /** 提交新手任务 */
    public boolean subbmitUserTask(int taskId, Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "summitusertask");
        requestParams.put("ak", "tkr_android");
        requestParams.put("taskid", String.valueOf(taskId));
        // The task state sent is always 4.
        requestParams.put("taskst", String.valueOf(4));
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    if (null != jsonArray && jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // Success is reported only when rs is 1. When rs has another value or the
                        // array is null or empty, no callback is made at all.
                        boolean result = jsonObject.getInt("rs") == 1;
                        if(result) super.onFinished(null);
                    }
                } catch (Exception exception) {
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /******************** 修改手机号、找回密码、绑定手机号 ***************************/
    public void getSMSCode(Context context,
                           String smsType,
                           String mobile,
                           String mobkey,
                           NBSApiCallback observer) {

        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(false);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "sendsms");

        requestParams.put("type", smsType);
        requestParams.put("mobkey", mobkey);
        requestParams.put("mob", mobile);

        NBSApiExecuter executer = new NBSApiExecuter(context);


        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray) msg;
                    // The observer receives the integer rs code. On an empty array or a parse
                    // error it receives nothing.
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        super.onFinished(jsonObject.getInt("rs"));
                    }
                } catch (Exception err) {

                }
                // loginIsCalling is cleared on both paths, so a later login attempt is not
                // blocked.
                loginIsCalling = false;
            }

            @Override
            public void onFailed(NBSError err) {
                // The failure is not forwarded to the observer; only the flag is reset.
                loginIsCalling = false;
            }

        }, null);
    }

    public void bindMobile(Context context,
                           String mobile,
                           String password,
                           String code,
                           NBSApiCallback observer) {
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "bindmob");
        requestParams.put("mob", mobile);
        requestParams.put("pw", password);
        requestParams.put("code", code);

        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }

        }, null);
    }


    public void exeRegisterNew(Context context,
                               final String mobile,
                               final String password,
                               final String code,
                               final int where,
                               NBSApiCallback observer) {

        // The cache directory is read before the request and captured for use in the callback.
        final String cloudCacheDir = StorageService.getOnlineCacheDir();
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(false);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "regmob");
        requestParams.put("code", code);
        requestParams.put("mob", mobile);
        requestParams.put("pw", password);
        requestParams.put("dt", "");
        requestParams.put("cid", ChannelID.getChannelID(context));

        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {

                try {
                    // When where is 1, registration does not change the stored login. Otherwise
                    // the new account replaces the current login and its token.
                    if (where != 1) {
                        JSONArray jsonArray = (JSONArray) msg;
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            loginInfo.userName = mobile;
                            loginInfo.password = password;
                            loginInfo.token = jsonObject.getString("tk");  //token
                            // Login fields are set before the shelf directory is created and the
                            // info is saved, because both read loginInfo.
                            loginInfo.isDeviceLoginMode = false;
                            onCreatUserCloudBookShelfDir(cloudCacheDir, loginInfo.userName);
                            saveLoginInfo();
                        }
                    }
                } catch (Exception err) {
                }
                // The flag is cleared before the observer runs, so the observer may start another
                // login. The observer gets the raw response even if storing the login failed.
                loginIsCalling = false;
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                // The flag is cleared before the observer runs.
                loginIsCalling = false;
                super.onFailed(err);
            }

        }, null);
    }

    /** 获得渠道ID */
    public void getWoReaderChannelId(Context context, INBSApiCallback callback) {
        NBSApiExecuter executer = new NBSApiExecuter(context);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback){

            @Override
            public void onFailed(NBSError msg) {
                super.onFailed(msg);
            }

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray) msg;
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        ThreeReaderId reader = new ThreeReaderId();

                        // Missing keys leave the corresponding field at the ThreeReaderId default.
                        if (jsonObject.has("heid"))
                            reader.heid = jsonObject.getString("heid");
                        if (jsonObject.has("woid"))
                            reader.woid = jsonObject.getString("woid");

                        // An empty array or a parse error produces no callback.
                        super.onFinished(reader);
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        };

        // This overload takes the full url with its query already included, so no query params are
        // built.
        executer.execute(
                NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx?op=readconfig&type=androidwoid",
                createConnParams(context),
                proxy);
    }



    /** 支付宝，调用内部服务器生成预定单 */
    public void getAlipayInnerOrder(Context context, PayInfo payInfo,NBSApiCallback observer){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "aopalipay");
        requestParams.put("appid", "YOUR_ALIPAY_APP_ID");
        // The title keeps the full amount, while "my" is cast to int, e.g. a money of 9.9 sends
        // "9".
        requestParams.put("title","充值"+payInfo.money+"元");
        requestParams.put("pwy",payInfo.channal);
        requestParams.put("my",""+(int)payInfo.money);
        requestParams.put("amt",""+payInfo.bookMoney);
        // pmid is sent only when it is non-empty.
        if (!TextUtils.isEmpty(payInfo.pmid)){
            requestParams.put("pmid",payInfo.pmid);
        }
        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("trade", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }

        }, null);
    }
    /** 获取帮助文档信息 */
    public void getHelpInfo(Context context, String helpKey,NBSApiCallback observer){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "gethelpinfocontent");
        requestParams.put("nk", helpKey);
        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("Helpinfo", requestParams, headers, new NBSApiCallbackProxy(observer){
            @Override
            public void onFinished(Object msg) {
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }
        },null);
    }
}
