/*
 * Builds signed GET requests to a remote reading service for access tokens, chapter text, book
 * details and chapter lists, and returns the parsed results either directly or through callbacks.
 * Every request carries a timestamp, client id, key version, channel id and an MD5 passcode over
 * the timestamp, CLIENTIDVALUE and PASSCODE_KEY; content requests add the access token held in
 * ThridPartyStaticManger. Token state lives both in that static holder and in the "WoToken" shared
 * preferences (token, userId, datetime), and the verifyToken overloads use both to decide whether
 * to fetch a new token. Content methods check the token first; content replies with code 9999 and
 * innercode 1002 get one synchronous token refresh and one retry.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookContent;
import com.torsaza.framework.os.android.model.data.BookDetailModel;
import com.torsaza.framework.os.android.model.data.ChapterList;
import com.torsaza.framework.os.android.model.data.ChapterLstModel;
import com.torsaza.framework.os.android.model.data.CharpterInfoModel;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.TokenResult;
import com.torsaza.framework.os.android.model.data.VerifyModel;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Stateless static helper: all state is the static token, channel id and cached chapter lists kept
 * in ThridPartyStaticManger, StorageService and shared preferences.
 */
public class RuqestUtlisWoReader {


	/**
	 * Query parameter names shared by every request builder below; the server reads parameters by
	 * these exact keys.
	 */
	private final static String ACCESS_TOKEN = "access_token";

	private final static String TIMESTAMP = "timestamp";

	private final static String CLIENTID = "clientid";

	private final static String PASSCODE = "passcode";

	private final static String KEYVERSION = "keyversion";

	private final static String CHANNELID = "channelid";

	private final static String CHAPTERALLINDEX = "chapterallindex";

	private final static String VOLUMEALLINDEX = "volumeallindex";

	private final static String CHAPTERSENO = "chapterseno";

	private final static String CNTINDEX = "cntindex";

	private final static String SORT_TYPE = "sort_type";

	private final static String PAGE_NUM = "page_num";

	private final static String PAGE_COUNT = "page_count";

	private final static String OTH_SIGN_NAME = "oth_sign_name";

	private final static String OTH_USERID = "oth_userid";

	private final static String OTH_NICK_NAME = "oth_nick_name";



	/**
	 * Key version sent with every request alongside the passcode.
	 */
	private final static String KEYVERSIONValue = "1";

	/**
	 * Fixed client id that goes into every passcode hash, whatever clientId or cwoid argument a
	 * method receives; VerifyToken also sends it as the CLIENTID parameter.
	 */
	private final static String CLIENTIDVALUE = "YOUR_CLIENT_ID";

	// Secret appended to timestamp and client id when building the passcode
	private final static String PASSCODE_KEY = "YOUR_PASSCODE_KEY";


	/**
	 * Shared HTTP helper: sendRequest delivers the parsed object to an IHttpCallback, while
	 * sendSynRequest returns it to the caller.
	 */
	private static HttpUtilsWoManger _httpUtilsWoManger = HttpUtilsWoManger.getInstance();

	/**
	 * Serializes chapter sets to JSON before they are stored through StorageService.
	 */
	private static Gson gson =ThridPartyStaticManger.getGson();


	private static  final String WO_BASE_URL = "https://iread.wo.com.cn";

	private static final String TokenResult = null;


	/**
	 * Token endpoint, used by both GetToken and GetSynToken.
	 */
	private static String _uriGetToken = WO_BASE_URL+"/rest/apiread/user/container/11";

	private static String _urlVerifyToken = WO_BASE_URL+"/rest/apiread/user/tokenstate/11";

	/**
	 * Chapter text endpoint, shared by the blocking and callback forms of the content request.
	 */
	private static  String _urlGetBookContent = WO_BASE_URL+"/rest/apiread/cnt/contenttext/11";

	private static String _urlGetBookInfo = WO_BASE_URL+"/rest/apiread/cnt/contentinfo/11";

	/**
	 * Paged chapter list endpoint used by GetBookChapters.
	 */
	private static String _urlGetBookChapters = WO_BASE_URL+"/rest/apiread/cnt/chapters/11";



	/**
	 * Requests a new access token without blocking and reports the TokenResult to callBack, or
	 * null on an HTTP error. The current NBS user name is sent as user id and nick name, and its
	 * MD5 as the sign name. On success the token goes into the static holder first, then callBack
	 * runs, then VerifyToken records the expiry, and finally the token and user id are saved to
	 * preferences on a new thread.
	 */
	public static void GetToken(final Context context,final String clientId,final IRequestCallBack callBack){

		final String userid = ApplicationInfo.nbsApi.getUserName();
		RequestParams parameterMap = new RequestParams();
		
		// One getDateNow call feeds both the TIMESTAMP parameter and the passcode hash, so the two
		// always carry the same string.
		final String data =ThridPartyHelper.getDateNow();
		
		parameterMap.addQueryStringParameter(TIMESTAMP,data );
		parameterMap.addQueryStringParameter(CLIENTID, clientId);
		parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
		parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());

		// Passcode is md5(timestamp + CLIENTIDVALUE + PASSCODE_KEY); the same formula is repeated
		// in every request builder in this class.
		parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
        parameterMap.addQueryStringParameter(OTH_SIGN_NAME,ThridPartyHelper.md5Encode(userid));
        parameterMap.addQueryStringParameter(OTH_USERID, userid);
        parameterMap.addQueryStringParameter(OTH_NICK_NAME, userid);

		_httpUtilsWoManger.sendRequest(HttpMethod.GET, parameterMap, _uriGetToken, TokenResult.class,
				new IHttpCallback() {

					@Override
					public void onFinished(Object o) {
						final TokenResult result = (TokenResult) o;
						// Stored before the callback runs, so a request the callback builds reads
						// the new token from getWo_Token_Acess.
						ThridPartyStaticManger.setWo_Token_Acess(result.getAccess_token());
						callBack.getResult(result);
						VerifyToken(context);
						// The user id is saved next to the token so that a later verifyToken can
						// see that the saved token belongs to another user and fetch a new one.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								SharedPreferenceUtils.inputSP(context, "WoToken", "token", result.getAccess_token());
								SharedPreferenceUtils.inputSP(context, "WoToken", "userId", userid);
							}
						});
                        t.start();
					}

					@Override
					public void onError(Object o) {
						callBack.getResult(null);

					}
				});

	}

	/**
	 * Asks the token-state endpoint about the token currently in the static holder. Only a reply
	 * with state "1" and code "0000" writes its expire_time to preferences as "datetime".
	 * verifyToken later parses that value with the pattern yyyy-MM-dd HH:mm:ss. Errors and other
	 * replies leave the previously saved datetime in place.
	 */
	private static void VerifyToken(final Context context){
		
		RequestParams parameterMap = new RequestParams();

		final String data =ThridPartyHelper.getDateNow();
		parameterMap.addQueryStringParameter(TIMESTAMP, data);
		parameterMap.addQueryStringParameter(CLIENTID, CLIENTIDVALUE);
		parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
		parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
		parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
		parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());
		_httpUtilsWoManger.sendRequest(HttpMethod.GET,parameterMap,_urlVerifyToken,
				VerifyModel.class, new IHttpCallback() {
					
					@Override
					public void onFinished(Object o) {
						try {
							VerifyModel model = (VerifyModel) o;
							String access_token_state = model.getAccess_token_state();
							String code = model.getCode();	
							// All three values must be present before the state and code are
							// compared; any exception in this block is dropped.
							if(model!=null&&access_token_state!=null&&code!=null){
								if(access_token_state.equals("1")&&code.equals("0000")){
									SharedPreferenceUtils.inputSP(context, "WoToken", "datetime", model.getExpire_time());
								}
							}
						} catch (Exception e) {
						}
						
					}
					
					@Override
					public void onError(Object o) {

					}
				});


	}

	/**
	 * Blocking form of GetToken with no callback. It stores the returned token in the static
	 * holder before returning, so the caller's next request can use it. The preference writes and
	 * VerifyToken then run on a new thread using the application context. A null reply or any
	 * exception leaves the existing token unchanged.
	 */
	private static void GetSynToken(String clientId){

		try {
			final String userid = ApplicationInfo.nbsApi.getUserName();
			RequestParams parameterMap = new RequestParams();

			final String data =ThridPartyHelper.getDateNow();

			parameterMap.addQueryStringParameter(TIMESTAMP,data );
			parameterMap.addQueryStringParameter(CLIENTID, clientId);
			parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
			parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());

			parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
			parameterMap.addQueryStringParameter(OTH_SIGN_NAME, ThridPartyHelper.md5Encode(userid));
			parameterMap.addQueryStringParameter(OTH_USERID, userid);
			parameterMap.addQueryStringParameter(OTH_NICK_NAME, userid);

			Object o = _httpUtilsWoManger.sendSynRequest(HttpMethod.GET, parameterMap, _uriGetToken, TokenResult.class
				);

			if (o != null) {
				final TokenResult result = (TokenResult) o;
				ThridPartyStaticManger.setWo_Token_Acess(result.getAccess_token());

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						SharedPreferenceUtils.inputSP(ApplicationInfo.appContext, "WoToken", "token", result.getAccess_token());
						SharedPreferenceUtils.inputSP(ApplicationInfo.appContext, "WoToken", "userId", userid);
						// Runs after the preference writes, so the saved token and user id are in
						// place before the expiry request starts.
						VerifyToken(ApplicationInfo.appContext);
					}
				});
                t.start();
			}

		} catch (Exception e) {
		}


	}

    /**
     * Callback form of the token check. callBack receives 0 when the current token can be used;
     * otherwise GetToken takes over and reports a TokenResult or null. With no token in memory,
     * the saved token is accepted only if it is non-empty, was saved for the current user name and
     * its saved expiry is still in the future. With a token already in memory, only the saved
     * expiry is checked.
     */
    @SuppressLint("NewApi")
	private static void verifyToken(String clientId,final IRequestCallBack callBack){
		String tken = ThridPartyStaticManger.getWo_Token_Acess();
		if(tken==null||tken.isEmpty()){

			String userName = ApplicationInfo.nbsApi.getUserName();

			String token = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "token", "");
			
			String userId = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "userId", "");
			String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "datetime", "");
			
			Date start = new Date();
			// The pattern must match the expire_time text written by VerifyToken, and parsing uses
			// the device's default time zone.
			SimpleDateFormat format  =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");  
			
			
			// No saved token, for example on first use or after the preferences were cleared, so a
			// new one is fetched.
			if(token==null||StringUtil.isEmpty(token)){
				GetToken(ApplicationInfo.appContext,clientId,callBack);
			}else {
				try {
					Date end = format.parse(datetime);
					
					// Example: the saved userId is "a", the current user is "b" and the expiry is
					// still ahead; the user names differ, so GetToken runs anyway.
					if(userName!=null&&userName.equals(userId)&&!token.isEmpty()&&(start.getTime()<end.getTime())){
						callBack.getResult(0);
					}else {
						GetToken(ApplicationInfo.appContext,clientId,callBack);
					}
				} catch (ParseException e) {
					// An empty saved datetime also ends up here, because parsing "" throws
					// ParseException, so a missing expiry means a new token.
					GetToken(ApplicationInfo.appContext,clientId,callBack);
				}
			}
			

		}else {
			try {
				String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "datetime", "");
				
				Date start = new Date();
				SimpleDateFormat format  =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");  
				// A token in memory with no saved expiry is accepted as it is, for example when
				// VerifyToken has not yet stored one.
				if(datetime==null||datetime.isEmpty()){
					callBack.getResult(0);
				}else {
					Date end;

					end = format.parse(datetime);


					// Equality counts as expired: if now equals the saved expiry in milliseconds,
					// a new token is fetched.
					if ((start.getTime() >= end.getTime())) {
						GetToken(ApplicationInfo.appContext, clientId, callBack);
					} else {

						callBack.getResult(0);
					}
				}
			} catch (Exception e) {
			}
		}


	}

    @SuppressLint("NewApi")
	private static void verifyToken(String clientId){
		String tken = ThridPartyStaticManger.getWo_Token_Acess();
		if(tken==null||StringUtil.isEmpty(tken)){
			String userName = ApplicationInfo.nbsApi.getUserName();

			String token = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "token", "");
			String userId = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "userId", "");
			String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "datetime", "");

			Date start = new Date();
			SimpleDateFormat format  =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
			if(token==null||token.isEmpty()){
				GetSynToken(clientId);
			}else {

				try {
					Date end = format.parse(datetime);
					// The empty branch is the accepted case: the saved token is for this user and
					// has not expired, so nothing is fetched.
					if(userName!=null&&userName.equals(userId)&&!token.isEmpty()&&(start.getTime()<end.getTime())){
					}else {
						GetSynToken(clientId);
					}
				} catch (ParseException e) {
				}
			}


		}else {
			try {

				String datetime = SharedPreferenceUtils.getSP(ApplicationInfo.appContext, "WoToken", "datetime", "");
				Date start = new Date();
				SimpleDateFormat format  =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
				if(!StringUtil.isEmpty(datetime)){

					Date end = format.parse(datetime);

					if (start.getTime() >= end.getTime()) {
						GetSynToken(clientId);
					}
				}

			} catch (Exception e) {
			}


		}


	}

    public static BookContent GetSynBookContent(final String cntindex, final String chapterallindex, final String volumeallindex
            , final String chapterseno, final String cwoid){
		// Public entry point: allows one token refresh and retry.
		return GetSynBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, true);
	}

	/**
	 * Blocking request for one chapter's text, identified by content, chapter, volume and chapter
	 * sequence indexes. It returns the parsed BookContent, or null when there is no reply or
	 * anything throws, including a non-numeric code or innercode.
	 */
	private static BookContent GetSynBookContent(final String cntindex, final String chapterallindex, final String volumeallindex
			, final String chapterseno, final String cwoid, final boolean retry){
		try {

			verifyToken(cwoid);
			RequestParams parameterMap = new RequestParams();

            final String data =ThridPartyHelper.getDateNow();
            parameterMap.addQueryStringParameter(TIMESTAMP, data);
			parameterMap.addQueryStringParameter(CLIENTID, cwoid);
			parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
			parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
			parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
			parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());

			parameterMap.addQueryStringParameter(CNTINDEX, cntindex);
			parameterMap.addQueryStringParameter(CHAPTERALLINDEX, chapterallindex);
			parameterMap.addQueryStringParameter(VOLUMEALLINDEX, volumeallindex);
			parameterMap.addQueryStringParameter(CHAPTERSENO,chapterseno);


			Object c = _httpUtilsWoManger.sendSynRequest(HttpMethod.GET, parameterMap, _urlGetBookContent,
					BookContent.class);

			if(c!=null){
				BookContent bookContent = (BookContent)c;
				int code = Integer.parseInt(bookContent.getCode());
				if(code==9999){
					int innercode = Integer.parseInt(bookContent.getInnercode());
					// retry is false on the nested call, so there is at most one refresh: a first
					// 9999/1002 reply leads to GetSynToken and a second request, and if that also
					// returns 9999/1002 it is returned as it is.
					if(innercode==1002&&retry){
						GetSynToken(cwoid);
						return GetSynBookContent(cntindex,chapterallindex,volumeallindex,chapterseno,cwoid,false);
					}
				}
				// Any other reply, including 9999 with a different innercode, goes back to the
				// caller to inspect.
				return bookContent;
			}else {
				return null;
			}



		} catch (Exception e) {
		}
		return null;
	}

	public static void GetBookContent(final String cntindex, final String chapterallindex, final String volumeallindex
			, final String chapterseno, final String cwoid, final IRequestCallBack callBack
    ){
		// Public entry point: allows one token refresh and retry.
		GetBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, callBack, true);
	}

	/**
	 * Callback form of the chapter text request. The token check runs synchronously on the
	 * caller's thread before the request is sent. callBack, if not null, gets the BookContent or
	 * null on an HTTP error.
	 */
	private static void GetBookContent(final String cntindex, final String chapterallindex, final String volumeallindex
			, final String chapterseno, final String cwoid, final IRequestCallBack callBack, final boolean retry){

				verifyToken(cwoid);
				RequestParams parameterMap = new RequestParams();

				final String data = ThridPartyHelper.getDateNow();
				parameterMap.addQueryStringParameter(TIMESTAMP, data);
				parameterMap.addQueryStringParameter(CLIENTID, cwoid);
				parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
				parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
				parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
				parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());

				parameterMap.addQueryStringParameter(CNTINDEX, cntindex);
				parameterMap.addQueryStringParameter(CHAPTERALLINDEX, chapterallindex);
				parameterMap.addQueryStringParameter(VOLUMEALLINDEX, volumeallindex);
				parameterMap.addQueryStringParameter(CHAPTERSENO, chapterseno);

				_httpUtilsWoManger.sendRequest(HttpMethod.GET, parameterMap, _urlGetBookContent, BookContent.class,
						new IHttpCallback() {

							@Override
							public void onFinished(Object o) {

								BookContent bookContent = (BookContent) o;
								int code = Integer.parseInt(bookContent.getCode());
								if (code == 9999) {
									int innercode = Integer.parseInt(bookContent.getInnercode());
									if (innercode == 1002 && retry) {
										// GetSynToken blocks, so the refresh and the retry run on
										// a new thread. The return skips the callback here, so the
										// caller only receives the retry's result.
										new Thread(new Runnable() {
											@Override
											public void run() {
												GetSynToken(cwoid);
												GetBookContent(cntindex, chapterallindex, volumeallindex, chapterseno, cwoid, callBack, false);
											}
										}).start();
										return;
									}
								}
								if (callBack != null) {
									callBack.getResult(bookContent);
								}
							}

							@Override
							public void onError(Object o) {
								if (callBack != null) {
									callBack.getResult(null);
								}
							}
						});



	}

    /**
     * Blocking request for a book's details by content index. It has no code-based retry and
     * returns null on a null reply or any exception; the chapterallindex argument is not sent.
     */
    public static BookDetailModel GetSynBookInfo(final String cntindex, final String chapterallindex, final String cwoid){
		try {

			verifyToken(cwoid);
			RequestParams parameterMap = new RequestParams();
			final String data = ThridPartyHelper.getDateNow();
			parameterMap.addQueryStringParameter(TIMESTAMP, data);
			parameterMap.addQueryStringParameter(CLIENTID, cwoid);
			parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
			parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
			parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
			parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());

			parameterMap.addQueryStringParameter(CNTINDEX, cntindex);

			Object o = _httpUtilsWoManger.sendSynRequest(HttpMethod.GET, parameterMap, _urlGetBookInfo, BookDetailModel.class);
			if(o!=null){

				return (BookDetailModel)o;
			}else {
				return null;
			}

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Callback form of the book details request. The request is built inside the verifyToken
	 * callback, so it reads the token only after any refresh has finished. A null result means
	 * GetToken failed, and callBack gets null without a request being sent. A result of 0 or a
	 * TokenResult goes ahead.
	 */
	public static void GetBookInfo(final String cntindex, final String cwoid, final IRequestCallBack callBack){
		verifyToken(cwoid,new IRequestCallBack() {
            @Override
            public void getResult(Object result) {
                RequestParams parameterMap = new RequestParams();
                final String data = ThridPartyHelper.getDateNow();
                parameterMap.addQueryStringParameter(TIMESTAMP, data);
                parameterMap.addQueryStringParameter(CLIENTID, cwoid);
                parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
                parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
                parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
                parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());

                parameterMap.addQueryStringParameter(CNTINDEX, cntindex);
                if(result==null){
                    callBack.getResult(null);
                }else {
                    _httpUtilsWoManger.sendRequest(HttpMethod.GET, parameterMap, _urlGetBookInfo, BookDetailModel.class,
                            new IHttpCallback() {

                                @Override
                                public void onFinished(Object o) {
                                    if (o != null) {
                                        try {
                                            BookDetailModel model = (BookDetailModel) o;
                                            callBack.getResult(model);
                                        } catch (Exception e) {
                                            callBack.getResult(null);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Object o) {
                                    callBack.getResult(null);
                                }
                            });
                }
            }
        });


	}

	/**
	 * Loads one page of chapters, sorted with type "0", and turns it into an NBSBookVolumeSet
	 * numbered from begin. It may update the stored chapter count, merges the page with the list
	 * stored for cntindex, publishes the result to ThridPartyStaticManger and callback, and then
	 * saves the JSON. uifeedback is shown before the blocking token check and hidden once the
	 * reply has been handled, on success, on an exception and on an error.
	 */
	public static void GetBookChapters(final String cntindex, final String cwochid, final String cwoid, String pageNum, int pageCount,
                                       final String  bookid, final NBSApiCallback callback, final boolean isfrist, final int nums
			, final int begin, final IFeedbackUI uifeedback){

		if(uifeedback!=null)uifeedback.show();
		verifyToken(cwoid);
		RequestParams parameterMap = new RequestParams();

		final String data =ThridPartyHelper.getDateNow();
		parameterMap.addQueryStringParameter(TIMESTAMP, data);
		parameterMap.addQueryStringParameter(CLIENTID, cwoid);
		parameterMap.addQueryStringParameter(KEYVERSION, KEYVERSIONValue);
		parameterMap.addQueryStringParameter(PASSCODE,ThridPartyHelper.md5Encode(data + CLIENTIDVALUE + PASSCODE_KEY));
		parameterMap.addQueryStringParameter(ACCESS_TOKEN, ThridPartyStaticManger.getWo_Token_Acess());
		parameterMap.addQueryStringParameter(CNTINDEX,cntindex);
		parameterMap.addQueryStringParameter(CHANNELID, ThridPartyStaticManger.getWoChild());
		parameterMap.addQueryStringParameter(PAGE_NUM, pageNum);
		parameterMap.addQueryStringParameter(PAGE_COUNT, ""+pageCount);
		parameterMap.addQueryStringParameter(SORT_TYPE, "0");


		_httpUtilsWoManger.sendRequest(HttpMethod.GET, parameterMap,
                _urlGetBookChapters, ChapterList.class, new IHttpCallback() {

                    @Override
                    public void onFinished(Object o) {
                        try {
                            NBSBookVolumeSet nbsBookVolumeSet = getVols(o, cntindex, cwochid, cwoid, begin);
                            if (nbsBookVolumeSet != null) {
                                int num = nums;
                                String json = gson.toJson(nbsBookVolumeSet);
                                NBSBookVolumeSet nbsBookVolumeSetCache = nbsBookVolumeSet;
                                int size = nbsBookVolumeSetCache.size();
                                if(size!=num){
                                    num = size;
                                    String userName = ApplicationInfo.nbsApi.getUserName();
                                    // A non-numeric bookid throws here and, through the catch,
                                    // ends as callback.onFinished(null).
                                    long iid = Long.parseLong(bookid);
                                    StorageService.instance().setBookMaxNum(userName,iid,size);
                                }
                                NBSBookVolumeSet volumes_s = (NBSBookVolumeSet) ThridPartyHelper.parseDatas(StorageService.instance().GetBooklistString(cntindex), NBSBookVolumeSet.class);
                                // Merge with the cached list when it starts at a different chapter
                                if(volumes_s.size()>0&&volumes_s.get(0).chapterseno!=nbsBookVolumeSetCache.get(0).chapterseno){
                                    volumes_s.addAll(nbsBookVolumeSetCache);
                                    nbsBookVolumeSetCache = volumes_s;
                                    json = gson.toJson(nbsBookVolumeSetCache);
                                }
                                if(callback!=null){
                                    ThridPartyBookVolumeSet thridPartyBookVolumeSet = new ThridPartyBookVolumeSet();
                                    thridPartyBookVolumeSet.SetBookVolumLists(nbsBookVolumeSetCache);
                                    // The published count is the nums argument, not the adjusted
                                    // num.
                                    thridPartyBookVolumeSet.setNum(nums);
                                    ThridPartyStaticManger.SetWoBookVolums(thridPartyBookVolumeSet);
                                    callback.onFinished(nbsBookVolumeSetCache);
                                }
                                // Saved after the callback, with the merged JSON when a merge
                                // happened; isfrist and num are passed on unchanged.
                                StorageService.instance().InsertWoReaderColumBookList(cntindex,json, bookid,isfrist, num);
                            }

                        } catch (Exception e) {
                            if(callback!=null){
                                callback.onFinished(null);
                            }
                        }
                        if(uifeedback!=null)uifeedback.hide();

                    }

                    @Override
                    public void onError(Object o) {
                        if(callback!=null){
                            callback.onFinished(null);
                        }
                        if(uifeedback!=null)uifeedback.hide();
                    }
                });
	}

	/**
	 * Flattens each group's charpterinfo into NBSBookVolume items with a running index that starts
	 * at index. Example: a start of 0 and groups of 3 and 2 chapters give indexes 0 to 4. A null
	 * list gives null, and a null message gives an empty set. purchaseType is 2 for chapters
	 * numbered above the begin-charge chapter and 1 otherwise: with begincharpter 10, chapter 10
	 * gets 1 and chapter 11 gets 2.
	 */
	private static NBSBookVolumeSet getVols(Object obj,final String cntindex, final String cwochid, final String cwoid,int index) {
		ChapterList chapterlist = (ChapterList)obj;
		if(chapterlist==null){
			return null;
		}else {
			List<ChapterLstModel> message = chapterlist.getMessage();

				NBSBookVolumeSet  nbsBookVolumeSet = new NBSBookVolumeSet();
				if (message != null) {
					long begincharpter = getBeginCharge(cntindex);
					for (int i = 0; i < message.size(); i++) {
						List<CharpterInfoModel> charpterinfo = chapterlist.getMessage().get(i).getCharpterinfo();
						for (int j = 0; j < charpterinfo.size(); j++) {
							CharpterInfoModel CharpterInfoModel = charpterinfo.get(j);
							NBSBookVolume item = new NBSBookVolume();
							item.name = CharpterInfoModel.getChaptertitle();
							item.id = CharpterInfoModel.getChapterid();
							int chapterseno = CharpterInfoModel.getChapterseno();
							item.index = index;
							item.chapterallindex = CharpterInfoModel.getChapterallindex();
							item.volumeallindex = CharpterInfoModel.getVolumeallindex();
							item.cntindex = cntindex;
							item.chapterseno = chapterseno;
							item.purchaseType = chapterseno > begincharpter ? 2 : 1;
							item.iscp = 0;
							nbsBookVolumeSet.add(item);
							index = index + 1;
						}
					}

				}

				return nbsBookVolumeSet;

		}

	}
	/**
	 * Returns the begin-charge chapter for cntindex. It uses the in-memory model when
	 * getWoreaderInfo(cntindex) is true, otherwise the stored book record, and 0 when neither is
	 * available. With 0, every chapter numbered 1 or higher is marked purchaseType 2.
	 */
	private static long getBeginCharge(String cntindex) {
		boolean woreaderInfo = ThridPartyStaticManger.getWoreaderInfo(cntindex);
		long begincharpter = 0;
		if (woreaderInfo) {
			 begincharpter = ThridPartyStaticManger.getWoReaderDBModel().getBegincharpter();
		} else {
			WoReaderDBModel book_content = StorageService.instance().GetWoReaderBook(cntindex);
			if (book_content != null) {
				begincharpter = book_content.getBegincharpter();
			}

		}
		return begincharpter;
	}

	/**
	 * Fetches the third-party reader ids through nbsApi without blocking and does nothing if
	 * nbsApi is null. On a ThreeReaderId reply, woid becomes the channel id that every request
	 * here sends as CHANNELID, and heid is stored as the CM code. Requests sent before this
	 * finishes use whatever getWoChild returns at that time.
	 */
	public static void getChannelid(Context context) {
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object object) {
				if (object != null) {
					if (object instanceof ThreeReaderId) {
						ThreeReaderId threeReaderId = (ThreeReaderId) object;
						ThridPartyStaticManger.setWoChild(threeReaderId.getWoid());
						ThridPartyStaticManger.setCMCode(threeReaderId.getHeid());
					}
				}

			}

			@Override
			public void onFailed(NBSError error) {
				super.onFailed(error);
			}
		};
		if (ApplicationInfo.nbsApi != null) {
			ApplicationInfo.nbsApi.getWoReaderChannelId(context, callback);
		}

	}

}
