/*
 * Plain holder for one reader comment. BookDetailActivity sorts these by score to pick its hot
 * comments.
 */
package kj.fiction.bq.model.bean;

/**
 * One reader comment on a book.
 */
public class CommentBean {
    public String userName;
    /** 评论时间 */
    public String date;
    public String content;
    /** 评分 0..5 */
    public float score;

    public CommentBean(String userName, String date, String content, float score) {
        this.userName = userName;
        this.date = date;
        this.content = content;
        this.score = score;
    }
}
