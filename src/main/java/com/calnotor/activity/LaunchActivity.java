package com.calnotor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.jalnevo.util.Logger;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.FileUtil;
import com.pelvilia.activity.SelectTypeActivity;

/**
 * Root of the app's task, started by the splash and by another app's share (through EditMainActivity).
 * It opens the home screen, or for a shared photo or movie the editor, and stays beneath them:
 * ACTION_LAUNCH_TOP brings it back to open the home screen again, ACTION_EVENT_BACK_EDITIMAGE ends a
 * shared edit and returns to the sharing app, and ACTION_EDITACTIVITY_END (a new share arriving) ends an
 * earlier shared edit.
 */
public class LaunchActivity extends CalnoTorBaseActivity {
    private static final Logger LOG = new Logger(LaunchActivity.class.getSimpleName());

    private static final int REQUEST_HOME = 1;
    private static final int REQUEST_EDIT = 2;

    private boolean mSharedLaunch;

    private final BroadcastReceiver mEditEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSharedLaunch) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i("onCreate()");
        registerReceiver(mEditEndReceiver, new IntentFilter(CalnoTorApplication.ACTION_EDITACTIVITY_END),
                Context.RECEIVER_NOT_EXPORTED);
        if (savedInstanceState == null) {
            route(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOG.i("onNewIntent(" + intent.getAction() + ")");
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            mSharedLaunch = true;
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String type = uri == null ? null : getContentResolver().getType(uri);
            Intent edit = new Intent(intent);
            edit.setClass(getApplicationContext(), FileUtil.MIME_TYPE_MP4.equals(type) ?
                    SelectTypeActivity.class : EditMainActivity2.class);
            edit.setFlags(0);
            startActivityForResult(edit, REQUEST_EDIT);
        } else if (CalnoTorApplication.ACTION_EVENT_BACK_EDITIMAGE.equals(action)) {
            endSharedLaunch();
        } else {
            // the splash, or ACTION_LAUNCH_TOP after everything above this screen was cleared
            startActivityForResult(new Intent(getApplicationContext(), HomeActivity.class), REQUEST_HOME);
        }
    }

    private void endSharedLaunch() {
        ((CalnoTorApplication) getApplication()).resetStartedOtherApp();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.i("onActivityResult(" + requestCode + ", " + resultCode + ")");
        if (requestCode == REQUEST_EDIT) {
            endSharedLaunch();
        } else if (requestCode == REQUEST_HOME && resultCode == RESULT_OK) {
            // the home screen was left: the app ends
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mEditEndReceiver);
        super.onDestroy();
    }
}
