/*
 * Shows a short toast with the given text, using the application context.
 */
package kj.fiction.bq.utils;

import android.widget.Toast;

import kj.fiction.bq.App;

public class ToastUtils {

    public static void showToast(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

}
