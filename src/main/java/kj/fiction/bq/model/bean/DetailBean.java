package kj.fiction.bq.model.bean;

import java.util.List;

/**
 * What RxUtils.zipToDetail combines: the item and two pages of its comments, in argument order.
 */
public class DetailBean<T> {
    public final T detail;
    /** 第一页评论 */
    public final List<CommentBean> comments;
    /** 第二页评论 */
    public final List<CommentBean> nextComments;

    public DetailBean(T detail, List<CommentBean> comments, List<CommentBean> nextComments) {
        this.detail = detail;
        this.comments = comments;
        this.nextComments = nextComments;
    }
}
