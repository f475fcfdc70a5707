/*
 * Pairs an animation type, one of the FX_ constants, with a duration in milliseconds. The default
 * is a 400 ms slide, and clone builds a new instance from both fields.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 动画效果设置: 类型和时长(毫秒)
 */
public class AnimationFX implements Cloneable {
    /** 无动画 */
    public static final int FX_NONE = 0;
    /** 平移 */
    public static final int FX_SLIDE = 1;
    /** 翻页(卷曲) */
    public static final int FX_CURL = 2;
    /** 竖排向上平移 */
    public static final int FX_SLIDE_UP = 3;
    /** 竖排向下平移 */
    public static final int FX_SLIDE_DOWN = 4;
    /** 淡入淡出 */
    public static final int FX_FADE = 5;

    /**
     * Neither set nor the constructor checks this value against the FX_ constants.
     */
    public int fxType = FX_SLIDE;
    public int fxDuration = 400;

    public AnimationFX() {
    }

    public AnimationFX(int fxType, int fxDuration) {
        set(fxType, fxDuration);
    }

    public void set(int fxType, int fxDuration) {
        this.fxType = fxType;
        this.fxDuration = fxDuration;
    }

    @Override
    public Object clone() {
        // Builds the copy through the constructor instead of super.clone, so no
        // CloneNotSupportedException has to be handled.
        return new AnimationFX(fxType, fxDuration);
    }
}
