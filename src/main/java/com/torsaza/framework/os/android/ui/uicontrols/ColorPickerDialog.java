package com.torsaza.framework.os.android.ui.uicontrols;

/**
 * The listener of the colour picker that UIFactory.showColorDlg shows: it gets the colour chosen.
 */
public class ColorPickerDialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
