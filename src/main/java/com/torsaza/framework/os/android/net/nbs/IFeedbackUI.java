package com.torsaza.framework.os.android.net.nbs;

/**
 * Progress UI shown while an NBS request runs: NBSApiExecuter calls show before sending and hide
 * when the reply has been handed on.
 */
public interface IFeedbackUI {
    void show();

    void hide();
}
