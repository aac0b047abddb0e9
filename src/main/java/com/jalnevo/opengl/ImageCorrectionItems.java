package com.jalnevo.opengl;

import android.util.Log;

import org.json.JSONObject;

/**
 * calibration item class of image correction
 */
public class ImageCorrectionItems {

    /**
     * Every value below is a float compared and clamped against these bounds; the default is also
     * the value omitted from getSettingJson.
     */
    private static final String TAG = "ImageCorrectionItems";

    // brightness const value
    public static final float CORRECTION_BRIGHTNESS_MIN = -0.3f;
    public static final float CORRECTION_BRIGHTNESS_DEFAULT = 0.0f;
    public static final float CORRECTION_BRIGHTNESS_MAX = 0.3f;

    // contrast const value
    public static final float CORRECTION_CONTRAST_MIN = 0.7f;
    public static final float CORRECTION_CONTRAST_DEFAULT = 1.0f;
    public static final float CORRECTION_CONTRAST_MAX = 2.0f;

    // saturation const value
    public static final float CORRECTION_SATURATION_MIN = 0.3f;
    public static final float CORRECTION_SATURATION_DEFAULT = 1.0f;
    public static final float CORRECTION_SATURATION_MAX = 1.7f;

    // exposure const value
    public static final float CORRECTION_EXPOSURE_MIN = -1.2f;
    public static final float CORRECTION_EXPOSURE_DEFAULT = 0.0f;
    public static final float CORRECTION_EXPOSURE_MAX = 1.2f;

    // white balance const value
    public static final float CORRECTION_WHITE_BALANCE_MIN = 3800f;
    public static final float CORRECTION_WHITE_BALANCE_DEFAULT = 5000f;
    public static final float CORRECTION_WHITE_BALANCE_MAX = 12000f;

    // highlight const value
    public static final float CORRECTION_HIGHLIGHT_MIN = 0f;
    /**
     * The highlight default equals its maximum, so from the default it can only be lowered.
     */
    public static final float CORRECTION_HIGHLIGHT_DEFAULT = 1f;
    public static final float CORRECTION_HIGHLIGHT_MAX = 1f;

    // shadow const value
    public static final float CORRECTION_SHADOW_MIN = 0f;
    public static final float CORRECTION_SHADOW_DEFAULT = 0f;
    public static final float CORRECTION_SHADOW_MAX = 1f;

    // mBrightness value
    private float mBrightness;

    // contrast value
    private float mContrast;

    // saturation value
    private float mSaturation;

    // exposure value
    private float mExposure;

    // shadow value
    private float mShadow;

    // hightlight value
    private float mHighlight;

    // color temperature value
    private float mTemperature;

    // drawing value derived from the color temperature
    private float mDrawTemperature;

    /**
     * Type of calibration
     */
    public enum ImageCorrectionItemType {
        /**
         * Each number must match the position of its name in DESCRIPTIONS, because toString
         * indexes that array with it.
         */
        BRIGHTNESS(0),
        CONTRAST(1),
        SATURATION(2),
        EXPOSURE(3),
        WHITE_BALANCE(4),
        HIGHLIGHT(5),
        SHADOW(6);

        private final int mType;

        /**
         * Constructor
         *
         * @param type calibration int value
         */
        ImageCorrectionItemType(final int type) {
            this.mType = type;
        }

        /**
         * type name array
         */
        private static final String[] DESCRIPTIONS = {
                "Brightness",
                "Contrast",
                "Saturation",
                "Exposure",
                "Color_temp",
                "Highlight",
                "Shadow",
        };

        /**
         * Return values set on specified type.
         *
         * @return type name
         */
        public String toString() {
            // These names are also the JSON keys written and read below, so renaming one means
            // JSON holding the old key is no longer read back.
            return DESCRIPTIONS[mType];
        }
    }

    /**
     * Constructor
     */
    public ImageCorrectionItems() {
        // Starts from defaults, so getSettingJson returns null until something changes.
        init();
    }

    /**
     * Constructor
     *
     * @param brightness   brightness value
     * @param contrast     contrast value
     * @param saturation   saturation value
     * @param exposure     exposure value
     * @param whiteBalance white balance value
     * @param highlight    highlight value
     * @param shadow       shadow value
     */
    public ImageCorrectionItems(final float brightness,
                                final float contrast,
                                final float saturation,
                                final float exposure,
                                final float whiteBalance,
                                final float highlight,
                                final float shadow) {
        // Only the temperature is clamped here; the other arguments are stored as given, even when
        // out of range.
        this.mBrightness = brightness;
        this.mContrast = contrast;
        this.mSaturation = saturation;
        this.mExposure = exposure;
        setTemperature(whiteBalance);
        this.mHighlight = highlight;
        this.mShadow = shadow;
    }

    /**
     * Set each value to default value
     */
    public void init() {
        mBrightness = CORRECTION_BRIGHTNESS_DEFAULT;
        mContrast = CORRECTION_CONTRAST_DEFAULT;
        mSaturation = CORRECTION_SATURATION_DEFAULT;
        mExposure = CORRECTION_EXPOSURE_DEFAULT;
        // Goes through the setter so mDrawTemperature is recomputed; at the default it becomes 0.
        setTemperature(CORRECTION_WHITE_BALANCE_DEFAULT);
        mHighlight = CORRECTION_HIGHLIGHT_DEFAULT;
        mShadow = CORRECTION_SHADOW_DEFAULT;
    }

    /**
     * @return the mBrightness
     */
    public float getBrightness() {
        return mBrightness;
    }

    /**
     * Each mBrightness set to a range of values to use or less
     *
     * @param brightness the mBrightness to set
     */
    public void setBrightness(final float brightness) {
        // Out-of-range values snap to the nearest bound. NaN fails both comparisons and is stored
        // unchanged.
        mBrightness = brightness;
        if (mBrightness < CORRECTION_BRIGHTNESS_MIN) {
            mBrightness = CORRECTION_BRIGHTNESS_MIN;
        } else if (mBrightness > CORRECTION_BRIGHTNESS_MAX) {
            mBrightness = CORRECTION_BRIGHTNESS_MAX;
        }
    }

    /**
     * @return the mContrast
     */
    public float getContrast() {
        return mContrast;
    }

    /**
     * Each mContrast set to a range of values to use or less
     *
     * @param contrast the mContrast to set
     */
    public void setContrast(final float contrast) {
        mContrast = contrast;
        if (mContrast < CORRECTION_CONTRAST_MIN) {
            mContrast = CORRECTION_CONTRAST_MIN;
        } else if (mContrast > CORRECTION_CONTRAST_MAX) {
            mContrast = CORRECTION_CONTRAST_MAX;
        }
    }

    /**
     * @return the mSaturation
     */
    public float getSaturation() {
        return mSaturation;
    }

    /**
     * Each mSaturation set to a range of values to use or less
     *
     * @param saturation the mSaturation to set
     */
    public void setSaturation(final float saturation) {
        mSaturation = saturation;
        if (mSaturation < CORRECTION_SATURATION_MIN) {
            mSaturation = CORRECTION_SATURATION_MIN;
        } else if (mSaturation > CORRECTION_SATURATION_MAX) {
            mSaturation = CORRECTION_SATURATION_MAX;
        }
    }

    /**
     * @return the mExposure
     */
    public float getExposure() {
        return mExposure;
    }

    /**
     * Each mExposure set to a range of values to use or less
     *
     * @param exposure the mExposure to set
     */
    public void setExposure(final float exposure) {
        mExposure = exposure;
        if (mExposure < CORRECTION_EXPOSURE_MIN) {
            mExposure = CORRECTION_EXPOSURE_MIN;
        } else if (mExposure > CORRECTION_EXPOSURE_MAX) {
            mExposure = CORRECTION_EXPOSURE_MAX;
        }
    }

    /**
     * @return the mTemperature
     */
    public float getTemperature() {
        return mTemperature;
    }

    /**
     * @return the mDrawTemperature
     */
    public float getDrawTemperature() {
        return mDrawTemperature;
    }

    /**
     * the mTemperature set to a range of values to use or less
     *
     * @param whiteBalance the mTemperature to set
     */
    public void setTemperature(final float whiteBalance) {
        // Every path that changes the temperature calls this, so mTemperature and mDrawTemperature
        // always stay in step.
        mTemperature = whiteBalance;
        if (this.mTemperature < CORRECTION_WHITE_BALANCE_MIN) {
            this.mTemperature = CORRECTION_WHITE_BALANCE_MIN;
        } else if (this.mTemperature > CORRECTION_WHITE_BALANCE_MAX) {
            this.mTemperature = CORRECTION_WHITE_BALANCE_MAX;
        }
        // scale factor differs below and above the default temperature
        double diff = 0.00006;
        // The scale is steeper below the default, because the range below it is shorter (1200
        // against 7000).
        if (this.mTemperature < CORRECTION_WHITE_BALANCE_DEFAULT) {
            diff = 0.0004;
        }
        // Worked values: 3800 gives 0.0004 * -1200 = -0.48, 12000 gives 0.00006 * 7000 = 0.42, and
        // 5000 gives 0.
        mDrawTemperature = (float) (diff * (this.mTemperature - CORRECTION_WHITE_BALANCE_DEFAULT));
    }

    /**
     * @return the mHighlight
     */
    public float getHighlight() {
        return mHighlight;
    }

    /**
     * Each mHighlight set to a range of values to use or less
     *
     * @param highlight the mHighlight to set
     */
    public void setHighlight(final float highlight) {
        mHighlight = highlight;
        if (mHighlight < CORRECTION_HIGHLIGHT_MIN) {
            mHighlight = CORRECTION_HIGHLIGHT_MIN;
        } else if (mHighlight > CORRECTION_HIGHLIGHT_MAX) {
            mHighlight = CORRECTION_HIGHLIGHT_MAX;
        }
    }

    /**
     * @return the mShadow
     */
    public float getShadow() {
        return mShadow;
    }

    /**
     * Each mShadow set to a range of values to use or less
     *
     * @param shadow the mShadow to set
     */
    public void setShadow(final float shadow) {
        mShadow = shadow;
        if (mShadow < CORRECTION_SHADOW_MIN) {
            mShadow = CORRECTION_SHADOW_MIN;
        } else if (mShadow > CORRECTION_SHADOW_MAX) {
            mShadow = CORRECTION_SHADOW_MAX;
        }
    }

    /**
     * Transfer of correction information
     * @param src correction information created copy source
     */
    public void setValues(final ImageCorrectionItems src) {
        // Raw copy without clamping except for the temperature, which goes through setTemperature
        // to refresh the draw value. A null src throws.
        mBrightness = src.getBrightness();
        mContrast = src.getContrast();
        mSaturation = src.getSaturation();
        mExposure = src.getExposure();
        setTemperature(src.getTemperature());
        mHighlight = src.getHighlight();
        mShadow = src.getShadow();
    }

    /**
     * returns a value of the specified correction type
     * @param itemType correction type
     * @return correction value
     */
    public float getValue(final ImageCorrectionItemType itemType) {
        // Enum equals with a null argument returns false, so a null type falls through to the log
        // and returns 0.0f. That result cannot be told apart from a real value of 0.
        if (ImageCorrectionItemType.EXPOSURE.equals(itemType)) {
            return getExposure();
        } else if (ImageCorrectionItemType.CONTRAST.equals(itemType)) {
            return getContrast();
        } else if (ImageCorrectionItemType.WHITE_BALANCE.equals(itemType)) {
            return getTemperature();
        } else if (ImageCorrectionItemType.HIGHLIGHT.equals(itemType)) {
            return getHighlight();
        } else if (ImageCorrectionItemType.SHADOW.equals(itemType)) {
            return getShadow();
        } else if (ImageCorrectionItemType.BRIGHTNESS.equals(itemType)) {
            return getBrightness();
        } else if (ImageCorrectionItemType.SATURATION.equals(itemType)) {
            return getSaturation();
        } else {
            Log.d(TAG, "getValue() Error: " + itemType);
        }
        return 0.0f;
    }

    /**
     * Specified correction of set the correction type value
     * @param itemType correction type
     * @param value correction value
     */
    public void setValue(final ImageCorrectionItemType itemType, final float value) {
        // A null or unmatched type is only logged, and no value changes.
        if (ImageCorrectionItemType.EXPOSURE.equals(itemType)) {
            setExposure(value);
        } else if (ImageCorrectionItemType.CONTRAST.equals(itemType)) {
            setContrast(value);
        } else if (ImageCorrectionItemType.WHITE_BALANCE.equals(itemType)) {
            setTemperature(value);
        } else if (ImageCorrectionItemType.HIGHLIGHT.equals(itemType)) {
            setHighlight(value);
        } else if (ImageCorrectionItemType.SHADOW.equals(itemType)) {
            setShadow(value);
        } else if (ImageCorrectionItemType.BRIGHTNESS.equals(itemType)) {
            setBrightness(value);
        } else if (ImageCorrectionItemType.SATURATION.equals(itemType)) {
            setSaturation(value);
        } else {
            Log.d(TAG, "setValue() Error: " + itemType);
        }
    }

    /**
     * @brief returns a setting information JSON object (shooting)
     * @return setting information JSON object
     */
    public JSONObject getSettingJson() {
        int length = 0;
        final JSONObject json;
        try {
            json = new JSONObject();
            // Exact float comparison: only values that differ from the default constant are
            // written, as strings such as "0.1".
            if (mBrightness != CORRECTION_BRIGHTNESS_DEFAULT) {
                json.put(ImageCorrectionItemType.BRIGHTNESS.toString(),
                        String.valueOf(mBrightness));
                ++length;
            }
            if (mContrast != CORRECTION_CONTRAST_DEFAULT) {
                json.put(ImageCorrectionItemType.CONTRAST.toString(),
                        String.valueOf(mContrast));
                ++length;
            }
            if (mSaturation != CORRECTION_SATURATION_DEFAULT) {
                json.put(ImageCorrectionItemType.SATURATION.toString(),
                        String.valueOf(mSaturation));
                ++length;
            }
            if (mExposure != CORRECTION_EXPOSURE_DEFAULT) {
                json.put(ImageCorrectionItemType.EXPOSURE.toString(),
                        String.valueOf(mExposure));
                ++length;
            }
            if (mTemperature != CORRECTION_WHITE_BALANCE_DEFAULT) {
                json.put(ImageCorrectionItemType.WHITE_BALANCE.toString(),
                        String.valueOf(mTemperature));
                ++length;
            }
            if (mHighlight != CORRECTION_HIGHLIGHT_DEFAULT) {
                json.put(ImageCorrectionItemType.HIGHLIGHT.toString(),
                        String.valueOf(mHighlight));
                ++length;
            }
            if (mShadow != CORRECTION_SHADOW_DEFAULT) {
                json.put(ImageCorrectionItemType.SHADOW.toString(),
                        String.valueOf(mShadow));
                ++length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An all-default state yields null rather than an empty object, and so does any failure,
        // so callers must check for null.
        if (length == 0) {
            return null;
        }
        return json;
    }

    /**
     * @brief returns a edit information json object (image view)
     * @return edit information json object
     */
    public JSONObject getEditInfo() {
        final JSONObject json;
        try {
            json = new JSONObject();
            // Unlike getSettingJson, all seven values are always written, as numbers rather than
            // strings.
            json.put(ImageCorrectionItemType.BRIGHTNESS.toString(),
                    mBrightness);
            json.put(ImageCorrectionItemType.CONTRAST.toString(),
                    mContrast);
            json.put(ImageCorrectionItemType.SATURATION.toString(),
                    mSaturation);
            json.put(ImageCorrectionItemType.EXPOSURE.toString(),
                    mExposure);
            json.put(ImageCorrectionItemType.WHITE_BALANCE.toString(),
                    mTemperature);
            json.put(ImageCorrectionItemType.HIGHLIGHT.toString(),
                    mHighlight);
            json.put(ImageCorrectionItemType.SHADOW.toString(),
                    mShadow);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
	 * @brief Set Edit Information
	 * @param json Edit Information
	 */
    public void setEditInfo(final JSONObject json) {
        try {
            // Absent keys keep their current value. Values are stored unclamped except the
            // temperature. If a key fails to parse, the keys after it are skipped, but earlier
            // ones stay applied. A null json is caught here and changes nothing.
            if (json.has(ImageCorrectionItemType.BRIGHTNESS.toString())) {
                mBrightness = (float) json.getDouble(
                        ImageCorrectionItemType.BRIGHTNESS.toString());
            }
            if (json.has(ImageCorrectionItemType.CONTRAST.toString())) {
                mContrast = (float) json.getDouble(
                        ImageCorrectionItemType.CONTRAST.toString());
            }
            if (json.has(ImageCorrectionItemType.SATURATION.toString())) {
                mSaturation = (float) json.getDouble(
                        ImageCorrectionItemType.SATURATION.toString());
            }
            if (json.has(ImageCorrectionItemType.EXPOSURE.toString())) {
                mExposure = (float) json.getDouble(
                        ImageCorrectionItemType.EXPOSURE.toString());
            }
            if (json.has(ImageCorrectionItemType.WHITE_BALANCE.toString())) {
                setTemperature((float) json.getDouble(
                        ImageCorrectionItemType.WHITE_BALANCE.toString()));
            }
            if (json.has(ImageCorrectionItemType.HIGHLIGHT.toString())) {
                mHighlight = (float) json.getDouble(
                        ImageCorrectionItemType.HIGHLIGHT.toString());
            }
            if (json.has(ImageCorrectionItemType.SHADOW.toString())) {
                mShadow = (float) json.getDouble(
                        ImageCorrectionItemType.SHADOW.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
