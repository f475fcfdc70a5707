/*
 * Helpers for RxJava 2 plumbing: two transforms that move upstream work to the io scheduler and
 * delivery to the Android main thread, a small immutable pair, and a zip that joins one item and
 * two comment lists into a DetailBean.
 */
package kj.fiction.bq.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import kj.fiction.bq.model.bean.CommentBean;
import kj.fiction.bq.model.bean.DetailBean;

public class RxUtils {

    /**
     * Has the shape of a SingleTransformer, so it fits compose via a method reference.
     */
    public static <T> SingleSource<T> applySingleSchedulers(Single<T> upstream) {
        // subscribeOn puts the source's work on the io pool; observeOn then hands results to the
        // main thread, where subscribers may touch views.
        return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableSource<T> applyObservableSchedulers(Observable<T> upstream) {
        return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Both fields are final; there is no equals or hashCode, so two pairs compare by identity.
     */
    public static class Pair<A, B> {
        public final A first;
        public final B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }

    public static <T, R> Pair<T, R> newPair(T first, R second) {
        return new Pair<T, R>(first, second);
    }

    public static <T> Single<DetailBean<T>> zipToDetail(Single<T> upstream1,
                                                             Single<List<CommentBean>> upstream2,
                                                             Single<List<CommentBean>> upstream3) {
        // Emits only after all three sources succeed; if any fails, the result fails with that
        // error and no DetailBean is built.
        return Single.zip(upstream1, upstream2, upstream3, new Function3<T, List<CommentBean>, List<CommentBean>, DetailBean<T>>() {
            @Override
            public DetailBean<T> apply(T t1, List<CommentBean> t2, List<CommentBean> t3) throws Exception {
                return new DetailBean<>(t1, t2, t3);
            }
        });
    }

}
