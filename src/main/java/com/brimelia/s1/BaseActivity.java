/*
 * Base for the app's screens: each one registers with ActivityManager once created and unregisters
 * when destroyed, so ActivityManager.finishAll reaches every open subclass.
 */
package com.brimelia.s1;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brimelia.s1.common.base.ActivityManager;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.removeActivity(this);
        super.onDestroy();
    }
}
