/*
 * Lets the reader pick a sex, writing the choice under KEY_SEX through PreferenceHelper, and reads
 * it back with getSex. Views are bound in onStart and unbound in onStop, so the bound fields are
 * set only while the dialog is shown.
 */
package kj.fiction.bq.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import kj.fiction.bq.R;
import kj.fiction.bq.utils.PreferenceHelper;

/**
 * 选择性别：男生或女生，存入 PreferenceHelper（"male" / "female"，与分类页的 sortType 相同）。
 */
public class SexChooseDialog extends Dialog {

    public static final String KEY_SEX = "userSex";
    public static final String SEX_MALE = "male";
    public static final String SEX_FEMALE = "female";

    ImageView mIvClose;
    Button mBtnBoy;
    Button mBtnGirl;

    private Unbinder unbinder;

    public SexChooseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before the first onStart, so the content is in place when the views are
        // bound.
        setContentView(R.layout.dialog_sex_choose);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound while shown; a dialog shown again binds again.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
    }

    @Override
    protected void onStop() {
        // The unbinder is nulled here, so the next onStart binds again instead of being skipped by
        // its null check.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onStop();
    }

    void onClick(View view) {
        // Only the boy and girl button ids write a value; any other id goes straight to dismiss.
        int id = view.getId();
        if (id == R.id.choose_btn_boy) {
            PreferenceHelper.getInstance().putString(KEY_SEX, SEX_MALE);
        } else if (id == R.id.choose_btn_girl) {
            PreferenceHelper.getInstance().putString(KEY_SEX, SEX_FEMALE);
        }
        // The close button leaves the stored choice as it was.
        dismiss();
    }

    /**
     * The stored choice, or "" before the reader has chosen.
     */
    public static String getSex() {
        // Reads the same key that onClick writes.
        return PreferenceHelper.getInstance().getString(KEY_SEX);
    }
}
