/*
 * Holds an animation as an ordered list of ViewPoint keyframes, with its id, type, name and
 * projection, and converts it to and from a JSONObject. Each point added by addViewPoint takes the
 * next value of terminalIndex, a counter that removal never lowers and that JSON saves and
 * restores. Lookups by index scan the points' stored indices, while startPoint and terminalPoint
 * use list positions. copy shares the other instance's point list, whereas clone builds a new list
 * of cloned points.
 */
package com.calnotor.animation;

import android.graphics.Bitmap;

import com.jalnevo.util.Vector2;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.model.Projection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimationInfo {
    public static final int ANIMATION_AUTO_ID = 90;
    public static final int ANIMATION_CUSTOM_ID = 100;
    static final String kManualAnimationName = "manual";
    /**
     * isEnabled requires at least this many points.
     */
    static final int kMinViewPointNumAsAnimation = 2;
    public int animationId;
    public String name;
    public String imageName;
    public AnimationType type;
    public Projection.ProjectionType projectionType;
    public List<ViewPoint> viewPoints;
    private static final String kAnimationTypePresetStr = "preset";
    private static final String kAnimationTypeManualStr = "manual";
    private static final String kAnimationTypeAutoStr = "auto";
    /**
     * The next index addViewPoint will hand out, not the index of the terminal point.
     */
    private int terminalIndex;

    public AnimationInfo(int animationId, String name, AnimationType
            type, Projection.ProjectionType projectionType, List<ViewPoint> viewPoints) {
        this.animationId = animationId;
        this.name = name;
        this.type = type;
        this.projectionType = projectionType;
        this.viewPoints = viewPoints;
        // The list must be non-null; the next generated index equals its size, so three given
        // points make the next added point index 3.
        terminalIndex = this.viewPoints.size();
    }

    /**
     * name and imageName stay null here, and the projection defaults to MIRROR_BALL.
     */
    public AnimationInfo(int animationId, AnimationType type) {
        this.animationId = animationId;
        this.type = type;
        viewPoints = new ArrayList<>();
        terminalIndex = 0;
        projectionType = Projection.ProjectionType.MIRROR_BALL;
    }

    public ViewPoint addViewPoint(double yaw, double pitch, Vector2 rotation,
                                  double angleOfView, float duration,
                                  TimingFunction timingFunction, ViewPoint.AnimationDirection direction,
                                  Bitmap image) {
        // The new point is appended at the end, so it becomes the terminal point.
        int index = generateIndex();
        ViewPoint viewPoint = new ViewPoint(index, yaw, pitch, rotation, angleOfView,
                duration, timingFunction, direction, image);
        viewPoints.add(viewPoint);
        return viewPoint;
    }

    public ViewPoint startPoint() {
        // Throws IndexOutOfBoundsException on an empty list, unlike terminalPoint, which returns
        // null.
        return viewPoints.get(0);
    }

    public ViewPoint terminalPoint() {
        int size = viewPoints.size();
        if (size == 0) {
            return null;
        }
        return viewPoints.get(size - 1);
    }

    /**
     * Matches the stored index, not the list position; after removing index 1 from points 0, 1, 2,
     * pointAtIndex(2) returns the point now at position 1. Returns null when nothing matches.
     */
    public ViewPoint pointAtIndex(int index) {
        ViewPoint retViewPoint = null;
        for (ViewPoint viewPoint : viewPoints) {
            if (viewPoint.index == index) {
                retViewPoint = viewPoint;
                break;
            }
        }
        return retViewPoint;
    }

    public void updateTerminal(Vector2 rotation, double angleOfView) {
        // Updates the point at the last list position.
        ViewPoint target = terminalPoint();
        if (target != null) {
            target.rotation = rotation;
            target.angleOfView = angleOfView;
        }
    }

    public void updateViewPointAtIndex(int index, Vector2 rotation, double
            angleOfView) {
        ViewPoint target = pointAtIndex(index);
        if (target != null) {
            target.rotation = rotation;
            target.angleOfView = angleOfView;
        }
    }

    public void updateViewPointAtIndex(int index, Vector2 rotation, double
            angleOfView, double duration) {
        ViewPoint target = pointAtIndex(index);
        if (target != null) {
            target.rotation = rotation;
            target.angleOfView = angleOfView;
            target.duration = duration;
        }
    }

    /**
     * terminalIndex is not lowered, so the removed index is not handed out again by addViewPoint.
     */
    public void removeViewPointAtIndex(int index) {
        ViewPoint target = pointAtIndex(index);
        if (target != null) {
            viewPoints.remove(target);
        }
    }

    public boolean isEnabled() {
        return viewPoints.size() >= kMinViewPointNumAsAnimation;
    }

    public List<ViewPoint> getViewPoints() {
        return viewPoints;
    }

    private int generateIndex() {
        // Post-increment: starting from 0, successive calls return 0, 1, 2.
        return terminalIndex++;
    }

    public double getDuration() {
        // Total of all point durations; an empty list gives 0.
        double total = 0;
        for (ViewPoint viewPoint : viewPoints) {
            total += viewPoint.duration;
        }
        return total;
    }

    public void copy(AnimationInfo info) {
        this.animationId = info.animationId;
        this.name = info.name;
        this.type = info.type;
        this.projectionType = info.projectionType;
        this.imageName = info.imageName;
        // The list is shared, not copied, so adding or removing points through either instance
        // affects both.
        this.viewPoints = info.viewPoints;
        this.terminalIndex = info.terminalIndex;
    }

    @Override
    public AnimationInfo clone() {
        AnimationInfo copyInfo = new AnimationInfo(animationId, type);
        copyInfo.copy(this);
        // Replaces the list that copy shared with new clones, so edits to the clone leave this
        // instance untouched.
        copyInfo.viewPoints = new ArrayList<>();
        for (ViewPoint viewPoint : viewPoints) {
            copyInfo.viewPoints.add(viewPoint.clone());
        }
        return copyInfo;
    }

    public int getViewPointIndex(ViewPoint viewPoint) {
        // Returns a list position, or -1 when absent, found through ViewPoint equality.
        return viewPoints.indexOf(viewPoint);
    }

    public enum AnimationType {
        kAnimationTypePreset(kAnimationTypePresetStr),
        kAnimationTypeManual(kAnimationTypeManualStr),
        kAnimationTypeAuto(kAnimationTypeAutoStr),
        /**
         * Its string is empty, so parse("") returns this constant.
         */
        kAnimationTypeTerminate("");
        String strType;

        AnimationType(final String strType) {
            this.strType = strType;
        }

        /**
         * An unknown or null string matches no constant and yields null.
         */
        public static AnimationType parse(String str) {
            for (AnimationType animationType : AnimationType.class
                    .getEnumConstants()) {
                if (animationType.strType.equals(str)) {
                    return animationType;
                }
            }
            return null;
        }
    }

    /**
     * Constant names serve as JSON keys through name(), so renaming one changes the stored format.
     */
    public enum AnimationInfoField {
        AnimationId,
        Type,
        ViewPoints,
        TerminalIndex,
        ProjectionType
    }

    /**
     * name and imageName are not written. Any exception, including a null projectionType reaching
     * getTypeId, is printed and turns the result into null.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(AnimationInfoField.AnimationId.name(), animationId);
            if (type != null) {
                jsonObject.put(AnimationInfoField.Type.name(), type.strType);
            }
            if (viewPoints != null) {
                JSONArray jsonArray = new JSONArray();
                for (ViewPoint viewPoint : viewPoints) {
                    JSONObject pointJson = viewPoint.getJSONObject();
                    jsonArray.put(pointJson);
                }
                jsonObject.put(AnimationInfoField.ViewPoints.name(), jsonArray);
            }

            jsonObject.put(AnimationInfoField.TerminalIndex.name(), terminalIndex);
            jsonObject.put(AnimationInfoField.ProjectionType.name(), projectionType.getTypeId());
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Missing keys leave their fields unchanged. On an exception the fields already set keep their
     * new values, and the rest keep their old ones.
     */
    public void setJSONObject(JSONObject jsonObject) {
        try {
            ViewPoint viewPoint;
            if (jsonObject.has(AnimationInfoField.AnimationId.name())) {
                animationId = jsonObject.getInt(AnimationInfoField.AnimationId.name());
            }
            if (jsonObject.has(AnimationInfoField.Type.name())) {
                type = AnimationType.parse(jsonObject.getString(AnimationInfoField.Type.name()));
            }
            if (jsonObject.has(AnimationInfoField.ViewPoints.name())) {
                JSONArray jsonArray = jsonObject.getJSONArray(AnimationInfoField.ViewPoints.name());
                List<ViewPoint> viewPoints = new ArrayList<>();
                for (int index = 0, count = jsonArray.length(); index < count; index++) {
                    JSONObject pointJson = jsonArray.getJSONObject(index);
                    viewPoint = new ViewPoint();
                    viewPoint.setJSONObject(pointJson);
                    viewPoints.add(viewPoint);
                }
                // Assigned only after every point has parsed, so a failure partway through the
                // array keeps the old list.
                this.viewPoints = viewPoints;
            }

            if (jsonObject.has(AnimationInfoField.TerminalIndex.name())) {
                terminalIndex = jsonObject.getInt(AnimationInfoField.TerminalIndex.name());
            }
            if (jsonObject.has(AnimationInfoField.ProjectionType.name())) {
                // A projection id that perse does not recognise is stored as whatever perse
                // returns for it.
                projectionType = Projection.ProjectionType.perse(jsonObject.getInt(AnimationInfoField.ProjectionType.name()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
