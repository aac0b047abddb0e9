/*
 * Renders each export frame of a panoramic movie into an offscreen framebuffer, then draws that
 * framebuffer onto a board whose projection scales and shifts it so only the crop rectangle fills
 * a viewport sized to the crop. init must run before draw: it builds the look-at and frustum
 * matrices from the GL parameters and creates the geometry objects, the wipe shader, the telop
 * boards, the transform controller, the framebuffer and the screen shader. Each draw call renders
 * the background and the tile or sphere, then an optional wipe confined by the stencil buffer,
 * then the telops that are active at the presentation time, and finally the screen pass.
 * applySight rewrites the shared matrices and the caller's GLParameters from per-frame sight
 * positions, so the matrix fields are state shared between init, draw and applySight.
 */
package com.pelvilia.export.renderer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;

import com.jalnevo.opengl.TransformController;
import com.jalnevo.util.Logger;
import com.calnotor.model.Projection;
import com.pelvilia.export.Exporter;
import com.pelvilia.export.gles.CropShadedProgram;
import com.pelvilia.export.gles.ExportBackground;
import com.pelvilia.export.gles.ExportBoard;
import com.pelvilia.export.gles.ExportShadeProgram;
import com.pelvilia.export.gles.ExportSphere;
import com.pelvilia.export.gles.ExportTile;
import com.pelvilia.export.gles.GlUtil;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.WipeType;
import com.bellatra.theta.movie.BoardShader;
import com.bellatra.theta.movie.ScreenBoard;
import com.bellatra.theta.movie.TelopModel;
import com.bellatra.theta.movie.WipeModel;
import com.bellatra.theta.movie.WipeShader;
import com.jalnevo.opengl.FramebufferObject;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.opengl.model.SightPosition;
import com.bellatra.theta.opengl.util.TextureUtil;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.Matrix4;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.GL_ALWAYS;
import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_EQUAL;
import static android.opengl.GLES20.GL_GREATER;
import static android.opengl.GLES20.GL_KEEP;
import static android.opengl.GLES20.GL_LESS;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_ALPHA;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_REPLACE;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glStencilFunc;
import static android.opengl.GLES20.glStencilMask;
import static android.opengl.GLES20.glStencilOp;
import static android.opengl.GLES20.glViewport;

public class CropMovieRenderer implements ExportRenderer {

    private static final Logger LOG = new Logger(CropMovieRenderer.class.getSimpleName());

    private static final int FPS = 30;

    /**
     * Read as fractions of the frame: init uses the reciprocals of its width and height as scale
     * factors, and draw multiplies them by the view size to size the final viewport, so it must be
     * non-null before init.
     */
    RectF mCropRect;

    protected static final float FAR_CLIP_DEFAULT = 100.0f;
    /**
     * The near plane is also the distance at which frustum half-sizes are computed, so every
     * frustum bound below is scaled by this small value.
     */
    protected static final float NEAR_CLIP_DEFAULT = 0.0001f;

    //Matrix for navigation
    int mViewWidth;
    int mViewHeight;
    /**
     * Main camera view: look-at plus, for non-equirectangular projections, pitch and yaw
     * rotations; init builds it and applySight rebuilds it.
     */
    float[] mLookatMatrix = new float[16];
    /**
     * View for the wipe, built from the second GLParameters entry and only filled when a wipe is
     * set; otherwise it stays identity.
     */
    float[] mLookatBackMatrix = new float[16];
    float[] mFrustumMatrix = new float[16];
    float[] mFrustumBackMatrix = new float[16];
    /**
     * Holds the same look-at as the main view but never receives the yaw and pitch rotations; it
     * is passed to the background draw.
     */
    float[] mBackgroundProjectionMatrix = new float[16];

    private ExportSphere sphere;
    private ExportTile tile;
    private ExportBackground background;
    private Texture imageTexture;

    /**
     * One ExportBoard per TelopModel, matched by index; drawTelop relies on both lists having the
     * same size.
     */
    private List<ExportBoard> mTelopObjectList = new ArrayList<>();

    public WipeShader wipeShader;
    /**
     * Created in init even when no wipe is set; if shader creation fails without a wipe the
     * failure is only logged, so either field may stay null.
     */
    public WipeModel wipe;

    private WipeType mWipeType;
    private RectF mWipeRect;
    private List<TelopModel> mTelopModelList;

    // ASVD関連
    QuaternionDataTable mQuaternionDataTable;

    // セットされたSightList
    private SightOfTimeSet mSightOfTimeSet;
    /**
     * Set in init from the parameters; applySight reads it for fillSight and its switch before
     * refreshing it, so applySight needs init to have run.
     */
    private Projection.ProjectionType mProjectionType;

    TransformController transformController;
    FramebufferObject screenFrameBuffer;
    ScreenBoard screenBoard;
    BoardShader screenShader;
    private static final double ROUND = 360; // 360度

    /**
     * Only stores the arguments; every GL object is created later in init.
     */
    public CropMovieRenderer(SightOfTimeSet sightOfTimeSet, WipeType wipeType, RectF wipeRect, RectF cropRect, List<TelopModel> telopModelList) {
        mSightOfTimeSet = sightOfTimeSet;

        mWipeType = wipeType;
        mWipeRect = wipeRect;
        mCropRect = cropRect;
        mTelopModelList = telopModelList;
    }

    @Override
    public void setQuaternionDataTable(QuaternionDataTable quaternionDataTable) {
        // A null table is ignored, so a table set earlier stays in use.
        if (quaternionDataTable == null) {
            return;
        }
        mQuaternionDataTable = quaternionDataTable;
    }

    @Override
    public void init(ExportShadeProgram shader, float[] sightMatrix, int width, int height, Exporter.Parameters parameters) {

        mViewWidth = width;
        mViewHeight = height;

        Matrix.setIdentityM(mLookatMatrix, 0);
        Matrix.setIdentityM(mLookatBackMatrix, 0);
        Matrix.setIdentityM(mFrustumMatrix, 0);
        Matrix.setIdentityM(mFrustumBackMatrix, 0);

        // Resets the caller's sight matrix; draw may later overwrite it through applySight.
        Matrix.setIdentityM(sightMatrix, 0);

        Exporter.GLParameters[] glParameters = parameters.getGlParameters();
        Matrix.setLookAtM(mLookatMatrix, 0,
                glParameters[0].lookAt[0],
                glParameters[0].lookAt[1],
                glParameters[0].lookAt[2],
                glParameters[0].direction[0],
                glParameters[0].direction[1],
                glParameters[0].direction[2],
                glParameters[0].up[0],
                glParameters[0].up[1],
                glParameters[0].up[2]);
        Matrix.setLookAtM(mBackgroundProjectionMatrix, 0,
                glParameters[0].lookAt[0],
                glParameters[0].lookAt[1],
                glParameters[0].lookAt[2],
                glParameters[0].direction[0],
                glParameters[0].direction[1],
                glParameters[0].direction[2],
                glParameters[0].up[0],
                glParameters[0].up[1],
                glParameters[0].up[2]);

        // projectionTypeにわけてlookatを設定
        mProjectionType = parameters.getProjectionType();
        // Matrix.rotateM post-multiplies, so the result is lookAt * Rx(pitch) * Ry(yaw) and
        // vertices are turned by yaw first, then pitch.
        if (!Projection.ProjectionType.EQUIRECTANGULAR.equals(mProjectionType)) {
            float radY = glParameters[0].radYaw;
            float radX = glParameters[0].radPitch;
            // Offset into the matrix array, not a pivot point.
            int center = 0;
            Matrix.rotateM(mLookatMatrix, center, radX, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mLookatMatrix, center, radY, 0.0f, 1.0f, 0.0f);
        }

        glParameters[0].dump();

        // The wipe view uses entry 1 with the same pitch-then-yaw rotation, applied regardless of
        // projection type.
        if (hasWipe()) {
            Matrix.setLookAtM(mLookatBackMatrix, 0,
                    glParameters[1].lookAt[0],
                    glParameters[1].lookAt[1],
                    glParameters[1].lookAt[2],
                    glParameters[1].direction[0],
                    glParameters[1].direction[1],
                    glParameters[1].direction[2],
                    glParameters[1].up[0],
                    glParameters[1].up[1],
                    glParameters[1].up[2]);
            float radY = glParameters[1].radYaw;
            float radX = glParameters[1].radPitch;
            int center = 0;
            Matrix.rotateM(mLookatBackMatrix, center, radX, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mLookatBackMatrix, center, radY, 0.0f, 1.0f, 0.0f);
            glParameters[1].dump();
        }

        updateFrustumMatrix(mFrustumMatrix, glParameters[0].fovy, mViewWidth, mViewHeight, glParameters[0].frameSize);
        if (hasWipe()) {
            // The wipe frustum takes its aspect from the wipe rectangle, not from the output size.
            updateFrustumBackMatrix(mFrustumBackMatrix, glParameters[1].fovy, getWipeRect().width(), getWipeRect().height());
        }

        sphere = new ExportSphere((CropShadedProgram) shader);
        tile = new ExportTile((CropShadedProgram) shader);
        background = new ExportBackground((CropShadedProgram) shader);

        // Wipe shader failures are fatal only when a wipe was requested; otherwise rendering
        // continues without it.
        try {
            wipeShader = new WipeShader();
            wipe = new WipeModel(
                    wipeShader.getPositionHandle(),
                    wipeShader.getTexcoordHandle(),
                    wipeShader.getWipeSizeHandle(),
                    wipeShader.getCornerRadiusHandle(),
                    wipeShader.getBorderWidthHandle(),
                    wipeShader.getBorderColorHandle()
            );
            wipe.setWipeType(mWipeType);
            if (mWipeRect != null) {
                wipe.setWipeRect(mWipeRect);
            }
        } catch (OpenGLException e) {
            e.printStackTrace();
            Log.e("CropMovieRenderer", e.getMessage());
            if (hasWipe()) {
                throw new IllegalStateException(e);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CropMovieRenderer", e.getMessage());
            if (hasWipe()) {
                throw new IllegalStateException(e);
            }
        }

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GL_BLEND);
        GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); // 透明度
        // Stencil clears write 0, so drawWipe can mark the wipe shape with 1 and drawWipeContent
        // can test for it.
        GLES20.glClearStencil(0);

        createTelopObjectList(shader);

        transformController = new TransformController();
        transformController.setEnable(glParameters[0].isTransformEnable);
        transformController.transformRotation = glParameters[0].transformRotation;
        transformController.setTrimmingInfo(glParameters[0].transformTrimRect);
        transformController.screenSize = new Size(width, height);

        // Offscreen target at full output size; draw renders the whole scene here before the
        // cropped screen pass.
        screenFrameBuffer = new FramebufferObject(width, height);
        screenBoard = new ScreenBoard();
        try {
            screenShader = BoardShader.newInstance();
            screenShader.attach();
            // 射影行列 を設定する
            float[] viewMatrix = new float[16];
            float[] projectionMatrix = new float[16];

            // 変換行列を初期化する
            Matrix.setIdentityM(viewMatrix, 0); // 4x4単位行列に初期化
            Matrix.setIdentityM(projectionMatrix, 0); // 4x4単位行列に初期化

            // cropRect からprojectionMatrix を求める
            double scaleY = 1.0 / mCropRect.height();
            double aspect = 1.0 / mCropRect.width();
            // When the crop spans the full height, 1 - 1/scaleY is 0; the guard avoids dividing by
            // it, and otherwise the expression reduces to -(1 - h) + 2 * cropTop.
            double top = (1f - 1f / scaleY) == 0f
                    ? 0f
                    : -(1f - 1f / scaleY) + (1f - 1f / scaleY) * 2f * mCropRect.top / (1f - 1f / scaleY);
            double left = (1f - 1f / aspect) == 0f
                    ? 0f
                    : (1f - 1f / aspect) - (1f - 1f / aspect) * 2f * mCropRect.left / (1f - 1f / aspect);

            Matrix.scaleM(projectionMatrix, 0, (float) aspect, (float) scaleY, 1.0f); // x軸に対しアスペクトを考慮して1 / aspect 倍 x座標をaspect倍しても変化なし
            // Applied after scaleM, so the shift is in pre-scale units and a vertex ends up at
            // scale * (x + left).
            Matrix.translateM(projectionMatrix, 0, (float) left, (float) top, 0.0f); // 位置をトリミング分ずらす

            // The view matrix stays identity; all cropping lives in the projection matrix.
            screenShader.setUniformMatrix(viewMatrix, projectionMatrix);

        } catch (IOException | OpenGLException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Half of fovy, in radians, gives tan(fovy/2) * near as the half-extent of the longer side.
     * Example: fovy 90 on 1920x1080 with no padding gives half-width 0.0001 and half-height 0.0001
     * * 1080 / 1920 = 0.00005625. A positive padding widens the view by viewSize / padding.
     */
    private void updateFrustumMatrix(float[] frustumMatrix, float fovy, float viewWidth, float viewHeight, float padding) {
        float near = NEAR_CLIP_DEFAULT;
        // tangent of half the field of view, scaled to the near plane
        float base = (float) Math.tan(fovy * (Math.PI / 360.0)) * near;
        float width;
        float height;
        if (viewWidth > viewHeight) { //landscape
            if (0.0f < padding) {
                base = base * viewWidth / padding;
            }
            width = base;
            height = viewHeight * base / viewWidth;

        } else {
            if (0.0f < padding) {
                base = base * viewHeight / padding;
            }
            width = viewWidth * base / viewHeight;
            height = base;
        }
        // The right and bottom expressions reduce to width and -height, so the frustum is
        // symmetric.
        Matrix.frustumM(frustumMatrix, 0, -width, width - (-width) + (-width), -height - height + height, height, near, FAR_CLIP_DEFAULT);
    }

    /**
     * Here fovy always spans the height and the width follows the aspect; for a 400x300 wipe at 60
     * degrees the half-height is tan(30°) * 0.0001 ≈ 0.0000577 and the half-width ≈ 0.000077.
     */
    private void updateFrustumBackMatrix(float[] frustumMatrix, float fovy, float width, float height) {
        float near = NEAR_CLIP_DEFAULT;
        // tangent of half the field of view, scaled to the near plane
        float base = (float) Math.tan(fovy * (Math.PI / 360.0)) * near;
        float frameHeight = base;
        float frameWidth = width * frameHeight / height;
        Matrix.frustumM(frustumMatrix, 0, -frameWidth, frameWidth, -frameHeight, frameHeight, near, FAR_CLIP_DEFAULT);
    }

    private void createTelopObjectList(ExportShadeProgram shader) {
        mTelopObjectList = new ArrayList<>();
        // A null model list is replaced by an empty one, so drawTelops can iterate without a null
        // check.
        if (mTelopModelList == null) {
            mTelopModelList = new ArrayList<>();
            return;
        }
        for (int i = 0; i < mTelopModelList.size(); i++) {
            ExportBoard board = new ExportBoard((CropShadedProgram) shader);
            mTelopObjectList.add(board);
        }
    }

    @Override
    public void draw(ExportShadeProgram shader, float[] sightMatrix, float[] overlay, int texId, Exporter.Parameters parameters, int drawCount, long presentationTimeUs) {

        // From here until disable every draw goes into the offscreen framebuffer.
        screenFrameBuffer.enable();
        transformController.startRotation();
        GlUtil.checkGlError("TransformController startRotation");

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // drawWipeContent leaves the stencil write mask at 0x00, and glClear respects that mask,
        // so it has to be reopened before clearing the stencil.
        GLES20.glStencilMask(0xFF);
        GLES20.glClear(GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

        // The main scene draws with no stencil restriction.
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        CropShadedProgram cropShader = (CropShadedProgram) shader;
        cropShader.use();

        // A blank 2x2 texture on unit 5 is created once and bound to the image-texture uniform,
        // then reused on later frames.
        if (imageTexture == null) {
            imageTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
            GlUtil.checkGlError("check imageTexture create");
        }

        imageTexture.active();
        GLES20.glUniform1i(cropShader.getMuImageTextureLoc(), imageTexture.getSamplerId());
        GlUtil.checkGlError("check imageTexture");
        cropShader.use(0);

        // Stays identity unless the table returns a correction for this frame index.
        float[] quaternionMatrix = new float[16];
        Matrix.setIdentityM(quaternionMatrix, 0);
        if (mQuaternionDataTable != null) {
            Matrix3 search = mQuaternionDataTable.calcAudio360QuaternionCorrection(drawCount);
            if (search != null) {
                Matrix4 matrix4 = new Matrix4(search);
                quaternionMatrix = matrix4.toFloatForUniform();
            }
        }

        if (mSightOfTimeSet != null) { // Todo SightPosition取得の処理変更
            SightPosition sightPosition = mSightOfTimeSet.getSightPosition(0);
            // This mutates the caller's GLParameters and rebuilds the look-at and frustum matrices
            // for this frame. With no recorded view point the matrices from init stay.
            if (sightPosition != null) {
                applySight(sightPosition, 0, sightMatrix, parameters);
            }
        }

        // The main scene covers the full output; the wipe pass below narrows the viewport, and it
        // is reset before the telops.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

        drawScene(shader, mLookatMatrix, mFrustumMatrix, sightMatrix, overlay, texId, parameters, quaternionMatrix);

        transformController.endRotation();
        GlUtil.checkGlError("TransformController endRotation");

        if (hasWipe()) {

            Rect targetRect = wipe.getWipeRect();
            GLES20.glEnable(GL_BLEND);
            GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

            // Draw the wipes
            // エンコーダーの座標系に合わせて変換が必要
            glViewport(targetRect.left, mViewHeight - targetRect.top - targetRect.height(), targetRect.width(), targetRect.height());

            // Marks every fragment of the wipe shape with stencil value 1.
            drawWipe();
            // 常に背面を描画
            GLES20.glEnable(GL_BLEND);
            // The result is src * (1 - dst alpha) + dst, so wipe content shows in proportion to
            // how transparent each pixel already is.
            GLES20.glBlendFunc(GL_ONE_MINUS_DST_ALPHA, GL_ONE);

            if (mSightOfTimeSet != null) { // Todo SightPosition取得の処理変更
                // Entry 1 drives the wipe view; applySight still rebuilds the main matrices as
                // well.
                SightPosition sightPosition = mSightOfTimeSet.getSightPosition(1);
                if (sightPosition != null) {
                    applySight(sightPosition, 1, sightMatrix, parameters);
                }
            }
            drawWipeContent(shader, mLookatBackMatrix, mFrustumBackMatrix, sightMatrix, overlay, texId, parameters, quaternionMatrix);

            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        }

        // Telops come last, over the full output, so they sit on top of both the scene and the
        // wipe.
        cropShader.use();
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

        drawTelops(cropShader, overlay, presentationTimeUs);


        // End
        GLES20.glFlush();
        // After this the screen pass draws the framebuffer's color texture to whichever target is
        // then bound.
        screenFrameBuffer.disable();

        // draw Screen
        // セットされたMatrixから切り取り長方形サイズを割り出す

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        // The viewport takes the crop size: 1920x1080 with a 0.5 by 0.5 crop gives 960x540, with
        // fractions truncated by the int casts.
        GLES20.glViewport(0, 0, (int) (mViewWidth * mCropRect.width()), (int) (mViewHeight * mCropRect.height()));

        screenShader.attach();
        screenShader.setUniformTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE5, screenFrameBuffer.getColorTexture().getTextureId());

        // Depth testing is turned off so the board is not rejected, and it is turned back on at
        // the end for the next frame.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        screenShader.enableAttribHandle("a_Position"); // meshの座標をshaderの座標計算に利用する  // 使うコードは glEnableVertexAttribArray

        screenShader.enableAttribHandle("a_UV"); // meshのテクスチャ座標（UV）をshaderのテクスチャ計算に利用する

        screenShader.enableAttribHandle("a_Color"); // meshの頂点カラーをshaderの頂点カラー計算に利用する

        screenBoard.draw(screenShader);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Depth testing is off so telops overlay the scene regardless of depth; it is restored
     * afterwards.
     */
    private void drawTelops(CropShadedProgram shader, float[] overlay, long time) {

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glEnable(GL_BLEND);
        GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        for (int i = 0; i < mTelopModelList.size(); i++) {
            drawTelop(shader, overlay, i, time);
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    private void drawTelop(CropShadedProgram shader, float[] overlayMatrix, int index, long time) {
        // The presentation time is in microseconds; a telop with start 1000 and duration 2000 is
        // drawn for every time from 1000 to 3000 ms inclusive.
        int timeMs = (int) (time / 1000);
        GlUtil.checkGlError("draw telop");

        TelopModel model = mTelopModelList.get(index);
        if (timeMs < model.getStart()) return;
        if (timeMs > model.getStart() + model.getDuration()) return;

        ExportBoard telop = mTelopObjectList.get(index);
        float[] viewMatrix = new float[16];
        float[] projectionMatrix = new float[16];
        model.fillMatrix(viewMatrix, projectionMatrix, mViewWidth, mViewHeight, null);
        // The telop texture is created from the model bitmap on unit 2 the first time it is shown,
        // then cached on the board and reused.
        Texture texture = telop.getTexture();
        if (texture == null) {
            texture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, model.getBitmap());
            telop.setTexture(texture);
        }

        texture.active();
        telop.draw(shader, projectionMatrix, viewMatrix, overlayMatrix, texture.getSamplerId());
    }

    /**
     * Draws the background first, using the look-at matrix without rotations, then the tile for
     * equirectangular input or the sphere otherwise; only the sphere receives the quaternion
     * correction. The projection type is read from parameters on each call.
     */
    public void drawScene(final ExportShadeProgram shader, float[] lookatMatrix, float[] frustumMatrix, float[] sightMatrix, float[] overlay, int time, Exporter.Parameters parameters, float[] quaternionMatrix) {

        CropShadedProgram cropShader = (CropShadedProgram) shader;
        cropShader.use();

        GlUtil.checkGlError("draw start");

        // Draw background
        if (background != null) {
            cropShader.activeBackgroundTexture();
            background.draw(cropShader, mBackgroundProjectionMatrix, frustumMatrix, overlay, time);
        }

        // Draw projection object.
        switch (parameters.getProjectionType()) {
            case EQUIRECTANGULAR:
                tile.draw(cropShader, lookatMatrix, frustumMatrix, overlay, time);
                break;
            default:
                sphere.draw(cropShader, lookatMatrix, frustumMatrix, overlay, time, quaternionMatrix);
                break;
        }

        GlUtil.checkGlError("draw done");
        cropShader.use(0); //unuse
    }

    /**
     * The stencil test always passes and writes 1 wherever a fragment is drawn; if wipeShader is
     * null nothing is drawn, the stencil stays 0, and the wipe content then appears nowhere.
     */
    private void drawWipe() {
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        glStencilFunc(GL_ALWAYS, 0x1, 0xFF);
        glStencilOp(GL_KEEP, GL_REPLACE, GL_REPLACE);
        glStencilMask(0xFF);

        if (wipeShader != null) {
            wipeShader.attach();
            wipeShader.setupOrthoMatrix();
            wipe.draw(wipeShader);
        }
    }

    /**
     * Draws only where the stencil holds 1, with stencil writes masked off, and skips the
     * background. Depth comparison is switched to GL_GREATER for this pass and then restored to
     * GL_LESS.
     */
    private void drawWipeContent(final ExportShadeProgram shader, float[] lookatMatrix, float[] frustumMatrix, float[] sightMatrix, float[] overlay, int time, Exporter.Parameters parameters, float[] quaternionMatrix) {

        CropShadedProgram cropShader = (CropShadedProgram) shader;
        cropShader.use();

        GlUtil.checkGlError("draw start");

        glStencilFunc(GL_EQUAL, 0x1, 0xFF);
        glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
        glStencilMask(0x00);

        GLES20.glDepthFunc(GL_GREATER); // こっちでも半分はでる

        // Draw projection object.
        switch (parameters.getProjectionType()) {
            case EQUIRECTANGULAR:
                tile.draw(cropShader, lookatMatrix, frustumMatrix, overlay, time);
                break;
            default:
                sphere.draw(cropShader, lookatMatrix, frustumMatrix, overlay, time, quaternionMatrix);
                break;
        }

        GLES20.glDepthFunc(GL_LESS);
        GlUtil.checkGlError("draw done");
        cropShader.use(0); //unuse
    }

    /**
     * Writes the sight position into entry index of the caller's GLParameters, then rebuilds the
     * main matrices from entry 0 and, with a wipe, the wipe matrices from entry 1, so each call
     * refreshes both views whatever index is passed.
     */
    private void applySight(SightPosition sightPosition, int index, float[] sightMatrix, Exporter.Parameters parameters) {

        // 取得したsightPositionからGLParametersを更新する
        sightPosition.fillSight(sightMatrix, mProjectionType);
        // All four matrices are reset to identity; the wipe ones stay identity when no wipe is
        // set.
        Matrix.setIdentityM(mLookatMatrix, 0);
        Matrix.setIdentityM(mLookatBackMatrix, 0);
        Matrix.setIdentityM(mFrustumMatrix, 0);
        Matrix.setIdentityM(mFrustumBackMatrix, 0);

        // paramsを更新
        Exporter.GLParameters[] params = parameters.getGlParameters();
        // The eye position depends on the projection: equirectangular uses the sight's x and y at
        // z = -1, mirror ball uses only its z, little planet and rectilinear use fixed points, and
        // any other type keeps the previous value.
        switch (mProjectionType) {
            case EQUIRECTANGULAR:
                params[index].lookAt[0] = sightPosition.getPosX();
                params[index].lookAt[1] = sightPosition.getPosY();
                params[index].lookAt[2] = -1f;
                break;
            case MIRROR_BALL:
                params[index].lookAt[0] = 0f;
                params[index].lookAt[1] = 0f;
                params[index].lookAt[2] = sightPosition.getPosZ();
                break;
            case LITTLE_PLANET:
                params[index].lookAt[0] = 0f;
                params[index].lookAt[1] = 0.9f;
                params[index].lookAt[2] = 0f;
                break;
            case RECTILINEAR:
                params[index].lookAt[0] = 0f;
                params[index].lookAt[1] = 0f;
                params[index].lookAt[2] = 0f;
                break;
            default:
                break;
        }
        params[index].direction[0] = sightPosition.getDirectX();
        params[index].direction[1] = sightPosition.getDirectY();
        params[index].direction[2] = sightPosition.getDirectZ();

        params[index].up[0] = sightPosition.getUpX();
        params[index].up[1] = sightPosition.getUpY();
        params[index].up[2] = sightPosition.getUpZ();

        params[index].radYaw = sightPosition.getYaw();
        params[index].radPitch = sightPosition.getPitch();
        params[index].radRoll = sightPosition.getRoll();
        params[index].fovy = sightPosition.getCameraAngle();

        Matrix.setLookAtM(mLookatMatrix, 0,
                params[0].lookAt[0],
                params[0].lookAt[1],
                params[0].lookAt[2],
                params[0].direction[0],
                params[0].direction[1],
                params[0].direction[2],
                params[0].up[0],
                params[0].up[1],
                params[0].up[2]);
        Matrix.setLookAtM(mBackgroundProjectionMatrix, 0,
                params[0].lookAt[0],
                params[0].lookAt[1],
                params[0].lookAt[2],
                params[0].direction[0],
                params[0].direction[1],
                params[0].direction[2],
                params[0].up[0],
                params[0].up[1],
                params[0].up[2]);

        // projectionTypeにわけてlookatを設定
        mProjectionType = parameters.getProjectionType();
        if (!Projection.ProjectionType.EQUIRECTANGULAR.equals(mProjectionType)) {
            float rad = params[0].radYaw;
            float radB = params[0].radPitch;
            int center = 0;
            Matrix.rotateM(mLookatMatrix, center, radB, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mLookatMatrix, center, rad, 0.0f, 1.0f, 0.0f);
        }

        params[0].dump();

        if (hasWipe()) {
            Matrix.setLookAtM(mLookatBackMatrix, 0,
                    params[1].lookAt[0],
                    params[1].lookAt[1],
                    params[1].lookAt[2],
                    params[1].direction[0],
                    params[1].direction[1],
                    params[1].direction[2],
                    params[1].up[0],
                    params[1].up[1],
                    params[1].up[2]);
            float rad = params[1].radYaw;
            float radB = params[1].radPitch;
            int center = 0;
            Matrix.rotateM(mLookatBackMatrix, center, radB, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mLookatBackMatrix, center, rad, 0.0f, 1.0f, 0.0f);
            params[1].dump();
        }

        // Uses the fovy just copied from the sight's camera angle, so a zoom change takes effect
        // in the same frame.
        updateFrustumMatrix(mFrustumMatrix, params[0].fovy, mViewWidth, mViewHeight, params[0].frameSize);
        if (hasWipe()) {
            updateFrustumBackMatrix(mFrustumBackMatrix, params[1].fovy, getWipeRect().width(), getWipeRect().height());
        }
    }

    public WipeType getWipeType() {
        return mWipeType;
    }

    public RectF getWipeRect() {
        return mWipeRect;
    }

    private boolean hasWipe() {
        // A null type and NONE both mean no wipe, and every wipe-only step checks this.
        return (mWipeType != null && mWipeType != WipeType.NONE);
    }
}
