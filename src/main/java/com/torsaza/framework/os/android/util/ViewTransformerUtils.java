/*
 * Sets a view's alpha or scale at once: below API level 11 through NineOldAndroids animators with
 * zero duration, otherwise by calling View's own setters through reflection. Errors from
 * reflection are printed and leave the view unchanged.
 */
package com.torsaza.framework.os.android.util;

import android.os.Build;
import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Method;

public class ViewTransformerUtils {

	/**
	 * API level 11, from which View has setAlpha, setScaleX and setScaleY.
	 */
	public static final int HONEYCOMB = 11;

	public static void setAlpha(View view, float alpha) {
		int ver = Build.VERSION.SDK_INT;
		if (ver < HONEYCOMB) {
			// A zero-duration animation applies the target value immediately.
			ObjectAnimator.ofFloat(view, "alpha", alpha).setDuration(0L).start();
		} else {
			Class c = view.getClass();
			try {
				// Reflection keeps the call working when built against an SDK whose View lacks
				// these setters.
				Method m = c.getMethod("setAlpha", Float.TYPE);
				m.invoke(view, alpha);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setScale(View view, float cx, float cy, float px, float py) {
		int ver = Build.VERSION.SDK_INT;
		if (ver < HONEYCOMB) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(view, "scaleY", cy), ObjectAnimator.ofFloat(view, "scaleX", cx));
			set.setDuration(0L);
			set.start();
		} else {
			Class c = view.getClass();
			try {
				// scaleX is set before scaleY; if the second lookup fails, the first change stays
				// applied.
				Method m = c.getMethod("setScaleX", Float.TYPE);
				m.invoke(view, cx);
				m = c.getMethod("setScaleY", Float.TYPE);
				m.invoke(view, cy);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setScaleX(View view, float cx) {
		// The other axis is reset to 1.0, e.g. setScaleX(v, 2f) also makes scaleY 1.
		setScale(view, cx, 1.0f, 0, 0);
	}

	public static void setScaleY(View view, float cy) {
		setScale(view, 1.0f, cy, 0, 1.0f);
	}

}
