/*
 * Holds the camera state for a 360-degree image viewer drawn with OpenGL: yaw, pitch, a zoom
 * angle, a camera z position and a pan offset for the flat equirectangular view. It turns that
 * state into view and projection matrices. Scroll gestures change yaw and pitch directly. Fling
 * gestures set a speed that applyFling decays once per call and adds to yaw and pitch, or to posX
 * for equirectangular. setAngle clamps the zoom angle per projection type, and
 * updateCameraAngleAndPosition or updateCameraAngle then derive cameraAngle (and posZ), which
 * fillPerspective and fillSight read. reset and resize write static limits shared by every
 * instance, so they must run for a projection type before the clamps that read those limits.
 */
package com.bellatra.theta.opengl.model;

import android.opengl.Matrix;
import android.util.Log;

import com.calnotor.model.Projection;
import com.jalnevo.opengl.GLESutil;
import com.bellatra.theta.opengl.util.MathUtil;

/**
 * ビュー座標系を表現するためのモデルです。ビュー座標系とは視線（camera, gaze, sight, etc.）に関わる座標のことをさします。
 */
public class SightPosition {
    /**
     * 1周の角度。角度をクラス内部では0-360度で表す。
     */
    private static final float ROUND = 360;

    /**
     * フリックの係数からスクロールの係数を求めるときの除数。
     */
    private static final float SCROLL_MODIFIER_RATE = 2f;

    /**
     * pitchの上限。投影法によって変わる。
     */
    private static float ELEVATION_LIMIT = 90f;

    /**
     * pitchの下限。投影法によって変わる。
     */
    private static float DIP_LIMIT = -90f;

    /**
     * カメラの最大角度。
     */
    private static final float ROOM_CAMERA_ANGLE_MAX = 120f;

    /**
     * カメラの最少角度。
     */
    private static final float ROOM_CAMERA_ANGLE_MIN = 60f;

    /**
     * 視線の半径の角度。
     */
    private float angle = 200;

    /**
     * 球の内側にいるときのカメラZ座標の大きさの最大値。
     */
    private static final float ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE = 1f;

    /**
     * 球の外側にいるときのカメラZ座標の大きさの最大値。
     */
    private static final float ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE = 1.38f;

    /**
     * 球の内側にいるときのカメラZ座標の大きさの最少値。
     */
    private static final float ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE = 0f;

    /**
     * 球の外側にいるときのカメラZ座標の大きさの最少値。
     */
    private static final float ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE = 1.0f;

    /**
     * 球面上にいるときのカメラのz座標。
     */
    private static final float ROOM_CAMERA_Z_SIZE_ON_SURFACE = -1.f;

    /**
     * リトルプラネットの初期の視角。
     */
    private static final float LITTLEPLANET_ANGLE_DEFAULT = 160F;

    /**
     * Rectilinearの初期の視角。
     */
    private static final float RECTILINEAR_ANGLE_DEFAULT = 205F;

    /**
     * Equirectangularの初期の視角。
     */
    private static final float EQUIRECTANGULAR_ANGLE_DEFAULT = 90F;

    /**
     * ミラーボールの初期の視角。
     */
    private static final float MIRRORBALL_ANGLE_DEFAULT = 300F;

    /**
     * 初期の視角。
     */
    private static final float ANGLE_DEFAULT = 200F;

    /**
     * 球面上にいるときの視角の最大値。
     */
    private static final float ROOM_ANGLE_MAX_ON_SURFACE = 240f;

    /**
     * 球面上にいるときの視角の最少値。
     */
    private static final float ROOM_ANGLE_MIN_ON_SURFACE = 120f;

    /**
     * 視角の最少値。
     */
    public static final float ROOM_ANGLE_MIN = 60f;

    /**
     * 視角の最大値。
     */
    public static final float ROOM_ANGLE_MAX = 286f;

    /**
     * ミラーボールの視角の最少値。
     */
    public static final float MIRRORBALL_ROOM_ANGLE_MIN = 60f;

    /**
     * ミラーボールの視角の最大値。
     */
    public static final float MIRRORBALL_ROOM_ANGLE_MAX = 340f;

    /**
     * リトルプラネットの視角の最少値。
     */
    public static final float LITTLEPLANET_ROOM_ANGLE_MIN = 30F;

    /**
     * リトルプラネットの視角の最大値。
     */
    public static final float LITTLEPLANET_ROOM_ANGLE_MAX = 170F;

    /**
     * resize copies one of these portrait or landscape pairs into RECTILINEAR_CAMERA_FOV_MAX and
     * RECTILINEAR_CAMERA_FOV_MIN, choosing landscape only when width > height.
     */
    public static final float RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT = 165f;
    public static final float RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE = 165f;

    public static final float RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT = 25f;
    public static final float RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE = 35f;

    /**
     * Mutable and static, so every instance shares it. It stays 140 until resize runs for
     * RECTILINEAR with a positive size, and both setAngle and updateCameraAngle clamp against it.
     */
    public static float RECTILINEAR_CAMERA_FOV_MAX = 140f;

    public static float RECTILINEAR_CAMERA_FOV_MIN = 15f;

    protected static final float LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT = 165f;
    protected static final float LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE = 165f;
    /**
     * Has no initializer, so it and LITTLEPLANET_CAMERA_FOV_MIN stay 0 until resize(LITTLE_PLANET,
     * w, h) runs with positive w and h. That resize must come before updateCameraAngle for
     * LITTLE_PLANET.
     */
    protected static float LITTLEPLANET_CAMERA_FOV_MAX;
    protected static final float LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT = 10f;
    protected static final float LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE = 20f;
    protected static float LITTLEPLANET_CAMERA_FOV_MIN;

    /**
     * 初期値 Equirectangular
     */
    protected static float EQUIRECTANGULAR_CAMERA_FOV_MAX = EQUIRECTANGULAR_ANGLE_DEFAULT;
    /**
     * Takes the value RECTILINEAR_CAMERA_FOV_MIN holds at class initialization (15). resize for
     * EQUIRECTANGULAR later overwrites it with the computed field of view divided by 2.5.
     */
    protected static float EQUIRECTANGULAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN;

    /**
     * Added only when clamping from below, so a low value lands 0.1 above the minimum while a high
     * value lands exactly on the maximum. For example, setAngle(40f) stores 60.1.
     */
    private static final float ANGLE_CORRECTION = 0.1f;

    /**
     * スタンプしているときの視角。
     */
    public static final float MIRRORBALL_STAMP_ANGLE = 180f;

    /**
     * 初期のyaw角。
     */
    private float initialYaw = 0f;

    /**
     * 初期のpitch角。
     */
    private float initialPitch = 0f;

    /**
     * 初期のroll角。
     */
    private float initialRoll = 0f;

    /**
     * 現在のyaw角。
     */
    private float yaw;

    /**
     * 現在のpitch角。
     */
    private float pitch;

    /**
     * 現在のroll角。
     */
    private float roll;

    /**
     * スクロールの速さを変更するときに使う。倍率とする。
     */
    private float scrollModifier = 1.f;

    /**
     * フリックの速さを変更するときに使う。倍率とする。
     */
    private float flingModifier = 1.f;

    /**
     * この速さを下回ったらフリックを止める。
     */
    private static final float MOVE_SPEED_MIN = 0.1f;

    /**
     * 移動する速さを遅くするときの影響の大きさ。
     */
    private static final float MOVE_SLOW_DOWN_RATE = 0.98f;

    /**
     * 1秒間に何回moveをイベントが送られてくるか。
     */
    private static final int MOTION_EVENT_FREQUENCY = 60;

    /**
     * 横方向のフリックの速さ。
     */
    private float flingX;

    /**
     * 縦方向のフリックの速さ。
     */
    private float flingY;

    /**
     * ズーム操作するときとかに使う座標計算機
     */
    private final GazingPoint calculator = new GazingPoint();

    /**
     * Equirectangular表示での注視点の位置。
     */
    private float posX = 0f;
    /**
     * Vertical pan offset for the equirectangular view, changed by addPosY. addPosY keeps the
     * visible half-height tan(angle/2) inside the band -0.5 to 0.5 around it, or pins it to 0.
     */
    private float posY = 0f;

    /**
     * 座標変換の3形態の元となるZ座標。
     */
    private float posZ = 0f;

    /**
     * 視点・視線、ビュー空間上での撮影領域の中心を表すX座標。
     */
    private float directX = 0f;

    /**
     * 視点・視線、ビュー空間上での撮影領域の中心を表すY座標。
     */
    private float directY = 0f;

    /**
     * 視点・視線、ビュー空間上での撮影領域の中心を表すZ座標。
     */
    private float directZ = 0f;

    /**
     * 撮影領域のどの方向を上方向とするかをベクトル表記したもののX座標。
     */
    private float upX = 0f;

    /**
     * 撮影領域のどの方向を上方向とするかをベクトル表記したもののZ座標。
     */
    private float upZ = 0f;

    /**
     * 撮影領域のどの方向を上方向とするかをベクトル表記したもののY座標。
     */
    private float upY = 0f;

    /**
     * スクリーンへのカメラ角度。
     */
    private float cameraAngle;

    /**
     * スタンプする前の視角。
     */
    private float oldAngle;

    /**
     * スタンプしているどうか。
     */
    private boolean stamp = false;

    /**
     * 視線情報を初期化する。角度を戻し、フリックを止め、カメラ角度と位置を更新する。
     */
    public void clearSight() {
        // Order matters: resetAngle must set the default angle before updateCameraAngleAndPosition
        // derives posZ and cameraAngle from it. stopFling clears leftover speed so the next
        // applyFling does not move the reset view.
        resetAngle();
        stopFling();
        updateCameraAngleAndPosition();
    }

    /**
     * スクロールやフリックの速さを変更するための情報を設定する。
     *
     * @param gestureModifier 処理で使用する係数。
     */
    public void setGestureModifier(float gestureModifier) {
        // Flings are divided by the full modifier and scrolls by half of it, so a modifier of 4
        // divides fling speed by 4 and scroll deltas are divided by 2. A zero modifier makes the
        // later divisions produce infinity or NaN.
        this.flingModifier = gestureModifier;
        this.scrollModifier = gestureModifier / SCROLL_MODIFIER_RATE;
    }

    /**
     * 視線の半径の角度を取得する。
     *
     * @return 視線の半径の角度。
     */
    public float getAngle() {
        return angle;
    }

    /**
     * Uses the generic limits whatever the projection: 300 becomes 286 and 50 becomes 60.1. It
     * leaves cameraAngle and posZ alone, so updateCameraAngleAndPosition is needed afterwards.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        if (this.angle < ROOM_ANGLE_MIN) {                      //60
            this.angle = ROOM_ANGLE_MIN + ANGLE_CORRECTION;  // 60.1
        } else if (this.angle > ROOM_ANGLE_MAX) {               //286
            this.angle = ROOM_ANGLE_MAX;         // 286
        }
    }

    /**
     * 視線の半径の角度を設定する。溢れるときは制限をかける。制限値はこのクラスが持っているものを使う。<br>
     *
     * @param angle 求めたい角度。
     * @param projectionType
     */
    public void setAngle(float angle, Projection.ProjectionType projectionType) {
        // Each case stores the value, then clamps to that projection's range. With LITTLE_PLANET,
        // 200 becomes 170 and 20 becomes 30.1. The EQUIRECTANGULAR and RECTILINEAR bounds are
        // static values last written by resize; in landscape, rectilinear allows 35 to 165.
        switch (projectionType) {
            case MIRROR_BALL:
                this.angle = angle;
                if (this.angle < MIRRORBALL_ROOM_ANGLE_MIN) {               //60
                    this.angle = MIRRORBALL_ROOM_ANGLE_MIN + ANGLE_CORRECTION;// 60.1
                } else if (this.angle > MIRRORBALL_ROOM_ANGLE_MAX) {        //340
                    this.angle = MIRRORBALL_ROOM_ANGLE_MAX;  // 340
                }
                break;
            case LITTLE_PLANET:
                this.angle = angle;
                if (this.angle < LITTLEPLANET_ROOM_ANGLE_MIN) {               //30
                    this.angle = LITTLEPLANET_ROOM_ANGLE_MIN + ANGLE_CORRECTION;// 30.1
                } else if (this.angle > LITTLEPLANET_ROOM_ANGLE_MAX) {        //170
                    this.angle = LITTLEPLANET_ROOM_ANGLE_MAX;  // 170
                }
                break;
            case EQUIRECTANGULAR:
                this.angle = angle;
                // Uses inclusive comparisons and no correction, so both ends clamp to exactly the
                // bound. The bounds hold whatever the last resize(EQUIRECTANGULAR, ...) computed.
                if (this.angle >= EQUIRECTANGULAR_CAMERA_FOV_MAX) {
                    this.angle = EQUIRECTANGULAR_CAMERA_FOV_MAX;
                } else if (this.angle <= EQUIRECTANGULAR_CAMERA_FOV_MIN) {
                    this.angle = EQUIRECTANGULAR_CAMERA_FOV_MIN;
                }
                break;
            case RECTILINEAR:
                this.angle = angle;
                if (this.angle < RECTILINEAR_CAMERA_FOV_MIN) {
                    this.angle = RECTILINEAR_CAMERA_FOV_MIN + ANGLE_CORRECTION;
                } else if (this.angle > RECTILINEAR_CAMERA_FOV_MAX) {
                    this.angle = RECTILINEAR_CAMERA_FOV_MAX;
                }
                break;
            default:
                this.angle = angle;
                if (this.angle < ROOM_ANGLE_MIN) {               //60
                    this.angle = ROOM_ANGLE_MIN + ANGLE_CORRECTION;// 60.1
                } else if (this.angle > ROOM_ANGLE_MAX) {        //286
                    this.angle = ROOM_ANGLE_MAX;  // 286
                }
                break;
        }
    }

    /**
     * 絶対角を取得する
     *
     * @return
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * 絶対角を設定する
     *
     * @param yaw
     */
    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /**
     * 絶対角を取得する
     *
     * @return
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * 絶対角を設定する
     *
     * @param pitch
     */
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * 絶対角を取得する
     *
     * @return
     */
    public float getRoll() {
        return roll;
    }

    /**
     * 絶対角を設定する
     *
     * @param roll
     */
    public void setRoll(float roll) {
        this.roll = roll;
    }

    /**
     * 座標変換の3形態の元となるZ座標を取得する。
     *
     * @return ビュー高さ。
     */
    public float getPosZ() {
        return posZ;
    }

    /**
     * スクリーンへのカメラ角度を取得する。
     *
     * @return スクリーンへのカメラ角度。
     */
    public float getCameraAngle() {
        return cameraAngle;
    }

    /**
     * yawの角度+∂を返します。
     *
     * @param deltaYaw   変更分
     * @param deltaPitch 新しい視線のpitch。
     * @return SightPosition yaw角度が指定された量だけずれたもの。
     */
    public SightPosition getAnotherSight(float deltaYaw, float deltaPitch) {
        // Builds a fresh instance rather than a copy. yaw is offset but not normalized, so yaw 350
        // with deltaYaw 20 stores 370. pitch is replaced by deltaPitch, not added. Fling speeds,
        // pan offsets and look-at vectors keep their defaults.
        SightPosition anotherSight = new SightPosition();
        anotherSight.yaw = this.yaw + deltaYaw;
        anotherSight.pitch = deltaPitch;
        anotherSight.angle = this.angle;
        anotherSight.flingModifier = this.flingModifier;
        anotherSight.scrollModifier = this.scrollModifier;
        anotherSight.cameraAngle = this.cameraAngle;
        anotherSight.posZ = this.posZ;

        return anotherSight;
    }

    /**
     * 視線の絶対角を変更する。
     *
     * @param deltaYaw yawの変化分。スクリーン座標系ではないので注意する。
     */
    public void addYaw(float deltaYaw) {
        // scrollModifier分の加算
        setNormalizedYaw(yaw + deltaYaw * MOTION_EVENT_FREQUENCY / scrollModifier);
    }

    /**
     * 視線の絶対角を変更する。
     * Equirectangular系の処理は縦横絶対移動なので、再生領域の大きさが必要。
     *
     * @param touchDelta 画面上の距離。
     * @param width      360度サムネイルの幅。
     */
    public void addYaw(float touchDelta, float width) {
        // 画面サイズと画角に応じてサムネイルを移動
        setNormalizedYaw(yaw + distanceToDegree(touchDelta, width));
    }

    /**
     * 視線の絶対角を変更する。
     *
     * @param deltaPitch pitchの変化分。スクリーン座標系ではないので注意する。
     */
    public void addPitch(float deltaPitch) {
        // scrollModifier分の加算
        setNormalizedPitch(pitch + deltaPitch * MOTION_EVENT_FREQUENCY / scrollModifier);
    }

    /**
     * 視線の絶対角を変更する。
     * Equirectangular系の処理は縦横絶対移動なので、再生領域の大きさが必要。
     *
     * @param touchDelta 画面上の距離。
     * @param height     360度サムネイルの高さ。
     */
    public void addPitch(float touchDelta, float height) {
        // 画面サイズと画角に応じてサムネイルを移動
        setNormalizedPitch(pitch + distanceToDegree(touchDelta, height));
    }

    /**
     * 座標変換の3形態の元となるZ座標を変更する。
     *
     * @param posZ 変更したい値。
     */
    public void setPosZ(float posZ) {
        // The next updateCameraAngleAndPosition overwrites this value with the one GazingPoint
        // computes.
        this.posZ = posZ;
    }

    /**
     * 横方向のフリックの速さを設定する。
     *
     * @param velocityX フリックしたときの動いた量。処理で使用の係数を掛けた値。
     */
    public void setFlingX(float velocityX) {
        // The result is added to yaw on each applyFling step before decaying. With flingModifier
        // 2, a velocity of 10 gives a step of 5 degrees.
        this.flingX = velocityX / flingModifier;
    }

    /**
     * 横方向のフリックの速さを設定する。
     *
     * @param velocityX フリックしたときの動いた量。
     * @param width     360度サムネイルの幅。
     */
    public void setFlingX(float velocityX, float width) {
        // Ignores flingModifier and scales by the view size instead: velocity 1200 with width 1000
        // gives 1200 * 200 / (1000 * 2 * 60) = 2 degrees per step.
        this.flingX = flingToAngleVelocity(velocityX, width);
    }

    /**
     * 縦方向のフリックの速さを設定する。
     *
     * @param velocityY フリックしたときの動いた量。
     */
    public void setFlingY(float velocityY) {
        // Same scaling as setFlingX(float); the result feeds updatePitch, where it is clamped by
        // the pitch limits.
        this.flingY = velocityY / flingModifier;
    }

    /**
     * 縦方向のフリックの速さを設定する。
     *
     * @param velocityY フリックしたときの動いた量。
     * @param height    360度サムネイルの高さ。
     */
    public void setFlingY(float velocityY, float height) {
        // Same size-based scaling as setFlingX(float, float), measured against the height.
        this.flingY = flingToAngleVelocity(velocityY, height);
    }

    /**
     * フリックの処理を止めます。
     */
    public void stopFling() {
        // Zeroing both speeds makes every later updateFlingX, updateFlingY, updateYaw and
        // updatePitch a no-op until a new fling is set.
        flingX = 0;
        flingY = 0;
    }

    /**
     * 視点情報のyawとpitchをフリックの速さに応じて動かす。
     */
    @Deprecated
    public void applyFling() {
        // Decays first and then moves, so even the first call applies 0.98 of the stored speed:
        // flingX 10 moves yaw by 9.8.
        updateFlingX();
        updateFlingY();
        updateYaw();
        updatePitch();
    }

    /**
     * EQUIRECTANGULAR pans posX with flingX instead of rotating. Its flingY still decays but moves
     * nothing. Types not listed leave the speeds untouched.
     */
    public void applyFling(Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            case LITTLE_PLANET:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            case EQUIRECTANGULAR:
                updateFlingX();
                updateFlingY();
                // addPosX divides by 500, so a decayed flingX of 9.8 moves posX by 0.0196.
                addPosX(flingX, projectionType);
                break;
            case RECTILINEAR:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            default:
                break;
        }
    }

    /**
     * yawをvelocityに応じて補正。
     */
    public void updateYaw() {
        // Adds the per-step speed with no further scaling; setNormalizedYaw wraps the result into
        // 0 to 360.
        setNormalizedYaw(yaw + flingX);
    }

    /**
     * pitchをvelocityに応じて補正。
     */
    public void updatePitch() {
        // The sum is clamped to DIP_LIMIT..ELEVATION_LIMIT, so a fling stops turning the view at
        // the pitch limit while its speed keeps decaying.
        setNormalizedPitch(pitch + flingY);
    }

    /**
     * X方向の力を加える。<br>
     * 基本は右または左のフリック。MOVE_SPEED_MINを下回るまで弱まっていく。
     */
    private void updateFlingX() {
        // MOVE_SPEED_MIN以下になったら、自動スクロールを終了
        if (-MOVE_SPEED_MIN < flingX && flingX < MOVE_SPEED_MIN) {
            // Only values strictly between -0.1 and 0.1 stop. Otherwise the speed shrinks
            // geometrically: starting at 10, it takes about 228 calls of *0.98 to drop below 0.1,
            // and the next call sets it to 0.
            flingX = 0;
        } else {
            flingX *= MOVE_SLOW_DOWN_RATE;
        }
    }

    /**
     * Y方向の力を加える。<br>
     * 基本は上または下のフリック。MOVE_SPEED_MINを下回るまで弱まっていく。
     */
    private void updateFlingY() {
        // Same threshold and decay as updateFlingX, applied to the vertical speed.
        if (-MOVE_SPEED_MIN < flingY && flingY < MOVE_SPEED_MIN) {
            flingY = 0;
        } else {
            flingY *= MOVE_SLOW_DOWN_RATE;
        }
    }

    /**
     * 角度に応じてカメラ角度のZ座標を更新する。また、カメラ角度も更新する。
     */
    public void updateCameraAngleAndPosition() {
        // GazingPoint receives a copy of angle and never changes this.angle. For angle 200 it
        // picks the on-surface band, giving posZ -1 and cameraAngle 60 + 60 * (200 - 120) / 120 =
        // 100.
        calculator.changeAngle(angle);

        posZ = calculator.getCameraZ();
        cameraAngle = calculator.getCameraAngle();
    }

    /**
     * 角度に応じてカメラ角度を更新する。
     */
    public void updateCameraAngle(Projection.ProjectionType projectionType) {
        // Copies angle into cameraAngle and clamps it to that projection's static FOV range,
        // leaving posZ untouched. The RECTILINEAR default 205 from reset becomes 165 in either
        // orientation. MIRROR_BALL and other types keep the previous cameraAngle.
        switch (projectionType) {
            case LITTLE_PLANET:
                cameraAngle = angle;
                if (cameraAngle > LITTLEPLANET_CAMERA_FOV_MAX) {
                    cameraAngle = LITTLEPLANET_CAMERA_FOV_MAX;
                } else if (cameraAngle < LITTLEPLANET_CAMERA_FOV_MIN) {
                    cameraAngle = LITTLEPLANET_CAMERA_FOV_MIN;
                }
                break;
            case EQUIRECTANGULAR:
                cameraAngle = angle;
                if (cameraAngle > EQUIRECTANGULAR_CAMERA_FOV_MAX) {
                    cameraAngle = EQUIRECTANGULAR_CAMERA_FOV_MAX;
                } else if (cameraAngle < EQUIRECTANGULAR_CAMERA_FOV_MIN) {
                    cameraAngle = EQUIRECTANGULAR_CAMERA_FOV_MIN;
                }
                break;
            case RECTILINEAR:
                cameraAngle = angle;
                if (cameraAngle > RECTILINEAR_CAMERA_FOV_MAX) {
                    cameraAngle = RECTILINEAR_CAMERA_FOV_MAX;
                } else if (cameraAngle < RECTILINEAR_CAMERA_FOV_MIN) {
                    cameraAngle = RECTILINEAR_CAMERA_FOV_MIN;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike reset(type), this leaves the static pitch limits as the last reset(type) set them.
     */
    @Deprecated
    public void reset() {
        angle = ANGLE_DEFAULT;
        yaw = initialYaw;
        pitch = initialPitch;
    }

    /**
     * 各画像に合わせてリセットをかける。
     *
     * @param type 画像を識別するID。
     */
    public void reset(Projection.ProjectionType type) {
        // angle is written without clamping. The pitch limits are static, so they apply to every
        // instance; a pitch already outside a new range stays there until the next
        // setNormalizedPitch clamps it.
        switch (type) {
            case MIRROR_BALL:
                angle = MIRRORBALL_ANGLE_DEFAULT;
                yaw = initialYaw;
                pitch = initialPitch;
                // Restores the default pitch range, which LITTLE_PLANET narrows.
                ELEVATION_LIMIT = 90f;
                DIP_LIMIT = -90f;
                break;
            case LITTLE_PLANET:
                angle = LITTLEPLANET_ANGLE_DEFAULT;
                // Pitch may run from 0 to 180 here; yaw and pitch keep their current values.
                ELEVATION_LIMIT = 180f;
                DIP_LIMIT = 0f;
                break;
            case EQUIRECTANGULAR:
                // 負の値はresize()で画角に置き換えられる
                angle = -1;
                // yaw, pitch and the pitch limits are left as they were.
                break;
            case RECTILINEAR:
                angle = RECTILINEAR_ANGLE_DEFAULT;
                ELEVATION_LIMIT = 90f;
                DIP_LIMIT = -90f;
                break;
            default:
                angle = ANGLE_DEFAULT;
                yaw = initialYaw;
                pitch = initialPitch;
                break;
        }
    }

    /**
     * Only positive sizes change the LITTLE_PLANET and RECTILINEAR limits, so a zero size keeps
     * the previous ones. EQUIRECTANGULAR always recomputes its range and can also rewrite angle.
     */
    public void resize(Projection.ProjectionType projectionType, int width, int height) {
        switch (projectionType) {
            case LITTLE_PLANET:
                if (width > 0 && height > 0) {
                    if (width > height) {
                        LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE;
                        LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE;
                    } else {
                        LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT;
                        LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT;
                    }
                }
                break;
            case EQUIRECTANGULAR:
                // 画角 = 2 * arctan( d / (2 * f) ): d=センサーサイズ, f=焦点距離
                // 焦点距離 = ( d / (2 * tan( 画角/2 ) ) )
                float equirectangularFov;
                if (width > 0 && height > 0) {
                    if (height > width) {
                        // vertical＆diagonal の画角
                        equirectangularFov = (float) (2 * Math.atan((double) height / width) * (180 / Math.PI)) % 180;
                    } else {
                        // horizontal＆diagonal の画角
                        double tan = Math.atan(0.5);
                        // Landscape example: 1920 by 1080 gives 2 * atan(0.5) * 1.778 = 1.6485
                        // rad, about 94.45 degrees. A 4:1 area gives 212.5, which % 180 turns into
                        // 32.5.
                        equirectangularFov = (float) (2 * tan * ((double) width / height) * (180 / Math.PI)) % 180;
                    }
                } else {
                    equirectangularFov = 0;
                }
                // With a 94.45 field of view the range becomes 37.8 to 94.45. A zero size makes
                // both ends 0.
                EQUIRECTANGULAR_CAMERA_FOV_MIN = equirectangularFov / 2.5f;
                EQUIRECTANGULAR_CAMERA_FOV_MAX = equirectangularFov;
                // The -1 left by reset(EQUIRECTANGULAR) is replaced by the full field of view. Any
                // angle is then forced into the new range, so this runs after the range is set.
                if (0 > angle) {
                    angle = equirectangularFov;
                }
                if (EQUIRECTANGULAR_CAMERA_FOV_MIN > angle) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MIN;
                }
                if (EQUIRECTANGULAR_CAMERA_FOV_MAX < angle) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MAX;
                }

                Log.d("", "EQUIRECTANGULAR_CAMERA_FOV_MAX: " + EQUIRECTANGULAR_CAMERA_FOV_MAX + " EQUIRECTANGULAR_CAMERA_FOV_MIN: " + EQUIRECTANGULAR_CAMERA_FOV_MIN + " angle: " + angle);

                break;
            case RECTILINEAR:
                // Equal sides count as portrait, giving 25 to 165.
                if (width > 0 && height > 0) {
                    if (width > height) {
                        RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE;
                        RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE;
                    } else {
                        RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT;
                        RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT;
                    }
                }
                break;
            case MIRROR_BALL:
                // do nothing
                break;
            default:
                break;
        }
    }

    /**
     * 視点に合わせて投影行列を計算する。
     *
     * @param mMatrix     射影行列。透視射影。
     * @param widthPixel  基準となる幅。
     * @param imageWidth  画像の横の幅。
     * @param imageHeight 画像の縦の幅。
     * @param zNear       四角錐台の近平面。
     * @param zFar        四角錐台の遠平面。
     */
    public void fillPerspective(float[] mMatrix, int widthPixel, int imageWidth, int imageHeight, float zNear, float zFar) {
        // カメラ角度の半分のtan
        float tanCameraAngle = (float) Math.tan(cameraAngle * (Math.PI / ROUND));

        // 四角錐台の近平面の大きさを決める。
        float left = zNear * tanCameraAngle;
        // The angle is converted as cameraAngle * PI / 360, which is half of cameraAngle in
        // radians. With cameraAngle 100 and zNear 1, left starts at tan(50 degrees) = 1.1918.
        float right;
        float bottomPlane;
        float topPlane;

        // 画像の幅に応じて4角形を決めていく。
        if (imageWidth > imageHeight) {
            // A widthPixel of 0 or less skips the scaling. For an image 2000 wide and 1000 high
            // with widthPixel 1000, left and right become 2.3835 and the vertical extent is
            // 1.1918.
            if (widthPixel > 0) {
                left = left * imageWidth / widthPixel;
            }
            right = left;
            // 縦横比に合わせて縦を決める
            bottomPlane = left * imageHeight / imageWidth;
            topPlane = bottomPlane;
        } else {
            // Equal sides take this branch: the vertical half-extent comes from the scaled value
            // and the horizontal one follows the aspect ratio, so a 1000 by 2000 image gives right
            // equal to half of bottomPlane.
            if (widthPixel > 0) {
                left = left * imageHeight / widthPixel;
            }
            bottomPlane = left;
            topPlane = left;
            // 縦横比に合わせて横を決める
            right = left * imageWidth / imageHeight;
        }

        // zNear and zFar are passed as the near and far distances, and
        // -topPlane and bottomPlane as the vertical bounds. frustumM throws
        // IllegalArgumentException when near or far is not positive, when they are equal, or when
        // an extent collapses to zero, for example when cameraAngle is 0.
        android.opengl.Matrix.frustumM(mMatrix, 0, -right, right, -topPlane, bottomPlane, zNear, zFar);
    }

    /**
     * Starts from identity, so nothing from the previous frame carries over. It also writes the
     * direct and up fields that the getters return; types not listed leave the identity and those
     * fields as they were.
     */
    public void fillSight(float[] mMatrix, Projection.ProjectionType projectionType) {
        android.opengl.Matrix.setIdentityM(mMatrix, 0);

        switch (projectionType) {
            case MIRROR_BALL:
                directX = 0;
                directY = 0;
                directZ = 0;

                upX = 0;
                upY = 1;
                upZ = 0;

                // The eye sits on the z axis at posZ and looks at the origin. posZ comes from
                // updateCameraAngleAndPosition and ranges from 0 inside the sphere, through -1 on
                // the surface, beyond -1 outside.
                GLESutil.gluLookAt(mMatrix, 0, 0, posZ, directX, directY, directZ, upX, upY, upZ);
                android.opengl.Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0, 0);   // x軸まわりの回転
                // rotateM multiplies on the right, so vertices are turned about y by yaw first and
                // then tilted about x by pitch, before the look-at transform.
                android.opengl.Matrix.rotateM(mMatrix, 0, yaw, 0, 1.0f, 0);     // y軸まわりの回転
                break;
            case LITTLE_PLANET:
                directX = 0;
                directY = 0;
                directZ = 0;

                upX = 0;
                upY = 0;
                upZ = 1;

                // The eye sits 0.9 up the y axis looking at the origin, with +z as the up
                // direction.
                GLESutil.gluLookAt(mMatrix, 0, 0.9f, 0, directX, directY, directZ, upX, upY, upZ);
                android.opengl.Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0, 0);
                android.opengl.Matrix.rotateM(mMatrix, 0, yaw, 0, 1.0f, 0);
                break;
            case EQUIRECTANGULAR:
                // 平面を正面から見て、視点を移動させる。
                directX = getPosX();
                directY = getPosY();
                directZ = 0;

                upX = 0;
                upY = 1;
                upZ = 0;

                // No rotation is applied. The eye at (posX, posY, -1) looks straight at (posX,
                // posY, 0), so panning is a pure translation of both points.
                GLESutil.gluLookAt(mMatrix, getPosX(), getPosY(), ROOM_CAMERA_Z_SIZE_ON_SURFACE, directX, directY, directZ, upX, upY, upZ);

                break;
            case RECTILINEAR:
                directX = 0;
                directY = 0;
                directZ = 1;

                upX = 0;
                upY = 1;
                upZ = 0;

                // 原点からZ軸正方向を見る
                GLESutil.gluLookAt(mMatrix, 0, 0, 0, directX, directY, directZ, upX, upY, upZ);
                android.opengl.Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0, 0);
                android.opengl.Matrix.rotateM(mMatrix, 0, yaw, 0, 1.0f, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Same eyes as fillSight but with no yaw or pitch rotation. It does not write the direct and
     * up fields, and every type other than MIRROR_BALL and EQUIRECTANGULAR leaves the identity.
     */
    public void fillSightDisableRotate(float[] mMatrix, Projection.ProjectionType projectionType) {
        android.opengl.Matrix.setIdentityM(mMatrix, 0);

        switch (projectionType) {
            case MIRROR_BALL:
                GLESutil.gluLookAt(mMatrix, 0, 0, posZ, 0, 0, 0, 0, 1.0f, 0);
                break;
            case EQUIRECTANGULAR:
                GLESutil.gluLookAt(mMatrix, getPosX(), getPosY(), ROOM_CAMERA_Z_SIZE_ON_SURFACE, getPosX(), getPosY(), 0, 0, 1.0f, 0);
                break;
            default:
                break;
        }
    }

    /**
     * yawを正規化する。
     *
     * @param angle 正規化したい絶対角。
     */
    private void setNormalizedYaw(float angle) {
        // Yawは0～360。範囲を出たら反対の端に移る
        if (angle < 0) {
            // Values outside 0 to 360 wrap around and keep the overshoot, so yaw 359 plus 5 lands
            // on 4, and 2 minus 5 lands on 357. Both 0 and 360 can be stored.
            yaw = angle % ROUND + ROUND;
        } else if (angle > ROUND) {
            // Java's % keeps the sign of the dividend, so 725 gives 5 here. In the branch above,
            // -725 gives -5, then 355.
            yaw = angle % ROUND;
        } else {
            yaw = angle;
        }
    }

    /**
     * pitchを正規化する。
     *
     * @param angle 正規化したい絶対角。
     */
    private void setNormalizedPitch(float angle) {
        // PitchはDIP_LIMIT～ELEVATION_LIMIT
        if (angle < DIP_LIMIT) {
            // Reads the static limits last written by reset(type); after reset(LITTLE_PLANET), -10
            // becomes 0 and 200 becomes 180.
            pitch = DIP_LIMIT;
        } else if (angle > ELEVATION_LIMIT) {
            pitch = ELEVATION_LIMIT;
        } else {
            pitch = angle;
        }
    }

    /**
     * 注視点の位置
     *
     * @return posX
     */
    public float getPosX() {
        return posX;
    }

    /**
     * 注視点の位置
     *
     * @param posX x座標
     */
    public void setPosX(float posX) {
        // Stored as given; only addPosX wraps posX into -1.0 to 1.0.
        this.posX = posX;
    }

    /**
     * 注視点の位置
     *
     * @return posY
     */
    public float getPosY() {
        return posY;
    }

    /**
     * 注視点の位置
     *
     * @param posY y座標
     */
    public void setPosY(float posY) {
        // Stored as given; the edge checks exist only in addPosY.
        this.posY = posY;
    }

    /**
     * 視線の向く点のZ座標
     *
     * @return z
     */
    public float getDirectZ() {
        // The direct and up getters return whatever the last fillSight or setter wrote; fillSight
        // overwrites them for every projection type it handles.
        return directZ;
    }

    /**
     * 視線の向く点のZ座標
     *
     * @param directZ z
     */
    public void setDirectZ(float directZ) {
        this.directZ = directZ;
    }

    /**
     * 視線の向く点のX座標
     *
     * @return x
     */
    public float getDirectX() {
        return directX;
    }

    /**
     * 視線の向く点のX座標
     *
     * @param directX x
     */
    public void setDirectX(float directX) {
        this.directX = directX;
    }

    /**
     * 視線の向く点のY座標
     *
     * @return y
     */
    public float getDirectY() {
        return directY;
    }

    /**
     * 視線の向く点のY座標
     *
     * @param directY y
     */
    public void setDirectY(float directY) {
        this.directY = directY;
    }

    /**
     * カメラからの頭のある方向
     *
     * @return
     */
    public float getUpZ() {
        return upZ;
    }

    /**
     * Written by fillSight; it is 0 for every projection type handled there.
     */
    public float getUpX() {
        return upX;
    }

    /**
     * カメラからの頭のある方向
     *
     * @return
     */
    public float getUpY() {
        return upY;
    }

    /**
     *
     * @param deltaX x
     * @param projectionType 投影法の種類
     */
    public void addPosX(float deltaX, Projection.ProjectionType projectionType) {
        // Only EQUIRECTANGULAR moves anything, by deltaX / 500. Crossing an end jumps to the
        // opposite end and drops the overshoot: posX 0.99 plus 10 / 500 gives 1.01, stored as
        // -1.0.
        switch (projectionType) {
            case EQUIRECTANGULAR:
                // -1.0～1.0の範囲を出たら反対の端に移る
                if (posX > 0) {
                    posX = posX + deltaX / 500;
                    if (posX > 1.0) {
                        posX = -1.0f;
                    }
                } else {
                    posX = posX + (deltaX / 500);
                    if (posX < -1.0) {
                        posX = 1.0f;
                    }
                }
                break;
            case MIRROR_BALL:

                break;
            case LITTLE_PLANET:

                break;
            case RECTILINEAR:

                break;
            default:
                break;
        }
    }

    /**
     *
     * @param deltaY y
     * @param projectionType 投影法の種類
     */
    public void addPosY(float deltaY, Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case EQUIRECTANGULAR:
                // When the visible half-height tan(angle/2) reaches both edges, posY snaps back to
                // 0. Otherwise deltaY / 500 is added, and a move outward is undone if it pushes
                // the visible edge past 0.5 or -0.5.
                if (equiImageIsInScreen()) {
                    posY = 0;
                } else {
                    float previousPosY = posY;
                    if (posY >= 0 && deltaY >= 0) {
                        posY = posY + (deltaY / 500);
                        // 画像をはみ出す時、元の位置に戻す
                        if (posY + Math.tan(Math.toRadians(angle) / 2) > 0.5) {
                            posY = previousPosY;
                        }
                    } else if (posY >= 0 && deltaY < 0) {
                        // Moves toward the centre are applied without the edge check.
                        posY = posY + (deltaY / 500);
                    } else if (posY < 0 && deltaY >= 0) {
                        posY = posY + (deltaY / 500);
                    } else {
                        posY = posY + (deltaY / 500);
                        // 画像をはみ出す時、元の位置に戻す
                        if (posY - Math.tan(Math.toRadians(angle) / 2) < -0.5) {
                            posY = previousPosY;
                        }
                    }
                }

                // 画角が画像の高さ以上のとき、スクロールさせない
                if (Math.tan(Math.toRadians(angle / 2)) * 2 >= 1) {
                    posY = 0;
                }
                break;
            case MIRROR_BALL:
                // not support
                break;
            case LITTLE_PLANET:
                // not support
                break;
            case RECTILINEAR:
                break;
            default:
                break;
        }
    }

    /**
     * 等角投影法画像の縦がスクリーンに収まるかどうか
     * @return
     */
    private boolean equiImageIsInScreen() {
        Log.d("", "angle: " + this.angle);
        // Both sign branches run the same test. At posY 0 it returns true once tan(angle/2) >=
        // 0.5, that is, for angles of about 53.13 degrees or more.
        if (posY >= 0) {
            if (posY + Math.tan(Math.toRadians(angle) / 2) >= 0.5 && (posY - Math.tan(Math.toRadians(angle) / 2) <= -0.5)) {
                return true;
            } else {
                return false;
            }
        } else {
            if (posY + Math.tan(Math.toRadians(angle) / 2) >= 0.5 && (posY - Math.tan(Math.toRadians(angle) / 2) <= -0.5)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * スタンプ用の視角に切り替える。元の視角は保持しておく。
     */
    public void enableStamp() {
        // The guard stops a second call from saving 180 as the old angle. angle is set without
        // clamping, and cameraAngle is not refreshed here.
        if (!stamp) {
            stamp = true;
            oldAngle = angle;
            angle = MIRRORBALL_STAMP_ANGLE;
        }
    }

    /**
     * スタンプ用の視角から元の視角に戻す。
     */
    public void disableStamp() {
        // Does nothing unless enableStamp ran first; the restored angle is not re-clamped and the
        // camera is not updated.
        if (stamp) {
            stamp = false;
            angle = oldAngle;
            oldAngle = 0;
        }
    }

    /**
     * 角度を初期値に戻す。
     */
    public void resetAngle() {
        // Sets yaw and pitch to 0 directly rather than to initialYaw and initialPitch.
        angle = ANGLE_DEFAULT;
        yaw = 0;
        pitch = 0;
    }

    /**
     * 視点の位置を設定する。
     *
     * @param yaw            yaw角。
     * @param pitch          pitch角。
     * @param angle          視角。
     * @param projectionType 投影法の種類
     */
    public void setViewPosition(float yaw, float pitch, float angle, Projection.ProjectionType projectionType) {
        // yaw and pitch are stored without wrapping or clamping, while angle goes through the
        // per-projection clamp.
        this.yaw = yaw;
        this.pitch = pitch;
        setAngle(angle, projectionType);
        // 0～360度を-1.0～1.0に変換
        posX = (float) MathUtil.in360Degree(yaw) / ROUND * 2f - 1f;
    }

    /**
     * 距離を角度に変換。
     *
     * @param distance 距離。
     * @param range    移動できる距離。
     * @return 角度。
     */
    private float distanceToDegree(float distance, float range) {
        // A drag equal to the full range turns 200 degrees: 100 px across a width of 1000 gives 20
        // degrees. A zero range yields infinity or NaN.
        return distance * 200f / range;
    }

    /**
     * フリングを角度の移動速度に変換。
     *
     * @param fling フリングで移動したい量。
     * @param range 移動できる量。
     * @return 角度の移動速度。
     */
    private float flingToAngleVelocity(float fling, float range) {
        // Equals distanceToDegree(fling, range) divided by 2 * 60, so the returned value is added
        // on each applyFling step rather than once.
        return fling * 200f / (range * 2f * MOTION_EVENT_FREQUENCY);
    }

    /**
     * カメラ角度を計算する。
     */
    public class GazingPoint {

        /**
         * カメラ角度。
         */
        private float cameraAngle;

        /**
         * カメラのZ座標。
         */
        private float cameraZ;

        /**
         * 与えられた角度に応じてカメラ位置とカメラ角度をセットする。
         *
         * @param angle 視線の半径の角度。
         */
        public void changeAngle(float angle) {
            // The angle maps onto three bands. Up to 120 the camera moves inside the sphere with a
            // fixed 60-degree lens. Up to 240 it stays on the surface and widens the lens. Beyond
            // 240 it backs out of the sphere with a fixed 120-degree lens.
            if (angle <= ROOM_CAMERA_ANGLE_MAX) { // 120f
                if (angle < ROOM_CAMERA_ANGLE_MIN) {
                    // Angles below 60 act as 60, giving cameraZ 0; for example, 90 gives cameraZ
                    // -0.5.
                    angle = ROOM_CAMERA_ANGLE_MIN;
                }
                // 球の内側でカメラを移動させる
                cameraZ = -interpolate(angle, ROOM_CAMERA_ANGLE_MIN, ROOM_CAMERA_ANGLE_MAX, ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE, ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE);
                cameraAngle = ROOM_CAMERA_ANGLE_MIN;
            } else if (angle <= ROOM_CAMERA_ANGLE_MAX * 2) {
                // 球面上でカメラ角度を変える
                cameraZ = ROOM_CAMERA_Z_SIZE_ON_SURFACE;
                // 120 gives 60 and 240 gives 120, so both band borders join the neighbouring bands
                // without a jump.
                cameraAngle = interpolate(angle, ROOM_CAMERA_ANGLE_MAX, ROOM_CAMERA_ANGLE_MAX * 2, ROOM_CAMERA_ANGLE_MIN, ROOM_CAMERA_ANGLE_MAX);
            } else {
                // 球の外側へカメラを移動させる
                cameraZ = -interpolate(angle, ROOM_CAMERA_ANGLE_MAX * 2, ROOM_ANGLE_MAX, ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE, ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE);
                cameraAngle = ROOM_CAMERA_ANGLE_MAX;
            }
        }

        /**
         * カメラの座標を得る。
         *
         * @return カメラの座標。
         */
        public float getCameraZ() {
            // Valid only after changeAngle; before that it is 0.
            return cameraZ;
        }

        /**
         * カメラ角度を得る。
         *
         * @return カメラ角度。
         */
        public float getCameraAngle() {
            // Valid only after changeAngle; before that it is 0.
            return cameraAngle;
        }

        /**
         * 値を線形補間する。
         *
         * @param target     ターゲット値。
         * @param originFrom 元の範囲の始まり。
         * @param originTo   元の範囲の終わり。
         * @param targetFrom 求める範囲の始まり。
         * @param targetTo   求める範囲の終わり。
         * @return 求められた値。
         */
        private float interpolate(float target, float originFrom, float originTo, float targetFrom, float targetTo) {
            // Does not clamp, so a target outside the origin range extrapolates. For example,
            // (200, 120, 240, 60, 120) gives 60 + 60 * 80 / 120 = 100.
            return targetFrom + (targetTo - targetFrom) * (target - originFrom) / (originTo - originFrom);
        }
    }
}
