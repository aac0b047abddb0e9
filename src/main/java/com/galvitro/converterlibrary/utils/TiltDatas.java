/*
 * Holds a series of tilt samples and two flags derived from them. The byte constructor decodes a
 * header-prefixed blob, then scores the samples for reversal and sets the front-direction flag
 * from that result. The other constructor resamples an existing series onto frame timestamps by
 * interpolating neighbouring samples, leaving both flags at their defaults.
 */
package com.galvitro.converterlibrary.utils;

import com.galvitro.mathlibrary.math.Vector3;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TiltDatas {
    private static final int SENSOR_DATA_HEADER_SIZE = 16;
    private SensorDataHeader mHeader = null;
    private List<Zenith> mTiltDatas = new ArrayList<>();
    private boolean mReverseVdst = false;
    private boolean mFrontDirection = true;
    private float mPositiveScore;
    private float mNegativeScore;

    /**
     * Frame timestamps and tilt samples are both expected in ascending order: j is never reset, so
     * each frame resumes the search where the previous one stopped.
     */
    public TiltDatas(TiltDatas org, FrameTimestampDatas timestampDatas) {

        int org_size = org.getSize();
        int v_size = timestampDatas.getSize();
        Zenith before;
        Zenith after;
        int i = 0;
        int j = 0;

        // lastData is not reset per frame, so a frame with no bracketing pair repeats the previous
        // frame's value.
        Zenith lastData = null;

        Timber.tag("Stabilize")
                .d("TiltTimestampCorrectionDatas tiltDataSize = %d  TimestampDataSize =%d",
                   org_size, v_size);

        for (i = 0; i < v_size; i++) {
            long targetTime = timestampDatas.getData(i);
            // the tilt index carries over between frames (timestamps ascend)
            for (; j < org_size; j++) {
                if (0 == j) {
                    // A frame earlier than the first sample takes that sample unchanged.
                    if (targetTime < org.getZenith(j).getTimestamp()) {
                        lastData = org.getZenith(j);
                        break;
                    }
                } else if ((org.getZenith(j - 1).getTimestamp() <= targetTime) &&
                        (targetTime < org.getZenith(j).getTimestamp())) {
                    long dt = targetTime - org.getZenith(j - 1).getTimestamp();
                    long dT = org.getZenith(j).getTimestamp() -
                            org.getZenith(j - 1).getTimestamp();

                    if (dT == 0) {
                        lastData = org.getZenith(j - 1);
                        break;
                    }

                    before = org.getZenith(j - 1);
                    after = org.getZenith(j);

                    Vector3 beforeVec = before.getTiltVec().normalize();
                    Vector3 afterVec = after.getTiltVec().normalize();

                    Vector3 tmp = beforeVec.cross(afterVec);

                    // Parallel or opposite directions give a zero cross product and no axis, so
                    // the earlier sample is used as is.
                    if (tmp.length() <= 0.0) {
                        lastData = org.getZenith(j - 1);
                        break;
                    } else {
                        tmp = tmp.normalize();

                        // The angle between the two directions is scaled by dt/dT. With directions
                        // 90 degrees apart, dt = 5 and dT = 10, the rotation about the
                        // cross-product axis is 45 degrees.
                        double angle =
                                (Math.acos(beforeVec.dot(afterVec)) * dt) / ((double) dT);

                        Quaternion qInter = new Quaternion(tmp, angle);
                        Vector3 afterTiltVec = qInter.toMatrix().multi(beforeVec);

                        // The interpolated direction is multiplied by 16384 and stamped with the
                        // frame time, while copied samples keep their own timestamps.
                        lastData = new Zenith(afterTiltVec.getX() * 16384,
                                              afterTiltVec.getY() * 16384,
                                              afterTiltVec.getZ() * 16384,
                                              targetTime);
                        break;
                    }
                }
            }

            // The last sample is used only when nothing has been chosen yet, as when every frame
            // so far lies past it. With no samples at all, null is added.
            if (lastData == null && org_size > 0) {
                lastData = org.getZenith(org_size - 1);
            }
            if (lastData != null) {
                Timber.tag("Stabilize")
                        .d("timestampIndex = %d tiltDataIndex = %d Value: %f %f %f", i, j,
                           lastData.getX(), lastData.getY(), lastData.getZ());
            }
            mTiltDatas.add(lastData);
        }
    }

    public TiltDatas(byte[] rawData) {

        Timber.d("rawData size = %d", rawData.length);
        byte[] sensorDatasHeader = new byte[SENSOR_DATA_HEADER_SIZE];
        System.arraycopy(rawData, 0, sensorDatasHeader, 0, SENSOR_DATA_HEADER_SIZE);
        mHeader = new SensorDataHeader(sensorDatasHeader);
        short dataSize = mHeader.getUnitSize();
        for (int i = 0; i < mHeader.getCount(); i++) {

            byte[] data = new byte[dataSize];
            int quaternionDataposition = i * dataSize + SENSOR_DATA_HEADER_SIZE;
            try {
                // A record past the end of rawData is logged and left zero-filled.
                System.arraycopy(rawData, quaternionDataposition, data, 0, dataSize);
            } catch (Exception ex) {
                Timber.e(ex);
            }
            mTiltDatas.add(new Zenith(data, mHeader.getOrder()));
        }
        // detectReverse must run first because calcFrontDirection picks its reference axis from
        // mReverseVdst.
        detectReverse();
        calcFrontDirection();
    }

    public Zenith getZenith(int position) {
        if (mTiltDatas != null) {
            if (position < mTiltDatas.size()) {
                return mTiltDatas.get(position);
            }
        }
        return null;
    }

    public int getSize() {
        return mTiltDatas.size();
    }

    public boolean isReverseVdst() {
        return mReverseVdst;
    }

    public boolean isFrontDirection() {
        return mFrontDirection;
    }

    public float getPositiveScore() {
        return mPositiveScore;
    }

    public float getNegativeScore() {
        return mNegativeScore;
    }

    void detectReverse() {
        final double DEFAULT_SIDE_RATE_TH = 2.0;

        // score
        mReverseVdst = false;
        mPositiveScore = 0;
        mNegativeScore = 0;

        for (int i = 0; i < mTiltDatas.size(); ++i) {

            Zenith zenith_ = getZenith(i);
            float side = zenith_.sideRate();

            // Only samples whose side rate exceeds 2.0 vote, weighted by that rate. Negative Y
            // adds to the positive score, positive Y adds to the negative score, and zero Y adds
            // to neither. With votes of 3 at Y<0 and 2.5 at Y>0, reverse is set; a tie or no votes
            // leaves it false.
            if (side > DEFAULT_SIDE_RATE_TH) {
                if (zenith_.getY() < 0) {
                    mPositiveScore += side;
                }
                if (zenith_.getY() > 0) {
                    mNegativeScore += side;
                }
            }
        }
        // judge
        if (mPositiveScore > mNegativeScore) {
            mReverseVdst = true;
        }
    }

    void calcFrontDirection() {

        Vector3 reverseDirection;
        if (!mReverseVdst) {
            reverseDirection = new Vector3(0, 1, 0);
        } else {
            reverseDirection = new Vector3(0, -1, 0);
        }

        double margin = 0.0;
        for (int i = 0; i < mTiltDatas.size(); ++i) {
            // X and Z are swapped when building the vector.
            Vector3 vec = new Vector3(getZenith(i).getZ(),
                                      getZenith(i).getY(),
                                      getZenith(i).getX());

            Vector3 unitVec = vec.divide(vec.length());
            Vector3 unitVecRD = unitVec.cross(reverseDirection);
            // A sample off the reference line adds the squared X of the unit cross axis times sin
            // (1 - cos) plus cos; one perpendicular to the reference adds just that squared X. A
            // sample exactly along or against the reference adds 1.0.
            if (unitVecRD.length() != 0) {
                unitVecRD = unitVecRD.divide(unitVecRD.length());
                double cos = unitVec.dot(reverseDirection);
                double sin = 1 - cos;

                Vector3 trVec = unitVecRD;
                margin += trVec.getX() * trVec.getX() * sin + cos;
            } else {
                margin += 1.0;
            }
        }

        // A zero total, including an empty series, still counts as front.
        if (margin >= 0.0) {
            mFrontDirection = true;
        } else {
            mFrontDirection = false;
        }
    }

}
