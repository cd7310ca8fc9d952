/*
 * Shows and hides one app-wide loading dialog held in a static field; showLoding first dismisses
 * any dialog still shown, so at most one is open.
 */
package com.brimelia.s1.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class HttpUtil {
    private static Dialog loadingDialog;

    public static void showLoding(Context context) {
        hideLoding();
        loadingDialog = new Dialog(context);
        loadingDialog.setContentView(new ProgressBar(context));
        loadingDialog.show();
    }

    public static void hideLoding() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
