package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds book-store page URLs and sends some API requests. Most URLs carry the same tail: the
 * encoded token as tk, lw set to "ul" for an account login and "dl" otherwise, sc and msc widths
 * taken from the display height, vsn set to ApplicationInfo.version, and usually apptype "5".
 */
public final class NBSApi {
    private NBSLoginInfo loginInfo;

    /** 分享赠送欣豆 */
    public boolean onShareGift(final Context ctx, final String bid, INBSApiCallback callback, IFeedbackUI ui) {
        boolean ret = false;
        if (!StringUtil.isEmpty(bid)) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> params = createQueryParams(true);
            params.put("op", "submitusersharebook");
            params.put("ak", "tkr_android");
            params.put("bid", bid);
            NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object args) {
                    // The result is expected as a JSONArray, and only the "ms" field of its first
                    // element is read. An empty array, a null array or a missing "ms" gives null.
                    // A failed cast or JSON read gives "" instead.
                    try {
                        String msg = null;
                        JSONArray my = (JSONArray) args;
                        if (my != null && my.length() > 0) {
                            JSONObject obj = my.getJSONObject(0);
                            if (obj.has("ms")) {
                                msg = obj.getString("ms");
                            }
                        }
                        super.onFinished(msg);
                    } catch (Exception e) {
                        super.onFinished("");
                    }
                }

                @Override
                public void onFailed(NBSError error) {
                    // Failures are not passed on to the wrapped callback. Only loginAgainByCode
                    // runs, and only when the error is not empty.
                    if (ValueUtil.isNotEmpty(error)) {
                        loginAgainByCode(ctx, error.errCode);
                    }
                }
            };
            NBSApiExecuter executer = new NBSApiExecuter(ctx);
            ret = executer.execute("promotion", params, conn, cbp, ui);
        }
        return ret;
    }

    /** 邀请好友 */
    public boolean uploadYQNumber(Context ctx, String accept, INBSApiCallback callback, IFeedbackUI ui) {
        boolean ret = false;
        // An empty accept sends nothing and returns false. accept is sent as the un parameter of
        // the "user" request.
        if (!StringUtil.isEmpty(accept)) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> params = createQueryParams(true);
            params.put("op", "touserinvite");
            params.put("ak", "tkr_android");
            params.put("atid", "50");
            params.put("un", accept);
            NBSApiExecuter executer = new NBSApiExecuter(ctx);
            ret = executer.execute("user", params, conn, callback, ui);
        }
        return ret;
    }
    /**获取热门搜索*/
    
	public boolean GetHotSearch(final Context ctx, final INBSApiCallback callback, IFeedbackUI ui) {
        NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object args) {
                try {
                    // The wrapped callback gets the raw result. If the callback itself throws, the
                    // exception is caught here and the proxy's own onFinished is called with null.
                    callback.onFinished(args);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };
        
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        // getHotSearch returns null when no user is logged in, and that null is what gets passed
        // here.
        return executer.excuteURL(getHotSearch(ctx), null, null, cbp, ui);
	}
	
	/**获取猜你喜欢*/
    
	public boolean GetLike(final Context ctx, final INBSApiCallback callback, IFeedbackUI ui ,String bton) {
        NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object args) {
                try {
                    callback.onFinished(args);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        return executer.excuteURL(getLikeUrl(ctx, bton), null, null, cbp, ui);
	}

    /**
     * The home, category, book-list, chose, rank, search, help and classify URLs carry no token
     * and are built whether or not a user is logged in.
     */
    public String getHomeUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_MAIN_NEW);
    }

    public String getCategoryUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_CATEGORY_NEW);
    }

    public String getBookListUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_BOOKLIST_NEW);
    }

    public String getChoseUrl(Context context) {
        return getChoseUrlImpl(context, NBSConstant.OP_CHOSE);
    }

    public String getRankUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_RANK);
    }

    public String getSearchUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_SEARCH_NEW);
    }

    public String getHelpUrl(Context context) {
        return getHomeUrlImpl(context, "Helpinfo");
    }

    /**
     * This URL needs a login and is null without one.
     */
    public String getUserUrl(Context context) {
        return getUserUrlImpl(context, "user");
    }

    public String getClassifyUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_CLASSIFIED);
    }

    /**
     * This URL needs a login and is null without one.
     */
    public String getActivityUrl(Context context) {
        return getActivityUrl(context, NBSConstant.OP_ACTIVITY);
    }

    public String getClassifyList(Context context) {
        String ret = null;
        // Returns null when no user is logged in.
        if (isLogin()) {
            ret = String.format(NBSConstant.URL_BOOK_STORE
                            + "classified/Index/?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    public String submitFiveStarPraise(Context context) {
        String ret = null;
        // Returns null when no user is logged in. The five-star atid comes from ChargeCenter.
        if (isLogin()) {
            ret = String.format(NBSConstant.URL_WEBSITE
                            + "User/?vw=nml&op=%s&atid=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    "updateuserfivestars",
                    ChargeCenter.perfect_comment_id,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }
    //获取热门搜索接口
    public String getHotSearch(Context context) {
    	  String ret = null;
        // Returns null when no user is logged in.
        if (isLogin()) {
        	String token=URLEncoder.encode(getToken());
        	  ret = String.format(NBSConstant.URL_WEBSITE
                    + "Book/?vw=nml&op=%s&tk=%s&ak=tkr_android&vsn=2000000&cid=0&apptype=%s",
            		  "getremkeyword",
                   URLEncoder.encode(getToken()),"5");        
        }
        return ret;
    }
    
    //获取猜你喜欢接口
    public String getLikeUrl(Context context, String bton) {

        String ret = null;
        // Returns null when no user is logged in. bton must not be null, because URLEncoder.encode
        // throws on null input.
        if (isLogin()) {
        	String token=URLEncoder.encode(getToken());
        	  ret = String.format(NBSConstant.URL_WEBSITE_V3
                    + "Book/?vw=nml&op=%s&tk=%s&ak=tkr_android&&bton=%s&apptype=%s",
            		  "getbookfrombton",
                   URLEncoder.encode(getToken()) ,URLEncoder.encode(bton),"5");        
        }
        return ret;
    }

    public String getActivityUrl(Context context, String which) {
        String url = null;
        if (isLogin()) {
            // which is the path placed directly before "?", so it should not contain a query of
            // its own.
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getGift(Context context, String atid) {
        String url = null;
        if (isLogin()) {
            // atid is appended right after the base URL and followed by "&", so it must already
            // contain the path and the opening "?" of its query.
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                    atid,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
        }
        return url;
    }

    public String getMyActivityUrl(Context context) {
        // Unlike the login-checked builders, this encodes getToken() directly, so the token must
        // not be null here.
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User/Promotion/?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
        return url;
    }

    public String getScreenRecommendUrl(Context context, String which) {
        String url = null;
        try {
            // Without a token, the same URL is built with no tk parameter. Any exception while
            // building it returns null.
            url = getToken() != null ? String.format(which + "?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5")
                    : String.format(which + "?ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
            return url;
        } catch (Exception e) {
        }
        return url;
    }

    public String getBookDetailUrl(Context context, String bookID, String bookName) {
        String url = null;
        String ak = getToken();
        // An empty token returns null before bookID is even checked. The book id is used twice,
        // once in the path and once as id.
        if (ValueUtil.isStrEmpty(ak)) {
            return url;
        }
        if (!StringUtil.isEmpty(bookID)) {
        if(!NBSConstant.OP_MAIN.equals("home")){
        	url = String.format(NBSConstant.URL_BOOK_STORE
                    + "BookDetail/Index/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s&apptype=%s",
            bookID,bookID,
            URLEncoder.encode(ak),
            isAccountLogin() ? "ul" : "dl",
            Integer.toString(getDisplayWidthRange(context)),
            bookName, Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }else{
        	url = String.format(NBSConstant.URL_BOOK_STORE
                    + "BookDetail/Index/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s&apptype=%s",
            bookID,
            bookID,
            URLEncoder.encode(ak),
            isAccountLogin() ? "ul" : "dl",
            Integer.toString(getDisplayWidthRange(context)),
            bookName, Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        	
        }
        }

        return url;
    }

    private String getChoseUrlImpl(Context context, String which) {
        String url = null;
        url = String.format(NBSConstant.URL_BOOK_STORE + "%s?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                which,
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        return url;
    }

    /**
     * Builds the URL without a token or a login check, so it can be used before anyone logs in.
     */
    private String getHomeUrlImpl(Context context, String which) {
        String url = null;
        url = String
                .format(NBSConstant.URL_BOOK_STORE + "%s?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                        which,
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        return url;
    }

    private String getUserUrlImpl(Context context, String which) {
        String url = null;
        if (isLogin()) {
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s/index?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getWapUrl(Context context, String which) {
        String url = null;
        if (isLogin()) {
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "User/%s?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getBookStoreSeachURL(Context context) {
        // The token and login kind come from ApplicationInfo.nbsApi, not from this instance.
        return String.format(NBSConstant.URL_BOOK_STORE + "search/index.chtml?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()),
                ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    public String getBookSeachURL(Context context, String bookname) {
        // bookname goes into keyword as given and is not URL-encoded here. lw is fixed to "ul".
        return String.format(NBSConstant.URL_BOOK_STORE + "Search/List?tk=%s&ak=tkr_android&keyword=%s&lw=ul&ism=1&sc=&target=_blank&opvn=2&vsn=%s&apptype=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()), bookname,
                ApplicationInfo.version, "5");
    }

    public String getBookComment(Context context, String bid) {
        return String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/Comment/%s.chtml?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                bid,
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    public String getFreeBookUrl(Context context) {
        return String.format(NBSConstant.URL_BOOK_STORE + "/Class/List1/xsmf.chtml?cv=xsmf&target=_blank&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    /** 充值方式查询 */
    public String getPayWay(Context context) {
        // The token must not be null, because URLEncoder.encode throws on null input.
        return String.format(NBSConstant.URL_BOOK_STORE + "User/Payway?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    /** 银行卡充值 */
    public String getBank(Context context, String mac, String user, String money, String client) {
        return String
                .format(NBSConstant.URL_BOOK_STORE
                                + "User/Bank?pcid=1&uid=%s&m=%s&pcht=bank&target=_blank&tdn=%s&gn=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",

                        mac, user, money, URLEncoder.encode(client), URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    /** 批量购买章节 */
    public String getBatchChapter(Context context, String bid, String uaid, String svid, String bookname, int chapterCount, String catelog) {
        // chapterCount is formatted through %s as a decimal number. bookname is URL-encoded, so it
        // must not be null.
        return String
                .format(NBSConstant.URL_BOOK_STORE
                                + "BookDetail/BatchDownload?oid=%s&svid=%s&bid=%s&bn=%s&total=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s",
                        bid,
                        uaid,
                        svid,
                        URLEncoder.encode(bookname),
                        chapterCount,
                        URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        catelog,
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    /** 我的等级 */
    public String getUserLevel(Context context) {
        return String.format(NBSConstant.URL_BOOK_STORE + "Task/Note?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    /**
     * The book id appears twice, once as a path segment and once in the file name.
     */
    public String getBookDetailJsonUrl(String bookID) {
        return String.format("http://rm2.readerstore.example/book/%s/bdu_%s_4.json", bookID, bookID);
    }

    /**
     * Maps the display height to a width band: up to 960 gives 640, 961 to 1280 gives 768, and
     * 1281 to 1920 gives 1080. Anything above 1920 keeps the starting 640, so a height of 2560
     * yields 640.
     */
    public int getDisplayWidthRange(Context context) {
        int range = 640;
        int height = AndroidUtil.getDisplayHeight(context);
        if (height <= 960) {
            range = 640;
        } else if (height <= 1280 && height > 960) {
            range = 768;
        } else if (height > 1280 && height <= 1920) {
            range = 1080;
        }
        return range;
    }

    /**
     * This scale has one more tier than getDisplayWidthRange: heights up to 800 give 480. Heights
     * above 1920 fall back to 640, so 1000 gives 768 and 2400 gives 640.
     */
    public int getMSCDisplayWidth(Context context) {
        int height = AndroidUtil.getDisplayHeight(context);
        int range;
        if (height <= 800) {
            range = 480;
        } else if (height <= 960) {
            range = 640;
        } else if (height <= 1280) {
            range = 768;
        } else if (height <= 1920) {
            range = 1080;
        } else {
            range = 640;
        }
        return range;
    }

    public String getBookStoreBaseUrl(Context context, String url, String cv, String bn) {
        String ret = null;
        if (!StringUtil.isEmpty(url)) {
            // bn is placed straight after cv with no separator, so a non-null bn must begin with
            // "&". A null bn adds nothing.
            ret = String.format(NBSConstant.URL_BOOK_STORE + "%s/?cv=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url,
                    cv,
                    bn == null ? "" : bn,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    /**
     * Matching ignores case. Any type not listed here, or a null type, yields null.
     */
    private String getActionPageStr(String type) {
        String ret = null;
        if (type != null) {
            if (type.equalsIgnoreCase("hot")) {
                ret = "Hot";
            } else if (type.equalsIgnoreCase("free")) {
                ret = "LimitFree";
            } else if (type.equalsIgnoreCase("sale")) {
                ret = "SalePrice";
            } else if (type.equalsIgnoreCase("bl")) {
                ret = "List";
            } else if (type.equalsIgnoreCase("blr")) {
                ret = "List1";
            }
        }
        return ret;
    }

    public String getClassifiedUrl(Context context, NBSAdInfo adInfo) {
        String ret = null;
        // An unknown ad type gives no URL at all, and the book-store base URL is never built.
        String page = getActionPageStr(adInfo.type);
        if (page != null) {
            String cv = adInfo.goUrl;
            String bname = null;
            // Only the two list page types add the ishide and target flags.
            if (adInfo.type.equalsIgnoreCase("bl") || adInfo.type.equalsIgnoreCase("blr")) {
                bname = "&ishide=1&target=_blank";
            }
            ret = getBookStoreBaseUrl(context, "Classified/" + page, cv, bname);
        }
        return ret;
    }

    public String getChannelUrl(Context context, NBSAdInfo adInfo) {
        // goUrl is used as the cv value of the channel index page, with no extra flags.
        String cv = adInfo.goUrl;
        return getBookStoreBaseUrl(context, "Channel/" + "Index", cv, null);
    }

    public String getCooperationUrl(Context context, NBSAdInfo adInfo) {
        String cv = adInfo.goUrl;
        // Cooperation pages always add target=_blank after cv.
        return getBookStoreBaseUrl(context, "Cooperation/" + "Index", cv, "&target=_blank");
    }

    private String getPromotionUrl(Context context, NBSAdInfo adInfo) {
        String ret = null;
        String action = "&bn=1";
        String infoUrl = adInfo.goUrl;
        action = "&bn=1" == null ? "" : "&bn=1";
        String url = "Activity/" + "BookActivityDetail";
        if (!StringUtil.isEmpty(url)) {
            ret = String
                    .format(NBSConstant.URL_BOOK_STORE
                                    + "%s/?atid=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                            url,
                            infoUrl,
                            action,
                            URLEncoder.encode(getToken()),
                            isAccountLogin() ? "ul" : "dl",
                            Integer.toString(getDisplayWidthRange(context)),
                            Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    private String getSubjectUrl(Context context, NBSAdInfo adInfo) {
        String url = adInfo.goUrl;
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        // The prefix check ignores case. For a book-store URL, the session parameters are appended
        // with "&" if a query already exists and with "?" otherwise, so ".../x?a=1" becomes
        // ".../x?a=1&tk=...".
        if (url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            return String.format(
                    "%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, url.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        // Any other value is treated as the cv of the subject page, not as a URL.
        return getBookStoreBaseUrl(context, "Class/" + "Subject/rmzt.chtml", url, "");
    }

    private String getWebADUrl(Context context, String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        // Only book-store URLs get the token and device parameters. The prefix check ignores case.
        if (url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            return String.format(
                    "%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, url.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        // URLs on other hosts are returned exactly as given, with no token appended.
        return url;
    }

}
