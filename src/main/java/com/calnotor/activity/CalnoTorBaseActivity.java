/*
 * Gives every activity that extends it a base context wrapped by
 * LocalizationUtil.createLocalizedContext, so its resources come from that context.
 */
package com.calnotor.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevo.util.LocalizationUtil;

public abstract class CalnoTorBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocalizationUtil.createLocalizedContext(base));
    }
}
