package com.calnotor.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevo.util.LocalizationUtil;

/**
 * 基本となるアクティビティクラス<br/>
 * すべてのアクティビティの基本となる<br/>
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Attach CalnoTor Localized Context Wrapper.
     *
     * @param baseContext CalnoTor Locale Context Wrapper.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        // Wrapping the context before super means every subclass, with its resources and strings,
        // sees the localized context from the start.
        super.attachBaseContext(LocalizationUtil.createLocalizedContext(baseContext));
    }
}
