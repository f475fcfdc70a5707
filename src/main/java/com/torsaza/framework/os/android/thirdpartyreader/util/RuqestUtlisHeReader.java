/*
 * Builds the requests a reader client makes to a fixed set of web endpoints: login configuration,
 * SMS login validation, a book's catalog pages and chapter content. Each method fills a
 * RequestParams with query-string pairs, picks the endpoint and the model class to parse the
 * response into, and hands them to the shared HttpUtilsHeManger. Every request is a GET. Most are
 * asynchronous and report through the given IHttpCallback, while the getSyn methods return the
 * parsed object directly.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.torsaza.framework.os.android.model.data.BookList;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.HeReaderConfigInfo;
import com.torsaza.framework.os.android.model.data.MySpaceData;

public class RuqestUtlisHeReader {
    /**
     * Query-string parameter names; VT_VALUE and LAYOUT_VLAUE are the fixed values sent with vt
     * and layout.
     */
    private static final String CM = "cm";
    private static final String RM = "rm";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String VT = "vt";
    private static final String VT_VALUE = "9";
    private static final String BID = "bid";
    private static final String ORDERTYPE = "orderType";
    private static final String PAGE = "page";
    private static final String PAGESIZE = "pageSize";
    private static final String LAYOUT = "layout";
    private static final String LAYOUT_VLAUE = "9";

    private static final String  urlConfigInfo = "http://wap.cmread.com/sso/p/logindata.jsp";
    private static String urlLoginValidate = "http://wap.cmread.com/sso/smsautoLogin";
    private static String urlBookList = "http://wap.cmread.com/r/p/catalogdata.jsp";
    /**
     * Template with two %s slots, filled with the book id and then the chapter id in
     * getBookContent and getSynBookContent.
     */
    private static String urlBookContent = "http://wap.cmread.com/r/%s/%s/index.htm";

    /**
     * Obtained once at class load and shared by every method here.
     */
    private static HttpUtilsHeManger _httpUtilsManger = HttpUtilsHeManger.getInstance();

    public static void getHeReaderConfigInfo(IHttpCallback callback) {
        RequestParams params = new RequestParams();
        // Layout is the only parameter sent, and the response is parsed as HeReaderConfigInfo.
        params.addQueryStringParameter(LAYOUT, LAYOUT_VLAUE);
        _httpUtilsManger.sendRequest(HttpMethod.GET, params, urlConfigInfo, HeReaderConfigInfo.class, callback);
    }

    /**
     * rm and redirect_uri are added unchanged as query parameters, and the response is parsed into
     * MySpaceData.
     */
    public static void getLoginVlalidate(String rm, String redirect_uri, IHttpCallback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter(RM, rm);
        params.addQueryStringParameter(REDIRECT_URI, redirect_uri);
        _httpUtilsManger.sendRequest(HttpMethod.GET, params, urlLoginValidate, MySpaceData.class, callback);
    }

    /**
     * All paging values are strings added as given, and vt is always appended with its fixed
     * value.
     */
    public static void getHeReaderBookList(String bid, String orderType, String page, String pageSize, IHttpCallback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter(BID, bid);
        params.addQueryStringParameter(ORDERTYPE, orderType);
        params.addQueryStringParameter(PAGE, page);
        params.addQueryStringParameter(PAGESIZE, pageSize);
        params.addQueryStringParameter(VT, VT_VALUE);
        _httpUtilsManger.sendRequest(HttpMethod.GET, params, urlBookList, BookList.class, callback);
    }

    public static void getBookContent(String bookId,String chapterId,String cm,IHttpCallback callback) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter(CM, cm);
        params.addQueryStringParameter(VT, VT_VALUE);
        // For example, bookId "12" and chapterId "34" give a path ending in /r/12/34/index.htm;
        // String.format inserts the ids without any URL encoding.
        String url=String.format(urlBookContent, bookId,chapterId);
        _httpUtilsManger.sendRequest(HttpMethod.GET, params, url, HeBookContent.class, callback);
    }
    
    /**
     * Sends the same request as getBookContent but returns the manager's synchronous result
     * instead of calling back.
     */
    public static Object getSynBookContent(String bookId,String chapterId,String cm) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter(CM, cm);
        params.addQueryStringParameter(VT, VT_VALUE);
        String url=String.format(urlBookContent, bookId,chapterId);
        return _httpUtilsManger.sendSynRequest(HttpMethod.GET, params, url, HeBookContent.class);
    }

    /**
     * Takes a complete URL and sends no query parameters, since params is null.
     */
    public static void getBookContentFromUrl(String url,IHttpCallback callback){
        _httpUtilsManger.sendRequest(HttpMethod.GET, null, url, HeBookContent.class, callback);
    }
    
    /**
     * Blocking counterpart of getBookContentFromUrl, also with null params and HeBookContent as
     * the target class.
     */
    public static Object getSynBookContentFromUrl(String url){
        return _httpUtilsManger.sendSynRequest(HttpMethod.GET, null, url, HeBookContent.class);
    }
}
