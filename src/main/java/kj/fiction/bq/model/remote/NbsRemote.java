/*
 * Each public method wraps one NBSApi call in a Call, and request turns it into a Single that
 * checks the login and adds the timeout. Answer turns NBSApi's callbacks into the Single's success
 * or error, checking the reply's type first. List replies are then turned into typed lists, or
 * into CommentBeans for comments. Nothing is sent until the Single is subscribed, and each new
 * subscription sends a new request.
 */
package kj.fiction.bq.model.remote;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookComment;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kj.fiction.bq.model.bean.CommentBean;

/**
 * The screens' data, fetched through ApplicationInfo.nbsApi and handed on as Singles. NBSApi
 * answers nothing while logged out and drops some server errors, so each Single fails at once
 * without a login and times out when no answer comes.
 */
public class NbsRemote {

    /**
     * Each subscription that gets no callback within 30 seconds ends with RxJava's
     * TimeoutException rather than an IOException.
     */
    private static final long TIMEOUT_SECONDS = 30;

    /** 书籍详情 */
    public static Single<NBSBookInfo> getBookDetail(final Context context, final String bookId) {
        return request(new Call<NBSBookInfo>() {
            @Override
            public void run(NBSApi api, SingleEmitter<NBSBookInfo> emitter) {
                // NBSBookInfo.class makes any other reply type fail with "数据错误".
                api.getBookDetails(context, bookId, new Answer<NBSBookInfo>(emitter, NBSBookInfo.class), null);
            }
        });
    }

    /** 书籍评论，每页6条，pageIndex 从1开始 */
    public static Single<List<CommentBean>> getComments(final Context context, final String bookId, final int pageIndex) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                // The comment call takes a book object, so a new NBSBookInfo is built here with
                // only its id set.
                NBSBookInfo book = new NBSBookInfo();
                book.id = bookId;
                api.getBookCommentList(context, book, pageIndex, new Answer<List<?>>(emitter, List.class));
            }
        }).map(list -> {
            List<CommentBean> comments = new ArrayList<>();
            for (Object item : list) {
                // An item of another type throws ClassCastException here, which map turns into the
                // Single's error.
                NBSBookComment c = (NBSBookComment) item;
                comments.add(new CommentBean(c.userName, c.date, c.content, c.score));
            }
            return comments;
        });
    }

    /** 某分类、排行或书单（cv）下的书籍，每页6本 */
    public static Single<List<NBSBookInfo>> getBooks(final Context context, final String cv, final int pageIndex) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                api.getBookList(context, cv, pageIndex, new Answer<List<?>>(emitter, List.class));
            }
        }).map(NbsRemote::<NBSBookInfo>cast);
    }

    /** 书籍分类 */
    public static Single<List<NBSCategoryInfo>> getCategories(final Context context) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                api.getBookCategories(context, new Answer<List<?>>(emitter, List.class));
            }
        }).map(NbsRemote::<NBSCategoryInfo>cast);
    }

    /** 排行榜 */
    public static Single<List<NBSCategoryInfo>> getRanks(final Context context) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                api.getBookRank(context, new Answer<List<?>>(emitter, List.class));
            }
        }).map(NbsRemote::<NBSCategoryInfo>cast);
    }

    /** 推荐书单，每页6个 */
    public static Single<List<NBSRecommendInfo>> getBookLists(final Context context, final int pageIndex) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                api.getBookSpecSub(context, pageIndex, new Answer<List<?>>(emitter, List.class));
            }
        }).map(NbsRemote::<NBSRecommendInfo>cast);
    }

    /** 用户收藏的书籍（书架），每页6本 */
    public static Single<List<NBSBookInfo>> getCollection(final Context context, final int pageIndex) {
        return request(new Call<List<?>>() {
            @Override
            public void run(NBSApi api, SingleEmitter<List<?>> emitter) {
                api.getBookCollectionList(context, pageIndex, new Answer<List<?>>(emitter, List.class));
            }
        }).map(NbsRemote::<NBSBookInfo>cast);
    }

    /** 收藏书籍；成功时给出服务器的回复 */
    public static Single<Object> collectBook(final Context context, final NBSBookInfo book) {
        return request(new Call<Object>() {
            @Override
            public void run(NBSApi api, SingleEmitter<Object> emitter) {
                api.collectBook(context, book, new Answer<Object>(emitter, Object.class));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> cast(List<?> list) {
        List<E> result = new ArrayList<>();
        for (Object item : list) {
            result.add((E) item);
        }
        return result;
    }

    private static <T> Single<T> request(final Call<T> call) {
        // The emitter body runs on each subscribe, so the login is checked at that moment, not
        // when the Single is built.
        return Single.<T>create(emitter -> {
            NBSApi api = ApplicationInfo.nbsApi;
            // Failing at once spares a logged-out caller the 30-second wait, because NBSApi would
            // not answer.
            if (api == null || !api.isLogin()) {
                emitter.onError(new IOException("未登录"));
                return;
            }
            call.run(api, emitter);
        }).timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Supplies the single NBSApi call to make. The emitter is passed along so the Answer built
     * inside can complete it.
     */
    private interface Call<T> {
        void run(NBSApi api, SingleEmitter<T> emitter);
    }

    /**
     * Passes an answer of the expected type on as success, anything else as an error.
     */
    private static class Answer<T> extends NBSApiCallback {
        private final SingleEmitter<T> emitter;
        /**
         * The type is checked with isInstance. List.class accepts any list, and Object.class, used
         * by collectBook, accepts any non-null reply.
         */
        private final Class<?> type;

        Answer(SingleEmitter<T> emitter, Class<?> type) {
            this.emitter = emitter;
            this.type = type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onFinished(Object data) {
            // isInstance is false for null, so a null reply becomes an error even with
            // Object.class.
            if (type.isInstance(data)) {
                emitter.onSuccess((T) data);
            } else {
                // tryOnError does not raise an undeliverable error when the Single is already
                // disposed, for example after the timeout fired.
                emitter.tryOnError(new IOException("数据错误"));
            }
        }

        @Override
        public void onFailed(NBSError err) {
            // For example, a null err, or one whose errMsg is null, gives "请求失败".
            String msg = err != null && err.errMsg != null ? err.errMsg : "请求失败";
            emitter.tryOnError(new IOException(msg));
        }

        @Override
        public void onCancel(int taskId) {
            // A cancel becomes an error, so the subscriber is not left waiting for the timeout.
            emitter.tryOnError(new IOException("已取消"));
        }
    }
}
