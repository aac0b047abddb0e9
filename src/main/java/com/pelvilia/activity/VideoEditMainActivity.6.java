package com.pelvilia.activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.model.TextStamp;
import com.calnotor.model.Trimming;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.TextDecorationView;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.Memento;
import com.pelvilia.edit.PreviewEditState;
import com.pelvilia.edit.ShareEditState;
import com.pelvilia.edit.StateContext;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.BgmVO;
import com.pelvilia.model.Telop;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.model.WipeType;
import com.pelvilia.model.telop.TelopEditHistoryStack;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.movie.TelopModel;
import com.bellatra.theta.opengl.model.SightPosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Video edit screen. It saves and restores edit entries (sight, wipe, trimming, BGM, telops,
 * background), captures thumbnails and screenshots, and fits the container when the screen and
 * edit orientation differ.
 */
public class VideoEditMainActivity extends MovieBaseActivity implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    private int mDisplayLong;
    private int mDisplayShort;
    private boolean mIsBgmRestored;
    private MovieEquirectangular movie;
    public PrimeRenderer renderer;
    private BgmType mBgmType = BgmType.NONE;
    private Bgm mBgm = null;

    // 回転して縮小された時の保存用
    private boolean isShrinkRootView;
    private boolean isLandscapeRootView;
    private int saveWidth; // 保存時のwidth
    private int saveHeight; // 保存時のheight

    /**
     * Clears the saved size and undoes any shrink or landscape fitting done by
     * changeConteinerViewSize.
     */
    public void resetViewRatio() {
        // -1 marks "no saved size"; restoreEditInfo copies saved sizes only when they are not
        // negative.
        saveHeight = -1;
        saveWidth = -1;
        if (isShrinkRootView) {
            isShrinkRootView = false;
            resetVideoMainContainer();
            expandViewSize();
        }
        // Restores a full-size container constrained to all four parent edges, then puts the wipe
        // rect back.
        if (isLandscapeRootView) {
            isLandscapeRootView = false;
            FrameLayout layout = findViewById(R.id.video_main_container);
            ConstraintLayout.LayoutParams constraintlayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            constraintlayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.endToEnd =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.bottomToBottom =ConstraintLayout.LayoutParams.PARENT_ID;
            layout.setLayoutParams(constraintlayoutParams);
            reloadWipeView();
        }
    }

    /**
     * 縮小表示と拡大表示
     */
    public void changeConteinerViewSize() {

        float scale;
        boolean isVertical = isPortrait();

        Configuration configuration = getResources().getConfiguration();
        FrameLayout layout = findViewById(R.id.video_main_container);
        ConstraintLayout.LayoutParams constraintlayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        if ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT) && (!isVertical)) {
            // 縦画面で横向きの編集データを表示する場合
            if (!isShrinkRootView) {
                // Set before adjusting, so repeated portrait calls only reapply the scale.
                isShrinkRootView = true;
                // The container is sized landscape: the longer saved side becomes the width.
                // Example: saved 1080x1920 gives 1920x1080. This runs only once per shrink, while
                // the scale below is reapplied on every call.
                int adjustWidth = (saveWidth <= saveHeight) ? saveHeight : saveWidth;
                int adjustHeight = (saveWidth <= saveHeight) ? saveWidth : saveHeight;
                adjustVideoMainContainer(adjustWidth, adjustHeight);
            }
            // The scale is the shorter saved side over the long display side. Example: 1080 / 1920
            // = 0.5625, so the landscape container fits the portrait screen width.
            int shrinkLength = (saveWidth <= saveHeight) ? saveWidth : saveHeight;
            scale = (float) shrinkLength / (float) mDisplayLong;
            layout.setScaleY(scale);
            layout.setScaleX(scale);
        } else if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) && (isVertical)) {
            // 横画面で縦向きの編集データを表示する場合
            isLandscapeRootView = true;
            constraintlayoutParams.width = saveWidth;
            constraintlayoutParams.height = saveHeight;
            // The scale fits the saved height to the short display side. Example: saved height
            // 1920 on a 1080 short side gives 0.5625.
            scale = (float) mDisplayShort / (float) saveHeight;
            layout.setScaleY(scale);
            layout.setScaleX(scale);
            constraintlayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.endToEnd =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
            constraintlayoutParams.bottomToBottom =ConstraintLayout.LayoutParams.PARENT_ID;
            reloadWipeView();
            layout.setLayoutParams(constraintlayoutParams);
        } else {
            if (isShrinkRootView) {
                isShrinkRootView = false;
                expandViewSize();
                resetVideoMainContainer();
            }
            if (isLandscapeRootView) {
                isLandscapeRootView = false;
                layout.setLayoutParams(constraintlayoutParams);
                // In ShareEditState the view is not expanded when leaving the landscape layout.
                if (!(getState() instanceof ShareEditState)) {
                    expandViewSize();
                }
                reloadWipeView();
            }
        }
    }

    private Rect mWipeViewRect;

    private void reloadWipeView() {
        WipeType wipeType = getWipeType();
        // 比較部分のビューの位置復元
        if ((wipeType != null) && (wipeType != WipeType.NONE)) {
            // The two delayed runs alternate. The first one reads the current wipe rect and keeps
            // it in mWipeViewRect. The next one applies that kept rect and clears it, so the rect
            // from before a layout change is put back after it. The 100 ms delay lets the new
            // layout params apply before the rect is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect rect;
                    if (mWipeViewRect != null) {
                        rect = mWipeViewRect;
                        mWipeViewRect = null;
                    } else {
                        mWipeViewRect = getWipeRect();
                        rect = mWipeViewRect;
                    }

                    setWipeRect(new RectF(rect));
                }
            }, 100);
        }
    }

    /**
     * Reverts the edit info and marks the editor as unedited.
     */
    public void clearEditState() {
        revertEditInfo();
        Editor.getEditor().setEdited(false);
    }

    public void onBackPreviewSettings(boolean isRevert) {
        if (isRevert) {
            clearEditState();
        }
        // The telop history is cleared on every return to preview, whether or not the edit is
        // reverted.
        TelopEditHistoryStack.getInstance().clear();
        setGestureEnabled(true);
        setSingleTapEnabled(false);
        setPositionSeekerVisibility(false);
        visibleHeaderView(false);
        visiblePreviewHeaderView(true);
        setState(PreviewEditState.getInstance());
    }

    public void stopFling() {
        LOG.i("stopFling()");
        if (renderer != null) {
            renderer.stopFling();
        }
    }

    public void saveEditInfo(Uri movieUri) {
        saveThumbnail(movieUri);
    }

    private int mRecordingVideoDuration;

    @SneakyThrows
    private void saveThumbnail(Uri movieUri) {
        Bitmap bitmap = null;
        if (renderer != null) {
            // Rewinds to the first frame before the thumbnail is taken.
            seekTo(0);
            if (movieUri != null) {
                // 編集中動画のムービーリソースからサムネイルを読み込む
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(this, movieUri);
                int videoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int videoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int screenLength = Resources.getSystem().getDisplayMetrics().widthPixels;
                int factor = 1;
                // factor = max(1, min(round(h/screen), round(w/screen))). Example: 3840x1920 on a
                // 1080 px screen gives round(1.78)=2 and round(3.56)=4, so factor 2 and a
                // 2160x2160 thumbnail. Videos that fit the screen keep factor 1.
                if (videoHeight > screenLength || videoWidth > screenLength) {
                    int inSampleSizeY = Math.round((float) videoHeight / (float) screenLength);
                    int inSampleSizeX = Math.round((float) videoWidth / (float) screenLength);
                    factor = Math.max(1, (inSampleSizeY < inSampleSizeX) ? inSampleSizeY : inSampleSizeX);
                }

                bitmap = mmr.getFrameAtTime();
                mmr.release();

                screenLength = screenLength * factor;
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenLength, screenLength);
                saveEditInfoImpl(movieUri, bitmap);
                bitmap.recycle();
            } else {
                // Thumbnail without a uri: capture the rendered frame and save it in the callback
                // while a progress dialog is shown.
                renderer.setCaptureListener(new PrimeRenderer.CaptureListener() {
                    @Override
                    public void captureStarted(int id) {
                        // 何もしない
                    }

                    @Override
                    public void captureCompleted(Bitmap b, int id) {
                        int screenLength = Resources.getSystem().getDisplayMetrics().widthPixels;
                        int w = b.getWidth();
                        int h = b.getHeight();
                        // 画面幅に収まるように縮小する
                        double scale = 1.0;
                        // Scales the longer side down to the screen width and keeps the aspect
                        // ratio. Example: 3840x1920 on 1080 px gives scale 0.28125, so 1080x540.
                        // Bitmaps that already fit stay at scale 1.0.
                        if (w >= h && w > screenLength) {
                            scale = (double) screenLength / w;
                        } else if (w < h && h > screenLength) {
                            scale = (double) screenLength / h;
                        }
                        Bitmap temp = b;
                        // The source is recycled here only when a scaled copy replaced it;
                        // otherwise temp is b and is recycled after saving.
                        if (scale != 1.0) {
                            temp = Bitmap.createScaledBitmap(b, (int) (w * scale), (int) (h * scale), true);
                            b.recycle();
                        }

                        saveEditInfoImpl(movieUri, temp);
                        temp.recycle();
                        // The dialog is hidden 500 ms after saving finishes.
                        getHandler().postDelayed(() -> hideProgressDialog(), 500);
                    }
                });
                showProgressDialog();
                renderer.capture(true, 0, 0);
            }
        }
    }

    private boolean mIsEditEntryUpdated;
    private boolean mIsEditEntryAdded;

    //現在編集中のメディア情報
    private MediaEditEntry mEditEntry;
    // 編集中の動画のUri
    private Uri mMovieUri;

    private void saveEditInfoImpl(Uri movieUri, Bitmap thumbnail) {
        // 保存時はMediaEditEntryを必ず生成する
        if (mEditEntry == null) {
            mEditEntry = new MediaEditEntry();
            mIsEditEntryAdded = true;
        } else if (!mIsEditEntryAdded) {
            mIsEditEntryUpdated = true;
        }

        mEditEntry.mediaType = MediaType.Video;
        mEditEntry.updatedAt = new Date();
        // A recorded duration takes priority. The movie duration is used only when positive;
        // otherwise the entry keeps its previous duration.
        if (mRecordingVideoDuration > 0) {
            // 録画時間がある場合はそれをセットする
            mEditEntry.duration = mRecordingVideoDuration;
        } else if (movie != null) {
            int duration = movie.getPlayDuration();
            if (duration > 0) {
                mEditEntry.duration = duration;
            }
        }

        // The edit data is rebuilt from current state on every save and replaces the entry's
        // editData.
        LOG.d("saving edit data...");
        Context context = getApplicationContext();
        Editor editor = Editor.getEditor();
        MediaEditEntryData entryData = new MediaEditEntryData();

        entryData.filterTypeVideo = getFilterType();
        entryData.projectionType = editor.getProjectionType();
        // レンダラーがある場合は視点情報とワイプ情報を記録する
        if (renderer != null) {
            SightPosition sight = renderer.getSight(0);
            entryData.initYaw = sight.getYaw();
            entryData.initPitch = sight.getPitch();
            entryData.initAngle = sight.getAngle();
            entryData.initPosX = sight.getPosX();
            entryData.initPosY = sight.getPosY();

            WipeType wipeType = getWipeType();
            if (wipeType != null) {
                entryData.wipeType = wipeType;
                entryData.wipeRect = getWipeRect();
            }
            // The second sight is null when the renderer has only one view; its fields are then
            // left unset.
            SightPosition sight2 = renderer.getSight(1);
            if (sight2 != null) {
                entryData.initYaw2 = sight2.getYaw();
                entryData.initPitch2 = sight2.getPitch();
                entryData.initAngle2 = sight2.getAngle();
                entryData.initPosX2 = sight2.getPosX();
                entryData.initPosY2 = sight2.getPosY();
            }

            entryData.transformRotation = renderer.getTransformRotation();
        }

        // Bg背景色
        entryData.backgroundType = getBackgroundType();
        entryData.backgroundColor = getBackgroundColor();
        entryData.trimmingOriginalOrientation = editor.getTrimmingOriginalOrientation();
        entryData.trimmingOrientation = editor.getTrimmingOrientation();

        // トリミング
        entryData.trimmingRect = editor.getTrimmingRect();
        entryData.trimmingType = editor.getTrimmingType();

        // 画像補正
        entryData.imageCorrectionItems = editor.getImageCorrectionItems();

        // bgm情報
        entryData.bgmType = getBgmType();
        entryData.bgmStartTime = getBgmStartTime();
        Bgm bgm = getBgm();
        if (bgm != null) {
            entryData.bgmId = bgm.id;
            entryData.bgmArtist = bgm.artist;
            entryData.bgmTitle = bgm.title;
        }

        // 動画の開始・終了位置
        if (movie != null) {
            entryData.startPositionMsec = getVideoEditStart();
            entryData.endPositionMsec = getVideoEditEnd();
            entryData.videoTrimType = editor.getVideoTrimType();
        }

        entryData.saveWidth = saveWidth;
        entryData.saveHeight = saveHeight;

        mEditEntry.editData = entryData;
        LOG.d("entryData JSON = " + entryData.getEditInfo(this).toString());

        // 編集情報を保存したらisEditedをfalseにする
        editor.setEdited(false);

        // Export path: old files are deleted first, and the entry then points at the exported
        // file. It returns before the temporary-save branch, so no original or music file is
        // copied and no save dialog is shown.
        if (movieUri != null) {
            // エクスポートが実行されたときの処理
            try {
                mEditEntry.deleteAllFile(getApplicationContext());
                mEditEntry.saveThumbFile(this, thumbnail);
                mEditEntry.exportedFilePath = UriUtil.getPath(this, movieUri);
                if (mEditEntry.editData != null) {
                    mEditEntry.editData.teropList = getTelopList();
                }
                MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(context);
                dbAdapter.save(mEditEntry);
                EditState state = getState();
                if (state instanceof ShareEditState) {
                    ShareEditState shareEditState = (ShareEditState) state;
                    shareEditState.reloadShareList();
                    shareEditState.setMenuGlobalLayoutListener();
                    shareEditState.setTempSaveVisible(!isMediaExported());
                }
                // Exportしたファイルを編集ファイルにしておく
                mMovieUri = movieUri;
                if (mEditEntry.editData != null) {
                    runOnUiThread(() -> {
                       setupPreview(false);
                    });
                }

                editor.setEdited(false);
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("export failed");
            }
            return;
        }

        try {
            // Only non-exported entries hold their own copy of the original and music files. The
            // original is copied once, when no path is stored yet.
            if (!mEditEntry.isExported()) {
                // エクスポートしたファイルでない時の場合
                if ((mMovieUri != null) && (mEditEntry.origFilePath == null)) {
                    // 元ファイルが未保存なら保存する
                    mEditEntry.saveOrigFile(context, mMovieUri);
                }
                // A music file is kept only for MYMUSIC with a uri; any other BGM choice removes a
                // stored file.
                if ((mBgm != null) && (mBgmType == BgmType.MYMUSIC) && mBgm.uri != null) {
                    mEditEntry.saveMusicFile(context, mBgm.uri);
                } else {
                    // マイミュージック以外の場合はファイルを消す
                    mEditEntry.removeMusicFile(context);
                }
            }

            mEditEntry.saveThumbFile(this, thumbnail);
            MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter.getInstance(context);
            if (mEditEntry.editData != null) {
                mEditEntry.editData.teropList = getTelopList();
            }
            dbAdapter.save(mEditEntry);
            runOnUiThread(() -> showSaveTemporallyDialog(mEditEntry.uuid));
            // 編集情報を保存したらisEditedをfalseにする
            editor.setEdited(false);
            LOG.d("saveEditInfo done.");
        } catch (IOException e) {
            e.printStackTrace();
            LOG.e("saving editEntry failed uuid = " + mEditEntry.uuid + " mMovieUri = " + mMovieUri);
        }
    }

    private void restoreEditInfoToGlView() {
        if (mEditEntry == null) {
            return;
        }
        if (mEditEntry.editData == null) {
            return;
        }

        LOG.i("restoreEditInfoToGlView done.");
    }

    private void restoreEditInfo() {
        if (mEditEntry == null) {
            return;
        }
        MediaEditEntryData entryData = mEditEntry.editData;
        if (entryData == null) {
            return;
        }

        LOG.d("restoring edit data...");
        Editor editor = Editor.getEditor();
        // Bgmを復元
        Bgm bgm = null;
        // SAMPLE BGM is looked up by id, and MYMUSIC is rebuilt only from a stored file. If
        // neither gives a Bgm, the sound source is left unchanged.
        if (entryData.bgmType == BgmType.SAMPLE) {
            BgmVO bgmVO = getSampleBgmVO(entryData.bgmId);
            if (bgmVO != null) {
                bgm = bgmVO.bgm;
            }
        } else if ((entryData.bgmType == BgmType.MYMUSIC) && (mEditEntry.musicFilePath != null)) {
            Uri bgmUri = Uri.fromFile(new File(mEditEntry.musicFilePath));
            bgm = new Bgm(0, bgmUri, entryData.bgmTitle, entryData.bgmArtist);
        }

        if (bgm != null) {
            movie.setSoundSourceType(MovieEquirectangular.SoundType.BGM);
            try {
                movie.setSoundSource(bgm.uri, (int) entryData.bgmStartTime);
            } catch (IOException e) {
                e.printStackTrace();
                LOG.e("setSoundSource error");
            }
            mIsBgmRestored = true;
        }

        // プレビュー画面を元の状態で設定
        Memento memento = new Memento();
        memento.setEditableReference(this);
        memento.setFromMediaEditEntryData(mEditEntry.editData, bgm);
        editor.clearToInitMemento(memento);
        editor.invalidateForInitMemento();

        // 編集情報を復元
        if (entryData != null) {
            // 視点情報を復元
            if (renderer != null) {
                renderer.updateSight(0, entryData.initYaw, entryData.initPitch, entryData.initAngle, entryData.initPosX, entryData.initPosY);
                renderer.updateSight(1, entryData.initYaw2, entryData.initPitch2, entryData.initAngle2, entryData.initPosX2, entryData.initPosY2);

                // ワイプの復元
                if (entryData.wipeType != null) {
                    setWipeType(entryData.wipeType);
                    if ((entryData.wipeType != WipeType.NONE) && (entryData.wipeRect != null)) {
                        setWipeRect(new RectF(entryData.wipeRect));
                    }
                }

                // テロップの復元用
                if (entryData.teropList != null && entryData.teropList.size() > 0) {
                    for (Telop telop : entryData.teropList) {
                        TextStamp textStamp = telop.getTextStamp();
                        // 座標変換再計算して取得
                        telop.updateTextStamp(textStamp);
                        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);
                        addTelop(telop);
                        TelopModel model = telop.createTelopModel(bitmap);
                        telop.setTelopModel(model);
                        // Renderer側にもモデルを追加
                        renderer.addTelop(model);
                    }
                }

                // 回転情報復元
                if (entryData.transformRotation != null) {
                    renderer.setTransformRotation(entryData.transformRotation);
                }
            }

            // 背景色
            if (entryData.backgroundType == Projection.BackgroundType.COLOR) {
                // backgroundColor is packed as 0xRRGGBB and alpha is ignored. Example: 0x336699
                // gives 51, 102, 153.
                int red = (entryData.backgroundColor >> 16) & 0xFF;
                int green = (entryData.backgroundColor >> 8) & 0xFF;
                int blue = entryData.backgroundColor & 0xFF;
                setSphereBackgroundColor(red, green, blue);
            } else {
                setSphereBackgroundImage();
            }

            // トリミンググを復元
            if ((entryData.trimmingType != Trimming.TrimmingType.ORIGINAL) && (entryData.trimmingRect != null)) {
                // The trimming frame is shown read-only during preview: no touch and no center
                // handle.
                TrimmingFrameView sphereMainTrim = findViewById(R.id.sphere_main_trim);
                sphereMainTrim.setTrimmingEnabled(true);
                // タッチイベントは受け付けない
                sphereMainTrim.setTouchEventEnabled(false);
                sphereMainTrim.setCenterHandleEnabled(false);
                sphereMainTrim.setTrimming(entryData.trimmingType, entryData.trimmingOriginalOrientation, entryData.trimmingOrientation, entryData.trimmingRect);
            }

            // 画面サイズ
            if ((entryData.saveWidth >= 0) && (entryData.saveWidth >= 0)) {
                saveWidth = entryData.saveWidth;
                saveHeight = entryData.saveHeight;
            }

            // 動画のトリミング設定
            setMinMaxForSeekBar(entryData.startPositionMsec, entryData.endPositionMsec);
            if (movie != null) {
                if (entryData.videoTrimType == VideoTrimType.CUT) {
                    movie.setCutPosition(entryData.startPositionMsec, entryData.endPositionMsec);
                } else {
                    movie.setStartPosition(entryData.startPositionMsec);
                    movie.setEndPosition(entryData.endPositionMsec);
                }
            }
        }

        // Image correction is applied after the restored state is installed in the editor.
        applyImageCorrectionItems();

        LOG.d("restoreEditInfo done.");
    }

    private void saveCaptureCurrentFrame() {
        LOG.i("saveCaptureCurrentFrame");

        if (renderer == null) {
            return;
        }

        // キャプチャー後保存する

        renderer.setCaptureListener(new PrimeRenderer.CaptureListener() {
            @Override
            public void captureStarted(int id) {
                // 何もしない
            }

            @Override
            public void captureCompleted(final Bitmap bitmap, int id) {
                // リスナーを削除する
                renderer.setCaptureListener(null);
                Bitmap temp = bitmap;
                int message = R.string.share_finish_saving;

                // 枠を制限してキャプチャ
                Rect bitmapRect;
                if (getTrimmingType() != Trimming.TrimmingType.ORIGINAL) {
                    Rect trimmingRect = getTrimmingRect();
                    Rect limitRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // トリミング範囲をオリジナル画像内に制限
                    trimmingRect.intersect(limitRect);
                    bitmapRect = trimmingRect;
                    temp = Bitmap.createBitmap(bitmap, bitmapRect.left, bitmapRect.top, bitmapRect.width(), bitmapRect.height(), null, true);
                } else {
                    bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }

                // The millisecond timestamp keeps names distinct for several shots within one
                // second.
                String fileName = String.format("ScreenShot_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()));
                File capture = FileUtil.getCacheTempFile(VideoEditMainActivity.this, fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(capture);
                    temp.compress(Bitmap.CompressFormat.JPEG, 96, fos);
                    fos.close();

                    // Copies into the gallery's Screenshots folder, then removes the cache file.
                    FileUtil.saveGalleryFromLocalFile(VideoEditMainActivity.this, capture, capture.getName(), "Screenshots");
                    // 一時ファイル削除
                    capture.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // 保存失敗メッセージ表示
                    message = R.string.failed;
                    temp = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // ビュー表示
                Bitmap finalTemp = temp;
                // The snapshot effect starts 100 ms after capture, using the trimmed bitmap and
                // its rect.
                getHandler().postDelayed(() -> {
                    if (finalTemp == null) {
                        hideSnapshotView();
                    } else {
                        startSnapshotEffect(finalTemp, bitmapRect);
                    }
                }, 100);
                // On success the toast waits 1000 ms so the snapshot effect shows first; on
                // failure it shows at once.
                int displayTime = 0;
                if (finalTemp != null) {
                    displayTime = 1000;
                }
                int finalMessage = message;
                getHandler().postDelayed(() -> {
                    Toast toast = Toast.makeText(getApplicationContext(), LocalizationUtil.getLocalizedResource(finalMessage), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }, displayTime);

            }
        });
        renderer.capture(true, 0, 0);

        // The progress part of the snapshot view stays visible until captureCompleted replaces it
        // with the effect or hides it.
        showSnapshotView();
    }

    private void showSnapshotView() {
        findViewById(R.id.snapshot_view).setVisibility(View.VISIBLE);
        findViewById(R.id.snapshot_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.snapshot_image).setVisibility(View.GONE);
    }

}
