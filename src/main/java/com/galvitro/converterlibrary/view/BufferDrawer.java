/*
 * Renders decoded video frame buffers through a BufferTextureRenderer, optionally giving each
 * frame a tilt vector and a yaw angle derived from recorded sensor data. The first constructor
 * parses tilt, gyro and frame-timestamp byte arrays. Its setup() then optionally precomputes one
 * yaw value per frame, by integrating gyro samples and interpolating them onto frame timestamps,
 * and builds the renderer. The second constructor builds the renderer from quaternion data
 * instead. drawBuffer() is then called per frame with the frame index, which selects the
 * precomputed yaw and tilt, and release() frees the renderer.
 */
package com.galvitro.converterlibrary.view;

import com.galvitro.converterlibrary.utils.FrameTimestampDatas;
import com.galvitro.exiflibrary.dualfish.common.UVMappingBuffers;
import com.galvitro.converterlibrary.utils.GyroData;
import com.galvitro.converterlibrary.utils.GyroSensorDatas;
import com.galvitro.converterlibrary.utils.Quaternion;
import com.galvitro.converterlibrary.utils.QuaternionSensorData;
import com.galvitro.converterlibrary.utils.TiltDatas;
import com.galvitro.mathlibrary.math.Vector3;
import com.galvitro.converterlibrary.utils.Zenith;
import com.galvitro.thetalibrary.values.ProjectionType;
import com.galvitro.thetalibrary.values.Size;
import com.galvitro.providerlibrary.common.values.VideoTopBottomCorrection;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferDrawer {

    private BufferTextureRenderer mTextureRender;

    private TiltDatas mTiltDatas;
    /**
     * Tilt data built from the raw tilt data together with the frame timestamps; drawBuffer reads
     * its per-frame zenith as the tilt handed to the renderer.
     */
    private TiltDatas mTiltTimestampCorrectionDatas;
    private GyroSensorDatas mGyroDatas;
    private FrameTimestampDatas mFrameTimestampDatas;
    /**
     * Per-frame yaw in radians, indexed like frames; created empty whenever gyro data is given,
     * and filled only by generateYawDataList.
     */
    private ArrayList<Double> mYawAngleList;

    private UVMappingBuffers mUVMappingBuffer;

    /**
     * Output dimensions of the renderer, assigned from the constructor's viewSize argument, while
     * mInputSize below takes the targetSize argument as the input frame dimensions.
     */
    private Size mTargetSize;
    private Size mInputSize;
    private VideoTopBottomCorrection mVideoTopBottomCorrection;

    public BufferDrawer(
            ProjectionType projection,
            UVMappingBuffers buffer,
            byte[] tiltData,
            byte[] gyroData,
            byte[] frameTimestamp,
            Size targetSize,
            Size viewSize,
            VideoTopBottomCorrection videoTopBottomCorrection
    ) {
        mUVMappingBuffer = buffer;
        mVideoTopBottomCorrection = videoTopBottomCorrection;
        // Frame timestamps are parsed only together with tilt data, so the timestamp-corrected
        // tilt data exists only when both arrays are given.
        if (tiltData != null) {
            mTiltDatas = new TiltDatas(tiltData);
            if (frameTimestamp != null) {
                mFrameTimestampDatas = new FrameTimestampDatas(frameTimestamp);
                mTiltTimestampCorrectionDatas = new TiltDatas(mTiltDatas, mFrameTimestampDatas);
            }
        }
        if (gyroData != null) {
            mGyroDatas = new GyroSensorDatas(gyroData);
            mYawAngleList = new ArrayList<>();
        }
        // Both sizes must be set before setup(), which reads them to size the renderer.
        mTargetSize = viewSize;
        mInputSize = targetSize;
        setup(projection);

    }

    public BufferDrawer(
            ProjectionType projection,
            byte[] quaternionData,
            Size targetSize,
            Size viewSize
    ) {
        QuaternionSensorData quaternionSensorData;
        // With null quaternion data no sizes are stored and no renderer is created.
        if (quaternionData != null) {
            quaternionSensorData = new QuaternionSensorData(quaternionData);
            mTargetSize = viewSize;
            mInputSize = targetSize;
            setup(projection,quaternionSensorData);
        }
    }

    public void release() {
        if (mTextureRender != null) {
            mTextureRender.release();
        }
        // Nulling the field makes a second release() call a no-op.
        mTextureRender = null;
    }

    public void drawBuffer(ByteBuffer byteBuffer, int index, long pts) {
        Vector3 currentTiltVec = null;
        Vector3 prevTiltVec = null;
        double yawDirectionAngle = 0.0;

        if (mTiltDatas != null) {
            // Yaw stays 0.0 when there is no gyro list or the list has no entry for this index,
            // e.g. when yaw generation was skipped for the correction mode.
            if (mYawAngleList != null && index < mYawAngleList.size()) {
                yawDirectionAngle = mYawAngleList.get(index);
            }
            Zenith currentZenith = mTiltDatas.getZenith(index);
            Zenith correctCurrentZenith = mTiltTimestampCorrectionDatas != null ? mTiltTimestampCorrectionDatas.getZenith(index) : null;
            // Tilt is passed only when both zeniths exist for this index; otherwise the renderer
            // receives a null tilt vector.
            if (correctCurrentZenith != null && currentZenith != null) {
                currentTiltVec = correctCurrentZenith.getTiltVec();
                prevTiltVec = currentZenith.getTiltVec();
            }
        }
        mTextureRender.drawFrame(byteBuffer, currentTiltVec, yawDirectionAngle);
    }

    /**
     * Passes the frame index straight to the renderer, which the second constructor built with the
     * quaternion data.
     */
    public void drawBuffer(ByteBuffer byteBuffer, int index) {
        mTextureRender.drawFrame(byteBuffer, index);
    }

    /**
     * Derives yaw data when possible, then builds and initializes the equirectangular renderer;
     * for any other projection no renderer is created here.
     */
    private void setup(ProjectionType projection) {
        boolean isVdstReverse = false;
        try {
            // Yaw needs tilt, gyro and frame-timestamp data and is generated only for the APPLY and
            // APPLY_FIXED_DIRECTION modes; the reversed-vdst flag read here is also passed to the
            // renderer.
            if (mTiltDatas != null && mGyroDatas != null) {
                isVdstReverse = mTiltDatas.isReverseVdst();
                if ((mVideoTopBottomCorrection == VideoTopBottomCorrection.APPLY || mVideoTopBottomCorrection == VideoTopBottomCorrection.APPLY_FIXED_DIRECTION) && mFrameTimestampDatas != null) {
                    generateYawDataList(isVdstReverse, mTiltDatas.isFrontDirection());
                }
            }

            if (projection == ProjectionType.EQUIRECTANGULAR) {
                mTextureRender = new BufferTextureRendereEqui(
                        mInputSize.getWidth(),
                        mInputSize.getHeight(),
                        mTargetSize.getWidth(),
                        mTargetSize.getHeight(),
                        isVdstReverse,
                        mVideoTopBottomCorrection
                );
            }
            // Any exception from construction or initialize() is rethrown unchecked, so the
            // constructor fails instead of returning with mTextureRender null.
            mTextureRender.initialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    private void setup(ProjectionType projection, QuaternionSensorData quaternionSensorData) {
        try {
            if (projection == ProjectionType.EQUIRECTANGULAR) {
                mTextureRender = new BufferTextureRendereEqui(
                        mInputSize.getWidth(),
                        mInputSize.getHeight(),
                        mTargetSize.getWidth(),
                        mTargetSize.getHeight(),
                        quaternionSensorData
                );
            }
            mTextureRender.initialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds mYawAngleList in two passes: first integrate gyro rates into an orientation vector,
     * remove tilt with a correction quaternion from the latest tilt sample and take one yaw per
     * gyro sample; then interpolate those yaws onto each frame timestamp.
     */
    private void generateYawDataList(boolean isVdstReverse, boolean isFrontDirection) {
        // 基準ベクトルの定義
        Vector3 referenceVector;
        // The tilt direction is rotated onto this reference axis, +Z normally or -Z when vdst is
        // reversed.
        if (!isVdstReverse) {
            referenceVector = new Vector3(0, 0, 1);
        } else {
            referenceVector = new Vector3(0, 0, -1);
        }
        // Starting orientation; atan2 below uses only the ratio of its components, so its length
        // does not matter.
        Vector3 orientationVector = new Vector3(0, 1, 0);

        ArrayList<Double> correctedYawList = new ArrayList<>();

        // Zero-angle rotation, kept until the first tilt sample replaces it.
        Quaternion q_correction = new Quaternion(referenceVector, 0);

        int tiltIndex = 0;
        int gyroIndex = 0;
        int frameTimestampIndex = 0;

        Vector3 previousVector = null;
        long previousTimestamp = 0;
        long nextTiltTimestamp = 0;
        double previousRawYaw = 0;
        double yawUnwrapOffset = 0;
        double yawAccumulatedCorrection = 0;
        double initialYaw = 0;
        double frameAvgCorrectedYaw = 0;

        // ジャイロデータごとの処理
        while (gyroIndex < mGyroDatas.getSize()) {
            // 現在のタイムスタンプを取得
            GyroData gyroData = mGyroDatas.getData(gyroIndex);
            long timestamp = gyroData.getTimestamp();

            // 初回の処理 傾きを打ち消すためのクォータニオンを計算
            if (gyroIndex == 0) {
                // The first gyro sample always reads tilt samples 0 and 1: sample 0 sets the
                // initial correction and sample 1 gives the first switch time.
                Zenith tiltData = mTiltDatas.getZenith(tiltIndex);
                Vector3 tiltVec = tiltData.getTiltVec();
                Vector3 tiltDirection = new Vector3(tiltVec.getX(), tiltVec.getZ(), tiltVec.getY());  // 座標変換 傾きの軸とデバイスの座標軸の対応
                tiltDirection = tiltDirection.normalize();

                // 打ち消すための角度と軸を計算
                Vector3 rotationAxisForCorrection = tiltDirection.cross(referenceVector);  // 外積で軸を求める

                // A zero cross product means the tilt direction is already parallel to the
                // reference, so a zero-angle rotation about Y is used.
                if (rotationAxisForCorrection.length() == 0) {  // すでに一致している場合
                    rotationAxisForCorrection = new Vector3(0, 1, 0);
                    q_correction = new Quaternion(rotationAxisForCorrection, 0);
                } else {  // 角度を求めてクォータニオンを生成
                    rotationAxisForCorrection = rotationAxisForCorrection.normalize();
                    // The normalized cross product and the acos of the dot product of two unit
                    // vectors give the rotation carrying the tilt onto the reference; e.g. tilt
                    // (1,0,0) against (0,0,1) gives angle acos(0) = π/2.
                    double rotationAngle = Math.acos(tiltDirection.dot(referenceVector));
                    q_correction = new Quaternion(rotationAxisForCorrection, rotationAngle);
                }
                tiltIndex++;

                nextTiltTimestamp = mTiltDatas.getZenith(tiltIndex).getTimestamp();  // 次の傾きデータのタイムスタンプを取得
            } else {
                // ジャイロデータから角速度を取得
                Vector3 gyroVector = gyroData.getVec();
                gyroVector = new Vector3(gyroVector.getX(), gyroVector.getZ(), gyroVector.getY());  // 座標変換 ジャイロの軸とデバイスの座標軸の対応

                // 回転角度を計算
                double dt = (double) (timestamp - previousTimestamp) / 1000.0 / 1000.0 / 1000.0;  // 秒に変換
                // 外積で回転軸を求める
                double cx = previousVector.getY() * gyroVector.getZ() - previousVector.getZ() * gyroVector.getY();
                double cy = previousVector.getZ() * gyroVector.getX() - previousVector.getX() * gyroVector.getZ();
                double cz = previousVector.getX() * gyroVector.getY() - previousVector.getY() * gyroVector.getX();

                // ベクトルを更新 積分して角度を求めることと同じ
                double updatedX = previousVector.getX() + cx * dt;
                double updatedY = previousVector.getY() + cy * dt;
                double updatedZ = previousVector.getZ() + cz * dt;
                orientationVector = new Vector3(updatedX, updatedY, updatedZ);
            }

            // 時刻が次の傾きデータのタイムスタンプより大きい場合は次の傾きデータに切り替える
            if (timestamp >= nextTiltTimestamp) {
                if (tiltIndex < mTiltDatas.getSize()) {
                    Zenith tiltData = mTiltDatas.getZenith(tiltIndex);
                    Vector3 tiltVec = tiltData.getTiltVec();
                    Vector3 tiltDirection = new Vector3(tiltVec.getX(), tiltVec.getZ(), tiltVec.getY());  // 座標変換 傾きの軸とデバイスの座標軸の対応
                    tiltDirection = tiltDirection.normalize();

                    // 打ち消すための角度と軸を計算
                    Vector3 rotationAxisForCorrection = tiltDirection.cross(referenceVector); // 外積で軸を求める

                    if (rotationAxisForCorrection.length() == 0) {  // すでに一致している場合
                        rotationAxisForCorrection = new Vector3(0, 1, 0);
                        q_correction = new Quaternion(rotationAxisForCorrection, 0);
                    } else {  // 角度を求めてクォータニオンを生成
                        rotationAxisForCorrection = rotationAxisForCorrection.normalize();
                        double rotationAngle = Math.acos(tiltDirection.dot(referenceVector));
                        q_correction = new Quaternion(rotationAxisForCorrection, rotationAngle);
                    }
                    tiltIndex++;

                    // After the last tilt sample nextTiltTimestamp keeps its old value, so later
                    // gyro samples still enter this block, but the size check above stops further
                    // reads.
                    if (tiltIndex < mTiltDatas.getSize()) {
                        nextTiltTimestamp = mTiltDatas.getZenith(tiltIndex).getTimestamp();  // 次の傾きデータのタイムスタンプを取得
                    }
                }
            }

            // クォータニオンで回転を適用
            Vector3 correctedVector = q_correction.toMatrix().multi(orientationVector);

            double rawYaw;
            rawYaw = Math.atan2(-correctedVector.getY(), correctedVector.getX());

            // The first gyro sample's yaw becomes the zero reference for the gyro pass.
            if (gyroIndex == 0) {
                initialYaw = rawYaw;
                previousRawYaw = initialYaw;
            }
            // yawの不連続点を検出して補正
            double deltaYaw = rawYaw - previousRawYaw;
            // A step larger than the threshold between consecutive raw yaws counts as a wrap
            // across ±π, so 2π is moved into the running offset; e.g. raw yaw going from 3.1 to
            // -3.1 (delta -6.2) adds 2π, giving about 3.18 instead of -3.1.
            if (deltaYaw > 5.235987755982989) {
                yawUnwrapOffset -= 2.0 * Math.PI;
            } else if (deltaYaw < -5.235987755982989) {
                yawUnwrapOffset += 2.0 * Math.PI;
            }

            double correctedYaw;
            if (mVideoTopBottomCorrection == VideoTopBottomCorrection.APPLY) {
                // APPLY mode subtracts the running sum of earlier corrected yaws divided by a
                // constant, a feedback term that pulls the output back toward zero over time.
                correctedYaw = rawYaw + yawUnwrapOffset - initialYaw - yawAccumulatedCorrection / 318.3098861837907D;
                yawAccumulatedCorrection += correctedYaw;
            } else {
                correctedYaw = rawYaw + yawUnwrapOffset - initialYaw;
            }
            previousRawYaw = rawYaw;

            if (isVdstReverse) {
                correctedYaw = -correctedYaw;
            }

            // correctedYawList ends with one entry per gyro sample, aligned with the mGyroDatas
            // indices used below.
            correctedYawList.add(correctedYaw);

            previousVector = orientationVector;
            previousTimestamp = timestamp;

            gyroIndex++;
        }

        // Frame timestamps must ascend, since frameTimestampIndex only moves forward from one
        // frame to the next.
        for (int i = 0; i < mFrameTimestampDatas.getSize(); i++) {
            // フレームタイムスタンプごとの処理
            long frameTimestamp = mFrameTimestampDatas.getData(i);
            while (frameTimestampIndex < mGyroDatas.getSize()) {
                if (frameTimestampIndex == 0) {
                    // A frame before the first gyro sample takes the first gyro yaw.
                    if (frameTimestamp < mGyroDatas.getData(frameTimestampIndex).getTimestamp()) {
                        frameAvgCorrectedYaw = correctedYawList.get(frameTimestampIndex);
                        break;
                    }
                } else{
                    if (mGyroDatas.getData(frameTimestampIndex - 1).getTimestamp() <= frameTimestamp &&
                            frameTimestamp < mGyroDatas.getData(frameTimestampIndex).getTimestamp()) {

                        // Linear interpolation between the bracketing gyro samples; e.g. samples
                        // at 100 and 200 with yaws 0.2 and 0.4 give 0.3 for a frame at 150.
                        long deltaTimestamp = frameTimestamp - mGyroDatas.getData(frameTimestampIndex - 1).getTimestamp();
                        long timestampRange = mGyroDatas.getData(frameTimestampIndex).getTimestamp() - mGyroDatas.getData(frameTimestampIndex - 1).getTimestamp();
                        double yawDifference = correctedYawList.get(frameTimestampIndex) - correctedYawList.get(frameTimestampIndex - 1);

                        if (timestampRange == 0) {
                            frameAvgCorrectedYaw = correctedYawList.get(frameTimestampIndex - 1);  // Avoid division by zero if timestampRange is zero
                        } else {
                            frameAvgCorrectedYaw = correctedYawList.get(frameTimestampIndex - 1) + yawDifference * deltaTimestamp / timestampRange;
                        }
                        break;
                    }
                }

                // A frame after the last gyro sample ends the scan without a match and reuses the
                // previous frame's yaw; the index then stays at the end for every later frame.
                frameTimestampIndex++;
            }
            // The first frame's yaw becomes the new zero, so the list starts at 0 or π.
            if (i == 0) {
                initialYaw = frameAvgCorrectedYaw;
            }

            // π is added for a non-front direction without reversed vdst, and for the front
            // direction with reversed vdst.
            if (!isVdstReverse) {
                if (isFrontDirection) {
                    mYawAngleList.add(frameAvgCorrectedYaw - initialYaw);
                } else {
                    mYawAngleList.add(frameAvgCorrectedYaw - initialYaw + Math.PI);
                }
            } else {
                if (isFrontDirection) {
                    mYawAngleList.add(frameAvgCorrectedYaw - initialYaw + Math.PI);
                } else {
                    mYawAngleList.add(frameAvgCorrectedYaw - initialYaw);
                }
            }
        }
    }


    private static final double frequencyCutOff = 0.1;

    private static final double frequencySampling = 30;

    private static final double frequencyGyroSampling = 200;

    /**
     * Returns the field itself, null when no gyro data was given.
     */
    public ArrayList<Double> getYawAngleList() {
        return mYawAngleList;
    }
}
