/*
 * Shows an ImageEditListFragment for the image list passed in by the caller and hands that list
 * back when the screen closes. Sort order and frame rate arrive as intent extras and are not
 * changed here; they are only echoed back. The edit button and the back key both return RESULT_OK
 * with the same three extras. onNodata returns them with RESULT_NO_DATA instead.
 */
package com.calnotor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.calnotor.R;
import com.calnotor.fragment.ImageEditListFragment;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.view.SelectedImage;

import java.util.ArrayList;

public class TimelapseEditActivity extends CalnoTorBaseActivity {

    /**
     * Value 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an
     * emptied list apart.
     */
    public static final int RESULT_NO_DATA = 1;

    public static final String TIMELAPSE_EDIT_ID = "timelapse_edit";
    public static final String TIMELAPSE_EDIT_SORT_ID = "timelapse_edit_sort";
    public static final String TIMELAPSE_EDIT_FPS_ID = "timelapse_edit_fps";
    public static final int REQUEST_TIMELAPSE_EDIT = 201;

    private int mSort = 0;
    /**
     * Defaults to 5 when the caller sends no frame rate extra.
     */
    private int mFps = 5;
    private ArrayList<SelectedImage> mImageList;

    private ImageButton mSortBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse_edit);

        // Tool Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.timelapse_edit_tool_bar);
        toolbar.setNavigationIcon(R.mipmap.arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        Intent intent = getIntent();
        mSort = intent.getIntExtra(TIMELAPSE_EDIT_SORT_ID, 0);
        mFps = intent.getIntExtra(TIMELAPSE_EDIT_FPS_ID, 5);
        // May be null if the extra is missing; the fragment and the returned intents then carry
        // null.
        mImageList = intent.getParcelableArrayListExtra(TIMELAPSE_EDIT_ID);
        ImageButton editBtn = (ImageButton) findViewById(R.id.edit_btn);
        mSortBtn = (ImageButton) findViewById(R.id.sort_btn);


        setSortImage(mSort);

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The class in a result intent does not route it; the result always goes back to
                // whichever activity started this one for a result.
                Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_EDIT_SORT_ID, mSort);
                intent.putExtra(TIMELAPSE_EDIT_FPS_ID, mFps);
                intent.putParcelableArrayListExtra(TIMELAPSE_EDIT_ID, mImageList);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {

            ImageEditListFragment fragment = ImageEditListFragment.newInstance(mImageList, "");
            getFragmentManager().beginTransaction()
                    .add(R.id.timelapse_edit_container, fragment)
                    .commit();
        }

        ToolBarUtil.setVirticalCenterLayout(toolbar);
    }
    private void setSortImage(int sort) {
        Drawable imgDrawable = null;
        // Sort 0 shows the ascending icon; every other value shows the descending one.
        if (sort == 0) {
            imgDrawable = (getResources().getDrawable(R.mipmap.tl_icon_02_asc_disable));
        } else {
            imgDrawable = (getResources().getDrawable(R.mipmap.tl_icon_02_desc_disable));
        }
        mSortBtn.setImageDrawable(imgDrawable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                // Same result as the edit button, so leaving by back still returns the list and
                // settings to the caller.
                Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_EDIT_SORT_ID, mSort);
                intent.putExtra(TIMELAPSE_EDIT_FPS_ID, mFps);
                intent.putParcelableArrayListExtra(TIMELAPSE_EDIT_ID, mImageList);

                setResult(RESULT_OK, intent);
                finish();

                return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under its own key, because on recreation the list restored here overrides the one
        // onCreate read from the intent; onRestoreInstanceState runs after onCreate.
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
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the same three extras as the other exits, but with RESULT_NO_DATA, ending the
     * screen.
     */
    public void onNodata() {
        Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
        intent.putExtra(TIMELAPSE_EDIT_SORT_ID, mSort);
        intent.putExtra(TIMELAPSE_EDIT_FPS_ID, mFps);
        intent.putParcelableArrayListExtra(TIMELAPSE_EDIT_ID, mImageList);

        setResult(RESULT_NO_DATA, intent);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated shows an empty options menu.
        return true;
    }


}
