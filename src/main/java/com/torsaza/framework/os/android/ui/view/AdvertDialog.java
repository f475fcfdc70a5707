package com.torsaza.framework.os.android.ui.view;

/**
 * A pop-up advert. The book shelf only keeps a reference to one; nothing in the program shows it.
 */
public class AdvertDialog {
}
