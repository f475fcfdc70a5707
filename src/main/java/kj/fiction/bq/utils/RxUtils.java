package kj.fiction.bq.utils;

import b.a.ab;
import b.a.af;
import b.a.ak;
import b.a.x;

import java.util.List;

import kj.fiction.bq.model.bean.CommentBean;
import kj.fiction.bq.model.bean.DetailBean;

public class RxUtils {

    /**
     * Moves subscription and delivery onto the two schedulers named here; each call wraps one
     * upstream.
     */
    public static <T> ak<T> applySingleSchedulers(af<T> upstream) {
        return upstream.b(b.a.l.a_2.b()).a(b.a.a.b.a_2.a());
    }

    public static <T> ab<T> applyObservableSchedulers(x<T> upstream) {
        return upstream.subscribeOn(b.a.l.a_2.b()).observeOn(b.a.a.b.a_2.a());
    }

    /**
     * Two-field holder; the references are final, but the objects they point to are not copied.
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

    /**
     * Combines the three results in argument order: the item first, then the two comment lists.
     */
    public static <T> af<DetailBean<T>> zipToDetail(af<T> upstream1,
                                                             af<List<CommentBean>> upstream2,
                                                             af<List<CommentBean>> upstream3) {
        return af.a(upstream1, upstream2, upstream3, new b.a.f.i<T, List<CommentBean>, List<CommentBean>, DetailBean<T>>() {
            @Override
            public DetailBean<T> a(T t1, List<CommentBean> t2, List<CommentBean> t3) throws Exception {
                return new DetailBean<>(t1, t2, t3);
            }
        });
    }

}
