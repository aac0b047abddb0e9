/*
 * The picker screen of the older start flow: hosts the timeline or the thumbnail list of all
 * albums (by the resumed select mode), answers the lists' selection rules from the shown list,
 * and returns the picked files with the edit type the user chose (0 photo, 1 video, 2 timelapse).
 */
package com.calnotor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.calnotor.R;
import com.calnotor.fragment.ThumbnailFragment;
import com.calnotor.fragment.TimelineFragment;
import com.calnotor.view.SelectedImage;
import com.jalnevo.view.TimelineListRow;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.entity.ViewResourceSpec;
import com.mirarel.ui.PhotoSelectionActivity;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectActivity extends PhotoSelectionActivity {
    public static final String ARGS_ALBUM = "ARGS_ALBUM";
    public static final String ARGS_EDIT_TYPE = "ARGS_EDIT_TYPE";
    public static final String ARGS_FILE_SELECT_MODE = "ARGS_FILE_SELECT_MODE";
    public static final String ARGS_FIRST_POSITION = "ARGS_FIRST_POSITION";
    public static final String ARGS_FIRST_POSITION_OFSET = "ARGS_FIRST_POSITION_OFSET";
    public static final String ARGS_SELECTED_IMAGE_LIST = "ARGS_SELECTED_IMAGE_LIST";
    public static final String ARGS_SELECTED_MEDIAS = "ARGS_SELECTED_MEDIAS";

    /** Select mode 1 shows the thumbnail grid; any other value the timeline. */
    private static final int SELECT_MODE_THUMBNAIL = 1;

    private int mSelectMode;

    @Override
    protected void onCreateSelectionView(ViewResourceSpec viewSpec) {
        setContentView(R.layout.activity_start);
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        Intent intent = getIntent();
        mSelectMode = intent.getIntExtra(EXTRA_RESUME_SELECT_MODE, 0);
        int position = intent.getIntExtra(EXTRA_RESUME_FIRST_VISIBLE_POSITION, 0);
        Album album = new Album(Album.ALBUM_ID_ALL, -1, null);
        Fragment fragment;
        if (mSelectMode == SELECT_MODE_THUMBNAIL) {
            fragment = ThumbnailFragment.newInstance(album, position,
                    intent.getIntExtra(EXTRA_RESUME_FIRST_VISIBLE_POSITION_OFSET, 0), null, false);
        } else {
            fragment = TimelineFragment.newInstance(album, position, null, false);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    private Fragment getListFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns the collection the list filled, the edit type and the picked images, with the
     * position and select mode the next opening resumes from.
     */
    public void selectedImage(Context context, int firstVisiblePosition, int editType, List<SelectedImage> images) {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, new ArrayList<>(getCollection().asList()));
        result.putExtra(EXTRA_RESULT_DIRECTORY, Album.ALBUM_ID_ALL);
        result.putExtra(EXTRA_RESULT_FIRST_VISIBLE_POSITION, firstVisiblePosition);
        result.putExtra(EXTRA_RESULT_FIRST_VISIBLE_POSITION_OFSET, 0);
        result.putExtra(EXTRA_RESULT_IMAGE_SELECT_MODE, mSelectMode);
        result.putExtra(ARGS_EDIT_TYPE, editType);
        result.putParcelableArrayListExtra(ARGS_SELECTED_IMAGE_LIST, new ArrayList<>(images));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /** Shows how many items are picked in the title. */
    public void changeDataCount(int count) {
        setTitle(count > 0 ? String.valueOf(count) : "");
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        Fragment fragment = getListFragment();
        return fragment instanceof ThumbnailFragment ? ((ThumbnailFragment) fragment).getOnItemClickListener() : null;
    }

    public boolean canSelectImage() {
        Fragment fragment = getListFragment();
        if (fragment instanceof ThumbnailFragment) {
            return ((ThumbnailFragment) fragment).canSelectImage();
        }
        return !(fragment instanceof TimelineFragment) || ((TimelineFragment) fragment).canSelectImage();
    }

    public boolean canSelectVideo(TimelineListRow.Video video) {
        Fragment fragment = getListFragment();
        if (fragment instanceof ThumbnailFragment) {
            return ((ThumbnailFragment) fragment).canSelectVideo(video);
        }
        return !(fragment instanceof TimelineFragment) || ((TimelineFragment) fragment).canSelectVideo(video);
    }
}
