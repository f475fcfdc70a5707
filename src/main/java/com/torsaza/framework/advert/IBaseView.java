/*
 * Lets callers take the advert page's root view without knowing how it was built.
 */
package com.torsaza.framework.advert;

import android.view.View;

/**
 * 广告页面的视图
 */
public interface IBaseView {
    View getView();
}
