/*
 * Contract that lets web-page helpers reach the hosting screen's WebView, pull-to-refresh control,
 * page screenshot, activity and context.
 */
package com.brimelia.s1.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public interface MyWebview {
    public WebView getWebview();
    public void refresh();
    public void setRefresh(boolean canrefresh);
    public void webviewCutShotImg();
    public Activity getActivity();
    public Context getContext();
}
