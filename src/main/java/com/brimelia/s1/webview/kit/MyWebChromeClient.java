/*
 * Connects the WebView's file picker and media permission prompts to activity results and runtime
 * permissions. onShowFileChooser keeps the page's callback in uploadMessageAboveL and starts a
 * chooser; onChooseFileActivityResultAboveL later hands the picked Uris, or null, to that callback
 * and clears it. onPermissionRequest keeps the page's request, maps camera and microphone
 * resources to runtime permissions and asks the activity; onRequestPermissionsResult then grants
 * or denies it. Each pair shares one pending field, so one chooser and one permission request are
 * held at a time, and each second call must follow its first.
 */
package com.brimelia.s1.webview.kit;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.brimelia.s1.webview.MyWebview;

import java.util.ArrayList;
import java.util.List;

public class MyWebChromeClient extends WebChromeClient {
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private static final int CHROME_PERMISSION_REQUEST_CODE = 12011;

    public ValueCallback<Uri[]> uploadMessageAboveL;
    private PermissionRequest permissionRequest;
    private final MyWebview myWebview;

    public MyWebChromeClient(MyWebview myWebview) {
        this.myWebview = myWebview;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadMessageAboveL = filePathCallback;
        myWebview.getActivity().startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), null), FILE_CHOOSER_RESULT_CODE);
        // Returning true tells the WebView the callback will be answered, so it must later receive
        // a value, even null.
        return true;
    }

    public void onChooseFileActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        // A multiple selection arrives as ClipData, a single one as getData; a cancelled or empty
        // result leaves null, which the page reads as no file chosen.
        if (data != null && resultCode == Activity.RESULT_OK) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) results[i] = clipData.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        // Clearing after the answer keeps a callback from being answered twice.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        permissionRequest = request;
        List<String> permissions = new ArrayList<>();
        // Resources other than video and audio capture get no runtime permission here.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.CAMERA);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        ActivityCompat.requestPermissions(myWebview.getActivity(), permissions.toArray(new String[0]), CHROME_PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (permissionRequest == null) return;
        // Starts false for an empty result and stays true only if every entry is granted: {0, -1}
        // gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        // Grants every resource the page asked for, as one answer.
        if (granted) permissionRequest.grant(permissionRequest.getResources());
        else permissionRequest.deny();
        permissionRequest = null;
    }
}
