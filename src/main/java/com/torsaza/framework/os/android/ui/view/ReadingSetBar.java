/*
 * A reading-screen settings bar that inflates its own layout and lets the user pick a voice
 * (online, woman or boy), a sleep timer (15, 30, 60 or 90 minutes), a reading speed, or quit
 * reading, reporting each choice to one OnEventListener. Picking a local voice whose pack file is
 * not in the download directory first downloads it, and the download callbacks post messages to
 * MyHandler. A java.util.Timer also posts a tick each second to MyHandler, so all UI changes
 * happen on the handler's thread. The timer check boxes share the fields lastTimerID, timerStatus,
 * remainTime and recLen, which onClick, setPauseState, quitReading and the handler all read and
 * reset.
 */
package com.torsaza.framework.os.android.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.FileUtils;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.xUtilsHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 阅读界面工具栏
 */
public class ReadingSetBar extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        VoiceSpeedSeekBar.OnSeekBarChangeListener {

    // 计时方法使用常量
    public static final int TIMER_PREPARE = 0;
    public static final int TIMER_START = 1;
    public static final int TIMER_PASUSE = 2;
    // 语音列表下载状态常量
    public static final int MSG_UPDATE_TIME = 1; // 更新timer界面
    /**
     * Handler codes: msg.what is MSG_UPDATE_TIME (1) for a timer tick or MSG_UPDATE_DOWNLOAD_STATE
     * (2) for a download event. For download events arg1 holds the phase START (1), SUCCESS (2) or
     * FAILED (3) and arg2 the voice radio id. The handler tests what before arg1, so the shared
     * numbers are read in different fields.
     */
    public static final int MSG_UPDATE_DOWNLOAD_START = 1; // 开始下载
    public static final int MSG_UPDATE_DOWNLOAD_STATE = 2; // 下载状态
    public static final int MSG_UPDATE_DOWNLOAD_SUCCESS = 2; // 下载成功
    public static final int MSG_UPDATE_DOWNLOAD_FAILED = 3; // 下载失败
    // 语音包下载地址, 后接 "<名称>.jet"
    private static final String VOICE_PACK_URL = "http://www.app.example/voice/";
    // 在不同线程要同时操作UI界面 所以使用Handle传递数据设置UI界面
    private MyHandler mHandler;

    // 包含阅读设置的dlg是否已经显示
    private boolean isShow = false;
    // 语音类型
    private RadioGroup voiceGroup;
    private RadioButton voice_onlineRbtn, voice_womanRbtn, voice_boyRbtn;
    /**
     * Set whenever the woman or boy radio becomes checked; useLocalVoice falls back to it when the
     * online voice cannot be used.
     */
    private int lastLocalVoiceID = R.id.rb_voice_woman; // 女生上次选定

    // 定时时间
    private CheckBox timer_15Cbtn, timer_30Cbtn, timer_60Cbtn, timer_90Cbtn;
    // 阅读速率
    private VoiceSpeedSeekBar seekbar;
    // 退出朗读
    private TextView quitTv;

    // 定时器
    private Timer timer;
    /**
     * Its id is the timer check box that started the countdown; setPauseState reads it to restart
     * the same countdown after a pause.
     */
    private MyTimerTask timerTask;

    // 记录上次的ID
    private int lastTimerID;
    // 使用状态
    private int timerStatus = TIMER_PREPARE;
    // 剩余时间(s)
    private int remainTime = 0;
    // 记录时间
    private int recLen = 0;
    // 需要动画的view
    private ImageView womanProgressView;
    private ImageView boyProgressView;

    private OnEventListener eventListener;
    private Context mContext;

    public interface OnEventListener {
        public boolean onClickItem(int id);

        public void onSeekBarProgress(int progress);

        public void onDialogDimiss();

        public void onPauseLocalReading();

        public void onResumeLocalReading(String lastPlayChapterId);
    }

    // 图片帧动画
    private AnimationDrawable animationDrawable;

    /**
     * Both constructors create the handler on the calling thread before inflating, so timer and
     * download messages are handled on that thread.
     */
    public ReadingSetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new MyHandler(this);
        initUI(context);
        refreshSetBar();
    }

    public ReadingSetBar(Context context) {
        super(context);
        mContext = context;
        mHandler = new MyHandler(this);
        initUI(context);
        refreshSetBar();
    }

    /**
     * Every callback site checks for null, so passing null just silences the bar.
     */
    public void setOnEventListener(OnEventListener l) {
        eventListener = l;
    }

    @SuppressLint("ResourceAsColor")
    private void refreshSetBar() {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    /**
     * 暂停或恢复定时器
     */
    public void setPauseState(boolean set) {
        // Does nothing when no countdown has been started or the state is TIMER_PREPARE. Pausing
        // cancels the whole Timer but keeps recLen, so resuming continues from the same remaining
        // time.
        if (timer != null) {
            if (timerStatus == TIMER_PREPARE) {
                return;
            }
            if (set) {
                if (timerStatus != TIMER_PASUSE) {
                    timer.cancel();
                    timerStatus = TIMER_PASUSE;
                }
            } else {
                if (timerStatus != TIMER_START) {
                    // A cancelled java.util.Timer cannot schedule again, so startTimer builds a
                    // new one. Its first tick fires at once and counts one second.
                    startTimer(timerTask.getId());
                    timerStatus = TIMER_START;
                }
            }
        }
    }

    /**
     * 初始化用户界面
     */
    protected void initUI(Context context) {
        // Wires every control to this object: the radio group to onCheckedChanged, the four timer
        // boxes and the quit text to onClick, and the seek bar to onStopTrackingTouch.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dlg_read_set, this, true);

        voiceGroup = (RadioGroup) findViewById(R.id.voice_group);

        voice_onlineRbtn = (RadioButton) findViewById(R.id.rb_voice_online);
        voice_womanRbtn = (RadioButton) findViewById(R.id.rb_voice_woman);
        voice_boyRbtn = (RadioButton) findViewById(R.id.rb_voice_boy);

        timer_15Cbtn = (CheckBox) findViewById(R.id.cb_timer_15);
        timer_30Cbtn = (CheckBox) findViewById(R.id.cb_timer_30);
        timer_60Cbtn = (CheckBox) findViewById(R.id.cb_timer_60);
        timer_90Cbtn = (CheckBox) findViewById(R.id.cb_timer_90);

        womanProgressView = (ImageView) findViewById(R.id.woman_progress);
        boyProgressView = (ImageView) findViewById(R.id.boy_progress);

        seekbar = (VoiceSpeedSeekBar) findViewById(R.id.read_speed_seekbar);
        seekbar.setChangeListener(this);

        quitTv = (TextView) findViewById(R.id.quit_reading);
        quitTv.setOnClickListener(this);

        voiceGroup.setOnCheckedChangeListener(this);

        timer_15Cbtn.setOnClickListener(this);
        timer_30Cbtn.setOnClickListener(this);
        timer_60Cbtn.setOnClickListener(this);
        timer_90Cbtn.setOnClickListener(this);
    }

    /**
     * 显示阅读设置栏
     */
    public void show(int animId) {
        // Stops any leftover download animation before showing, then marks the bar as shown for
        // getShowStatus.
        refreshSetBar();
        Animation anim = AnimationUtils.loadAnimation(getContext(), animId);
        if (anim != null) {
            startAnimation(anim);
        }
        isShow = true;
        this.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏阅读设置栏
     */
    public void hide(int animId) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), animId);
        if (anim != null) {
            startAnimation(anim);
        }
        isShow = false;
        this.setVisibility(View.GONE);
    }

    public boolean getShowStatus() {
        return isShow;
    }

    /**
     * setNet true means there is no network: the positive button opens network settings. setNet
     * false means the online link failed: the positive button falls back to a local voice. Reading
     * is paused first, so the listener can stop playback before the dialog appears.
     */
    public void showSetNetDlg(final boolean setNet, final boolean turnNextChapter) {
        if (eventListener != null) { // 关闭播放
            eventListener.onPauseLocalReading();
        }
        int title = R.string.tips_title;
        int desc = R.string.reading_dlg_online_nonet;
        int determine = R.string.reading_dlg_set;
        int cancle = R.string.reading_dlg_cancel;
        if (!setNet) {
            desc = R.string.reading_dlg_online_link_faild;
            determine = R.string.reading_dlg_ensure;
        }
        // Anonymous listeners can only capture effectively final locals, so a one-element array
        // lets the cancel button leave a flag for the dismiss listener to read.
        final boolean[] cancelled = new boolean[1];
        UIFactory.showConfirmDlg((Activity) mContext, title, desc, determine, cancle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (setNet) {
                            mContext.startActivity(IntentActionUtil.getNetSetting());
                        } else {
                            useLocalVoice();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        cancelled[0] = true;
                        // On cancel with no network, a chapter turn quits reading; otherwise
                        // reading falls back to the local voice.
                        if (setNet) {
                            if (turnNextChapter) {
                                quitReading(R.id.quit_reading);
                            } else {
                                useLocalVoice();
                            }
                        } else {
                            quitReading(R.id.quit_reading);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // When turning chapters, dismissal is reported to the listener. Otherwise
                        // it falls back to a local voice unless cancel already chose what to do.
                        if (turnNextChapter) {
                            if (eventListener != null) {
                                eventListener.onDialogDimiss();
                            }
                        } else if (!cancelled[0]) {
                            useLocalVoice();
                        }
                    }
                });
    }

    /**
     * 在线语音用不了时改用上次选的本地语音(女声或男声)。
     */
    private void useLocalVoice() {
        // Maps the remembered radio id to setLocalVoiceButtonSelect's codes: boy gives 3, anything
        // else (woman by default) gives 2.
        setLocalVoiceButtonSelect(lastLocalVoiceID == R.id.rb_voice_boy ? 3 : 2);
    }

    /**
     * 语音的名称: 女声、男声为其语音包的名称, 其余为在线语音。
     */
    public static String getVoiceName(int voiceID) {
        // Example: R.id.rb_voice_boy gives "boy", so its pack file is "boy.jet". Any id other than
        // woman or boy gives "online".
        return voiceID == R.id.rb_voice_woman ? "woman" : voiceID == R.id.rb_voice_boy ? "boy" : "online";
    }

    /**
     * 语音包已在下载目录时告诉监听者用这个本地语音, 否则先下载语音包, 下载成功后再告诉它。
     */
    private void selectLocalVoice(int voiceID) {
        String title = getVoiceName(voiceID);
        // Only the file's existence is checked. The listener hears about the voice at once if the
        // file is present, or later from updateDownloadUI after a successful download.
        if (!new File(StorageService.getAppDownloadDir() + "/" + title + ".jet").exists()) {
            downOtherLocalJet(NBSConstant.toServer(VOICE_PACK_URL + title + ".jet"), title, voiceID);
        } else if (eventListener != null) {
            eventListener.onClickItem(voiceID);
        }
    }

    /**
     * Each download callback posts a MSG_UPDATE_DOWNLOAD_STATE message with the phase in arg1 and
     * the voice radio id in arg2, so MyHandler can pick that voice's progress image and radio
     * button.
     */
    public void downOtherLocalJet(String urlPath, String title, final int localVoiceID) {
        final String fileSavePath = StorageService.getAppDownloadDir() + "/" + title + ".jet";
        xUtilsHelper.download(urlPath, title, fileSavePath, new RequestCallBack<File>() {
            // 开始下载
            @Override
            public void onStart() {
                Message msg = new Message();
                msg.what = MSG_UPDATE_DOWNLOAD_STATE;
                msg.arg1 = MSG_UPDATE_DOWNLOAD_START;
                msg.arg2 = localVoiceID;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(HttpException error, String errorMsg) {
                Message msg = new Message();
                // Removing the partial file makes the next selection of this voice start a fresh
                // download, because selectLocalVoice only checks whether the file exists.
                FileUtils.deleteFile(fileSavePath);
                msg.what = MSG_UPDATE_DOWNLOAD_STATE;
                msg.arg1 = MSG_UPDATE_DOWNLOAD_FAILED;
                msg.arg2 = localVoiceID;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_DOWNLOAD_STATE;
                msg.arg1 = MSG_UPDATE_DOWNLOAD_SUCCESS;
                msg.arg2 = localVoiceID;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 1 is online, 2 is woman and 3 is boy; other values change nothing. setChecked fires
     * onCheckedChanged when the choice changes, so the listener is notified (of a local voice once
     * its pack is downloaded), and online with no network shows the dialog.
     */
    public void setLocalVoiceButtonSelect(int voiceId) {
        switch (voiceId) {
            case 1: // 在线语音
                voice_onlineRbtn.setChecked(true);
                break;
            case 2: // 女声
                voice_womanRbtn.setChecked(true);
                break;
            case 3: // 男声
                voice_boyRbtn.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(int progress) {
        if (eventListener != null) {
            eventListener.onSeekBarProgress(progress);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.voice_group) {
            if (voice_onlineRbtn.getId() == checkedId) {
                // Without a network the listener is not told about the online voice; the dialog
                // decides what happens instead.
                if (!AndroidHardware.networkIsAvailable(mContext)) {
                    showSetNetDlg(true, false);
                    return;
                }
                if (eventListener != null) {
                    eventListener.onClickItem(checkedId);
                }
            } else if (voice_womanRbtn.getId() == checkedId) {
                // Remembered before the pack check, so a later fallback chooses this voice even if
                // its download is still running.
                lastLocalVoiceID = checkedId;
                selectLocalVoice(checkedId);
            } else if (voice_boyRbtn.getId() == checkedId) {
                lastLocalVoiceID = checkedId;
                selectLocalVoice(checkedId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.quit_reading) {
            quitReading(id);
        } else if (id == R.id.cb_timer_15 || id == R.id.cb_timer_30 || id == R.id.cb_timer_60 || id == R.id.cb_timer_90) {
            // A second click on the same box toggles: from TIMER_PREPARE it starts a fresh
            // countdown, and from TIMER_START or TIMER_PASUSE it cancels and clears every box.
            if (id == lastTimerID) {
                switch (timerStatus) {
                    case TIMER_PREPARE: // 准备=>开始
                        updateTimerViews(false, 0);
                        initTimerStatus(id);
                        startTimer(id);
                        timerStatus = TIMER_START;
                        break;
                    case TIMER_START: // 开始或暂停=>准备
                    case TIMER_PASUSE:
                        if (timer != null) {
                            timer.cancel();
                        }
                        updateTimerViews(false, 0);
                        timerStatus = TIMER_PREPARE;
                        break;
                }
            } else {
                // A different box replaces the running countdown: the old Timer is cancelled, the
                // texts are reset and the new length starts from zero.
                if (timer != null) {
                    timer.cancel();
                }
                updateTimerViews(false, 0);
                initTimerStatus(id);
                startTimer(id);
                timerStatus = TIMER_START;
            }
            lastTimerID = id;
            if (eventListener != null) {
                // Timer clicks are reported with id 0 rather than the box id.
                eventListener.onClickItem(0);
            }
        } else {
            if (eventListener != null) {
                eventListener.onClickItem(id);
            }
        }
    }

    /**
     * The listener is told first, then the Timer and task are dropped, so setPauseState sees no
     * timer and does nothing until a new countdown starts.
     */
    public void quitReading(int id) {
        if (eventListener != null) {
            eventListener.onClickItem(id);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        lastTimerID = TIMER_PREPARE;
        updateTimerViews(false, 0);
    }

    /**
     * Example: cb_timer_30 gives 30 * 60 = 1800 seconds. An unknown id gives 0.
     */
    private int getStartRemainTime(int id) {
        int remain = 0;
        if (id == R.id.cb_timer_15) {
            remain = 15 * 60;
        } else if (id == R.id.cb_timer_30) {
            remain = 30 * 60;
        } else if (id == R.id.cb_timer_60) {
            remain = 60 * 60;
        } else if (id == R.id.cb_timer_90) {
            remain = 90 * 60;
        }
        return remain;
    }

    /**
     * With update true, only the chosen box is checked. With false, all four boxes are unchecked
     * and their countdown text goes back to the fixed labels.
     */
    private void updateTimerViews(boolean update, int id) {
        if (update) {
            if (id == R.id.cb_timer_15) {
                timer_15Cbtn.setChecked(true);
            } else if (id == R.id.cb_timer_30) {
                timer_30Cbtn.setChecked(true);
            } else if (id == R.id.cb_timer_60) {
                timer_60Cbtn.setChecked(true);
            } else if (id == R.id.cb_timer_90) {
                timer_90Cbtn.setChecked(true);
            }
        } else {
            timer_15Cbtn.setText(R.string.reading_timing_15);
            timer_30Cbtn.setText(R.string.reading_timing_30);
            timer_60Cbtn.setText(R.string.reading_timing_60);
            timer_90Cbtn.setText(R.string.reading_timing_90);
            timer_15Cbtn.setChecked(false);
            timer_30Cbtn.setChecked(false);
            timer_60Cbtn.setChecked(false);
            timer_90Cbtn.setChecked(false);
        }
    }

    /**
     * Example: remainTime 900 and recLen 1 give 899 seconds, so 899 / 60 = 14 and 899 % 60 = 59,
     * shown as "14 : 59".
     */
    private String getRemainTime() {
        int temp = remainTime - recLen;
        return format(temp / 60) + " : " + format(temp % 60);
    }

    /**
     * Pads single digits: 5 becomes "05", while 14 stays "14".
     */
    private String format(int temp) {
        return String.valueOf((temp < 10 ? "0" + temp : temp));
    }

    /**
     * Resets the count for box id and checks that box. It leaves the Timer alone, so callers start
     * or cancel it themselves.
     */
    private void initTimerStatus(int id) {
        timerStatus = TIMER_PREPARE;
        remainTime = getStartRemainTime(id);
        recLen = 0;
        updateTimerViews(true, id);
    }

    /**
     * The task fires at once and then every 1000 ms on the Timer's own thread. Its only work is
     * posting a MSG_UPDATE_TIME message carrying the box id.
     */
    private void startTimer(int id) {
        if (timerStatus == TIMER_PREPARE) {

        }
        timer = new Timer(); // 新建定时器
        timerTask = new MyTimerTask(id);
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * @param downloadUI
     *            操作UI界面
     * @param selectVoice
     * @param status
     *            下载状态
     */
    private void updateDownloadUI(ImageView downloadUI, RadioButton selectVoice, int status, int voiceID) {
        // The progress image must hold an AnimationDrawable, because all three phases cast
        // getDrawable() to it.
        if (status == MSG_UPDATE_DOWNLOAD_START) {
            downloadUI.setVisibility(View.VISIBLE);
            downloadUI.setImageResource(R.drawable.reading_file_download);
            animationDrawable = (AnimationDrawable) downloadUI.getDrawable();
            animationDrawable.start();
        } else if (status == MSG_UPDATE_DOWNLOAD_SUCCESS) {
            // Checking the radio that is already checked raises no change event, so the listener
            // is called directly below with the voice id.
            selectVoice.setChecked(true);
            animationDrawable = (AnimationDrawable) downloadUI.getDrawable();
            animationDrawable.stop();
            downloadUI.setVisibility(View.GONE);
            if (eventListener != null) {
                eventListener.onClickItem(voiceID);
            }

        } else if (status == MSG_UPDATE_DOWNLOAD_FAILED) {
            ToastHelper.show(mContext, R.string.reading_download_failed);
            animationDrawable = (AnimationDrawable) downloadUI.getDrawable();
            animationDrawable.stop();
            downloadUI.setVisibility(View.GONE);
            if (eventListener != null) {
                // On failure the listener is told about the online voice, but the radio group
                // itself is not changed.
                eventListener.onClickItem(R.id.rb_voice_online);
            }
            ToastHelper.show(mContext, R.string.reading_local_down_failed);
        }
    }

    // 使用静态内部类加弱引用，避免Handler持有外部类引用导致内存泄露
    static class MyHandler extends Handler {

        /**
         * A weak reference lets the view be collected while Timer ticks or download messages are
         * still queued; such messages are then dropped.
         */
        WeakReference<ReadingSetBar> mSetBar;

        MyHandler(ReadingSetBar setBar) {
            mSetBar = new WeakReference<ReadingSetBar>(setBar);
        }

        @Override
        public void handleMessage(Message msg) {
            // Timer ticks carry the box id in arg1. Download events carry the phase in arg1 and
            // the voice radio id in arg2.
            ReadingSetBar set = mSetBar.get();
            if (set == null) {
                return;
            }

            if (msg.what == MSG_UPDATE_TIME) {
                // Each tick counts one second, including the immediate first tick after a start or
                // resume.
                if (msg.arg1 != 0) {
                    set.recLen++;
                }
                // When the countdown reaches zero, the task stops, initTimerStatus resets the
                // count, and quitReading tells the listener and unchecks every box.
                if (set.remainTime == set.recLen) {
                    if (set.timerTask != null) {
                        set.timerTask.cancel();
                    }
                    set.initTimerStatus(msg.arg1);
                    set.quitReading(R.id.quit_reading);
                } else if (set.timer != null && set.timerTask != null) {

                    // Ticks queued after a cancel find timer or timerTask null after quitReading
                    // and change no text.
                    int id = msg.arg1;
                    if (id == R.id.cb_timer_15) {
                        set.timer_15Cbtn.setText(set.getRemainTime());
                    } else if (id == R.id.cb_timer_30) {
                        set.timer_30Cbtn.setText(set.getRemainTime());
                    } else if (id == R.id.cb_timer_60) {
                        set.timer_60Cbtn.setText(set.getRemainTime());
                    } else if (id == R.id.cb_timer_90) {
                        set.timer_90Cbtn.setText(set.getRemainTime());
                    }
                }
            } else if (msg.what == MSG_UPDATE_DOWNLOAD_STATE) {
                // Download events for ids other than the woman and boy radios are ignored.
                if (msg.arg2 == R.id.rb_voice_woman) {
                    set.updateDownloadUI(set.womanProgressView, set.voice_womanRbtn, msg.arg1, msg.arg2);
                } else if (msg.arg2 == R.id.rb_voice_boy) {
                    set.updateDownloadUI(set.boyProgressView, set.voice_boyRbtn, msg.arg1, msg.arg2);
                }
            }
        }
    }

    /**
     * An inner class, so it can post through the outer mHandler; its id tells the handler which
     * box's text to update.
     */
    private class MyTimerTask extends TimerTask {
        private int id = 0;

        public MyTimerTask(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = MSG_UPDATE_TIME;
            msg.arg1 = id;
            mHandler.sendMessage(msg);
        }
    }

}
