/*
 * Holds one reader comment on a book. The constructor fills every field, and nothing here parses
 * or checks the values.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 书籍评论
 */
public class NBSBookComment {
    public String userId;
    public String userName;
    /** 评论时间 */
    public String date;
    public String content;
    /** 评分 */
    public float score;

    public NBSBookComment(String userId, String userName, String date, String content, float score) {
        this.userId = userId;
        this.userName = userName;
        this.date = date;
        this.content = content;
        this.score = score;
    }
}
