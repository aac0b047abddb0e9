/*
 * Drives the morphing workflow in one activity: the user steps through each selected image on a
 * start-position screen, confirms to render a looping preview, can open a list to adjust items,
 * and finally saves an MP4. mCurrentScreen records which of four screens is showing, and the
 * toolbar back and next presses dispatch on it, swapping fragments in edit_container. Rendering
 * runs on background AsyncTasks under a modal progress dialog. An Expoter produces frame image
 * paths, and for saving an EncodeImagesAsyncTask then turns them into a temp video that is copied
 * to the gallery. Fragments read shared state through the public getters and may register weakly
 * held toolbar and preview listeners.
 */
package com.calnotor.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.fragment.ImageListFragment;
import com.calnotor.fragment.morphing.MorphingEditFragment;
import com.calnotor.fragment.morphing.MorphingListFragment;
import com.calnotor.fragment.morphing.MorphingPreviewFragment;
import com.calnotor.model.morphing.MorphingItem;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.EncodeImagesAsyncTask;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.MorphingUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SelectedImage;
import com.pelvilia.activity.SphereMoviePreviewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MorphingEditActivity extends CalnoTorBaseActivity {

    private static final Logger LOG = new Logger(MorphingEditActivity.class.getSimpleName());
    /**
     * Output widths offered when saving: 1920 when the 2K box is ticked, otherwise 3840.
     */
    private static final int VIDEO_2K_SIZE = 1920;
    private static final int VIDEO_4K_SIZE = 3840;
    /**
     * Passed to the Expoter in place of a video width when rendering preview frames.
     */
    private static final int PREVIEW_SIZE = 1024;
    private Toast mToast;
    /**
     * Bound to the main looper so the delayed hint toast and the success toast are posted onto the
     * UI thread.
     */
    private Handler mHandler;

    public static final String KEY_MORPHING_LIST = "morphing_list";

    /**
     * Committed item list; it is replaced by the edit copy only after a preview rendered from the
     * list screen succeeds.
     */
    private List<MorphingItem> mMorphingItemList;
    /**
     * Index of the image on the start-position screen; -1 until onCreate sets it to 0, then kept
     * within 0 to size - 1 by nextEditPosition and backEditPosition.
     */
    private int mCurrentEditIndex = -1;
    /**
     * Working copy cloned by startList; null until the list screen is first opened, after which
     * getMorphingItem reads from it.
     */
    private List<MorphingItem> mEditItemList;
    /**
     * Frame paths of the last successful preview; null until then, which onCancel uses to tell the
     * first render from a re-render.
     */
    private List<String> mPreviewImageList;
    /**
     * When true, writeVideo appends the first item again so the saved video morphs back to its
     * start; the preview always does this.
     */
    private boolean isFirstLoop = true;
    /**
     * Rate the preview plays at; writeVideo scales frame counts by 30 divided by this value.
     */
    private double mPreviewFps = 15.0;
    /**
     * Held weakly so registering a listener does not keep it alive; getToolbarListener returns
     * null once it is collected.
     */
    private WeakReference<ToolbarListener> weakToolbarListener;
    /**
     * Frame counts per transition at preview rate; writeVideo multiplies them by its scale, e.g.
     * at 15 fps move 15 becomes 30.
     */
    public static final int PREVIEW_MOVE_FRAME = 15;
    public static final int PREVIEW_HOLD_FRAME = 2;
    public static final int PREVIEW_WAIT_FRAME = 2;
    /**
     * Milliseconds onCreate waits before showing the hint toast.
     */
    private static final int TOAST_SLEEP_TIME_AT_STOP = 1000;
    /**
     * Set from outside; both render paths tolerate it being null or collected.
     */
    public WeakReference<WritePreviewListener> weakWritePreviewListener;
    /**
     * Encoder of the current save, non-null only from export completion until encoding finishes,
     * which tells the Cancel button which stage to stop.
     */
    private EncodeImagesAsyncTask encodeTask;

    /**
     * START_POSITION steps through the images in order, PREVIEW shows rendered frames, LIST edits
     * a copy of the items, and EDIT_POSITION edits one item over the list.
     */
    enum Screen {
        START_POSITION,
        PREVIEW,
        LIST,
        EDIT_POSITION,
    }

    private Screen mCurrentScreen;

    static {
        // Loads the OpenCV native library when the class is first initialized, before any instance
        // code runs.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Sets up the toolbar, builds the item list from the intent and opens the first start-position
     * screen; the intent must carry at least one image, because element 0 is read directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morphing_edit);
        mHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = findViewById(R.id.edit_tool_bar);
        toolbar.getNavigationIcon();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back);
        ToolBarUtil.setVirticalCenterLayout(toolbar);

        TextView nextButton = findViewById(R.id.detail_next_text);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press passes only when CheckClickable allows it; then it dispatches on the
                // current screen.
                if (CheckClickable.isClickable()) {
                    onNextButtonPressed();
                }
            }
        });
        setToolbarTitle("dumy");

        ArrayList<SelectedImage> selectedImages = getIntent().
                getParcelableArrayListExtra(KEY_MORPHING_LIST);

        // Sort the selected images before building the morphing items.
        selectedImages.sort(new ImageListFragment.ComparableList(true));
        // One item per image, in the sorted order.
        mMorphingItemList = makeMorphingItemList(selectedImages);

        mCurrentEditIndex = 0;
        mCurrentScreen = Screen.START_POSITION;
        // The hint toast is posted after the delay only when the first item resolves to an image
        // file.
        if (mMorphingItemList.get(0).getImageFile(this) != null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mToast = Toast.makeText(MorphingEditActivity.this, getString(
                            LocalizationUtil.getLocalizedResource(R.string.morphing_point_message)),
                            Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                }
            }, TOAST_SLEEP_TIME_AT_STOP);

        }
        // Shows "1 / n" for the first image; mCurrentScreen is already START_POSITION, so back and
        // next step through the images.
        startEditPosition(0, mMorphingItemList.size());
    }

    /**
     * Renders looping preview frames for the given list at PREVIEW_SIZE under a modal progress
     * dialog. On success the frames become mPreviewImageList, and when an edit copy exists the
     * given list becomes the committed list. On a cancel or error, control returns to the screen
     * the render started from via onCancel.
     */
    private void writePreview(final List<MorphingItem> mItemList) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(
                getString(LocalizationUtil.getLocalizedResource(R.string.morphing_make_preview)));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        // Swallows the back and search keys; with setCancelable(false) as well, only the Cancel
        // button stops the render.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        // Copies the list and appends the first item, so A, B, C renders as A, B, C, A and the
        // preview loops back to its start; the caller's list is left unchanged.
        List<MorphingItem> itemList = new ArrayList<>(mItemList);
        itemList.add(mItemList.get(0));
        MorphingUtil.Expoter expoter =
                new MorphingUtil.Expoter(this, itemList,
                        PREVIEW_SIZE, PREVIEW_HOLD_FRAME, PREVIEW_MOVE_FRAME, PREVIEW_WAIT_FRAME,
                        new MorphingUtil.Expoter.Listener() {
                            // Progress arrives as a 0 to 1 fraction, and the dialog update is
                            // posted with runOnUiThread; 0.37 shows as 37.
                            @Override
                            public void onProgress(final float progress) {
                                LOG.d(String.format("progress: %f", progress));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LOG.d(String.format("progress: %d",
                                                (int) (progress * 100)));
                                        progressDialog.setProgress(
                                                (int) (progress * 100));

                                    }
                                });
                            }

                            // With no earlier preview, this was the first render from the
                            // start-position screens, so it returns to the last image, e.g. with 4
                            // images index 3 titled "4 / 4". Otherwise the render came from the
                            // list screen, which is reopened with a new copy of the committed
                            // list.
                            private void onCancel() {
                                if (mPreviewImageList == null) {
                                    int imageCount = mMorphingItemList.size();
                                    mCurrentEditIndex = imageCount - 1;
                                    mCurrentScreen = Screen.START_POSITION;
                                    startEditPosition(mCurrentEditIndex, imageCount);
                                } else {
                                    startList();
                                }
                            }

                            @Override
                            public void onCompleted(boolean isSuccess, final List<String> images) {
                                // A null list ends the render. On failure an error dialog is shown
                                // and onCancel runs when OK is pressed. On success it is treated
                                // as a cancel, and only onCancel runs.
                                if (images == null){
                                    if (!isSuccess) {
                                        // Error
                                        progressDialog.dismiss();
                                        showOkDialog(LocalizationUtil.getLocalizedResource(
                                              R.string.timelapse_dialog_write_error_messege),
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog,
                                                          int which) {
                                                      onCancel();
                                                  }
                                              });
                                        return;
                                    }
                                    onCancel();
                                    return;
                                }

                                LOG.i(String.format("onCompleted: %d", images.size()));
                                for (int i = 0; i < images.size(); i++) {
                                    LOG.d(String.format("%d: %s", i, images.get(i)));
                                }
                                // The weakly held listener is handed the frames before they are
                                // stored.
                                WritePreviewListener writePreviewListener = null;
                                if (weakWritePreviewListener != null) {
                                    writePreviewListener = weakWritePreviewListener.get();
                                }
                                if (writePreviewListener != null) {
                                    writePreviewListener.onCompletedWritePreview(images);
                                }
                                mPreviewImageList = images;
                                // When the render came from the list, mItemList is the edit copy,
                                // so it is committed only now; on the first render mEditItemList
                                // is still null and the committed list stays.
                                if (mEditItemList != null) {
                                    mMorphingItemList = mItemList;
                                }
                                progressDialog.dismiss();
                            }
                        });
        // Cancel asks the Expoter to stop, allowing its thread to be interrupted, and closes the
        // dialog itself.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.d("***** onClick(cancel) called");
                        expoter.cancel(true);
                        progressDialog.cancel();
                    }
                });
        // The listener is told a render is starting before the dialog shows and the task begins.
        WritePreviewListener writePreviewListener = null;
        if (weakWritePreviewListener!=null) {
            writePreviewListener = weakWritePreviewListener.get();
        }
        if (writePreviewListener != null)
            writePreviewListener.onStartWritePreview();
        progressDialog.show();
        // Uses the thread pool rather than the serial default executor, so the render does not
        // queue behind other AsyncTasks.
        expoter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for save options and passes the chosen width and metadata flag to writeVideo. The 2K
     * option is revealed only when at least one item's image is 3840 or more wide; e.g. widths
     * 5376 and 3000 reveal it, widths all 3000 do not.
     */
    public void startWriteVideo() {
        LayoutInflater inflater = this.getLayoutInflater();
        final View alertView = inflater.inflate(R.layout.encode_morphing_dialog, null);

        for (MorphingItem morphingItem : mMorphingItemList) {
            if (morphingItem.getSelectedImage().getWidth() >= VIDEO_4K_SIZE) {
                View layout2k = alertView.findViewById(R.id.layout_2k);
                layout2k.setVisibility(View.VISIBLE);
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(
                LocalizationUtil.getLocalizedResource(R.string.encode_dialog_save_confirm_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(LocalizationUtil.getLocalizedResource(R.string.save)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox metadataCheckBox = alertView.findViewById(R.id.check_add_metadata);
                        boolean addMetadata = metadataCheckBox.isChecked();

                        // A ticked 2K box gives 1920; otherwise the width is 3840.
                        int videoWidthCheckBox = ((CheckBox) alertView.findViewById(R.id.encode_2k_checkbox)).isChecked() ?
                                VIDEO_2K_SIZE : VIDEO_4K_SIZE;
                        writeVideo(videoWidthCheckBox, addMetadata);
                    }
                });

        builder.setNegativeButton(
                getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

        final AlertDialog dialog = builder.create();
        dialog.setView(alertView);
        dialog.show();
    }

    /**
     * Builds the gallery name from the first item's file name and the current local time, e.g.
     * "IMG_0001.JPG" gives "IMG_0001_" plus fourteen digits plus ".MP4".
     */
    private String getSaveVideoFileName() {
        // make file name
        MorphingItem firstMorphingItem = mMorphingItemList.get(0);
        Uri firstImageUri = firstMorphingItem.getImageUri();
        String firstFilePath = UriUtil.getPath(this, firstImageUri);
        File firstFile = new File(firstFilePath);
        String firstFileName = firstFile.getName();
        // The base name is everything before the first dot, so "abc.x.jpg" gives "abc". A name
        // with no dot is used whole.
        int dotIndex = firstFileName.indexOf(".");
        String baseFileName = dotIndex < 0 ? firstFileName : firstFileName.substring(0, dotIndex);
        Date date = new Date();
        // HH is the 0 to 23 hour field, so a save in the first hour after midnight carries hour
        // 00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return baseFileName + "_" + sdf.format(date) + ".MP4";
    }


    /**
     * Saves in two stages under one dialog. The Expoter renders frames at videoWidth (0 to 80
     * percent), then an EncodeImagesAsyncTask encodes them into a temp file (80 to 100 percent).
     * That file is copied to the gallery and opened in SphereMoviePreviewActivity.
     */
    public void writeVideo(final int videoWidth, final boolean addMetadata) {
        Bundle firebaseBundle = new Bundle();
        // The event is sent before the storage check, so it is recorded even when the save stops
        // there.
        firebaseBundle.putString("morphing_save", addMetadata ? "1" : "0");
        FAUtil.sendEvent("morphing_save",firebaseBundle);
        List<MorphingItem> itemList = new ArrayList<>(mMorphingItemList);

        // Appending the first item closes the loop, as the preview always does.
        if (isFirstLoop) {
            itemList.add(mMorphingItemList.get(0));
        }
        // Checked against the full frame list, width and rate before any dialog or task is
        // created; on failure nothing else runs.
        boolean isOk = MorphingUtil.checkStorageForVideo(this, itemList, videoWidth, mPreviewFps);

        if (!isOk) {
            showOkDialog(R.string.common_dialog_comfirm_storage_message, null);
            return;
        }
        // The frame counts are set for the preview rate, and multiplying by 30 / mPreviewFps sizes
        // them for the 30 passed to the encoder. At 15 fps, scale 2 gives hold 4, move 30, wait 4.
        // The int casts truncate, so at 12 fps scale 2.5 gives 5, 37, 5.
        double scale = 30.0 / mPreviewFps;
        // Encoding always targets this temp file; outFileName is fixed here, so the saved name
        // carries the time the save started.
        String resultPathStr = FileUtil.getTempFile(this, "temp.MP4").getAbsolutePath();
        String outFileName = getSaveVideoFileName();

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(
            getString(LocalizationUtil.getLocalizedResource(R.string.video_in_saving)));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        MorphingUtil.Expoter expoter =
                new MorphingUtil.Expoter(this, itemList,
                        videoWidth, (int) (PREVIEW_HOLD_FRAME * scale), (int) (PREVIEW_MOVE_FRAME * scale), (int) (PREVIEW_WAIT_FRAME * scale),
                        new MorphingUtil.Expoter.Listener() {
                    @Override
                    public void onProgress(final float progress) {
                        LOG.d(String.format("progress: %f", progress));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LOG.d(String.format("morphing progress: %d",
                                        (int) (progress * 100)));
                                // Export fills the first 80 percent of the bar: 0.5 shows 40.
                                progressDialog.setProgress((int) (progress * 80));

                            }
                        });
                    }

                    @Override
                    public void onCompleted(final boolean isSuccess, final List<String> images) {
                        // A null list ends the save: the dialog closes, and only a failure shows
                        // an error.
                        if (images == null) {
                            progressDialog.dismiss();
                            if (!isSuccess) {
                                // Error
                                showOkDialog(
                                    LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege),
                              null);
                            }

                            return;
                        }

                        LOG.i(String.format("onCompleted: %d", images.size()));

                        // Stored in encodeTask so the Cancel button now stops the encoder instead
                        // of the finished Expoter.
                        encodeTask = new EncodeImagesAsyncTask(
                              MorphingEditActivity.this, resultPathStr, new EncodeImagesAsyncTask.Listener() {
                                  @Override
                                  public void onFinishEncode(Integer integer) {
                                      progressDialog.dismiss();
                                      encodeTask = null;

                                      if (integer == null) {
                                          LOG.i("Cancel write video.");
                                      } else if (integer == -1) {
                                          File resultFile = new File(resultPathStr);
                                          // Copies the temp file to the gallery under outFileName;
                                          // the callback receives the saved URI.
                                          FileUtil.saveGalleryFromLocalFile(MorphingEditActivity.this,
                                                  resultFile, outFileName,
                                                  getString(R.string.calnotor_export_movie_file_path),
                                                  new FileUtil.OnSaveGalleryCompletedListener() {
                                                      @Override
                                                      public void onSaveGalleryCompleted(final Uri saveUri) {
                                                          // Start movie play activity
                                                          Intent intent = new Intent(
                                                                  getApplicationContext(),
                                                                  SphereMoviePreviewActivity.class);
                                                          // The saved video opens for result, carrying the
                                                          // metadata choice.
                                                          intent.setData(saveUri);
                                                          intent.putExtra("EXTRA_MORPHING_METADATA", addMetadata);
                                                          startActivityForResult(intent, SphereMoviePreviewActivity.REQUEST_SHARE_MOVIE_PREVIEW);
                                                          // The success toast is posted through the
                                                          // main-looper handler.
                                                          mHandler.post(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  Toast toast = Toast.makeText(
                                                                          getApplicationContext(),
                                                                          LocalizationUtil.getLocalizedResource(
                                                                                  R.string.timelapse_dialog_write_success_messege),
                                                                          Toast.LENGTH_SHORT);
                                                                  toast.setGravity(Gravity.CENTER, 0, 0);
                                                                  toast.show();
                                                              }
                                                          });
                                                      }
                                                  }
                                           );
                                      } else if (integer == 1) {
                                          // Error
                                          showOkDialog(LocalizationUtil.getLocalizedResource(
                                                  R.string.timelapse_dialog_write_error_messege),
                                                  null);
                                      }
                                  }

                                  @Override
                                  public void onProgress(float progress) {
                                      // Encoding fills the last 20 percent: 0.5 shows 90.
                                      progressDialog.setProgress((int) (progress * 20 + 80));
                                  }

                                  @Override
                                  public void preFinishEncode() {
                                  }
                              }, images, 30, addMetadata);

                        // Passes the width and half of it, e.g. 3840 and 1920, or 1920 and 960.
                        Integer[] tmp = {videoWidth, videoWidth / 2};
                        encodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp);
                    }
                });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.d("***** onClick(cancel) called");
                        // Whichever stage is running is cancelled: encodeTask is set only once
                        // export has finished.
                        if (encodeTask != null) {
                            encodeTask.cancel(true);
                        } else {
                            expoter.cancel(true);
                        }
                        progressDialog.cancel();
                    }
                });
        WritePreviewListener writePreviewListener = null;
        if (weakWritePreviewListener!=null) {
            writePreviewListener = weakWritePreviewListener.get();
        }
        if (writePreviewListener != null)
            writePreviewListener.onStartWritePreview();
        progressDialog.show();
        expoter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The toolbar up arrow behaves exactly as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        LOG.i("onSupportNavigateUp()");
        onBackPressed();

        return true;
    }

    /**
     * The toolbar listener hears the press first; then the action depends on the screen. Start
     * positions step back, or finish at the first image. Preview asks before leaving. List asks
     * before returning to preview without committing the edit copy. The single edit screen goes
     * back to the list.
     */
    @Override
    public void onBackPressed() {
        LOG.i("onBackPressed()");
        ToolbarListener toolbarListener = getToolbarListener();
        if (toolbarListener != null) {
            toolbarListener.onPressBack();
        }

        switch (mCurrentScreen) {
            case START_POSITION:
                backEditPosition();
                break;
            case PREVIEW:
                showExitDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MorphingEditActivity.this.finish();
                    }
                });
                break;
            case LIST:
                showEditCancelDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MorphingEditActivity.this.popBackFragment();
                    }
                });
                break;
            case EDIT_POSITION:
                popBackFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Start positions advance, preview opens the save dialog, list asks to re-render from the edit
     * copy, and the edit screen returns to the list as back does.
     */
    private void onNextButtonPressed() {
        LOG.i("onNextButtonPressed()");
        ToolbarListener toolbarListener = getToolbarListener();
        if (toolbarListener != null) {
            toolbarListener.onPressNext();
        }

        switch (mCurrentScreen) {
            case START_POSITION:
                nextEditPosition();
                break;
            case PREVIEW:
                startWriteVideo();
                break;
            case LIST:
                showWritePreviewDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Popping the list first sets the screen to PREVIEW; if the render is then
                        // cancelled, onCancel reopens the list.
                        popBackFragment();
                        writePreview(mEditItemList);
                    }
                });
                break;
            case EDIT_POSITION:
                popBackFragment();
                break;
            default:
                break;
        }
    }

    /**
     * At the last image, next asks to render the preview instead of advancing; e.g. with 3 images,
     * index 2 opens the dialog. The preview fragment is in place before the render begins.
     */
    private void nextEditPosition() {
        LOG.d("nextEditPosition()");
        if (mCurrentEditIndex + 1 >= mMorphingItemList.size()) {
            showWritePreviewDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentScreen = Screen.PREVIEW;
                    startPreview();
                    writePreview(mMorphingItemList);
                }
            });
        } else {
            mCurrentEditIndex++;
            startEditPosition(mCurrentEditIndex, mMorphingItemList.size());
        }
    }

    /**
     * At the first image, back leaves the activity; elsewhere it shows the previous image.
     */
    private void backEditPosition() {
        LOG.d("backEditPosition()");
        if (mCurrentEditIndex <= 0) {
            finish();
        } else {
            mCurrentEditIndex--;
            startEditPosition(mCurrentEditIndex, mMorphingItemList.size());
        }
    }

    /**
     * Wraps each image in a MorphingItem, keeping the order; an empty input gives an empty list.
     */
    public static List<MorphingItem> makeMorphingItemList(List<SelectedImage> selectedImages) {
        List<MorphingItem> itemList = new ArrayList<>();
        for (int i = 0; i < selectedImages.size(); i++) {
            SelectedImage selectedImage = selectedImages.get(i);
            MorphingItem morphingItem = new MorphingItem(selectedImage);

            itemList.add(morphingItem);
        }

        return itemList;
    }

    public void setToolbarTitle(String title) {
        TextView titleView = findViewById(R.id.edit_tool_bar_title);
        titleView.setText(title);
    }

    public void setToolbarNextVisible(boolean visible) {
        TextView nextText = findViewById(R.id.detail_next_text);
        nextText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the default text colour; the two-argument form takes an explicit colour.
     */
    public void setToolbarNextTitle(String title) {
        setToolbarNextTitle(title,
                getResources().getColor(R.color.text, null));
    }

    public void setToolbarNextTitle(String title, int color) {
        TextView nextText = findViewById(R.id.detail_next_text);
        nextText.setText(title);

        nextText.setTextColor(color);
    }

    public List<MorphingItem> getMorphingItemList() {
        return mMorphingItemList;
    }

    /**
     * Reads from the edit copy whenever one exists, so fragments on the list and edit screens see
     * changes that are not yet committed.
     */
    public MorphingItem getMorphingItem(int index) {
        if (mEditItemList != null) {
            return mEditItemList.get(index);
        }
        return mMorphingItemList.get(index);
    }

    public List<MorphingItem> getEditItemList() {
        return mEditItemList;
    }

    public List<String> getPreviewImageList() {
        return mPreviewImageList;
    }

    /**
     * Hears toolbar back and next presses before the activity acts on them.
     */
    public interface ToolbarListener {
        public void onPressBack();

        public void onPressNext();
    }

    /**
     * Told when a preview or a save begins; only writePreview reports completion with frames.
     */
    public interface WritePreviewListener {
        public void onStartWritePreview();

        public void onCompletedWritePreview(List<String> images);
    }

    public boolean getIsFirstLoop() {
        return isFirstLoop;
    }

    public void setIsFirstLoop(boolean flag) {
        isFirstLoop = flag;
    }

    public double getPreviewFps() {
        return mPreviewFps;
    }

    public void setPreviewFps(double fps) {
        this.mPreviewFps = fps;
    }

    /**
     * Replaces the container without a back stack entry, so back is handled by backEditPosition
     * instead; the caller sets mCurrentScreen. The title counts from 1, e.g. index 2 of 5 shows "3
     * / 5".
     */
    private void startEditPosition(int currentIndex, int imageCount) {
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setToolbarTitle(String.format("%d / %d", currentIndex + 1,
                imageCount));
        setToolbarNextTitle(
                getResources().getString(R.string.timelapse_next_button));
        setToolbarNextVisible(true);

        MorphingEditFragment morphingEditFragment = new MorphingEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("current_index", currentIndex);
        bundle.putInt("image_count", imageCount);
        morphingEditFragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.edit_container, morphingEditFragment).commit();
    }

    /**
     * Opens one item for editing over the list. The fragment is added and pushed on the back
     * stack, so popBackFragment returns to the list underneath. No image_count is passed, and next
     * reads as a finish button beside a close icon.
     */
    public void startEditPosition(int currentIndex) {
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mCurrentScreen = Screen.EDIT_POSITION;
        setToolbarTitle(getResources().getString(R.string.morphing_title_point_edit));
        setToolbarNextVisible(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.btn_close_white_normal);
        setToolbarNextTitle(
                getResources().getString(R.string.share_finish), getResources().getColor(R.color.navi_next, null));

        MorphingEditFragment morphingEditFragment = new MorphingEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("current_index", currentIndex);
        morphingEditFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().addToBackStack("").add(R.id.edit_container, morphingEditFragment)
                .commit();
    }

    /**
     * Replaces the container, dropping the start-position fragment; callers set mCurrentScreen.
     */
    private void startPreview() {
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setupPreviewToolbar();

        MorphingPreviewFragment morphingEditFragment = new MorphingPreviewFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.edit_container, morphingEditFragment).commit();
    }

    private void setupPreviewToolbar() {
        setToolbarTitle(getResources().getString(R.string.plus_preview));
        setToolbarNextTitle(getResources().getString(R.string.save));
        setToolbarNextVisible(true);
    }

    /**
     * Restores the back arrow that the single edit screen swaps for a close icon.
     */
    private void setupListToolbar() {
        setToolbarNextTitle(
                getResources().getString(R.string.timelapse_next_button));
        setToolbarNextVisible(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back);
    }

    /**
     * Clones the committed items into mEditItemList so list edits stay apart until a preview
     * succeeds. The list is added over the preview with a back stack entry and the tag
     * popBackFragment looks up.
     */
    public void startList() {
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        mCurrentScreen = Screen.LIST;
        setupListToolbar();

        mEditItemList = MorphingItem.cloneList(mMorphingItemList);
        MorphingListFragment morphingListFragment = new MorphingListFragment();
        getFragmentManager().beginTransaction().addToBackStack("").add(R.id.edit_container, morphingListFragment,
                "MorphingListFragment").commit();
    }

    /**
     * Pops the top fragment and moves the screen one level down: list to preview, or single edit
     * to list. The list fragment stays in the manager beneath the popped edit fragment, so it is
     * found by tag and refreshed.
     */
    public void popBackFragment() {

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
        switch (mCurrentScreen) {
            case LIST:
                mCurrentScreen = Screen.PREVIEW;
                setupPreviewToolbar();
                break;
            case EDIT_POSITION:
                // Start Screen.Edit_Position->Screen.LIST
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mCurrentScreen = Screen.LIST;
                setupListToolbar();

                MorphingListFragment morphingListFragment = (MorphingListFragment) fragmentManager.
                        findFragmentByTag("MorphingListFragment");
                morphingListFragment.updateList();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a general error and finishes the activity once OK is pressed.
     */
    public void onErrorAndExit() {
        showOkDialog(LocalizationUtil.getLocalizedResource(R.string.general_error_occurred),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Does nothing once the activity is destroyed, so task callbacks arriving later show no
     * dialog. The dialog cannot be cancelled, so the listener runs only through OK; a null
     * listener just closes it.
     */
    private void showOkDialog(int messageId, DialogInterface.OnClickListener onClickListener) {
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(getString(messageId))
                .setCancelable(false).setPositiveButton(getString(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), onClickListener).create()
                .show();
    }

    /**
     * OK runs the listener; Cancel only closes the dialog.
     */
    private void showWritePreviewDialog(DialogInterface.OnClickListener onClickListener) {
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(getString(R.string.morphing_save_preview_confirm_message))
                .setCancelable(false).setPositiveButton(getString(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), onClickListener)
                .setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null)
                .create().show();
    }

    private void showOkCancelDialog(
            String title, String message, DialogInterface.OnClickListener onClickListener) {
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(message).setTitle(title)
                .setCancelable(false).setPositiveButton(getString(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), onClickListener)
                .setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null)
                .create().show();
    }

    /**
     * Same as showOkCancelDialog but with yes and no button labels.
     */
    private void showYesNoDialog(
            String title, String message, DialogInterface.OnClickListener onClickListener) {
        if (isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(message).setTitle(title)
                .setCancelable(false).setPositiveButton(getString(
                LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), onClickListener)
                .setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button)), null)
                .create().show();
    }

    private void showExitDialog(DialogInterface.OnClickListener onClickListener) {
        showOkCancelDialog(
                getString(R.string.common_dialog_finish_title),
                getString(R.string.common_dialog_finish_message),
                onClickListener);
    }

    private void showEditCancelDialog(DialogInterface.OnClickListener onClickListener) {
        showYesNoDialog(
                getString(R.string.share_temp_saving_title),
                getString(R.string.common_dialog_comfirm_exit_edit_message),
                onClickListener);
    }

    /**
     * Null clears the listener; any other value is held weakly.
     */
    public void setToolbarListener(ToolbarListener toolbarListener) {
        if (toolbarListener == null) {
            weakToolbarListener = null;
        } else {
            weakToolbarListener = new WeakReference<>(toolbarListener);
        }
    }

    private ToolbarListener getToolbarListener() {
        if (weakToolbarListener == null) {
            return null;
        }
        return weakToolbarListener.get();
    }

    /**
     * Requests the orientation only when the configuration's current value differs from the
     * argument.
     */
    public void setScreenOrientation(int orientation) {
        int currentOrientation = this.getResources().getConfiguration().orientation;
        if (currentOrientation != orientation) {
            this.setRequestedOrientation(orientation);
        }
    }

}
