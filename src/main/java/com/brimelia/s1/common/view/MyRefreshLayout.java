package com.brimelia.s1.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

public class MyRefreshLayout extends SwipeRefreshLayout {
    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** SwipeRefreshLayout keeps the first content view it finds: once that is removed, let it find the WebView put in its place. */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        try {
            Field target = SwipeRefreshLayout.class.getDeclaredField("mTarget");
            target.setAccessible(true);
            if (target.get(this) == child) target.set(this, null);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
