/*
 * Inflates the fragment's layout, binds its views in onViewCreated and then runs the subclass
 * hooks initView, initListener and loadData in that order, so each hook can use bound fields.
 * Requests added through addDisposable share one CompositeDisposable; it is cleared before the
 * views are unbound, and it stays usable if the fragment later gets a new view.
 */
package kj.fiction.bq.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Inflates getLayoutId(), binds the views through the fragment's _ViewBinding, then runs
 * initView, initListener and loadData. The bindings and running requests are released with the
 * view.
 */
public abstract class BaseFragment extends Fragment {

    private Unbinder unbinder;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        initView(savedInstanceState);
        initListener();
        loadData();
    }

    @Override
    public void onDestroyView() {
        // clear() rather than dispose() keeps the composite open for requests added after the view
        // is recreated; clearing before unbinding stops callbacks from reaching fields that are
        // about to be nulled.
        disposables.clear();
        if (unbinder != null) {
            unbinder.unbind();
            // Nulling the unbinder means a second onDestroyView skips unbind, which throws when
            // called twice.
            unbinder = null;
        }
        super.onDestroyView();
    }

    protected void addDisposable(Disposable d) {
        disposables.add(d);
    }

    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initListener() {
    }

    protected void loadData() {
    }
}
