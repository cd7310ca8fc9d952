/*
 * Full-screen web page host that loads the intent's URL with a token query parameter into a
 * WebView placed inside a pull-to-refresh layout. onCreate reads the intent extras, then
 * webViewinit and applyWebSettingsClientsAndLoad configure settings, the "jt_link" JavaScript
 * bridge (JsApiUtil) and the clients. The WebViewClient swaps between the page and an error panel
 * based on load errors. If the renderer dies, the WebView is replaced by a new one with the same
 * id. Activity results and permission results for QR scanning, file choosing and chrome
 * permissions are routed back into the page or into MyWebChromeClient.
 */
package com.brimelia.s1.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.R;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.activity.CaptureActivity;
import com.brimelia.s1.BaseActivity;
import com.brimelia.s1.common.base.ActivityManager;
import com.brimelia.s1.common.utils.HttpUtil;
import com.brimelia.s1.common.utils.MUtil;
import com.brimelia.s1.common.view.MyRefreshLayout;
import com.brimelia.s1.databinding.ActivityPageBinding;
import com.brimelia.s1.webview.kit.MyWebChromeClient;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class PageActivity extends BaseActivity implements MyWebview  {
    /**
     * Request codes that tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult; 1901 is package-visible so other code in this package can start
     * activities whose results reach the refresh branch.
     */
    private static final int CAMERA_RESULT_CODE = 11002;
    private static final int CAMERA_REQUEST_CODE = 11003;
    static final int REQUEST_ACTIVITY_CODE = 1901;
    private static final int CHROME_PERMISSION_REQUEST_CODE = 12011;

    RelativeLayout titleBarLayout,errorPage;
    private WebView webView;
    MyRefreshLayout refreshLayout;
    private String httpSite,theTitle,rightBtnText;
    private View mErrorView;
    private MyWebChromeClient myWebChromeClient;
    private JsApiUtil jsApiUtil;
    /**
     * Set while a renderer-crash replacement is queued on the UI thread so a second
     * onRenderProcessGone is absorbed instead of building another WebView; cleared in the finally
     * block of that queued task.
     */
    private boolean isRecoveringWebView = false;

    @Override
    public WebView getWebview() {
        return webView;
    }

    /**
     * Shows the spinner only around the reload call; the page-finished callback also clears it
     * once loading completes.
     */
    @Override
    public void refresh() {
        refreshLayout.setRefreshing(true);
        webView.reload();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Turns the pull gesture on or off, for example when the page itself needs vertical drags.
     */
    @Override
    public void setRefresh(boolean canrefresh) {
        refreshLayout.setEnabled(canrefresh);
    }
    private Dialog loadingDialog = null;
    /**
     * isRootMenu is true only for type "main" and makes the back key ask for a double press before
     * closing every activity.
     */
    private Boolean isRootMenu = false,swiperInit= false;
    private String pageType ="normal"; //normal:普通界面,main: 主界面

    private ActivityPageBinding binding;
    /**
     * Caches binding views used by the client callbacks; the retry button rebuilds settings and
     * reloads rather than calling reload, so a fresh token is appended.
     */
    private void bindView(){
        this.titleBarLayout=binding.titleBar;
        this.errorPage=binding.errorPage;
        this.refreshLayout = binding.refreshLayout;
        binding.refreshWebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewinit();
            }
        });
        binding.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // Forces a font scale of 1 so the system font-size setting does not enlarge page text.
        config.fontScale = 1;//设置正常字体大小的倍数
        DisplayMetrics metrics = res.getDisplayMetrics();
        res.updateConfiguration(config, metrics);

        // getTransData returns true on every path, so setup always continues past this check.
        if (!this.getTransData()) return ;
        this.binding = ActivityPageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        TypedValue typedValue = new TypedValue();
        // The theme's colorPrimary, when resolvable, paints the root behind the transparent
        // WebView.
        if (this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            // 获取colorPrimary的颜色值
            int colorPrimary = typedValue.data;

            this.binding.getRoot().setBackgroundColor(colorPrimary);
        }
        // bindView runs after webViewinit; titleBarLayout, errorPage and refreshLayout are read
        // only in client callbacks that fire once loading is under way.
        webViewinit();
        bindView();
        refreshLayout.setColorSchemeResources(com.brimelia.s1.R.color.refreshBtn, com.brimelia.s1.R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(() -> this.refresh());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 浅色状态栏（API 26 起导航栏也为浅色）
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);

    }
    /**
     * Copies title, url, rightBtnText and type from the intent; a missing type becomes "normal"
     * with isRootMenu false, and any other non-main type keeps isRootMenu at its earlier value.
     */
    private boolean getTransData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String httpSite = intent.getStringExtra("url");
        String rightBtnText = intent.getStringExtra("rightBtnText");
        String type = intent.getStringExtra("type");
        if ("main".equals(type))
            this.isRootMenu = true;
        else if (type == null) {
            this.isRootMenu = false;
            type = "normal";
        }
        this.httpSite = httpSite;
        this.theTitle = title;
        this.rightBtnText = rightBtnText;
        this.pageType = type;
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(webView!=null){
            webView.onPause();
            webView.pauseTimers();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks the WebView up again by id so a renderer-crash replacement is the one resumed; the
        // page's resume() is then called, with failures ignored.
        reBind();
        if(webView!=null){
            webView.onResume();
            webView.resumeTimers();
            try {
                //恢复js运行
                webView.loadUrl("javascript:resume();");
            }catch (Exception ex){

            }

        }
    }
    private void reBind(){
        webView= findViewById(com.brimelia.s1.R.id.webView);
    }
    /**
     * Lets callers point this screen at another page; the whole settings-and-load path runs again
     * with the new URL.
     */
    public void  reloadWebview(String theTitle,String httpSite){
        this.theTitle = theTitle;
        this.httpSite = httpSite;
        webViewinit();
    }
    private void webViewinit() {

        webView= findViewById(com.brimelia.s1.R.id.webView);
        // Returns quietly when the layout has no WebView with that id, leaving no page loaded.
        if(webView==null) return;
        applyWebSettingsClientsAndLoad(webView);
    }

    /**
     * Replaces the WebView after its render process is gone, so a new renderer starts clean.
     */
    private void replaceWebViewAfterRenderCrash(WebView dyingWebView) {
        // The refresh layout is the container, looked up by id if bindView has not run yet;
        // without it there is nowhere to attach a replacement.
        MyRefreshLayout container = refreshLayout != null ? refreshLayout : findViewById(com.brimelia.s1.R.id.refreshLayout);
        if (container == null) {
            return;
        }
        HttpUtil.hideLoding();
        // Prefers the WebView the crash callback reported, then the field, then a lookup inside
        // the container.
        WebView stale = dyingWebView != null ? dyingWebView : (webView != null ? webView : container.findViewById(com.brimelia.s1.R.id.webView));
        if (stale != null) {
            // Detaching before destroy keeps the layout from holding a dead view; stopLoading and
            // destroy each sit in their own try so one failure does not skip the other.
            ViewGroup parent = (ViewGroup) stale.getParent();
            if (parent != null) {
                parent.removeView(stale);
            }
            try {
                stale.stopLoading();
            } catch (Exception ignored) {
            }
            try {
                stale.setWebChromeClient(null);
                stale.setWebViewClient(null);
                stale.destroy();
            } catch (Exception ignored) {
            }
        }
        WebView replacement = new WebView(this);
        // Reusing the same id keeps findViewById in reBind and webViewinit returning the new view.
        replacement.setId(com.brimelia.s1.R.id.webView);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the new WebView back as the container's first child, filling the area like
        // the old one.
        container.addView(replacement, 0, lp);
        webView = replacement;
        applyWebSettingsClientsAndLoad(replacement);
    }

    private void applyWebSettingsClientsAndLoad(WebView target) {
        // The loading dialog is closed by onPageFinished, by the null-URL early return, by a crash
        // replacement, or in onDestroy.
        HttpUtil.showLoding(this);
        webView = target;
        // Transparent webview background
        webView.setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(webView);
        // Kept in a field because onActivityResult and onRequestPermissionsResult forward
        // file-chooser and permission results to this client.
        myWebChromeClient = new MyWebChromeClient(this);
        webView.setWebChromeClient(myWebChromeClient);
        WebSettings webSettings =webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许JavaScript执行
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        String token=MUtil.FileSimple.load("token",this.getContext());
        Log.d("HttpUtil_webviewpage",String.valueOf(httpSite));
        this.jsApiUtil =new JsApiUtil(this);
        try {
            // Removing any earlier "jt_link" first means re-running this method leaves one bridge
            // object bound to that name.
            webView.removeJavascriptInterface("jt_link");
        }catch (Exception ex){

        }
        webView.addJavascriptInterface(jsApiUtil, "jt_link");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // With no URL the settings stay applied but nothing is loaded.
        if (httpSite == null) {
            HttpUtil.hideLoding();
            return;
        }
        String url;
        if (httpSite.indexOf("?") > 0) {
            url = httpSite + "&token=" + token;
        } else {
            url = httpSite + "?token=" + token;
        }
        webView.loadUrl(url);
    }

    private void setWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            // Set by onReceivedError, reset at each page start, and read when the page finishes to
            // choose between page and error panel.
            private Boolean hasError = false;

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Both intercept overloads hand requests to the cache interceptor; a null result
                // lets WebView fetch normally.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("shouldInterceptRequest",url);
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                hasError = true;
                Log.e("WebResourceError", webResourceRequest.getUrl() + " -- " + webResourceError.getDescription().toString());
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                String token=MUtil.FileSimple.load("token",getContext());
                if(!MUtil.isEmpty(token)){
                    // Here webView is the WebView this client was attached to, captured from
                    // setWebViewClient's parameter.
                    webView.loadUrl("javascript:localStorage.setItem('token', '"+token+"');");
                }
                //新增设置 js获取环境
                webView.loadUrl("javascript:setAppEnv(  'android');");
                // On error the title bar with its back button and the error panel with its retry
                // button appear and the page is hidden; otherwise the title bar is hidden and the
                // page shown.
                if (hasError) {
                    titleBarLayout.setVisibility(View.VISIBLE);
                    errorPage.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    titleBarLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
                HttpUtil.hideLoding();
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);

                Log.d("HttpUtil",s);

                // Each new load hides the error panel and clears the flag, so only errors from
                // this load count.
                errorPage.setVisibility(View.GONE);
                hasError = false;
            }

            // Returning true tells WebView the crash was handled, so the app process is not
            // killed; the replacement is posted to the UI thread and skipped if the activity is
            // finishing.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (isRecoveringWebView) {
                    return true;
                }
                isRecoveringWebView = true;
                runOnUiThread(() -> {
                    try {
                        if (isFinishing()) {
                            return;
                        }
                        replaceWebViewAfterRenderCrash(view);
                    } finally {
                        isRecoveringWebView = false;
                    }
                });
                return true;
            }

        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here: a root page needs two presses less than three
        // seconds apart, any other page finishes with an exit animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.isRootMenu) {
                // Seconds since the epoch; pressing at 100 then 102 gives a difference of 2, so
                // back_num goes to 2 and every activity finishes, while 100 then 104 restarts the
                // count at 1 and shows the toast.
                int theNow = (int) (System.currentTimeMillis() / 1000);
                if (theNow - back_time < 3) back_num++;
                else back_num = 1;
                back_time = theNow;
                if (back_num > 1) {
                    ActivityManager.finishAll();
                } else {
                    Toast.makeText(this, "Press Exit again", Toast.LENGTH_SHORT).show();
                }
            } else {
                this.finish();
                overridePendingTransition(com.brimelia.s1.R.anim.exit_anim_left, com.brimelia.s1.R.anim.exit_anim_right);
            }
            return false;
        } else return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Static, so the double-press count and time are shared by every instance of this screen.
     */
    private static int back_num = 0,back_time = 0;

    @Override
    protected void onDestroy() {
        HttpUtil.hideLoding();
        super.onDestroy();
    }

    void startQrCode() {
        // Without camera permission this only asks for it; onRequestPermissionsResult calls back
        // here once granted, and the scanner then starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, CAMERA_RESULT_CODE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // File-chooser results go only to MyWebChromeClient and are dropped when it holds no
        // pending upload callback.
        if (requestCode == MyWebChromeClient.FILE_CHOOSER_RESULT_CODE) {
            if (myWebChromeClient.uploadMessageAboveL == null ) return;
            myWebChromeClient.onChooseFileActivityResultAboveL(requestCode, resultCode, data);
            return;
        }
        if (requestCode == CAMERA_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // JSONObject.quote wraps the scan text in double quotes and escapes quotes and
            // backslashes, so it reaches jt_callback.scanQrCode as one string argument.
            String scanResult = bundle.getString("qr_scan_result");
            // 扫码结果作为已转义的JS字符串传入
            webView.evaluateJavascript("jt_callback.scanQrCode(" + JSONObject.quote(scanResult) + ")", null);
        }else if(requestCode == REQUEST_ACTIVITY_CODE && resultCode == RESULT_OK){
            Bundle b = data.getExtras();
            String returnValue = b.getString("data_return");
            // A returned "refresh" reloads the current page as loaded, without a new token.
            if (returnValue.equals("refresh")) webView.reload();
            else if (!MUtil.isEmpty(returnValue)) {
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startQrCode();
            }else {
                Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == CHROME_PERMISSION_REQUEST_CODE) {
            // Chrome permission results are forwarded only when a chrome client exists.
            if(myWebChromeClient!=null)
                myWebChromeClient.onRequestPermissionsResult(requestCode,grantResults);
        }
    }
    @Override
    public void webviewCutShotImg(){
        // Names the image with the current milliseconds and writes it under DCIM/Camera on
        // external storage.
        String fileName = System.currentTimeMillis()+".jpg";
        String dirPath = Environment.getExternalStorageDirectory()
                + File.separator+ Environment.DIRECTORY_DCIM+ File.separator + "Camera"+ File.separator;
        Bitmap bitmap = captureWebView(webView);
        try {
            File file = new File(dirPath,fileName);
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG quality 90 on a 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

            fos.flush();
            fos.close();
            //刷新相册
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The media-scan broadcast makes the gallery index the new file.
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    private Bitmap captureWebView(WebView webView){
        // Draws the captured picture into a bitmap the size of the WebView, so only that many
        // pixels are kept; it returns null before layout, when width or height is zero.
        Picture snapShot = webView.capturePicture();
        int width = webView.getWidth();
        int height = webView.getHeight();
        if(width>0 && height>0){
            // RGB_565 uses two bytes per pixel and no alpha: 1080 by 1920 takes 4,147,200 bytes.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            snapShot.draw(canvas);
            return bmp;
        }else return null;
    }

    @Override
    public Activity getActivity(){
        return this;
    }

    @Override
    public Context getContext(){
        return this;
    }
}
