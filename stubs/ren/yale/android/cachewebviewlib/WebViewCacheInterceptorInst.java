/*
 * Stand-in for the WebView resource cache library (no registry serves it): static files are fetched once
 * and kept under java.io.tmpdir; anything else, or a failed fetch, gives null and the WebView loads it.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private static final List<String> STATIC = Arrays.asList("html", "htm", "js", "css", "png", "jpg", "jpeg", "gif",
            "webp", "svg", "ico", "woff", "woff2", "ttf", "otf", "eot");
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "webview-cache");

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        if (!url.startsWith("http") || !STATIC.contains(ext)) return null;
        File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
        try {
            if (!file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                dir.mkdirs();
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                if (!part.renameTo(file)) return null;
            }
            return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext), null, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
