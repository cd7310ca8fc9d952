/*
 * Launcher entry that opens the home url in a PageActivity of type main, with the app name as
 * title, then finishes so it does not stay on the back stack.
 */
package com.brimelia.s1;

import android.content.Intent;
import android.os.Bundle;

import com.brimelia.s1.webview.PageActivity;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("type", "main");
        intent.putExtra("title", getString(R.string.app_name));
        intent.putExtra("url", getString(R.string.home_url));
        startActivity(intent);
        finish();
    }
}
