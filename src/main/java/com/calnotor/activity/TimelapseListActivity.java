/*
 * Shows a set of timelapse images in an ImageListFragment, lets the user flip the list between
 * ascending and descending order, and hands the list, sort order and fps to the edit, flip-book
 * and preview activities. Their results come back through onActivityResult, where they either
 * refill the fragment or end this activity. Sort direction is held as a boolean but crosses
 * intents as the LIST_ORDER_* ints. A static map, shared by every instance and guarded by lock,
 * caches tilt-corrected JPEG copies of content Uris, and onDestroy deletes them all.
 */
package com.calnotor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.calnotor.R;
import com.calnotor.fragment.ImageListFragment;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.TiltCorrectedImage;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.view.SelectedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TimelapseListActivity extends CalnoTorBaseActivity {

    /**
     * Extra key for the image list, both in the launching intent and in the result this activity
     * returns.
     */
    public static final String
            TIMELAPSE_LIST_ID = "timelapse_list";
    /**
     * Key for the fps value, used in intents and in the saved-instance Bundle.
     */
    public static final String
            TIMELAPSE_LIST_FPS_ID = "timelapse_list_fps";
    /**
     * Key for the sort order, used in the result intent and in the saved-instance Bundle.
     */
    public static final String
            TIMELAPSE_LIST_SORT_ID = "timelapse_list_sort";
    public static final int
            REQUEST_TIMELAPSE_LIST = 200;
    public static final int
            LIST_ORDER_ASCENDING = 0;
    public static final int
            LIST_ORDER_DESCENDING = 1;
    /**
     * Static, so it guards mTiltedImageList across all instances of the activity.
     */
    private static final Object lock = new Object();
    /**
     * Maps a source content Uri to its tilt-corrected temp file; entries outlive any one activity
     * until deleteTiltedImageAll runs.
     */
    private static final Map<Uri, File> mTiltedImageList = new HashMap<>();
    /**
     * Created only on first launch when the intent carries a list, or found again after
     * recreation.
     */
    private ImageListFragment mImageListFragment;
    private ImageButton mSortBtn;
    /**
     * true goes with LIST_ORDER_ASCENDING and false with LIST_ORDER_DESCENDING, everywhere in this
     * class.
     */
    private boolean mListDirection = true;
    /**
     * 5 is the same fallback used for every missing fps extra in this class.
     */
    private int mFps = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.timelapse_list_tool_bar);
        toolbar.setNavigationIcon(R.mipmap.arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageButton editButton = findViewById(R.id.edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), TimelapseEditActivity.class);
                // Takes the fragment's list as currently shown, so the editor receives the user's
                // ordering.
                ArrayList<SelectedImage> list = mImageListFragment.reflectionImageList();
                intent.putExtra("timelapse_edit_sort", (mListDirection) ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING);
                intent.putExtra("timelapse_edit_fps", mFps);
                intent.putParcelableArrayListExtra("timelapse_edit", list);
                startActivityForResult(intent, TimelapseEditActivity.REQUEST_TIMELAPSE_EDIT);
            }
        });

        mSortBtn = findViewById(R.id.sort_btn);
        mSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles first, then re-sorts the fragment and updates the icon; setSortImage
                // writes the same value back into mListDirection.
                mListDirection = !mListDirection;
                mImageListFragment.sort(mListDirection);
                int dir = (mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING);
                setSortImage(dir);
            }
        });

        // First launch: the list is sorted ascending before the fragment is built, matching
        // mListDirection's default of true and the ascending icon.
        if (savedInstanceState == null) { //初回表示時
            Intent intent = getIntent();
            mFps = intent.getIntExtra(TIMELAPSE_LIST_FPS_ID, 5);
            ArrayList<SelectedImage> imageArray = intent.getParcelableArrayListExtra(TIMELAPSE_LIST_ID);
            if(imageArray != null) {
                imageArray.sort(new ImageListFragment.ComparableList(true));
                mImageListFragment = ImageListFragment.newInstance(imageArray, "");
                getFragmentManager().beginTransaction().add(R.id.timelapse_list_container, mImageListFragment).commit();
                setSortImage(LIST_ORDER_ASCENDING);
            }
        }else{//構成変化時
            // After recreation the framework restores the fragment, so it is looked up by
            // container id instead of being added a second time.
            mImageListFragment = (ImageListFragment)getFragmentManager().findFragmentById(R.id.timelapse_list_container);
            mFps = savedInstanceState.getInt(TIMELAPSE_LIST_FPS_ID, 5);
            mListDirection = savedInstanceState.getBoolean(TIMELAPSE_LIST_SORT_ID, true);
            setSortImage((mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING));
        }
        ToolBarUtil.setVirticalCenterLayout(toolbar);// タイトルバーを縦中央に設置
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity restores fps and sort direction in the else branch of
        // onCreate.
        outState.putInt(TIMELAPSE_LIST_FPS_ID, mFps);
        outState.putBoolean(TIMELAPSE_LIST_SORT_ID, mListDirection);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is static, so destroying any instance, including recreation on a configuration
        // change, deletes every cached tilted file.
        deleteTiltedImageAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timelapse_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Fetched before the id check, so it runs for every menu item.
        ArrayList<SelectedImage> list = mImageListFragment.reflectionImageList();
        // Up returns RESULT_CANCELED but still carries the current sort, fps and list for the
        // caller to read.
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra(TimelapseListActivity.TIMELAPSE_LIST_SORT_ID, (mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING));
            intent.putExtra(TimelapseListActivity.TIMELAPSE_LIST_FPS_ID, mFps);
            intent.putParcelableArrayListExtra(TimelapseListActivity.TIMELAPSE_LIST_ID, list);
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        } else if (id == R.id.timelapse_list_next){
            Intent intent = new Intent(getApplicationContext(), TimelapseFlipBookActivity.class);
            intent.putExtra("timelapse_flip_book_sort", (mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING));
            intent.putExtra("timelapse_flip_book_fps", mFps);
            intent.putParcelableArrayListExtra("timelapse_flip_book", list);
            startActivityForResult(intent, TimelapseFlipBookActivity.REQUEST_TIMELAPSE_FLIP_BOOK);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each child activity sends sort, fps and list back under its own key prefix.
        switch (requestCode){
            case TimelapseFlipBookActivity.REQUEST_TIMELAPSE_FLIP_BOOK:
                // On any non-OK flip-book result this activity also ends, returning
                // RESULT_CANCELED with an empty intent.
                if (resultCode == RESULT_OK) {
                    setSortImage(intent.getIntExtra("timelapse_flip_book_sort",LIST_ORDER_ASCENDING));
                    mFps = intent.getIntExtra("timelapse_flip_book_fps", 5);
                    ArrayList<SelectedImage> imageArray = intent.getParcelableArrayListExtra("timelapse_flip_book");
                    mImageListFragment.invalidate(imageArray);
                }else {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                break;
            // Preview results are applied whatever the resultCode.
            case TimelapsePreviewActivity.REQUEST_TIMELAPSE_PREVIEW:
            {
                setSortImage(intent.getIntExtra("timelapse_preview_sort", LIST_ORDER_ASCENDING));
                mFps = intent.getIntExtra("timelapse_preview_fps", 5);
                ArrayList<SelectedImage> imageArray = intent.getParcelableArrayListExtra("timelapse_preview_list");
                mImageListFragment.invalidate(imageArray);
            }
            break;
            case TimelapseEditActivity.REQUEST_TIMELAPSE_EDIT:
            {
                // OK keeps this screen and reloads the edited list.
                if (resultCode == RESULT_OK) {
                    setSortImage(intent.getIntExtra("timelapse_edit_sort", LIST_ORDER_ASCENDING));
                    mFps = intent.getIntExtra("timelapse_edit_fps", 5);
                    ArrayList<SelectedImage> imageArray = intent.getParcelableArrayListExtra("timelapse_edit");
                    mImageListFragment.invalidate(imageArray);
                } else {
                    setSortImage(intent.getIntExtra("timelapse_edit_sort", LIST_ORDER_ASCENDING));
                    mFps = intent.getIntExtra("timelapse_edit_fps", 5);
                    ArrayList<SelectedImage> imageArray = intent.getParcelableArrayListExtra("timelapse_edit");
                    Intent result = new Intent();
                    result.putParcelableArrayListExtra(TimelapseListActivity.TIMELAPSE_LIST_ID, imageArray);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Sets mListDirection and the button icon from an int; any value other than
     * LIST_ORDER_ASCENDING counts as descending, e.g. 1 gives false and the desc icon. It does not
     * re-sort the fragment, so callers must pass a list already in that order.
     */
    private void setSortImage(int sort){
        Drawable draw;
        if(sort == LIST_ORDER_ASCENDING) {
            mListDirection = true; //昇順
            draw = getResources().getDrawable(R.mipmap.tl_icon_02_asc);
        } else {
            mListDirection = false; //降順
            draw = getResources().getDrawable(R.mipmap.tl_icon_02_desc);
        }
        mSortBtn.setImageDrawable(draw);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does the same as Up: RESULT_CANCELED with current sort, fps and list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra(TimelapseListActivity.TIMELAPSE_LIST_SORT_ID, (mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING));
            intent.putExtra(TimelapseListActivity.TIMELAPSE_LIST_FPS_ID, mFps);
            ArrayList<SelectedImage> list = mImageListFragment.reflectionImageList();
            intent.putParcelableArrayListExtra(TimelapseListActivity.TIMELAPSE_LIST_ID, list);
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        }
        // Other keys return false without reaching super.
        return false;
    }

    /**
     * Opens the preview on the given Uri, sending the whole current list so the preview can return
     * an updated one.
     */
    public void onSelectImage(Uri uri){
        Intent intent = new Intent(getApplicationContext(), TimelapsePreviewActivity.class);
        intent.putExtra("timelapse_preview_sort", (mListDirection ? LIST_ORDER_ASCENDING : LIST_ORDER_DESCENDING));
        intent.putExtra("timelapse_preview_fps", mFps);
        intent.putExtra("timelapse_preview_uri", uri);
        ArrayList<SelectedImage> imageArray = mImageListFragment.reflectionImageList();
        intent.putParcelableArrayListExtra("timelapse_preview_list", imageArray);
        startActivityForResult(intent, TimelapsePreviewActivity.REQUEST_TIMELAPSE_PREVIEW);
    }

    /**
     * Returns the cached file for the Uri if present. Otherwise it copies the content to a
     * random-named JPG in the cache, runs TiltCorrectedImage.export on that copy, overwrites the
     * same file with the bitmap as JPEG at quality 100 and records it. It returns null if the copy
     * fails, export yields no bitmap, or writing throws. The method is static synchronized, so
     * calls serialize on the class, while lock also keeps deleteTiltedImageAll off the map.
     */
    public static synchronized File getTiltedImageFile(final Context context, final Uri content) {
        File result = null;
        // Early return on a cache hit, so a Uri is converted at most once while its entry exists.
        synchronized (lock){
            result = mTiltedImageList.get(content);
            if(result != null){
                return result;
            }
        }
        // Always true at this point, because a cached result has already returned.
        if (result == null) {
            result = FileUtil.getCacheTempFile(context, UUID.randomUUID().toString() + ".JPG");
            if (!FileUtil.copyContent(context, content, result)) {
                // The partial copy is removed on failure so no orphan file stays in the cache.
                result.delete();
                return null;
            }
            Bitmap bmp = TiltCorrectedImage.export(context, result);
            if (bmp == null) {
                result.delete();
                return null;
            }
            // Writes over the copied source file, so the cache file ends up holding the corrected
            // image.
            try (FileOutputStream out = new FileOutputStream(result)) {
                //フォーマットと画質と出力先を指定して保存
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The file enters the map only after the JPEG has been written.
                synchronized (lock){
                    mTiltedImageList.put(content, result);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Deletes every cached file and empties the map in one locked step, so a later
     * getTiltedImageFile call converts the Uri again.
     */
    public static void deleteTiltedImageAll(){
        synchronized (lock){
            for(File f:mTiltedImageList.values()){
                f.delete();
            }
            mTiltedImageList.clear();
        }
    }
}
