/*
 * Shows one timelapse image full-screen in a PhotoViewFragment under a toolbar, and hands the
 * caller's sort, frame-rate and image-list values back as the activity result. onCreate reads
 * those values from the launching intent, adds the fragment once and schedules a toolbar margin
 * update. The image list also survives recreation through the instance-state bundle. The toolbar
 * home button and the back key both end the screen by the same result path, so the caller gets
 * whatever mImageList holds at that moment.
 */
package com.calnotor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.calnotor.R;
import com.calnotor.fragment.PhotoViewFragment;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.view.SelectedImage;

import java.util.ArrayList;

/**
 * タイムラプスプレビュー画面
 */
public class TimelapsePreviewActivity extends CalnoTorBaseActivity {

    public static final int REQUEST_TIMELAPSE_PREVIEW = 203;
    public static final String TIMELAPSE_PREVIEW_SORT_ID = "timelapse_preview_sort";
    public static final String TIMELAPSE_PREVIEW_FPS_ID = "timelapse_preview_fps";
    public static final String TIMELAPSE_PREVIEW_URI_ID = "timelapse_preview_uri";
    public static final String TIMELAPSE_PREVIEW_LIST_ID = "timelapse_preview_list";

    /**
     * These defaults match the ones used when reading the intent, so a launch without extras
     * yields sort 0 and 5 fps.
     */
    private int mSort = 0;
    private int mFps = 5;

    private Uri mImageUri;
    private ArrayList<SelectedImage> mImageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse_preview);

        Toolbar toolbar = (Toolbar)findViewById(R.id.timelapse_preview_tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back);

        ToolBarUtil.initTitleBar(this);

        // delay 100ms
        final Handler handler = new Handler();
        // Runs updateToolbarTopMargin 100 ms later on this thread's looper, pushing the toolbar
        // down by the status bar height; onConfigurationChanged repeats the same step.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateToolbarTopMargin();
            }
        }, 100);

        Intent intent = getIntent();
        intent.getAction();
        mSort = intent.getIntExtra(TIMELAPSE_PREVIEW_SORT_ID, 0);
        mFps = intent.getIntExtra(TIMELAPSE_PREVIEW_FPS_ID, 5);
        mImageUri = intent.getParcelableExtra(TIMELAPSE_PREVIEW_URI_ID);
        // On a fresh launch the intent is the only source of these values. After recreation,
        // onRestoreInstanceState later replaces mImageList from the bundle, while sort and fps are
        // read again from the same intent.
        mImageList = intent.getParcelableArrayListExtra(TIMELAPSE_PREVIEW_LIST_ID);

        // 画像の傾き補正
        if( savedInstanceState == null ) {
            // The fragment shows the file that TimelapseListActivity.getTiltedImageFile returns
            // for mImageUri, wrapped as a file URI, not mImageUri itself.
            PhotoViewFragment photoViewFragment = PhotoViewFragment.newInstance(Uri.fromFile(TimelapseListActivity.getTiltedImageFile(this,mImageUri)));
            getFragmentManager().beginTransaction().add(R.id.timelapse_preview_container,photoViewFragment).commit();
        }

        ToolBarUtil.setVirticalCenterLayout(toolbar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list goes into the bundle; mSort and mFps need no saving because the recreated
        // activity keeps its launching intent.
        outState.putParcelableArrayList("image_list", mImageList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageList = savedInstanceState.getParcelableArrayList("image_list");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timelapse_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch( id ){

            case android.R.id.home:

                // This builds the same result intent as the back-key path in onKeyDown, so a
                // change to the extras here needs the same change there.
                Intent intent = new Intent(getApplicationContext(),TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_PREVIEW_SORT_ID,mSort);
                intent.putExtra(TIMELAPSE_PREVIEW_FPS_ID,mFps);
                intent.putParcelableArrayListExtra(TIMELAPSE_PREVIEW_LIST_ID, mImageList);

                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:

                Intent intent = new Intent(getApplicationContext(),TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_PREVIEW_SORT_ID,mSort);
                intent.putExtra(TIMELAPSE_PREVIEW_FPS_ID,mFps);
                intent.putParcelableArrayListExtra(TIMELAPSE_PREVIEW_LIST_ID, mImageList);

                setResult(Activity.RESULT_OK, intent);
                finish();

                return true;
        }

        return false;
    }

    /**
     * 上部余白更新
     *
     */
    private void updateToolbarTopMargin() {
        int statusBarHeight = getStatusBarHeight();

        Toolbar toolbar = (Toolbar) findViewById(R.id.timelapse_preview_tool_bar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // The top margin equals the status bar height in pixels; for example, a visible frame
        // whose top is 63 px gives the toolbar a 63 px top margin.
        params.topMargin = statusBarHeight;
        toolbar.setLayoutParams(params);
    }

    /**
     * ステータスバーの高さを取得.
     *
     * @return ステータスバーの高さ
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top edge of the visible display frame is the y position where content starts below
        // the status bar, so it reads 0 when nothing is drawn above the window.
        return rect.top;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // delay 100ms
        final Handler handler = new Handler();
        // A configuration change such as rotation can change the status bar height, so the margin
        // is recomputed with the same 100 ms delay as in onCreate.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateToolbarTopMargin();
            }
        }, 100);
    }
}
