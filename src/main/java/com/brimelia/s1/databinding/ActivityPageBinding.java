/*
 * Looks up the views of activity_page once by id and keeps them in public fields, so the activity
 * reaches the title bar, error page, refresh layout and WebView without repeated lookups; getRoot
 * returns the inflated RelativeLayout to pass to setContentView.
 */
package com.brimelia.s1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brimelia.s1.R;
import com.brimelia.s1.common.view.MyRefreshLayout;

/** The view binding of activity_page.xml. */
public final class ActivityPageBinding {
    private final RelativeLayout rootView;
    public final RelativeLayout titleBar;
    public final Button backBtn;
    public final RelativeLayout errorPage;
    public final Button refreshWebview;
    public final MyRefreshLayout refreshLayout;
    public final WebView webView;

    private ActivityPageBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        titleBar = rootView.findViewById(R.id.titleBar);
        backBtn = rootView.findViewById(R.id.backBtn);
        errorPage = rootView.findViewById(R.id.errorPage);
        refreshWebview = rootView.findViewById(R.id.refreshWebview);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        webView = rootView.findViewById(R.id.webView);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityPageBinding inflate(LayoutInflater inflater) {
        // Inflates without a parent, so no layout params are made for the root until it is set as
        // content; the cast expects the layout's root to be a RelativeLayout.
        return new ActivityPageBinding((RelativeLayout) inflater.inflate(R.layout.activity_page, null, false));
    }
}
