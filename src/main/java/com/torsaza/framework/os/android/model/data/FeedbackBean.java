/*
 * Holds one feedback entry with its reply. fromJson turns a JSON array into a list of entries,
 * mapping the keys id, ctx, dtm, rpl and rdtm to the fields.
 */
package com.torsaza.framework.os.android.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户意见反馈及客服回复
 */
public class FeedbackBean {
    public String id;
    /** 反馈内容 */
    public String content;
    /** 提交时间 */
    public String submitTime;
    /** 客服回复 */
    public String reply;
    /** 回复时间 */
    public String replyTime;

    /**
     * 解析反馈列表，空对象跳过；数组为 null 时返回空列表。
     */
    public static List<FeedbackBean> fromJson(JSONArray array) {
        List<FeedbackBean> list = new ArrayList<FeedbackBean>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Null entries, non-object entries and empty objects are skipped; for [{},
            // {"ctx":"hi"}] the list holds one bean.
            if (jo == null || jo.length() <= 0) {
                continue;
            }
            FeedbackBean bean = new FeedbackBean();
            // A missing key leaves its field null.
            bean.id = jo.optString("id", null);
            bean.content = jo.optString("ctx", null);
            bean.submitTime = jo.optString("dtm", null);
            bean.reply = jo.optString("rpl", null);
            bean.replyTime = jo.optString("rdtm", null);
            list.add(bean);
        }
        return list;
    }
}
