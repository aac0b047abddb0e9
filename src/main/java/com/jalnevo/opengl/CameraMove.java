/*
 * Camera control contract for the 360-degree viewer. Callers nudge yaw and pitch, set the fling on
 * each axis, stop the fling, reset the camera, and read or set the view angle. TextureViewRenderer
 * implements it by forwarding each call to its SightPosition.
 */
package com.jalnevo.opengl;

public interface CameraMove {


    /**
     * カメラのX座標を変更
     *
     * @param deltaX 変化値(-1.0 ~ 1.0)
     */
    void setCameraX(float deltaX);

    /**
     * カメラのY座標を変更
     *
     * @param deltaY 変化値(-1.0 ~ 1.0)
     */
    void setCameraY(float deltaY);

    /**
     * フリングのX方向を変更
     *
     * @param deltaX 変化値(-1.0 ~ 1.0)
     */
    void setFlingX(float deltaX);

    /**
     * フリングのY方向を変更
     *
     * @param deltaY 変化値(-1.0 ~ 1.0)
     */
    void setFlingY(float deltaY);

    /**
     * フリングを停止
     */
    void stopFling();

    /**
     * カメラの設定を初期化
     */
    void initCamera();

    /**
     * カメラの角度
     */
    float getAngle();

    /**
     * カメラの角度を変更
     *
     * @param angle 角度(0 ~)
     */
    void setAngle(float angle);
}
