package com.torsaza.framework.os.android.ui.view;

/**
 * The welfare (activity) page dialog. The home screen only keeps a reference to one; nothing in
 * the program shows it.
 */
public class FuliDialog {
}
