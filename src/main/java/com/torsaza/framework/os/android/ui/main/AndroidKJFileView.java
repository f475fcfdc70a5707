package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.KeyboardSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidTextDocumentRender;

/**
 * 显示文本和图片文档的视图：画出阅读器的当前页，把触摸交给当前工具，翻页和换文件时播放翻页动画，
 * 音量键按设置翻页，返回键先收起菜单。
 */
public class AndroidKJFileView extends View implements IKJViewerHost {
    public interface KeyEventListener {
        /** 菜单显示时按了返回键 */
        void onKeyBack();
    }

    private static final PicRender PIC_RENDER = new PicRender();

    private AndroidKJViewer viewer;
    private final AndroidDisplay display;
    private AndroidBmpAnimator animator;
    private KeyEventListener keyListener;
    // 仿真翻页模式使用的动画
    private final AnimationFX paperFx = new AnimationFX();
    // 文本文档绘制器的原型
    private final AndroidTextDocumentRender textRender = new AndroidTextDocumentRender();

    public AndroidKJFileView(Context context) {
        super(context);
        display = new AndroidDisplay(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setKeyEvent(KeyEventListener listener) {
        this.keyListener = listener;
    }

    /**
     * 重新打开当前的文件，没有当前文件时打开最后阅读的文件。
     */
    public void reLoad() {
        if (viewer == null) {
            return;
        }
        if (viewer.currentFilePath != null) {
            viewer.asyncOpenFile(viewer.currentFilePath, null, 109);
        } else {
            viewer.init(null);
        }
    }

    @Override
    public void onActived(KJViewer v, boolean actived) {
        if (actived) {
            viewer = (v instanceof AndroidKJViewer) ? (AndroidKJViewer) v : null;
            v.setOwner(this);
            v.setTextRender(textRender);
            PicDocument.setRender(PIC_RENDER);
            if (viewer != null) {
                viewer.changeViewBkg(this, true);
            }
            requestFocus();
            invalidate();
        } else {
            stopAnimator();
            if (v.getOwner() == this) {
                v.setOwner(null);
            }
        }
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            viewer.changeViewBkg(this, false);
        }
        invalidate();
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        switch (cmdId) {
        case 105:
        case 117:
            return turnPage(cmdId, false);
        case 106:
        case 116:
            return turnPage(cmdId, true);
        default:
            return false;
        }
    }

    // 翻页；页面确实改变时用翻页前后的两张截图播放动画
    private boolean turnPage(int cmdId, boolean next) {
        if (viewer == null || !viewer.isOpen()) {
            return false;
        }
        AnimationFX fx = viewer.getAnimationFX(cmdId);
        if (fx != null && viewer.isPaperMode()) {
            paperFx.set(AnimationFX.FX_CURL, fx.fxDuration);
            fx = paperFx;
        }
        boolean animate = fx != null && fx.fxType != AnimationFX.FX_NONE && getWidth() > 0
                && getVisibility() == VISIBLE && !viewer.isAutoScrollMode();
        stopAnimator();
        IDocument before = viewer.doc;
        long pos = before.getCurPos();
        Bitmap last = animate ? AndroidBmpAnimator.createScreenShots(this) : null;
        boolean ok = viewer.turnPage(next);
        if (last != null) {
            if (ok && viewer.doc == before && before.getCurPos() != pos) {
                Bitmap nextShot = AndroidBmpAnimator.createScreenShots(this);
                animator = viewer.createBmpAnimator(last, nextShot, fx);
                if (animator != null) {
                    animator.setBackward(!next);
                }
            } else if (!last.isRecycled()) {
                last.recycle();
            }
        }
        invalidate();
        return ok;
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.stop();
            animator = null;
        }
    }

    @Override
    public void repaint(Rect dirtyRect) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postInvalidate();
            return;
        }
        if (viewer != null) {
            viewer.changeViewBkg(this, false);
            // 换了文件：阅读器留下的旧画面与新画面之间播放换文件的动画
            if (viewer.lastScreen != null && viewer.isOpen() && !viewer.isInDataLoading() && getWidth() > 0) {
                stopAnimator();
                Bitmap nextShot = AndroidBmpAnimator.createScreenShots(this);
                animator = viewer.createBmpAnimator(nextShot, viewer.getAnimationFX(109));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewer == null) {
            return;
        }
        if (animator != null) {
            boolean over = animator.isOver();
            viewer.bmpAnimatorDraw(this, canvas, animator);
            if (over) {
                animator = null;
            }
            return;
        }
        display.canvas = canvas;
        try {
            viewer.draw(display, new Rect(0, 0, getWidth(), getHeight()));
        } finally {
            display.canvas = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return toolTouch(viewer, event) || super.onTouchEvent(event);
    }

    /**
     * 把触摸交给阅读器当前的工具（网页和 EPUB 视图也用）；没有打开的文档或工具时返回 false
     */
    static boolean toolTouch(KJViewer viewer, MotionEvent event) {
        IKJViewerTool tool = viewer == null || !viewer.isOpen() ? null : viewer.getActiveTool();
        if (tool == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            tool.onTouchDown(viewer, x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            tool.onTouchMove(viewer, x, y);
            return true;
        case MotionEvent.ACTION_UP:
            tool.onTouchUp(viewer, x, y);
            return true;
        default:
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (viewer != null) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!viewer.setting.isFullScreenMode()) {
                    if (keyListener != null) {
                        keyListener.onKeyBack();
                    }
                    viewer.setFullScreen(true);
                    return true;
                }
                if (viewer.isSelectionMode()) {
                    viewer.setNormalMode();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                int dir = volumeKeyDirection(viewer, keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                if (dir != 0) {
                    viewer.onViewerCmd(dir > 0 ? 106 : 105);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_PAGE_UP:
                if (viewer.isOpen()) {
                    viewer.onViewerCmd(105);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (viewer.isOpen()) {
                    viewer.onViewerCmd(106);
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 用来翻页的音量键抬起时也不交给系统，免得改变音量
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && volumeKeyDirection(viewer, keyCode == KeyEvent.KEYCODE_VOLUME_UP) != 0) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 音量键按设置翻页（网页和 EPUB 视图用）：按下时翻页；用来翻页的键按下和抬起都不交给系统
     */
    static boolean volumeKeyTurnsPage(KJViewer viewer, KeyEvent event) {
        int code = event.getKeyCode();
        int dir = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                ? volumeKeyDirection(viewer, code == KeyEvent.KEYCODE_VOLUME_UP) : 0;
        if (dir != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            viewer.onViewerCmd(dir > 0 ? 106 : 105);
        }
        return dir != 0;
    }

    // 音量键的翻页方向：1 下一页，-1 上一页，0 不翻页
    private static int volumeKeyDirection(KJViewer viewer, boolean volUp) {
        if (viewer == null || !viewer.isOpen()) {
            return 0;
        }
        KeyboardSetting ks = viewer.getDocType() == IDocument.DOC_TYPE_PIC ? viewer.setting.picKeyboard
                : viewer.setting.txtKeyboard;
        if (ks == null) {
            return 0;
        }
        // 键的功能：1 上一页，2 下一页，其它不处理
        int fn = volUp ? ks.keyVolUp : ks.keyVolDown;
        return fn == 2 ? 1 : (fn == 1 ? -1 : 0);
    }

    /**
     * 图片文档的绘制：按视图大小缩小解码，适应屏幕后再乘以文档的缩放比例，居中并加上文档的偏移。
     */
    private static class PicRender implements PicDocument.Render {
        private String cachedPath;
        private Bitmap cached;

        @Override
        public void draw(IDisplay display, PicDocument doc, Rect physicalBound, Rect logicalBound) {
            if (!(display instanceof AndroidDisplay) || ((AndroidDisplay) display).canvas == null) {
                return;
            }
            Canvas canvas = ((AndroidDisplay) display).canvas;
            Bitmap bmp = load(doc.getCurrentImagePath(), display.getWidth(), display.getHeight());
            if (bmp == null) {
                return;
            }
            int w = physicalBound.width();
            int h = physicalBound.height();
            float fit = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
            float scale = fit * doc.getZoomScale();
            float dw = bmp.getWidth() * scale;
            float dh = bmp.getHeight() * scale;
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postTranslate(physicalBound.left + (w - dw) / 2 + doc.getOffsetX(),
                    physicalBound.top + (h - dh) / 2 + doc.getOffsetY());
            canvas.drawBitmap(bmp, m, ((AndroidDisplay) display).paint);
        }

        private synchronized Bitmap load(String path, int reqW, int reqH) {
            if (path == null) {
                return null;
            }
            if (path.equals(cachedPath) && cached != null && !cached.isRecycled()) {
                return cached;
            }
            if (cached != null && !cached.isRecycled()) {
                cached.recycle();
            }
            cached = null;
            cachedPath = path;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            if (reqW > 0 && reqH > 0) {
                while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
                    sample *= 2;
                }
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try {
                cached = BitmapFactory.decodeFile(path, opts);
            } catch (OutOfMemoryError e) {
                cached = null;
            }
            return cached;
        }
    }
}
