/*
 * Base screen of the 360° image editors: it loads the image named by the intent's URI into the
 * SVImageView's renderer, turns drag, fling and pinch gestures into changes of that renderer's
 * SightPosition, and saves the edited sphere as a JPEG whose path goes back to the caller. A
 * subclass must create glView before gestures or openImageFile have any effect, since each of them
 * reaches the renderer through glView and does nothing while it is null. Subclasses react to each
 * gesture through the three empty hooks at the end.
 */
package com.calnotor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.app.ActionBar;

import api.ricoh.sv_glcore.SVImageRenderer;
import api.ricoh.sv_glcore.SVSaveSphereBitmapListener;
import api.ricoh.sv_glcore.SightPosition;
import api.ricoh.sv_viewer.SVImageView;

import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;
import com.jalnevo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 全天球画像を表示して編集する画面の基底クラス<br/>
 * 画像ファイルを開き、ドラッグ・フリック・ピンチで視点を動かし、編集結果を保存して呼び出し元に返す。
 */
public abstract class ImageViewerBaseActivity extends CalnoTorBaseActivity {
    private static final Logger LOG = new Logger(ImageViewerBaseActivity.class.getSimpleName());

    /** Narrowest and widest camera angle a pinch can reach, in degrees. */
    private static final float MIN_CAMERA_ANGLE = 30.0f;
    private static final float MAX_CAMERA_ANGLE = 120.0f;

    /** 全天球画像を描画するビュー */
    protected SVImageView glView;
    /** アクションバー */
    protected ActionBar actionBar;
    /** ピンチで視野角を変える */
    protected ScaleGestureDetector scaleGesDetector;
    /** 開いている画像ファイルのパス（呼び出し元に返す） */
    protected String imageFilePath;

    /**
     * Created in onCreate; onTouchEvent skips it while it is null.
     */
    private GestureDetector mGestureDetector;

    /**
     * 保存の完了を受け取る
     */
    public interface saveImageListener {
        /**
         * Receives true only when the JPEG was written and the result was set.
         */
        void onPostExecute(boolean result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scroll distances are the previous position minus the current one, so dragging right
        // gives a negative distanceX; the view's width and height are passed alongside.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                SightPosition sight = getSight();
                if (sight == null) {
                    return false;
                }
                sight.addYaw(distanceX, glView.getWidth());
                // Y is negated, so dragging down (negative distanceY) adds positive pitch.
                sight.addPitch(-distanceY, glView.getHeight());
                onTouchScroll();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                SightPosition sight = getSight();
                if (sight == null) {
                    return false;
                }
                // Velocities point the way the finger moves, the opposite sign to scroll
                // distances, so X is negated and Y is not, which keeps a fling turning the same
                // way as a drag.
                sight.setFlingX(-velocityX, glView.getWidth());
                sight.setFlingY(velocityY, glView.getHeight());
                onTouchFling();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                SightPosition sight = getSight();
                if (sight != null) {
                    sight.stopFling();
                }
                return true;
            }
        });
        // onTouchEvent below feeds only mGestureDetector, so this detector gets pinches only if
        // events are passed to it elsewhere.
        scaleGesDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                SightPosition sight = getSight();
                // A non-positive scale factor is rejected before it is used as a divisor.
                if (sight == null || detector.getScaleFactor() <= 0) {
                    return false;
                }
                // Spreading the fingers gives a factor above 1 and narrows the angle: 90° / 1.5 =
                // 60°, while pinching to 0.5 would give 180°, clamped to 120°.
                float angle = sight.getCameraAngle() / detector.getScaleFactor();
                sight.setCameraAngle(Math.max(MIN_CAMERA_ANGLE, Math.min(MAX_CAMERA_ANGLE, angle)));
                onTouchScale();
                return true;
            }
        });
    }

    /**
     * 視点の変更（ドラッグ・フリック）を行う
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored; the activity's default handling decides the return
        // value.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns null until glView and its renderer exist, and every gesture handler checks for that.
     */
    private SightPosition getSight() {
        if (glView == null || glView.getImageRenderer() == null) {
            return null;
        }
        return glView.getImageRenderer().getSight();
    }

    /**
     * インテントのデータが指す画像ファイルを開いて表示する
     */
    protected void openImageFile() {
        Uri uri = getIntent().getData();
        // With no intent data, or a URI that resolves to no path, imageFilePath stays null and
        // nothing is loaded.
        imageFilePath = (uri != null) ? UriUtil.getPath(this, uri) : null;
        LOG.i("openImageFile: " + imageFilePath);
        if (imageFilePath == null || glView == null) {
            return;
        }
        SVImageRenderer renderer = glView.getImageRenderer();
        renderer.setImage(imageFilePath);
        // Asks for a frame so that the new image is drawn.
        glView.requestRender();
    }

    /**
     * 編集した全天球画像をファイルに保存し、そのパスを"FilePath"として呼び出し元に返して画面を閉じる
     *
     * @param listener 保存の結果を受け取る
     */
    protected void saveBitmap(final saveImageListener listener) {
        // The millisecond timestamp in the name keeps successive saves from overwriting each other
        // in the cache directory.
        final File saveFile = FileUtil.getCacheTempFile(this, "edit_" + System.currentTimeMillis() + ".jpg");
        // the renderer hands over the edited sphere and it is written here: saveImage would copy EXIF from the opened
        // image and write nothing when that is the editor's display BMP
        glView.getImageRenderer().saveBitmap(new SVSaveSphereBitmapListener() {
            @Override
            public void onPreExecute(String destFilePath) {
            }

            @Override
            public void onProgressUpdate(Integer progress, String destFilePath) {
            }

            @Override
            public void cancel(Integer result, String destFilePath) {
            }

            @Override
            public void onPostExecute(Integer result, Bitmap bitmapSphereImage) {
                // The integer result is ignored; success means only that a non-null bitmap was
                // compressed as JPEG at quality 100 without an IOException.
                boolean written = false;
                if (bitmapSphereImage != null) {
                    try (FileOutputStream out = new FileOutputStream(saveFile)) {
                        written = bitmapSphereImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        LOG.e("saveBitmap: " + e);
                    }
                }
                final String destFilePath = saveFile.getAbsolutePath();
                // Copied into a final local so the Runnable can capture it.
                final boolean success = written;
                // The result, the listener call and finish run on the UI thread, whichever thread
                // the renderer calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is set only on success; the listener hears either outcome
                        // before the screen closes, and a failed save leaves the screen open.
                        if (success) {
                            Intent intent = new Intent();
                            intent.putExtra("FilePath", destFilePath);
                            setResult(RESULT_OK, intent);
                        }
                        if (listener != null) {
                            listener.onPostExecute(success);
                        }
                        if (success) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /** フリックされた */
    protected void onTouchFling() {
    }

    /** ドラッグされた */
    protected void onTouchScroll() {
    }

    /** ピンチされた */
    protected void onTouchScale() {
    }
}
