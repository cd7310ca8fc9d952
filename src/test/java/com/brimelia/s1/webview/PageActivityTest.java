/*
 * Robolectric tests that drive PageActivity through its JavaScript bridge, its WebView and
 * WebChrome clients, key presses and activity results, with HostWebView registered as the WebView
 * shadow so loaded urls, layout frames and captured pictures can be checked. Each test opens a
 * page with open(), which builds the activity through setup(), then reaches its parts through
 * web() and jtLink(). Tokens saved through the bridge go to FileSimple preferences, so within a
 * test the order of saveToken and open calls decides which token the next url carries.
 */
package com.brimelia.s1.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brimelia.s1.MainActivity;
import com.brimelia.s1.R;
import com.brimelia.s1.common.utils.HttpUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageActivityTest.HostWebView.class)
public class PageActivityTest {
    private static final String URL = "http://localhost/page";
    /**
     * Same values as PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, used as answers to
     * permission requests.
     */
    private static final int GRANTED = 0, DENIED = -1;

    /** The host's WebView (no renderer here): keeps the loaded urls, takes its frame, draws a plain picture. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Every url passed to loadUrl, in order and including javascript: urls, so tests can check
         * urls loaded before the last one.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * Filled in by Robolectric with the WebView this shadow belongs to.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating keeps getLastLoadedUrl working alongside the list.
            super.loadUrl(url);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Hands the frame to the WebView's own setFrame, so layout gives it a real width and
            // height; the renderer-crash test compares widths.
            return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Implementation
        protected Picture capturePicture() {
            // An 8 by 8 red picture, so the screenshot path has something to draw and writes a
            // non-empty file.
            Picture picture = new Picture();
            picture.beginRecording(8, 8).drawColor(Color.RED);
            picture.endRecording();
            return picture;
        }
    }

    @After
    public void hideDialog() {
        // The dialog lives in a static field, so it is dismissed and released after each test
        // rather than carried into the next.
        HttpUtil.hideLoding();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume until visible, so its views
        // are attached and laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The tests expect type main to make a root page that exits on a second back press, and null
     * or normal a page that closes on one.
     */
    private static PageActivity open(String type, String url) {
        return start(PageActivity.class, new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra("type", type).putExtra("title", "T").putExtra("url", url));
    }

    private static HostWebView web(PageActivity page) {
        // Read it again after a reload or crash, since getWebview may then return a new view with
        // its own shadow.
        return Shadow.extract(page.getWebview());
    }

    private static JsApiUtil jtLink(PageActivity page) {
        // jt_link is the name the page's bridge is added under.
        return (JsApiUtil) web(page).getJavascriptInterface("jt_link");
    }

    private static List<Integer> visibility(PageActivity page) {
        // Order: title bar, error page, WebView.
        return List.of(page.findViewById(R.id.titleBar).getVisibility(), page.findViewById(R.id.errorPage).getVisibility(),
                page.getWebview().getVisibility());
    }

    @Test
    public void launcherOpensHomeAsRootPageThatClosesAllOnSecondBack() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.brimelia.s1");
        // The launch intent resolves to MainActivity, which finishes right after starting the home
        // page.
        MainActivity main = start(MainActivity.class, launch);
        assertTrue(main.isFinishing());
        PageActivity home = start(PageActivity.class, shadowOf(main).getNextStartedActivity());
        // No token has been saved yet, so an empty one is appended.
        assertTrue(web(home).urls.contains(main.getString(R.string.home_url) + "?token="));
        // A second page is opened so the final back press shows that more than the home page is
        // closed.
        PageActivity other = open("normal", URL);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The first back press on the root page only warns with a toast.
        assertEquals("Press Exit again", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(home.isFinishing() && other.isFinishing());
    }

    @Test
    public void otherPageClosesOnBackWithExitAnimation() {
        PageActivity page = open(null, URL);
        // A null key event is passed; the back handling here only reads the key code.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(page.isFinishing());
        // The exit animation is the enter animation given to overridePendingTransition.
        assertEquals(R.anim.exit_anim_left, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void pageLoadsUrlWithTheSavedTokenOrNothingWithoutUrl() {
        PageActivity first = open(null, URL);
        assertTrue(web(first).urls.contains(URL + "?token="));
        // The loading dialog is shown while the page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        jtLink(first).saveToken("t1");
        PageActivity next = open(null, URL + "?a=1");
        // The url already has a query, so the token is joined with an ampersand rather than a
        // question mark.
        assertTrue(web(next).urls.contains(URL + "?a=1&token=t1"));
        web(next).getWebViewClient().onPageFinished(next.getWebview(), URL);
        // Once the page finishes, the saved token is also written into the page's localStorage by
        // a javascript url.
        assertTrue(web(next).urls.contains("javascript:localStorage.setItem('token', 't1');"));

        PageActivity blank = open(null, null);
        // With no url only the resume script is loaded; the test also expects a third log entry
        // with a message under that tag and the dialog hidden.
        assertEquals(List.of("javascript:resume();"), web(blank).urls);
        assertNotNull(ShadowLog.getLogsForTag("HttpUtil_webviewpage").get(2).msg);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLoadShowsErrorPageWhoseButtonsReloadAndClose() {
        PageActivity page = open(null, URL);
        WebView view = page.getWebview();
        WebViewClient client = web(page).getWebViewClient();
        client.onPageStarted(view, URL, null);
        // Proxy request: getUrl gives the page url and the boolean queries, isForMainFrame among
        // them, answer true, so the failure counts as the main page's.
        client.onReceivedError(view, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(URL) : true),
                new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                    public CharSequence getDescription() { return "offline"; }
                });
        client.onPageFinished(view, URL);
        // After a failed load the title bar and error page show and the WebView is hidden.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.INVISIBLE), visibility(page));
        // The environment script is still loaded when the page finishes, and the loading dialog is
        // closed.
        assertEquals("javascript:setAppEnv(  'android');", web(page).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        page.findViewById(R.id.refreshWebview).performClick();
        // The retry button reloads the url with the token appended.
        assertEquals(URL + "?token=", web(page).getLastLoadedUrl());
        // Re-read so the events go to whatever client the view holds after the reload.
        client = web(page).getWebViewClient();
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        // A successful load hides the title bar and error page again.
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), visibility(page));
        page.findViewById(R.id.backBtn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        PageActivity page = open(null, URL);
        SwipeRefreshLayout layout = page.findViewById(R.id.refreshLayout);
        // Calls the refresh listener by reflection, as a swipe would; one reload is expected and
        // the spinner must already be stopped.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        assertEquals(1, web(page).getReloadInvocations());
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void staticFilesAreAnsweredFromTheCache() throws Exception {
        // Port 0 picks a free port, so each run uses new urls and no cache file from an earlier
        // run can answer.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(("served " + exchange.getRequestURI()).getBytes());
            exchange.close();
        });
        server.start();
        String site = "http://localhost:" + server.getAddress().getPort();
        PageActivity page = open(null, URL);
        WebView view = page.getWebview();
        WebViewClient client = web(page).getWebViewClient();
        // A js file is fetched from the server and answered by the cache interceptor.
        assertEquals("served /app.js", new String(client.shouldInterceptRequest(view, site + "/app.js").getData().readAllBytes()));
        // A path without a static-file extension is not intercepted, so the WebView fetches it
        // itself.
        assertNull(client.shouldInterceptRequest(view, site + "/api/list"));
        server.stop(0);
        // With the server stopped the js file still comes back, so it must be served from the
        // cache.
        assertEquals("served /app.js", new String(client.shouldInterceptRequest(view, site + "/app.js").getData().readAllBytes()));
        // A css file never fetched before fails and gives null.
        assertNull(client.shouldInterceptRequest(view, site + "/app.css"));
    }

    @Test
    public void rendererCrashPutsANewWebViewInTheRefreshLayoutAndReloads() {
        PageActivity page = open(null, URL);
        WebView old = page.getWebview();
        // The page has been laid out, thanks to HostWebView.setFrame.
        assertTrue(old.getWidth() > 0);
        // Returning true tells the WebView the lost renderer was handled; the detail argument is
        // null here.
        assertTrue(web(page).getWebViewClient().onRenderProcessGone(old, null));
        WebView fresh = page.getWebview();
        assertSame(page.findViewById(R.id.refreshLayout), fresh.getParent());
        assertEquals(URL + "?token=", web(page).getLastLoadedUrl());
        // Runs the queued layout pass so the new view gets the old one's size.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(old.getWidth(), fresh.getWidth());
    }

    @Test
    public void qrScanNeedsTheCameraAndHandsTheTextToThePage() throws Exception {
        PageActivity page = open(null, URL);
        jtLink(page).scanQrCode();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // A denied camera answer only shows the toast checked next; the permission is then granted
        // on the app so the repeated answer opens the scanner.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{DENIED});
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED});
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;

        // A 200 by 200 QR code whose text holds quotes, drawn to a PNG that the CaptureActivity
        // stub reads as its camera frame.
        BitMatrix code = new QRCodeWriter().encode("say \"hi\"", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        File picture = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        CaptureActivity capture = start(CaptureActivity.class, new Intent(scan).setData(Uri.fromFile(picture)));
        // Passes the scanner's result back to the page as onActivityResult would.
        shadowOf(page).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The text reaches jt_callback.scanQrCode as a double-quoted script string with its quotes
        // escaped: say "hi" becomes say \"hi\".
        assertEquals("jt_callback.scanQrCode(\"say \\\"hi\\\"\")", web(page).getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserHandsTheChosenUrisOrNullToThePage() {
        PageActivity page = open(null, URL);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri chosen = Uri.parse("content://files/a");
        List<Uri[]> received = new ArrayList<>();
        // First an OK result with one Uri, then a cancelled result with no intent; each round
        // calls onShowFileChooser again to store a fresh callback.
        for (Intent result : new Intent[]{new Intent().setData(chosen), null}) {
            assertTrue(web(page).getWebChromeClient().onShowFileChooser(page.getWebview(), received::add, params));
            Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
            shadowOf(page).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{chosen}, received.get(0));
        // The cancelled round gives the page null rather than an empty array.
        assertNull(received.get(1));
    }

    @Test
    public void pagePermissionRequestIsGrantedOrDeniedByTheAnswer() {
        PageActivity page = open(null, URL);
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(URL); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        };
        // The pending request is cleared after each answer, so the same request is sent twice:
        // once granted, once denied.
        for (int answer : new int[]{GRANTED, DENIED}) {
            web(page).getWebChromeClient().onPermissionRequest(request);
            ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
            assertEquals(12011, asked.requestCode);
            // Video capture maps to the camera permission alone.
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
            page.onRequestPermissionsResult(12011, asked.requestedPermissions, new int[]{answer});
        }
        assertEquals(List.of("grant", "deny"), answers);
    }

    @Test
    public void screenshotIsSavedToTheCameraFolder() {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The screenshot is written only into this folder, so it is made first.
        assertTrue(camera.mkdirs());
        PageActivity page = open(null, URL);
        jtLink(page).webviewCutShotImg();
        File[] shots = camera.listFiles();
        // Exactly one non-empty jpg is expected, followed by a media scan broadcast for that file
        // and the success toast.
        assertTrue(shots.length == 1 && shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shots[0]), scan.getData());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageControlsFromJavaScript() {
        PageActivity page = open(null, URL);
        JsApiUtil link = jtLink(page);
        // Called from the test's main thread, runOnUiThread runs the action at once, so the effect
        // can be checked on the next line.
        link.setRefresh(false);
        assertFalse(page.findViewById(R.id.refreshLayout).isEnabled());
        link.saveToken("t9");
        link.reloadWebview("New", "http://localhost/other");
        // The token saved just before is appended to the reloaded url.
        assertEquals("http://localhost/other?token=t9", web(page).getLastLoadedUrl());
    }

    @Test
    public void subPageClosingWithRefreshReloadsItsOpener() {
        PageActivity opener = open("main", URL);
        jtLink(opener).openPage("Sub", "http://localhost/sub");
        ShadowActivity.IntentForResult opened = shadowOf(opener).getNextStartedActivityForResult();
        // Sub-pages are started for request code 1901.
        assertEquals(1901, opened.requestCode);
        PageActivity sub = start(PageActivity.class, opened.intent);
        assertTrue(web(sub).urls.contains("http://localhost/sub?token="));
        // refresh as the returned data makes the opener reload once it receives the sub-page's
        // result.
        jtLink(sub).closePage("refresh");
        assertTrue(sub.isFinishing());
        shadowOf(opener).receiveResult(opened.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        assertEquals(1, web(opener).getReloadInvocations());
    }
}
