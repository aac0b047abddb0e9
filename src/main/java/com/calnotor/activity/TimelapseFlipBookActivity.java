/*
 * Shows the selected timelapse images as a flip-book animation and lets the user encode them into
 * a movie file. onCreate reads the image list, sort value and fps from the launching intent and
 * attaches a FlipBookFragment that plays the animation. The activity stops and restarts that
 * animation around dialogs, the preview screen and lifecycle changes; mPopFlg records that the
 * save dialog is up so onResume leaves the animation stopped. Saving runs a confirm dialog, picks
 * 2K or 4K output, checks free storage, then starts EncodeFlipBookAsyncTask, whose outcome
 * onFinishEncode handles. Leaving by Up or Back cancels any encode and returns sort, fps and
 * images to the caller as RESULT_OK.
 */
package com.calnotor.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.fragment.FlipBookFragment;
import com.calnotor.utils.EncodeFlipBookAsyncTask;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SelectedImage;
import com.pelvilia.utils.Mp4Util;

import java.util.ArrayList;

public class TimelapseFlipBookActivity extends CalnoTorBaseActivity {

    private static final Logger LOG = new Logger(TimelapseFlipBookActivity.class.getSimpleName());

    public static final int WIDTH_4K = 3840;
    /**
     * Every output height is half its width, so movies are 2:1: 4K gives 3840x1920 and 2K gives
     * 1920x960.
     */
    private static final int HEIGHT_4K = WIDTH_4K / 2;
    private static final int WIDTH_2K = 1920;
    private static final int HEIGHT_2K = WIDTH_2K / 2;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, the lowest free space a save will accept whatever the
     * forecast says; it fits in an int.
     */
    private static final int NEED_MIN_STORAGE_AVAILABLE = 200 * 1024 * 1024;
    public static final String TIMELAPSE_FLIP_BOOK_ID = "timelapse_flip_book";
    public static final String TIMELAPSE_FLIP_BOOK_SORT_ID = "timelapse_flip_book_sort";
    public static final String TIMELAPSE_FLIP_BOOK_FPS_ID = "timelapse_flip_book_fps";
    public static final int DEFAULT_FPS = 5;
    public static final int REQUEST_TIMELAPSE_FLIP_BOOK = 202;
    public static final int RESULT_ERROR = 1;
    private FlipBookFragment mFlipBookFragment;
    private ArrayList<SelectedImage> mImageList;
    private EncodeFlipBookAsyncTask mEncodeFlipBookAsyncTask;
    /**
     * Output size for the next encode. The positive save button resets it to 2K before reading the
     * checkbox, so an earlier 4K choice never carries over.
     */
    private int mMovieWidth = WIDTH_2K;
    private int mMovieHeight = HEIGHT_2K;
    /**
     * True from the moment the save dialog is shown until one of its dialogs is dismissed or an
     * encode succeeds; while it is true, onResume does not restart the animation behind the
     * dialog.
     */
    private boolean mPopFlg = false;
    /**
     * Read from the intent only to be passed back unchanged when the screen is left.
     */
    private int mSort = 0;
    /**
     * Encode start time, set just before the task is launched.
     */
    long mEncordStartTime;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_timelapse_flip_book);

        Toolbar toolbar = (Toolbar) findViewById(R.id.timelapse_flip_book_tool_bar);
        toolbar.setNavigationIcon(R.mipmap.arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        mSort = intent.getIntExtra(TIMELAPSE_FLIP_BOOK_SORT_ID, 0);

        int fps = intent.getIntExtra(TIMELAPSE_FLIP_BOOK_FPS_ID, DEFAULT_FPS);

        // Create the flip book fragment.
        mImageList = intent.getParcelableArrayListExtra(TIMELAPSE_FLIP_BOOK_ID);
        // On first creation the fragment is built and added. After recreation the fragment manager
        // has already restored it, so it is looked up by container id; adding a new one would
        // stack a second fragment in the container.
        if (savedInstanceState == null) {
            mFlipBookFragment = FlipBookFragment.newInstance(mImageList, fps);
            // Add the created fragment to the activity with the fragment manager.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.timelapse_flip_book_container, mFlipBookFragment);
            transaction.commit();
        } else {
            mFlipBookFragment = (FlipBookFragment) getFragmentManager()
                    .findFragmentById(R.id.timelapse_flip_book_container);
        }

        // Vertically center the icon and title text in the toolbar.
        ToolBarUtil.setVirticalCenterLayout(toolbar);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list under "image_list" for onRestoreInstanceState, which overwrites the list
        // onCreate read from the intent. Stops the animation because the activity is leaving the
        // foreground.
        outState.putParcelableArrayList("image_list",mImageList);
        mFlipBookFragment.stopAnimation();
    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageList = savedInstanceState.getParcelableArrayList("image_list");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while the save dialog is open; that dialog's own buttons restart the animation
        // when it closes.
        if (!mPopFlg) {
            mFlipBookFragment.restartAnimation(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_timelapse_flip_book, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up button: stops playback and image loading, cancels any running encode, then
            // returns the current sort, fps and image list to the caller.
            case android.R.id.home:
                if (mFlipBookFragment != null) {
                    mFlipBookFragment.stopAnimation();
                    mFlipBookFragment.stopWaitImage();
                }
                if (mEncodeFlipBookAsyncTask != null) {
                    mEncodeFlipBookAsyncTask.cancel(true);
                    mEncodeFlipBookAsyncTask = null;
                }
                Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_FLIP_BOOK_SORT_ID, mSort);
                intent.putExtra(TIMELAPSE_FLIP_BOOK_FPS_ID, mFlipBookFragment.getFps());
                intent.putParcelableArrayListExtra(TIMELAPSE_FLIP_BOOK_ID, mImageList);
                setResult(RESULT_OK, intent);
                finish();
                return true;

            case R.id.write_btn:
                // An encode is already running, so a second save is ignored and the item goes to
                // the default handling.
                if (mEncodeFlipBookAsyncTask != null) {
                    return super.onOptionsItemSelected(item);
                }
                mFlipBookFragment.stopAnimation();

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_save_confirm_message)));
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPopFlg = false;
                        mFlipBookFragment.restartAnimation(true);
                    }
                });
                builder.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.save)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mMovieWidth = WIDTH_2K;
                        mMovieHeight = HEIGHT_2K;

                        // The checkbox exists only when the encode_dialog view was attached below.
                        // Without it cb is null and the movie stays 2K; with it, leaving the box
                        // unchecked selects 4K.
                        CheckBox cb = ((AlertDialog) dialog).findViewById(R.id.encode_2k_checkbox);
                        if (cb != null && !cb.isChecked()) {
                            mMovieWidth = WIDTH_4K;
                            mMovieHeight = HEIGHT_4K;
                        }

                        // Example: 120 images at 5 fps at width 3840 are checked as a 24-second
                        // 3840x1920 movie. When space is short the encode is not started, and the
                        // message's OK button restarts the animation.
                        if(!checkTimelapseStorage(mImageList.size(), mFlipBookFragment.getFps(), mMovieWidth)) {

                            showStorageMessage(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    mPopFlg = false;
                                    mFlipBookFragment.restartAnimation(true);
                                }
                            });
                            return;
                        }
                        FAUtil.sendEvent("timelapse_save");
                        // Stops the fragment's image loading and caching before encoding begins.
                        mFlipBookFragment.stopWaitImage();
                        mFlipBookFragment.stopDataCash();
                        StoreReviewStatus.getInstance().storeReviewDeal();

                        mEncordStartTime = System.currentTimeMillis();
                        // Width and height travel to the task as its execute parameters.
                        Integer[] widthHeight = {mMovieWidth, mMovieHeight};

                        mEncodeFlipBookAsyncTask = new EncodeFlipBookAsyncTask(TimelapseFlipBookActivity.this, mImageList, mFlipBookFragment.getFps());
                        // Runs on the thread-pool executor rather than the default serial one, so
                        // the encode does not wait behind other AsyncTasks.
                        mEncodeFlipBookAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, widthHeight);
                    }
                });

                builder.setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPopFlg = false;
                        mFlipBookFragment.restartAnimation(true);
                    }
                });

                // Consumes BACK and SEARCH, so those keys never close the dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode) {

                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                return true;
                        }
                        return false;
                    }
                });

                final AlertDialog dialog = builder.create();

                // The 2K/4K choice is offered only if at least one image has width >= 3840 or
                // height >= 1920. For example, a 4000x3000 image adds it, while images no larger
                // than 1920x1080 do not, and the save is then always 2K.
                for (SelectedImage image : mImageList) {
                    if (image.getWidth() >= WIDTH_4K || image.getHeight() >= HEIGHT_4K) {
                        View view = getLayoutInflater().inflate(R.layout.encode_dialog, null);
                        dialog.setView(view);
                        break;
                    }
                }
                dialog.show();
                // Marks the dialog as shown so a resume does not restart the animation while it is
                // up.
                mPopFlg = true;
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back key: the same steps as the Up button, then the event is consumed. Every
                // other key returns false.
                mFlipBookFragment.stopAnimation();
                mFlipBookFragment.stopWaitImage();
                if (mEncodeFlipBookAsyncTask != null) {
                    mEncodeFlipBookAsyncTask.cancel(true);
                    mEncodeFlipBookAsyncTask = null;
                }
                Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
                intent.putExtra(TIMELAPSE_FLIP_BOOK_SORT_ID, mSort);
                intent.putExtra(TIMELAPSE_FLIP_BOOK_FPS_ID, mFlipBookFragment.getFps());
                intent.putParcelableArrayListExtra(TIMELAPSE_FLIP_BOOK_ID, mImageList);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return false;
        }

    }

    public void setCashPos(int count){
    }

    /**
     * Recycles each image's list bitmap and drops the reference, skipping any bitmap that is null
     * or already recycled, so the list no longer holds that memory.
     */
    public void preFinishEncode() {
        for (SelectedImage image:mImageList){
            Bitmap bm = image.getListImageItem();
            if(bm != null && !bm.isRecycled()){
                bm.recycle();
            }
            image.setListImageItem(null);
        }

    }

    public void onFinishEncode(Integer result, Uri uri) {
        // The result may come after the activity is gone; building and showing a dialog on a
        // destroyed activity would fail, so the call is dropped.
        if (isDestroyed()) {
            return;
        }

        // for encode success
        if(result == Activity.RESULT_OK && uri != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);

            // Only a file that can actually be found at the uri opens the preview, which gets the
            // flip-book fps as EXTRA_FPS, with a centered success toast. Otherwise an error dialog
            // is shown.
            if(UriUtil.uriFileExists(this,uri)) {
                mPopFlg = false;
                Intent intent = new Intent(getApplicationContext(), TimelapseMoviePreviewActivity.class);
                intent.setData(uri);
                intent.putExtra("EXTRA_FPS", mFlipBookFragment.getFps());
                startActivityForResult(intent, TimelapseMoviePreviewActivity.REQUEST_TIMELAPSE_MOVIE_PREVIEW);
                Toast toast = Toast.makeText(getApplicationContext(),
                        LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // The builder setters return the same builder, so builderx and builder are one
                // object, and builder.create() below shows the message, button and key listener
                // set here.
                final AlertDialog.Builder builderx = builder.setMessage(getString(LocalizationUtil.
                        getLocalizedResource(R.string.timelapse_dialog_write_error_messege)))
                        .setPositiveButton(getString(LocalizationUtil.
                                        getLocalizedResource(R.string.common_dialog_ok_button)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        mPopFlg = false;
                                        mFlipBookFragment.restartAnimation(true);
                                    }

                                });
                builderx.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                return true;
                        }
                        return false;

                    }
                });
                builder.create().show();

            }
            // Clearing the task reference lets the save button start a new encode.
            mEncodeFlipBookAsyncTask = null;
        } else {
            // Failure or cancellation: frees the image bitmaps, cancels the task if it is still
            // held, then shows the cancel message for RESULT_CANCELED and the write-error message
            // for any other result.
            for (SelectedImage image : mImageList) {
                Bitmap bm = image.getListImageItem();
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                image.setListImageItem(null);
            }
            if (mEncodeFlipBookAsyncTask != null) {
                mEncodeFlipBookAsyncTask.cancel(true);
                mEncodeFlipBookAsyncTask = null;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int errorString;
            if (result == Activity.RESULT_CANCELED) {
                errorString = LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege);
            } else {
                errorString = LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege);
            }
            // Not cancelable and BACK/SEARCH are consumed, so OK is the only way out, and it
            // restarts the animation.
            builder.setCancelable(false);
            builder.setMessage(getString(errorString))
                    .setPositiveButton(getString(LocalizationUtil.
                                    getLocalizedResource(R.string.common_dialog_ok_button)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    mPopFlg = false;
                                    mFlipBookFragment.restartAnimation(true);
                                }

                            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                    }
                    return false;
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the movie preview restarts the flip-book animation that stopped when the
        // encode began.
        if (requestCode== TimelapseMoviePreviewActivity.REQUEST_TIMELAPSE_MOVIE_PREVIEW) {
            // Returned from the movie preview; resume the animation.
            mFlipBookFragment.restartAnimation(true);
        }

    }
    @Override
    protected void onDestroy() {
        // Stops playback and cancels any running encode as the screen is destroyed; a result that
        // still arrives is dropped by the isDestroyed check in onFinishEncode.
        super.onDestroy();
        LOG.i("onDestroy()");
        if (mFlipBookFragment != null) {
            mFlipBookFragment.stopAnimation();
            mFlipBookFragment.stopWaitImage();
        }
        if (mEncodeFlipBookAsyncTask != null) {
            mEncodeFlipBookAsyncTask.cancel(true);
            mEncodeFlipBookAsyncTask = null;
        }

    }

    /**
     * Returns whether the public Movies directory has room for the movie. Playing time is
     * imageNumber / fps in float seconds and the height is movieWidth / 2. The Mp4Util forecast is
     * doubled, then raised to at least 200 MB. Example: if the forecast is 50 MB, doubling gives
     * 100 MB, which is raised to 200 MB, so free space must be strictly greater than 209,715,200
     * bytes.
     */
    public static boolean checkTimelapseStorage(int imageNumber, int fps, int movieWidth) {

        // For the following operations, imageNumber / fps => Playing time
        long needStorage = Mp4Util.forecastVideoFileSize(movieWidth, movieWidth / 2, ((float)imageNumber / fps), fps);
        // Doubles the forecast, so the check requires twice the predicted file size.
        needStorage *= 2;

        final long freeStorage = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).getFreeSpace();

        LOG.d(String.format("CheckStorage need:%d free:%d", needStorage, freeStorage));
        // If the estimate is less than 200MB, 200MB is used to prepare for an error in the estimate.
        needStorage = Math.max(needStorage, NEED_MIN_STORAGE_AVAILABLE);
        LOG.d(String.format("CheckStorage2 need:%d free:%d", needStorage, freeStorage));
        // True when the free space exceeds the required size.
        if (freeStorage > needStorage) return true;
        else return false;
    }


    private void showStorageMessage(DialogInterface.OnClickListener listener) {
        showOkDialog(R.string.common_dialog_comfirm_storage_message, listener);
    }

    /**
     * Shows a non-cancelable dialog whose only button is OK and runs the given listener. It does
     * nothing if the activity is already destroyed.
     */
    private void showOkDialog(int msgId, DialogInterface.OnClickListener listener) {
        if (isDestroyed()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(msgId))
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil
                                .getLocalizedResource(R.string.common_dialog_ok_button)),
                        listener
                )
                .create()
                .show();
    }

}
