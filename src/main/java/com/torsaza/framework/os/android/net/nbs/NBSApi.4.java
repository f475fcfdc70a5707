package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method fills query parameters for one server op, hands them to NBSApiExecuter, and wraps
 * the caller's callback in a proxy. The proxy turns the JSON array result into model objects and
 * passes error codes to loginAgainByCode.
 */
public final class NBSApi {
    private NBSLoginInfo loginInfo;

    private <T> void setValue(T param, T value) {
    }

    /**
     * Confirms a volume purchase through the "downloadbookcdn" op with "pst" set to "confirmed".
     * On success the callback receives an NBSBookPaymentInfo.
     */
    public void confirmedBuyBook(final Context ctx, String volumeId, String paymentId, String paymentMode, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookcdn");
        queryParams.put("vid", volumeId);
        // "pmid" is optional. A null paymentId leaves it out of the query.
        if (paymentId != null) {
            queryParams.put("pmid", paymentId);
        }
        queryParams.put("pmd", paymentMode);
        // Every request in this class carries the same "ak" value.
        queryParams.put("ak", "tkr_android");
        queryParams.put("pst", "confirmed");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        // Only the first element of the result array is used.
                        NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(resultArray.getJSONObject(0));
                        if (info != null) {
                            super.onFinished(info);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                // Reached on an empty array, a first element that fromJSON rejects, or any
                // exception while casting or parsing. All of them report error code 0.
                super.onFailed(NBSError.fromErrCode(0));
            }
        };
        new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
    }

    public void cancelBuyBook(Context context, String volumeId, String paymentId, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(context);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookcdn");
        queryParams.put("vid", volumeId);
        // "pmid" is optional here too. This call goes to the same "downloadbookcdn" op as the
        // confirm, with "pst" set to "canceled".
        if (paymentId != null) {
            queryParams.put("pmid", paymentId);
        }
        queryParams.put("pst", "canceled");
        queryParams.put("ak", "tkr_android");
        new NBSApiExecuter(context).execute("book", queryParams, connParams, callback, ui);
    }

    /**
     * Submits a promotion payment. The callback receives either the server's "ms" message string
     * or an NBSBookPaymentInfo.
     */
    public void doPromotion(final Context ctx, String activityId, String paymentId, String status, String paymentMode, String payWay, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitpromotionuserpay");
        queryParams.put("atid", activityId);
        queryParams.put("pmid", paymentId);
        // "pwy" is sent only when payWay is non-empty, while "pst" and "pmd" are sent whenever
        // they are non-null.
        if (!StringUtil.isEmpty(payWay)) {
            queryParams.put("pwy", payWay);
        }

        if (status != null) {
            queryParams.put("pst", status);
        }

        if (paymentMode != null) {
            queryParams.put("pmd", paymentMode);
        }

        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    super.onFailed(error);
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    // An empty result array produces no callback call.
                    if (resultArray.length() > 0) {
                        JSONObject json = resultArray.getJSONObject(0);
                        // A "ms" key means the server sent a message string, which is delivered
                        // instead of payment info.
                        if (json != null && json.has("ms")) {
                            super.onFinished(json.getString("ms"));
                        } else if (json != null) {
                            // Without "ms", the first object is parsed as payment info. A null
                            // result from fromJSON produces no callback.
                            NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(json);
                            if (info != null) {
                                super.onFinished(info);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        new NBSApiExecuter(ctx).execute("promotion", queryParams, connParams, proxy, ui);
    }

    /**
     * Fetches book details. On success the callback receives an NBSBookInfo, otherwise an error
     * with code 0.
     */
    public void getBookDetails(final Context context, String bookId, INBSApiCallback callback, IFeedbackUI ui) {
        // When not logged in or bookId is null, nothing is sent and the callback is never invoked.
        if (this.loginInfo.isLogin() && bookId != null) {
            HashMap<String, String> connParams = createConnParams(context);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookdetail");
            queryParams.put("bid", bookId);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    NBSBookInfo info = NBSBookInfo.fromJSON((JSONArray) result);
                    if (info != null) {
                        // The book info is passed to updateBookInfo before the caller's callback
                        // runs, so both see the same info object.
                        NBSApi.this.updateBookInfo(info);
                        super.onFinished(info);
                        return;
                    }

                    super.onFailed(NBSError.fromErrCode(0));
                }

            };
            // Unlike the other calls, this goes to a full URL built from
            // NBSConstant.URL_WEBSITE_V3 plus "book/" instead of a service name.
            new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "book/", queryParams, connParams, proxy, ui);
        }

    }

    /**
     * Fetches a page of volumes for a book. The callback receives an NBSBookVolumeSet, or null
     * when parsing throws.
     */
    public void getBookVolumeList(final Context ctx, String bookId, String orderId, String pageIndex, String pageSize, String orderWay, String volumeType, String iscp, INBSApiCallback callback, IFeedbackUI ui) {
        // Requires login and a bookId. Otherwise no request is made and the callback is not
        // called.
        if (this.loginInfo.isLogin() && bookId != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumelist");
            queryParams.put("bid", bookId);
            // Every paging and filter parameter is optional. A null leaves its key out of the
            // query.
            if (orderId != null) {
                queryParams.put("oid", orderId);
            }

            if (pageIndex != null) {
                queryParams.put("pi", pageIndex);
            }

            if (pageSize != null) {
                queryParams.put("ps", pageSize);
            }

            if (orderWay != null) {
                queryParams.put("orw", orderWay);
            }

            if (volumeType != null) {
                queryParams.put("bvt", volumeType);
            }

            if (iscp != null) {
                queryParams.put("iscp", iscp);
            }

            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFailed(NBSError error) {
                    // The error reaches the caller before loginAgainByCode runs with its code.
                    super.onFailed(error);
                    if (!ValueUtil.isEmpty(error)) {
                        NBSApi.this.loginAgainByCode(ctx, error.errCode);
                    }
                }

                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        // An empty result array produces no callback call.
                        if (resultArray.length() > 0) {
                            NBSBookVolumeSet volumeSet = new NBSBookVolumeSet();
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                // Empty JSON objects in the array are skipped rather than turned
                                // into blank volumes.
                                if (jsonObject.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = jsonObject.getString("vn");
                                    volume.extName = jsonObject.getString("ext");
                                    volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                    volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                    // downloadType is 1 when "isc" is 1 or absent (the default
                                    // passed is 1), and 0 for any other value.
                                    volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                    volume.id = jsonObject.getString("vid");
                                    // the server's order ids start at 1
                                    volume.index = jsonObject.getInt("oid") - 1;
                                    // purchaseType shifts "isc" up by one, so isc 0 gives 1 and
                                    // isc 1 gives 2. Unlike the line above, getInt has no default
                                    // here: a missing "isc" throws, the whole list is dropped and
                                    // the callback receives null.
                                    volume.purchaseType = jsonObject.getInt("isc") + 1;
                                    volume.bookVolumeType = jsonObject.getString("bvt");
                                    if (jsonObject.has("isuc")) {
                                        volume.iscp = jsonObject.getInt("isuc");
                                    }

                                    volumeSet.add(volume);
                                }
                            }
                            super.onFinished(volumeSet);
                        }
                    } catch (Exception e) {
                        super.onFinished(null);
                    }
                }

            };
            new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    /**
     * Fetches the volume record for one volume id and returns it as an NBSBookVolumeSet.
     */
    public void getBookVolumeRecord(final Context ctx, String volumeId, INBSApiCallback callback, IFeedbackUI ui) {
        // Requires login and a volumeId. Otherwise no request is made.
        if (this.loginInfo.isLogin() && volumeId != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumerecord");
            queryParams.put("vid", volumeId);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFailed(NBSError error) {
                    if (!ValueUtil.isEmpty(error)) {
                        NBSApi.this.loginAgainByCode(ctx, error.errCode);
                    }
                }

                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        // Parsed exactly like the volume list, field for field, so changes to one
                        // mapping usually apply to both.
                        if (resultArray.length() > 0) {
                            NBSBookVolumeSet volumeSet = new NBSBookVolumeSet();
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                if (jsonObject.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = jsonObject.getString("vn");
                                    volume.extName = jsonObject.getString("ext");
                                    volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                    volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                    // downloadType is 1 when "isc" is 1 or missing, otherwise 0.
                                    // purchaseType below is isc + 1 and requires the key to be
                                    // present.
                                    volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                    volume.id = jsonObject.getString("vid");
                                    // Same shift as in the volume list: server order id 1 becomes
                                    // local index 0, and 12 becomes 11.
                                    volume.index = jsonObject.getInt("oid") - 1;
                                    volume.purchaseType = jsonObject.getInt("isc") + 1;
                                    volume.bookVolumeType = jsonObject.getString("bvt");
                                    if (jsonObject.has("isuc")) {
                                        volume.iscp = jsonObject.getInt("isuc");
                                    }

                                    volumeSet.add(volume);
                                }
                            }
                            super.onFinished(volumeSet);
                        }
                    } catch (Exception e) {
                        super.onFinished(null);
                    }
                }
            };
            new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    /**
     * Fetches the user's feedback entries, converted by FeedbackBean.fromJson.
     */
    public boolean getUserFeedbackDetails(final Context ctx, String token, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getusersuggest");
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        super.onFinished(FeedbackBean.fromJson(resultArray));
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    /**
     * Asks whether the local copy of a book is current. The callback receives a map described
     * below.
     */
    public void checkIsLatestBookInfo(final Context context, String checkTime, String bookId, String orderId, INBSApiCallback callback, IFeedbackUI ui) {
        // Requires login, checkTime and bookId. A null in any of them sends nothing.
        if (this.loginInfo.isLogin() && checkTime != null && bookId != null) {
            HashMap<String, String> connParams = createConnParams(context);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "checkislatestbookinfo");
            queryParams.put("bid", bookId);
            queryParams.put("cktm", checkTime);
            if (orderId != null) {
                queryParams.put("oid", orderId);
            }

            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        if (resultArray.length() > 0) {
                            JSONObject jsonObject = resultArray.getJSONObject(0);
                            NBSBookVolume volume;
                            // A volume is built only when the first element carries "vid".
                            // Otherwise "vol" is absent from the result map.
                            if (jsonObject.has("vid")) {
                                new NBSBookVolume();
                                volume = new NBSBookVolume();
                                volume.name = jsonObject.getString("vn");
                                volume.extName = jsonObject.getString("ext");
                                volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                volume.id = jsonObject.getString("vid");
                                volume.index = jsonObject.getInt("oid") - 1;
                                volume.purchaseType = jsonObject.getInt("isc") + 1;
                            } else {
                                volume = null;
                            }

                            // "islb" is required: without it getInt throws and the callback gets
                            // null. "uptm" and "vct" are optional.
                            int isLatest = jsonObject.getInt("islb");
                            String updateTime = !jsonObject.has("uptm") ? null : jsonObject.getString("uptm");
                            // -1 marks a missing "vct", so a server value of -1 is also left out
                            // of the map.
                            int volumeCount = !jsonObject.has("vct") ? -1 : jsonObject.getInt("vct");
                            // The result map holds "islb" as Integer, and only when present "uptm"
                            // as String, "vct" as Integer and "vol" as NBSBookVolume. Callers must
                            // check for the optional keys.
                            HashMap<String, Object> info = new HashMap<>();
                            info.put("islb", Integer.valueOf(isLatest));
                            if (updateTime != null) {
                                info.put("uptm", updateTime);
                            }

                            if (volumeCount != -1) {
                                info.put("vct", Integer.valueOf(volumeCount));
                            }

                            if (volume != null) {
                                info.put("vol", volume);
                            }

                            super.onFinished(info);
                        }
                    } catch (Exception e) {
                        super.onFinished(null);
                    }
                }
            };
            new NBSApiExecuter(context).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    /**
     * Queries the status of one trade by its id.
     */
    public boolean checkTradeStatus(final Context ctx, String tradeId, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "checktradestatus");
        queryParams.put("tid", tradeId);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        JSONObject jsonObject = resultArray.getJSONObject(0);
                        // Delivers the trade status string from "st", or null when the key is
                        // absent.
                        if (jsonObject.has("st")) {
                            super.onFinished(jsonObject.getString("st"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("trade", queryParams, connParams, proxy, ui);
    }

    /**
     * Submits the user's sign-in through the "submitusersign" op.
     */
    public boolean submitUserSign(final Context ctx, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitusersign");
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        JSONObject jsonObject = resultArray.getJSONObject(0);
                        // Delivers the server message from "ms", or null when it is absent.
                        if (jsonObject.has("ms")) {
                            super.onFinished(jsonObject.getString("ms"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    /**
     * Sends user feedback with the contact fields given. Null values are passed to the query map
     * unchanged.
     */
    public boolean submitUserFeedback(final Context ctx, String suggestion, String qq, String mobile, String token, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitusersuggest");
        queryParams.put("usgt", suggestion);
        queryParams.put("mob", mobile);
        queryParams.put("qq", qq);
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    // The raw result is forwarded unparsed, whatever type the executer produced.
                    super.onFinished(result);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    /**
     * Loads the user's online bookshelf. Each element becomes a BookNetMark with only the keys
     * present copied onto it.
     */
    public boolean SyscCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI ui, int pageIndex, int pageSize) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getuseronlinebookshelfs");
        queryParams.put("ak", "tkr_android");
        // Adds a fresh random integer to each call, so repeated shelf requests almost never carry
        // the same query string.
        queryParams.put("random", Integer.toString(new Random().nextInt()));
        // Paging is sent only when both values are positive. Passing 0 for either omits "pi" and
        // "ps" altogether.
        if (pageIndex > 0 && pageSize > 0) {
            queryParams.put("pi", Integer.toString(pageIndex));
            queryParams.put("ps", Integer.toString(pageSize));
        }

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                // The list is created outside the try so marks parsed before an exception are
                // still passed to onFinished below.
                List<BookNetMark> marks = new ArrayList<>();

                try {
                    JSONArray resultArray = (JSONArray) result;
                    int length = resultArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = resultArray.getJSONObject(i);
                        BookNetMark mark = new BookNetMark();
                        if (jsonObject.has("bsid")) {
                            mark.recodId = jsonObject.getLong("bsid");
                        }

                        if (jsonObject.has("bkid")) {	// book identity on the service
                            mark.book_identity = jsonObject.getLong("bkid");
                        }

                        if (jsonObject.has("obt")) {	// online book type
                            mark.online_book_type = jsonObject.getString("obt");
                        }

                        if (jsonObject.has("fm")) {	// front image url
                            mark.front_image_url = jsonObject.getString("fm");
                        }

                        if (jsonObject.has("lrbk")) {	// last read book mark on the service
                            // The stored bookmark is one less than the server value, kept as a
                            // string: lrbk 3 becomes "2".
                            mark.last_read_bookmark = Integer.toString(jsonObject.getInt("lrbk") - 1);
                        }

                        if (jsonObject.has("bn")) {	// book name
                            mark.book_name = jsonObject.getString("bn");
                        }

                        if (jsonObject.has("lrt")) {	// last read time on the service
                            mark.last_read_time = jsonObject.getString("lrt");
                        }

                        if (jsonObject.has("lrpt")) {	// last read percent on the service
                            // The percent is read as a string and parsed. A non-numeric value
                            // throws NumberFormatException and ends the loop in the catch below.
                            mark.last_read_percent = Float.parseFloat(jsonObject.getString("lrpt"));
                        }

                        if (jsonObject.has("lrp")) {	// last read position
                            mark.last_read_position = jsonObject.getLong("lrp");
                        }

                        if (jsonObject.has("lrc")) {	// last read content
                            mark.last_read_content = jsonObject.getString("lrc");
                        }

                        if (jsonObject.has("gpn")) {	// group name
                            mark.group_name = jsonObject.getString("gpn");
                        }

                        if (jsonObject.has("islk")) {	// is lock
                            mark.is_lock = jsonObject.getInt("islk");
                        }

                        if (jsonObject.has("vlut")) {	// volume update time
                            mark.volume_update_time = jsonObject.getString("vlut");
                        }

                        if (jsonObject.has("islb")) {	// book is updated
                            // Any non-zero "islb" counts as updated.
                            mark.Url.isUpdated = jsonObject.getInt("islb") != 0;
                        }

                        if (jsonObject.has("now")) {	// time stamp
                            mark.timeStamp = jsonObject.getString("now");
                        }

                        if (jsonObject.has("cprs")) {
                            mark.cprs = NBSApi.this.getInteger(jsonObject, "cprs", 0);
                        }

                        if (jsonObject.has("moid")) {
                            mark.moid = NBSApi.this.getInteger(jsonObject, "moid", 0);
                        }

                        if (jsonObject.has("woid")) {
                            mark.woid = jsonObject.getString("woid");
                        }

                        if (jsonObject.has("heid")) {
                            mark.heid = jsonObject.getString("heid");
                        }

                        if (jsonObject.has("cheid")) {
                            mark.cheid = jsonObject.getString("cheid");
                        }

                        if (jsonObject.has("cwoid")) {
                            mark.cwoid = jsonObject.getString("cwoid");
                        }

                        if (jsonObject.has("cwochid")) {
                            mark.cwochid = jsonObject.getString("cwochid");
                        }

                        if (jsonObject.has("iswr")) {
                            // "iswr" arrives as an int and is stored as its decimal string, e.g. 1
                            // becomes "1".
                            mark.iswr = "" + jsonObject.getInt("iswr");
                        }

                        if (jsonObject.has("wrvd")) {
                            mark.wrvd = jsonObject.getString("wrvd");
                        }

                        if (jsonObject.has("vct")) {	// volume count
                            mark.vct = jsonObject.getString("vct");
                        }

                        if (jsonObject.has("uat")) {
                            mark.uat = jsonObject.getString("uat");
                        }

                        if (jsonObject.has("vn")) {
                            mark.vn = jsonObject.getString("vn");
                        }

                        if (jsonObject.has("vid")) {
                            mark.vid = jsonObject.getString("vid");
                        }
                        if (jsonObject.has("es")) {
                            mark.es = jsonObject.getString("es");
                        }
                        if (jsonObject.has("lvn")) {
                            mark.lvn = jsonObject.getString("lvn");
                        }
                        if (jsonObject.has("oid")) {
                            // Shifted down by one and kept as a string, like volume.index
                            // elsewhere: oid 5 becomes "4".
                            mark.oid = Integer.toString(jsonObject.getInt("oid") - 1);
                        }
                        if (jsonObject.has("isc")) {
                            // Shifted up by one like purchaseType: isc 0 becomes "1".
                            mark.isc = Integer.toString(jsonObject.getInt("isc") + 1);
                        }
                        if (jsonObject.has("es")) {
                            mark.es = jsonObject.getString("es");
                        }
                        if (jsonObject.has("lvn")) {
                            mark.lvn = jsonObject.getString("lvn");
                        }

                        if (jsonObject.has("dput")) {
                            mark.dput = StringUtil
                                    .calculateTime(jsonObject.getString("dput"));	//book volume update time
                        }

                        // Called only after every optional field has been copied onto the mark.
                        mark.creatBookUrl();
                        marks.add(mark);
                    }
                } catch (Exception e) {
                    super.onFailed(null);
                }

                super.onFinished(marks);
            }
        };
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

}
