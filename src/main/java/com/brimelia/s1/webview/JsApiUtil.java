/*
 * Exposes page actions to JavaScript and forwards them to the PageActivity that owns the WebView.
 * Methods that touch views post to the UI thread with runOnUiThread, since bridge calls arrive on
 * a background thread; openPage, closePage and saveToken call the activity directly. openPage
 * starts a sub-page for REQUEST_ACTIVITY_CODE, and closePage returns its text as data_return to
 * the page that started it.
 */
package com.brimelia.s1.webview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.brimelia.s1.common.utils.MUtil;

/** The page's bridge, added to the WebView as jt_link; pages call it from a background thread. */
public class JsApiUtil {
    private final PageActivity activity;

    public JsApiUtil(PageActivity activity) {
        this.activity = activity;
    }

    /**
     * Only public methods with this annotation are visible to the page's script.
     */
    @JavascriptInterface
    public void refresh() {
        activity.runOnUiThread(activity::refresh);
    }

    @JavascriptInterface
    public void setRefresh(boolean canrefresh) {
        activity.runOnUiThread(() -> activity.setRefresh(canrefresh));
    }

    @JavascriptInterface
    public void webviewCutShotImg() {
        activity.runOnUiThread(activity::webviewCutShotImg);
    }

    @JavascriptInterface
    public void scanQrCode() {
        activity.runOnUiThread(activity::startQrCode);
    }

    @JavascriptInterface
    public void reloadWebview(String title, String url) {
        activity.runOnUiThread(() -> activity.reloadWebview(title, url));
    }

    @JavascriptInterface
    public void openPage(String title, String url) {
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, PageActivity.REQUEST_ACTIVITY_CODE);
    }

    @JavascriptInterface
    public void closePage(String dataReturn) {
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data_return", dataReturn));
        activity.finish();
    }

    @JavascriptInterface
    public void saveToken(String token) {
        // Kept under token in FileSimple; pages loaded afterwards append it to their url, and an
        // empty value when none was saved.
        MUtil.FileSimple.save("token", token, activity);
    }
}
