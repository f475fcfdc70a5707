/*
 * Keeps one AnimationFX per navigation action, each with an effect type and a duration in
 * milliseconds, plus a sound switch. The paired setters change the forward and back effects of a
 * pair together so both directions match. setDuration applies one duration to all nine effects.
 * setDefault restores the same values the field initializers start with.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 动画和声音设置: 每种导航动作一个 AnimationFX
 */
public class MultimediaSetting {
    /**
     * Every effect starts at 400 ms; only the file change fades, and the two full-screen switches
     * use no animation.
     */
    public AnimationFX aniFXTxtNextPage = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXTxtPrevPage = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXPicNextPage = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXPicPrevPage = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXFileChanged = new AnimationFX(AnimationFX.FX_FADE, 400);
    public AnimationFX aniFXNavigateFront = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXNavigateBack = new AnimationFX(AnimationFX.FX_SLIDE, 400);
    public AnimationFX aniFXFullScreen = new AnimationFX(AnimationFX.FX_NONE, 400);
    public AnimationFX aniFXNoneFullScreen = new AnimationFX(AnimationFX.FX_NONE, 400);
    public boolean enableSoundFX = false;

    /** 文本翻页动画: 下一页和上一页用同一种效果 */
    public void setTxtTurnPageAni(int fxType) {
        aniFXTxtNextPage.fxType = fxType;
        aniFXTxtPrevPage.fxType = fxType;
    }

    /** 图片翻页动画 */
    public void setPicTurnPageAni(int fxType) {
        aniFXPicNextPage.fxType = fxType;
        aniFXPicPrevPage.fxType = fxType;
    }

    /** 前进/后退导航动画 */
    public void setNavigationAni(int fxType) {
        aniFXNavigateFront.fxType = fxType;
        aniFXNavigateBack.fxType = fxType;
    }

    /** 所有动画使用同一时长(毫秒) */
    public void setDuration(int duration) {
        // A new AnimationFX field has to be added here as well, or neither setDuration nor
        // setDefault will change its duration.
        aniFXTxtNextPage.fxDuration = duration;
        aniFXTxtPrevPage.fxDuration = duration;
        aniFXPicNextPage.fxDuration = duration;
        aniFXPicPrevPage.fxDuration = duration;
        aniFXFileChanged.fxDuration = duration;
        aniFXNavigateFront.fxDuration = duration;
        aniFXNavigateBack.fxDuration = duration;
        aniFXFullScreen.fxDuration = duration;
        aniFXNoneFullScreen.fxDuration = duration;
    }

    public void setDefault() {
        enableSoundFX = false;
        setTxtTurnPageAni(AnimationFX.FX_SLIDE);
        setPicTurnPageAni(AnimationFX.FX_SLIDE);
        setNavigationAni(AnimationFX.FX_SLIDE);
        // These three have no paired setter, so their types are reset here directly.
        aniFXFileChanged.fxType = AnimationFX.FX_FADE;
        aniFXFullScreen.fxType = AnimationFX.FX_NONE;
        aniFXNoneFullScreen.fxType = AnimationFX.FX_NONE;
        setDuration(400);
    }
}
