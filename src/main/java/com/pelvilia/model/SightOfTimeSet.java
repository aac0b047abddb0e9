/*
 * Records a timeline of SightOfTime keyframes for one or two view windows and replays it. addTime
 * either appends, collapsing runs of identical views, or inserts and re-sorts by time.
 * getSightOfTime finds the view at any time by interpolating between neighbouring keyframes, and
 * uses the optional initial sight before the first keyframe. getSightPosition applies the view at
 * the time last given to setCurrentTime to one of two reused SightPosition objects, then updates
 * them for the projection type. The height and wipe values are only stored and returned here.
 */
package com.pelvilia.model;

import com.calnotor.model.Projection;
import com.bellatra.theta.opengl.model.SightPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SightOfTimeSet {
    private int mVerticalHeight;
    private double mExportHeight;
    private double mScreenHeight;
    private boolean mIsWithWipe;
    private SightOfTime mInitSightOfTime;
    /**
     * One reusable output per window, index 0 and index 1. getSightPosition returns the same
     * instance on every call, so each call overwrites what an earlier one returned.
     */
    private final SightPosition[] sights = new SightPosition[2];
    private long mCurrentTime;
    /**
     * A 16-float matrix passed to fillSight; nothing in this class reads it back.
     */
    private float[] mDummyProjectionMatrix = new float[16];
    private Projection.ProjectionType mProjectionType;
    /**
     * getSightOfTime and getIndex scan this list in ascending time order. The non-insert addTime
     * path appends without sorting, so callers must pass non-decreasing times there.
     */
    private ArrayList<SightOfTime> mSightOfTimeArray = new ArrayList<>(100);

    public SightOfTimeSet(Projection.ProjectionType projectionType, boolean isWithWipe) {
        mProjectionType = projectionType;
        sights[0] = new SightPosition();
        sights[1] = new SightPosition();
        mIsWithWipe = isWithWipe;
    }

    /**
     * initSights must be non-null. The initial sight always has time 0, and a null second sight
     * leaves the second-window fields at zero.
     */
    public void setInitSightOfTime(SightPosition initSights, SightPosition initSights2) {
        if (initSights2 != null) {
            mInitSightOfTime = new SightOfTime(0, initSights.getYaw(), initSights.getPitch(), initSights.getAngle(), initSights.getPosX(), initSights.getPosY(),
                    initSights2.getYaw(), initSights2.getPitch(), initSights2.getAngle(), initSights2.getPosX(), initSights2.getPosY());
        } else {
            mInitSightOfTime = new SightOfTime(0, initSights.getYaw(), initSights.getPitch(), initSights.getAngle(), initSights.getPosX(), initSights.getPosY());
        }
    }

    public void addTime(long time, SightPosition initSights, SightPosition initSight2) {
        addTime(time, initSights, initSight2, false);
    }

    /**
     * True when the last appended entry repeated its predecessor. For identical views at times 1,
     * 2 and 3, the list ends as [1, 3]: 2 is appended and sets the flag, then 3 replaces it.
     */
    private boolean mIsContinueSameSight;

    public void addTime(long time, SightPosition initSights, SightPosition initSight2, boolean insert) {
        SightOfTime sightOfTime;
        if (initSight2 != null) {
            sightOfTime = new SightOfTime(time, initSights.getYaw(), initSights.getPitch(), initSights.getAngle(), initSights.getPosX(), initSights.getPosY(),
                    initSight2.getYaw(), initSight2.getPitch(), initSight2.getAngle(), initSight2.getPosX(), initSight2.getPosY());
        } else {
            sightOfTime = new SightOfTime(time, initSights.getYaw(), initSights.getPitch(), initSights.getAngle(), initSights.getPosX(), initSights.getPosY());
        }
        int size = mSightOfTimeArray.size();
        if (insert == false) {
            if (size > 0) {
                // a run of identical sights keeps only its first and its latest entry
                if (mSightOfTimeArray.get(size - 1).hasSameAngleAndRotation(sightOfTime)) {
                    if (mIsContinueSameSight) {
                        mSightOfTimeArray.set(size - 1, sightOfTime);
                        return;
                    } else {
                        mIsContinueSameSight = true;
                    }
                } else {
                    mIsContinueSameSight = false;
                }
            }
            mSightOfTimeArray.add(sightOfTime);
        } else {
            // The insert path skips duplicate collapsing and leaves mIsContinueSameSight
            // untouched. It re-sorts the whole list ascending by time after each insert.
            mSightOfTimeArray.add(sightOfTime);
            Collections.sort(mSightOfTimeArray, new Comparator<SightOfTime>() {
                @Override
                public int compare(SightOfTime o1, SightOfTime o2) {
                    return o1.time < o2.time ? -1 : 1;
                }
            });
        }
    }

    /**
     * Collects matches first so the list is not changed while the index loop runs. SightOfTime
     * does not override equals, so remove drops exactly the collected objects.
     */
    public void deleteSightOfTime(long time) {
        ArrayList<SightOfTime> removeArray = new ArrayList<>();
        for (int i = 0; i < mSightOfTimeArray.size(); i++) {
            SightOfTime sightOfTime = mSightOfTimeArray.get(i);
            if (sightOfTime.time == time) {
                removeArray.add(sightOfTime);
            }
        }
        for (SightOfTime sightOfTime : removeArray) {
            mSightOfTimeArray.remove(sightOfTime);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the index is outside the list.
     */
    public void deleteSightOfTimeWithIndex(int index) {
        mSightOfTimeArray.remove(index);
    }

    /**
     * Entries at 1000 and 3000 queried at 1500 give ratio 500 / 2000 = 0.25 between them. Before
     * the first entry, it blends from the initial sight at time 0, or returns the first entry when
     * no initial sight is set. Exact matches return the stored object itself. Past the last entry
     * it returns that entry, and an empty list gives null.
     */
    public SightOfTime getSightOfTime(long time) {
        int iSize = mSightOfTimeArray.size();
        for (int i = 0; i < iSize; i++) {
            SightOfTime sightOfTime = mSightOfTimeArray.get(i);
            if (time == sightOfTime.time) {
                return sightOfTime;
            } else if (sightOfTime.time > time) {
                if (i > 0) {
                    SightOfTime initSightOfTime = mSightOfTimeArray.get(i - 1);
                    float ratio = (float) (time - initSightOfTime.time) / ((float) (sightOfTime.time - initSightOfTime.time));
                    return initSightOfTime.interpolate(sightOfTime, ratio);
                } else {
                    if (mInitSightOfTime == null) {
                        return sightOfTime;
                    } else {
                        float ratio = (float) (time - mInitSightOfTime.time) / ((float) (sightOfTime.time - mInitSightOfTime.time));
                        return mInitSightOfTime.interpolate(sightOfTime, ratio);
                    }
                }
            }
        }
        if (iSize > 0) {
            return mSightOfTimeArray.get(iSize - 1);
        }
        return null;
    }

    public void setCurrentTime(final long currentTime) {
        mCurrentTime = currentTime;
    }

    /**
     * Returns the position of the first entry strictly later than time, which comes after any
     * entries at the same time. It returns the size when no entry is later.
     */
    public int getIndex(long time) {
        int iSize = mSightOfTimeArray.size();
        for (int i = 0; i < iSize; i++) {
            if (mSightOfTimeArray.get(i).time > time) {
                return i;
            }
        }
        return iSize;
    }

    /**
     * windowNumber 0 selects the first field set and 1 the second; values above 1 overflow the
     * sights array. The result is null only when nothing is recorded.
     */
    public SightPosition getSightPosition(int windowNumber) {
        SightOfTime sightOfTime = getSightOfTime(mCurrentTime);
        if (sightOfTime == null) {
            return null;
        }
        SightPosition lSights = sights[windowNumber];
        if (windowNumber == 0) {
            lSights.setYaw(sightOfTime.yaw);
            lSights.setPitch(sightOfTime.pitch);
            lSights.setAngle(sightOfTime.angle, mProjectionType);
            lSights.setPosX(sightOfTime.posX);
            lSights.setPosY(sightOfTime.posY);
        } else {
            lSights.setYaw(sightOfTime.yaw2);
            lSights.setPitch(sightOfTime.pitch2);
            lSights.setAngle(sightOfTime.angle2, mProjectionType);
            lSights.setPosX(sightOfTime.posX2);
            lSights.setPosY(sightOfTime.posY2);
        }

        // The camera is updated from the new yaw, pitch and angle before fillSight runs.
        updateModels(lSights);
        lSights.fillSight(mDummyProjectionMatrix, mProjectionType);
        return lSights;
    }

    /**
     * MIRROR_BALL updates both camera angle and position, while the other three listed types
     * update angle only. Any other type leaves the camera as is.
     */
    private void updateModels(SightPosition lSights) {
        switch (mProjectionType) {
            case MIRROR_BALL:
                lSights.updateCameraAngleAndPosition();
                break;
            case RECTILINEAR:
                lSights.updateCameraAngle(mProjectionType);
                break;
            case EQUIRECTANGULAR:
                lSights.updateCameraAngle(mProjectionType);
                break;
            case LITTLE_PLANET:
                lSights.updateCameraAngle(mProjectionType);
                break;
            default:
                break;
        }
    }

    /**
     * Removes only the keyframes; the initial sight, the heights and the continuation flag keep
     * their values.
     */
    public void clear() {
        mSightOfTimeArray.clear();
    }

    public boolean isRecorded() {
        return mSightOfTimeArray.size() > 0;
    }

    public int getVerticalHeight() {
        return mVerticalHeight;
    }

    public void setVerticalHeight(int verticalHeight) {
        this.mVerticalHeight = verticalHeight;
    }

    public double getExportHeight() {
        return mExportHeight;
    }

    public void setExportHeight(double height) {
        mExportHeight = height;
    }

    public double getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(double screenHeight) {
        mScreenHeight = screenHeight;
    }

    public boolean isWithWipe() {
        return mIsWithWipe;
    }

    /**
     * Returns -1 for an empty list. The last entry is the latest one only while the list is kept
     * in time order.
     */
    public long getLastRecordedTime() {
        int iSize = mSightOfTimeArray.size();
        if (iSize > 0) {
            return mSightOfTimeArray.get(iSize - 1).time;
        }
        return -1;
    }

    /**
     * Returns a new array of the times in list order, with one slot per entry.
     */
    public long[] getTimeList() {
        long[] values = new long[mSightOfTimeArray.size()];
        for (int i = 0; i < mSightOfTimeArray.size(); i++) {
            SightOfTime sightOfTime = mSightOfTimeArray.get(i);
            values[i] = sightOfTime.time;
        }
        return values;
    }
}
