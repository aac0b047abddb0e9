/*
 * Holds one animation viewpoint: a position in the view, a rotation pair, an angle of view, timing
 * values, an easing curve, a direction and an optional thumbnail bitmap. The constructors fill
 * different subsets of these fields, and every constructor that takes no keyTime argument sets
 * keyTime to -1. copy and clone duplicate a viewpoint, with clone going through the protected
 * empty constructor. getJSONObject and setJSONObject convert between the fields and a JSONObject
 * keyed by ViewPointField names. Easing curves are stored as ViewPointGenerator strings, and
 * directions as each AnimationDirection's string.
 */
package com.calnotor.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jalnevo.util.Vector2;
import com.calnotor.CalnoTorApplication;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.pelvilia.view.utils.BitmapUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewPoint {

    /**
     * These strings are what getJSONObject writes under the Direction key and what
     * AnimationDirection.parse matches against, so changing one changes the stored form.
     */
    static final private String kDirectionUpStr = "up";
    static final private String kDirectionDownStr = "down";
    static final private String kDirectionRightStr = "right";
    static final private String kDirectionLeftStr = "left";
    static final private String kDirectionShortStr = "short";
    static final private String kDirectionLongStr = "long";
    public AnimationDirection direction;
    public TimingFunction easingType;
    public int index;
    public double posXInView;
    public double posYInView;
    public Vector2 rotation;
    public double angleOfView;
    /**
     * Stored as a double even though two constructors take a float duration and widen it here.
     */
    public double duration;
    public Bitmap image;
    /**
     * Set only by the display-centered constructor, copy and setJSONObject; the other constructors
     * leave it at 0.
     */
    public double delayTime;
    /**
     * Left at -1 unless the keyTime constructor, copy or a KeyTime key in setJSONObject supplies a
     * value.
     */
    public double keyTime;

    static final private int kIndexDefault = 0;
    /**
     * delayTime is not a parameter here, so it keeps its default of 0.
     */
    public ViewPoint(
            int index,
            double posXInView, double posYInView,
            Vector2 rotation, double angleOfView,
            float duration,
            TimingFunction easingType,
            AnimationDirection direction,
            Bitmap image
    ) {
        this.index = index;
        this.posXInView = posXInView;
        this.posYInView = posYInView;
        this.rotation = rotation;
        this.angleOfView = angleOfView;
        this.duration = duration;
        this.direction = direction;
        this.easingType = easingType;
        this.image = image;
        this.keyTime = -1.0f;
    }

    /**
     * Same as the indexed form but uses kIndexDefault (0) for index, and it takes duration as a
     * double.
     */
    public ViewPoint(
            double posXInView, double posYInView,
            Vector2 rotation, double angleOfView,
            double duration,
            TimingFunction easingType,
            AnimationDirection direction,
            Bitmap image
    ) {
        this.index = kIndexDefault;
        this.posXInView = posXInView;
        this.posYInView = posYInView;
        this.rotation = rotation;
        this.angleOfView = angleOfView;
        this.duration = duration;
        this.direction = direction;
        this.easingType = easingType;
        this.image = image;
        this.keyTime = -1.0f;
    }

    /**
     * Takes no position or image: the position is derived from the raw display size and image is
     * null.
     */
    public ViewPoint(
            int index,
            Vector2 rotation, double angleOfView,
            double duration,
            TimingFunction easingType,
            AnimationDirection direction,
            double delayTime
    ) {
        double posXInView;
        double posYInView;

        int width = 0;
        int height = 0;

        // Position defaults to the center of the raw display; stays 0 if the hidden API is unavailable
        try {
            Display display = ((WindowManager) CalnoTorApplication.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");

            // Method.invoke returns Object, so the result is unboxed through an Integer cast. If
            // the width call succeeds and the height call throws, width keeps its value and height
            // stays 0.
            width = (Integer) mGetRawW.invoke(display);
            height = (Integer) mGetRawH.invoke(display);
        } catch (Exception e) {
        }

        // Dividing by 2.0f keeps the fraction; for example, a 1080 by 1920 raw display gives 540.0
        // and 960.0, and a failed lookup gives 0.0 and 0.0.
        posXInView = width / 2.0f;
        posYInView = height / 2.0f;

        this.index = index;
        this.posXInView = posXInView;
        this.posYInView = posYInView;
        this.rotation = rotation;
        this.angleOfView = angleOfView;
        this.duration = duration;
        this.direction = direction;
        this.easingType = easingType;
        this.image = null;
        this.delayTime = delayTime;
        this.keyTime = -1.0f;
    }

    /**
     * The only public constructor that takes keyTime explicitly; delayTime stays 0.
     */
    public ViewPoint(
            int index,
            double posXInView, double posYInView,
            Vector2 rotation, double angleOfView,
            float duration,
            TimingFunction easingType,
            AnimationDirection direction,
            Bitmap image,
            double keyTime
    ) {
        this.index = index;
        this.posXInView = posXInView;
        this.posYInView = posYInView;
        this.rotation = rotation;
        this.angleOfView = angleOfView;
        this.duration = duration;
        this.direction = direction;
        this.easingType = easingType;
        this.image = image;
        this.keyTime = keyTime;
    }

    /**
     * Leaves every field except keyTime at its Java default, including a null rotation, so clone
     * fills it through copy before handing it out.
     */
    protected ViewPoint() {
        this.keyTime = -1.0f;
    }

    /**
     * Overwrites every field of this object from vp, including delayTime and keyTime.
     */
    public void copy(ViewPoint vp) {
        this.index = vp.index;
        this.posXInView = vp.posXInView;
        this.posYInView = vp.posYInView;
        // Builds a new Vector2 from vp.rotation, so the two viewpoints do not share one rotation
        // instance.
        this.rotation = new Vector2(vp.rotation);
        this.angleOfView = vp.angleOfView;
        this.duration = vp.duration;
        // A null image stays null; otherwise the result of Bitmap.createBitmap is stored instead
        // of the reference itself.
        this.image = vp.image == null ? null : Bitmap.createBitmap(vp.image);
        this.direction = vp.direction;
        this.easingType = vp.easingType;
        this.delayTime = vp.delayTime;
        this.keyTime = vp.keyTime;
    }

    @Override
    public ViewPoint clone() {
        // Does not call super.clone; the protected constructor plus copy produce the result.
        ViewPoint vp = new ViewPoint();
        vp.copy(this);
        return vp;
    }

    /**
     * Keys are the ViewPointField constant names, for example "PosXInView", and rotation is split
     * into RotationX and RotationY. Any exception while building, such as a null rotation or
     * direction, is logged and the method returns null.
     */
    public JSONObject getJSONObject() {
        // The map is rebuilt on each call and is the inverse of the one in setJSONObject, so the
        // strings read back as the same curves.
        Map<TimingFunction, String> mapEasingType = new HashMap<TimingFunction, String>();
        mapEasingType.put(TimingFunction.LINEAR, ViewPointGenerator.kEasingFunctionLinearStr);
        mapEasingType.put(TimingFunction.QUART_IN, ViewPointGenerator.kEasingFunctionQuartInStr);
        mapEasingType.put(TimingFunction.QUART_OUT, ViewPointGenerator.kEasingFunctionQuartOutStr);
        mapEasingType.put(TimingFunction.QUAD_IN_OUT, ViewPointGenerator.kEasingFunctionQuadInOutStr);
        mapEasingType.put(TimingFunction.EXPO_IN_OUT, ViewPointGenerator.kEasingFunctionExpoInOutStr);
        mapEasingType.put(TimingFunction.BACK_IN_OUT, ViewPointGenerator.kEasingFunctionBackInOutStr);
        mapEasingType.put(TimingFunction.QUAD_IN, ViewPointGenerator.kEasingFunctionQuadInStr);
        mapEasingType.put(TimingFunction.QUAD_OUT, ViewPointGenerator.kEasingFunctionQuadOutStr);

        try {
            JSONObject json = new JSONObject();
            json.put(ViewPointField.Index.name(), this.index);
            json.put(ViewPointField.PosXInView.name(), this.posXInView);
            json.put(ViewPointField.PosYInView.name(), this.posYInView);
            json.put(ViewPointField.RotationX.name(), this.rotation.x);
            json.put(ViewPointField.RotationY.name(), this.rotation.y);
            json.put(ViewPointField.AngleOfView.name(), this.angleOfView);
            json.put(ViewPointField.Duration.name(), this.duration);
            json.put(ViewPointField.Direction.name(), this.direction.strDir);

            // A curve missing from the map, or a null easingType, is written as the linear string.
            String strEasingType = mapEasingType.get(easingType);
            if (strEasingType == null) {
                strEasingType = ViewPointGenerator.kEasingFunctionLinearStr;
            }
            json.put(ViewPointField.EasingType.name(), strEasingType);
            json.put(ViewPointField.DelayTime.name(), this.delayTime);
            json.put(ViewPointField.KeyTime.name(), this.keyTime);

            // The thumbnail is optional: if encoding throws, the error is logged, the key is left
            // out and the rest of the object is still returned.
            if (this.image != null) {
                String strBmp = null;
                try {
                    strBmp = BitmapUtil.getStringFromBitmap(image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (strBmp != null) {
                    json.put(ViewPointField.Thumbnail.name(), strBmp);
                }
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * These constant names are the exact JSON keys that are both written and read, so renaming a
     * constant changes the stored format.
     */
    enum ViewPointField {
        Index,
        PosXInView,
        PosYInView,
        RotationX,
        RotationY,
        AngleOfView,
        Duration,
        Direction,
        EasingType,
        DelayTime,
        KeyTime,
        Thumbnail
    }

    /**
     * Only keys that are present overwrite fields, except rotation. The outer catch means an
     * exception partway, such as a key holding the wrong type, leaves earlier fields updated and
     * later fields untouched.
     */
    public void setJSONObject(JSONObject json) {
        try {
            Log.d("test", "setJSONObject");
            //set index
            if (json.has(ViewPointField.Index.name()))
                this.index = json.getInt(ViewPointField.Index.name());

            //set posXInView
            if (json.has(ViewPointField.PosXInView.name()))
                this.posXInView = json.getDouble(ViewPointField.PosXInView.name());

            //set posYInView
            if (json.has(ViewPointField.PosYInView.name()))
                this.posYInView = json.getDouble(ViewPointField.PosYInView.name());

            //set rotation
            double rotationX = json.has(ViewPointField.RotationX.name()) ? json.getDouble(ViewPointField.RotationX.name()) : 0.0;
            // Rotation is always replaced: a missing component becomes 0.0, so a JSON object with
            // neither key resets rotation to (0, 0).
            double rotationY = json.has(ViewPointField.RotationY.name()) ? json.getDouble(ViewPointField.RotationY.name()) : 0.0;
            Vector2 rotation = new Vector2(rotationX, rotationY);
            this.rotation = rotation;

            //set angleOfView
            if (json.has(ViewPointField.AngleOfView.name()))
                this.angleOfView = json.getDouble(ViewPointField.AngleOfView.name());

            //set duration
            if (json.has(ViewPointField.Duration.name()))
                this.duration = json.getDouble(ViewPointField.Duration.name());

            //set direction
            if (json.has(ViewPointField.Direction.name()))
                this.direction = AnimationDirection.parse(json.getString(ViewPointField.Direction.name()));

            //set easingType
            Map<String, TimingFunction> mapEasingType = new HashMap<String, TimingFunction>();
            // Reverse of the map in getJSONObject; the two must list the same pairs for easing to
            // survive a round trip.
            mapEasingType.put(ViewPointGenerator.kEasingFunctionLinearStr, TimingFunction.LINEAR);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionQuartInStr, TimingFunction.QUART_IN);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionQuartOutStr, TimingFunction.QUART_OUT);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionQuadInOutStr, TimingFunction.QUAD_IN_OUT);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionExpoInOutStr, TimingFunction.EXPO_IN_OUT);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionBackInOutStr, TimingFunction.BACK_IN_OUT);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionQuadInStr, TimingFunction.QUAD_IN);
            mapEasingType.put(ViewPointGenerator.kEasingFunctionQuadOutStr, TimingFunction.QUAD_OUT);

            if (json.has(ViewPointField.EasingType.name())) {
                // An unrecognized string becomes LINEAR, while an absent key keeps the current
                // easingType.
                this.easingType = mapEasingType.get(json.getString(ViewPointField.EasingType.name()));
                if (this.easingType == null)
                    this.easingType = TimingFunction.LINEAR;
            }

            //set delayTime
            if (json.has(ViewPointField.DelayTime.name()))
                this.delayTime = json.getDouble(ViewPointField.DelayTime.name());

            //set keyTime
            if(json.has(ViewPointField.KeyTime.name())){
                // Read as a double, so a stored -1 comes back as -1.0 and keeps its meaning of no
                // key time.
                this.keyTime = json.getDouble(ViewPointField.KeyTime.name());
            }

            //set image(not-must)
            if (json.has(ViewPointField.Thumbnail.name())) {
                try {
                    // A decoding failure is caught here and logged, so image keeps its previous
                    // value and the exception does not reach the outer catch.
                    this.image = BitmapUtil.getBitmapFromString(json.getString(ViewPointField.Thumbnail.name()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each constant carries the string used for it in JSON; strDir is the link between the enum
     * and stored data.
     */
    public enum AnimationDirection {
        kDirectionUp(kDirectionUpStr)
        , kDirectionDown(kDirectionDownStr)
        , kDirectionRight(kDirectionRightStr)
        , kDirectionLeft(kDirectionLeftStr)
        , kDirectionShort(kDirectionShortStr)
        , kDirectionLong(kDirectionLongStr)
        , kDirectionTerminate("")
        ;

        private String strDir;

        AnimationDirection(String strDir) {
            this.strDir = strDir;
        }

        /**
         * Scans the constants in declaration order and returns the first whose strDir equals the
         * argument. It returns null when nothing matches, including for a null argument, so
         * setJSONObject can set direction to null.
         */
        public static AnimationDirection parse(String strDir) {
            for (AnimationDirection e : AnimationDirection.class.getEnumConstants()) {
                if (e.strDir.equals(strDir)) {
                    return e;
                }
            }

            return null;
        }
    }
}
