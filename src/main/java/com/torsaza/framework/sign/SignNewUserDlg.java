package com.torsaza.framework.sign;

/**
 * The new-user welcome dialog. The home screen only keeps a reference to one; nothing in the
 * program shows it.
 */
public class SignNewUserDlg {
}
